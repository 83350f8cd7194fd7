/*
 * Builds an integer height map of a rotationally symmetric tool on a square grid, where each cell
 * holds the tool surface height at that radial distance from the centre. The size-only constructor
 * samples a ball profile from createToolHeightMap and rounds it. The geometric constructor builds
 * a 2D profile in the (radius, height) plane with the line helpers direction, offset, ortho and
 * intersect, then samples it in radial bands. Cells beyond the tool radius are set to
 * MAX_TOOL_VALUE. getHeightMap and getSize expose the grid and its side length, and equals
 * compares the size, several scalar fields and the map contents.
 */
package allalio;

public final class VirtualTool {

    public static final int MAX_TOOL_VALUE = 0x0FFFFFFF;

    private int m_Size;
    private double m_D;
    private double m_R;
    private double m_Rr;
    private double m_Rz;
    private double m_h;
    private double m_a;
    private double m_b;
    private int[] m_HeightMap;

    public VirtualTool(int size) {
        m_Size = size;
        double[] heightMap = createToolHeightMap(size, true);
        m_HeightMap = new int[size * size];

        for (int i = 0; i < heightMap.length; i++) {
            m_HeightMap[i] = (int) (0.5 + heightMap[i]);
        }
    }

    /**
     * Accepted input: b is zero exactly when Ds equals D, 0 <= b < PI/2, Ds >= D, and -PI/2 < a <
     * PI/2; anything else throws IllegalArgumentException before any geometry is computed.
     */
    public VirtualTool(double Ds, double D, double Rr, double a, double b) {
        //
        // Various parameters
        //
        if (Ds == D && b != 0.0) {
            throw new IllegalArgumentException("Ds == D && b != 0");
        }
        if (Ds != D && b == 0.0) {
            throw new IllegalArgumentException("Ds != D && b == 0");
        }
        if (b < 0.0) {
            throw new IllegalArgumentException("b < 0");
        }
        if (b >= Math.PI / 2.0) {
            throw new IllegalArgumentException("b >= PI/2");
        }
        if (Ds < D) {
            throw new IllegalArgumentException("Ds < D");
        }
        if (a <= -Math.PI / 2.0) {
            throw new IllegalArgumentException("a <= PI/2");
        }
        if (a >= Math.PI / 2.0) {
            throw new IllegalArgumentException("a >= PI/2");
        }
        //
        // Test extend of the main shaft
        //
        double[] O = new double[]{0.0, 0.0};
        // A and B are (radius, height) points: A ends the base at radius D/2, lifted by angle a,
        // and B ends the taper at radius Ds/2, rising (Ds - D)/2 / tan(b) above A.
        double[] A = new double[]{D / 2.0, D / 2.0 * Math.tan(a)};
        double[] B = new double[]{Ds / 2.0, A[1] + (Ds - D) / 2.0 / Math.tan(b)};
        //
        // Special Case (cylinder)
        //
        if (Ds == D && b == 0) {
            // With Ds == D and b == 0 the taper height is 0 / tan(0), which is NaN, so B is set
            // directly above A to give AB a vertical direction.
            B[1] = A[1] + 1.0;
        }
        // A small b makes B's height very large; it must stay below the cap used for cells outside
        // the tool.
        if (B[1] >= MAX_TOOL_VALUE) {
            throw new IllegalArgumentException("Ds - D too high in rel to b ");
        }
        //
        // Center of main circle
        //
        double[] OA = direction(O, A);
        double[] AB = direction(A, B);
        // Shifting both segments inward by Rr and intersecting them gives the centre of the
        // rounding circle tangent to both. Example: D = Ds = 100, a = b = 0, Rr = 50 gives the
        // lines y = 50 and x = 0, so C = (0, 50).
        double[] C = intersect(offset(O, OA, Rr), OA, offset(A, AB, Rr), AB);
        // Points where the rounding circle touches the two tool segments
        double[] p = intersect(O, OA, C, ortho(OA));
        // p and q are the feet of the perpendiculars from C onto the base and the taper lines; in
        // the example p = (0, 0) and q = (50, 50).
        double[] q = intersect(A, AB, C, ortho(AB));

        // rC ends the base band, rH is the arc centre radius, rH2 ends the arc and rS is the outer
        // tool radius; the example gives 0, 0, 50 and 50.
        double rC = p[0];
        double rH = C[0];
        double rH2 = q[0];
        double rS = B[0];

        int rME = (int) Math.ceil(rS);
        // The grid spans -rME..rME around the centre cell, so rS = 50 gives a side of 101.
        int ME = 2 * rME + 1;
        int minToolHeight = Integer.MAX_VALUE;
        int[] toolHeight = new int[ME * ME];
        //
        // Generate the actual height map
        //
        for (int y = 0; y < ME; y++) {
            for (int x = 0; x < ME; x++) {
                double dx = (x - rME);
                double dy = (y - rME);
                double d = Math.sqrt(dx * dx + dy * dy);
                double v;
                // Radial bands: flat or angled base inside rC, the rounding arc up to rH2, the
                // taper up to rS, then MAX_TOOL_VALUE outside.
                if (d < rC) {
                    // Linear from height 0 at the centre up to p[1] at rC.
                    v = p[1] * d / rC;
                } else if (d <= rH2) {
                    double diff = d - rH;
                    // Lower half of the rounding circle; in the example this gives 50 - sqrt(2500
                    // - d*d), a ball end.
                    v = C[1] - Math.sqrt(Rr * Rr - diff * diff);
                } else if (d < rS) {
                    // Straight taper rising 1 / tan(b) per unit of radius from q.
                    v = q[1] + (d - rH2) / Math.tan(b);
                } else {
                    //
                    // Behind the tool range
                    //
                    v = MAX_TOOL_VALUE;
                }
                if (v > MAX_TOOL_VALUE) {
                    v = MAX_TOOL_VALUE;
                }
                // Adding 0.5 before truncating rounds non-negative heights to the nearest integer.
                int zi = (int) (v + .5);
                if (zi < minToolHeight) {
                    minToolHeight = zi;
                }
                toolHeight[x + y * ME] = zi;
            }
        }
        //
        // Make correction to make Z in range
        //
        for (int i = 0; i < toolHeight.length; i++) {
            // Every cell, including those outside the tool, is shifted by the same amount, so the
            // lowest cell becomes 0.
            toolHeight[i] -= minToolHeight;
        }

        m_HeightMap = toolHeight;
        m_Size = ME;
    }

