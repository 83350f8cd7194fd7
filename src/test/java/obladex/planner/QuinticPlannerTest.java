/*
 * Exercises the quintic planner directly and through the tool-path planner that feeds a move
 * pipeline. The first test plans three six-axis waypoints and checks the sampled trajectory's ends
 * and acceleration. The other two queue one 50-unit linear move into a recording pipeline. One
 * stops the flush early and checks that the moves stay bounded and on a fixed axis. The other
 * refuses the 100th move and checks that X never steps back.
 */
package obladex.planner;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class QuinticPlannerTest {

	/** The main's six-axis case: the trajectory joins the waypoints within the acceleration limit. */
	@Test
	void sixAxisTrajectoryRunsFromFirstToLastWaypointWithinAmax() {
		double amax = 100.0;
		double dt = .001;
		Waypoint wp = new Waypoint(null, 10, 50.0f, 0.0f, 120, 280, 0, 120, 280, 0);
		wp.addWaypoint(new Waypoint(null, 20, 20.0f, 20.0f, 175, 225, 0, 175, 225, 0))
				.addWaypoint(new Waypoint(null, 10, 20.0f, 0, 200, 260, 0, 200, 260, 0));
		QuinticPlanner qp = new QuinticPlanner();
		qp.setMaxAccelerationAndJerk(amax, amax * amax);
		qp.planTrajectory(wp);
		qp.generateTrajectory(wp, dt);

		double[] d = qp.getPlanData();
		// Each sample holds six doubles, one per axis.
		int n = qp.getPlanDataSize() / 6;
		assertArrayEquals(new double[] { 120, 280, 0, 120, 280, 0 }, java.util.Arrays.copyOfRange(d, 0, 6), 1e-9);
		assertArrayEquals(new double[] { 200, 260, 0, 200, 260, 0 }, java.util.Arrays.copyOfRange(d, 6 * n - 6, 6 * n), 1e-9);
		// Starts at 2 because each estimate needs the two samples before it.
		for (int i = 2; i < n; i++) {
			double a2 = 0;
			for (int k = 0; k < 6; k++) {
				// The second difference over dt squared estimates one axis's acceleration; their
				// Euclidean norm may exceed amax by only 0.1%.
				double a = (d[6 * i + k] - 2 * d[6 * i - 6 + k] + d[6 * i - 12 + k]) / (dt * dt);
				a2 += a * a;
			}
			assertTrue(Math.sqrt(a2) <= amax * 1.001, "acceleration at point " + i);
		}
	}

	/** A flush interrupted on a scaled axis slows down along the move, in the axes' own units. */
	@Test
	void interruptedFlushStopsAlongTheMoveWithScaledAxes() throws Exception {
		java.util.List<double[]> moves = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
		QuinticToolPathPlanner tp = new QuinticToolPathPlanner("TEST", 6, new MovePipeline() {
			public void queueMove(Object machcode, double[] endPosition) { moves.add(endPosition.clone()); }
			public void flush() {}
		}, null);
		tp.setParameters(0.01, 0.001, 100, 1000, 100000);
		// Axis 2 is scaled by 2 but starts and ends at 10, so every queued move must keep it at
		// exactly 10.
		tp.setScalers(new double[] { 1, 1, 2, 1, 1, 1 });
		tp.startPlanner(false, new double[] { 0, 0, 10, 0, 0, 0 });
		tp.queueSegment(50, new obladex.gcode.Machcode.LinearMove(null, 0, 0, 0, 50, new double[] { 50, 0, 10, 0, 0, 0 }));
		// The flush is told to stop once 500 moves are recorded; after 500 ms the total must still
		// be under 700.
		tp.flush(() -> moves.size() >= 500);
		Thread.sleep(500);
		assertTrue(moves.size() < 700, moves.size() + " moves");
		for (double[] m : moves)
			assertEquals(10, m[2], 1e-9);
	}

	/** A move that the pipeline fails to take does not send the moves before it again. */
	@Test
	void failedMoveDoesNotResendTheMovesBeforeIt() throws Exception {
		java.util.List<double[]> moves = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
		QuinticToolPathPlanner tp = new QuinticToolPathPlanner("TEST", 6, new MovePipeline() {
			public void queueMove(Object machcode, double[] endPosition) {
				// The 100th move is recorded before the throw, so a resend would show as an X
				// lower than the one before it.
				if (moves.add(endPosition.clone()) && moves.size() == 100)
					throw new IllegalStateException("move refused");
			}
			public void flush() {}
		}, null);
		tp.setParameters(0.01, 0.001, 100, 1000, 100000);
		tp.startPlanner(false, new double[6]);
		tp.queueSegment(50, new obladex.gcode.Machcode.LinearMove(null, 0, 0, 0, 50, new double[] { 50, 0, 0, 0, 0, 0 }));
		tp.flush();
		for (int i = 1; i < moves.size(); ++i)
			assertTrue(moves.get(i)[0] >= moves.get(i - 1)[0], "move " + i + " goes back");
	}
}
