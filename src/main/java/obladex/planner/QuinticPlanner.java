/*
 * Plans and samples a jerk-limited motion along a linked list of six-coordinate waypoints.
 * planTrajectory first trims waypoints, shrinks each waypoint's tightness and places the blend
 * entry and exit points pa and pb. It then sweeps forward, and backward where needed, lowering
 * waypoint speeds until each straight segment's speed profile can reach them; each profile is
 * built from acceleration pulses and cruises in the shared knot arrays qt, qp, qv and qa and
 * stored as a Quintics chain. generateTrajectory must follow: for each waypoint it emits a blended
 * corner and then the segment, at a fixed time step, into a growing flat array, optionally handing
 * each point to a capture callback. The vector helpers share a small ring of scratch arrays, and
 * the rest is self-tests and diagnostics.
 */
package obladex.planner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;

public class QuinticPlanner {
	
	/**
	 * Head of the list being planned. A PlannerException serializes it into m_DebugLogsDir and
	 * then clears it, so only the first failure after planTrajectory writes a dump.
	 */
	private Waypoint m_DumpWaypoints;
	private String m_DebugLogsDir;

	/**
	 * Optional receiver of every output point; when it is null, output only stores points.
	 */
	public volatile ToolPathPlannerInterface.CaptureMove m_CaptureMove;

	private volatile Waypoint m_CaptureWaypoint; // remember last set waypoint so we know when it changes
	/**
	 * Description of m_CaptureWaypoint that is handed to the receiver with each point. It is
	 * rebuilt only when the waypoint changes, so a long run of points for one waypoint formats it
	 * once.
	 */
	private volatile String m_CaptureInfo;
	private double m_TT; // accumulated time of the segments generated so far
	/**
	 * Samples fall at m_T0 = k*dt across all blends and segments. Each segment is sampled at
	 * m_T0-m_TT and then adds its own length to m_TT, so leftover time carries into the next
	 * segment and the spacing stays uniform.
	 */
	private double m_T0; // current output time
	/**
	 * Flat output, six doubles per point in order. The array is longer than the data, so only the
	 * first m_GeneratedPlanSize entries are valid.
	 */
	private double[] m_GeneratedPlanData;
	private int m_PlanDataElementSize = 6; // six coordinates per generated point
	/**
	 * Counts doubles, not points: three points give 18.
	 */
	private int m_GeneratedPlanSize; // number of valid items in the m_GeneratedPlanData array
	private final static boolean TRACE_PLAN = false;
	private final static boolean TRACE_CALC_BLEND = false;
	private static boolean TRACE_CALC_QUINTICS = false;
	private static boolean SHOW_PRE_PLAN_WAYPOINTS = false;
	private static boolean SHOW_PRE_PROCESSED_WAYPOINTS = false;
	private static boolean SHOW_POST_PLAN_WAYPOINTS = false;


    /**
     * Limits on acceleration and jerk. The fields below are derived from them by
     * setMaxAccelerationAndJerk and must be kept in step with them.
     */
    private double amax;
    private double jmax;
    /**
     * Duration of one jerk ramp that raises acceleration from zero to amax.
     */
    private double dtmax;
    private double dtmax_2;
    private double amax_dtmax;
    private double amax_dtmax_2;
    /**
     * Speed change of one ramp-up plus one ramp-down; each ramp changes speed by amax*dtmax/2.
     * Smaller changes use a shorter pulse that stays below amax.
     */
    private double dsmin;
    private double amax_dtmax_d2; // = amax_dtmax/ 2.0

    /**
     * Knot arrays shared by calculateAccelerationPulse, calculateSpeedCruise and
     * calculateQuintics. They hold the time, distance along the segment, speed and acceleration at
     * each knot, in 12 slots, with NaN where unused.
     */
    private double[] qt;
    private double[] qp;
    private double[] qv;
    private double[] qa;
    /**
     * Speeds at the first and last knot of the most recent profile. planTrajectory and
     * backPlanTrajectory read them right after calculateQuintics to learn what the segment can
     * reach.
     */
    private double qv1;
    private double qv2;
    /**
     * Set only when the segment has no length; the quintic test reads it.
     */
    private double qpeak;
    /**
     * Blend parameters filled by generateBlendPoints and getBlendpoint and read by blendFunction:
     * two lines, one through pa and one through the mirror of pb, and the difference of their
     * slopes.
     */
    double[] m1;
    double[] m2; // TWO times error vectors initially
    double[] b1;
    double[] b2;
    double[] vd;
    /**
     * Last point emitted from a segment; generateTrajectory compares it with the final waypoint
     * position.
     */
    double[] m_LastGeneratedPoint;
    private static final int HEAP_SIZE = 32;
    /**
     * Ring of scratch vectors. sub, add, mul, mulAdd and norm each return the next slot, so a
     * result stays intact only for 31 more of these calls; anything kept longer is copied out with
     * set. The mask 31 in those methods relies on this size being 32.
     */
    private double[][] m_Heap = new double[HEAP_SIZE][];
    private int m_HeapPtr;
    /**
     * Branch taken by the latest calculateQuintics. It is static, so it is shared by all instances
     * and the static test reads it after calling into an instance.
     */
    private static QuinticCases _QuinticCase;
    int cnt;

	/**
	 * Installs or removes the point receiver. Clearing m_CaptureWaypoint makes the next point
	 * rebuild its description.
	 */
	public void setCapture(ToolPathPlannerInterface.CaptureMove capturer) {

		m_CaptureMove = capturer;

		m_CaptureWaypoint = null;
		m_CaptureInfo="???";
	}
    /**
     * After these assignments amax is 4 and jmax is 500. That gives dtmax = pi*4/1000, about
     * 0.01257 s, and dsmin about 0.0503.
     */
    public QuinticPlanner(String debugLogsDir) {
    	setMaxAccelerationAndJerk(4.0,10.0);
        amax = 4.0;
        jmax = 500.0;
        dtmax = Math.PI*amax/(2.0*jmax);
        dtmax_2 = dtmax*dtmax;
        amax_dtmax = amax*dtmax;
        amax_dtmax_2 = amax*dtmax_2;
        dsmin = amax_dtmax;
        amax_dtmax_d2 = amax_dtmax/2.0;

        qt = new double[12];
        qp = new double[12];
        qv = new double[12];
        qa = new double[12];

        m1 = new double[6];
        m2 = new double[6]; // TWO times error vectors initially
        b1 = new double[6];
        b2 = new double[6];
        vd = new double[6];
        m_LastGeneratedPoint = new double[6];
        // Fills every ring slot, so the helpers never return null.
        for (int i =0;i<m_Heap.length;i++)
        	m_Heap[i]=new double[6];

        cnt=0;
        m_DebugLogsDir=debugLogsDir;
	}
    /**
     * Same setup without a debug directory, so a PlannerException never writes a dump for this
     * instance.
     */
    public QuinticPlanner() {
    	setMaxAccelerationAndJerk(4.0,10.0);
        amax = 4.0;
        jmax = 500.0;
        dtmax = Math.PI*amax/(2.0*jmax);
        dtmax_2 = dtmax*dtmax;
        amax_dtmax = amax*dtmax;
        amax_dtmax_2 = amax*dtmax_2;
        dsmin = amax_dtmax;
        amax_dtmax_d2 = amax_dtmax/2.0;

        qt = new double[12];
        qp = new double[12];
        qv = new double[12];
        qa = new double[12];

        m1 = new double[6];
        m2 = new double[6]; // TWO times error vectors initially
        b1 = new double[6];
        b2 = new double[6];
        vd = new double[6];
        m_LastGeneratedPoint = new double[6];
        for (int i =0;i<m_Heap.length;i++)
        	m_Heap[i]=new double[6];

        cnt=0;
    }

    /**
     * Throws on any NaN coordinate before a point is stored.
     */
    private void checkOutputForNaN(double[] s) {
    	for(double a:s)
    		if(Double.isNaN(a)||Double.isNaN(a))
    			throw new PlannerException("QuinticPlanner produced a bad value: "+a);
    }
	/**
	 * Passes the point to m_CaptureMove with the waypoint's demand speed as feed, or 0 when the
	 * waypoint is null.
	 */
	private void captureMove(boolean isBlend, Waypoint w, double[] s) {

		double feed=(w!=null)?w.m_DemandSpeed:0.0;
		if (m_CaptureWaypoint!=w)
		{	
			m_CaptureWaypoint = w;
			if (w!=null)
			{
				feed = w.m_DemandSpeed ;

				String lineNo= null;
				String mCodeStr= "null";
				if (w.m_Machcode !=null)
				{
					mCodeStr = Integer.toString(w.m_Machcode.m_MachCodeID);
					if (w.m_Machcode.m_FilePos!=null)
						lineNo = Integer.toString(w.m_Machcode.m_FilePos.getLineNo());
				}

				// The line number prints as null when the machcode or its file position is
				// missing.
				m_CaptureInfo = String.format("line %s machcode %s waypoint %d blend %s tightness %1.3f speed %1.3f",lineNo, mCodeStr, w.m_Id, isBlend?"Y":"N", w.m_Tightness,w.m_Speed );
			}

			else
			{
				m_CaptureInfo = "NULL";

			}
		}

		m_CaptureMove.captureMove(m_CaptureInfo,feed, s);
	}

    /**
     * Appends the first six values of s to the plan data, after counting the point on w and
     * offering it to the receiver. w must not be null.
     */
    private void output(boolean blend, Waypoint w, double[] s) throws PlannerException {
        w.m_GeneratedDataSize++;
        
        if (m_CaptureMove!=null)
        	captureMove(blend,w, s);

    	checkOutputForNaN(s);
    	// Grows by 1024 points beyond what is needed. Starting empty, the first point allocates
    	// 6+6144 = 6150 doubles, and later points reuse that space until it is full.
    	int max=m_PlanDataElementSize+m_GeneratedPlanSize;
    	// do we have space in the data array?
    	if(m_GeneratedPlanData==null||max>m_GeneratedPlanData.length) {
    		// we dont have space for new data so 
    		// allocate new array and move old data to the new array
    		int newSize=max+(m_PlanDataElementSize*1024);
    		double[] newData = new double[newSize];
    		if(m_GeneratedPlanData!=null)
    			System.arraycopy(m_GeneratedPlanData, 0, newData, 0, m_GeneratedPlanData.length);
    		m_GeneratedPlanData=newData;
    	}
    	// OK, we have space in the array now so copy the s vector to end of generated data
    	System.arraycopy(s, 0, m_GeneratedPlanData, m_GeneratedPlanSize, m_PlanDataElementSize);
    	m_GeneratedPlanSize+=m_PlanDataElementSize;
    }

