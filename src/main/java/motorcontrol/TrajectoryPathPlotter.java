/*
 * Opens two Swing windows to inspect a sampled trajectory. "Trajectory" plots two chosen
 * coordinates against each other. "Kinematics" plots the magnitudes of velocity, acceleration and
 * jerk over time, found by finite differences. Moving the mouse over either plotter places cursors
 * in both at the same sample index. This works because one kinematics point is produced per
 * trajectory sample. Radio buttons choose the plotted coordinates. Check boxes show or hide curves
 * and switch the kinematics curves to a percentage of the given maxima.
 */
package motorcontrol;

import com.obladex.uwk.NumericVariable;
import com.obladex.uwk.Observer;
import com.obladex.uwk.SimpleVariable;
import com.obladex.uwk.UWKit;
import com.obladex.uwk.widgets.Button;
import com.obladex.uwk.widgets.Layout;

import obladex.planner.Plot;
import obladex.planner.PlotDataDouble;
import obladex.planner.PlotDataObject;
import obladex.planner.PlotDataPoint;
import obladex.planner.Plotter;
import obladex.planner.VecMath;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.JFrame;

import net.miginfocom.swing.MigLayout;

import swing.SwingWidgetFactory;

public class TrajectoryPathPlotter {
	
	/**
	 * The frame is shown before it is sized or filled, and the caller sets its size and content.
	 * With the "fill" MigLayout, components added with "grow" take the whole frame.
	 * DISPOSE_ON_CLOSE closes only this window.
	 */
	public static JFrame newWindow(String title) {
		final JFrame frame = new JFrame(title);
		frame.getContentPane().setLayout(new MigLayout("fill"));
		frame.setLocation(100, 100);
		frame.setVisible(true);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		return frame;
	}
	
