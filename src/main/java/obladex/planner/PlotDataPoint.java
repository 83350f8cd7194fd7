package obladex.planner;

/**
 * Plot Data Point.
 */
public class PlotDataPoint
{
    /**
     * new instance with given coordinates.
     * 
     * @param x coordinate.
     * @param y coordinate.
     */
    public PlotDataPoint( double x, double y )
    {
        m_X = x;
        m_Y = y;
    }
    
    /**
     * get x value.
     * 
     * @return x.
     */
    public double getX()
    {
        return m_X;
    }
    
    /**
     * get y value.
     * 
     * @return y.
     */
    public double getY()
    {
        return m_Y;
    }

    public String getId()
    {
        // Always null; callers must handle a point without an id.
        return null;
    }

    /**
     * return String both points coordinate.
     * 
     */
    @Override
    public String toString()
    {
        // %f uses the default locale and six decimals, so the decimal separator may be a comma.
        return String.format( "(%f,%f)", m_X, m_Y );
    }
    
    private double m_X;
    private double m_Y;
}