    /**
     * Clears the sampling clock and the output so a new trajectory starts at time zero. Waypoint
     * state is left as planned.
     */
    public void reset() {
    	 m_TT = 0.0;
    	 m_T0 = 0.0;
    	 m_GeneratedPlanData = null;
    	 m_GeneratedPlanSize = 0;
    }

    public int getPlanDataSize() {
    	return m_GeneratedPlanSize;
    }

    /**
     * Returns the backing array itself, which may hold stale or zero entries past getPlanDataSize.
     */
    public double[] getPlanData() {
    	return m_GeneratedPlanData;
    }

    public int getPlanDataElementSize() {
    	return m_PlanDataElementSize;
    }

    private static double dot(double[] u, double[] v) {
		return u[0]*v[0]+u[1]*v[1]+u[2]*v[2]+u[3]*v[3]+u[4]*v[4]+u[5]*v[5];
	}

    /**
     * Componentwise difference written into a ring slot; see m_Heap for how long it stays valid.
     */
    private double[] sub(double[] p1, double[] p2) {
    	double[] r=m_Heap[(m_HeapPtr++)&31];
    	r[0]=p1[0]-p2[0];
    	r[1]=p1[1]-p2[1];
    	r[2]=p1[2]-p2[2];
		r[3]=p1[3]-p2[3];
		r[4]=p1[4]-p2[4];
		r[5]=p1[5]-p2[5];
		return r;
    }

    private double[] add(double[] p1, double[] p2) {
    	double[] r=m_Heap[(m_HeapPtr++)&31];
    	r[0]=p1[0]+p2[0];
    	r[1]=p1[1]+p2[1];
    	r[2]=p1[2]+p2[2];
		r[3]=p1[3]+p2[3];
		r[4]=p1[4]+p2[4];
		r[5]=p1[5]+p2[5];
		return r;
    }

    private double[] mul(double a, double[] p) {
    	double[] r=m_Heap[(m_HeapPtr++)&31];
    	r[0]=a*p[0];
    	r[1]=a*p[1];
    	r[2]=a*p[2];
		r[3]=a*p[3];
		r[4]=a*p[4];
		r[5]=a*p[5];
		return r;
    }

    private double[] mulAdd(double a, double[] p1, double[] p2) {
    	double[] r=m_Heap[(m_HeapPtr++)&31];
    	r[0]=a*p1[0]+p2[0];
    	r[1]=a*p1[1]+p2[1];
    	r[2]=a*p1[2]+p2[2];
		r[3]=a*p1[3]+p2[3];
		r[4]=a*p1[4]+p2[4];
		r[5]=a*p1[5]+p2[5];
		return r;
    }

    /**
     * Point at distance s from p1 toward p2, in a ring slot. Example: p1 at the origin, p2 ten
     * units along the first axis and s=2 give a point two units along that axis. If p1 equals p2,
     * the scale stays 0 and the result is p1.
     */
    private double[] scaleDiffAdd(double s, double[] p1, double[] p2) {
        double[] P = sub(p2, p1);
        double d = len(P);
        if(d>0.0d)
            d=s/d;
        P[0]=P[0]*d+p1[0];
        P[1]=P[1]*d+p1[1];
        P[2]=P[2]*d+p1[2];
    	P[3]=P[3]*d+p1[3];
    	P[4]=P[4]*d+p1[4];
    	P[5]=P[5]*d+p1[5];
		return P;
    }

    /**
     * Copies src into dest over dest's length and returns dest. It throws on a NaN or infinite
     * entry, so every value copied out of the ring is also checked.
     */
    private double[] set(double[] dest, double[] src) {
    	for(int i=0;i<dest.length;i++) {
    		if(Double.isNaN(src[i]))
    			throw new PlannerException("s["+i+"]\u00a0is NaN");
    		if(Double.isInfinite(src[i]))
    			throw new PlannerException("s["+i+"]\u00a0is Infinite");
    		dest[i]=src[i];
    	}
    	return dest;
    }

    private double[] vec() {
    	return new double[6];
    }

    /**
     * Copies the first six arguments into a fresh array.
     */
    private double[] vec(double ...v) {
    	return new double[]{v[0],v[1],v[2],v[3],v[4],v[5]};
	}

    private static double len(double[] v) {
    	return Math.sqrt(v[0]*v[0]+v[1]*v[1]+v[2]*v[2]+v[3]*v[3]+v[4]*v[4]+v[5]*v[5]);
	}

    /**
     * Unit vector in a ring slot; a zero vector stays zero instead of being divided by zero.
     */
    private double[] norm(double[] v) {
    	double[] r=m_Heap[(m_HeapPtr++)&31];
    	double l = Math.sqrt(v[0]*v[0]+v[1]*v[1]+v[2]*v[2]+v[3]*v[3]+v[4]*v[4]+v[5]*v[5]);
		if(l>0.0d)
			l=1.0d/l;
		r[0]=l*v[0];
		r[1]=l*v[1];
		r[2]=l*v[2];
		r[3]=l*v[3];
		r[4]=l*v[4];
		r[5]=l*v[5];
		return r;
	}

    static double distance(double[] u, double[] v) {
    	double x1=u[0]-v[0];
    	double x2=u[1]-v[1];
    	double x3=u[2]-v[2];
    	double x4=u[3]-v[3];
    	double x5=u[4]-v[4];
    	double x6=u[5]-v[5];
		return Math.sqrt(x1*x1+x2*x2+x3*x3+x4*x4+x5*x5+x6*x6);
	}

    public static String toString(double[] v) {
		return String.format("[%f %f %f %f %f %f]", v[0],v[1],v[2],v[3],v[4],v[5]);
	}

    private static void printf(String fmt,Object ...args) {
    	System.out.printf(fmt, args);
    }

    /**
     * Recomputes the derived values. Example: amax=100 and jmax=10000 give dtmax = pi*100/20000,
     * about 0.0157 s, and dsmin = amax*dtmax, about 1.571.
     */
    public void setMaxAccelerationAndJerk(double amax, double jmax) {
        this.amax = amax;
        this.jmax = jmax;

        dtmax = Math.PI*this.amax/(2.0*this.jmax);
        dtmax_2 = dtmax*dtmax;
        amax_dtmax = this.amax*dtmax;
        amax_dtmax_2 = this.amax*dtmax_2;
        dsmin = amax_dtmax;
        amax_dtmax_d2 = amax_dtmax/2.0d;
	}

    /**
     * Branches of calculateQuintics, recorded in _QuinticCase. A cases cruise or use a single
     * pulse; B cases accelerate to a peak, may cruise there, and come back down.
     */
    private enum QuinticCases {
    	A1, A2, Biia1, Biia2, Biib, Biii1, Biii2
    };

    private enum AccelerationCases  {
    	C1, C2, C3, C4, C5
    };

