/*
 * Opens the Kinematics window for a straight X path that starts away from the origin, and checks
 * that its Velocity plot has no start-up spike.
 */
package motorcontrol;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import obladex.planner.Plot;
import obladex.planner.PlotDataDouble;
import obladex.planner.PlotDataObject;
import obladex.planner.Plotter;

/**
 * The plan plotter's (F11) Kinematics window, as MachController.showPlanPlotter hands it the
 * planned samples.
 */
class TrajectoryPathPlotterTest {

	/**
	 * Depth-first search for the plot named Velocity, reading each Plotter's private plot list by
	 * reflection; returns null when none is found.
	 */
	static Plot velocity(Component component) throws Exception {
		if (component instanceof Plotter) {
			Field f = Plotter.class.getDeclaredField("m_Plots");
			f.setAccessible(true);
			for (Object plot : (List<?>)f.get(component))
				if ("Velocity".equals(((Plot)plot).getName()))
					return (Plot)plot;
		}
		if (component instanceof Container)
			for (Component child : ((Container)component).getComponents()) {
				Plot plot = velocity(child);
				if (plot != null)
					return plot;
			}
		return null;
	}

	@Test
	void velocityOfAPathThatStartsAwayFromTheOriginHasNoStartUpSpike() throws Exception {
		// from X43 Y23 Z2 along X at 10 mm/s, a sample every 10 ms
		PlotDataDouble path = new PlotDataDouble();
		for (int i = 0; i < 50; i++) {
			path.add(43 + 0.1 * i);
			path.add(23);
			path.add(2);
		}
		// Frames open before the call are kept, so that only the windows it opens are searched and
		// disposed.
		List<Frame> before = Arrays.asList(Frame.getFrames());
		SwingUtilities.invokeAndWait(() -> TrajectoryPathPlotter.showTrajectoryData(new PlotDataObject(), path, 3, 0.01, 10, 100, 1000));
		Plot velocity = null;
		for (Frame frame : Frame.getFrames())
			if (!before.contains(frame)) {
				if (velocity == null)
					velocity = velocity(frame);
				frame.dispose();
			}

		// One value per sample: 0.1 mm every 0.01 s is 10 mm/s from the second sample on, and the
		// first sample reads 0.
		assertEquals(50, velocity.size());
		for (int i = 1; i < velocity.size(); i++)
			assertEquals(10, velocity.getDataPoint(i).getY(), 1e-6);
		assertEquals(0, velocity.getDataPoint(0).getY());
	}
}
