package obladex.planner;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;

/**
 * custom implementation of list. Collects object values and stores them in internal arrays.
 */
public class PlotDataObject
{
    /**
     * Const Dot Marker. The dots will be displayed approximately 6 by 6 pixels large.
     * 
     * @return dot shape.
     */
    public static Shape smallDot()
    {
        return new Ellipse2D.Double( -3.000, -3.000, 6.000, 6.000 );
    }
    
    /**
     * get list size.
     * 
     * @return list size
     */
    public int size()
    {
        return m_Size;
    }

    private int m_Size;
    private Object[][] m_Blocks;
    private int m_Capacity;
    /**
     * Blocks hold 512 references; the shift and mask below must stay consistent with this 9-bit
     * size.
     */
    private static final int BLOCK_SIZE = ( 1 << 9 );
    private static final int BLOCK_SIZE_MASK = BLOCK_SIZE - 1;
    private static final int BLOCK_INDEX_SIZE_BITS = 9;
    
    /**
     * Create a new instance.
     */
    public PlotDataObject()
    {
        m_Size = 0;
        m_Capacity = 0;
        m_Blocks = new Object[ 0 ][];
    }
    
    private void addBlock()
    {
        // Gives the number of blocks already allocated, e.g. capacity 512 gives index 1.
        int newBlockIndex = ( m_Capacity + BLOCK_SIZE_MASK ) >> BLOCK_INDEX_SIZE_BITS;
        Object[][] oldBlocks = m_Blocks;
        m_Blocks = new Object[ newBlockIndex + 1 ][];
        System.arraycopy( oldBlocks, 0, m_Blocks, 0, newBlockIndex );
        m_Blocks[ newBlockIndex ] = new Object[ BLOCK_SIZE ];
        m_Capacity += BLOCK_SIZE;
    }

    /**
     * add value to list.
     * 
     * @param v one value
     */
    public void add( Object v )
    {
        // Grows one block ahead, so a new block is added when the 512th element is about to be
        // stored.
        while ( ( m_Size + 1 ) >= m_Capacity )
        {
            addBlock();
        }
        
        int bi = m_Size >> BLOCK_INDEX_SIZE_BITS;
        int ei = m_Size & BLOCK_SIZE_MASK;
        m_Blocks[ bi ][ ei ] = v;
        m_Size++;
    }

    /**
     * get one point value.
     * @param i index
     * @return point value
     */
    public Object get( int i )
    {
        // No check against size: unwritten slots inside capacity return null.
        int bi = i >> BLOCK_INDEX_SIZE_BITS;
        int ei = i & BLOCK_SIZE_MASK;
        return m_Blocks[ bi ][ ei ];
    }
}