    private static AccelerationCases _AccelererationCase=null;
    /**
     * Writes knots from index nn for a speed change from s1 to s2 over distance D and returns the
     * index after the last knot. A full pulse ramps jerk up for dtmax, holds amax, ramps down for
     * dtmax and cruises over any distance left. A short two-ramp pulse is used when D or the speed
     * change is too small. The end speed can fall short of s2 when D is too short, so callers read
     * it back from qv.
     */
    public int calculateAccelerationPulse(double D, double s1, double s2, int nn)
    {
        _AccelererationCase=null;
        int n = nn;

        // Builds the profile for rising speed and mirrors it at the end when s2 is below s1.
        boolean invert = false;
        if(s2 < s1) {
        	invert=true;
        	double t=s1;
        	s1=s2;
        	s2=t;
        }

        // Speed after the ramp-up and speed before the ramp-down. If the change is too small for
        // both ramps, the constant-acceleration part gets zero length.
        double s1a = s1+amax_dtmax_d2;
        double s2a = s2-amax_dtmax_d2;
        if(s2a<s1a)
            s2a=s1a;
        // Distances covered in the ramp-up, the constant-acceleration part and the ramp-down. The
        // two fixed fractions sum to 0.5, so the two ramps together add amax*dtmax_2/2 to what
        // s1*dtmax and s2a*dtmax alone give.
        double da = amax_dtmax_2*0.14867881635766222+s1*dtmax;
        double da_a = (s2a*s2a-s1a*s1a)/(2.0*amax);
        double da_b = amax_dtmax_2*0.3513211836423378+s2a*dtmax;
        double dv = s2-s1;

        // Case C2: the full pulse needs more than D. s2a is lowered to the root of the quadratic
        // that makes the three distances sum to exactly D, and the end speed s2 follows from it.
        if(da+da_a+da_b > D)
        {
        	_AccelererationCase= AccelerationCases.C2;
            s2a = -amax_dtmax+ Math.sqrt(amax_dtmax*amax_dtmax-2.0*amax*(amax_dtmax_2/2.0d+s1*dtmax-(s1a*s1a)/(2.0*amax)-D));
            s2 = s2a+amax_dtmax_d2;
            da_a = (s2a*s2a-s1a*s1a)/(2.0*amax);
            da_b = amax_dtmax_2*0.3513211836423378+s2a*dtmax;
        } else {
        	_AccelererationCase= AccelerationCases.C1;
        }

        // The full pulse (C1 or C2) needs D of at least amax*dtmax^2+2*s1*dtmax and a requested
        // change of at least dsmin; otherwise the short pulse below is used. dv comes from the
        // requested s2, before C2 lowers it.
        double xx=amax_dtmax_2+2.0*s1*dtmax;
        if(!(D<xx) && !(dv<dsmin))
        {
            qt[n]=0.0;
            qp[n]=0.0;
            qv[n]=s1;
            qa[n]=0.0;
            n++;
            qt[n] = dtmax;
            qp[n] = 0.0+da;
            qv[n] = s1a;
            qa[n] = amax;
            n++;
            qt[n] = qt[n-1]+(s2a-s1a)/amax;
            qp[n] = 0.0+da+da_a;
            qv[n] = s2a;
            qa[n] = amax;
            n++;
            qt[n] = qt[n-1]+dtmax;
            qp[n] = 0.0+da+da_a+da_b;
            qv[n] = s2;
            qa[n] = 0.0;
            n++;
            // Distance left after the pulse is covered at the end speed in one more knot; no knot
            // is added when nothing is left.
            double a = D-qp[n-1];
            if(a>0.0) {
                qt[n]= qt[n-1]+a/s2;
                qp[n] = 0.0+D;
                qv[n] = s2;
                qa[n] = 0.0;
                n++;
            }

        } else // else s1 == s2 or D < amax_dtmax_2+2.0*s1*dtmax
        {
        	double w0;
        	double a;
            // Case C3: w0 is the real root, found by Cardano's formula, of w0^3 + (pi*s1/jmax)*w0
            // = pi*D/(2*jmax). With a = 2*jmax*w0/pi, that makes the short pulse's distance a*w0^2
            // + 2*s1*w0 equal D.
            if(D<xx)
            {
                _AccelererationCase= AccelerationCases.C3;
                double p=-(Math.PI*D)/(4.0*jmax);
                double q=-(Math.PI*s1)/(3.0*jmax);
                double w=Math.pow(Math.abs(p)+Math.sqrt(p*p-q*q*q),1.0/3.0);
                w0=w+q/w;
                a=2.0*jmax*w0/Math.PI;
                // Case C4: the C3 pulse would change speed by a*w0, more than requested, so the
                // pulse is resized for the requested change as in C5.
                if(dv < dsmin&&dv < a*w0) {
                    _AccelererationCase= AccelerationCases.C4;
                    w0=Math.sqrt(Math.PI*dv/(2.0*jmax));
                    a=2.0*jmax*w0/Math.PI;
                }
            } else
            {
                // Case C5: with w0^2 = pi*dv/(2*jmax) and a = 2*jmax*w0/pi, a*w0 equals dv, so the
                // pulse ends exactly at s2. Example: with amax 100, jmax 10000 and dv=1, w0 is
                // about 0.01253 and a about 79.8, below amax. At dv = dsmin these formulas give w0
                // = dtmax and a = amax.
                _AccelererationCase= AccelerationCases.C5;
                w0 = Math.sqrt(Math.PI*dv/(2.0*jmax));
                a = 2.0*jmax*w0/Math.PI;
            }
            double w0_2 = w0*w0;
            // Distances of the two halves. Because the fractions sum to 0.5, the total is a*w0^2 +
            // 2*s1*w0.
            double df = a*w0_2*0.14867881635766222+s1*w0;
            double df_a = a*w0_2*0.3513211836423378+(s1+a*w0/2.0)*w0;
            qt[n] = 0.0;
            qp[n] = 0.0;
            qv[n] = s1;
            qa[n] = 0.0;
            n++;
            qt[n] = w0;
            qp[n] = 0.0+df;
            qv[n] = s1+a*w0/2.0;
            qa[n] = a;
            n++;
            qt[n] = w0+w0;
            qp[n] = 0.0+df+df_a;
            qv[n] = s1+a*w0;
            qa[n] = 0.0;
            n++;
            // Time to cover what is left at the end speed; a cruise knot is added only when that
            // time is positive.
            double t = (D-qp[n-1])/qv[n-1];
            if(t>0.0) {
                qt[n] = qt[n-1]+t;
                qp[n] = 0.0+D;
                qv[n] = s1+a*w0;
                qa[n] = 0.0;
                n++;
            }
        }
        // Mirror in time. Knot k takes the time and distance remaining from the reverse knot,
        // speeds are reversed and accelerations negated, so the rising profile becomes a fall from
        // the larger speed to the smaller. Copies are needed because entries are read and written
        // in the same range.
        if(invert)
        {
            int m = n-nn;
        	double[] _qt = new double[m];
            double[] _qp = new double[m];
            double[] _qv = new double[m];
            double[] _qa = new double[m];
            System.arraycopy(qt, nn, _qt, 0, m);
            System.arraycopy(qp, nn, _qp, 0, m);
            System.arraycopy(qv, nn, _qv, 0, m);
            System.arraycopy(qa, nn, _qa, 0, m);

            for(int k=0;k<m;k++)
            {
                qt[nn+k]=_qt[m-1]-_qt[m-1-k];
                qp[nn+k]=_qp[m-1]-_qp[m-1-k];
                qv[nn+k]=_qv[m-1-k];
            	qa[nn+k]=-_qa[m-1-k];
            }
        }
        // Chaining: the new knots are shifted by the time and distance of knot nn-1 and moved down
        // one place. Knot nn-1 thus serves as the start and the duplicate start at nn is dropped;
        // the vacated last slot becomes NaN and the count drops by one.
        if(nn>0)
        {
            double dt=qt[nn-1];
            double dp=qp[nn-1];
            for(int k=nn+1;k<n;k++) {
                qt[k-1]=qt[k]+dt;
                qp[k-1]=qp[k]+dp;
                qv[k-1]=qv[k];
                qa[k-1]=qa[k];
        		qt[k]=Double.NaN;
        		qp[k]=Double.NaN;
        		qv[k]=Double.NaN;
        		qa[k]=Double.NaN;
            }
            n--;
        }
        return n;
    }

    /**
     * Adds a constant-speed knot D/s after the last one, first writing a start knot at time zero
     * when the arrays are empty. s must not be zero because the time is D/s.
     */
    private int calculateSpeedCruise(double D, double s, int n) throws PlannerException
    {
        if(s==0.0)
            throw new PlannerException("s == 0.0");
        if(n==0)
        {
            qt[n] = 0.0;
            qp[n] = 0.0;
            qv[n] = s;
            qa[n] = 0.0;
            n++;
        }
        double t=D/s;
        qt[n]=qt[n-1]+t;
        qp[n] = qp[n-1]+D;
        qv[n]=s;
        qa[n]=0.0;
        n++;
        return n;
    }

    /**
     * Distance a full pulse from s1 up to s2 needs, the same sum calculateAccelerationPulse uses.
     * s1 must not exceed s2, and equal speeds need no distance.
     */
    private double Dv(double s1, double s2) throws PlannerException
    {
    	if(s1>s2)
    		throw new PlannerException("s1 >= s2");
        if(s1==s2)
            return 0.0;
        double s1a = s1+amax_dtmax_d2;
        double s2a = s2-amax_dtmax_d2;
        if(s2a < s1a)
            s2a = s1a;
        return s1*dtmax+amax_dtmax_2*0.14867881635766222+(s2a*s2a-s1a*s1a)/(2.0*amax)+(s2a*dtmax+amax_dtmax_2*0.3513211836423378);
    }

    /**
     * Rewrites the list in place before planning. The passes run in this order because each reads
     * the tightnesses the previous pass left.
     */
    private void preprocess(Waypoint waypoint) {
        Waypoint prevw;
        Waypoint nextw;

        // drop waypoints that lie within the tightness of the following one
        for(Waypoint w1=waypoint;w1!=null;w1=w1.m_Next) {
            // Unlinks each following waypoint that lies within its own tightness of w1, except the
            // last waypoint, and then tests the new next waypoint.
            w2:
            for(Waypoint w2=w1.m_Next;;w2=w2.m_Next) {
                if(w2==null||w2.m_Next==null)
                    break w2;
                if(distance(w1.m_Position,w2.m_Position)<=w2.m_Tightness) {
                    w1.m_Next=w2.m_Next;
                    w2.m_Next.m_Prev=w1;
                    continue w2;
                }
                break w2;
            }
            // A waypoint where the tool stops gets no blend.
            if(w1.m_Speed==0.0) {
            	w1.m_Tightness=0.0;
            }
		}

        // shrink tightnesses of neighbours that would overlap
        for(Waypoint w1 = waypoint;w1!=null;w1=nextw) {
            // Where two neighbours' blends would meet, both tightnesses are scaled in proportion
            // so together they fill 99% of the gap. Example: a gap of 10 with tightnesses 6 and 9
            // gives 3.96 and 5.94, summing to 9.9.
            Waypoint w2 = nextw = w1.m_Next;
            if(w2!=null) {
                double D = distance(w1.m_Position,w2.m_Position);
                if(D<=(w1.m_Tightness+w2.m_Tightness)) {
                    double t1_1 = w1.m_Tightness;
                    double t2_1 = w2.m_Tightness;
                    w1.m_Tightness = Math.min(w1.m_Tightness, D*t1_1*0.99/(t1_1+t2_1));
                    w2.m_Tightness = Math.min(w2.m_Tightness, D*t2_1*0.99/(t1_1+t2_1));
                }
            }
		}

        // Clamps each tightness by calculateTightness and sets pa and pb at that distance toward
        // the previous and next waypoint. The first and last waypoints keep the missing side at
        // their own position.
        for(Waypoint w1=waypoint;w1!=null;w1=nextw) {
            prevw=w1.m_Prev;
            nextw=w1.m_Next;
            double[] p1=w1.m_Position;
            set(w1.pa,w1.m_Position);
            set(w1.pb,w1.m_Position);
            w1.m_Tightness = Math.min(w1.m_Tightness, calculateTightness(w1));
            if(prevw!=null) {
                double[] p1_1 = prevw.m_Position;
                set(w1.pa,scaleDiffAdd(w1.m_Tightness, p1, p1_1));
            }
            if(nextw!=null) {
                double[] p1_1 = nextw.m_Position;
                set(w1.pb,scaleDiffAdd(w1.m_Tightness, p1, p1_1));
            }
		}

        for(Waypoint w1=waypoint;w1!=null;w1=w1.m_Next) {
        }
    }

