/*
 * Checks AheadOfTimePlanner on a closed loop of WayPoint_OLD points and on inputs it refuses. plan
 * runs before generatePath, and the points of the generated segments are measured against each
 * inner corner.
 */
package obladex.planner;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AheadOfTimePlannerTest {

	/** The main's path: each corner is blended within its tolerance and the path ends at the last waypoint. */
	@Test
	void pathBlendsCornersWithinToleranceAndEndsOnLastWaypoint() {
		WayPoint_OLD[] wp = { new WayPoint_OLD(10000, 10, 0, 0), new WayPoint_OLD(10000, 10, 8000, 0),
				new WayPoint_OLD(10000, 10, 8000, 7000), new WayPoint_OLD(10000, 10, 0, 8000), new WayPoint_OLD(0, 0, 0, 0) };
		AheadOfTimePlanner planner = new AheadOfTimePlanner(2);
		planner.plan(50000.0, wp);
		// These are the three inner waypoints; the first and last waypoints are both (0,0), so the
		// loop closes.
		double[][] corners = { { 8000, 0 }, { 8000, 7000 }, { 0, 8000 } };
		double[] nearest = { Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE };
		double[] last = null;
		for (Segment s : planner.generatePath(wp, 0, 0.02))
			for (double[] p : s.getPoints()) {
				last = p;
				for (int k = 0; k < 3; k++)
					nearest[k] = Math.min(nearest[k], Math.hypot(p[0] - corners[k][0], p[1] - corners[k][1]));
			}
		for (double d : nearest)
			assertTrue(d > 1 && d <= 10 + 1e-6, "corner distance " + d);
		assertArrayEquals(new double[] { 0, 0 }, last, 1e-6);
	}

	@Test
	void zeroLengthSegmentsAndZeroTolerancesAreRefused() {
		WayPoint_OLD[] repeated = { new WayPoint_OLD(100, 1, 0, 0), new WayPoint_OLD(100, 1, 0, 0), new WayPoint_OLD(0, 0, 5, 0) };
		assertEquals("Segment 0 length zero",
				assertThrows(IllegalArgumentException.class, () -> new AheadOfTimePlanner(2).plan(1000, repeated)).getMessage());
		// Only waypoint 1's zero tolerance is refused; the final waypoint's 0 is accepted, as the
		// first test also shows.
		WayPoint_OLD[] sharp = { new WayPoint_OLD(100, 1, 0, 0), new WayPoint_OLD(100, 0, 5, 0), new WayPoint_OLD(0, 0, 5, 5) };
		assertEquals("Tolerance at 1 is zero",
				assertThrows(IllegalArgumentException.class, () -> new AheadOfTimePlanner(2).plan(1000, sharp)).getMessage());
	}
}
