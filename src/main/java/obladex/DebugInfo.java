/*
 * Holds a color with a segment and point number; toString prints them as segment/point, e.g. 3/7.
 */
package obladex;

import java.awt.Color;

public class DebugInfo
{
    public Color m_Color;
    public int m_SegNo;
    public int m_PntNo;

    public DebugInfo(Color color, int segNo, int pntNo)
    {
        m_Color = color;
        m_SegNo = segNo;
        m_PntNo = pntNo;
    }

    public String toString()
    {
        return m_SegNo + "/" + m_PntNo;
    }
}