    /**
     * Highest speed the corner blend at w1 allows, or 0 at either end of the list, at a stop or
     * with no tightness. The lower of two bounds is used: one from acceleration, depending on the
     * turn angle, and one from jerk, depending on how far pa + pb - 2*p1 is from zero.
     */
    private double calculateBlendSpeed(Waypoint w1) {
    	double tightness=w1.m_Tightness;

    	double tightness_2 = tightness*tightness;
    	double tightness_3 = tightness_2*tightness;

    	Waypoint prevw=w1.m_Prev;
    	Waypoint nextw=w1.m_Next;
        if(w1.m_Speed==0.0d||
        		tightness==0.0||
        		tightness_2==0.0||
        		tightness_3==0.0||
        		prevw==null||
        		nextw==null)
        {
            return 0.0d;
        }
  	  double[] pa = w1.pa;
  	  double[] pb = w1.pb;
  	  double[] p1 = w1.m_Position;
  	  double beta = 0.8;

  	  // speed limits of the blend from acceleration and from jerk
  	  double cos_theta = Math.min(Math.max(-dot(sub(p1,pa),sub(pb,p1))/tightness_2,-1.0),1.0);
  	  // With pa and pb both at tightness from p1, cos_theta is minus the cosine of the turn.
  	  // Straight through it is -1, so the divisor becomes zero, the bound becomes infinite and the
  	  // waypoint keeps its own speed.
  	  double sblendmaxa = Math.sqrt(beta*amax*tightness/Math.sqrt((1.0+cos_theta)/2.0));
  	  // Straight through, pa + pb - 2*p1 is zero, so this bound is infinite as well.
  	  double sblendmaxj = Math.pow(jmax*4.0*tightness_3/(15.0*len(add(sub(sub(pb,p1),p1),pa))),1.0/3.0);
  	  double sblendmax = Math.min(sblendmaxa, sblendmaxj);
  	  // On NaN the inputs are printed and speed 0 is returned, which makes the waypoint a stop.
  	  if(Double.isNaN(sblendmax)) {
  		  System.out.println("-----------------------------");
  		  System.out.println("sblendmax is NaN! ");
  		  System.out.println("p1 "+toString(p1));
  		  System.out.println("p1a "+toString(pa));
  		  System.out.println("p1b "+toString(pb));
  		  System.out.println("tightness "+tightness);
  		  System.out.println("tightness_2 "+tightness_2);
  		  System.out.println("cos_theta "+cos_theta);
  		  System.out.println("sblendmaxj "+sblendmaxj);
  		  System.out.println("sblendmaxa "+sblendmaxa);
  		  System.out.println("-----------------------------");
  		  return 0.0d;
  	  }
  	  return sblendmax;
	}

