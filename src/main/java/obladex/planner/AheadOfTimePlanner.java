package obladex.planner;

import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;

public class AheadOfTimePlanner {

    private int NUMBER_OF_AXIS;

    private double m_MaxAcceleration = 0.2;

    // parameters for blending
    private double localT; // local tolerance
    private double tau;
    private double[] S1 = new double[NUMBER_OF_AXIS];;
    private double[] S2 = new double[NUMBER_OF_AXIS];;
    private double[] S3 = new double[NUMBER_OF_AXIS];;
    private double f1;   // local allowable feedrate
    private double f2;
    private double l1;
    private double l2;

    private double[] V1 = new double[NUMBER_OF_AXIS];;
    private double[] V2 = new double[NUMBER_OF_AXIS];;
    private double[] dV = new double[NUMBER_OF_AXIS];;
    private double[] Amax = new double[NUMBER_OF_AXIS];
    private double ablend;

    public AheadOfTimePlanner( int numberOfDimensions ) {
	NUMBER_OF_AXIS = numberOfDimensions;

	localT	= 0;
	tau	= 0;

	S1	= new double[NUMBER_OF_AXIS];
	S2	= new double[NUMBER_OF_AXIS];
	S3	= new double[NUMBER_OF_AXIS];
	f1	= 0;  // [mm/s]
	f2	= 0; // [mm/s]
	l1 = 0;
	l2 = 0;

	V1 = new double[NUMBER_OF_AXIS];
	V2 = new double[NUMBER_OF_AXIS];
	dV = new double[NUMBER_OF_AXIS];
	Amax = new double[NUMBER_OF_AXIS];

	m_Debug = new LinkedList<Point2d>();
	m_Debug2 = new LinkedList<Point2d>();
    }

    private boolean calcBlendRegion(double f1, double f2) {

	// scaling the vectors to the feedrates
	double dt1 = l1/f1; // time of the first move at the desired speed
	double dt2 = l2/f2; // time of the second move at the desired speed
	VecMath.scale( V1, S1, f1 );
	VecMath.scale( V2, S2, f2 );
	VecMath.sub( dV, V2, V1 );

	// theta : [rad] the virtual corner angle
	double theta = Math.acos( -VecMath.dot( S1, S2 ))/2.0;
	// Half of the angle between the reversed incoming direction and the outgoing direction; S1 and
	// S2 must be unit vectors here or acos gets an argument outside [-1,1] and returns NaN.
	// Collinear moves that reverse direction give theta 0.
	if( theta == 0 )
	    throw new IllegalArgumentException( "theta is zero" );
	double c2 = 2*localT/Math.cos(theta);
	// Blend half-time: the blend reaches c2 = 2*localT/cos(theta) along each move, so tau is the
	// time the slower crossing takes. Example: localT 1, theta 60 degrees, f1 10, f2 20 gives c2 4
	// and tau min(0.4, 0.2) = 0.2.
	tau = Math.min( c2/f1, c2/f2 ); // time value of the blend border event
	if( tau == 0 )
	    throw new IllegalArgumentException( "tau is zero" );
	// Changing velocity from V1 to V2 over the blend time 2*tau gives a constant acceleration of
	// dV/(2*tau) on each axis.
	VecMath.scale( Amax, dV, 1/(2 * tau) ); // [mm/s^2] Constant vector acceleration

	ablend = VecMath.maxabs( Amax );
	if( Double.isNaN( ablend ))
	    throw new IllegalArgumentException( "ablend is NaN" );

	// True when the largest single axis acceleration stays within the limit; the caller uses this
	// as the test in its search.
	return ablend <= m_MaxAcceleration;
    }


