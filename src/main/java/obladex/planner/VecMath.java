/*
 * Static helpers for vectors held as plain double arrays: element-wise arithmetic that writes into
 * a target array supplied by the caller, lengths and distances, 2D rotations and side tests, and
 * intersections of lines and circles in the plane. The circle routines take scratch arrays (tmp,
 * tmp1..tmp3) from the caller and allocate nothing, while lineLineIntersection allocates one
 * two-entry array. The plane-indexed accessors map a 3D point onto one of three coordinate planes
 * (0 = x,y, 1 = x,z, 2 = y,z). The 2D routines can then run on any plane, and their results can be
 * written back. Threshold tests share ZERO_TOLERANCE.
 */
package obladex.planner;

public class VecMath {

    /**
     * Absolute threshold used by side, isEqual, isNull and the intersection tests. It is public
     * and not final, so changing it shifts every one of those decisions at once.
     */
    public static double ZERO_TOLERANCE = 1e-8;
    private static void validate(double[] a) {
    }

    /**
     * Copies only the first three components, so both arrays need at least three entries.
     */
    public static void getXYZ(double[] xyz, double[] a) {
        xyz[0] = a[0]; xyz[1] = a[1]; xyz[2] = a[2]; validate(xyz);
    }

    public static void setXYZ(double[] a, double[] xyz) {
        a[0] = xyz[0]; a[1] = xyz[1]; a[2] = xyz[2]; validate(a);
    }

    /**
     * Splits a 3D point into its in-plane pair, written to xy, and the out-of-plane coordinate,
     * which is returned. For plane 1 and a = (1,2,3), xy becomes (1,3) and 2 is returned. Any
     * plane other than 0, 1 or 2 throws.
     */
    public static double getXY_Z(int plane, double[] xy, double[] a) {
        if(plane==0) {
            // x,y plane
            xy[0] = a[0];
            xy[1] = a[1];
            return a[2];
        } else if(plane==1){
            // x,z plane
            xy[0] = a[0];
            xy[1] = a[2];
            return a[1];
        } else if(plane==2) {
            // y,z plane
            xy[0] = a[1];
            xy[1] = a[2];
            return a[0];
        } else {
            throw new IllegalArgumentException("bad plane: " + plane );
        }
    }

    /**
     * Returns the same out-of-plane coordinate that getXY_Z returns for the plane, without
     * touching any pair.
     */
    public static double getZ(int plane, double[] a) {
        if (plane == 0) {
            // x,y plane
            return a[2];
        } else if (plane == 1) {
            // x,z plane
            return a[1];
        } else if (plane == 2) {
            // y,z plane
            return a[0];
        } else {
            throw new IllegalArgumentException("bad plane: " + plane);
        }
    }

    public static void getXY(int plane, double[] xy, double[] a) {
        if(plane==0) {
            // x,y plane
            xy[0] = a[0];
            xy[1] = a[1];
        } else if(plane==1) {
            // x,z plane
            xy[0] = a[0];
            xy[1] = a[2];
        } else if(plane==2) {
            // y,z plane
            xy[0] = a[1];
            xy[1] = a[2];
        } else {
            throw new IllegalArgumentException("bad plane: " + plane );
        }
    }

    /**
     * Compares exactly, without ZERO_TOLERANCE, so coordinates that differ only by rounding
     * compare unequal. The coordinate outside the plane is ignored.
     */
    public static boolean equalXY(int plane, double[] a, double[] b) {

        if(plane==0) {
            // x,y plane
            return (a[0] == b[0]) && (a[1] == b[1]);
        } else if(plane==1) {
            // x,z plane
            return (a[0] == b[0]) && (a[2] == b[2]);
        } else if(plane==2) {
            // y,z plane
            return (a[1] == b[1]) && (a[2] == b[2]);
        } else {
            throw new IllegalArgumentException("bad plane: " + plane );
        }
    }

    /**
     * Inverse of getXY: writes the pair back into the chosen plane and leaves the out-of-plane
     * coordinate of a untouched.
     */
    public static void setXY(int plane, double[] a, double[] xy) {
        if(plane==0) {
            // x,y plane
            a[0] = xy[0];
            a[1] = xy[1];
        } else if(plane==1) {
            // x,z plane
            a[0] = xy[0];
            a[2] = xy[1];
        } else if(plane==2) {
            // y,z plane
            a[1] = xy[0];
            a[2] = xy[1];
        } else {
            throw new IllegalArgumentException("bad plane: " + plane );
        }
        validate(a);
    }

