package obladex.planner;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.util.Iterator;
import java.util.List;

/**
 * Plot data. Consists of two double arrays (x-axis and y-axis).
 */
public class Plot
implements Iterable<PlotDataPoint>
{
    /**
     * Const Dot Marker. The dots will be displayed approximately 6 by 6 pixels large.
     * 
     * @return dot shape.
     */
    public static Shape smallDot()
    {
        // Centered on the origin so the marker can be translated straight onto a data point; a
        // fresh shape is returned on every call.
        return new Ellipse2D.Double( -3.000, -3.000, 6.000, 6.000 );
    }
    
    /**
     * get the name of this plot set. The plot set is referenced by the axis names.
     * 
     * @return name of plot set.
     */
    public String getName()
    {
        return m_Name;
    }

    /**
     * get the axis unit.
     * 
     * @return the unit.
     */
    public String getUnit()
    {
        return m_Unit;
    }
    
    /**
     * set the axis unit.
     * 
     * @param unit new axis unit.
     */
    public void setUnit( String unit )
    {
        m_Unit = unit;
    }
    
    /**
     * set the plot name and axis indices.
     * 
     * @param name to be displayed.
     * @param x axis index
     * @param y axis index
     */
    public void setXY( String name, int x, int y )
    {
        m_Name = name;
        m_X = x;
        m_Y = y;
    }
    
    /**
     * set axis and data.
     * 
     * @param axis
     * @param data
     * @param stride
     * @param offset
     */
    public void setData( int axis, PlotDataDouble data, int stride, int offset )
    {
        // The axis index must be below the size given to the constructor, otherwise the array
        // store throws.
        m_Data[ axis ] = data;
        m_Stride[ axis ] = stride;
        m_Offset[ axis ] = offset;
    }
    
    /**
     * set the data arrays. The names of the data axes will be also set.
     * 
     * @param name
     * @param x x-axis data array.
     * @param y y-axis data array.
     */
    public void setData( String name, PlotDataDouble x, PlotDataDouble y )
    {
        // Both axes read every element from the start, so data point i maps to element i of each
        // array.
        setData( 0, x, 1, 0 );
        setData( 1, y, 1, 0 );
        setXY( name, 0, 1 );
    }
    
    /**
     * Create a new instance.
     * 
     * @param name of plot.
     * @param size number of data arrays.
     * @param color of points.
     */
    public Plot( String name, int size, Color color )
    {
        this( name, size );
        m_Color = color;
    }

    /**
     * Create a new instance.
     * @param name of plot.
     * @param size number of data arrays.
     */
    public Plot( String name, int size )
    {
        m_Name = name;
        // Size must be at least 2, because the stride and offset setup below writes to indices 0
        // and 1.
        m_Data = new PlotDataDouble[ size ];
        for ( int i = 0; i < size; i++ )
        {
            m_Data[ i ] = new PlotDataDouble();
        }
        m_X = 0;
        m_Y = 1;

        m_Stride = new int[ size ];
        // Stride 1 and offset 0 make data point i read element i of the axis array.
        m_Stride[ m_X ] = 1;
        m_Stride[ m_Y ] = 1;

        m_Offset = new int[ size ];
        m_Offset[ m_X ] = 0;
        m_Offset[ m_Y ] = 0;
    }

    /**
     * add point values to lists.
     * 
     * @param x one point value x
     * @param y one point value y
     */
    public void add( double x, double y )
    {
        // Values are appended only to the current x and y arrays, so other data arrays keep their
        // own length.
        m_Data[ m_X ].add( x );
        m_Data[ m_Y ].add( y );
    }

    /**
     * Const Small Cross Marker. The crosses will be displayed approximately 6 by 6 pixels large.
     * 
     * @return cross shape.
     */
    public static Shape smallCross()
    {
        GeneralPath path = new GeneralPath();
        path.moveTo( -1.0f, -1.0f );
        path.lineTo( -1.0f, -3.0f );
        path.lineTo(  1.0f, -3.0f );
        path.lineTo(  1.0f, -1.0f );
        path.lineTo(  3.0f, -1.0f );
        path.lineTo(  3.0f,  1.0f );
        path.lineTo(  1.0f,  1.0f );
        path.lineTo(  1.0f,  3.0f );
        path.lineTo( -1.0f,  3.0f );
        path.lineTo( -1.0f,  1.0f );
        path.lineTo( -3.0f,  1.0f );
        path.lineTo( -3.0f, -1.0f );
        path.closePath();
        return path;
    }

    
    /**
     * Create a new instance.
     * 
     * @param name of plot.
     * @param size of list.
     * @param x x-axis data array.
     * @param y y-axis data array.
     * @param labels of points.
     * @param color of points.
     * @param marker on points. One of the constants {@link #smallCross()}, {@link #smallDot()}.
     */
    public Plot( String name, int size, double[] x, double[] y,
                 List<String> labels, Color color, Shape marker )
    {
        this( name, 2 );

        // The label iterator is created but never read, so labels do not affect the stored points.
        Iterator<String> li = ( labels != null ) ? labels.iterator() : null;

        // every point is taken
        for ( int i = 0; i < x.length; i++ )
        {
            add( x[ i ], y[ i ] );
        }
        m_Color = color;
        m_Marker = marker;
    }

    /**
     * create a new instance
     * 
     * @param name of plot
     * @param size of list
     * @param x x-axis data array
     * @param y y-axis data array
     * @param labels of points
     * @param color of plot
     * @param marker on points. One of the constants {@link #smallCross()}, {@link #smallDot()}.
     */
    public Plot( String name, int size, List<Double> x, List<Double> y, List<String> labels, 
            Color color, Shape marker )
    {
        this( name, 2 );
        
        Iterator<Double> xi = x.iterator();
        Iterator<Double> yi = y.iterator();
        Iterator<String> li = ( labels != null ) ? labels.iterator() : null;
        
        // Iteration stops when x runs out; if y is shorter, yi.next() throws
        // NoSuchElementException.
        while ( xi.hasNext() )
        {
            add( xi.next(), yi.next() );
        }
        m_Color = color;
        m_Marker = marker;
    }

    /**
     * get Color.
     * @return Color of plot.
     */
    public Color getColor()
    {
        return m_Color;
    }

    /**
     * get marker. The marker is one of {@link #smallCross()}, {@link #smallDot()}.
     * 
     * @return marker of plot.
     */
    public Shape getMarker()
    {
        return m_Marker;
    }

    /**
     * get points size.
     * 
     * @return data points size
     */
    public int size()
    {
        // The count is taken from the x axis only, e.g. 10 values with stride 2 give 5 points; a y
        // axis with fewer values fails later in getDataPoint.
        return m_Data[ m_X ].size() / m_Stride[ m_X ];
    }

    @Override
    public Iterator<PlotDataPoint> iterator()
    {
        return new Iterator<PlotDataPoint>()
            {
                private int m_Index;
                private int m_Size;

                {
                    m_Index = 0;
                    // The size is captured once, so points added after the iterator is created are
                    // not visited.
                    m_Size = size();
                }

                @Override
                public boolean hasNext()
                {
                    return m_Index < m_Size;
                }

                @Override
                public PlotDataPoint next()
                {
                    // The Iterator contract is not enforced here: calling next past the end reads
                    // beyond the stored data instead of throwing NoSuchElementException.
                    return getDataPoint( m_Index++ );
                }
            };
    }

    /**
     * get point data of one point.
     * @param i index
     * @return data point
     */
    public PlotDataPoint getDataPoint( int i )
    {
        // Element index is i * stride + offset, e.g. i=3, stride 2, offset 1 reads element 7.
        return new PlotDataPoint(
                m_Data[ m_X ].get( ( i * m_Stride[ m_X ] ) + m_Offset[ m_X ] ), 
                m_Data[ m_Y ].get( ( i * m_Stride[ m_Y ] ) + m_Offset[ m_Y ] ) );  
    }

    private String m_Name = "";
    private Color m_Color;
    private Shape m_Marker;
    private String m_Unit = "";

    private PlotDataDouble[] m_Data;
    private int[] m_Stride;
    private int[] m_Offset;
    private int m_X = 0;
    private int m_Y = 1;
}
