package obladex.planner;

import java.io.Serializable;

/**
 * Implementation of 5th order curve interpolation.
 */
final class Quintics
    implements Serializable
{
    private static int m_IdCounter;
    public int m_Id;
    public Quintics next;

    public double dt;

    // quintic spline, 1D, polynomial coeffs: b.5*t^5 + b.4*t^4 + b.3*t^3 + b.2*t^2 + b.1*t + b.0
    public double b0;
    public double b1;
    public double b2;
    public double b3;
    public double b4;
    public double b5;
    
    /**
     * return true if not valid.
     * 
     * @return boolean true is not valid.
     */
    public boolean isBad()
    {
        // A zero duration or any non-finite coefficient marks the segment as unusable.
        return ( dt == 0 ) || ( ! Double.isFinite( b0 ) || ! Double.isFinite( b1 ) || ! Double.isFinite( b2 ) || ! Double.isFinite( b3 ) || ! Double.isFinite( b4 ) || ! Double.isFinite( b5 ) );
    }

    /**
     * get value for time.
     * 
     * @param time relative to this quintic.
     * @return interpolated value at time.
     */
    public double interpolate( double time )
    {
        // The interval is half-open: time equal to dt belongs to the next segment and returns NaN
        // here.
        if ( time >= dt )
        {
            return Double.NaN;
        }

        double time2 = time * time;
        double time3 = time2 * time;
        double time4 = time3 * time;
        double time5 = time4 * time;
    
        return ( time5 * b5 ) + ( time4 * b4 ) + ( time3 * b3 ) + ( time2 * b2 ) + ( time * b1 ) + b0;
    }
    
    /**
     * adds a new instance to the previous quintic instance for one velocity profile axis.
     * 
     * @param previous quintic.
     * @param index of coefficients to be sampled from input.
     * @param t input vector.
     * @param p position vector.
     * @param v velocity vector.
     * @param a accelerations vector.
     */
    public Quintics( Quintics previous, int index, double[] t, double[] p, double[] v, double[] a )
    {
        // The static counter is not synchronized, so ids are unique only when instances are
        // created on one thread.
        m_Id = m_IdCounter++;

        if ( previous != null )
        {
            previous.next = this;
        }
        
        double ai = a[ index + 0 ];
        double vi = v[ index + 0 ];
        double pi = p[ index + 0 ];
        double aj = a[ index + 1 ];
        double vj = v[ index + 1 ];
        double pj = p[ index + 1 ];
        // Index and index + 1 must both be valid in all four arrays.
        dt = t[ index + 1 ] - t[ index + 0 ];
        
        if ( Double.isInfinite( dt ) )
        {
            throw new IllegalArgumentException();
        }

        double dts = dt * dt;
        double dtc = dts * dt;
        double dto = 2.0 * dtc;
        double dtf = dto * dt;
        
        // These are the standard quintic Hermite coefficients that match the position, velocity
        // and acceleration at both ends of dt.
        b5 = ( ( -1.0 * ai ) + ( 1.0 * aj ) ) *  dts  +  ( ( -6.0 * vi ) - ( 6.0 * vj ) )  *  dt    +   ( ( -12.0 * pi ) + ( 12.0 * pj ) );
        b5 = b5 / ( dtf * dt );
        
        b4 = ( ( 3.0 * ai ) - ( 2.0 * aj ) ) *  dts  +  ( ( 16.0 * vi ) + ( 14.0 * vj ) )  *  dt    +   ( ( 30.0 * pi ) - ( 30.0 * pj ) );
        b4 = b4 / ( dtf );

        b3 = ( ( -3.0 * ai ) + ( 1.0 * aj ) ) *  dts  +  ( ( -12.0 * vi ) - ( 8.0 * vj ) )  *  dt    +   ( ( -20.0 * pi ) + ( 20.0 * pj ) );
        b3 = b3 / ( dto );

        // The lower terms come from the start state: p(0)=pi, p'(0)=vi, p''(0)=ai.
        b2 = ai / 2.0;
        b1 = vi;
        b0 = pi;
    }
}