	/**
	 * trajectoryData holds samples back to back, dimensions values each, dt seconds apart.
	 * maxVelo, maxAccel and maxJerk are used only for relative Y-scaling.
	 */
	public static void showTrajectoryData(final PlotDataObject pdo, final PlotDataDouble trajectoryData, final int dimensions, final double dt, final double maxVelo, final double maxAccel, final double maxJerk)
	{
		final NumericVariable xAxis = new NumericVariable(0);
    	final NumericVariable yAxis = new NumericVariable(1);
		final SimpleVariable showVelocity = new SimpleVariable(true);
		final SimpleVariable showAccel = new SimpleVariable(true);
		final SimpleVariable showJerk = new SimpleVariable(false);
		final SimpleVariable relativeScaling = new SimpleVariable(false);

    	final PlotDataDouble velo_x = new PlotDataDouble();
    	final PlotDataDouble vec_v = new PlotDataDouble();
    	final PlotDataDouble vec_a = new PlotDataDouble();
    	final PlotDataDouble vec_j = new PlotDataDouble();
    	
    	final double[] p1 = new double[dimensions];
    	final double[] p0 = new double[dimensions];
    	final double[] v = new double[dimensions];
    	final double[] v0 = new double[dimensions];
    	final double[] a = new double[dimensions];
    	final double[] a0 = new double[dimensions];
    	final double[] j = new double[dimensions];
    	final double invdt = 1 / dt;

		double x = 0;
		{
			int dc = 0;
			// i advances by one sample's worth of values, and dc counts samples.
			for (int i = 0; i < trajectoryData.size(); i += dimensions, dc++) {
				for (int k = 0; k < dimensions; k++)
					p1[k] = trajectoryData.get(i + k);
			
				// Each derivative is the difference from the previous sample divided by dt.
				// Example: with dt 0.01 and x positions 0, 0.1 and 0.3, the velocity is 10 then
				// 20, so the acceleration at the third sample is (20-10)/0.01 = 1000.
				VecMath.sub(v, p1, p0);	VecMath.set(p0, p1);
				VecMath.scale(v, invdt);
				VecMath.sub(a, v, v0);	VecMath.set(v0, v);
				VecMath.scale(a, invdt);
				VecMath.sub(j, a, a0);	VecMath.set(a0, a);
				VecMath.scale(j, invdt);
				
				// Velocity is shown as zero for the first sample, acceleration for the first two and
				// jerk for the first three, since their differences still include the zero starting
				// arrays.
				double l1 = dc > 0 ? VecMath.length(v) : 0.0;
				double l2 = dc > 1 ? VecMath.length(a) : 0.0;
				double l3 = dc > 2 ? VecMath.length(j) : 0.0;
				
				// The time axis is the sample index times dt, starting at 0.
				velo_x.add(x);
				vec_v.add(l1);
				vec_a.add(l2);
				vec_j.add(l3);
				
				x += dt;
			}
		}

		// All three kinematics plots share the same time array, so index i means the same instant
		// in each.
		Plot velo_y = new Plot("", 2, Color.RED);
		velo_y.setData("Velocity", velo_x, vec_v);

		Plot accel_y = new Plot("", 2, Color.GREEN);
		accel_y.setData("Acceleration", velo_x, vec_a);

		Plot jerk_y = new Plot("", 2, Color.BLUE);
		jerk_y.setData("Jerk", velo_x, vec_j);
		
    	final JFrame fr1 = newWindow("Kinematics");
    	final JFrame fr2 = newWindow("Trajectory");
    	
		// The widget factory must be set before the UWKit calls below create widgets. The main
		// program's own factory is kept, since a new one replaces its main window.
		if (UWKit.m_Factory == null)
			UWKit.m_Factory = new SwingWidgetFactory(0,null);
		
    	//set frame locations and sizes
    	int gap = 16, m0 = 30, m1 = 30;
    	Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    	// Splits the screen into two equal columns with 30-pixel margins and a 16-pixel gap. On a
    	// 1920×1080 screen each frame is (1920-76)/2 = 922 wide and 1080-76 = 1004 high. The
    	// trajectory window goes on the left.
    	int w2 = (screenSize.width - 2 * m0 - gap) / 2;
    	int h2 = screenSize.height - 2 * m1 - gap; 
    	{
    		fr2.setLocation(m0, m1);
    		fr2.setSize(w2, h2);
    		fr1.setLocation(m0 + w2 + gap, m1);
    		fr1.setSize(w2, h2);
    	}
    	
    	final Plotter plotter1 = new Plotter(pdo);
    	plotter1.addPlot(velo_y);
    	plotter1.addPlot(accel_y);
    	plotter1.addPlot(jerk_y);
    	
    	fr1.add(plotter1, "grow");
    	
    	final Plotter plotter2 = new Plotter(pdo);
    	final Plot pl_xy = new Plot("", dimensions, Color.RED);
    	
    	// Every coordinate column of the flat data is registered with the XY plot, so a later axis
    	// choice can switch columns without new data.
    	for (int k = 0; k < dimensions; k++)
    		pl_xy.setData(k, trajectoryData, dimensions, k);
    	
    	// Shows columns 0 and 1 at first, matching the initial xAxis and yAxis values.
    	pl_xy.setXY("", 0, 1);
    	plotter2.addPlot(pl_xy);
    	
    	fr2.add(plotter2, "grow");
    	
    	
    	
    	// Both trackers do the same thing. They look up sample i in the XY plot and in the
    	// velocity plot, then place a circle cursor on the trajectory and a vertical line on the
    	// kinematics plot.
    	plotter1.setMouseTracker(Plotter.TrackAxis.X, new Plotter.MouseTracker() {
			@Override
			public void trackMouse(Plot pl, int i, PlotDataPoint pt) {
				PlotDataPoint pt2 = pl_xy.getDataPoint(i);
				plotter2.setCursor(i, Plotter.CursorType.CIRCLE, new Point2D.Double(pt2.getX(), pt2.getY()));
				PlotDataPoint pt3 = velo_y.getDataPoint(i);
				plotter1.setCursor(i, Plotter.CursorType.VERTICAL, new Point2D.Double(pt3.getX(), pt3.getY()));
			}
    	});
    	plotter2.setMouseTracker(Plotter.TrackAxis.XY, new Plotter.MouseTracker() {
			@Override
			public void trackMouse(Plot pl, int i, PlotDataPoint pt) {
				PlotDataPoint pt2 = pl_xy.getDataPoint(i);
				plotter2.setCursor(i, Plotter.CursorType.CIRCLE, new Point2D.Double(pt2.getX(), pt2.getY()));
				PlotDataPoint pt3 = velo_y.getDataPoint(i);
				plotter1.setCursor(i, Plotter.CursorType.VERTICAL, new Point2D.Double(pt3.getX(), pt3.getY()));
			}
    	});
    	
		// The radio button values 0 to 5 index both these labels and the plot's coordinate
		// columns.
		String[] unitNames = new String[] { "X", "Y", "Z", "A", "B", "C" };

		{
			final Layout panel = UWKit.newLayout("flowx");
			fr2.add((JComponent) panel, "north,growx");
			
			final String rbPrep = " |";
			final Button bt1 = UWKit.newButton("AUTO SCALE");
			panel.add(bt1, "");
			bt1.addActionListener(() -> plotter2.autoscale(true, true, true));
			
			panel.add(UWKit.newLabel("X-axis" + rbPrep), "");
			for (int k = 0; k < 6; k++)
				panel.add(UWKit.newRadioButton(xAxis, unitNames[k] + rbPrep, k));
			panel.add(UWKit.newLabel(""), "wrap");
			
			panel.add(UWKit.newLabel(""));
			panel.add(UWKit.newLabel("Y-axis" + rbPrep), "");
			for (int k = 0; k < 6; k++)
				panel.add(UWKit.newRadioButton(yAxis, unitNames[k] + rbPrep, k));
			panel.add(UWKit.newLabel(""), "wrap");
		}
		
		{
			final Layout panel = UWKit.newLayout("flowx");
			fr1.add((JComponent) panel, "north,growx");
			
			final Button bt1 = UWKit.newButton("AUTO SCALE X");	panel.add(bt1);
			final Button bt2 = UWKit.newButton("AUTO SCALE Y");	panel.add(bt2, "");
			panel.add(UWKit.newLabel("Show: "));
			panel.add(UWKit.newCheckBox(showVelocity, "Velocity "));
			panel.add(UWKit.newCheckBox(showAccel, "Acceleration "));
			panel.add(UWKit.newCheckBox(showJerk, "Jerk "), "wrap");
			
			panel.add(UWKit.newCheckBox(relativeScaling, "Relative Y-scaling"), "skip 3,span 3, wrap");
			
			// "AUTO SCALE X" and "AUTO SCALE Y" each pass only the matching axis flag.
			bt1.addActionListener(() -> plotter1.autoscale(true, false, false));
			bt2.addActionListener(() -> plotter1.autoscale(false, true, false));
			
			// Each check box variable shows or hides its curve whenever it changes.
			showVelocity.addObserver((o) -> plotter1.setVisible(velo_y, showVelocity.getValue() == Boolean.TRUE));
			showAccel.addObserver((o) -> plotter1.setVisible(accel_y, showAccel.getValue() == Boolean.TRUE));
			showJerk.addObserver((o) -> plotter1.setVisible(jerk_y, showJerk.getValue() == Boolean.TRUE));
			
			// Relative scaling multiplies each curve by 100 divided by its limit, so the limit
			// plots as 100. With maxVelo 50, a velocity of 25 plots as 50. Unchecking restores the
			// factor 1.0.
			relativeScaling.addObserver((o) -> { 
				if (relativeScaling.getValue() == Boolean.TRUE) {
					plotter1.setScale(velo_y, 100.0 / maxVelo);
					plotter1.setScale(accel_y, 100.0 / maxAccel);
					plotter1.setScale(jerk_y, 100.0 / maxJerk);
				} else {
					plotter1.setScale(velo_y, 1.0);
					plotter1.setScale(accel_y, 1.0);
					plotter1.setScale(jerk_y, 1.0);
				}
			});
		}

		// onChange is registered only on the two axis variables. It relabels the XY plot and the
		// kinematics units, then repaints both plotters.
		Observer onChange = (o) -> {
			int xi = xAxis.intValue();
			int yi = yAxis.intValue();
			String n = " [mm,mm]";
			// The title joins the two axis letters. For example, xi 0 and yi 2 give "Trajectory
			// XZ".
			pl_xy.setXY("Trajectory " + unitNames[xi] + unitNames[yi], xi, yi);
			pl_xy.setUnit(n);
			plotter2.repaint();
			
			n = " [sec,";
			boolean pct = relativeScaling.getValue() == Boolean.TRUE;
			velo_y.setUnit(n + (pct ? "%]" : "mm]"));
			accel_y.setUnit(n + (pct ? "%]" : "mm^2]"));
			jerk_y.setUnit(n + (pct ? "%]" : "mm2^3]"));
			
			plotter1.repaint();
		};
		
		xAxis.addObserver(onChange);
		yAxis.addObserver(onChange);

		// Fits both plots to their data once every plot has been added.
		plotter2.autoscale(true, true, true);
		plotter1.autoscale(true, true, false);
	}
}