    /**
     * Plan a blend region at waypoint i.
     * @param wp the waypoints
     * @param i Segment i
     * @return True if speed was changed which means that blends of other segments need to be recalculated
     */
    public boolean planBlend( WayPoint_OLD[] wp, int i ) {

	// the blend time is based on time, tolerance and the acceleration limit
	f1 = wp[i-1].m_Speed;
	f2 = wp[i+0].m_Speed; // Target Speed
	double oldf1 = f1;

	localT = wp[i+0].m_Tolerance; //[mm] the deviation which determines the blend region
	if( localT == 0 )
	    throw new IllegalArgumentException( "Tolerance at " + i + " is zero" );

	VecMath.set( S1, wp[i-1].m_Move );
	l1 = wp[i-1].m_Length;
	VecMath.set( S2, wp[i+0].m_Move );
	l2 = wp[i+0].m_Length;

	// clip the move lengths to the shorter of the two, else the vector addition does not work
	double l = Math.min( l1, l2 )*0.5;
	VecMath.scale( S1, S1, l/l1 );
	VecMath.scale( S2, S2, l/l2 );
	l1 = l;
	l2 = l;

	// using the triangle law to find the corner "new" point
	VecMath.add( S3, S1, S2 );  // S3 is temp var
	VecMath.scale( S3, S3, 0.5 );
	VecMath.sub( S3, S3, S1 );

	// normalize axis vectors
	VecMath.scale( S1, S1, 1/l );
	VecMath.scale( S2, S2, 1/l );

	// calculate virtual sides of the corner
	l = VecMath.length( S3 )*0.5;

	// check if the blend radius is too high, if so clip it to
	// the other side corner
	if( localT > l ) localT = l;


	if( localT > VecMath.ZERO_TOLERANCE ) {
	    // The blend at full speed needs too much acceleration, so the speed of the faster side is
	    // lowered until the blend fits.
	    if( !calcBlendRegion( f1, f2 )) {
		// Binary search for the feed rate that is allowed with this tolerance
		int maxcounter = 200;
		boolean success = false;
		if(f1 > f2 ) {
		    double hi = f1;
		    double lo = f2;
		    int counter = maxcounter;

		    // Bisection between the two speeds; lo only ever holds a speed that passed. The
		    // counter caps it at 199 steps, since hi and lo may never become exactly equal in
		    // floating point.
		    while( hi != lo && --counter > 0 ) {
			f1 = (hi + lo)/2;
			if( success = calcBlendRegion( f1, f2 )) {
			    lo = f1;
			} else {
			    hi = f1;
			}
		    }
		} else if( f2 > f1 ) {
		    double val = 0.0;
		    double hi = f2; // Target Speed
		    double lo = f1;
		    int counter = maxcounter;

		    while( hi != lo && --counter > 0 ) {
			f2 = (hi + lo)/2;
			if( success = calcBlendRegion( f1, f2 )) {
			    lo = f2;
			    val = f2;
			} else {
			    hi = f2;
			}
		    }
		}

		// Both speeds have met without passing, so both are lowered together towards zero by the
		// same bisection.
		if( !success && Math.abs( f1-f2 ) < 0.000001 ) {
		    f1 = f2 = (f1 + f2)/2;
		    double hi = f1;
		    double lo = 0;
		    int counter = maxcounter;
		    while( hi != lo && --counter > 0 ) {
			f1 = f2 = (hi + lo)/2;
			if( success = calcBlendRegion( f1, f2 )) {
			    lo = f1;
			} else {
			    hi = f1;
			}
		    }
		}
	    }

	    // Compare feed rate ablend limit
	    if( ablend < m_MaxAcceleration ) {
		double ratio = ablend/m_MaxAcceleration;
		tau *= ratio;
	    }

	    if( Double.isNaN( tau ))
		throw new IllegalArgumentException( "tau is NaN" );
	} else {
	    // A tolerance of about zero gives no blend, and the speeds stay as they were.
	    tau = 0;
	}

	wp[i+0].m_Speed = f2;
	wp[i+0].m_BlendIn = tau;
	wp[i-1].m_BlendOut = tau;
	wp[i-1].m_Speed = f1;

	// Only a change of the incoming speed is reported, because that speed belongs to the earlier
	// blend, which then has to be planned again.
	boolean speedchanged = oldf1 != f1;
	return speedchanged;
    }

    /**
     * Roots of a*x^2 + b*x + c, computed with q so that no two nearly equal values are subtracted.
     * Example: a 1, b 2, c -3 gives q -3, roots -3 and 1, and 1 is returned.
     */
    static double quadratic( double a, double b, double c ) {
	double det = Math.sqrt( b*b - 4.0*a*c );
	double q = -0.5 * ( b + (b > 0.0 ? det : -det ));
	double y1 = q/a;
	double y2 = c/q;

	if( y1 > 0.0 && y2 > 0.0 ) {
	    System.out.printf( "Assumption bug, both roots real and positive, %f  %f\n", y1, y2 );
	}

	// Return the first root if it is positive, else the second one
	return y1 > 0.0 ? y1 : y2;
    }

