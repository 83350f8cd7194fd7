/*
 * Draws one or more data series in a Swing panel, with a grid, point markers, labels, a legend,
 * pan and zoom. The view is a center point in chart units plus a scale per axis; each paint builds
 * a chart-to-pixel affine transform from them and keeps it and its inverse. The mouse handlers use
 * the inverse to turn pixel positions back into chart points, then change the center or scale, or
 * report the nearest data point to a MouseTracker. Paint order matters: paintAxis builds the
 * NiceScale objects whose label formats the legend reads later in the same pass. addPlot puts each
 * plot into the visibility and Y-scale tables that autoscale, trackMouse and paint read for every
 * plot in the list.
 */
package obladex.planner;

import java.awt.AWTException;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Only the center and the two scales persist between paints; the transforms, axis scales and all
 * drawing are rebuilt on each paint.
 */
@SuppressWarnings("serial")
public class Plotter extends JPanel {

	/**
	 * Chooses how the cursor is drawn and which coordinate the legend shows for the cursor's data
	 * point.
	 */
	private CursorType m_CursorType;
	/**
	 * Index into each plot's data points and into m_PlotData; a negative value turns off the
	 * legend values and the top info text.
	 */
	private int m_CursorIndex;
	private MouseTracker m_MouseTracker;
	private TrackAxis m_TrackAxis;
	/**
	 * The axis decides which differences count in the nearest-point search: X ignores the Y
	 * difference, Y ignores the X difference, and XY uses both.
	 */
	public void setMouseTracker(TrackAxis axis, MouseTracker mt) {
		m_MouseTracker = mt;
		m_TrackAxis = axis;
	}
	
	/**
	 * Shared by all instances and created by the first constructor; it stays null if creation
	 * fails, and then wheel zoom does not move the pointer.
	 */
	private static Robot g_Robot;
		
	/**
	 * Cursor position in chart units, mapped to pixels with m_ViewTransform when painted.
	 */
	private Point2D m_Cursor;
	
	public static enum CursorType {
		CIRCLE,
		VERTICAL,
		HORIZONTAL
	};
	
	public static enum TrackAxis {
		X,
		Y,
		XY
	};
	
	/**
	 * Called on every mouse move with the nearest visible data point, its plot and its index
	 * within that plot.
	 */
	public static interface MouseTracker {
		public void trackMouse(Plot plot, int idx, PlotDataPoint pdp);
	}
	
	/**
	 * Share of the shorter panel side that autoscaled data spans; 0.90 leaves a 5% margin on each
	 * side of that side.
	 */
	private double m_Zoom = 0.90;
	/**
	 * Scales are in shorter-panel-sides per chart unit; paint multiplies them by that side's pixel
	 * length.
	 */
	private double m_ScaleX = 1.0;
	private double m_ScaleY = 1.0;
	/**
	 * Chart point drawn at the middle of the panel.
	 */
	private double m_CenterX = 0.0;
	private double m_CenterY = 0.0;
	private Point m_LastClick;
	/**
	 * Pixel where the drag began and the center at that moment; each drag event offsets from these
	 * rather than from the previous event.
	 */
	private Point m_DragStart;
	private double m_DragStartCenterX;
	private double m_DragStartCenterY;
	private Color[] m_AutoColors = new Color[]{
			Color.BLACK,
			Color.RED,
			Color.GREEN.darker().darker(),
			Color.BLUE,
			Color.BLACK,
			Color.CYAN,
			Color.ORANGE,
			Color.PINK,
			Color.MAGENTA
	};
	private int m_NextAutoColor;
	/**
	 * Stays null until the first paint, and every mouse handler returns early while it is null.
	 */
	private AffineTransform m_InverseViewTransform = null;
	private AffineTransform m_ViewTransform;
	/**
	 * Graphics transform at the start of paint; marker drawing returns to it after each marker.
	 */
	private AffineTransform m_OrigTransform;
	/**
	 * Source of the object whose text paintCursor shows for the cursor index.
	 */
	private PlotDataObject m_PlotData;
	/**
	 * Rebuilt by paintAxis on every paint; the legend reads their m_Format2 for cursor values.
	 */
	NiceScale m_NiceScaleX, m_NiceScaleY;

	/**
	 * List order is both drawing order and legend order.
	 */
	private List<Plot> m_Plots = new LinkedList<Plot>();
	private Hashtable<Plot,Boolean> m_IsVisible = new Hashtable<Plot,Boolean>();
	private Hashtable<Plot,Double> m_Scale = new Hashtable<Plot,Double>(); 
	
