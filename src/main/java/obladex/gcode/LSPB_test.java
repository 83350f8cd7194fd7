package obladex.gcode;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

public class LSPB_test {

	static Point2d point0;
	static Point2d point1;
	static Point2d point2;
	static Vector2d S1;
	static Vector2d S2;
	static double t1;
	static double t2;
	static double T = 25;
	static double amax = 0.001;
	static double f1 = 0.0;
	static double f2 = 0.0;
	static double l1;
	static double l2;
	static Vector2d v1;
	static Vector2d v2;
	static Vector2d dv;
	static double tau;
	static double ss;
	static double rmax;

	public LSPB_test() {
	}

	private static double sqr(double x) { return x * x; }

	static double quadratic(double a, double b, double c) {
		// Only the root with the plus sign is returned; a negative discriminant gives NaN.
		return (-b + Math.sqrt(b * b - 4 * a * c)) / (2.0 * a);
	}

	/**
	 * Uses the static fields as inputs; f1, f2, l1 or l2 must be set nonzero first, or the
	 * divisions give infinity or NaN.
	 */
	public static boolean calcBlendRegion() {
		// find the maximum trapezoid (maximum velocity) great enough to fit the blend region, if one exists


		// translate traversal distance to traversal time
		t1 = l1 / f1;
		t2 = l2 / f2;

		// calculate nominal velocity vectors on each traversal
		v1 = new Vector2d(S1);
		v1.scale(f1 / S1.length());
		v2 = new Vector2d(S2);
		v2.scale(f2 / S2.length());

		// calculate nominal velocity vector difference
		dv = new Vector2d(v2);
		dv.sub(v1);

		// calculate deviation from corner to blend region
		double thetak = Math.acos(-(S1.dot(S2) / l1 / l2)) / 2.0;
		double d = T * 2.0 / Math.cos(thetak);

		// determine the shorter traversal time after velocity transition

		tau = Math.min(d / f1, d / f2);

		// the maximum acceleration vector
		Vector2d aMax = new Vector2d(dv);
		aMax.scale(1.0 / (2.0 * tau));

		// the maximum acceleration
		rmax = Math.max(Math.abs(aMax.x), Math.abs(aMax.y));

		// if maximum acceleration is greater than amax, then there is no viable blend region
		return (rmax <= amax);
	}




	public static void main(String[] args) {
	}

}