    LinkedList<Point2d> m_Debug = new LinkedList<Point2d>();
    LinkedList<Point2d> m_Debug2 = new LinkedList<Point2d>();

    /**
     * Adds the corner points of each phase of every segment to m_Debug, as a check of the planned
     * distances.
     */
    public LinkedList<double[]> generatePath2( WayPoint_OLD[] wp, int startsegment, double step ) {
	int k = 0;

	double[] temp3 = new double[NUMBER_OF_AXIS];
	double[] curpos = new double[NUMBER_OF_AXIS];
	double[] acceleration = new double[NUMBER_OF_AXIS];
	for( ; k<wp.length-1; ++k ) {
	    WayPoint_OLD w0 = wp[k];

	    // unit direction of the segment
	    VecMath.scale( acceleration, wp[k].m_Move, 1.0/wp[k].m_Length );

	    // start point
	    VecMath.set( curpos, wp[k].m_Pos );
	    VecMath.set( temp3, acceleration );
	    VecMath.scale( temp3, temp3, w0.m_BlendIn*w0.m_Speed );
	    VecMath.add( curpos, curpos, temp3 );
	    m_Debug.add( new Point2d( curpos[0], curpos[1] ));

	    // segment 1
	    double f0 = k > 0 ? wp[k-1].m_Speed : 0;
	    double f1 = w0.m_RampUp;
	    double v = k > 0 ? (wp[k-1].m_Speed + wp[k].m_Speed)/2 : 0;

	    VecMath.scale( temp3, acceleration, v*f1 + 0.5*m_MaxAcceleration*f1*f1 );
	    VecMath.add( curpos, curpos, temp3 );
	    m_Debug.add( new Point2d( curpos[0], curpos[1] ));

	    // segment 2
	    VecMath.scale( temp3, acceleration, (w0.m_Duration - w0.m_BlendIn - w0.m_RampUp - w0.m_RampDown - w0.m_BlendOut)*w0.m_TargetSpeed );
	    VecMath.add( curpos, curpos, temp3 );
	    m_Debug.add( new Point2d( curpos[0], curpos[1] ));

	    // segment 3
	    f1 = w0.m_RampDown;
	    v = w0.m_TargetSpeed;
	    VecMath.scale( temp3, acceleration, v*f1 - 0.5*m_MaxAcceleration*f1*f1 );
	    VecMath.add( curpos, curpos, temp3 );
	    m_Debug.add( new Point2d( curpos[0], curpos[1] ));

	    // end point
	    VecMath.set( temp3, acceleration );
	    VecMath.scale( temp3, temp3, w0.m_BlendOut*w0.m_Speed );
	    VecMath.add( curpos, curpos, temp3 );
	    m_Debug.add( new Point2d( curpos[0], curpos[1] ));
	}

	return null;
    }