	/**
	 * Enables/disables the display of a plot
	 * 
	 * @param plot
	 *            the plot to enable/disable
	 * @param b
	 *            true enables display of the plot
	 */
	public void setVisible(Plot plot, boolean b) {
		m_IsVisible.put(plot, b);
		this.repaint();
	}

	/**
	 * Sets the factor by which the Y values of the passed plot are scaled
	 * 
	 * @param plot
	 * @param factor
	 */
	public void setScale(Plot plot, double factor) {
		// The factor multiplies Y only, and only in autoscale, tracking and drawing; legend values
		// show the unscaled Y.
		m_Scale.put(plot, factor);
		this.repaint();
	}
	
	public Plotter(PlotDataObject pdo) {
		this();
		
		m_PlotData = pdo;
	}
	
	/**
	 * Plots X/Y pairs
	 */
	public Plotter() {
		setBackground(Color.WHITE);
		
		// If creation throws, g_Robot stays null and the next constructor tries again.
		if (null == g_Robot) {			
			try {
				g_Robot = new Robot();
			} catch (AWTException e) {
				e.printStackTrace();
			}
		}
		
		addMouseWheelListener(new MouseWheelListener() {
			
			// Moves the system pointer to the middle of the panel; getLocationOnScreen needs the
			// panel to be showing on screen.
			private boolean centerMouse() {
				JComponent c = Plotter.this;
				if (null == g_Robot) return false;
				Point p = c.getLocationOnScreen();
				g_Robot.mouseMove(p.x + c.getWidth() / 2, p.y + c.getHeight() / 2);
				return true;
			}
			
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				if (null == m_InverseViewTransform) return;
				int rot = e.getWheelRotation();
				// 2^(1/8), about 1.0905, so eight wheel steps double or halve a scale; only the
				// sign of the rotation is used, so an event with several notches counts as one
				// step.
				double mult = Math.sqrt(Math.sqrt(Math.sqrt(2.0)));
				
				// Zoom out or in?
				if (rot < 0) mult = 1.0 / mult;
				
				// Zoom axes together?
				boolean zoomXY = false;
				boolean shift = e.isShiftDown();
				boolean alt = e.isAltDown();
				boolean ctrl = e.isControlDown();
				boolean altgr = e.isAltGraphDown();
				// No modifier zooms both axes, Shift+Alt zooms Y only and Alt alone zooms X only;
				// any other mix changes no scale but still recenters.
				if (!shift && !alt && !ctrl && !altgr) {
					zoomXY = true;
				}

				// Do actual scaling
				if (zoomXY) {
					m_ScaleX *= mult;
					m_ScaleY *= mult;					
				} else if (shift && alt && !ctrl && !altgr) {
					m_ScaleY *= mult;
				} else if (!shift && alt && !ctrl && !altgr) {
					m_ScaleX *= mult;
				}
				
				// The chart point under the pointer becomes the new center and the pointer is
				// moved to the panel middle, so that point stays under it; the inverse still holds
				// the old scale, which is the one the pointer was placed against.
				Point2D pt = m_InverseViewTransform.transform(e.getPoint(), null);
				m_CenterX = pt.getX();
				m_CenterY = pt.getY(); 
				centerMouse();
				
				repaint();
			}
		});
		
