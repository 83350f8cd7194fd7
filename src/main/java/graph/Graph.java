/*
 * A Swing panel that plots 2D data series as lines with optional point markers, each series drawn
 * over a grid in an auto-scaled or fixed coordinate system, optionally in its own window laid out
 * next to the other graph windows. The plot overloads turn their input into parallel x/y arrays,
 * wrap them in an Item and add it to the current Scale, which recomputes its axis bounds and ticks
 * on every add. paint maps a unit square onto the screen through the center and zoom, then maps
 * each Scale's data range onto that square and draws its grid and then its items. The mouse wheel
 * changes the zoom and recenters on the point under the pointer, using the inverse view transform
 * stored by the last paint. Automatic colors cycle through a fixed palette that restarts on each
 * paint, so each series keeps the same color across repaints.
 */
package graph;

import static java.lang.Double.isNaN;
import static java.lang.Math.ceil;
import static java.lang.Math.floor;
import static java.lang.Math.log;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.pow;
import static java.lang.Math.sqrt;

import java.awt.AWTException;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.vecmath.Point2d;
import javax.vecmath.Tuple2d;
import javax.vecmath.Vector2d;

public class Graph extends JPanel {
	
	private String m_Title = "Graph";
    
    /**
     * TRANSPARENT and AUTOMATIC are separate instances compared with ==, so they act as distinct
     * markers even though their RGB values are equal; an ordinary black Color is never mistaken
     * for either.
     */
    public static final Color TRANSPARENT = new Color(0, 0, 0);
    public static final Color AUTOMATIC = new Color(0, 0, 0);
    /**
     * Dash arguments after the width become the BasicStroke on/off pattern, so DASH draws 4 units
     * on and 2 off.
     */
    public static final Line SOLID = new Line(1);
    public static final Line DASH = new Line(1, 4, 2);
    public static final Line DOT = new Line(1, 2, 2);
    public static final Line DASH_DOT = new Line(1, 4, 2, 2, 2);
    public static final Line DASH_DOT_DOT = new Line(1, 4, 2, 2, 2, 2);
    public static final Line DOT_DOT = new Line(1, 2, 2, 2, 6);
    /**
     * Marker constants are 4 units across with a black outline; their fill stays AUTOMATIC.
     */
    public static final Box BOX = new Box(4, Color.BLACK);
    public static final Circle CIRCLE = new Circle(4, Color.BLACK);
    public static final Cross CROSS = new Cross(4, Color.BLACK);
    public static final Plus PLUS = new Plus(4, Color.BLACK);

    public static final Policy NOWINDOW = Policy.NOWINDOW;
    public static final Policy PILE = Policy.PILE;
    public static final Policy STACK = Policy.STACK;
    public static final Policy TILE = Policy.TILE;
    
    /**
     * Lower bounds on window size, used only by the TILE layout.
     */
    private static int m_MinimumWindowWidth = 400;
    private static int m_MinimumWindowHeight = 300;
    
    /**
     * Shared by every Graph; it stays null if the first attempt to create it fails.
     */
    private static Robot g_Robot;
          
    /**
     * Multiplies the fit-to-panel scale; 0.9 leaves a margin around the unit square.
     */
    private double m_Zoom = 0.9;
    private Graph m_This;
    /**
     * View center in unit-square coordinates; 0.5,0.5 puts the middle of every Scale's range at
     * the panel center.
     */
    private double m_CenterX = 0.5, m_CenterY = 0.5;
    private Point m_LastClick;
    private Color[] m_AutoColors = new Color[] { Color.RED, Color.BLACK, Color.BLUE };
    private int m_NextAutoColor = 0;
    /**
     * Inverse of the view transform (unit square to screen) from the last paint; the wheel
     * listener uses it to turn a pixel into view coordinates.
     */
    private AffineTransform m_InverseViewTransform;
    /**
     * Multiplier for line widths and marker sizes; when m_ZoomWidths is false, paint treats it as
     * pixels and converts it to data units.
     */
    private double m_Scaling;
    private boolean m_ZoomWidths;