    public LinkedList<Segment> generatePath( WayPoint_OLD[] wp, int startsegment, double step ) {
	// Result
	LinkedList<Segment> result = new LinkedList<Segment>();

	// points of the current segment
	LinkedList<double[]> curpath = null;

	// temp buffers
	double[] curpos = new double[NUMBER_OF_AXIS];
	double[] curvelocity = new double[NUMBER_OF_AXIS];
	double[] curvector = new double[NUMBER_OF_AXIS];
	double[] nextvector = new double[NUMBER_OF_AXIS];
	double[] temp = new double[NUMBER_OF_AXIS];
	double[] acceleration = new double[NUMBER_OF_AXIS];
	double[] jerkPre = new double[NUMBER_OF_AXIS];
	double[] jerkPost = new double[NUMBER_OF_AXIS];
	double[] tempacceleration = new double[NUMBER_OF_AXIS];
	double[] temppos = new double[NUMBER_OF_AXIS];
	double[] zeros = new double[NUMBER_OF_AXIS];
	double[] tempvel = new double[NUMBER_OF_AXIS];

	// start point
	VecMath.set( curpos, wp[startsegment].m_Pos );
	VecMath.set( nextvector, wp[startsegment].m_Move );
	VecMath.scale( nextvector, nextvector, wp[startsegment].m_Speed/wp[startsegment].m_Length );

	double s0 = 0;
	double s1 = 0;
	double tRampUp = 0;
	double tPhaseSegment = 0;
	double tRampDown = 0;
	double tBlendOut = 0;
	double t = 0;
	double tSegment = 0;
	int phase = 0;

	int segment = startsegment;

	do {
	    double delta = step;

	    // Part of the step time is used
	    while( delta > 0 ) {
		// Move to the next phase of current segment
		System.out.println( "phaseLeft=" + tSegment );
		// A phase may last zero time, so the loop passes through empty phases until one has time
		// left. The phases are blend in, ramp up, cruise, ramp down and blend out, and the last
		// one moves on to the next segment.
		while( tSegment <= 0 ) {
		    switch( phase++ ) {
			case 0:
			    // Move to the next segment
			    if( segment+1 >= wp.length ) {
				curpath.add( VecMath.copy( curpos ));
				return result;
			    }

			    curpath = new LinkedList<double[]>();
			    result.add( new Segment( curpath ));

			    // Load temp variables for the next segment
			    VecMath.set( curvector, nextvector );
			    if( segment+2 < wp.length ) {
				VecMath.set( nextvector, wp[segment+1].m_Move );
				VecMath.scale( nextvector, nextvector, wp[segment+1].m_Speed/wp[segment+1].m_Length );
			    } else {
				VecMath.set( nextvector, zeros );
			    }

			    double tBlendIn = wp[segment].m_BlendIn;
			    tBlendOut = wp[segment].m_BlendOut;

			    double Vbase = wp[segment].m_Speed;
			    tRampUp = wp[segment].m_RampUp;
			    tRampDown = wp[segment].m_RampDown;
			    double tseg = wp[segment].m_Duration;

			    // acceleration in ramp up phase
			    VecMath.sub( temp, wp[segment+1].m_Pos, wp[segment].m_Pos );
			    double temp3 = VecMath.length( temp );
			    VecMath.scale( tempacceleration, temp, m_MaxAcceleration/temp3 );

			    // Cruise time
			    tPhaseSegment = tseg - tBlendIn - tRampUp - tRampDown - tBlendOut;

			    // acceleration in the blend out phase
			    VecMath.set( jerkPre, jerkPost );
			    VecMath.sub( jerkPost, nextvector, curvector );
			    // Acceleration of the blend out, which spans the velocity change over 2*tBlendOut;
			    // the same vector is used in the blend in of the next segment through jerkPre.
			    VecMath.scale( jerkPost, jerkPost, 1.0/(2.0*tBlendOut) );

			    VecMath.set( acceleration, jerkPre );

			    tSegment = tBlendIn;
			    break;

			case 1:
			    m_Debug2.add( new Point2d( curpos[0], curpos[1] ));
			    VecMath.set( acceleration, tempacceleration );
			    tSegment = tRampUp;
			    break;

			case 2:
			    m_Debug2.add( new Point2d( curpos[0], curpos[1] ));
			    VecMath.set( acceleration, zeros );
			    tSegment = tPhaseSegment;
			    break;

			case 3:
			    m_Debug2.add( new Point2d( curpos[0], curpos[1] ));
			    VecMath.scale( acceleration, tempacceleration, -1.0 );
			    tSegment = tRampDown;
			    break;

			case 4:
			    // Half blend point
			    m_Debug2.add( new Point2d( curpos[0], curpos[1] ));
			    VecMath.set( acceleration, jerkPost );
			    tSegment = tBlendOut;
			    phase = 0;
			    segment++;
			    break;
		    }
		}
		curpath.add( VecMath.copy( curpos ));

		if( Double.isNaN( tSegment ))
		    throw new IllegalArgumentException( "phaseLeft is NaN" );

		// Update step
		double dt = tSegment > delta ? delta : tSegment;

		// Move
		VecMath.scale( temppos, acceleration, 0.5*dt );
		VecMath.add( temppos, temppos, curvelocity );
		VecMath.scale( temppos, temppos, dt );
		VecMath.add( curpos, curpos, temppos );

		VecMath.scale( tempvel, acceleration, dt );
		VecMath.add( curvelocity, curvelocity, tempvel );

		delta -= dt;
		tSegment -= dt;
	    }

	    if( delta < 0 )
		System.out.printf( "Error, delta step overshoot by %f\n", delta );
	} while( true );
    }

