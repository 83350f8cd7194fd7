/*
 * Waypoint record holding a position and speeds plus the durations of blend-in, ramp-up, cruise,
 * ramp-down and blend-out phases, with a one-line text dump of them.
 */
package obladex.planner;

public class WayPoint_OLD {
    double[] m_Pos;
    double[] m_Move;
    double m_Length;
    double m_Tolerance;
    double m_TargetSpeed;
    double m_Speed;
    double m_Duration;
    double m_BlendIn;
    double m_BlendOut;
    double m_RampUp;
    double m_RampDown;

    /**
     * The speed starts at the target speed, and m_Move gets the length of pos, filled with zeros.
     */
    public WayPoint_OLD(double targetSpeed, double tolerance, double... pos) {
        m_TargetSpeed = targetSpeed;
        m_Tolerance = tolerance;
        m_Speed = m_TargetSpeed;
        m_Pos = new double[pos.length];
        System.arraycopy(pos, 0, m_Pos, 0, pos.length);
        m_Move = new double[pos.length];
    }

    @Override
    public String toString() {
        String txt = "";

        for( int i=0; i<m_Pos.length; ++i) {
            txt += String.format("p[%d]=%5.1f ", i, m_Pos[i]);
        }

        // The cruise time is not stored but derived as m_Duration minus the other four phase
        // times.
        txt += String.format("tv=%5.3f v=%5.3f in=%f up=%f cruise=%f down=%f out=%f ", m_TargetSpeed, m_Speed, m_BlendIn, m_RampUp, m_Duration - m_BlendIn - m_RampUp - m_RampDown - m_BlendOut, m_RampDown, m_BlendOut);

        return txt;
        
    }    
}