    private static void test1() {
        VirtualTool tool = new VirtualTool(100, 100, 50, Math.toRadians(0.0), Math.toRadians(0.0));
        System.out.println(tool.m_Size);

        AuxStuff.saveHeightmapToFile(tool.m_HeightMap, "test.raw");
    }

    /**
     *
     * @param D base tool diameter
     * @param R cutting tool diameter
     * @param Rr rounding radius
     * @param Rz upper geometry radius
     * @param h height
     * @param a height base angle
     * @param b height diameter angle
     */
    public VirtualTool(double D, double R, double Rr, double Rz, double h, double a, double b, double ra, double rr) {

    }

    public static VirtualTool createCylinderical() {
        return null;
    }

    public static VirtualTool createBallEnd() {
        return null;
    }

    public static VirtualTool createBullNose() {
        return null;
    }

    public static VirtualTool createTapered() {
        return null;
    }

    public static VirtualTool createTaperBallEnd() {
        return null;
    }

    public static VirtualTool createGeneral() {
        return null;
    }

    public static VirtualTool createCone() {
        return null;
    }

    public static VirtualTool createRoundedEnd() {
        return null;
    }

    /**
     * Builds a round tool height map; cells outside the circle get MAX_TOOL_VALUE.
     */
    private static double[] createToolHeightMap(int size, boolean ball) {
        // Integer division, so an odd size uses the smaller half as radius.
        int r = size / 2;
        double[] result = new double[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // The 0.5 places each sample at its cell centre; with size 4 and r 2, cell (1, 1)
                // is at distance squared 0.5.
                double dx = x - r + 0.5;
                double dy = y - r + 0.5;
                double value = (r * r - dx * dx - dy * dy);
                if (value >= 0) {
                    if (ball) {
                        // Hemisphere depth measured from the tip: 0 at the centre and r at the
                        // rim; cell (1, 1) above gives 2 - sqrt(3.5), about 0.13.
                        value = r - Math.sqrt(value);
                    } else {
                        value = 0;
                    }
                } else {
                    value = MAX_TOOL_VALUE;
                }
                result[x + y * size] = (float) value;
            }
        }
        return result;
    }

    /**
     * Intersection of the lines p + t*q and r + u*s, or null if they are parallel.
     */
    public static double[] intersect(double[] p, double[] q, double[] r, double[] s) {
        double e = 0.0;
        double eps = e * e;
        double dx = r[0] - p[0];
        double dy = r[1] - p[1];
        // c is the 2D cross product of the two directions; t then solves p + t*q = r + u*s.
        // Example: p = (0,0), q = (1,0), r = (2,5), s = (0,1) gives c = 1, t = 2 and the point (2,
        // 0).
        double c = q[0] * s[1] - q[1] * s[0];
        if (c * c < eps * (q[0] * q[0] + q[1] * q[1]) * (s[0] * s[0] + s[1] * s[1])) {
            return null;
        }
        double t = (dx * s[1] - dy * s[0]) / c;
        return new double[]{p[0] + t * q[0], p[1] + t * q[1]};
    }

    private static double[] direction(double[] p, double[] q) {
        return new double[]{q[0] - p[0], q[1] - p[1]};
    }

    /**
     * Moves p by distance r along the left normal of direction q.
     */
    private static double[] offset(double[] p, double[] q, double r) {
        // Scales the normal (-q[1], q[0]) to length r, so the point moves exactly r away from the
        // line.
        double a = r / Math.sqrt(q[0] * q[0] + q[1] * q[1]);
        double f = -q[1] * a;
        double g = q[0] * a;
        return new double[]{p[0] + f, p[1] + g};
    }

    private static double[] ortho(double[] p) {
        // Rotates the vector by 90 degrees counterclockwise; the constructor uses it to drop
        // perpendiculars from C.
        return new double[]{-p[1], p[0]};
    }

    public static void main(String... args) {
        test1();
    }

    /**
     * @return the m_HeightMap
     */
    public int[] getHeightMap() {
        return m_HeightMap;
    }

    public int getSize() {
        return m_Size;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof VirtualTool)) {
            return false;
        }
        VirtualTool vt = (VirtualTool) o;
        if (m_Size != vt.m_Size) {
            return false;
        }
        if (m_D != vt.m_D) {
            return false;
        }
        if (m_R != vt.m_R) {
            return false;
        }
        if (m_a != vt.m_a) {
            return false;
        }
        if (m_b != vt.m_b) {
            return false;
        }
        if (!java.util.Arrays.equals(m_HeightMap, vt.m_HeightMap)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Uses only fields that equals also compares, so equal tools get equal hash codes.
        return (int) (m_Size * 53 + m_D * 59 + m_R * 71 + m_a * 113 + m_b * 197);
    }

}