    private void planSegment( WayPoint_OLD[] wp, int segment ) {
	double[] nextvector = new double[NUMBER_OF_AXIS];
	double[] curvector = new double[NUMBER_OF_AXIS];
	double[] zeros = new double[NUMBER_OF_AXIS];
	double[] temp = new double[NUMBER_OF_AXIS];
	double[] temppos = new double[NUMBER_OF_AXIS];

	VecMath.sub( curvector, wp[segment+1].m_Pos, wp[segment].m_Pos );
	double temp2 = VecMath.length( curvector );
	VecMath.scale( curvector, curvector, wp[segment].m_Speed/temp2 );
	if( segment + 2 < wp.length ) {
	    VecMath.sub( nextvector, wp[segment+2].m_Pos, wp[segment+1].m_Pos );
	    VecMath.scale( nextvector, nextvector, wp[segment+1].m_Speed/VecMath.length( nextvector ));
	} else {
	    VecMath.set( nextvector, zeros );
	}

	WayPoint_OLD w0 = wp[segment];
	double tBlendIn = w0.m_BlendIn;
	double tBlendOut = w0.m_BlendOut;
	double Vbase = w0.m_Speed;
	double Vtarget = w0.m_TargetSpeed;

	// Total distance between waypoints
	VecMath.sub( temppos, wp[segment+1].m_Pos, w0.m_Pos );
	double tmax = VecMath.length( temppos )/Vbase;

	double tRampUp = 0;
	double tRampDown = 0;
	double tConstantSpeed = 0;

	// Time left for the segment outside of the blends
	double sportion = tmax - tBlendIn - tBlendOut;
	if( sportion < 0 )
	    System.out.printf( "Blend times overshoot segment duration %f\n", sportion );

	if( sportion > 0 ) {
	    double sLin = Vbase*sportion;
	    double v1 = Vbase;
	    double v2 = Vbase;
	    // The first segment starts from rest and the last one ends at rest.
	    if( segment == 0 )
		v1 = 0;
	    if( segment + 2 >= wp.length )
		v2 = 0;

	    // Solve with v1 <= v2 and swap back afterwards
	    boolean swapped = v2 < v1;
	    if( swapped ) {
		double t = v2;
		v2 = v1;
		v1 = t;
	    }

	    // Ramp between the entry and the exit speed
	    double tUp = (v2 - v1)/m_MaxAcceleration;
	    double s3 = v1*tUp + 0.5*m_MaxAcceleration*tUp*tUp;
	    if( sLin < s3 )
		System.out.printf( "This should never happen sLin (%f) < s3 (%f)\n", sLin, s3 );

	    // Equal ramps from v2 up to the peak speed and back down
	    double tPeak = quadratic( m_MaxAcceleration, 2.0*v2, -sLin + s3 );
	    double Vpeak = v2 + tPeak*m_MaxAcceleration;
	    // The peak is capped at the segment target speed, and the time left over is spent
	    // cruising.
	    if( Vpeak > Vtarget ) {
		Vpeak = Vtarget;
		tPeak = (Vpeak - v2)/m_MaxAcceleration;
	    }

	    // Cruise speed distance after ramp up and before ramp down
	    double sconst = sLin - (tUp*v1 + 0.5*m_MaxAcceleration*tUp*tUp)
		    - 2*(tPeak*v2 + 0.5*m_MaxAcceleration*tPeak*tPeak);

	    // Rounding can make the remaining distance slightly negative; it is clipped to zero so the
	    // cruise time is never negative.
	    if( sconst < 0 )
		sconst = 0;

	    tConstantSpeed = sconst/Vpeak;

	    double distError = tUp*v1 + 0.5*m_MaxAcceleration*tUp*tUp
		    + 2*(tPeak*v2 + 0.5*m_MaxAcceleration*tPeak*tPeak)
		    + tConstantSpeed*Vpeak - sLin;

	    if( Math.abs( distError ) > 1.0e-12 )
		System.out.printf( "Distance error %f too large \n", distError );

	    // Undo the swap: the extra ramp tUp belongs on the side of the lower end speed.
	    if( swapped ) {
		tRampUp = tPeak;
		tRampDown = tPeak + tUp;
		double t = v2;
		v2 = v1;
		v1 = t;
	    } else {
		tRampUp = tPeak + tUp;
		tRampDown = tPeak;
	    }

	    double velErrorB = v1 + tRampUp*m_MaxAcceleration - Vpeak;
	    if( Math.abs( velErrorB ) > 1.0e-16 )
		System.out.printf( "Ramp up velocity error %f too large\n", velErrorB );

	    double velErrorC = Vpeak - tRampDown*m_MaxAcceleration - v2;
	    if( Math.abs( velErrorC ) > 1.0e-16 )
		System.out.printf( "Ramp down velocity error %f too large\n", velErrorC );
	}

	double tSegment = tBlendIn + tRampUp + tConstantSpeed + tRampDown + tBlendOut;
	if( Double.isNaN( tSegment ))
	    throw new IllegalArgumentException( "tSegment is NaN" );
	if( Double.isInfinite( tSegment ))
	    throw new IllegalArgumentException( "tSegment is Infinite" );

	w0.m_RampUp = tRampUp;
	w0.m_RampDown = tRampDown;
	w0.m_Duration = tSegment;
    }

