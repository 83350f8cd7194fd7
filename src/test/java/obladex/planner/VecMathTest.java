/*
 * Checks VecMath's 2-D circle and line intersections and its side test against points worked out
 * by hand. Results are written into the caller's res arrays, and the count of points found is
 * returned.
 */
package obladex.planner;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class VecMathTest {

	@Test
	void intersectionPointsLieOnTheirCircles() {
		double[][] res = { new double[2], new double[2] };
		double[] c1 = { 1, 1 };
		double[] c2 = { 4, 2 };
		// The centres are sqrt(10), about 3.16, apart, which lies between 3 - 2 and 3 + 2, so the
		// circles meet twice.
		assertEquals(2, VecMath.circleCircleIntersection(res, c1, 2, c2, 3, new double[2], new double[2], new double[2]));
		for (double[] p : res) {
			assertEquals(2, Math.hypot(p[0] - c1[0], p[1] - c1[1]), 1e-9);
			assertEquals(3, Math.hypot(p[0] - c2[0], p[1] - c2[1]), 1e-9);
		}
		double[] dir = { 2 / Math.sqrt(5), 1 / Math.sqrt(5) };
		assertEquals(2, VecMath.lineCircleIntersection(res, new double[] { 1, 2 }, dir, c1, 2, new double[2]));
		// From (1,2) along the direction, the hits lie at distances -sqrt(5) and 0.6 sqrt(5), and
		// the one with the smaller distance comes first.
		assertArrayEquals(new double[] { -1, 1 }, res[0], 1e-9);
		assertArrayEquals(new double[] { 2.2, 2.6 }, res[1], 1e-9);
		// Radii 1 and 1 sum to 2, which is less than 3.16, so there is no point.
		assertEquals(0, VecMath.circleCircleIntersection(res, c1, 1, c2, 1, new double[2], new double[2], new double[2]));
	}

	@Test
	void sideTellsWhichSideOfALineAPointIs() {
		double[] pos = { 1, 1 };
		double[] dir = { 2, 1 };
		// The cross product of (2,1) with (2,0.999) is -0.002, and a negative value gives 1, the
		// right side of the direction.
		assertEquals(1, VecMath.side(pos, dir, new double[] { 3, 1.999 }));
		assertEquals(-1, VecMath.side(pos, dir, new double[] { 3, 2.001 }));
		assertEquals(0, VecMath.side(pos, dir, new double[] { 3, 2 }));
	}
}
