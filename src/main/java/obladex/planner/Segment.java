/*
 * Holds a caller-supplied linked list of point arrays and returns that same list unchanged.
 */
package obladex.planner;

import java.util.LinkedList;

public class Segment
{
    private LinkedList<double[]> m_Points;

    public Segment( LinkedList<double[]> points )
    {
        m_Points = points;
    }
    
    public LinkedList<double[]> getPoints()
    {
        return m_Points;
    }
}