	/**
	 * Marks all knot slots unused so stale values from the previous profile cannot be read as
	 * knots.
	 */
	private void clearQts() {
    	for(int i=0;i<qt.length;i++) {
    		qt[i]=Double.NaN;
    		qp[i]=Double.NaN;
    		qv[i]=Double.NaN;
    		qa[i]=Double.NaN;
    	}
	}
	/**
	 * Builds the speed profile for the straight segment from w1.pb to the next waypoint's pa. It
	 * starts at w1's speed, ends at the next waypoint's speed and is capped by the larger of their
	 * maximum speeds. The profile is stored on w1 as a Quintics chain, and its end speeds are left
	 * in qv1 and qv2. w1 must have a next waypoint. The profile is planned with rising end speed
	 * and mirrored afterwards.
	 */
	void calculateQuintics(Waypoint w1) throws PlannerException {

		if (TRACE_CALC_QUINTICS)
			printf("calculateQuintics(%d,%d) %f -> [%f]-> %f",w1.m_Id,w1.m_Next.m_Id,w1.m_Speed,w1.m_MaxSpeed,w1.m_Next.m_Speed);

    	clearQts();
        w1.m_PlanCntr++;
        _QuinticCase=null;
        double s1 = w1.m_Speed;
        double s2 = w1.m_Next.m_Speed;
        // Segment length between the blend exit and the next blend entry.
        double D = distance(w1.pb,w1.m_Next.pa);
        double smax = Math.max(w1.m_MaxSpeed, w1.m_Next.m_MaxSpeed);
        int n = 0;
        boolean changed_sign = false;
        if(s2 > smax)
            throw new PlannerException("s2 > smax");
        if(s2 < s1)
        {
            double t = s1;
            s1 = s2;
            s2 = t;
            changed_sign = true;
        }
        // A zero-length segment gets no chain, and both end speeds report the smaller speed.
        if(D<=0.0) {
            qv1 = s1;
            qv2 = s1;
            qpeak=s1;
            w1.m_Quintics=null;
    		if (TRACE_CALC_QUINTICS)
    			printf(" %f -> [%f] -> %f\n",qv1,qpeak,qv2);
    		return;
        }
        double dv = Dv(s1,s2);
        // Case A: s2 is already at the limit, or even the direct change needs more than D, so
        // there is no room for a peak. A single pulse may end below s2 when D is short.
        if((smax==s2)||(smax>s2&&dv>D)) {
            // constant speed or a single acceleration pulse
            if(s1==s2) {
                _QuinticCase= QuinticCases.A1;
                n=calculateSpeedCruise(D, s2, n);
            } else {
                _QuinticCase= QuinticCases.A2;
                n=calculateAccelerationPulse(D, s1, s2, n);
            }

        } else if(smax-s2>dsmin) {
        	// [A]ccelerate, [C]ruise, [D]ecelerate
            double s2a=amax_dtmax+s2;
            // The peak goes at least amax*dtmax above s2 only when D covers full pulses up to
            // s2+amax*dtmax and back.
            if(D> Dv(s1,s2a)+ Dv(s2,s2a)) {
                double da_a = Dv(s1, smax);
                double da_b = Dv(s2, smax);
                double dc = D-(da_a+da_b);
                if(dc>0.0) {
                    _QuinticCase= QuinticCases.Biia1;
                    // Biia1: accelerate to smax, cruise over the leftover distance dc, then
                    // decelerate to s2. The nested calls pass each returned count on, so the knots
                    // join end to end.
                    n=calculateAccelerationPulse(da_b, smax, s2, calculateSpeedCruise(dc, smax, calculateAccelerationPulse(da_a, s1, smax, n)));
                } else {
                    _QuinticCase= QuinticCases.Biia2;
                    double s1b = s1+amax_dtmax_d2;
                    double s2b = s2+amax_dtmax_d2;
                    // Biia2: smax cannot be reached, so the peak smaa comes from a closed form in
                    // D, the end speeds and the limits. Each pulse takes half of the negative dc
                    // on top of its own distance.
                    double smaa = -amax_dtmax_d2+Math.sqrt(amax*D+(s1b*s1b+s2b*s2b)/2.0-amax_dtmax*(s1+s2));
                    n=calculateAccelerationPulse(da_b+dc/2.0, smaa, s2, calculateAccelerationPulse(da_a+dc/2.0, s1, smaa, n));
                }
            } else {
                _QuinticCase= QuinticCases.Biib;
                // Biib: the distance beyond the direct change is split in half. The pulse from s2
                // toward smax over that half is computed only to read the speed sm it reaches. Its
                // knots are then overwritten by the real profile: s1 up to sm, then sm down to s2.
                double da = (D-dv)/2.0;
                // speed reached when accelerating from s2 over half of the spare distance
                int np=calculateAccelerationPulse(da, s2, smax, n);
                double sm = qv[np-1];
                n=calculateAccelerationPulse(da, sm, s2, calculateAccelerationPulse(D-da, s1, sm, n));
            }

        } else {
            // Biii: smax is within dsmin of s2, so the peak is at most smax; the same choice
            // between cruising and splitting the distance applies.
            double da_a = Dv(s1, smax);
            double da_b = Dv(s2, smax);
            double dc = D-(da_b+da_a);

            if(dc>0.0) {
                _QuinticCase= QuinticCases.Biii1;
                n=calculateAccelerationPulse(da_b, smax, s2, calculateSpeedCruise(dc, smax, calculateAccelerationPulse(da_a, s1, smax, n)));
            } else
            {
                _QuinticCase= QuinticCases.Biii2;
                double da = (D-dv)/2.0;
                int np=calculateAccelerationPulse(da, s2, smax, n);
                double sm = qv[np-1];
                n=calculateAccelerationPulse(da, sm, s2, calculateAccelerationPulse(D-da, s1, sm, n));
            }
        }
        // End speed before mirroring, used only for tracing.
        double s2f = qv[n-1];
        // if we changed signs then flip positions, speeds and accelerations
        if(changed_sign)
        {
            // Mirrors the knots as calculateAccelerationPulse does, so the profile runs from w1's
            // speed to the next waypoint's.
            double[] par_qt=new double[n];
            double[] par_qp=new double[n];
            double[] par_qv=new double[n];
            double[] par_qa=new double[n];
            System.arraycopy(qt, 0, par_qt, 0, n);
            System.arraycopy(qp, 0, par_qp, 0, n);
            System.arraycopy(qv, 0, par_qv, 0, n);
            System.arraycopy(qa, 0, par_qa, 0, n);

            for(int k=0;k<n;k++)
            {
                qt[0+k]=par_qt[n-1] - par_qt[n-1-k];
                qp[0+k]=par_qp[n-1] - par_qp[n-1-k];
                qv[0+k]=par_qv[n-1-k];
                qa[0+k]=-par_qa[n-1-k];
            }
        }
        {
        	Quintics q1f,q1b=null;
        	q1f=null;
        	// One Quintics per consecutive knot pair, linked in order. A pair that fails to build
        	// is printed and skipped, and the head of the chain is kept on w1.
        	for(int k=0;k<n-1;k++) {
        		try {
        			q1b=new Quintics(q1b, k, qt, qp, qv, qa);
        			if(q1f==null)
        				q1f=q1b;
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        	}
            w1.m_Quintics=q1f;
        }
        // First and last knot speeds after mirroring, so qv1 belongs to w1 and qv2 to the next
        // waypoint; either may be lower than requested.
        qv1 = qv[0];
        qv2 = qv[n-1];


		if (TRACE_CALC_QUINTICS)
			printf(" =*=> %f -> [%f] -> %f\n",qv1,s2f,qv2);
	}

	/**
	 * Samples a chain every 0.01 s and forms velocity, acceleration and jerk by successive
	 * differences into local lists. The inner loop runs until interpolate returns NaN, taken as
	 * past the end of the piece. The overshoot carries into the next piece by subtracting the
	 * piece's dt.
	 */
	private void plotQuintics(Quintics q1) {
		LinkedList<Double> x=new LinkedList<>();
		LinkedList<Double> y=new LinkedList<>();
		LinkedList<Double> y2=new LinkedList<>();
		LinkedList<Double> y3=new LinkedList<>();
		LinkedList<Double> y4=new LinkedList<>();

		Quintics qq=q1;
		try {
			double t,t_all,dt;
			t_all=0.0;
			t=0.0;
			dt=0.01;
			double y00=0.0;
			double y10=0.0;
			double y20=0.0;

			int cnt=0;
			while(qq!=null) {
				double y0;
				while((!Double.isNaN(y0=qq.interpolate(t)))) {
					double vel=(y0-y00)/dt;
					double acc=(vel-y10)/dt;
					double jerk=(acc-y20)/dt;
					y00=y0;
					y10=vel;
					y20=acc;

					// The first three samples are skipped because the differences start from zero.
					if(cnt++>2) {
						x.add(t_all+t);
						y.add(y0/10.0);
						y2.add(acc);
						y3.add(vel);
						y4.add(jerk);
					}
					t+=dt;
				}
				t-=qq.dt;
				t_all+=qq.dt;
				qq=qq.next;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("FIXME747");
	}

	private void vetWaypoint(Waypoint w1) throws PlannerException {
	}

    /**
     * Walks backward from w1 while each earlier waypoint is faster than the one after it and its
     * segment cannot slow down in time. Each such speed is lowered to the segment's reachable
     * start speed qv1. The walk stops at the first segment that needs no change.
     */
    void backPlanTrajectory(Waypoint w1)  throws PlannerException {
        Waypoint w2 = w1;
        Waypoint w2b;
        while((w2b=w2.m_Prev)!=null) {
            w1 = w2b;
            double s1 = w1.m_Speed;
            double s2 = w2.m_Speed;
            calculateQuintics(w1);
            // Only a slowing segment whose profile starts below s1 lowers w1; setSpeed then
            // rebuilds both profiles that touch w1.
            if(s1>s2&&qv1<s1) {
                setSpeed(w1, qv1);
            } else
                break;
            w2=w1;
        }
	}

    /**
     * Prints msg and then each waypoint from w1 to the end.
     */
    void showWaypoints(String msg, Waypoint w1) {
    	System.out.println(msg);
    	while(w1!=null) {
    		System.out.println(w1);
    		w1=w1.m_Next;
    	}

	}


    /**
     * Entry point for planning; generateTrajectory must run afterwards on the same list. Speeds
     * only go down here. Each waypoint is first capped by its corner blend speed, which caps the
     * first and last at zero. Each segment then lowers whichever end it cannot reach.
     */
    void planTrajectory(Waypoint waypoint) throws PlannerException {
    	// Kept so a PlannerException during planning can dump the list.
    	m_DumpWaypoints = waypoint;
    	if (SHOW_PRE_PLAN_WAYPOINTS)
    		showWaypoints("PRE-PLAN WAYPOINTS", waypoint);
        preprocess(waypoint);
    	if (SHOW_PRE_PROCESSED_WAYPOINTS)
    		showWaypoints("PREPROCESSED WAYPOINTS", waypoint);
        Waypoint w1;
        Waypoint w2;
        w1 = waypoint;
        vetWaypoint(w1);
        setSpeed(w1,Math.min(w1.m_Speed,calculateBlendSpeed(w1)));
        while((w2=w1.m_Next)!=null) {
            vetWaypoint(w2);
            setSpeed(w2,Math.min(w2.m_Speed,calculateBlendSpeed(w2)));
            double s1 = w1.m_Speed;
            double s2 = w2.m_Speed;
            calculateQuintics(w1);
            // Speeding up: if the next waypoint's speed cannot be reached, it is lowered to what
            // the segment reaches. Slowing down: if w1 cannot brake in time, its speed is lowered
            // and the change is pushed back through earlier waypoints.
            if(s1<s2) {
                if(qv2<s2)
                    setSpeed(w2,qv2);
            } else {
                if(qv1<s1) {
                    setSpeed(w1,qv1);
                    backPlanTrajectory(w1);
                }
            }
            w1=w2;
        }
    	if (SHOW_POST_PLAN_WAYPOINTS)
    		showWaypoints("POST-PLAN WAYPOINTS", waypoint);

    }

    /**
     * Blend point at time t for a blend of half-length t2 centred on t1, using the parameters set
     * by generateBlendPoints. u runs from 0 at t1-t2 to 1 at t1+t2.
     */
    void blendFunction(double[] p, double t, double t2, double t1) {
    	double[] o1=new double[6];
    	double[] o2=new double[6];
    	double[] o=new double[3];
    	double u=(t-t1+t2)/(2.0*t2);
    	double uuu=u*u*u;
    	double uuuu=uuu*u;
    	double uuuuu=uuuu*u;
    	double uuuuuu=uuuuu*u;
    	// pu rises from 0 to 1 with zero slope and curvature at both ends. vu = u^3*(u-1)^3
    	// vanishes at both ends, so the correction along vd leaves the ends alone: the result is
    	// pa at u=0 and pb at u=1.
    	double pu=6.0*uuuuu-15.0*uuuu+10.0*uuu;
    	double vu=uuuuuu-3.0*uuuuu+3.0*uuuu-uuu;
    	double kk=7.5;
    	set(o1,mulAdd(u, m1, b1));
    	set(o2,mulAdd(u, m2, b2));
    	set(p,add(add(o1,mul(pu,sub(o2, o1))),mul((-kk)*vu,vd)));
	}

    /**
     * Sets w1's speed and then everything that depends on it: the tightness, pa and pb, and the
     * profiles of the segments into and out of w1. The outgoing profile is computed last, so when
     * w1 has a next waypoint, qv1 and qv2 describe that profile afterwards.
     */
    private void setSpeed(Waypoint w1, double s) throws PlannerException {
    	w1.m_Speed=s;
    	  Waypoint pre,post;
		    // calculateTightness grows with speed, but taking the minimum means lowering the speed
		    // can shrink the blend while raising it never grows it.
		    w1.m_Tightness=Math.min(w1.m_Tightness,calculateTightness(w1)); 
		    double[] pb;
		    double[] p2=w1.m_Position;
		    Waypoint prevw=w1.m_Prev;
		    pre=prevw;
		    post=w1.m_Next;
		    pb=pre!=null ? pre.m_Position : p2;
		    set(w1.pa, scaleDiffAdd(w1.m_Tightness, p2, pb));
		    pb=post!=null ? post.m_Position : p2;
		    set(w1.pb, scaleDiffAdd(w1.m_Tightness, p2, pb));

    		if(pre!=null)
    			calculateQuintics(pre);
    		if(post!=null)
    			calculateQuintics(w1);
	}

	/**
	 * Emits the corner blend at w2, lasting 2*t2 = 2*tightness/speed seconds; a stopped waypoint
	 * has no blend and takes no time. Example: tightness 0.5 and speed 10 give t2 = 0.05, so a 0.1
	 * s blend of about 100 points at dt = 0.001.
	 */
	public void generateBlendPoints(double dt,Waypoint w2) throws PlannerException {
    	Waypoint w1=w2;
    	if(w1.m_Speed==0.0)
    		return;

        double[] pa = w1.pa;
        double[] pb = w1.pb;

        set(b1,pa);
        set(b2,sub(w2.m_Position,sub(pb,w2.m_Position))); // mirror
        set(m1,sub(w2.m_Position,pa));
        set(m2,sub(pb,w2.m_Position));
        set(m1,mul(2.0, m1));
        set(m2,mul(2.0, m2));
        set(vd,sub(m2, m1));


  	  double sa=w1.m_Speed;
  	  double t2=w1.m_Tightness/sa;
  	  double t1=t2;


    double[] fb = new double[6];
    double[] fa = new double[6];


    	// Same formula as blendFunction with t1 = t2, so u = t/(2*t2); the samples continue the
    	// global clock m_T0.
    	while(m_T0<m_TT+2.0*t2) {
    	    double t = m_T0-m_TT;
        	// COPY OF blendFunction
	    double u=(t-t1+t2)/(2.0*t2);
	    double uuu=u*u*u;
	    double uuuu=uuu*u;
	    double uuuuu=uuuu*u;
	    double uuuuuu=uuuuu*u;
	    double pu=6.0*uuuuu-15.0*uuuu+10.0*uuu;
	    double vu=uuuuuu-3.0*uuuuu+3.0*uuuu-uuu;
	    double kk=7.5;
    	set(fa,mulAdd(u, m1, b1));
    	set(fb,mulAdd(u, m2, b2));
        	double[] p = new double[6];
    	set(p,add(add(fa,mul(pu,sub(fb, fa))),mul((-kk)*vu,vd)));

        // Points in the first half are counted to the previous waypoint, and points past the
        // middle to w2 itself.
        output(true,t>t2?w1:w2.m_Prev,p);
        m_T0+=dt;
    	}

    	// Advances segment time by the full blend length rather than by what was sampled, so
    	// leftover time carries into the next segment.
    	m_TT+=2.0*t2;
	}

    /**
     * Samples the segment leaving w2 on the global clock. Each piece of the chain gives a distance
     * along the segment, which is mapped onto the line from w2.pb to the next waypoint's pa. A
     * piece with no duration is skipped and does not advance time.
     */
    private void generateQuinticPoints(double dt, Waypoint w2) throws PlannerException {
    	Quintics q;
    	q=w2.m_Quintics;
        double L;

    	while(q!=null) {
    		if(q.dt>0.0) {
    			double qp_;
    			while(!Double.isNaN(qp_=q.interpolate(m_T0-m_TT))) {
    				// Distance qp_ divided by the full length L is the fraction of the way from pb
    				// to the next pa.
    				L = distance(w2.m_Next.pa,w2.pb);
    	        	set(m_LastGeneratedPoint,add(w2.pb,mul(qp_/L,sub(w2.m_Next.pa,w2.pb))));
                    output(false,w2, m_LastGeneratedPoint);
                	m_T0+=dt;
    			}
    			m_TT+=q.dt;
    		}
    		q=q.next;
    	}
	}
    
    
    private void plot(String string, List<double[]> wp) {
		System.out.println("FIXME707");
	}
	/**
	 * Reads the generated points back and appends, per point, coordinates 3 and 4, the time k*dt,
	 * and the magnitudes of velocity, acceleration and jerk from successive differences. Each
	 * magnitude is divided by the given maximum, so 1 means at the limit.
	 */
	private void calculateDerivatives(double dt,ArrayList<Double> x,ArrayList<Double> y,ArrayList<Double> t,ArrayList<Double> v, ArrayList<Double> a,ArrayList<Double> j, double vmax_available, double amax_available, double jmax_available) {
    	double[] p = new double[m_PlanDataElementSize];
    	double[] pl = new double[m_PlanDataElementSize];
    	double[] v1 = new double[m_PlanDataElementSize];
    	double[] vl = new double[m_PlanDataElementSize];
    	double[] a1 = new double[m_PlanDataElementSize];
    	double[] al = new double[m_PlanDataElementSize];
    	double[] j1 = new double[m_PlanDataElementSize];
    	double L,L1,L2;

    	double ty = 0.0;
    	int cnt=0;
        for (int i = 0; i < m_GeneratedPlanSize;) {
            System.arraycopy(m_GeneratedPlanData, i, p, 0, m_PlanDataElementSize);
            x.add(p[3]);
            y.add(p[4]);
            i += m_PlanDataElementSize;
            t.add(ty);
            ty += dt;

            set(v1,sub(p,pl));
            set(pl,p);
            set(v1,mul(1.0/dt,v1));
            set(a1,sub(v1,vl));
            set(vl,v1);
            set(a1,mul(1.0/dt,a1));
            set(j1,sub(a1,al));
            set(al,a1);
            set(j1,mul(1.0/dt,j1));

            L=len(v1)/vmax_available;
            L1=len(a1)/amax_available;
            L2=len(j1)/jmax_available;
            // The first three ratios are NaN because the differences start from zero vectors
            // rather than from real earlier points.
            if (cnt++<=2) { L = Double.NaN; L1=Double.NaN; L2=Double.NaN;}
            v.add(L);
            a.add(L1);
            j.add(L2);
        }
	}

    /**
     * Copies the lists into arrays; yy must be at least as long as xx.
     */
    private void plot(ArrayList<Double> xx, ArrayList<Double> yy) {
    	double[] x = new double[xx.size()];
    	double[] y = new double[yy.size()];
    	for(int i=0;i<x.length;i++) {
    		x[i]=xx.get(i);
    		y[i]=yy.get(i);
    	}
	}

	/**
	 * Largest non-NaN value, or -Double.MAX_VALUE if there is none.
	 */
	private static double fmax(List<Double> eV) {
		double L=-Double.MAX_VALUE;
		for(Double a : eV)
			if(!Double.isNaN(a))
				L=Math.max(L,a);
		return L;
	}

	/**
	 * Plans one two-waypoint segment with the given limits and speeds and checks that
	 * calculateQuintics took the expected branch. It samples the segment and prints failures for
	 * speed, acceleration or jerk above the limits by more than 1%, a total path length off by
	 * more than 0.1%, and end points far from the waypoints. The second pass swaps s1 and s2 and
	 * is tracked in the second case set.
	 */
	private static void test_calculateQuintics(String msg, @SuppressWarnings("unchecked") final EnumSet<QuinticCases>[] allEverCases, QuinticCases theCase, double amax, double jmax, double s1, double s2, double smax, double D) throws PlannerException {
		double[] p;
		double[] p1;
		double[] p2;
		double[] ep;
        for(int i1 = 0;i1<2;i1++) {

				QuinticPlanner planlib_sample = new QuinticPlanner();

				planlib_sample.setMaxAccelerationAndJerk(amax, jmax);

				double z=0.0;
				double L=1.0/Math.sqrt(3.0);
				// The end point lies D away along the diagonal, each of the given coordinates
				// moved by D/sqrt(3).
				p = planlib_sample.vec(10.0,10.0,10.0);
				p1 = planlib_sample.vec(L*D,L*D,L*D);
				p2 = planlib_sample.set(planlib_sample.vec(), planlib_sample.add(p,p1));
            	double sa=smax;
				
				Waypoint w1 = new Waypoint(null,s1,sa,z,p);
				Waypoint w2 = new Waypoint(null,s2,0.0,z,p2);
				w1.addWaypoint(w2);
				planlib_sample.vetWaypoint(w1);
				planlib_sample.vetWaypoint(w2);
				planlib_sample.calculateQuintics(w1);
				double ss2=planlib_sample.qpeak;
				if(_QuinticCase==theCase) {
					allEverCases[i1].remove(_QuinticCase);
				} else
					printf("TEST BUG expected case "+theCase+" actually executed "+_QuinticCase+"\n");
				
				// Step chosen for about 1000 samples at the average speed. Example: D = 1 with
				// both speeds 10 gives dt = 1e-4 s.
				double dt=(((s1+s2)/2.0));
				dt=D/dt/1000.0;
				planlib_sample.generateQuinticPoints(dt, w1);


		        ArrayList<Double> x=new ArrayList<>();
		        ArrayList<Double> y=new ArrayList<>();
		        ArrayList<Double> t=new ArrayList<>();
		        ArrayList<Double> vv=new ArrayList<>();
		        ArrayList<Double> av=new ArrayList<>();
		        ArrayList<Double> jv=new ArrayList<>();
				// Limits of 1 leave the derivative lists as raw magnitudes, which are compared
				// directly with the limits below.
				planlib_sample.calculateDerivatives(dt,x, y, t, vv, av, jv,   1,1,1);
				
				

				double Lvmax=fmax(vv);
				double Laccmax=fmax(av);
				double Ljmax=fmax(jv);
				
				
				double totD=0;

				double[] p_a = null;
				ep=null;
		        // Sums the path length between consecutive samples and keeps the first and last
		        // sample for the end-point checks.
		        for(int i=0;i<planlib_sample.m_GeneratedPlanSize;) {
		        	double[] pp=new double[planlib_sample.m_PlanDataElementSize];
		        	System.arraycopy(planlib_sample.m_GeneratedPlanData, i, pp, 0, planlib_sample.m_PlanDataElementSize);
		        	i += planlib_sample.m_PlanDataElementSize;
		            if(p_a==null) { p_a=pp; } else
		                totD+=distance(ep, pp);
		            ep=pp;
		        }
				double de0=distance(p_a, p)/D;
				double de1=distance(ep, p2)/D;
				// Ensure that velocity amax and jerk parameters are not over shot
				if(Lvmax > Math.max(smax,Math.max(s1,s2))*1.01) {
					printf("FAIL max speed %f > max( s1=%f , s2=%f , smax=%f )\n",Lvmax,s1,s2,smax);
				}
				if(Laccmax > amax*1.01) {
					printf("FAIL max acceleration %f > amax = %f \n",Laccmax,amax);
				}
				if(Ljmax > jmax*1.01) {
					printf("FAIL max jerk %f > amax = %f \n",Ljmax,jmax);
				}

				// ensure total distance of generated quintics is same 
				if(Math.abs(totD-D)/D>0.001) {
					printf("FAIL totD=%f  <>  D=%f \n",totD,D);
				}
				
				// ensure start and end positions of the quintics are same
				double maxError=0.01;
				if(de0>maxError*D) {
					printf("FAIL de0=%f > %f \n",de0,maxError);
				}
				if(de1>maxError*D) {
					printf("FAIL de1=%f > %f \n",de1,maxError);
				}

			System.out.println("FIXME123");
			double t_ = s1;
			s1=s2;
			s2=t_;
		}
	}

	/**
	 * Runs one acceleration pulse from index 0 and checks the expected branch, at least two knots,
	 * no NaN or infinity, and strictly increasing times. It also checks that integrating speed and
	 * acceleration knot by knot reproduces the last knot's speed and the distance D within 0.1%.
	 * The knots are then built into a Quintics chain, and the second pass swaps s1 and s2.
	 */
	private void test_calculateAccelerationPulse(String msg, @SuppressWarnings("unchecked") final EnumSet<AccelerationCases>[] allEverCases, AccelerationCases theCase, double D, double s1, double s2, double amax) {
			for(int i1 = 0;i1<2;i1++) {

            int n = calculateAccelerationPulse(D,s1,s2,0);

	    	if(_AccelererationCase==theCase) {
				allEverCases[i1].remove(_AccelererationCase);
			} else
				printf("TEST BUG expected case "+theCase+" actually executed "+_AccelererationCase+"\n");

			if(n<2)
				printf("Fail n=%d < 2\n",n);
			int ii=-1;
			double p=0;
			double v=qv[0];
			for(int i=0;i<n;i++) {
				if(Double.isNaN(qt[i])||Double.isNaN(qp[i])||Double.isNaN(qv[i])|| Double.isNaN(qa[i])) {
					ii=i;
					printf("Fail NaN in result\n");
					break;
				}
				if(Double.isInfinite(qt[i])||Double.isInfinite(qp[i])||Double.isInfinite(qv[i])|| Double.isInfinite(qa[i])) {
					ii=i;
					printf("Fail Infinite in result\n");
					break;
				}
				
					if(i+1<n) {
						double L=qt[i+1]-qt[i];
						if(L<=0)
						{
							ii=i;
							printf("Fail dt=%f <= 0.0 at %d\n",L,i);
						}
						double q_=qa[i];
						double q_a=qa[i+1];
						double dq_=q_a-q_;
						// Across a jerk ramp, acceleration changes by dq_ and the speed gain is a
						// signed half of |dq_|*L. With constant acceleration, the usual p + v*L +
						// a*L^2/2 applies.
						double pu=p+(v*L);
						if (dq_!=0.0d)
						{
								p=pu+Math.signum(q_a+q_)*Math.abs(dq_)*L*L*(0.25-Math.signum(dq_)*1.0/(Math.PI*Math.PI));
								v+=(Math.signum(q_a+q_)*Math.abs(dq_)*L*0.5);
						} else
	                    {
								p=pu+(0.5*q_*L*L);
								v+=q_*L;
						}
					}
	           
	        }
			if(ii>=0)
				printf("qt[%d]=%f  qp[%d]=%f  qv[%d]=%f  qa[%d]=%f\n",ii,qt[ii],ii,qp[ii],ii,qv[ii],ii,qa[ii]);
			int last = n-1;
			if(Math.abs(v-qv[last])>0.001*v) {
				 printf("Fail qv[%d]=%f <> s2f=%f\n",last,qv[last],v);
			}
			if(Math.abs(p-D)>0.001*D) {
				 printf("Fail p=%f <> D=%f\n",p,D);
			}

		      Quintics q1f,q1b=null;
		        q1f=null;
	        	for(int i=0;i<n-1;i++) {
	        		q1b=new Quintics(q1b, i, qt, qp, qv, qa);
	        		if(q1f==null)
	        			q1f=q1b;
	        	}

	            double qa_=s1;
	            s1=s2;
	            s2=qa_;
			}
	}

	@SuppressWarnings("unchecked")
	private void test_calculateAccelerationPulse() {
		// Two sets of all cases, one per direction. Each case that is hit is removed, and whatever
		// remains is reported as untested.
		EnumSet<AccelerationCases>[] allEverCases = (EnumSet<AccelerationCases>[]) new EnumSet[]{EnumSet.allOf(AccelerationCases.class),EnumSet.allOf(AccelerationCases.class)};

	        setMaxAccelerationAndJerk(4.0, 5);

			// The second call replaces the first, so the cases run with amax 1000000 and jmax
			// 100000.
			setMaxAccelerationAndJerk(1000*1000, 100*1000);

		test_calculateAccelerationPulse("C1",allEverCases, AccelerationCases.C1, 2.0, 0.0, 0.0, 20.0);
		test_calculateAccelerationPulse("C1",allEverCases, AccelerationCases.C1, 100.0, 10.0, 20.0, 20.0);
		test_calculateAccelerationPulse("C2",allEverCases, AccelerationCases.C2, 32.0, 10.0, 20.0, 20.0);
		test_calculateAccelerationPulse("C3",allEverCases, AccelerationCases.C3, 10.0, 10.0, 20.0, 20.0);
		test_calculateAccelerationPulse("C4",allEverCases, AccelerationCases.C4, 12.0, 10.0, 11.0, 20.0);
		test_calculateAccelerationPulse("C5",allEverCases, AccelerationCases.C5, 32.0, 10.0, 11.0, 20.0);

	    for(int i1 = 0;i1<2;i1++)
	    for(AccelerationCases e : allEverCases[i1]) {
	    	printf("Failed to test AccelerationCases case: "+e+" " +(i1==0?"s1 <= s2 ":"s2 >= s1\n"));
	    	}
        printf("All calculateAccelerationPulse() cases tested!\n");
	}

	@SuppressWarnings("unchecked")
	private static void test_calculateQuintics() throws PlannerException {
		EnumSet<QuinticCases>[] allEverCases = (EnumSet<QuinticCases>[]) new EnumSet[]{EnumSet.allOf(QuinticCases.class),EnumSet.allOf(QuinticCases.class)};


		// Only case A1 is exercised here.
		test_calculateQuintics("A1",allEverCases, QuinticCases.A1, 10.0,10.0,10.0,10.0,10, 3.158025295934253e-01);
	}


    private void plotWayPoints(Waypoint wp) {
	}
	/**
	 * Point at fraction u of the corner blend at w2, from pa at u=0 to pb at u=1, using the same
	 * formula as blendFunction; null for a stopped waypoint.
	 */
	public double[] getBlendpoint(Waypoint w2, double u) {
    	Waypoint w1=w2;
    	if(w1.m_Speed==0.0)
    		return null;

        double[] pa = w1.pa;
        double[] pb = w1.pb;

        set(b1,pa);
        set(b2,sub(w2.m_Position,sub(pb,w2.m_Position))); // mirror
        set(m1,sub(w2.m_Position,pa));
        set(m2,sub(pb,w2.m_Position));
        set(m1,mul(2.0, m1));
        set(m2,mul(2.0, m2));
        set(vd,sub(m2, m1));


  	  double sa=w1.m_Speed;
  	  double t2=w1.m_Tightness/sa;


    double[] fb = new double[6];
    double[] fa = new double[6];

    	    double t = u;
        	double[] p = new double[6];
        	// COPY OF blendFunction
	    double uu=t;
	    double uuu=uu*uu*uu;
	    double uuuu=uuu*uu;
	    double uuuuu=uuuu*uu;
	    double uuuuuu=uuuuu*uu;
	    double pu=6.0*uuuuu-15.0*uuuu+10.0*uuu;
	    double vu=uuuuuu-3.0*uuuuu+3.0*uuuu-uuu;
	    double kk=7.5;
    	set(fa,mulAdd(uu, m1, b1));
    	set(fb,mulAdd(uu, m2, b2));
    	set(p,add(add(fa,mul(pu,sub(fb, fa))),mul((-kk)*vu,vd)));

return p;
    	}

	/**
	 * Point at fraction u of the total time of the segment leaving w2, or null when no piece
	 * covers it. Pieces cover half-open time ranges, so u=1 falls past the last one, which is why
	 * callers ask for just under 1. While passing each piece, it also reports when that piece's
	 * end and the next piece's start map to points more than 1e-10 apart.
	 */
	private double[] getQuinticPoint(Waypoint w2, double u) {
    	Quintics q;
    	q=w2.m_Quintics;
        double qp;
        double L;

    	double sum,t,uu;
    	sum=0.0;
    	t=0;
    	while(q!=null) {
    		sum+=q.dt;
    		q=q.next;
    	}
    	uu=u*sum;
    	q=w2.m_Quintics;
    	while(q!=null) {
    		if(q.dt>0.0) {
    			if(uu>=t && uu<t+q.dt) {
			    	// On NaN the call is repeated and a message is printed; the NaN result is
			    	// still mapped, and set then throws.
			    	if(Double.isNaN(qp=q.interpolate(uu-t)))
			    	{
			    		qp=q.interpolate(uu-t);
					System.err.println("Bad Quintic detected at Waypoint "+w2.m_Id+" Quintic "+q.m_Id+" @ "+(uu-t));
			    	}
	    			double[] p=	new double[6];
	    			set(p,	add(w2.pb,mul(qp/distance(w2.m_Next.pa,w2.pb),sub(w2.m_Next.pa,w2.pb))));
	    			return p;
    			}
				if (q.next!=null) {
    		    	double qp1,qp2;
    		    	
    		    	qp1=q.interpolate(q.dt);
    			    qp2=q.next.interpolate(0.0);
		    			double[] p1=	new double[6];
		    			set(p1,	add(w2.pb,mul(qp1/distance(w2.m_Next.pa,w2.pb),sub(w2.m_Next.pa,w2.pb))));
		    			double[] p2=	new double[6];
		    			set(p2,	add(w2.pb,mul(qp2/distance(w2.m_Next.pa,w2.pb),sub(w2.m_Next.pa,w2.pb))));
		    		
		    			if(distance(p1, p2)>1.0e-10)
    		    		System.err.println("Discontinuous Quintic detected at Waypoint "+w2.m_Id+" Quintic "+q.m_Id+" @ "+(uu-t));
				}
    			t+=q.dt;
    		}
    		q=q.next;
    	}
    	
		System.err.println("Could not calculate point  Waypoint "+w2.m_Id+" @ "+u+" "+uu+" "+sum);
		return null;
	}

	/**
	 * Prints the gap when both points exist and lie more than 1e-10 apart, describing the location
	 * according to pass. Returns b so the caller can keep it.
	 */
	double[] checkContinuity(double[] a, double[] b, Waypoint w, int pass) {
		if(a!=null&&b!=null) {
			double c=distance(a, b);
			if(c>1.0e-10) {
				System.out.println("discontinuity = "+c);
				if (pass==0) {
				System.out.println("between pb of  "+w.m_Prev);
				System.out.println("and     pa of  "+w);
				} else
					System.out.println("at "+pass+" "+w);
			}
		}
		return b;
	}

	/**
	 * For each waypoint with a next one, compares the previous segment's end with the blend start,
	 * and the blend end with the segment start, printing any gap.
	 */
	void checkPlannedPathForContinuity(Waypoint w) {
		System.out.println("Checking planned path continuity between blend and quintics");
		double[] last=null; 
		while(w!=null && w.m_Next!=null) {

			System.out.println("checking wp "+w.m_Id);
			checkContinuity(last, getBlendpoint(w,0.0),w,0); // end of previous quintic against begin of blend
			checkContinuity(getBlendpoint(w,1.0), getQuinticPoint(w,0.0),w,2); // end of blend against begin of quintic
			last=getQuinticPoint(w,0.999999999999); // end of quintic
			w=w.m_Next;
		}
	}

    /**
     * Emits every blend and segment in list order on the shared clock. It needs planTrajectory
     * first, since it reads the pa, pb and chains that planning built. The final position is
     * appended when the last sampled point missed it.
     */
    void generateTrajectory(Waypoint w1, final double dt) throws PlannerException {
		    Waypoint w2 = w1;
		while(w1!=null) {
			w2 = w1;
				generateBlendPoints(dt,w1);
	            generateQuinticPoints(dt,w1);
	        w1=w1.m_Next;
	        }
		if (w2!=null)
		 if(distance(w2.m_Position, m_LastGeneratedPoint)>0.0) {
	        	set(m_LastGeneratedPoint,w2.m_Position);
	            output(false,w2,m_LastGeneratedPoint);
		 }
	}

	/**
	 * Computes the normalised derivative lists for the generated output and one label per
	 * waypoint, all held in local lists.
	 */
	public void plotTrajectory(final double dt, Waypoint wp, final double vmax, final double amax, final double jmax) throws PlannerException{
		ArrayList<Double> x=new ArrayList<>();
        ArrayList<Double> y=new ArrayList<>();
        ArrayList<Double> t=new ArrayList<>();
        ArrayList<Double> v=new ArrayList<>();
        ArrayList<Double> a=new ArrayList<>();
        ArrayList<Double> j=new ArrayList<>();
		calculateDerivatives(dt,x, y, t, v, a, j,vmax,amax,jmax);
		
    	ArrayList<Double> xt=new ArrayList<>();
    	ArrayList<Double> yt=new ArrayList<>();
    	ArrayList<String> tt=new ArrayList<>();
		for(Waypoint w=wp;w!=null;w=w.m_Next) {
			xt.add(0.0);
			yt.add(-.1);
			tt.add(Integer.toString(w.m_Id));
		}
	}
	/**
	 * Reads lines starting with Waypoint from a text file into a list, plans it with amax 100 and
	 * jmax 10000, samples at 1 ms and copies each point's six coordinates into plot data; errors
	 * are printed.
	 */
	private void test_planTrajectory() throws PlannerException {
        double amax = 100.0;
        double jmax = amax*amax;
		try {
			BufferedReader br = new BufferedReader(
        		new InputStreamReader( new FileInputStream("/Users/someone/OblaDex-Project/example-gcode/debug1.txt")));
        	String line;
        	Waypoint wp = null;
        	Waypoint lastwp = null;
        	while ((line = br.readLine()) != null) {
        		if (line.startsWith("Waypoint")) {
        			Waypoint wp1 = new Waypoint(line);
        			if (wp==null) {
        				wp=wp1;
        				lastwp=wp1;
        			} else {
        				lastwp=lastwp.addWaypoint(wp1);
        			}
        		}
        	}

        	QuinticPlanner qp1 = new QuinticPlanner();
        	qp1.setMaxAccelerationAndJerk(amax, jmax);
			qp1.planTrajectory(wp);
			qp1.generateTrajectory(wp, 1e-3);
    		PlotDataObject plot = new PlotDataObject();
    		PlotDataDouble dataC=new PlotDataDouble();

            double[] p0;
            p0 = new double[qp1.m_PlanDataElementSize];
            for(int i=0;i<qp1.m_GeneratedPlanSize;) {
            	plot.add("X");
            	System.arraycopy(qp1.m_GeneratedPlanData, i, p0, 0, qp1.m_PlanDataElementSize);
            	for(int i1=0;i1<qp1.m_PlanDataElementSize;i1++)
            		dataC.add(p0[i1]);

            	i+= qp1.m_PlanDataElementSize;
            		}
            System.out.println("FIXME314");

        } catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Plans and samples three waypoints at 1 ms with amax 100 and jmax 10000, then computes
	 * derivatives against a speed limit of 20.
	 */
	private void test6axis() throws PlannerException {
        double amax = 100.0;
        double jmax = amax*amax;
	    Waypoint wp = new Waypoint(null, 10, 50.0f,0.0f,120,280,0,120,280,0);
		Waypoint wp1 = wp.addWaypoint(new Waypoint(null, 20, 20.0f,20.0f,175,225,0,175,225,0));
        Waypoint wp2 = wp1.addWaypoint(new Waypoint(null, 10, 20.0f,0,200,260,0,200,260,0));
		
		QuinticPlanner qp1 = new QuinticPlanner();
    	
    	qp1.setMaxAccelerationAndJerk(amax, jmax);
		
		qp1.planTrajectory(wp);
		double tp = .001;
		qp1.generateTrajectory(wp, tp);
		 qp1.plotTrajectory(tp, wp, 20.0,amax,jmax);
	}

	/* Largest of the tightnesses needed to keep the blend within the
	 * acceleration limit and within the jerk limit at the waypoint speed.
	 */
	private double calculateTightness(Waypoint w1) {
		// The ends of the list get no blend.
		Waypoint w0 = w1.m_Prev;
		Waypoint w2 = w1.m_Next;
		if(w0==null||w2==null)
			return 0.0d;

		double[] p0 = w0.m_Position;
		double[] p1 = w1.m_Position;
		double[] p2 = w2.m_Position;

		double[] v1 = norm(sub(p1,p0));
		double[] v2 = norm(sub(p2,p1));

		double beta = 0.8d;
		// c is 1 minus the cosine of the turn: 0 straight through, 1 at a right angle, 2 when
		// reversing.
		double c = 1.0d+(-dot(v1,v2));
		if(c<0.0d)
			c=0.0d;
		double L = w1.m_Speed;

		// Acceleration term, growing with the square of the speed and the square root of c.
		double T3 = Math.sqrt(0.5d)*L*L*Math.sqrt(c)/(amax*beta);
		// km is half of v2 - v1. k is the size of v2 along km, and is set to 0 for nearly straight
		// turns.
		double[] km = sub(mul(0.5d,add(v1,v2)),v1);
		double km1 = len(km);
		double k;
		if(km1<0.01d)
			k=0.0d;
		else
			k = Math.abs(dot(mul(1.0d/km1,km),v2));

	    // The jerk term grows with speed to the power 1.5. Example: a right angle at speed 10 with
	    // amax 100 and jmax 10000 gives about 0.884 from acceleration and 0.728 from jerk, so the
	    // result is 0.884.
	    double T1 = Math.max(T3, Math.sqrt(0.5d)*Math.sqrt(15.0d)*Math.sqrt(k)*Math.pow(L,1.5d)/Math.sqrt(jmax));
		if(Double.isNaN(T1))
			throw new PlannerException("tightness is NaN");
		if(Double.isInfinite(T1))
			throw new PlannerException("tightness is Infinite");
		return T1;
	}

	/**
	 * Unchecked error raised during planning. As an inner class it reaches the planner's fields.
	 * When the planner holds both a waypoint list and a debug directory, it writes the list with
	 * Java serialization to a file named by the current time to the minute, with the name appended
	 * directly to the directory string.
	 */
	class PlannerException extends IllegalArgumentException {
		
		PlannerException(String msg){
			super(msg);
			if (m_DumpWaypoints!=null && m_DebugLogsDir!=null) {
				String fileName = new SimpleDateFormat("'planner-coredump-'yyyy'.'MM'.'dd'-'HH'.'mm'.bin'").format(new Date(System.currentTimeMillis()));
				File file = new File(m_DebugLogsDir+fileName);
				try(ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));) {
					oos.writeObject(m_DumpWaypoints);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Cleared so later exceptions from the same run write no further dump.
				m_DumpWaypoints=null;
			}
		}
	}
	/**
	 * Runs the three-waypoint test on the Swing event thread and prints any exception.
	 */
	public static void main(String[] args)  {
		printf("Hello from QuinticPlanner\n");
		
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					QuinticPlanner qp = new QuinticPlanner();
					qp.test6axis();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
	}

	/**
	 * Reads a dumped waypoint list through the lenient stream below and replays planning and
	 * sampling with amax 200, jmax 1000 and a 0.02 s step.
	 */
	public static void main3(String[] args) {
		 File file = new File("/Users/someone/OblaDex/debuglogs/planner-coredump-2018.03.18-14.58.bin");
          
         try(ObjectInputStream ois =  new IgnoreSerialVersionUID_ObjectInputStream(new FileInputStream(file))) {
         	Waypoint waypoint = (Waypoint) ois.readObject();
         	QuinticPlanner planner = new QuinticPlanner();
         	planner.setMaxAccelerationAndJerk(200,1000);
         	planner.planTrajectory(waypoint);
         	planner.generateTrajectory(waypoint, .02);
    		System.out.println("done!");
         } catch (Exception e) {
			e.printStackTrace();
         }
	}

	/**
	 * Object stream that loads dumps written by a class whose serialVersionUID differs from the
	 * local one.
	 */
	public static class IgnoreSerialVersionUID_ObjectInputStream extends ObjectInputStream {
		public IgnoreSerialVersionUID_ObjectInputStream(InputStream in) throws IOException {
			super(in);
		}

		/**
		 * When a class is found locally and its stream and local serialVersionUID differ, returns
		 * the local descriptor so reading goes on. A class not found locally keeps the stream
		 * descriptor.
		 */
		@Override
		protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
			ObjectStreamClass resultClassDescriptor = super.readClassDescriptor(); // initially streams descriptor
			Class<?> localClass; // the class in the local JVM that this descriptor represents.
			try {
				localClass = Class.forName(resultClassDescriptor.getName());
			} catch (ClassNotFoundException e) {
				return resultClassDescriptor;
			}
			ObjectStreamClass localClassDescriptor = ObjectStreamClass.lookup(localClass);
			if (localClassDescriptor != null) { // only if class implements serializable
				final long localSUID = localClassDescriptor.getSerialVersionUID();
				final long streamSUID = resultClassDescriptor.getSerialVersionUID();
				if (streamSUID != localSUID) { // check for serialVersionUID mismatch.
					final StringBuffer s = new StringBuffer("Overriding serialized class version mismatch: ");
					s.append("local serialVersionUID = ").append(localSUID);
					s.append(" stream serialVersionUID = ").append(streamSUID);
					new InvalidClassException(s.toString());
					resultClassDescriptor = localClassDescriptor; // Use local class descriptor for deserialization
				}
			}
			return resultClassDescriptor;
		}
	}
}