    /**
     * Converts the list to an array and plans a path from it; the number of axes comes from the
     * first waypoint.
     */
    public static LinkedList<Segment> planPath( double maxspeed, double step, List<WayPoint_OLD> waypointlist ) {
	WayPoint_OLD[] wp = waypointlist.toArray( new WayPoint_OLD[0] );
	return planPath( maxspeed, step, wp );
    }

    static public LinkedList<Segment> planPath( double maxspeed, double step, WayPoint_OLD[] wp ) {
	AheadOfTimePlanner sp = new AheadOfTimePlanner( wp[0].m_Pos.length );
	sp.plan( maxspeed, wp );
	return sp.generatePath( wp, 0, step );
    }

    public void plan( double maxspeed, WayPoint_OLD[] wp ) {

	m_MaxAcceleration = maxspeed;

	// Set last waypoint zero distance and exit speed
	wp[wp.length-1].m_Speed = 0.0;
	wp[wp.length-1].m_Length = 0.0;

	// Calculate the move vectors
	for( int j=0; j<wp.length-1; ++j ) {
	    double[] move = wp[j].m_Move;
	    VecMath.set( move, wp[j+1].m_Pos );
	    VecMath.sub( move, move, wp[j].m_Pos );
	    double l = VecMath.length( move );

	    // Zero length moves are rejected here because later steps divide by the length.
	    if( l == 0.0 )
		throw new IllegalArgumentException( "Segment " + j + " length zero" );
	    if( wp[j].m_TargetSpeed <= 0 )
		throw new IllegalArgumentException( "Segment " + j + " target speed zero or negative" );

	    wp[j].m_Length = l;
	}

	// Plan blends, the first & last ones are virtual.
	for( int j=1; j<wp.length-1; ++j ) {
	    boolean speedchanged = planBlend( wp, j );
	    // A changed speed also changes the previous blend, so the loop goes back one waypoint;
	    // with the ++j step, j-2 plans blend j-1 next.
	    if( speedchanged && j > 1)
		j -= 2;
	}

	// Plan segments, now that blends have been set.
	for(int j=0; j<wp.length-1; ++j)
	    planSegment( wp, j );
    }


    public static void main( String[] args ) {

	double vfinal = 10.0;
	double b = 10000.0;

	WayPoint_OLD[] wp = {
		new WayPoint_OLD( b, vfinal,    0,    0 ),
		new WayPoint_OLD( b, vfinal, 8000,    0 ),
		new WayPoint_OLD( b, vfinal, 8000,  7000 ),
		new WayPoint_OLD( b, vfinal,    0, 8000 ),
		new WayPoint_OLD( 0, 0,  0, 0 ),
	};

	AheadOfTimePlanner sp = new AheadOfTimePlanner( 2 );
	sp.plan( 50000.0, wp );

	for( WayPoint_OLD w : wp )
	    System.out.println( w );

	LinkedList<Segment> path = sp.generatePath( wp, 0, 0.02 );

	for( Segment s : path ) {
	    for( double[] p : s.getPoints() )
		System.out.print( p[0] + "," + p[1] + "  " );
	    System.out.println();
	}


	double width = 0;
	LinkedList<Point2d> points = null;
	points = new LinkedList<Point2d>();
	for( Segment s : path )
	    for( double[] p: s.getPoints() )
		points.add( new Point2d( p[0], p[1] ));

	SwingUtilities.invokeLater( new Runnable() {
	    @Override
	    public void run() {
	    }
	} );

	Point2d endpoint = null;
    }
}
