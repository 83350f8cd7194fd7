/*
 * Node of a doubly linked path of planner points, each holding a position, speed values, a
 * tightness value and two arrays pa and pb initialised to the position. addWaypoint links nodes in
 * sequence and returns the new tail so calls can chain. toString writes a one-line text form whose
 * keys and bracketed arrays the String constructor parses back.
 */
package obladex.planner;

import obladex.gcode.Machcode;

import java.io.Serializable;

public class Waypoint implements Serializable {
    Machcode m_Machcode;

    int m_GeneratedDataSize;

    private static int m_IdCounter = 0;
    /**
     * Taken from a static counter on every construction, including by the String constructor,
     * which then overwrites it with the parsed id while the counter still advances.
     */
    int m_Id = m_IdCounter++;

    Waypoint m_Prev;
    Waypoint m_Next;
    
    double[] m_Position;
    double m_Tightness;
    double m_Speed;
    double m_DemandSpeed;
    double m_MaxSpeed;

    Quintics m_Quintics;
    double[] pa = new double[6];
    boolean pa_set = false;
    double[] pb = new double[6];
    boolean pb_set = false;

    int m_PlanCntr;

    private static String toString(double[] a) {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < a.length; i++) {
            if (i > 0) b.append(' ');
            b.append(String.format("%f", a[i]));
        }
        return b.append(']').toString();
    }        

    @Override
    public String toString() {

        StringBuffer buf = new StringBuffer();

        buf.append("Waypoint ");
        buf.append(String.format("m_Id %d ", m_Id));

        buf.append(String.format("prev %d ",m_Prev!=null?m_Prev.m_Id:-1));
        buf.append(String.format("next %d ",m_Next!=null?m_Next.m_Id:-1));

        buf.append(String.format("m_Position %s  ", toString(m_Position)));

        buf.append(String.format("pa %s  ", toString(pa)));
        buf.append(String.format("pb %s  ", toString(pb)));

        buf.append(String.format("m_Speed %1.1f ", m_Speed));
        buf.append(String.format("m_DemandSpeed %1.1f ", m_DemandSpeed));
        buf.append(String.format("m_MaxSpeed %1.1f ", m_MaxSpeed ));

        buf.append(String.format("m_Tightness %1.1f ", m_Tightness )); 

        return buf.toString();
    }

    /**
     * m_Position has at least three entries, padded with zeros for shorter input. pa and pb
     * receive a copy of the position, so a position of more than six values makes the copy throw.
     */
    Waypoint( Machcode m, double demandSpeed, double maxSpeed, double tightness, double ... position) {

        m_Machcode = m;
        m_MaxSpeed = maxSpeed;
        m_DemandSpeed = demandSpeed;
        m_Speed = m_DemandSpeed;
        m_Tightness = tightness;
        m_Position = new double[position.length>3?position.length:3];
        System.arraycopy(position, 0, m_Position, 0, position.length);
        System.arraycopy(position, 0, pa, 0, position.length);
        System.arraycopy(position, 0, pb, 0, position.length);

    }

    /**
     * Sets both links and returns n, so a.addWaypoint(b).addWaypoint(c) builds a chain. Earlier
     * neighbours of this or n are not unlinked.
     */
    Waypoint addWaypoint(Waypoint n) {

        m_Next = n;
        n.m_Prev = this;
        
        return n;
    }

    private static double parseDouble( String s) {
        // Accepts a decimal comma, since toString formats with %1.1f in the default locale, which
        // may print 400,0.
        return Double.parseDouble(s.replace(',', '.'));
    }

    // returns the index of the first non-empty token after the given key, or -1
    private static int find( String[] tokens, String find) {
        // Splitting on spaces and brackets leaves empty tokens between a key and its value, such
        // as after "m_Position", which is why they are skipped.
        for( int i=0; i<tokens.length; i++ ) {
            if( tokens[i].equals(find) ) {
                do {
                    i++;
                } while( tokens[i].isEmpty() ); 
                return i;
            }
        }
        return -1;
    }

    public Waypoint(String serialized) {
        // Waypoint m_Id 1 prev -1 next -1 m_Position [0.0 0.0 0.0]   pa [0.0 0.0 0.0 0.0 0.0 0.0]  pb [0.0 0.0 0.0 0.0 0.0 0.0]  m_Speed 400,0 m_DemandSpeed 400,0 m_MaxSpeed 400,0 m_Tightness 1000,0 
        int i;
        String[] s = serialized.split(" |\\[|\\]");
        m_Id = Integer.parseInt(s[find(s,"m_Id")]);
        m_MaxSpeed = parseDouble(s[find(s,"m_MaxSpeed")]);
        m_DemandSpeed = parseDouble(s[find(s,"m_DemandSpeed")]);
        m_Speed = parseDouble(s[find(s,"m_Speed")]);
        m_Tightness = parseDouble(s[find(s,"m_Tightness")]);
        i = find(s,"m_Position");
        // Only three numbers are read for each array, so pa and pb come back with three entries
        // rather than six. m_Machcode and the links stay null.
        m_Position = new double[]{parseDouble(s[i++]),parseDouble(s[i++]),parseDouble(s[i++])};
        i = find(s,"pa");
        pa = new double[]{parseDouble(s[i++]),parseDouble(s[i++]),parseDouble(s[i++])};
        i = find(s,"pb");
        pb = new double[]{parseDouble(s[i++]),parseDouble(s[i++]),parseDouble(s[i++])};
    }
}
