package obladex.planner;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;

/**
 * custom implementation of list. Collects double values and stores them in internal arrays.
 */
public class PlotDataDouble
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
    private double[][] m_Blocks;
    private int m_Capacity;
    /**
     * Blocks hold 512 values; the shift and mask below must stay consistent with this 9-bit size.
     */
    private static final int BLOCK_SIZE = ( 1 << 9 );
    private static final int BLOCK_SIZE_MASK = BLOCK_SIZE - 1;
    private static final int BLOCK_INDEX_SIZE_BITS = 9;
    
    /**
     * Create a new instance.
     */
    public PlotDataDouble()
    {
        m_Size = 0;
        m_Capacity = 0;
        m_Blocks = new double[ 0 ][];
    }
    
    private void addBlock()
    {
        // Gives the number of blocks already allocated, e.g. capacity 1024 gives index 2, which is
        // the slot for the new block.
        int newBlockIndex = ( m_Capacity + BLOCK_SIZE_MASK ) >> BLOCK_INDEX_SIZE_BITS;
        double[][] oldBlocks = m_Blocks;
        m_Blocks = new double[ newBlockIndex + 1 ][];
        // Only the block references are copied; existing values are never moved, so growth costs
        // one block allocation.
        System.arraycopy( oldBlocks, 0, m_Blocks, 0, newBlockIndex );
        m_Blocks[ newBlockIndex ] = new double[ BLOCK_SIZE ];
        m_Capacity += BLOCK_SIZE;
    }

    /**
     * add value to list.
     * 
     * @param v one value
     */
    public void add( double v )
    {
        // A new block is added once size + 1 reaches capacity, so one slot is always left free,
        // e.g. the second block is allocated on the 512th add.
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
    public double get( int i )
    {
        // No bounds check against size: indices below capacity return 0.0 for unwritten slots, and
        // higher ones throw.
        int bi = i >> BLOCK_INDEX_SIZE_BITS;
        int ei = i & BLOCK_SIZE_MASK;
        return m_Blocks[ bi ][ ei ];
    }
}
