/*
 * Turns queued linear and arc segments into a chain of waypoints, which a flush hands to the
 * quintic planner to plan and sample at the cycle time; a background thread then streams the
 * sampled positions into the move pipeline. The two sides share one handoff slot, m_OutputData:
 * performFlush waits until it is null and fills it, while the background thread outputs it, nulls
 * it and calls notifyAll. Callers set parameters, call startPlanner, queue segments, then flush.
 * stopPlanner only sets a flag; the background thread then stops at once or ramps down along the
 * last direction of travel.
 */
package obladex.planner;

import obladex.gcode.Machcode;

/**
 * implementation of tool path planner interface optimized for speed.
 */
public class QuinticToolPathPlanner
implements ToolPathPlannerInterface
{
    /**
     * The background loop dispatches on this value: STOP runs initStopping, STOPPING runs
     * slowdownToStop, STOPPED idles and RUNNING outputs planned data.
     */
    enum PlannerState
    {
        STOP,       // stop requested
        STOPPING,   // slowing down to stop
        STOPPED,    // movements stopped, idle
        RUNNING     // running, normal execution
    };
    
    /**
     * Fields are volatile because the background thread reads them outside the monitor while
     * caller threads write them.
     */
    private volatile boolean m_SimuMode;
    private volatile PlannerState m_State = PlannerState.STOPPED;

    private volatile double m_CycleTime;
    private volatile double m_MaxVelocity;
    private volatile double m_MaxAcceleration;

    private volatile Thread m_RealTimeThread;
    private volatile QuinticPlanner m_Planner;
    /**
     * Head and tail of the chain being built; both are null after start and after each flush until
     * addWaypoint sees a non-zero move.
     */
    private volatile Waypoint m_FirstWaypoint;
    private volatile Waypoint m_PreviousWaypoint;
    private volatile MovePipeline m_MovePipeline;
    /**
     * Last queued position, unscaled; it is the start point of the next arc and the reference for
     * the exact zero-length test.
     */
    private volatile double[] m_PreviousPosition = new double[ 6 ];
    private volatile int m_OutputDataOffset;
    /**
     * Non-null while a planned chunk waits for output or is being output; a new chunk can only be
     * stored once this is null again.
     */
    private volatile double[] m_OutputData;
    /**
     * Last position sent to the pipeline, unscaled; m_MoveDirection is the unit step direction
     * that the stop ramp continues along.
     */
    private volatile double[] m_MoveToPosition;
    private volatile double[] m_MoveDirection;
    private volatile double m_Velocity;
    private volatile double m_ArcTolerance = 0.01;
    private volatile Waypoint m_FirstOutputWaypoint;
    private volatile int m_OutputElementSize;
    /**
     * Waypoint whose samples are currently being sent; getCurrentMachCode reads its successor.
     */
    private volatile Waypoint m_CurrentOutputWaypoint;
    private volatile InterruptFlush m_InterruptFlush;

    /**
     * Sum of cycle times for samples that moved; startPlanner resets it and stopPlanner returns
     * it.
     */
    double m_TotalTime;

    /**
     * creates a new instance
     * 
     * @param type suffix of the background thread name
     * @param id not used
     * @param movePipeline receives the generated moves
     * @param profile passed to the planner
     */
    public QuinticToolPathPlanner( String type, int id, MovePipeline movePipeline, String profile )
    {
        m_MovePipeline = movePipeline;
        m_Planner = new QuinticPlanner( profile );

        // The thread is started here and runs backgroundRun for the whole life of the instance,
        // idling in STOPPED until startPlanner.
        m_RealTimeThread = new Thread( new Runnable()
            {
                @Override
                public void run()
                {
                    backgroundRun();
                }
            }, getClass().getSimpleName() + "/" + type );
        m_RealTimeThread.setPriority( Thread.MIN_PRIORITY );
        // backgroundRun catches every Exception itself, so only throwables that are not Exceptions
        // reach this handler, which ends the thread.
        m_RealTimeThread.setUncaughtExceptionHandler( ( t, e ) ->
            {
                System.err.println( "class " + getClass().getSimpleName() + ": uncaught exception" );
                e.printStackTrace();
            } );
        m_RealTimeThread.start();
    }

    /* (non-Javadoc)
     * @see obladex.planner.ToolPathPlannerInterface#setParameters(double, double, double, double, double)
     */
    @Override
    public void setParameters( double arcTolerance, double feedTime, double maxVelocity, double maxAcceleration, double maxJerk )
    {
        // The velocity limit caps feeds in addWaypoint, the acceleration sets the stop ramp and
        // the feed time is the sampling period.
        m_Planner.setMaxAccelerationAndJerk( maxAcceleration, maxJerk );
        m_CycleTime = feedTime;
        m_MaxVelocity = maxVelocity;
        m_MaxAcceleration = maxAcceleration;
        m_ArcTolerance = arcTolerance;
    }

    /* (non-Javadoc)
     * @see obladex.planner.ToolPathPlannerInterface#stopPlanner()
     */
    @Override
    public synchronized double stopPlanner()
    {
        // Stopping itself happens on the background thread; the notifyAll wakes it if it is
        // waiting on this monitor.
        m_State = PlannerState.STOP;
        notifyAll();
        
        return m_TotalTime;
    }

    /* (non-Javadoc)
     * @see obladex.planner.ToolPathPlannerInterface#startPlanner(boolean, double[])
     */
    @Override
    public synchronized void startPlanner( boolean simuMode, double[] position )
    {
        m_SimuMode = simuMode;
        m_Planner.reset();
        // Seeds the start point so that the first queued move is measured from the actual machine
        // position.
        VecMath.set( m_PreviousPosition, position );
        m_FirstWaypoint = null;
        m_PreviousWaypoint = null;
        m_State = PlannerState.RUNNING;
        notifyAll();
        
        m_TotalTime = 0;
    }

    /* (non-Javadoc)
     * @see obladex.planner.ToolPathPlannerInterface#isStarved()
     */
    @Override
    public boolean isStarved()
    {
        return false;
    }

    /**
     * Waits for the previous chunk to be consumed, then plans and samples the current chain and
     * publishes it. wait releases the monitor, which the background thread needs to release the
     * slot.
     */
    private synchronized void performFlush()
    throws
        InterruptedException
    {
        if ( m_FirstWaypoint != null )
        {
            // wait until previous output is consumed
            while ( m_OutputData != null )
            {
                wait( 100 );
            }
            
            // segmentation, correction, and generation
            m_Planner.planTrajectory( m_FirstWaypoint );
            m_Planner.generateTrajectory( m_FirstWaypoint, m_CycleTime );
            m_OutputData = m_Planner.getPlanData();
            m_OutputDataOffset = 0;
            m_OutputElementSize = m_Planner.getPlanDataElementSize();
            // m_MoveToPosition starts at the first waypoint, so the first output step is measured
            // from the chain's start point.
            m_MoveToPosition = new double[ m_OutputElementSize ];
            m_MoveDirection = new double[ m_OutputElementSize ];
            // scaleBackPosition touches six entries, so this relies on the element size being at
            // least six.
            System.arraycopy( m_FirstWaypoint.m_Position, 0, m_MoveToPosition, 0, m_OutputElementSize );
            scaleBackPosition( m_MoveToPosition );
            m_FirstOutputWaypoint = m_FirstWaypoint;
            
            // reset planner
            m_Planner.reset();
            // Clearing the chain makes the next queued move start a new chain at
            // m_PreviousPosition.
            m_PreviousWaypoint = null;
            m_FirstWaypoint = null;
            
            notifyAll();
        }
    }
    
    /**
     * Unlike the variant below, this takes the feed from the machcode and lets interior arc points
     * use at least the arc tolerance, while both end points keep the segment's own tolerance.
     */
    private void generateArcInterpolationWaypoints_new( Machcode machcode )
    {
        double[][] points = Machcode.ArcMove.getArcPoints( machcode.getPlane(), m_PreviousPosition, machcode.getPosition(), machcode.getCenter(), m_ArcTolerance, machcode.m_Type == Machcode.SegmentType.MOVE_ARC_CW );
        for ( int i = 0; i < points.length; i++ )
        {
            double tolerance = ( i == 0 || i == ( points.length - 1 ) ) ? machcode.getTolerance() : Math.max( m_ArcTolerance, machcode.getTolerance() );
            addWaypoint( machcode, machcode.getVelocity(), tolerance, points[ i ] );
        }
    }
    
    private void generateArcInterpolationWaypoints( double feed, Machcode machcode )
    {
        // Arc points run from the previous position to the target around the centre within
        // m_ArcTolerance; each becomes a waypoint with the segment's tolerance.
        double[][] points = Machcode.ArcMove.getArcPoints( machcode.getPlane(), m_PreviousPosition, machcode.getPosition(), machcode.getCenter(), m_ArcTolerance, machcode.m_Type == Machcode.SegmentType.MOVE_ARC_CW );
        for ( int i = 0; i < points.length; i++ )
        {
            addWaypoint( machcode, feed, machcode.getTolerance(), points[ i ] );
        }
    }
    
    private void GenerateLinearInterpolationWaypoints( double feed, Machcode machcode )
    {
        addWaypoint( machcode, feed, machcode.getTolerance(), machcode.getPosition() );
    }
    
    /**
     * Only positions that differ from the previous one on at least one of six axes are added,
     * compared exactly. Example: previous at the origin, target 10 on the first axis, feed 500
     * with a limit of 300: a start waypoint at the origin is created, then a waypoint at 10 with
     * feed 300.
     */
    private void addWaypoint( Machcode machcode, double feed, double tolerance, double[] position )
    {   
        // zero-length moves are skipped
        for ( int i = 0; i < 6; i++ )
        {
            if ( position[ i ] != m_PreviousPosition[ i ] )
            {
                // limit feed to maximum
                if ( feed > m_MaxVelocity )
                {
                    feed = m_MaxVelocity;
                }
                
                if ( m_PreviousWaypoint == null )
                {
                    // The start waypoint of a chain has zero tolerance and sits at the previous
                    // position.
                    m_PreviousWaypoint = new Waypoint( machcode, feed, feed, 0.0, scalePosition( m_PreviousPosition ) );
                    m_FirstWaypoint = m_PreviousWaypoint;
                }
                
                Waypoint waypoint = new Waypoint( machcode, feed, feed, tolerance, scalePosition( position ) );
                m_PreviousWaypoint.addWaypoint( waypoint );
                m_PreviousWaypoint = waypoint;
                
                // Stored unscaled; scaling is applied only to waypoint positions given to the
                // planner.
                VecMath.set( m_PreviousPosition, position );
                return;
            }
        }

    }

    /* (non-Javadoc)
     * @see obladex.planner.ToolPathPlannerInterface#queueSegment(double, obladex.gcode.Machcode)
     */
    @Override
    public void queueSegment( double feed, Machcode machcode )
    throws
        InterruptedException
    {
        // check not null
        if ( machcode == null )
        {
            throw new IllegalArgumentException( "argument cannot be null" );
        }
        
        // divide into chunks
        if ( machcode.m_Type == Machcode.SegmentType.MOVE_LINEAR )
        {
            // Every type other than linear is treated as an arc.
            GenerateLinearInterpolationWaypoints( feed, machcode );
        }
        else
        {
            generateArcInterpolationWaypoints( feed, machcode );
        }
    }

    /* (non-Javadoc)
     * @see obladex.planner.ToolPathPlannerInterface#flush()
     */
    @Override
    public synchronized void flush()
    throws
        InterruptedException
    {
        flush( null );
    }
    
    /* (non-Javadoc)
     * @see obladex.planner.ToolPathPlannerInterface#flush(obladex.planner.ToolPathPlannerInterface.InterruptFlush)
     */
    @Override
    public synchronized void flush( InterruptFlush interruptFlush )
    throws
        InterruptedException
    {
        // The callback is polled by the output loop once per sample until this flush returns.
        m_InterruptFlush = interruptFlush;
        
        // Planning only happens while running; otherwise the loop below just waits until the
        // background thread releases any pending chunk.
        if ( m_State == PlannerState.RUNNING )
        {
            performFlush();
        }
        
        // wait for queues to empty
        while ( m_OutputData != null )
        {
            wait( 100 );
        }

        // The pipeline is flushed only after all planned samples were queued to it.
        m_MovePipeline.flush();
        
        this.m_InterruptFlush = null;
    }

    public double[] getCurrentPosition_OBSOLETE()
    {
        return null;
    }

    /* (non-Javadoc)
     * @see obladex.planner.ToolPathPlannerInterface#getCurrentMachCode()
     */
    @Override
    public Machcode getCurrentMachCode()
    {
        // Null while no waypoint is being output or when the current one is the last in the chain.
        return ( m_CurrentOutputWaypoint != null && m_CurrentOutputWaypoint.m_Next != null ) ? m_CurrentOutputWaypoint.m_Next.m_Machcode : null;
    }

    public double getRunTime()
    {
        return m_TotalTime;
    }
    
    /**
     * Inverse of scalePosition, in place: with a scaler of 2, a planner value of 10 maps back to
     * 5.
     */
    private void scaleBackPosition( double[] position )
    {
        for ( int i = 0; i < 6; i++ )
        {
            position[ i ] = position[ i ] / m_VeloScalers[ i ];
        }
    }
    
    private double[] scalePosition( double[] position )
    {
        // Returns a new array, so the caller's position stays unscaled.
        double[] scaled = new double[ 6 ];
        for ( int i = 0; i < 6; i++ )
        {
            scaled[ i ] = position[ i ] * m_VeloScalers[ i ];
        }
        return scaled;
    }
    
    private double[] m_VeloScalers = { 1.0 , 1.0, 1.0, 1.0, 1.0, 1.0 };
    
    @Override
    public void setScalers( double[] scalers )
    {
        // Copies six entries; a shorter array throws.
        System.arraycopy( scalers, 0, m_VeloScalers, 0, m_VeloScalers.length );
    }

    /**
     * Takes the pending chunk under the monitor, or waits up to 100 ms and returns so the loop
     * re-reads the state. Output runs without the lock so that flush callers can keep waiting on
     * the monitor.
     */
    private void outputPlanData()
    throws
        InterruptedException
    {
        double[] outputData = null;
        Waypoint oi = null;
        
        // wait for data
        synchronized ( this )
        {
            if ( m_OutputData != null )
            {
                outputData = m_OutputData;
                m_OutputDataOffset = 0;
                oi = m_FirstOutputWaypoint;
            }
            else
            {
                wait( 100 );
            }
        }

        // output stuff
        if ( outputData != null )
        {
            outer:
            for ( ; oi != null; oi = oi.m_Next )
            {
                m_CurrentOutputWaypoint = oi;
                // Each waypoint owns m_GeneratedDataSize consecutive samples, read in order from
                // m_OutputDataOffset.
                for ( int di = oi.m_GeneratedDataSize; di > 0; di-- )
                {
                    // interrupt
                    if ( m_State == PlannerState.STOP || ( m_InterruptFlush != null && m_InterruptFlush.interrupt() ) )
                    {
                        // Stop is checked before each sample, so at most one more sample is sent
                        // after a request.
                        initStopping();
                        break outer;
                    }

                    // compute direction vector
                    System.arraycopy( m_MoveToPosition, 0, m_MoveDirection, 0, m_OutputElementSize );
                    System.arraycopy( outputData, m_OutputDataOffset, m_MoveToPosition, 0, m_OutputElementSize );
                    scaleBackPosition( m_MoveToPosition );
                    VecMath.sub( m_MoveDirection, m_MoveDirection, m_MoveToPosition );
                    // Step length over cycle time gives the speed: a step of 0.5 with cycle time
                    // 0.001 gives 500.
                    double ld = VecMath.length( m_MoveDirection );
                    if ( ld > 0 )
                    {
                        VecMath.scale( m_MoveDirection, m_MoveDirection, 1.0 / ld );
                    }
                    
                    // queue move
                    m_MovePipeline.queueMove( m_CurrentOutputWaypoint.m_Machcode, m_MoveToPosition );
                    m_Velocity = ld / m_CycleTime;
                    m_OutputDataOffset += m_OutputElementSize;

                    // Samples that do not move add no run time.
                    if ( m_Velocity > 0.0 )
                    {
                        m_TotalTime += m_CycleTime;
                    }
                }
                m_CurrentOutputWaypoint = null;
            }
            
            // data consumed now
            synchronized ( this )
            {
                // Also reached after a stop breaks the loop; waiting flush calls wake here.
                m_OutputData = null;
                m_FirstOutputWaypoint = null;
                notifyAll();
            }
        }
    }

    /**
     * With no chunk, or at most one sample sent (offset no more than one element), stopping is
     * immediate. Otherwise the last sent sample and the next unsent one give the ramp's direction
     * and start speed. Example: element size 6 and offset 18 means samples at 12 and 18 are
     * compared.
     */
    private synchronized void initStopping()
    {
        if ( m_OutputData == null || m_OutputDataOffset <= m_OutputElementSize )
        {
            m_State = PlannerState.STOPPED;
            m_OutputData = null;
            notifyAll();
        }
        else
        {
            System.arraycopy( m_OutputData, m_OutputDataOffset - m_OutputElementSize, m_MoveToPosition, 0, m_OutputElementSize );
            scaleBackPosition( m_MoveToPosition );
            System.arraycopy( m_OutputData, m_OutputDataOffset, m_MoveDirection, 0, m_OutputElementSize );
            scaleBackPosition( m_MoveDirection );
            VecMath.sub( m_MoveDirection, m_MoveDirection, m_MoveToPosition );
            double ld = VecMath.length( m_MoveDirection );
            if ( ld > 0 )
            {
                VecMath.scale( m_MoveDirection, m_MoveDirection, 1.0 / ld );
            }
            m_Velocity = ld / m_CycleTime;
            m_State = PlannerState.STOPPING;
        }
    }
    
    /**
     * Each call lowers speed by acceleration times cycle time and moves in a straight line along
     * the last direction. Example: speed 100, acceleration 1000, cycle 0.01: 90 then a step of
     * 0.9, reaching zero after ten calls.
     */
    private void slowdownToStop()
    throws
        InterruptedException
    {
        m_Velocity -= ( m_MaxAcceleration * m_CycleTime );
        if ( m_Velocity > 0 )
        {
            double distance = m_Velocity * m_CycleTime;
            VecMath.addscale( m_MoveToPosition, m_MoveToPosition, m_MoveDirection, distance );
            // Ramp moves carry no machcode since they leave the planned path.
            m_MovePipeline.queueMove( null, m_MoveToPosition );
        }
        else
        {
            synchronized ( this )
            {
                // Releasing the slot lets a waiting flush return.
                m_State = PlannerState.STOPPED;
                m_OutputData = null;
                notifyAll();
            }
        }
    }
    
    private void backgroundRun()
    {
        while ( true )
        {
            try
            {
                // Exceptions are printed and the loop continues; a chunk whose output failed is
                // dropped, not sent again from its start.
                switch ( m_State )
                {
                    case STOP:
                        initStopping();
                        break;
                        
                    case STOPPING:
                        slowdownToStop();
                        break;
                    
                    case STOPPED:
                        synchronized ( this )
                        {
                            // Polls every 100 ms; startPlanner's notifyAll wakes it sooner.
                            this.wait( 100 );
                        }
                        break;
                        
                    case RUNNING:
                        outputPlanData();
                        break;
                }
            }
            catch ( Exception e )
            {
                e.printStackTrace();
                // Releasing the slot keeps flush and performFlush from waiting forever on a chunk
                // that will never finish.
                if ( m_State == PlannerState.RUNNING )
                {
                    synchronized ( this )
                    {
                        m_OutputData = null;
                        m_FirstOutputWaypoint = null;
                        notifyAll();
                    }
                }
            }
        }
    }

    @Override
    public void setCapture( CaptureMove captureMove )
    {
        m_Planner.setCapture( captureMove );
    }
}