    /**
     * Rebuilds a full 3D point from the outputs of getXY_Z, so setXY_Z(p, a, xy, getXY_Z(p, xy,
     * a)) leaves a unchanged.
     */
    public static void setXY_Z(int plane, double[] a, double[] xy, double z) {
        if(plane==0) {
            // x,y plane
            a[0] = xy[0];
            a[1] = xy[1];
            a[2] = z;
        } else if(plane==1) {
            // x,z plane
            a[0] = xy[0];
            a[1] = z;
            a[2] = xy[1];
        } else if(plane==2) {
            // y,z plane
            a[0] = z;
            a[1] = xy[0];
            a[2] = xy[1];
        } else {
            throw new IllegalArgumentException("bad plane: " + plane );
        }
        validate(a);
    }

    /**
     * Negated 2D cross product of (p - line) with dir. It returns 1 when p lies clockwise of the
     * directed line (to the right with y pointing up), -1 when it lies counterclockwise, and 0
     * within ZERO_TOLERANCE. With line (1,1), dir (2,1) and p (3,1.999), d = 1*2 - 2*0.999 =
     * 0.002, giving 1, while p (3,2) gives 0. Because d scales with the length of dir, the
     * tolerance band is not a fixed distance.
     */
    public static int side(double[] line, double[] dir, double[] p) {
        double dpx = p[0] - line[0];
        double dpy = p[1] - line[1];
        double d = dir[1] * dpx - dir[0] * dpy;
        if (d > ZERO_TOLERANCE) {
            return 1;
        } else if (d < -ZERO_TOLERANCE) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Same test for two vectors from the origin: 1 when b is clockwise of a, -1 when
     * counterclockwise. For example, a = (1,0) and b = (0,1) give d = -1 and so -1.
     */
    public static int side(double[] a, double[] b) {
        double d = a[1] * b[0] - a[0]*b[1];
        if (d > ZERO_TOLERANCE) {
            return 1;
        } else if (d < -ZERO_TOLERANCE) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Returns a new all-zero array of the length of a, and a itself is not modified.
     */
    public static double[] zero(double[] a) {
        double[] b = new double[a.length];
        return b;        
    }

    /**
     * The result is a separate array, so in-place operations on it leave a untouched.
     */
    public static double[] copy(double[] a) {
        double[] b = new double[a.length];
        System.arraycopy(a, 0, b, 0, a.length);
        validate(b);

        return b;
    }

    /**
     * The varargs array is copied, so an array passed directly as the argument is not shared with
     * the result.
     */
    public static double[] vec(double... a) {
        validate(a);
        return copy(a);
    }

    public static double[] vec(int size) {
        double[] b = new double[size];
        return b;        
    }
    
    /**
     * Rotates m by 90 degrees clockwise into p, mapping (x,y) to (y,-x). m[0] is saved first so
     * that p and m may be the same array.
     */
    public static void flipr(double[] p, double[] m) {
        double bx = m[0];
        p[0] = m[1];
        p[1] = -bx;
        validate(p);
    }

    /**
     * Counterclockwise counterpart, mapping (x,y) to (-y,x), and likewise usable with p and m as
     * one array.
     */
    public static void flipl(double[] p, double[] m) {
        double bx = m[0];
        p[0] = -m[1];
        p[1] =  bx;
        validate(p);
    }

    /**
     * Negates only the first two components, so a third component is left as it was.
     */
    public static void flip(double[] a) {
        a[0] = -a[0];
        a[1] = -a[1];
        validate(a);
    }

    /**
     * In-place version of flipr (right) or flipl (left), with both inputs saved before either is
     * overwritten.
     */
    public static void fliplr(double[] a, boolean right) {
        double ax = a[0];
        double ay = a[1];
        if (right) {
            a[0] = ay;
            a[1] = -ax;
        } else {
            a[0] = -ay;
            a[1] = ax;
        }
        validate(a);
    }

    /**
     * Copies size entries of b, starting at nb, into a starting at na. The destination comes
     * first, unlike in System.arraycopy.
     */
    public static void set(double[] a, int na, double[] b, int nb, int size) {
        System.arraycopy(b, nb, a, na, size);
        validate(a);
    }

    /**
     * Copies as many leading entries as the shorter array holds, so a 3D target keeps its third
     * component when given a 2D source.
     */
    public static void set(double[] a, double[] b) {
        System.arraycopy(b, 0, a, 0, b.length < a.length ? b.length : a.length);
        validate(a);
    }

    public static void set(double[] a, double v) {
        int n = a.length;

        for (int i = 0; i < n; ++i) {
            a[i] = v;
        }
        validate(a);
    }

    /**
     * Compares component by component within ZERO_TOLERANCE over the length of a. b must be at
     * least as long, and any extra entries of b are ignored.
     */
    public static boolean isEqual(double[] a, double[] b) {
        int n = a.length;
        for (int i = 0; i < n; ++i) {
            double d = a[i] - b[i];
            if (d > ZERO_TOLERANCE || d < -ZERO_TOLERANCE) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when every component is within ZERO_TOLERANCE of zero, so an empty array also counts as
     * null.
     */
    public static boolean isNull(double[] a) {
        for (double d: a) {
            if (d > ZERO_TOLERANCE || d < -ZERO_TOLERANCE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Like every element-wise method here, this loops over the length of the target, so the inputs
     * must be at least as long. Each entry is read before it is written, so a may be the same
     * array as b or c.
     */
    public static void sub(double[] a, double[] b, double[] c) {
        int n = a.length;

        for (int i = 0; i < n; ++i) {
            a[i] = b[i] - c[i];
        }
        validate(a);
    }

    public static void sub(double[] a, double[] b) {
        int n = a.length;

        for (int i = 0; i < n; ++i) {
            a[i] -= b[i];
        }
        validate(a);        
    }

    public static void sub(double[] a, double b) {
        int n = a.length;

        for (int i = 0; i < n; ++i) {
            a[i] -= b;
        }
        validate(a);
    }

    public static void add(double[] a, double[] b, double[] c) {
        int n = a.length;

        for (int i = 0; i < n; ++i) {
            a[i] = b[i] + c[i];
        }
        validate(a);
    }

    public static void add(double[] a, double[] b) {
        int n = a.length;

        for (int i = 0; i < n; ++i) {
            a[i] += b[i];
        }
        validate(a);
    }

    public static void add(double[] a, double b) {
        int n = a.length;

        for (int i = 0; i < n; ++i) {
            a[i] += b;
        }
        validate(a);
    }

    public static void scale(double[] a, double scale) {
        int n = a.length;

        for (int i = 0; i < n; ++i) {
            a[i] *= scale;
        }
        validate(a);
    }

    /**
     * Computes a = b + t*c, the point at parameter t along direction c from b; the intersection
     * routines use it to place their results.
     */
    public static void addscale(double[] a, double[] b, double[] c, double t) {
        int n = a.length;

        for (int i = 0; i < n; ++i) {
            a[i] = b[i] + c[i] * t;
        }
        validate(a);
    }

    public static void scale(double[] a, double[] b, double scale) {
        int n = a.length;

        for (int i = 0; i < n; ++i) {
            a[i] = b[i] * scale;
        }
        validate(a);
    }

    /**
     * Two-element vectors go through Math.hypot, which avoids overflow and underflow in the
     * intermediate squares. Other lengths sum their squares directly.
     */
    public static double length(double[] a) {
        double t = 0;
        int n = a.length;

        if(n==2) {
            return Math.hypot(a[0], a[1]);
        }
        for (int i = 0; i < n; ++i) {
            double v = a[i];
            if (Double.isInfinite(v)) {
                return v;
            }
            t += v * v;
        }
        return Math.sqrt(t);
    }

    /**
     * No square root and no tolerance, which suits comparisons where only the order matters.
     */
    public static double lengthsq(double[] a) {
        double t = 0;
        for (double v: a) {
            t += v * v;
        }
        return t;
    }

    public static double distance(double[] a, double[] b) {
        int n = a.length;
        double t = 0;

        for (int i = 0; i < n; ++i) {
            double v = a[i] - b[i];
            t += v * v;
        }
        return Math.sqrt(t);
    }

    /**
     * Uses only the first n components, so n = 2 measures the x,y distance between two 3D points.
     */
    public static double distance(double[] a, double[] b, int n) {
        double t = 0;
        for (int i = 0; i < n; ++i) {
            double v = a[i] - b[i];
            t += v * v;
        }
        return Math.sqrt(t);
    }

    /**
     * Squared distance: findclosest compares these, which gives the same order as true distances
     * without a square root.
     */
    public static double distancesq(double[] a, double[] b) {
        int n = a.length;
        double t = 0;

        for (int i = 0; i < n; ++i) {
            double v = a[i] - b[i];
            t += v * v;
        }
        return t;
    }

    public static double dot(double[] a, double[] b) {
        int n = a.length;
        double t = 0;

        for (int i = 0; i < n; ++i) {
            t += a[i] * b[i];
        }
        return t;
    }


    public static double dot2(double[] a, double[] b) {
        return a[0]*b[0] + a[1]*b[1];
    }

    /**
     * 2D cross product: positive when b is counterclockwise of a, and zero when the two are
     * parallel.
     */
    public static double dot2perp(double[] a, double[] b) {
        return a[0]*b[1] - a[1]*b[0];
    }

    /**
     * Starts from a[0], so an empty array throws ArrayIndexOutOfBoundsException.
     */
    public static double maxabs(double[] a) {
        double m = Math.abs(a[0]);
        int n = a.length;

        for (int i = 1; i < n; ++i) {
            double v = Math.abs(a[i]);
            m = m > v ? m : v;
        }
        return m;
    }

    /**
     * Intersects the ray p0 + t*p1 with the circle of centre c and radius r, writes the points
     * into xy and returns how many there are. Substituting gives t^2 + 2bt + a = 0 with a =
     * |p0-c|^2 - r^2 and b = p1.(p0-c), which holds only when p1 has unit length; main normalises
     * dir before the call. tmp receives p0 - c and fixes the dimension.
     */
    public static int lineCircleIntersection(double[][] xy, double[] p0, double[] p1, double[] c, double r, double[] tmp) {
        sub(tmp, p0, c);
        double a = lengthsq(tmp) - r*r;
        double b = dot(p1, tmp);
        // The roots are t = -b ± sqrt(d), and xy[0] gets the smaller one. In the case from main,
        // p0 (1,2), p1 (2,1)/sqrt5, c (1,1) and r 2 give a = -3, b = 0.447 and d = 3.2, so t =
        // -2.236 and 1.342. A start inside the circle makes a negative, which keeps d positive.
        double d = b*b - a;
        if (d>ZERO_TOLERANCE) {
            double da = Math.sqrt(d);
            addscale(xy[0], p0, p1, -b-da);
            addscale(xy[1], p0, p1, -b+da);
            return 2;
        } else if (d<-ZERO_TOLERANCE) {
            return 0;
        } else {
            addscale(xy[0], p0, p1, -b);
            return 1;
        }
    }

    /**
     * Returns -1 for coincident circles, 0 for none, and otherwise the number of points written to
     * xy. tmp2 holds c2 - c1 and sets the dimension, tmp1 receives the chord midpoint, and tmp3 a
     * perpendicular to the line between the centres.
     */
    public static int circleCircleIntersection(double[][] xy, double[] c1, double r1, double[] c2, double r2, double[] tmp1, double[] tmp2, double[] tmp3) {

        sub(tmp2, c2, c1);
        double cd2 = lengthsq(tmp2);

        double dr = r1-r2;
        if( cd2 < ZERO_TOLERANCE && Math.abs(dr) < ZERO_TOLERANCE ) {
            // the two circles have the same center and same radius,
            // intersection points is the same thus infinite:
            return -1;
        }

        if( cd2 < dr*dr ) {
            // no intersection points if one circle lies inside the other:
            return 0;
        }

        dr = r1+r2;
        if( cd2 > dr*dr ) {
            // no intersection points if the circles are too far and
            // seperate from each other:
            return 0;
        } else if( cd2 < dr*dr ) {
            // Code after this block runs only when cd2 == (r1-r2)^2 exactly, since smaller values
            // already returned 0. The touching point is then c1 + (c2-c1)*r1/(r1-r2). For example,
            // c1 (0,0), r1 3, c2 (1,0), r2 2 give (3,0).
            if( (r1-r2)*(r1-r2) < cd2 ) {
                // we have 2 intersection points:

                double temp = 1.0/cd2;

                // k is the fraction of the centre distance d, measured from c1, at which the chord
                // midpoint lies: (d^2 + r1^2 - r2^2)/(2 d^2). With the values from main (c1 (1,1),
                // r1 2, c2 (4,2), r2 3), cd2 = 10 and k = 0.5*(1 - 5/10) = 0.25, so tmp1 =
                // (1.75,1.25).
                double k = 0.5*( 1 + ( (r1*r1 -r2*r2) * temp ) );

                addscale( tmp1, c1, tmp2, k );

                // k is reused as (h/d)^2, where h is half the chord: 0.4 - 0.0625 = 0.3375 in the
                // example. Near tangency, rounding can push this slightly below zero, hence the
                // clamp before the square root.
                k = r1*r1*temp - k*k;
                if( k < 0 ) {
                    k = 0;
                }
                k = Math.sqrt(k);

                // tmp3 is c2 - c1 rotated clockwise and keeps its length d, so scaling it by h/d
                // (0.581 in the example) steps exactly h off the line between the centres. xy[0] =
                // (1.169,2.993) lies left of the c1-to-c2 direction and xy[1] = (2.331,-0.493)
                // lies right.
                flipr(tmp3, tmp2);

                addscale(xy[0], tmp1, tmp3, -k);
                addscale(xy[1], tmp1, tmp3, k);

                return 2;
            }

            // the circles touch from inside, we have 1 intersection point:
            addscale( xy[0], c1, tmp2, r1/(r1-r2) );

            return 1;

        } else {
            // we have 1 intersection point:

            double k = r1/(r1+r2);

            // Only exact equality cd2 == (r1+r2)^2 reaches this branch, as no tolerance is
            // applied. The touching point divides the line between the centres in the ratio r1 :
            // r2.
            addscale( xy[0], c1, tmp2, k );

            return 1;

        }


    }

    /**
     * Solves p0 + s*p1 = q0 + t*q1 in 2D with cross products, s = ((q0-p0) x q1) / (p1 x q1), and
     * writes p0 + s*p1 into xy. It returns false, writing nothing, only when the directions are
     * exactly parallel, so nearly parallel lines give a very large s. For example, p0 (0,0), p1
     * (1,0), q0 (2,-1) and q1 (0,1) give d = 1, s = 2 and xy = (2,0).
     */
    public static boolean lineLineIntersection(double[] xy, double[] p0, double[] p1, double[] q0, double[] q1) {
        double[] qp = new double[2];
        sub(qp, q0, p0);

        double d = dot2perp(p1, q1);
        if (d != 0) {
            double e = 1.0 / d;
            double a = dot2perp(qp, p1);
            double b = dot2perp(qp, q1);
            double s = b * e;
            double t = a * e;
            addscale(xy, p0, p1, s);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Index of the point nearest p among the first n entries of pa. Ties keep the lower index, n =
     * 0 gives -1, and n = 1 returns 0 without computing any distance.
     */
    public static int findclosest(double[] p, double[][] pa, int n) {
        if (n == 0) {
            return -1;
        }
        if (n == 1) {
            return 0;
        }
        double d = distancesq(p, pa[0]);
        int k = 0;

        for (int i = 1; i < n; ++i) {
            double dd = distancesq(p, pa[i]);
            if (dd < d) {
                d = dd;
                k = i;
            }
        }
        return k;
    }

    /**
     * Prints each intersection count, then each point's distance from its circle minus the radius,
     * which should be near zero. It ends with the side test for points just below, just above and
     * on a line, which prints 1, -1 and 0.
     */
    public static void main(String[] args) {

        double[][] res = {vec(2),vec(2)};
        double[] dir = { 2, 1 };
        double[] tmp = vec(2);
        double[] tmp1 = vec(2);
        double[] tmp2 = vec(2);
        double[] tmp3 = vec(2);
        double[] start = { 1, 2 };

        scale(dir, 1.0 / length(dir));

        double[] c1 = { 1, 1 };
        double r1 = 2;
        double[] c2 = { 4, 2 };
        double r2 = 3;
        System.out.println(circleCircleIntersection(res, c1, r1, c2, r2, tmp1, tmp2, tmp3));

        sub(tmp1, res[0], c1);
        System.out.println( length(tmp1)-r1);
        sub(tmp1, res[1], c2);
        System.out.println( length(tmp1)-r2);
        System.out.println( res[0][0] + " " + res[0][1]);
        System.out.println( res[1][0] + " " + res[1][1]);

        System.out.println(lineCircleIntersection(res, start, dir, c1, r1, tmp));

        sub(tmp1, res[0], c1);
        System.out.println( length(tmp1)-r1);
        sub(tmp1, res[1], c1);
        System.out.println( length(tmp1)-r1);
        System.out.println( res[0][0] + " " + res[0][1]);
        System.out.println( res[1][0] + " " + res[1][1]);

        double[] linePos = { 1, 1 };
        double[] lineDir = { 2, 1 };
        double[] below = { 3, 1.999 };
        double[] above = { 3, 2.001 };
        System.out.println(side(linePos, lineDir, below));
        System.out.println(side(linePos, lineDir, above));
        System.out.println(side(linePos, lineDir, new double[]{ 3, 2 }));
    }
 
    public static String toString(double[] a) {
        return toString(a, "%6.1f");
    }

    /**
     * Formats each component with the given format and joins them with ", " inside brackets. The
     * one-argument form uses one decimal in a width of six.
     */
    public static String toString(double[] a, String format) {
        String v = null;
        for( int i=0; i<a.length; i++) {
            v = (v!=null) ? (v+", ") : "";
            v += String.format(format, a[i]);
        }
        return "[" + v + "]";
    }
}