    /**
     * Static, so every Graph window in the process takes part in the STACK and TILE layouts.
     */
    private static LinkedList<JFrame> m_Windows = new LinkedList<JFrame>();
    
    private LinkedList<Scale> m_Scales = new LinkedList<Scale>();
    /**
     * Always the most recently added Scale; each plot call adds to it.
     */
    private Scale m_CurrentScale;
    
    enum Policy {
        NOWINDOW,
        PILE,
        STACK,
        TILE
    }
    
    /**
     * Fixed bounds for both axes; items plotted from now on go to this new Scale, which paint
     * draws over the earlier ones, each mapping its own range onto the same unit square.
     */
    public void scale(double min_x, double tick_x, double max_x, double min_y, double tick_y, double max_y) {
    	m_Scales.add(m_CurrentScale = new Scale(min_x, tick_x, max_x, min_y, tick_y, max_y));
    }
    
    public void autoScale() {
    	m_Scales.add(m_CurrentScale = new Scale());
    }
      
    public Graph(Policy policy, boolean zoomWidths, double scaling) {
        this(policy, zoomWidths, scaling, null);
    }
    
    /**
     * autoScale runs before anything else so m_CurrentScale is never null when plot is first
     * called.
     */
    public Graph(Policy policy, boolean zoomWidths, double scaling, String title) {
    	if(title!=null) m_Title = title;
        m_This = this;
        m_Scaling = scaling;
        m_ZoomWidths = zoomWidths;
        autoScale();
        
        //Initialize the global robot used to move the mouse pointer back to the center
        if(g_Robot==null) {
        	try {
        		g_Robot = new Robot();
        	} catch (AWTException e) {
				e.printStackTrace();
			}
        }
               
        //Add a mouse wheel listener that zooms around the mouse position
        addMouseWheelListener(new MouseWheelListener() {
			
        	// After the zoom point becomes the view center, moving the pointer to the panel center
        	// keeps it over the same data point; this depends on g_Robot having been created.
        	private boolean centerMouse() {
        		JComponent comp = m_This;
        		Point loc = comp.getLocationOnScreen();
        		g_Robot.mouseMove((int)(loc.getX() + comp.getWidth()/2), (int)(loc.getY() + comp.getHeight()/2));
        		return true;
        	}
        	
			@Override
			public void mouseWheelMoved(MouseWheelEvent event) {
				// Only the sign of the rotation matters: each event multiplies or divides the zoom
				// by the eighth root of two, so eight notches double it.
				int ticks = event.getWheelRotation();
				double sqrt2 = sqrt(sqrt(sqrt(2)));
				if(ticks<0) m_Zoom *= sqrt2;
				if(ticks>0) m_Zoom /= sqrt2;
				
				// The result is in unit-square coordinates, since the stored inverse excludes
				// every Scale's data transform.
				Point2D mousePoint = m_InverseViewTransform.transform(event.getPoint(), null);
				m_CenterX = mousePoint.getX();
				m_CenterY = mousePoint.getY();
				centerMouse();
				repaint();
			}
		});
        
        //Add a mouse listener
        addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseClicked(MouseEvent event) {
			}
		});
        
        //If we're showing the graph in a new window, put it in a new one.  Otherwise, just give it a preferred size
        if(policy!=Policy.NOWINDOW) {
	        JFrame window = new JFrame(m_Title);
	        // The new frame joins the static list before the layout, so n below counts it.
	        m_Windows.add(window);
	        window.getContentPane().add(this);
	          
	        //Set the window sizes
	        {
	        	// A 30-pixel margin is kept on each side of the screen.
	        	int io_x = 30;
	        	int io_y = 30;
	        	Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
	        	int usableWidth = size.width - 2*io_x;
	        	int usableHeight = size.height - 2*io_y;
	        	int n = m_Windows.size();
	        	
	        	switch(policy) {
	        	case PILE:
	        		// PILE sizes only the new window to the full usable area, at its default
	        		// location.
	        		JFrame lastFrame = (n>1 ? m_Windows.getLast() : null);
	        		window.setSize(usableWidth, usableHeight);
	        		break;
	        	// STACK resizes and cascades every window by 20 pixels; for example, a 1920x1080
	        	// screen with 3 windows gives each 1800x960, placed at (30,30), (50,50) and
	        	// (70,70).
	        	case STACK:
	        		int io_xy = 20;
	        		usableWidth -= n*io_xy;
	        		usableHeight -= n*io_xy;
	        		int i = 0;
	        		for(JFrame win : m_Windows) {
	        			win.setSize(usableWidth, usableHeight);
	        			win.setLocation(io_x + i*io_xy, io_y + i*io_xy);
	        			i++;
	        		}
	        		break;
	        	case TILE:
	        		int border = 3;
	        		// Columns are the most minimum-width windows that fit with 3-pixel borders;
	        		// for example, a usable width of 1860 gives 1860/403 = 4.
	        		int maxColumns = usableWidth/(m_MinimumWindowWidth + border);
	            	int windowWidth = (usableWidth - border*(maxColumns-1))/maxColumns;
	            	int columns = maxColumns;
	            	if(columns>n) columns = n;
	        		// With fewer windows than columns, the windows widen to fill the row; 5
	        		// windows in 4 columns of 1860 pixels are each (1860-9)/4 = 462 wide.
	        		windowWidth = (usableWidth - border*(columns-1))/columns;
	            	
	            	//If the preferred height wouldn't fit, then make them bigger, but overlap some
	            	int rows = (n-1)/columns + 1;
	            	int windowHeight, vertSpace;
	            	// If the rows are too short, windows keep the minimum height and overlap, with
	            	// row starts spread so the last row ends at the bottom of the usable area.
	            	if((usableHeight - border*(rows-1))/rows<m_MinimumWindowHeight) {
	        			windowHeight = m_MinimumWindowHeight;
	        			vertSpace = rows>1 ? (usableHeight - m_MinimumWindowHeight)/(rows-1) : 0;
	            	} else {
	        			windowHeight = (usableHeight - border*(rows-1))/rows;
	        			vertSpace = windowHeight + border;
	            	}	        	
	        		// Windows are placed in row-major order in the list's order, so older windows
	        		// fill the first slots.
	        		int win_x = 0, win_y = 0, col = 0;
	        		for(JFrame win : m_Windows) {
	        			win.setSize(windowWidth, windowHeight);
	        			win.setLocation(io_x + win_x, io_y + win_y);
	        			if(++col>=columns) {
	        				col = 0;
	        				win_x = 0;
	        				win_y += vertSpace;
	        			} else {
	        				win_x += windowWidth + border;
	        			}
	        		}
	        		break;
	            default:
	            	throw new IllegalArgumentException("Unimplemeted policy used");
	        	}        	
	        }
	        window.setVisible(true);
	        // Closing any graph window ends the whole application.
	        window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        } else {
        	// Embedded graphs get no frame, only a 500x500 preferred size for the caller's layout.
        	setPreferredSize(new Dimension(500, 500));
        }
    } 
    
    public static Line LINE(double width, Number... dash) {
    	return new Line(width, dash);
    }
    
    public static Line LINE(double width, Color c, Number... dash) {
    	return new Line(width, c, dash);
    }
    
    public static Box BOX(double size, Color... colors) {
    	return new Box(size, colors);
    }
    public static Circle CIRCLE(double size, Color... colors) {
    	return new Circle(size, colors);
    }
    public static Cross CROSS(double size, Color... colors) {
    	return new Cross(size, colors);
    }
    public static Plus PLUS(double size, Color... colors) {
    	return new Plus(size, colors);
    }
    
    /**
     * Width is in units of the r factor passed to paint; a null or empty dash gives a solid
     * stroke.
     */
    static class Line {
    	float m_Width;
    	float[] m_Dash;
    	Color m_Color = AUTOMATIC;
    	public Line(double width, Number ... dash) {
    		this(width, Graph.AUTOMATIC, dash);
    	}
    	public Line(double width, Color c, Number ... dash) {
    		m_Width = (float)width;
    		m_Color = c;
    		if(dash==null || dash.length<=0) {
    			return;
    		}
    		m_Dash = new float[dash.length];
    		for(int i=0; i<m_Dash.length; i++) {
    			m_Dash[i] = dash[i].floatValue();
    		}
    	}
    	/**
    	 * r scales only the width, not the dash pattern; fewer than two points draws nothing, and
    	 * a null or TRANSPARENT color leaves the path undrawn.
    	 */
    	public void paint(Graphics2D g2, double r, double[] x, double[] y, Color color) {
    		GeneralPath pointline = new GeneralPath();
    		if(x.length<2) return;
	        pointline.moveTo((float)x[0], (float)y[0]);
			for (int i = 1; i < x.length; i++) {
				pointline.lineTo((float)x[i], (float)y[i]);
			}
			if(!Item.setColor(g2, color)) return;
			if(m_Dash!=null) {
				// Round caps and joins; the dash pattern starts at phase 0 on each path.
				g2.setStroke(new BasicStroke(m_Width*(float)(r), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 0, m_Dash, 0));
			} else {
				g2.setStroke(new BasicStroke(m_Width*(float)(r), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));				
			}
			g2.draw(pointline);
    	}
    }
    
    /**
     * The first color is the outline and the second the fill; a missing or null entry stays
     * AUTOMATIC. Subclasses supply either getShape or their own paint.
     */
    static class Marker {
    	double m_Size;
    	Color m_LineColor = AUTOMATIC;
    	Color m_FillColor = AUTOMATIC;
    	Marker(double size, Color ... colors) {
    		m_Size = size;
    		if(colors.length>0 && colors[0]!=null) m_LineColor = colors[0];
    		if(colors.length>1 && colors[1]!=null) m_FillColor = colors[1];
    	}
    	/**
    	 * fillColor arrives already resolved by Item; an AUTOMATIC outline takes the series' line
    	 * color. A zero-width stroke draws the thinnest line the device allows, whatever the
    	 * transform.
    	 */
    	public void paint(Graphics2D g2, double r, double cx, double cy, Color lineColor, Color fillColor) {
    		Shape p = getShape(r, cx, cy);
    		if(Item.setColor(g2, fillColor)) g2.fill(p);
    		if(!Item.setColor(g2, m_LineColor==AUTOMATIC ? lineColor : m_LineColor)) return;
    		g2.setColor(m_LineColor==AUTOMATIC ? lineColor : m_LineColor);
    		g2.setStroke(new BasicStroke(0.0f));
    		g2.draw(p);
    	}
    	public Shape getShape(double r, double cx, double cy) {
    		return null;
    	}
    }
    
    static class Box extends Marker {
    	Box(double size, Color... colors) {
    		super(size, colors);
    	}
    	/**
    	 * d is half the side, so the square is r*m_Size wide and centered on the point.
    	 */
    	public Shape getShape(double r, double x, double y) {
    		double d = r*m_Size/2.0;
    		return new Rectangle2D.Double(x - d, y - d, 2*d, 2*d);
    	}
    	
    };
    
    static class Circle extends Marker {
    	Circle(double size, Color... colors) {
    		super(size, colors);
    	}
    	public Shape getShape(double r, double x, double y) {
    		double d = r*m_Size/2.0;
    		return new Ellipse2D.Double(x - d, y - d, 2*d, 2*d);
    	}
    };
    
    static class Cross extends Marker {
    	Cross(double size, Color... colors) {
    		super(size, colors);
    	}
    	/**
    	 * Cross and Plus draw only strokes, so any fill color is ignored.
    	 */
    	public void paint(Graphics2D g2, double r, double cx, double cy, Color lineColor, Color fillColor) {
    		double d = r*m_Size/2.0;
    		if(!Item.setColor(g2, m_LineColor==AUTOMATIC ? lineColor : m_LineColor)) return;
    		g2.setStroke(new BasicStroke(0.0f));
    		g2.draw(new Line2D.Double(cx - d, cy - d, cx + d, cy + d));
    		g2.draw(new Line2D.Double(cx - d, cy + d, cx + d, cy - d));
    	}
    };
    
    static class Plus extends Marker {
    	Plus(double size, Color... colors) {
    		super(size, colors);
    	}
    	public void paint(Graphics2D g2, double r, double cx, double cy, Color lineColor, Color fillColor) {
    		double d = r*m_Size/2.0;
    		if(!Item.setColor(g2, m_LineColor==AUTOMATIC ? lineColor : m_LineColor)) return;
    		g2.setStroke(new BasicStroke(0.0f));
    		g2.draw(new Line2D.Double(cx - d, cy, cx + d, cy));
    		g2.draw(new Line2D.Double(cx, cy + d, cx, cy - d));
    	}
    };
    
    /**
     * One data series; the arrays are kept by reference, so changes the caller makes to them show
     * on the next repaint. The first Line and first Marker in args set the style; other objects
     * are ignored.
     */
    static class Item {
    	
    	double[] m_X;
    	double[] m_Y;
    	Object[] m_Args;
	
    	Item(double[] x, double[] y, Object ... args) {
    		if(x.length!=y.length) throw new IllegalArgumentException("x and y sizes must match");
    		m_X = x;
    		m_Y = y;
    		m_Args = args;
    	}
    	
    	/**
    	 * Returns false for null or TRANSPARENT so the caller skips drawing, not painting black.
    	 */
    	static boolean setColor(Graphics2D g2, Color color) {
    		if(color==null || color==TRANSPARENT) return false;
			g2.setColor(color);
    		return true;
    	}
    	
    	public void paint(Graph g, Graphics2D g2, double r) {
    		//Find the line to paint
    		Line line = Graph.SOLID;
    		for(Object o : m_Args) {
    			if(o instanceof Line) {
    				line = (Line)o;
    				break;
    			}
    		}
    		// The palette advances only for AUTOMATIC colors: a first series drawn with CIRCLE
    		// gets a RED line, a BLACK fill from the palette and a BLACK outline, so the next
    		// series starts at BLUE.
    		Color color = line.m_Color==AUTOMATIC ? g.autoColor() : line.m_Color;
    		line.paint(g2, r, m_X, m_Y, color);
    		
    		Marker marker = null;
    		for(Object o : m_Args) {
    			if(o instanceof Marker) {
    				marker = (Marker)o;
    				break;
    			}
    		}
    		// With no marker, only the line is drawn and no fill color is taken from the palette.
    		if(marker==null) return;
    		Color fillcolor = marker.m_FillColor==AUTOMATIC ? g.autoColor() : marker.m_FillColor;
    		for(int i=0; i<m_X.length; i++) {
    			marker.paint(g2, r, m_X[i], m_Y[i], color, fillcolor);
    		}
    	}
    }
        
    /**
     * Draws one grid line per tick along m_Dir, each spanning the other axis's full range.
     */
    static class Axis {
    	double m_Tick;
    	double m_Min, m_Max;
    	Vector2d m_Dir;
    	boolean m_AutoTick;
    	boolean m_AutoMin;
    	boolean m_AutoMax;

    	public Axis(Vector2d dir) {
    		m_Dir = dir;
    	}
    	void paint(Graphics2D g2, Axis other) {
    		Vector2d dir = m_Dir;
    		Vector2d orth = other.m_Dir;
    		// A non-positive tick would keep the loop from moving forward, so nothing is drawn.
    		if(m_Tick<=0) return;
    		for(double w=m_Min; w<=m_Max; w+=m_Tick) {
       			Point2d s = new Point2d(dir);
    			s.scale(w);
       			Point2d s1 = new Point2d(orth);
    			s1.scale(other.m_Min);
    			s1.add(s);
       			Point2d s2 = new Point2d(orth);
    			s2.scale(other.m_Max);
    			s2.add(s);
    			g2.draw(new Line2D.Double(s1.x, s1.y, s2.x, s2.y));
    		}
    		
    	}
    	/**
    	 * A null argument makes that bound or tick automatic, so rescale may change it later.
    	 */
    	void setScale(Double min, Double tick, Double max) {
    		m_AutoMin = (min==null);
    		if(min!=null) m_Min = min;
    		m_AutoTick = (tick==null);
    		if(tick!=null) m_Tick = tick;
    		m_AutoMax = (max==null);
    		if(max!=null) m_Max = max;
    	}
    	/**
    	 * The tick is the smallest of w/5, w/4, w/2 and w that is at least the range, divided by
    	 * 10, so the range covers more than 5 and at most 10 ticks. For a range of 37, w is 100
    	 * and the candidates give 50, so the tick is 5; a min of 3.2 and a max of 40.2 round
    	 * outward to 0 and 45.
    	 */
    	void rescale(double min, double max) {
    		if(m_AutoTick) {
	        	double x = max - min;
	        	double w = pow(10.0, ceil(log(x)/log(10.0)));
	        	double w2 = w/2, w4 = w/4;
	        	m_Tick = w/5.0;
	        	if(x>m_Tick) m_Tick = w4;
	        	if(x>m_Tick) m_Tick = w2;
	        	if(x>m_Tick) m_Tick = w;
	        	m_Tick /= 10.0;
    		}
    		// Both sign branches round the minimum down to a multiple of the tick.
    		if(m_AutoMin) {
	        	if(min>0) m_Min = floor(min/m_Tick)*m_Tick;
	        	else m_Min = -ceil(-min/m_Tick)*m_Tick;	        		
    		}
    		// Both sign branches round the maximum up to a multiple of the tick.
    		if(m_AutoMax) {
	        	if(max>0) m_Max = ceil(max/m_Tick)*m_Tick;
	        	else m_Max = -floor(-max/m_Tick)*m_Tick;
    		}
    	}
    	
    }
    
    /**
     * An x axis and a y axis plus the items drawn against them; with the fixed constructor no flag
     * is automatic, so rescale leaves every value as given.
     */
    static class Scale {
    	Axis m_AxisX = new Axis(new Vector2d(1, 0));
    	Axis m_AxisY = new Axis(new Vector2d(0, 1));
    	LinkedList<Item> m_Items = new LinkedList<Item>();
    	
    	Scale() {
    		m_AxisX.setScale(null, null, null);
    		m_AxisY.setScale(null, null, null);
    	}
    	Scale(double min_x, double tick_x, double max_x, double min_y, double tick_y, double max_y) {
        	m_AxisX.setScale(min_x, tick_x, max_x);
        	m_AxisY.setScale(min_y, tick_y, max_y);
    	}
    	
    	/**
    	 * Bounds are recomputed over every item on each add. If the points span zero width or
    	 * height, as with one point or a flat line, the axes keep their previous values, which are
    	 * zero for a new automatic Scale.
    	 */
    	public void add(Item i) {
    		m_Items.add(i);
         	//Calculate the min and max
        	double min_x = Double. MAX_VALUE, min_y = Double. MAX_VALUE;
        	double max_x = -Double. MAX_VALUE, max_y = -Double. MAX_VALUE;
        	Iterator<Item> itr = m_Items.iterator();
        	Item item;
        	while(itr.hasNext()) {
        		item = itr.next();
    	    	for(int j=0; j<item.m_X.length; j++) {
    				min_x = min(min_x, item.m_X[j]);
    				min_y = min(min_y, item.m_Y[j]);
    				max_x = max(max_x, item.m_X[j]);
    				max_y = max(max_y, item.m_Y[j]);
    	    	}
        	}
        	if(min_x>=max_x || min_y>=max_y) return;

        	//Compute a little margin and expand the graph a bit within that
        	double s_x = (max_x - min_x)/1e3;
        	double s_y = (max_y - min_y)/1e3;
        	m_AxisX.rescale(min_x - s_x, max_x + s_x);
        	m_AxisY.rescale(min_y - s_y, max_y + s_y); 
    	}
    	
    	public void paint(Graph g, Graphics2D g2, double r) {
    		// The grid is drawn first as light gray hairlines so the items paint over it.
    		g2.setStroke(new BasicStroke(0.0f));
    		g2.setColor(Color.LIGHT_GRAY);
    		m_AxisX.paint(g2, m_AxisY);
    		m_AxisY.paint(g2, m_AxisX);
   		
        	Iterator<Item> itr2 = m_Items.iterator();
        	while(itr2.hasNext()) {
        		itr2.next().paint(g, g2, r);
        	}
    	}

    	/**
    	 * Maps [min,max] on each axis onto [0,1]; with x from 0 to 50, x = 25 maps to 0.5.
    	 */
    	public AffineTransform getScaleTransform() {
             AffineTransform t = new AffineTransform();
             double eps = Double. MIN_VALUE;
             t.preConcatenate(AffineTransform.getTranslateInstance(-m_AxisX.m_Min - eps, -m_AxisY.m_Min - eps));
             t.preConcatenate(AffineTransform.getScaleInstance(1.0/((m_AxisX.m_Max-m_AxisX.m_Min) + 2*eps), 1.0/((m_AxisY.m_Max-m_AxisY.m_Min) + 2*eps)));
             return t;
    	}

    }
    
    /**
     * Cycles through the palette: the fourth call after a reset returns RED again.
     */
    private Color autoColor() {
    	return m_AutoColors[m_NextAutoColor++ % m_AutoColors.length];
    }
    
    public void paint(Graphics g) {
        super.paint(g);
        Graphics2D g2 = (Graphics2D) g;
        
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        AffineTransform save = g2.getTransform();
        try {
        	//Initialize the item counter so all the colors will start at the beginning of the list
        	m_NextAutoColor = 0;
        	
        	//Set the viewport
            Insets insets = getInsets();
            Dimension size = getSize();
        	// The clip sits one pixel inside the insets on every side.
        	g2.setClip(insets.left + 1, insets.top + 1, size.width - insets.right - insets.left - 2, size.height - insets.top - insets.bottom - 2);
            
        	//Now apply this graph's center and zoom
            AffineTransform transform = g2.getTransform();
         	//First transform the center to the origin, then scale up to get the right size, and then translate to the middle of the screen
            transform.preConcatenate(AffineTransform.getTranslateInstance(-m_CenterX, -m_CenterY)); //Translate center to origin
            double r = min(getWidth(),  getHeight());
            transform.preConcatenate(AffineTransform.getScaleInstance(r, -r));                                          //Take min dimension to be 1, with +y up
            transform.preConcatenate(AffineTransform.getScaleInstance(m_Zoom, m_Zoom));                                          //Zoom
            transform.preConcatenate(AffineTransform.getTranslateInstance(getWidth()/2, getHeight()/2));                         //Translate origin to middle of screen
            
            // Stored for the wheel listener, which converts mouse positions with it.
            m_InverseViewTransform = transform.createInverse();
            
            //For each Scale, set the transformation matrix to map from data space to screen space
            Iterator<Scale> itr = m_Scales.iterator();
            while(itr.hasNext()) {
            	Scale s = itr.next();
            	double scaling = m_Scaling;
                AffineTransform t2 = new AffineTransform(transform);
                // concatenate applies the Scale's data-to-unit-square mapping before the view
                // transform.
                t2.concatenate(s.getScaleTransform());
                // A vertical screen segment of m_Scaling pixels is mapped back into data space, so
                // widths stay fixed in pixels when zooming; the length is measured along y. With
                // m_ZoomWidths set, m_Scaling is used as data units and widths grow with zoom.
                if(!m_ZoomWidths) {
                	AffineTransform it = t2.createInverse();
                	Point2D p1 = it.transform(new Point2D.Double(0.0, 0.0), null);
                	Point2D p2 = it.transform(new Point2D.Double(0.0, scaling), null);
                	scaling = p1.distance(p2);
                }
            	g2.setTransform(t2);
            	s.paint(this, g2, scaling);
            }

        } catch (NoninvertibleTransformException e) {
            e.printStackTrace();
        }
        // Restores the caller's transform whether or not the inverse failed.
        g2.setTransform(save);
    }
    
    public void plot(Plot p, Object ... extra) {
    	plot(p.getX(), p.getY(), extra);
    }
    
    /**
     * The x values are the indices 0, 1, 2 and so on.
     */
    public void plot(double[] y, Object ... extra) {
    	double[] x = new double[y.length];
    	for(int i=0; i<x.length; i++) x[i] = (double)i;
    	m_CurrentScale.add(new Item(x, y, extra));
    	m_This.repaint();
    }
    
    /**
     * Each element must be a Point2d or a double[] holding x at 0 and y at 1; points then go
     * through the Tuple2d overload, which splits the list into runs.
     */
    public void plot(List l, Object ... extra) {
    	Tuple2d[] t = new Tuple2d[l.size()];
    	for(int i=0; i<t.length; i++) {
    		Object o = l.get(i);
    		if(o instanceof Point2d) t[i] = new Point2d((Point2d)o);
    		else {
    			double[] a = (double[])o;
    			t[i] = new Point2d(a[0], a[1]);
    		}
    	}
    	plot(t, extra);
    }
    
    public void plot(double[] x, double[] y, Object ... extra) {
    	m_CurrentScale.add(new Item(x, y, extra));
    	m_This.repaint();
    }
    
    /**
     * Lists of different sizes are rejected when Item compares the array lengths.
     */
    public void plot(List<Double> x, List<Double> y, Object ... extra) {
    	double[] xs = new double[x.size()];
    	double[] ys = new double[y.size()];
    	for(int i=0; i<x.size(); i++) xs[i] = x.get(i);
    	for(int i=0; i<y.size(); i++) ys[i] = y.get(i);
    	plot(xs, ys, extra);
    }
    
    /**
     * For [p0, p1, null, p3, p4, p5], items of 2 and 3 points are plotted; runs of a single point
     * are dropped. Each run is a separate Item, so with AUTOMATIC colors each run takes the next
     * palette color.
     */
    public void plot(Tuple2d[] l, Object ... extra) {
    	//Plot each run of valid (non-null, non-NaN) points as a separate item
    	int n=l.length;
    	int i=0, j=0;
    	while(i<n) {
    		j = i;
    		while(j<n && l[j]!=null && !isNaN(l[j].x) && !isNaN(l[j].y)) j++;
    		if(j-i>1) {
    			double[] xs = new double[j-i];
    			double[] ys = new double[j-i];
    			for(int k=i; k<j; k++) {
    				xs[k-i] = l[k].x;
    				ys[k-i] = l[k].y;
    			}
    	    	plot(xs, ys, extra);
    			i = j;
    		} else {
    			i++;
    		}
    	}
    }
       
    /**
     * Builds a series point by point; deltax sets the start and step for y-only adds.
     */
    public static class Plot {
        private ArrayList<Double> m_X = new ArrayList<Double>();
        private ArrayList<Double> m_Y = new ArrayList<Double>();
        private double m_Xi, m_dX;
        
        public void add(Point2d x) {
        	add(x.x, x.y);
        }
        
        public void add(double[] xy) {
        	add(xy[0], xy[1]);
        }
        
        public void add(int offset, double[] xy) {
        	add(xy[offset], xy[offset+1]);
        }
        
        public void add(double x, double y) {
        	m_X.add(Double.valueOf(x));
        	m_Y.add(Double.valueOf(y));
        }
        
        public void deltax(double xi, double dx) {
            m_Xi = xi;
            m_dX = dx;
        }
        
        /**
         * After deltax(0, 0.5), add(3) and add(4) store (0,3) and (0.5,4), and the next x is 1.0.
         */
        public void add(double y) {
            add(m_Xi, y);
            m_Xi += m_dX;
        }
        
        /**
         * Each call returns a new array copied from the list.
         */
        public double[] getX() {
			double[] x = new double[m_X.size()];
			int i=0;
			for(Double xi : m_X) x[i++] = xi;
			return x;
        }
        
        public double[] getY() {
			double[] y = new double[m_Y.size()];
			int i=0;
			for(Double xi : m_Y) y[i++] = xi;
			return y;
        }
    }
}