		MouseAdapter mouseAdapter = new MouseAdapter() {
			public void mouseMoved(MouseEvent e) {
				trackMouse(e);
			}
			
			public void mousePressed(MouseEvent e) {
				m_DragStart = e.getPoint();
				m_DragStartCenterX = m_CenterX;
				m_DragStartCenterY = m_CenterY;
			}
			
			public void mouseDragged(MouseEvent e) {
				if (null == m_InverseViewTransform) return;
				// Both ends go through the same inverse, so their difference depends only on the
				// scale and not on the current center. Example: at 5 pixels per unit, a 50-pixel
				// drag to the right gives dX = -10, and the content follows the pointer.
				Point2D pt0 = m_InverseViewTransform.transform(new Point2D.Double(m_DragStart.x, m_DragStart.y), null);
				Point2D pt1 = m_InverseViewTransform.transform(new Point2D.Double(e.getPoint().x, e.getPoint().y), null);
				double dX = -(pt1.getX() - pt0.getX());
				double dY = -(pt1.getY() - pt0.getY());
				m_CenterX = m_DragStartCenterX + dX;
				m_CenterY = m_DragStartCenterY + dY;
				repaint();
			}
		};
		addMouseListener(mouseAdapter);
		addMouseMotionListener(mouseAdapter);
		
	}

	public void autoscale() {
		autoscale(true, true, false);
	}
	
	/**
	 * Scans all visible plots, with Y multiplied by each plot's factor and NaN or infinite values
	 * skipped per axis, then sets center = midpoint and scale = m_Zoom / range. Example: x from 0
	 * to 10 gives center 5 and scale 0.09. With equalAxes both axes take the smaller scale, so
	 * both ranges still fit.
	 */
	public void autoscale(boolean scaleX, boolean scaleY, boolean equalAxes) {
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (Plot plot : m_Plots) {
			if (!m_IsVisible.get(plot)) continue;
			double yScale = m_Scale.get(plot);
			for (PlotDataPoint pdp : plot) {
				double x = pdp.getX();
				double y = yScale * pdp.getY();
				if (!Double.isNaN(x) && !Double.isInfinite(x)) {
					minX = Math.min(minX, x);
					maxX = Math.max(maxX, x);
				}
				if (!Double.isNaN(y) && !Double.isInfinite(y)) {
					minY = Math.min(minY, y);
					maxY = Math.max(maxY, y);
				}
			}
		}
		if (scaleX) {
			m_CenterX = (maxX + minX) / 2.0;
			m_ScaleX = 1.0 / (maxX - minX) * m_Zoom;
		}
		if (scaleY) {
			m_CenterY = (maxY + minY) / 2.0;
			m_ScaleY = 1.0 / (maxY - minY) * m_Zoom;
		}
		if (equalAxes) {
			if (m_ScaleX < m_ScaleY) {
				m_ScaleY = m_ScaleX;
			}
			if (m_ScaleY < m_ScaleX) {
				m_ScaleX = m_ScaleY;
			}
		}
		// Repaint is queued on the Swing event thread.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				repaint();
			}
			
		});
	}

	/**
	 * Finds the visible data point nearest the pointer, measured in chart units with each plot's Y
	 * factor applied, so the X and Y distances are not weighted by pixels. On equal distances the
	 * first point found wins, because the comparison is strict.
	 */
	private void trackMouse(MouseEvent e) {
		if (null == m_InverseViewTransform) {
			return;
		}
		double minDist = Double.MAX_VALUE;
		Plot foundPlot = null;
		int foundIdx = -1;
		Point2D mouseLocation = m_InverseViewTransform.transform(new Point2D.Double(e.getX(), e.getY()), null);
		for (Plot plot : m_Plots) {
			if (!m_IsVisible.get(plot)) continue;
			int count = 0;
			for (PlotDataPoint pdp : plot) {
				double dx = mouseLocation.getX() - pdp.getX();
				double dy = mouseLocation.getY() - pdp.getY() * m_Scale.get(plot);
				if (m_TrackAxis == TrackAxis.X) dy = 0;
				if (m_TrackAxis == TrackAxis.Y) dx = 0;
				double dist = Math.sqrt(dx * dx + dy * dy);
				if (dist < minDist) {
					minDist = dist;
					foundIdx = count;
					foundPlot = plot;
				}
				count++;
			}
		}
		if(foundPlot != null && m_MouseTracker != null) {
			// foundIdx counts points in iteration order within foundPlot, and getDataPoint is
			// asked for that position.
			m_MouseTracker.trackMouse(foundPlot, foundIdx, foundPlot.getDataPoint(foundIdx));
		}
		
	}

	public void trackMouse(Point2D pt) {
		
	}

	/**
	 * The point is in chart units and is not multiplied by any plot's Y factor.
	 */
	public void setCursor(int cursorindex, CursorType cursortype, Point2D pt) {
		m_CursorIndex = cursorindex;
		m_Cursor = pt;
		m_CursorType = cursortype;
		repaint();	
	}
	
	/**
	 * X fills both coordinates, so a VERTICAL cursor sits at chart x = X and a HORIZONTAL one at
	 * chart y = X.
	 */
	public void setCursor(int cursorindex, CursorType cursortype, double X) {
		m_Cursor = new Point2D.Double(X, X);
		m_CursorType = cursortype;
		m_CursorIndex = cursorindex;
		repaint();		
	}
	
	public void set(Plot set) {
	}
	
	@Override
	public void paint(Graphics g) {
		super.paint(g);
		
		Graphics2D g2d = (Graphics2D) g;
		
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,  RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

		m_OrigTransform = g2d.getTransform();
		m_NextAutoColor = 0;
		Insets ins = this.getInsets();
		Dimension dim = this.getSize();
		
		// Clips one pixel inside the insets on every side.
		g2d.setClip(ins.left+1, ins.top+1, dim.width-ins.right-ins.left-2, dim.height - ins.top - ins.bottom - 2);		
		
		int win_width = this.getWidth();
		int win_height = this.getHeight();
		// Both scales are multiplied by the shorter side, so a scale of 1 makes one chart unit
		// span that side.
		double minlen = Math.min(dim.getWidth(), dim.getHeight());
		double sX = m_ScaleX;
		double sY = m_ScaleY;
		double cX = m_CenterX;
		double cY = m_CenterY;
		// Each preConcatenate runs after the previous step: move the center to the origin, scale
		// with Y negated so that up is positive, then move to the panel middle. Example: 800x600,
		// center (5, 0), scale 0.09 gives 54 pixels per unit, so x = 0 lands at pixel 130 and x =
		// 10 at 670.
		AffineTransform at = new AffineTransform(); 
		at.preConcatenate(AffineTransform.getTranslateInstance(-cX, -cY));
		at.preConcatenate(AffineTransform.getScaleInstance(sX * minlen, -sY * minlen));
		at.preConcatenate(AffineTransform.getTranslateInstance(win_width/2, win_height/2));
		try {
			// If the transform has no inverse, as with a zero scale, the previous inverse stays in
			// place while m_ViewTransform is still replaced.
			m_InverseViewTransform = at.createInverse();			
		} catch (NoninvertibleTransformException e) {
			
		}	
		m_ViewTransform = at; 		
		if (null != m_InverseViewTransform) {
			// With positive scales, the bottom-left pixel maps to the minimum chart x and y and
			// the top-right pixel to the maximum, so these corners give the visible chart
			// rectangle.
			Point2D pt0 = m_InverseViewTransform.transform(new Point2D.Double(0, win_height), null);
			Point2D pt1 = m_InverseViewTransform.transform(new Point2D.Double(win_width, 0), null);
			paint(g2d, pt0.getX(), pt0.getY(), pt1.getX(), pt1.getY());	
		}
	}
	
	/**
	 * The four values are the visible chart bounds. The axes are painted first because the legend
	 * needs the NiceScale formats they create.
	 */
	public void paint(Graphics2D g, double p1x, double p1y, double p2x, double p2y) {
		paintAxis(g, p1x, p1y, p2x, p2y);
		
		m_NextAutoColor = 0;
		double ofsX = 80;
		// drawText and the legend fill their boxes with this graphics background, so those boxes
		// come out light gray; point labels and axis labels use the panel's own background
		// instead.
		g.setBackground(new Color(230, 230, 230));
		g.setColor(Color.black);
		g.setTransform(m_OrigTransform);
				
		for (Plot plot : m_Plots) {
			if (!m_IsVisible.get(plot)) continue;
			double yScale = m_Scale.get(plot);
			paintPlot(g, yScale, plot, p1x, p1y, p2x, p2y);
		}
		
		paintCursor(g, ofsX);

		// Legend rows start 40 pixels from the top, and each call returns the y for the next row.
		double ofsY = 40;
		for (Plot plot : m_Plots) {
			if (!m_IsVisible.get(plot)) continue;
			ofsY = paintPlotLegend(ofsX, ofsY, g, plot); 
		}	
		
		drawText(g, "Drag with mouse to move, scroll wheel to zoom, ALT (+SHIFT) to zoom X (Y)!", false, ofsX, getHeight()-40, getWidth()-2*ofsX);
	}
	
	private static double distance(double x0, double y0, double x1, double y1) {
		double dX = x1 - x0;
		double dY = y1 - y0;
		return Math.sqrt(dX * dX + dY * dY);
	}

	private static double distance(Point2D pt0, Point2D pt1) {
		return distance(pt0.getX(), pt0.getY(), pt1.getX(), pt1.getY());
	}

	/**
	 * The info text comes from m_PlotData at the cursor index and goes at the top, at least 500
	 * pixels wide. The cursor is drawn in blue with a 1-pixel stroke and the previous color is
	 * restored afterwards. Line cursors span the whole panel.
	 */
	private void paintCursor(Graphics2D g, double ofsX) {
		if (m_Cursor != null) {
			// Mouse instance?
			if (m_PlotData != null && m_CursorIndex >= 0) {
				Object inst = m_PlotData.get(m_CursorIndex);
				if (inst != null) {
					drawText(g, inst.toString(), false, ofsX, 20, 500);
				}				
			}

			g.setStroke(new BasicStroke());
			Color col = g.getColor();
			g.setColor(Color.BLUE);
			Point2D pt = m_ViewTransform.transform(m_Cursor, null);
			switch(m_CursorType) {
			case CIRCLE:
				Ellipse2D.Double circ = new Ellipse2D.Double(pt.getX() - 3, pt.getY() - 3, 6, 6);
				g.draw(circ);
				break;
			case HORIZONTAL:
				g.draw(new Line2D.Double(0, pt.getY(), getWidth(), pt.getY()));
				break;
			case VERTICAL:
				g.draw(new Line2D.Double(pt.getX(), 0, pt.getX(), getHeight()));
				break;				
			}
			g.setColor(col);
		}
	}
	
	/**
	 * Runs two passes: the first draws the line in pixel space and records the smallest pixel gap
	 * between consecutive points; the second adds markers and id labels only if that gap is over
	 * 10 pixels.
	 */
	private void paintPlot(Graphics2D g, double yScale, Plot plot, double minX, double minY, double maxX, double maxY) {
		Color oldCol = g.getColor();
		Color oldBg = g.getBackground();

		g.setStroke(new BasicStroke(2));
		g.setColor(plot.getColor());

		Point2D ptWindow0 = null, ptLine0 = null;
		double dChartalDist = Double.MAX_VALUE;
		for (PlotDataPoint pdp : plot) {
			double pX = pdp.getX();
			double pY = pdp.getY();
			// NaN in either coordinate breaks the line, and the next valid point starts a new
			// segment.
			if (Double.isNaN(pX) || Double.isNaN(pY)) {
				ptWindow0 = ptLine0 = null;
				continue;
			}
			Point2D ptChartal = new Point2D.Double(pdp.getX(), pdp.getY() * yScale);
			Point2D ptWindow1 = m_ViewTransform.transform(ptChartal, null);
			if (null != ptWindow0) {
				// Calc smallest distance between points
				if (minX <= pX && pX <= maxX && minY <= pY * yScale && pY * yScale <= maxY) {
					dChartalDist = Math.min(dChartalDist, distance(ptWindow0, ptWindow1));
				}
				// Skip segments shorter than 2 pixels
				if (null != ptLine0) {
					if (distance(ptLine0, ptWindow1) > 2) {
						g.draw(new Line2D.Double(ptLine0, ptWindow1));
						ptLine0 = ptWindow1;
					}			
				}
			} else {
				ptLine0 = ptWindow1;
			}
			ptWindow0 = ptWindow1;
		}
		FontMetrics fm = g.getFontMetrics(g.getFont());
		// Markers and labels only when the points are far enough apart
		if (dChartalDist > 10) {
			Shape mark = plot.getMarker();
			double markSize = 0;
			if (null != mark) {
				// The marker height pushes the label below the marker.
				markSize = mark.getBounds2D().getHeight();
			}			
			for (PlotDataPoint pdp : plot) {
				double pX = pdp.getX();
				double pY = pdp.getY();
				if (Double.isNaN(pX) || Double.isNaN(pY)) continue;
				Point2D pt = m_ViewTransform.transform(new Point2D.Double(pdp.getX(), pdp.getY() * yScale), null);
				if (minX <= pX && pX <= maxX && minY <= pY * yScale && pY * yScale <= maxY) {
					if (null != mark) {
						// The marker's own origin is placed on the data point in pixel space, and
						// the transform is then reset to m_OrigTransform.
						AffineTransform trans = g.getTransform();
						trans.concatenate(AffineTransform.getTranslateInstance(pt.getX(), pt.getY()));
						g.setTransform(trans);
						g.fill(mark);
						g.setTransform(m_OrigTransform);						
					}
					String txt = pdp.getId();
					if (null != txt) {
						double nameWidth = fm.stringWidth(txt);
						Rectangle2D rect = fm.getStringBounds(txt, g);
						// The label is centered under the point, 2 pixels plus the marker height
						// below it, on a box filled with the panel background.
						Rectangle2D.Double legRect = new Rectangle2D.Double(pt.getX() - rect.getWidth()/2.0 + rect.getX(), pt.getY() + 2 + markSize, rect.getWidth(), rect.getHeight());
						
						g.setColor(getBackground());
						g.fill(legRect);
						g.setColor(plot.getColor());
						g.drawString(txt, (float)legRect.getX(), (float)(legRect.getY() + legRect.getHeight() - fm.getDescent()));
					}
				}
			}
		}
		
		g.setColor(oldCol);
		g.setBackground(oldBg);		
	}
	
	/**
	 * Draws one legend row at (ow, oh): the name in a 150-pixel box, the cursor value
	 * right-aligned in 150 pixels, the unit in 80 pixels, and a color square left of the name. It
	 * returns oh plus the row height.
	 */
	private double paintPlotLegend(double ow, double oh, Graphics2D g, Plot plot) {
		Color oldCol = g.getColor();
		Color oldBg = g.getBackground();

		String txt = plot.getName();

		Rectangle2D rect;
		
		String strVal = "";
		String fmt = "%1.1f"; // default fmt
		double nameCols = 150, valCols = 150, unitCols = 80;
		
		// Cursor instance?
		if (m_CursorType != null && m_CursorIndex >= 0 && m_CursorIndex < plot.size()) {
			PlotDataPoint pdp = plot.getDataPoint(m_CursorIndex);
			switch (m_CursorType) {
			case CIRCLE: // 2D
				double wideNameCols = 300;
				strVal = String.format(m_NiceScaleX.m_Format2 + " , " + m_NiceScaleY.m_Format2, pdp.getX(), pdp.getY());
				break;
			case HORIZONTAL: // Y
				strVal = String.format(m_NiceScaleX.m_Format2, pdp.getX());
				break;
			case VERTICAL: // X
				strVal = String.format(m_NiceScaleY.m_Format2, pdp.getY());
				break;
			}
		}
		
		g.setBackground(oldBg);
		g.setColor(oldCol);	
		
		rect = drawText(g, txt, false, ow, oh, nameCols);
		drawText(g, strVal, true, ow + nameCols, oh, valCols);
		drawText(g, plot.getUnit(), false, ow + nameCols + valCols, oh, unitCols);
		
		// Color icon
		double sz = rect.getHeight();
		// The outer square, one row high and 2 pixels left of the name box, is filled with the
		// background; the inner square, inset by 1 pixel, takes the plot color.
		Rectangle2D.Double iconRect = new Rectangle2D.Double(rect.getX() - sz - 2, rect.getY(), sz, sz);
		Rectangle2D.Double iconRect0 = new Rectangle2D.Double(rect.getX() - sz - 1, rect.getY() + 1, sz - 2, sz - 2);
		
		g.setColor(oldBg);
		g.fill(iconRect);
		g.setColor(plot.getColor());
		g.fill(iconRect0);				
		
		g.setColor(oldCol);		
		
		g.setBackground(oldBg);
		return oh + rect.getHeight();
	}

	/**
	 * The box's top-left corner is at (ox, oy). Its width is the larger of minWidth and text width
	 * + 2, and its height is text height + 2. It is filled with the graphics background, and the
	 * text is drawn in the current color 1 pixel from the left or right edge, with the baseline
	 * one descent above the bottom. The box is returned.
	 */
	static Rectangle2D drawText(Graphics2D g, String txt, boolean alignRight, double ox, double oy, double minWidth) {
		FontMetrics fm = g.getFontMetrics(g.getFont());
		Rectangle2D rect = fm.getStringBounds(txt, g);
		double boxWidth = Math.max(minWidth, rect.getWidth() + 2);
		double boxHeight = rect.getHeight() + 2;		
		Rectangle2D.Double box = new Rectangle2D.Double(ox, oy, boxWidth, boxHeight);
		
		Color oldBackground = g.getBackground();
		Color oldColor = g.getColor();
		g.setColor(oldBackground);
		g.fill(box);
		g.setColor(oldColor);
		g.drawString(txt, (float)(alignRight ? box.getX() + box.getWidth() - rect.getWidth() - 1 : box.getX() + 1), (float)(box.getY() + box.getHeight() - fm.getDescent()));
		
		return box;
	}
	
	/**
	 * Draws grid lines at one fifth of the nice tick spacing over the visible range, with every
	 * fifth line heavier and labelled. Example: niceMin 0, spacing 2, niceMax 10 gives minor steps
	 * of 0.4 and segs = 25, so lines run from -0.4 to 10.0 and the labels read 0, 2, ..., 10.
	 */
	private void paintAxis(Graphics2D g, double minX, double minY, double maxX, double maxY) {
		m_NiceScaleX = new NiceScale(minX, maxX);
		m_NiceScaleY = new NiceScale(minY, maxY);
		for (int i=0; i<2; i++) {
			NiceScale ns = null;
			if (i==0) ns = m_NiceScaleX;
			else ns = m_NiceScaleY;
			
			int ticks = 5;
			int segs = (int)Math.ceil((ns.m_NiceMax - ns.m_NiceMin) / (ns.m_TickSpacing / ticks));
			FontMetrics fm = g.getFontMetrics(g.getFont());
			int fmBase = fm.getDescent();
			// Starting at -1 and ending at segs adds one extra minor step beyond each nice end; at
			// j = -1 the remainder is -1, so that line is minor.
			for (int j=-1; j<segs+1; j++) {
				double pos = ns.m_NiceMin + j * ns.m_TickSpacing / ticks;
				boolean major = j % ticks == 0;
				g.setColor(Color.GRAY);
				g.setStroke(new BasicStroke(major ? 1 : 0.5f));
				Line2D.Double line;
				if (i==0) {
					line = new Line2D.Double(pos, minY, pos, maxY);
				} else {
					line = new Line2D.Double(minX, pos, maxX, pos);
				}
				Line2D.Double viewLine = new Line2D.Double(
						m_ViewTransform.transform(line.getP1(), null),
						m_ViewTransform.transform(line.getP2(), null)
						);
				g.draw(viewLine);
				
				if (major) {
					Point2D num;
					if (i==0) {
						num = m_ViewTransform.transform(new Point2D.Double(pos, 0), null);
					} else {
						num = m_ViewTransform.transform(new Point2D.Double(0, pos), null);
					}
					g.setColor(Color.BLACK);
					String txt = String.format(ns.m_Format, pos);
					Rectangle2D rect = fm.getStringBounds(txt, g);
					Rectangle2D.Double txtRect;
					// X labels sit at the top edge, centered on their line; Y labels sit at the
					// left edge, centered vertically.
					if (i==0) {
						txtRect = new Rectangle2D.Double(rect.getX() + num.getX() - rect.getWidth()/2, 2, rect.getWidth(), rect.getHeight() );					
					} else {
						txtRect = new Rectangle2D.Double(2, num.getY() - rect.getHeight()/2, rect.getWidth(), rect.getHeight());					
					}			
					g.setColor(getBackground());
					g.fill(txtRect);
					g.setColor(Color.BLACK);
					g.drawString(txt, (float) txtRect.getX(), (float) (txtRect.getY() + txtRect.getHeight() - fmBase));
				}
			}
		}
	}
	
	/**
	 * A new plot starts visible with a Y factor of 1.
	 */
	public void addPlot(Plot plot) {
		m_Plots.add(plot);
		setVisible(plot, true);
		setScale(plot, 1);
	}
	
	public static Plotter newWithWindow() {
		return newWithWindow("");
	}
	
	/**
	 * Opens an 800x600 frame at (100, 100) holding a new plotter and returns the plotter so that
	 * plots can be added.
	 */
	public static Plotter newWithWindow(String title) {
		JFrame app = new JFrame(title);
		Plotter plotter = new Plotter();
		app.add(plotter);
		app.setLocation(100, 100);
		app.setSize(800, 600);
		app.setVisible(true);
		return plotter;
	}

	public static void mainx(String... args) {
		JFrame app = new JFrame("");
		Plotter plotter = new Plotter();
		app.add(plotter);
		app.setLocation(100, 100);
		app.setSize(800, 600);
		app.setVisible(true);	
	}


	/**
	 * Rounds an axis range to steps of 1, 2 or 5 times a power of ten and derives printf label
	 * formats. Example: 0.3 to 9.7 gives range 9.4, rounded up to 10; the spacing 10/9 = 1.11
	 * rounds to 1; niceMin is 0 and niceMax is 10; the formats become "%+.0f" and "%+.2f".
	 */
	static class NiceScale {
		public double m_MinPoint;
	    public double m_MaxPoint;
	    /**
	     * The spacing aims at range / (m_MaxTicks - 1), which is range / 9 here.
	     */
	    public double m_MaxTicks = 10;
	    public double m_TickSpacing;
	    public double m_Range;
	    public double m_NiceMin;
	    public double m_NiceMax;
	    public String m_Format;
	    public String m_Format2;

	    /**
	     * Instantiates a new instance of the NiceScale class.
	     *
	     * @param min the minimum data point on the axis
	     * @param max the maximum data point on the axis
	     */
	    public NiceScale(double min, double max) {
	        this.m_MinPoint = min;
	        this.m_MaxPoint = max;
	        calculate();
	    }

	    /**
	     * Calculate and update values for tick spacing and nice
	     * minimum and maximum data points on the axis.
	     */
	    private void calculate() {
	        // Only the spacing call updates the formats, so the label precision follows the tick
	        // spacing.
	        this.m_Range = niceNum(m_MaxPoint - m_MinPoint, false, false);
	        this.m_TickSpacing = niceNum(m_Range / (m_MaxTicks - 1), true, true);
	        this.m_NiceMin =
	            Math.floor(m_MinPoint / m_TickSpacing) * m_TickSpacing;
	        this.m_NiceMax =
	            Math.ceil(m_MaxPoint / m_TickSpacing) * m_TickSpacing;
	    }

	    /**
	     * Returns a "nice" number approximately equal to range Rounds
	     * the number if round = true Takes the ceiling if round =
	     * false.
	     *
	     * @param localRange the data range
	     * @param round whether to round the result
	     * @param format whether to update the label formats
	     * @return a "nice" number to be used for the data range
	     */
	    private double niceNum(double localRange, boolean round, boolean format) {
	    	// A NaN range sets plain "%f" formats and is returned unchanged, so NaN then carries
	    	// into the spacing and the nice bounds.
	    	if (Double.isNaN(localRange)) {
	    		if (format) {
	    			m_Format = "%f";
	    			m_Format2 = "%f";
	    		}
	    		return localRange;
	    	}
	        double niceFraction; /** nice, rounded fraction */

	        // fraction falls in [1, 10), because exponent is the floor of log10.
	        double exponent = Math.floor(Math.log10(localRange)); /**exponent of localRange */
	        double fraction = localRange / Math.pow(10, exponent); /** fractional part of localRange */

	        if (round) {
	            // The rounding branch picks the nearest of 1, 2, 5 or 10 using the 1.5, 3 and 7
	            // cutoffs; the other branch takes the next value up.
	            if (fraction < 1.5) {
	                niceFraction = 1;
	            } else if (fraction < 3) {
	                niceFraction = 2;
	            } else if (fraction < 7) {
	                niceFraction = 5;
	            } else {
	                niceFraction = 10;
	            }
	        } else {
	            if (fraction <= 1.0) {
	                niceFraction = 1;
	            } else if (fraction <= 2) {
	                niceFraction = 2;
	            } else if (fraction <= 5) {
	                niceFraction = 5;
	            } else {
	                niceFraction = 10;
	            }
	        }

	        if (format) {
	        	// Signs are always printed. Positive exponents get no decimals; otherwise the
	        	// decimals are -exponent, one fewer when the fraction rounded up to 10, capped at
	        	// 4, and m_Format2 has two more. Example: 0.047 becomes 0.05 with "%+.2f" and
	        	// "%+.4f", while 0.08 becomes 0.1 with "%+.1f".
	        	m_Format = "%+";
	        	m_Format2 = "%+";
	        	if (exponent >= 0) {
	        		m_Format += ".0";
	        		m_Format2 += ".2";
	        	} else {
	        		int ints = (int)(-exponent);
	        		if (niceFraction >= 10) ints -= 1;
	        		if (ints > 4) ints = 4;
	        		m_Format += "." + Integer.toString(ints);
	        		m_Format2 += "." + Integer.toString(ints + 2);
	        	}
	        	m_Format += "f";
	        	m_Format2 += "f";
	        }
	        
	        return niceFraction * Math.pow(10, exponent);
	    }

	    /**
	     * Sets the minimum and maximum data points for the axis.
	     *
	     * @param minPoint the minimum data point on the axis
	     * @param maxPoint the maximum data point on the axis
	     */
	    public void setMinMaxPoints(double minPoint, double maxPoint) {
	        // Recomputes spacing, bounds and formats for the new points.
	        this.m_MinPoint = minPoint;
	        this.m_MaxPoint = maxPoint;
	        calculate();
	    }

	    /**
	     * Sets maximum number of tick marks we're comfortable with
	     *
	     * @param maxTicks the maximum number of tick marks for the axis
	     */
	    public void setMaxTicks(double maxTicks) {
	        // Changing the tick target recomputes the spacing and formats at once.
	        this.m_MaxTicks = maxTicks;
	        calculate();
	    }
	}
	
}
