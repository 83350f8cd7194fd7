/*
 * Drives a four-axis motor board, or a built-in simulator, from one background thread that owns
 * all device traffic. Caller methods mostly set flags, fill per-axis arrays or enqueue target
 * positions under the object's monitor. `backgroundRun2` holds that monitor for its whole loop and
 * gives it up only inside `wait`, so callers' synchronized methods run only between passes. Each
 * pass polls status, applies the pending requests, sends at most one queued move and wakes waiting
 * callers. Every command is built in the shared formatter, sent, and its reply read from the
 * shared parser before the next one starts. `setConnectionState` must reach CONNECTED or
 * SIMULATION before most other calls will act.
 */
package toad4;

import com.obladex.motorcontroller.MotorController;
import com.obladex.plugin.ConnectionState;
import com.obladex.uwk.Observer;

import obladex.PluginMethods;
import obladex.gcode.MachParam;
import obladex.gcode.MachState;
import obladex.toad.simu.Toad4Simulator;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Queue;

import motorcontrol.MachiningState;

public class Toad4MotorController implements MotorController
{
	/**
	 * Sizes the per-axis state arrays; several other arrays and loops hard-code 4 as well.
	 */
	public static final int NUMBER_OF_MOTORS = 4;

	/**
	 * Copied from bit 7 of motor 0's status byte on each status poll.
	 */
	private boolean m_ProbeTriggered;
	
	private String m_FileName;

	@Override
	public void setPairXA(boolean state)
	{
		// When true, axis 3 shadows axis 0: commands for axis 0 are repeated for axis 3,
		// `configureMotor` reads axis 0's parameters for axis 3, and `updateCut2` sends axis 0's
		// move and velocity to axis 3.
		m_PairXA = state;
	}
	
    /**
     * Requested probe arming, set by callers; `updateSpindle` compares it with `m_ProbeArmed` (the
     * last state sent) and sends a new arm command when they differ.
     */
    private boolean        m_ArmProbe;
    private boolean        m_ProbeArmed;
    private long           m_StartTime;
    private long           m_StopTime;
    private int            m_MachiningTime;        // in milliseconds

    // Toad NCO related
    private double         m_NCOSize = 65536.0;
    /**
     * Together with `m_NCOSize` this converts speeds to board ticks: 65536 / 11718.75 gives about
     * 5.592, the value `getVelocityFactor` returns.
     */
    private double         m_NCOFreq = 11718.75;
   
    /**
     * `m_ConnectionState` is the state actually reached; `m_TargetStatus` is the last state
     * requested, and the two differ after a failed connection attempt.
     */
    private ConnectionState m_ConnectionState = ConnectionState.SHUTDOWN;
    private ConnectionState m_TargetStatus    = ConnectionState.SHUTDOWN;
    
    /**
     * Output channel indices used in the prebuilt spindle and coolant packets and in the spindle
     * speed command.
     */
    final int SPINDLE_FORWARD_OUTPUT = 0;
    final int SPINDLE_REVERSE_OUTPUT = 1;
    final int SPINDLE_SPEED_OUTPUT   = 2;
    final int COOLANT_OUTPUT         = 3;
    
    private boolean m_SpindleOn     = false;
    /**
     * The -1 start values make the first `updateSpindle` comparison see a change, so the first
     * pass always sends direction and speed.
     */
    private int     m_SpindleDir    = -1;
    private double  m_SpindleSpeed  = -1; // keeps track of the speed
    private boolean m_CoolantOn     = false;

    private volatile Thread     m_RealTimeThread;
    /**
     * Both are set by `setCycleTime`; `m_Factor` turns one cycle's step count into a velocity
     * value for the board.
     */
    private          int        m_CycleTimeInMilliSeconds = 100;
    private          double     m_Factor;
    /**
     * Set by `forceConfig` and on connect, and cleared in the loop only after `updateSpindle` has
     * read it. One pass therefore reconfigures motors and resends spindle, speed and coolant
     * commands.
     */
    private volatile boolean    m_ForceMotorReConfig = false;

    /**
     * The active link: null when shut down, otherwise `m_ToadReal` or the simulator, as chosen by
     * `setConnectionState`.
     */
    private ToadComm     m_ToadComm;
    private Toad4Simulator m_ToadSimu;
    private ToadComm     m_ToadReal;
    
    /**
     * The histogram spans `HISTOGRAM_SIZE` ms in 1000 buckets. `measurePerformance` resets it to
     * the current cycle time and clears the buckets whenever the cycle time changes.
     */
    public int HISTOGRAM_SIZE = 100;  // cycle time in ms covered by the histogram
    public static final int HISTOGRAM_BUCKETS = 1000;
    private int[]        m_Histogram = new int [HISTOGRAM_BUCKETS];
    
    /**
     * Shared by every command. Each sender must reset, append, pack, send, and then parse reply
     * fields in the order they were appended before any other command reuses them.
     */
    private volatile  ResponseParser     m_Parser   = new ResponseParser ();
    private volatile  CommandFormatter   m_Formatter= new CommandFormatter();

    private PluginMethods m_PluginMethods;

    private boolean    m_Compiling;
    /**
     * Position the board will reach once every sent move has run. `updateCut2` computes each move
     * against it, and `updateMotorState` resets it to the polled position whenever all enabled
     * queues are empty.
     */
    private int[]      m_PlannedMotorPosition;
    private int[]      m_NextPos;
    private volatile String             m_Version    = null;
    
    /**
     * Built once by `preformatCommands` in the constructor, so the status poll and the spindle and
     * coolant switching send fixed packets instead of using the formatter.
     */
    private volatile byte[]     m_StateInquiryCmd;
    private volatile int        m_StateInquiryResp;
    private volatile byte[]     m_SpindleForwardCmd;
    private volatile int        m_SpindleForwardResp;
    private volatile byte[]     m_SpindleReverseCmd;
    private volatile int        m_SpindleReverseResp;
    private volatile byte[]     m_SpindleOffCmd;
    private volatile int        m_SpindleOffResp;
    private volatile byte[]     m_CoolantOffCmd;
    private volatile int        m_CoolantOffResp;
    private volatile byte[]     m_CoolantOnCmd;
    private volatile int        m_CoolantOnResp;
    private          int        m_JogRespLen;
    private          byte[][]   m_JogCommand = new byte[4][];
    private MachiningState      m_PreviousState = null; 
    private boolean []			m_CurrentON = new boolean[4];
    /**
     * The state an axis returns to after a jog or homing, captured from `setMachiningState`'s
     * return value.
     */
    private MachiningState []	m_PrevMotorStates = new MachiningState[NUMBER_OF_MOTORS];

    private boolean m_AbortAll;
    /**
     * Jog parameters in board units, computed by `startJogging` on the caller's thread and sent
     * later by `sendStartJog` on the background thread.
     */
    private int [] m_JogLoSpeed  = new int[4];
    private int [] m_JogHiSpeed  = new int[4];
    private int [] m_JogAccel    = new int[4];
    private int [] m_JogPorch    = new int[4];
    private int [] m_JogCrawl    = new int[4];
    private int [] m_JogTimeout  = new int[4];
    /**
     * Handoff flags: callers set these and the background thread clears or consumes them in
     * `updateJogging` and `resetPosition`.
     */
    private boolean []m_JogOn          = new boolean[4];
    private boolean []m_SetPosition    = new boolean[4];
    private int     []m_NewPosition    = new int    [4];
    private double  []m_Temp2;

    /**
     * Recomputed on each status poll; these decide how long the loop waits and whether
     * `updateCut2` runs.
     */
    private volatile boolean        m_AllMotorQueuesFull;
    private volatile boolean        m_MachMotorRunning;
    private volatile boolean        m_MotorsRunning;
    private          int     [ ]    m_MotorPosition    = new int [NUMBER_OF_MOTORS];
    
    private          int     [ ]    m_QueueCapacity    = new int [NUMBER_OF_MOTORS];
    /**
     * Board-reported per-axis state: 1 reads as TIMEOUT, 2 as READY, and 3 or more as running. A
     * pending value of -1 means none; any other value overrides the board state in `getMotorState`
     * until the start command is sent.
     */
    private          int     [ ]    m_MotorState       = new int [NUMBER_OF_MOTORS];
    private          int     [ ]    m_PendingMotorState= new int [NUMBER_OF_MOTORS];
    private          int     [ ]    m_QueueSize        = new int [NUMBER_OF_MOTORS];
    private          int     [ ]    m_MotorCurrent     = new int [] {20, 20, 20, 20};
 	private          int     [ ]	m_DirPolarity      = new int [] {1,0,0,0};
 	private          int     [ ]	m_HomePolarity     = new int [] {1,0,1,0};
 	private          int     [ ]	m_MotorStepSize    = new int [] {1,1,1,1}; 
    private          int     [ ]	m_MotorDecayMode   = new int [] {0,0,0,0};
    
    public   MachState          m_MachState;
    /**
     * Per-axis software state machine, advanced by `updateJogging` and guarded by
     * `setMachiningState`.
     */
    private  MachiningState[]   m_MotorMachiningState 		 = new MachiningState[NUMBER_OF_MOTORS];
	/**
	 * `T0` is the time of the previous loop pass; 0 means no pass has been timed yet.
	 */
	private long T0;
	private long m_Average;
	private long m_Maximum;
	private boolean m_PairXA;
    
    /**
     * Software buffer of absolute target positions. `queueMove` keeps it at 16 entries at most,
     * and `updateCut2` drains it one entry per pass.
     */
    private          Queue<int[]> m_MoveQueue    = new ArrayDeque<>(1);
    private volatile boolean      m_AllMotorsAreReady;
    private volatile boolean      m_AllQueuesAreEmpty;
    /**
     * Per-axis step count and velocity of the last cut; a disabled axis keeps its old values but
     * is not sent.
     */
    private int[] move = new int[4];
    private int[] velo = new int[4];
    int[] oldSize = {12345, 12345, 12345, 12345};
    boolean m_FirstTime = true;

    /**
     * Blocks while 16 targets are waiting. `wait` releases the monitor so the background thread
     * can drain the queue, and its `notifyAll` in `updateCut2` wakes this caller to retry. The
     * array is stored, not copied.
     */
    @Override
    public synchronized void queueMove(int[] nextPosArg) throws Exception
    {
    	// Throws `IllegalArgumentException` unless connected or simulating.
    	if (m_ConnectionState != ConnectionState.CONNECTED && 
    		m_ConnectionState != ConnectionState.SIMULATION) 
           throwNotConnected(); 
    	
    	while (true)
    	{
    		try 
    		{   
					 if (m_MoveQueue.size() >= 16) wait();
					 else
					if (m_MoveQueue.add(nextPosArg))
					{
					    // trigger background thread and check current queue size
						m_AllMotorsAreReady=false;
						// Wakes the background thread if it is waiting, so the move goes out
						// without waiting out a full cycle.
						notifyAll();
						break;
					}
			}catch (IllegalStateException e) { wait(); }
    	}
    }
    
    
    @Override
    public MotorState getMotorState(int i)
    {
		// Order of checks: offline first, then homing, then a pending state, then the board state.
		// Right after `startJogging` the pending value 16 makes the axis read BUSY even before the
		// board confirms.
		if (m_ConnectionState != ConnectionState.CONNECTED && 
	    	m_ConnectionState != ConnectionState.SIMULATION)
	         return MotorState.OFFLINE; 
		if (isHoming(i)) return MotorController.MotorState.HOMING;
		int i2 = m_PendingMotorState[i] >= 0 ? m_PendingMotorState[i] : m_MotorState[i];
		if (i2 == 1) return MotorController.MotorState.TIMEOUT;
		if (i2 == 2) return MotorController.MotorState.READY;
		return MotorController.MotorState.BUSY;
	}

	@Override
	public double getVelocityFactor() { return m_NCOSize/m_NCOFreq; }

	public int getMachTimeInMillis()  { return m_MachiningTime; }
	
    @Override
    public int [] getMotorPosition()
    {
    	// Returns a copy so callers cannot overwrite the positions the background thread polls
    	// into.
    	int[] copy = new int [m_MotorPosition.length];
    	System.arraycopy (m_MotorPosition, 0, copy, 0, m_MotorPosition.length);
		return copy;
	}
	
    /**
     * Refreshes a running jog on the board with a period of two cycles in ticks. For 100 ms that
     * is 2 * 100 * 11718.75 / 1000 = 2343.75, truncated to 2343.
     */
    private void sendKeepJogging(int axis) throws Exception
    {
		m_Formatter.reset();
    	// keep jogging command: cycletime should be doubled 
		int cycleTicks = (int)(2 * m_CycleTimeInMilliSeconds * m_NCOFreq/1000.0);
		// Narrowing to `short` keeps the low 16 bits signed. A 3000 ms cycle gives 70312, which
		// becomes 4776.
		cycleTicks = (short)cycleTicks;
    	m_Formatter.appendJogControl (axis, cycleTicks);
    	if (axis == 0 && m_PairXA)
        	m_Formatter.appendJogControl (3, cycleTicks); 
    	m_Formatter.pack();
	    sendCommand(m_Formatter.getBuffer(), 
		   	     m_Formatter.getLength(), 
		   	     m_Parser.getBuffer (), 
		   	     m_Formatter.getRespLength(),
		   	     null);
    }    
    
    /**
     * Runs each pass while homing. Once the board reports a state below 3, homing is over: state 2
     * also queues a position reset to 0 for the next pass, while any other finished state such as
     * 1 keeps the old position. In both cases the previous machining state is restored.
     */
    private void updateHoming(int axis)
    {
    	if (m_MotorState[axis] < 3)
    	{
    		if (m_MotorState[axis] == 2)  setPosition (axis, 0);
    		// restore motor state 
    		setMachiningState (axis, m_PrevMotorStates[axis]);
    	}    
    }
    
    /**
     * The per-axis parameter under `Integer.MIN_VALUE` is the current mode that `configureMotor`
     * switches on. Modes 0 and 1 keep current on permanently, so nothing is sent. Otherwise the
     * first call sends a forced-on configuration, and the method returns whether current was
     * already on.
     */
    private boolean currentON(int axis) throws Exception
      /* upon startJogging, startHoming */
    {
    	if (m_MachState.getParamInt(Integer.MIN_VALUE,axis) <= 1) { 
    		   return true; 
    	}
    	boolean x = m_CurrentON[axis];
    	if (x == false)
    	{
    		m_CurrentON[axis] = true;
    		configureMotor(axis,true,-1);
    	    if (m_PairXA && axis==0) configureMotor(3,true,-1);
    	}
    	return x;
    }
    
    private void currentOFF() throws Exception
      /* upon stopping or pausing */
    {
    	// In manual jog mode current is dropped for every idle axis, whatever its mode.
    	boolean usbLock = m_MachState.getParamInt (MachParam.JOG_MODE) == MachParam.JogModeManual;
        
        for (int axis=0;axis<4;axis++)
    	{
    		MachiningState x = getMachiningState(axis);
    		// Only stopped or paused axes are switched off, and only once: `m_CurrentON` stops
    		// repeated commands on later passes.
    		if ((m_MachState.getParamInt(Integer.MIN_VALUE,axis) > 1 || usbLock) && (
    			x == MachiningState.STOPPED  ||
    			x == MachiningState.PAUSED)) {
	    		if (m_CurrentON[axis]) {
	    		   m_CurrentON[axis] = false;
		    	   configureMotor (axis,false,-1);
	    		   if (m_PairXA && axis==0) configureMotor (3,false,-1);
	    		}
    		}
    	}
    }
    
    /**
     * Turns the START_* requests made by caller threads into board commands, so every jog and
     * homing packet is sent from the background thread.
     */
    private void updateJogging() throws Exception
      /* jogging and initiate homing */
    {
    	int jog_mode = m_MachState.getParamInt (MachParam.JOG_MODE);
        // When `keep_on` is false, each pass sends `sendKeepJogging` for jogging axes.
        boolean keep_on = jog_mode <= MachParam.JogModeX1 && jog_mode >= MachParam.JogModeX1000;

        for (int axis=0;axis<4;axis++)
    	{
    		switch (getMachiningState(axis))
    		{
    			
    		// Only ensures motor current; no run command is sent from here.
    		case START_RUNNING:
                       currentON (axis);
    				   break;
    		case START_HOMING: currentON (axis);
    				   sendStartHoming(axis);
    				   setMachiningState(axis, MachiningState.HOMING);
    			       break;
    		case START_JOG_FWD: 
    				   currentON (axis);
    				   if (keep_on == false)
    				   	     sendKeepJogging (axis);
    	      		    
    				   // If the board rejects the jog (a nonzero reply byte), the state stays
    				   // START_JOG_* and the next pass tries again.
    				   if (sendStartJog(axis,true))
    					 setMachiningState(axis, MachiningState.JOGGING_FWD);
    				   break;
    		case START_JOG_REV: 
    				   currentON (axis);
    				   if (keep_on == false)
    		 		       sendKeepJogging (axis);
    				   if (sendStartJog(axis,false))
					     setMachiningState(axis, MachiningState.JOGGING_REV);
    				   break;  
    		case JOGGING_FWD:
    		case JOGGING_REV:
    				   if (keep_on == false)
    		 		      sendKeepJogging (axis);
                       // `stopJogging` only clears `m_JogOn`; the state change to STOP_JOGGING
                       // happens here on the background thread.
                       if (m_JogOn[axis] == false)
                    	  setMachiningState (axis, MachiningState.STOP_JOGGING);
    			       break;
    		case STOP_JOGGING: 
    				   // Waits until the board reports the axis no longer running (below 3) before
    				   // restoring the previous state. `startJogging` blocks on this STOP_JOGGING
    				   // state.
    				   if (m_MotorState[axis] < 3)
    			          setMachiningState (axis, m_PrevMotorStates[axis]);
    				   break;
    		case HOMING: updateHoming(axis);
    			       break;  
    		default:
    			       break;
    		}
    		
    	}
    	
    	
    }
    
    /**
     * Set on every pass while the probe is armed. `getProbePosition` hands it out once and clears
     * it, so the next call returns null until another pass refills it.
     */
    private int[] m_ProbePos;

    @Override
	public int []getProbePosition()
	{
		int []result = m_ProbePos;
		m_ProbePos = null;
		return result;
	}
    
    /**
     * `t` is in seconds. For example, 0.1 gives 100 ms and a factor of 5.592 / 0.1 = 55.92.
     */
    public synchronized void setCycleTime(double t)
    {
        m_CycleTimeInMilliSeconds = (int)(t * 1e3);
        m_Factor                  = getVelocityFactor()/t;
    }

	/**
	 * Asks for all four probe positions in one packet. The reply holds an error code and a
	 * four-byte position per axis, read in the order requested.
	 */
	private void checkProbe() throws Exception
	{
		if (m_ProbeArmed) { 
		    // request probe contact position
			m_Formatter.reset();
			for (int i=0;i<4;i++)
			   m_Formatter.appendGetProbePos(i);
			m_Formatter.pack();
			sendCommand(m_Formatter.getBuffer(), m_Formatter.getLength(),
						m_Parser.getBuffer (),   m_Formatter.getRespLength(),
						null);
			// The array has six slots, but only the first four are filled, and only for enabled
			// axes. Disabled axes stay 0, and their replies are parsed but dropped.
			int[] probePos = new int[6];
			for (int i=0;i<4;i++)
			{
			   m_Parser.parseErrCode(); 
			   int pos = m_Parser.parseQuadByte();  
			   if (m_MachState.isAxisEnabled (i)) probePos[i] = pos;
			}
			m_ProbePos = probePos;
	    }
			        
	}
	
	/**
	 * Never returns. Because the method is synchronized, the monitor is free only inside `wait`;
	 * that is when callers' requests get in.
	 */
	private synchronized void backgroundRun2()
	{
		while (true)
			try {
				
				 if (checkConnectionStatus ())
				 {
					// Version is fetched once per connection, since connecting clears it.
					if (m_Version == null) updateVersionString();
					if (m_AbortAll) doAbortAll();
				
					// Reconfiguration runs before the status poll. The flag is cleared only after
					// `updateSpindle` has also reacted to it.
					if (m_ForceMotorReConfig) configureMotors(-1, true);
						
					updateMotorState(); 
					updateSpindle(); 
					
					m_ForceMotorReConfig = false;
					
					// Position resets run before `updateJogging`, so a reset queued by
					// `updateHoming` goes out on the next pass.
					resetPosition ();
					updateJogging (); 
					
					// read probe positions while the probe is armed
					checkProbe();

					// do not update cut position when queue full
					if (! m_AllMotorQueuesFull) updateCut2(); 
					
					currentOFF ();
                    measurePerformance ();
                 }					
				// Waits half a cycle when nothing is running or every queue is full, and 5 ms
				// while motors run, so new moves are fed quickly.
				if (m_AllMotorQueuesFull || !m_MotorsRunning) 
					 wait(m_CycleTimeInMilliSeconds/2);
				else wait(5);
			}
		    catch (Exception e)
			{
		    	// Any failure in a pass marks the device as not responding. The loop then only
		    	// waits, because `checkConnectionStatus` is false until `setConnectionState`
		    	// reconnects.
		    	e.printStackTrace();
		    	try{ 
		    		// set failure state
		    		m_ConnectionState = ConnectionState.DEVICE_NOT_RESPONDING;
		    		// The sleep runs inside the synchronized method, so callers stay blocked for
		    		// this second.
		    		Thread.sleep(1000); 
		    	}catch (Exception e2){ e2.printStackTrace(); }
		    }
	}

	/**
	 * Any change to a watched parameter calls `forceConfig`, which rereads the cycle time and
	 * requests a full reconfiguration on the next pass.
	 */
	private void addDependencies()
	{
		// if any of the dependent parameters changes, then 
		// motors are re-configured
		Observer update = observable -> forceConfig();
		for (int i=0; i<NUMBER_OF_MOTORS; i++)
		{
			int axis = i;
			MachState ms = m_MachState;
			ms.getVariable(MachParam.CYCLE_TIME).addObserver(update);
			ms.getVariable(MachParam.MOTOR_STEP_RATIO_OFFSET, axis).addObserver(update);
			ms.getVariable(MachParam.JOG_ACCELERATION_OFFSET, axis).addObserver(update);
			ms.getVariable(MachParam.JOG_HI_VELOCITY_OFFSET, axis).addObserver(update);
			ms.getVariable(MachParam.JOG_LO_VELOCITY_OFFSET, axis).addObserver(update);
			ms.getVariable(MachParam.JOG_LO_VELOCITY_OFFSET, axis).addObserver(update);
			ms.getVariable(MachParam.JOG_HI_VELOCITY_OFFSET, axis).addObserver(update);
			ms.getVariable(MachParam.JOG_MIN_CRAWL_OFFSET, axis).addObserver(update);
			ms.getVariable(MachParam.JOG_LO_VELOCITY_OFFSET, axis).addObserver(update);
			ms.getVariable(MachParam.JOG_MODE).addObserver(update);
			ms.getVariable(MachParam.MOTOR_LIMIT_ENABLED_OFFSET, axis).addObserver(update);
			ms.getVariable(MachParam.MOTOR_LIMIT_MIN_OFFSET, axis).addObserver(update);
			ms.getVariable(MachParam.MOTOR_LIMIT_MAX_OFFSET, axis).addObserver(update);
			ms.getVariable(MachParam.MOTOR_HOME_POLARITY_OFFSET, axis).addObserver(update);
			ms.getVariable(MachParam.MOTOR_DIR_POLARITY_OFFSET, axis).addObserver(update);
			ms.getVariable(Integer.MIN_VALUE, axis).addObserver(update);
		}
		
	}
	
     
	/**
	 * `tempSize` only sizes `m_Temp2`. The controller starts in SHUTDOWN with no link; the
	 * background thread is started last, after the prebuilt packets and state arrays are ready.
	 */
	public Toad4MotorController (int tempSize, ToadComm realComm, MachState machState, PluginMethods pl)
	{
		m_PluginMethods = pl;
		m_MachState = machState;
		setCycleTime (machState.getParamDouble(MachParam.CYCLE_TIME));

		m_ToadComm = null;
    	m_ToadReal = realComm;
		m_ToadSimu = new Toad4Simulator ();
		
		addDependencies ();
		
		preformatCommands();
		for (int i=0; i<NUMBER_OF_MOTORS; i++)
		{
			int x = i;
			// -1 marks no pending state, so `getMotorState` falls back to the board state.
			m_PendingMotorState [x] = -1;    // no pending state
			m_MotorMachiningState [x] = MachiningState.STOPPED;
		}

		m_NextPos            = new int[NUMBER_OF_MOTORS]; 
		m_PlannedMotorPosition = new int[NUMBER_OF_MOTORS];
		m_Temp2              = new double[tempSize];
		// Runs at maximum priority so pass timing stays close to the cycle time.
		m_RealTimeThread     = new Thread (new Runnable () { @Override public void run ()  { backgroundRun2();	} }, "MotorController2");
		m_RealTimeThread.setPriority(Thread.MAX_PRIORITY);
		m_RealTimeThread.setUncaughtExceptionHandler((t, e) -> { 
			System.err.println ("class MotorControllerNew: uncaught exception");
			e.printStackTrace();
		});
		m_RealTimeThread.start();
	}

	@Override
	public ConnectionState getConnectionState() { return m_ConnectionState; }
	
	/**
	 * Only SHUTDOWN, SIMULATION and CONNECTED may be requested. Requesting the state already
	 * reached does nothing; any other request closes the current link and then opens the new one.
	 */
	@Override
	synchronized 
	public void setConnectionState(ConnectionState connectionState)
	{
		if (ConnectionState.SHUTDOWN   != connectionState &&
		    ConnectionState.SIMULATION != connectionState &&
		    ConnectionState.CONNECTED  != connectionState)
		{
			throw new IllegalArgumentException ("Bad request "+connectionState);
		}
		
		m_TargetStatus = connectionState;
		
		if (m_TargetStatus != m_ConnectionState)
		{
			// The simulator is stopped on every change of state, even when it was not the active
			// link.
			if (m_ToadComm != null && m_ToadComm.isConnected())
			{
				m_ToadComm.closeConnection();
				m_ToadSimu.stop();
				m_Version = null;
			}
			
			m_ToadComm = null;
			
			if (m_TargetStatus == ConnectionState.SHUTDOWN)
				m_ConnectionState = ConnectionState.SHUTDOWN;
			
			if (m_TargetStatus == ConnectionState.CONNECTED) {
				m_ToadComm = m_ToadReal;
			}
			
			if (m_TargetStatus == ConnectionState.SIMULATION) {
				m_ToadSimu.start();
				m_ToadComm = m_ToadSimu;
			}
			
			if (m_ToadComm != null)
			{
				try 
				{
				    // Open device connection
					String portName = m_MachState.getParamString (MachParam.COM_PORT_NAME);
					// A real connection needs a non-empty port name, otherwise the state becomes
					// NO_PORT_SPECIFIED. The simulator is opened with whatever name is set.
					if (m_TargetStatus == ConnectionState.SIMULATION || 
							portName != null && !portName.isEmpty())
					{
						m_ToadComm.openConnection (portName);
						// For example, after DEVICE_NOT_RESPONDING a new CONNECTED request differs
						// from the current state, so it reopens the port and forces a full
						// reconfiguration.
						m_ConnectionState = m_TargetStatus;
						// re-write all motor commands (ie. current settings)
						m_ForceMotorReConfig = true;
						// to retrieve the version again
						m_Version = null;
					} else m_ConnectionState = ConnectionState.NO_PORT_SPECIFIED;	   	        
				} 
				catch (ToadComm.DeviceBusyException e)
				{ 
					m_ConnectionState = ConnectionState.DEVICE_BUSY; 
				}
				catch (ToadComm.AccessDeniedException e)
				{ 
					m_ConnectionState = ConnectionState.ACCESS_DENIED; 
				}
				catch (ToadComm.DeviceNotFound e)
				{ 
					m_ConnectionState = ConnectionState.DEVICE_NOT_FOUND;
				}
				catch (IOException e)
				{ 
					m_ConnectionState = ConnectionState.DEVICE_NOT_RESPONDING; 
				}
				catch (Exception e)
				{ 
					m_ConnectionState = ConnectionState.DEVICE_NOT_RESPONDING;
				}
			
				if (m_ConnectionState != m_TargetStatus) {
				}
			}
		}  
	}
	

	/**
	 * Last position read from the board, or the value just written by a position reset.
	 */
	public int getPosition(int axis)
	{
		ASSERT (axis >= 0 && axis < NUMBER_OF_MOTORS);
		return m_MotorPosition[axis];
	}
	
	@Override
	synchronized 
	public boolean startJogging(int axis, boolean positiveDirection) throws Exception
	{
		ASSERT (axis >= 0 && axis < NUMBER_OF_MOTORS);
		MachiningState newState = null;
		
		// wait till not busy stopping
		while (MachiningState.STOP_JOGGING ==
		      (newState =  getMachiningState(axis)))
		{
			wait(100);
		}
		
		// Jogging again in the current direction returns at once. Asking for the opposite
		// direction reaches `setMachiningState`, which throws because the axis is busy.
		if (  positiveDirection && 
			( newState == MachiningState.JOGGING_FWD ||
			  newState == MachiningState.START_JOG_FWD) ) return true;

		if (! positiveDirection && 
			( newState == MachiningState.JOGGING_REV ||
			  newState == MachiningState.START_JOG_REV) ) return true;
		
		// Despite its name, `nmPerPulse` is the step ratio: it multiplies every distance, speed
		// and acceleration into steps. The porch value is narrowed to 16 bits.
		double nmPerPulse  = m_MachState.getParamDouble(MachParam.MOTOR_STEP_RATIO_OFFSET, axis);
		double nmPerJogPorch = (short) (nmPerPulse * m_MachState.getParamDouble(MachParam.JOG_MIN_CRAWL_OFFSET,axis));
		double nmPerJogCrawl = nmPerPulse * m_MachState.getParamDouble(MachParam.JOG_CRAWL_OFFSET,axis);
		
		// Speeds are scaled by 65536 / 11718.75; acceleration is scaled by the square of that
		// ratio, divided by 4.
		double slowTicks = nmPerPulse * m_MachState.getParamDouble (MachParam.JOG_LO_VELOCITY_OFFSET, axis) * m_NCOSize/m_NCOFreq; 
		double fastTicks = nmPerPulse * m_MachState.getParamDouble (MachParam.JOG_HI_VELOCITY_OFFSET,axis) * m_NCOSize/m_NCOFreq;
		double accelTicks= nmPerPulse * m_MachState.getParamDouble (MachParam.JOG_ACCELERATION_OFFSET,axis) * m_NCOSize * m_NCOSize/(4 * m_NCOFreq * m_NCOFreq);
		
		double limitTicks = Integer.MAX_VALUE;
		double timeoutTicks = 0;
		double accelDistTicks = 0;
		
		// Without limits the available distance is `Integer.MAX_VALUE` and the acceleration
		// distance 0, so the timeout becomes that distance minus porch and crawl.
		if (m_MachState.getParamBoolean (MachParam.MOTOR_LIMIT_ENABLED_OFFSET,axis))
		{ 
		   if (positiveDirection) limitTicks = nmPerPulse * m_MachState.getParamDouble(MachParam.MOTOR_LIMIT_MAX_OFFSET, axis) - m_MotorPosition [axis];
		   else                   limitTicks = m_MotorPosition [axis] - (nmPerPulse * m_MachState.getParamDouble(MachParam.MOTOR_LIMIT_MIN_OFFSET, axis));
		   // The distance to the soft limit is in steps; zero or less means the axis is already at
		   // or past it.
		   if (limitTicks <= 0) throw new IllegalArgumentException ("Axis already at limit");
		   
		   // Distance to go from the low to the high speed: (hi² − lo²) / (2a) × ratio. With ratio
		   // 100, hi 10, lo 1 and a 50, that is 99 / 100 × 100 = 99 steps.
		   if (m_MachState.getParamDouble (MachParam.JOG_ACCELERATION_OFFSET,axis) > 0)
		       accelDistTicks = (sqr(m_MachState.getParamDouble (MachParam.JOG_HI_VELOCITY_OFFSET,axis)) -
		    		             sqr(m_MachState.getParamDouble (MachParam.JOG_LO_VELOCITY_OFFSET,  axis))) / 
		    		             (2 * m_MachState.getParamDouble (MachParam.JOG_ACCELERATION_OFFSET,axis)) * nmPerPulse;
		}
		
		// remaining distance after porch and crawl
		limitTicks = limitTicks - nmPerJogPorch - nmPerJogCrawl;
		
		// Negative remaining distance shrinks the crawl. If the crawl also falls to zero or below,
		// that leftover becomes the porch and the crawl is 0.
		if (limitTicks < 0) { // slow limit distance
			  nmPerJogCrawl += limitTicks;               // reduce crawl distance 
			  timeoutTicks = 0;
			if (nmPerJogCrawl <= 0) {
			   nmPerJogPorch = nmPerJogCrawl;
			   nmPerJogCrawl = 0;
			}
		}
		else
		if (limitTicks > 2 * accelDistTicks) { 
				// add fast distance. there is enough distance 
				timeoutTicks = limitTicks - accelDistTicks;
		}
		else {  // distance between limitTicks and (2 * accelDistTicks)
			 	// Too short to reach full speed: the remaining distance is added to the crawl and
			 	// there is no fast phase.
			 	nmPerJogCrawl += limitTicks;
			 	timeoutTicks = 0;
		}
		
		if (timeoutTicks < 0 || timeoutTicks > Integer.MAX_VALUE)
			throw new IllegalArgumentException("Jog limit calculation failure");

        // Checks that one cycle at high speed, in steps, fits in 1..65535. For example, 10 × 100 /
        // 1000 × 100 gives 100.
        limitTicks = (int)(m_MachState.getParamDouble (MachParam.JOG_HI_VELOCITY_OFFSET, axis) * m_CycleTimeInMilliSeconds / 1000 * nmPerPulse);
        if (limitTicks < 1 || limitTicks > 65535)
			throw new IllegalArgumentException("Jog value calculation failure");
        
        m_JogCrawl [axis]  = (int) (nmPerJogCrawl);
        m_JogLoSpeed [axis]= (int) (slowTicks);
        m_JogHiSpeed [axis]= (int) (fastTicks);
        m_JogAccel   [axis]= (int) (accelTicks);
        m_JogTimeout [axis]= (int) (timeoutTicks);
        m_JogPorch   [axis]= (int) (nmPerJogPorch);

        // Can throw if the axis is busy with something else. The returned old state is stored so
        // the jog can return to it.
        m_PrevMotorStates [axis] = setMachiningState (axis, positiveDirection ? 
        		                                    MachiningState.START_JOG_FWD :
        									        MachiningState.START_JOG_REV); 
		m_JogOn [axis] = true;
		// 16 is shown as BUSY by `getMotorState` until `sendStartJog` copies it into the board
		// state.
		m_PendingMotorState [axis] = 16; // jog on
		return true;
	}

	@Override
	synchronized 
	public void stopJogging(int axis) throws Exception
	{
		ASSERT (axis >= 0 && axis < NUMBER_OF_MOTORS);
		// Only clears the flag; the background thread moves the axis to STOP_JOGGING on its next
		// pass.
		m_JogOn [axis] = false;
	}

	@Override
	synchronized 
	public void startHoming (int axis, int dir)
	{
		ASSERT (axis >= 0 && axis < NUMBER_OF_MOTORS);
		// The homing packet is sent later by `updateJogging`; `setMachiningState` throws here if
		// the axis is busy.
		m_PrevMotorStates [axis] = setMachiningState (axis, MachiningState.START_HOMING);
		m_PendingMotorState [axis] = 16;
	}
	
	/**
	 * Unlike `startHoming`, this does not save the previous state, so `updateHoming` later
	 * restores whatever an earlier jog or homing stored.
	 */
	synchronized 
	public void startHoming2 (int axis)
	{
		m_PendingMotorState [axis] = 16;
		setMachiningState (axis, MachiningState.START_HOMING);
	}
	
	@Override
	synchronized 
	public void setPosition(int axis, int position)
	{
		if (m_ConnectionState != ConnectionState.SIMULATION && 
			m_ConnectionState != ConnectionState.CONNECTED)
			throw new IllegalArgumentException ("Motor controller not connected");
		
		// Deferred: `resetPosition` sends it on the next pass and then updates the local position.
		m_SetPosition [axis] = true;
		m_NewPosition [axis] = position;
	}
	
	@Override
	synchronized 
	public void abortAll()
	{
		if (m_ConnectionState != ConnectionState.SIMULATION && 
			m_ConnectionState != ConnectionState.CONNECTED)
			throw new IllegalArgumentException ("Motor controller not connected");
		
		// Deferred to `doAbortAll` on the background thread.
		m_AbortAll = true;
	}
	
	/**
	 * Returns the live array, which the background thread keeps updating.
	 */
	public int [] getHistogram() { return m_Histogram; }
	public void resetHistogram ()   { 
		for (int i=0; i<m_Histogram.length; i++) m_Histogram[i] = 0;
		m_Average = 0;
		m_Maximum = 0;
	}

	@Override
	public void armProbe(boolean on) { 
		// Sent by `updateSpindle` when it differs from the last state sent.
		m_ArmProbe = on;
	}

	@Override
	public String getVersion() { return m_Version; }
	
	/**
	 * Rereads the cycle time so `m_Factor` follows the CYCLE_TIME parameter. Blocks until the
	 * background thread is waiting.
	 */
	public synchronized void forceConfig () {
		   setCycleTime (m_MachState.getParamDouble(MachParam.CYCLE_TIME));
		   m_ForceMotorReConfig     = true;
	}
	
    /**
     * Builds fixed packets once. The status inquiry asks each motor for queue state and then
     * position, the order in which `updateMotorState` parses the reply.
     */
    private void preformatCommands()
    {
        CommandFormatter f = new CommandFormatter();
        f.reset ();
        // motor status and position inquiry
        for (int i=0;i<NUMBER_OF_MOTORS;i++)
        {
        	f.appendGetQueueState(i);
            m_StateInquiryResp  += Commands.m_CommandResp[10];
        	f.appendGetPos(i);
        	m_StateInquiryResp  += Commands.m_CommandResp[16];
        }
        f.pack();
        m_StateInquiryCmd  = f.getBytes();
        // The formatter's own reply length replaces the sum built up in the loop.
        m_StateInquiryResp = f.getRespLength();

   	    for (int i=0; i<4; i++)
   	    {
	        f.reset ();
	        f.appendJogControl (i, 25);
	        f.pack ();
           	m_JogRespLen      = f.getRespLength();
        	m_JogCommand [i]    = f.getBytes();
        }
        
        f.reset ();
        // The opposite spindle output is cleared ahead of the one being set, within the same
        // packet.
        f.appendSetOutput (SPINDLE_REVERSE_OUTPUT,0);
        f.appendSetOutput (SPINDLE_FORWARD_OUTPUT,1);
        f.pack ();
        m_SpindleForwardCmd  = f.getBytes(); 
        m_SpindleForwardResp = f.getRespLength();
        
        f.reset ();
        f.appendSetOutput (SPINDLE_FORWARD_OUTPUT,0);
        f.appendSetOutput (SPINDLE_REVERSE_OUTPUT,1);
        f.pack ();
        m_SpindleReverseCmd  = f.getBytes();  
        m_SpindleReverseResp = f.getRespLength();
        
        f.reset ();
        f.appendSetOutput (SPINDLE_FORWARD_OUTPUT,0);
        f.appendSetOutput (SPINDLE_REVERSE_OUTPUT,0);
        f.pack ();
        m_SpindleOffCmd  = f.getBytes();
        m_SpindleOffResp = f.getRespLength();
        
        f.reset ();
        f.appendSetOutput (COOLANT_OUTPUT,0);
        f.pack ();
        m_CoolantOffCmd  = f.getBytes();
        m_CoolantOffResp = f.getRespLength();
        
        f.reset ();
        f.appendSetOutput (COOLANT_OUTPUT,1);
        f.pack ();
        m_CoolantOnCmd   = f.getBytes();
        m_CoolantOnResp  = f.getRespLength();
    }

	/**
	 * Returns the state it replaces, which callers keep in `m_PrevMotorStates`. Redirecting a busy
	 * axis throws, for example JOGGING_FWD to START_JOG_REV gives "Motor busy with: JOGGING_FWD".
	 */
	private synchronized MachiningState setMachiningState (int axis, MachiningState newState)
	{
		ASSERT (axis >= 0 && axis < NUMBER_OF_MOTORS);
		if (m_ConnectionState != ConnectionState.CONNECTED && 
			m_ConnectionState != ConnectionState.SIMULATION)
			    throw new IllegalArgumentException ("Motor controller not connected");
		MachiningState x = getMachiningState (axis);
		// Setting the same state again is a no-op. A jog or homing starts only from STOPPED, PAUSED
		// or TEST_START, so a busy axis cannot be redirected; the steps that follow on from it pass.
		if (x == newState) return x;
		
		if (x != MachiningState.STOPPED &&
			x != MachiningState.PAUSED &&
			x != MachiningState.TEST_START &&
			(newState == MachiningState.START_HOMING ||
			 newState == MachiningState.START_JOG_FWD ||
			 newState == MachiningState.START_JOG_REV))
					throw new IllegalArgumentException ("Motor busy with: "+x);
		
		m_MotorMachiningState [axis] = newState;
		return x;
	}
	
	private MachiningState getMachiningState (int axis)
	{
		return m_MotorMachiningState [axis];
	}
	
	/**
	 * Makes the parser read the `count` bytes just received, starting from the beginning.
	 */
	private void parse(int count) throws Exception 
	{
		m_Parser.reset(count);
	}

    /**
     * `minSize` is the expected reply length passed to `read`. When not connected it returns
     * without parsing, so the parser keeps the previous reply. When the link is null or closed,
     * `parse(0)` runs on an empty reply.
     */
    private void sendCommand(byte[] msg, int length, byte[] result, int minSize, Object unused) throws Exception
    {
    	int    count = 0;
    	int    retry = 3;
    	// Up to three tries, and only checksum errors and timeouts are retried. Once all tries
    	// fail, an IOException is thrown instead of parsing.
    	while (retry-->0)
    	{
    		try {
    			  if (m_ConnectionState != ConnectionState.CONNECTED && 
    				  m_ConnectionState != ConnectionState.SIMULATION)
    				  {System.err.println("Send aborted, motor controller not connected");
    				  return;}
    			  
    			  if (m_ToadComm != null && m_ToadComm.isConnected()) 
    			  {
    			    m_ToadComm.write(msg, length);
                    count = m_ToadComm.read(result,minSize);
    			  }
    			  parse(count);
    			  return;
    			}
    			catch (ResponseParser.ChecksumErrorException e) 
    			{ 
    				  m_ToadComm.flush();
    				  System.err.println ("Checksum error, retrying "); 
                      Thread.sleep (500);
    			}
    			catch (ToadComm.TimeoutException e) 
    			{
    					  m_ToadComm.flush ();
    					  System.err.println ("Communication timeout, retrying "); 
                          Thread.sleep (500);
    			}
    	}
    	throw new IOException ("Communication failed after retries");
	}

    /**
     * For a paired axis 3 the parameters come from axis 0, but the packet still addresses axis 3
     * through `axis1`.
     */
    private synchronized void configureMotor (int axis, boolean forceOn, int except) throws Exception
    {
       int axis1 = axis;
       if (m_PairXA && axis == 3) axis = 0;
       
       boolean enable;
	   boolean direction; 
       m_Formatter.reset();
       int jogWhenRemoteEnableOrNot = m_MachState.getParamInt(Integer.MIN_VALUE, axis);
       int lowBit = m_MachState.getParamInt(MachParam.MOTOR_DIR_POLARITY_OFFSET, axis) != 0 ? 1 : 0;
       int highBit= m_MachState.getParamInt(MachParam.MOTOR_HOME_POLARITY_OFFSET, axis) != 0 ? 1 : 0;
       // Mode table: 0 enables current with the direction flag clear; 1 enables it with the flag
       // set. Mode 2 enables it, setting the flag only when forced on. Mode 3 disables it unless
       // forced on.
       switch (jogWhenRemoteEnableOrNot) {
       case 0 :
       			enable = true;
       			direction = false;
       			  break;
       case 1 :
		        enable = true;
                direction = true;
                  break;   
       case 2 :
       			if (forceOn) {
       				enable = true;
       				direction = true;
       				break;
       			}
       			enable = true; 
       			direction = false;
       			break;
       
       case 3 :
       			if (forceOn) {
       				enable = true;
       				direction = true;
       				break;
       			}
       	        enable = false; 
   			    direction = false;
   			    break;    
   			  
       default : throw new IllegalArgumentException ("Bad MOTOR_CURRENT_MODE "+jogWhenRemoteEnableOrNot); 
       }
       // In manual jog mode current is off unless forced on.
       if (forceOn==false && m_MachState.getParamInt(MachParam.JOG_MODE)==MachParam.JogModeManual) enable = false;

       m_Formatter.appendGo (axis1);
       // With `except` negative the enable bit follows the axis-enabled setting; otherwise only
       // the axis equal to `except` gets 1.
       int val = except < 0 ? (m_MachState.isAxisEnabled (axis) ? 1 : 0) : (axis==except ? 1 : 0);
       m_Formatter.appendMode (axis1, val, enable, direction, lowBit, highBit);
   	   m_Formatter.pack ();
   	   sendCommand(m_Formatter.getBuffer(), 
   			     m_Formatter.getLength(), 
   			     m_Parser.getBuffer (), 
   			     m_Formatter.getRespLength(),
   			     null);
   	   m_Parser.parseErrCode();
    }

    /**
     * Marks every axis's current as `forceOn` before sending. A failure is only logged, and the
     * axes after the failed one are not configured.
     */
    private void configureMotors (int except, boolean forceOn) throws Exception
    {
    	try {
	    	for (int axis=0; axis < NUMBER_OF_MOTORS; axis++)
	    	{
	    	   m_CurrentON [axis]=forceOn;
    		   configureMotor (axis,forceOn,except);
	        }
    	    
    	}	 catch (Throwable e) {e.printStackTrace();}
    }
    
    private synchronized void doAbortAll () 
    {
       // Pending moves are dropped before the board queues are aborted.
       m_MoveQueue.clear(); 	
       for (int i=0; i<NUMBER_OF_MOTORS; i++) 
       {
          // The state is forced to STOPPED before the abort.
          setMachiningState(i, MachiningState.STOPPED);
          // Each axis is aborted separately, so one failed send does not skip the rest.
          try {
        	  m_Formatter.reset ();
        	  m_Formatter.appendAbort(i);
        	  m_Formatter.pack ();
        	  sendCommand(m_Formatter.getBuffer(), 
   			     m_Formatter.getLength(), 
   			     m_Parser.getBuffer (), 
   			     m_Formatter.getRespLength(), 
   			     null);
   			  m_Parser.parseErrCode();
          } catch(Exception x) {x.printStackTrace();}
       }
       m_AbortAll = false;
       // Requests reconfiguration on the next pass.
       forceConfig();  // re-configure the axes
    }
    
    /**
     * The local position is updated right after the board accepts the reset, without waiting for
     * the next poll.
     */
    private void sendResetPosition (int axis, int pos) throws Exception
    {
    	m_Formatter.reset ();
	    m_Formatter.appendSetPos (axis,pos);
	    if (axis==0 && m_PairXA) m_Formatter.appendSetPos (3,pos); 
	    m_Formatter.pack ();
	    sendCommand(m_Formatter.getBuffer(), 
	    		     m_Formatter.getLength(), 
	    		     m_Parser.getBuffer (), 
	    		     m_Formatter.getRespLength(),null);
	    m_Parser.parseErrCode();
	    m_MotorPosition [axis] = pos;
    }
    
    private void updateVersionString() throws Exception 
    {
        // Request the drivers version
        m_Formatter.reset();
	    m_Formatter.appendGetVersion ();
	    m_Formatter.pack ();
	    sendCommand(m_Formatter.getBuffer(), 
	    			m_Formatter.getLength(), 
	    			m_Parser.getBuffer (), 
	    			m_Formatter.getRespLength(),null);
	    m_Parser.parseErrCode();
	    // The reply is an error code followed by a string.
	    m_Version = m_Parser.parseString();
    }
    
    private void sendArmProbe (boolean armProbe) throws Exception
    {
 		m_Formatter.reset();
        // Arms or disarms probe channel 0.
        m_Formatter.appendArmProbe (0,armProbe?1:0,0);
   		m_Formatter.pack();
   		sendCommand(m_Formatter.getBuffer(), m_Formatter.getLength(), m_Parser.getBuffer (), m_Formatter.getRespLength(),null);
   		m_Parser.parseErrCode();
   		m_ProbeArmed = armProbe;
    }
    
    private static int sqr (int p) { return p*p; }
    private static double sqr (double p) { return p*p; }
    
	/**
	 * Sends at most one queued target per pass, converted into per-axis step counts relative to
	 * the planned position.
	 */
	private void updateCut2 ()  throws Exception
    {
     try {
    	m_NextPos = m_MoveQueue.poll();    
    	
    	if (null != m_NextPos)
    	{
    		// inform user thread there is spare queue space
    		notifyAll();			
    		
   		 // calculate velocity
    		boolean showVelocity = false;
	    	double rms = 0;
	    	int maxPulse = getMaxVelo(); 
	    	int maxMove = getMaxTravel();
	
	    	for (int i=0; i<NUMBER_OF_MOTORS; i++)
	    	{ 
	     	   if (m_MachState.isAxisEnabled (i)
	     	   && !(m_PairXA && i == 3))
	     	   { 
		    	   // With factor 55.92, a move of 100 steps gives velocity 5592. A move of 2000
		    	   // steps gives 111847, which is capped at 65535.
		    	   int move= m_NextPos[i] - m_PlannedMotorPosition [i];
		    	   int velo= (int) Math.abs(move * m_Factor);
		           // Moves are clamped to ±32767 steps. Because the planned position advances only
		           // by the clamped amount, the remainder shows up in the next target's delta.
		           if (move  < -getMaxTravel())
		           {
		        	   System.err.printf ("motor %d move %d < %d [%d => %d]\n", i, move, -maxMove, m_PlannedMotorPosition[i], m_NextPos[i]);
		        	   move = -maxMove;
		           }
		           if (move > maxMove)
		           {
		        	   System.err.printf ("motor %d move %d > %d [%d => %d]\n", i, move, maxMove, m_PlannedMotorPosition[i], m_NextPos[i]);
					   move = maxMove;
				   }
		           // A move whose velocity truncates to 0 is dropped, since the board could not
		           // run it.
		           if (velo <= 0) 
		           {
		        	   if (move != 0) {
		        		   System.err.printf ("motor %d velo %d <= %d [%d => %d]\n", i, velo, 0, m_PlannedMotorPosition[i], m_NextPos[i]);
		        		   move = 0;
		        	   }
		        	   velo = 0;
		           }
		           if (velo-m_Factor > maxPulse) 
				   {
		        	   System.err.printf ("motor %d velo %d > %d [%d => %d]\n", i, velo, maxPulse, m_PlannedMotorPosition[i], m_NextPos[i]);
		           }
	
				   if (velo > maxPulse)
				   {
					    velo = maxPulse;    
				   }
				   
				   this.move[i]  = move;
				   this.velo[i]  = velo;
				   if (showVelocity) rms += sqr(move/m_MachState.getParamDouble (MachParam.MOTOR_STEP_RATIO_OFFSET,i));
				   // Only enabled axes advance their planned position.
				   m_PlannedMotorPosition[i] += this.move[i];
	            }
	        }
	    	if (showVelocity)
	    	  System.out.printf("velocity %5.1f mm/min\n",Math.sqrt(rms)/m_CycleTimeInMilliSeconds*1000*60);
 
		    m_Formatter.reset();
		    for (int i=0; i<NUMBER_OF_MOTORS; i++) 
		    {
		    	int i2 = i;   
		    	int t = i2;
		    	// A paired axis 3 is sent axis 0's move and velocity, and only when axis 0 is
		    	// enabled.
		    	if (m_PairXA && i2==3) t = 0;
		    	
		       	if (m_MachState.isAxisEnabled (t))
		      	 	m_Formatter.appendMove(i2, move[t], velo[t]); 
	    	}
		    
		    m_Formatter.pack();
	   		sendCommand(m_Formatter.getBuffer(), 
	   				    m_Formatter.getLength(), 
	   				    m_Parser.getBuffer (), 
	   				    m_Formatter.getRespLength(),
	   				    null);
			// Marks motors as running until the next status poll recomputes these flags.
			m_MachMotorRunning = true;
			m_MotorsRunning    = true;
    	}
	} catch (IllegalArgumentException e) { e.printStackTrace(); }
    
    }
    
    private void updateMotorState () throws Exception 
    {
		// The reply holds, per motor: an error code, a state byte, queue size, queue capacity,
		// another error code and a four-byte position.
		sendCommand(m_StateInquiryCmd, m_StateInquiryCmd.length,
				m_Parser.getBuffer (), m_StateInquiryResp,null);
		
		boolean allQueuesFull   = false;   
		boolean allQueuesEmpty  = true;
		m_MachMotorRunning = false;
		m_MotorsRunning    = false;
		boolean allMotorsAreReady = true;
	    for (int i=0;i<NUMBER_OF_MOTORS;i++)
	    {
	    	m_Parser.parseErrCode();
	    	int md = m_Parser.parseByte();
	    	if (i==0) m_ProbeTriggered = (md & 0x80) != 0;
	    	m_MotorState     [i] = md & 0x7f;
	    	m_QueueSize      [i] = m_Parser.parseByte();
	    	m_QueueCapacity  [i] = m_Parser.parseByte();
	    	m_Parser.parseErrCode();
	    	m_MotorPosition  [i] = m_Parser.parseQuadByte();
	        
	        // `m_MotorsRunning` counts every axis, while `m_MachMotorRunning` and readiness count
	        // only enabled axes.
	        if (m_MotorState [i] >= 3)
	        	m_MotorsRunning = true;
	        
	        if (m_MachState.isAxisEnabled (i))
	        {
		        if (m_QueueSize[i] != 0) allQueuesEmpty = false;
	    	    // One enabled axis without free slots is enough to mark the queues full, which
	    	    // pauses `updateCut2`.
	    	    if (m_QueueCapacity[i]-m_QueueSize[i] <= 0) allQueuesFull = true;
		        if (m_MotorState [i] >= 3)
		        {
		        	m_MachMotorRunning = true;
		        	allMotorsAreReady = false;
		        }
	        }
	    }
	    
	    // Moves still in the software queue keep `flush` waiting even when the board is idle.
	    if (!m_MoveQueue.isEmpty()) allMotorsAreReady = false; // exist packets not added yet to Toad
	    
	    // When nothing is queued anywhere, planning restarts from the actual board position, so
	    // jogs, homing and position resets are taken into account.
	    if (allQueuesEmpty) {
	    	System.arraycopy(getMotorPosition(), 0, m_PlannedMotorPosition, 0, m_PlannedMotorPosition.length);
	    }
	    
	    // notify waiting threads on state changes
	    if (m_AllMotorQueuesFull != allQueuesFull)
	    	  { m_AllMotorQueuesFull  = allQueuesFull; notifyAll(); }
	    if (m_AllQueuesAreEmpty != allQueuesEmpty) 
	    	  { m_AllQueuesAreEmpty = allQueuesEmpty; notifyAll(); }
	    if (m_AllMotorsAreReady != allMotorsAreReady)
	    	  { m_AllMotorsAreReady = allMotorsAreReady; notifyAll(); }
	}

	/**
	 * Times the gap between loop passes. The first call only records `T0`.
	 */
	private void measurePerformance()
	{		
		long T = System.nanoTime (); 
		long dt = T-T0;
		if (T0 > 0) 
		{
		  // Moving average with weight 1/100 in integer nanoseconds.
		  m_Average += (dt-m_Average)/100;
		  m_Maximum = Math.max (m_Maximum, dt);
		  
		  if (HISTOGRAM_SIZE != m_CycleTimeInMilliSeconds){
			  HISTOGRAM_SIZE = m_CycleTimeInMilliSeconds;
			  for (int i=0; i<m_Histogram.length; i++) m_Histogram[i] = 0;
		  }
	      // Bucket = gap in ms / cycle ms × 1000. With a 100 ms cycle, a 5 ms gap lands in bucket
	      // 50; gaps of a full cycle or more are not counted.
	      int index = (int)(dt/1e6 / HISTOGRAM_SIZE *HISTOGRAM_BUCKETS);
	      if (index >= 0 && index < HISTOGRAM_BUCKETS) 
	    	  { m_Histogram[index]++; };
		}
		T0 = T;
	}

	private void updateSpindle()
	{
		// The probe arming is synced here on every pass, before the spindle checks.
		try {
			// ensure probe is engaged
			if (m_ProbeArmed != m_ArmProbe)
				sendArmProbe (m_ArmProbe);
			
    	    // ----------  SPINDLE SPEED --------------
		   if (m_ConnectionState == ConnectionState.CONNECTED || 
				   m_ConnectionState == ConnectionState.SIMULATION)
			{	
		   
			// Compares with the stored value and updates it in the same expression, so each change
			// is seen exactly once.
			boolean spindleOnDelta = m_SpindleOn != (m_SpindleOn = m_MachState.getParamBoolean (MachParam.SPINDLE_ON));
			boolean spindleDirDelta= m_SpindleDir != (m_SpindleDir = m_MachState.getParamInt(MachParam.SPINDLE_DIRECTION));

			// The override speed, when enabled, replaces the programmed speed.
			double spindleSpeedNew = m_MachState.getParamBoolean (MachParam.SPINDLE_OVERRIDE_ON) ?  
					            m_MachState.getParamDouble (MachParam.SPINDLE_OVERRIDE_SPEED) :
					            m_MachState.getParamDouble(MachParam.SPINDLE_SPEED);
					
			double spindleSpeedOld = m_SpindleSpeed;
			m_SpindleSpeed         = spindleSpeedNew;
			boolean spindleSpeedDelta = spindleSpeedOld != spindleSpeedNew;
			
			if (spindleSpeedDelta || spindleOnDelta || spindleDirDelta || m_ForceMotorReConfig)
			{
		        if (spindleOnDelta || spindleDirDelta || m_ForceMotorReConfig)
		        {
			    	// With the spindle on and a direction that is neither M3 nor M4, no output
			    	// command is sent.
			    	if (m_SpindleOn == false)
			    	{
			    		 sendCommand(m_SpindleOffCmd, 
			    				     m_SpindleOffCmd.length, 
			    				     m_Parser.getBuffer (), 
			    				     m_SpindleOffResp, null);
			    	}
			    	else
			        if (m_SpindleDir == MachParam.M3_SpindleClockwise) {// forward
			    		 sendCommand(m_SpindleForwardCmd,
			    				     m_SpindleForwardCmd.length, 
			    				     m_Parser.getBuffer (), 
			    				     m_SpindleForwardResp,null);
			    	} else
			        if (m_SpindleDir == MachParam.M4_SpindleCounterClockwise) {// reverse
			    		 sendCommand(m_SpindleReverseCmd,
			    				     m_SpindleReverseCmd.length, 
			    				     m_Parser.getBuffer (), 
			    				     m_SpindleReverseResp,null);
			    	};
		        }	
		        if (spindleSpeedDelta || m_ForceMotorReConfig)
		        { 
			    	double min = m_MachState.getParamDouble (MachParam.MIN_SPINDLE_SPEED);
			    	double max = m_MachState.getParamDouble (MachParam.MAX_SPINDLE_SPEED);
			    	// Maps speed linearly onto 0..255. With min 0, max 24000 and speed 12000 that
			    	// is 127.5, truncated to 127. If min equals max, the infinite or NaN result is
			    	// clamped to 255 or 0.
			    	int pwm = (int)((spindleSpeedNew-min)/(max-min) * 255.0);
			    	if (pwm > 255) pwm = 255;
			    	if (pwm < 0)   pwm = 0;
		    		m_Formatter.reset ();
					m_Formatter.appendSetOutput (SPINDLE_SPEED_OUTPUT,pwm);
					m_Formatter.pack ();
					sendCommand(m_Formatter.getBuffer(), 
				   		     m_Formatter.getLength(), 
				   		     m_Parser.getBuffer(), 
				   		     m_Formatter.getRespLength(),
				   		     null);
					m_Parser.parseErrCode();
		        }
			}
	         
			{
   		        // ------ Coolant state ? --------
				boolean val = m_MachState.getParamBoolean (MachParam.COOLANT_ON);
				// Change detection by compare-and-assign, as for the spindle above.
				boolean x =  (m_CoolantOn != (m_CoolantOn = val));
				
			    if (x || m_ForceMotorReConfig)
			    {
			        if (m_CoolantOn) {
				       sendCommand(m_CoolantOnCmd,
				       		m_CoolantOnCmd.length, 
				       		m_Parser.getBuffer (), 
				       		m_CoolantOnResp,
				       		null);
			        }
				    else {
				       sendCommand(m_CoolantOffCmd,
				       		       m_CoolantOffCmd.length, 
				       		       m_Parser.getBuffer (), 
				       		       m_CoolantOffResp,
				       		       null);
				    }
			    }
			}
		} } catch (Exception e) { e.printStackTrace(); }
	}
	
	private void throwNotConnected () throws Exception {
		 throw new IllegalArgumentException ("Motor controller not connected");
	}
	
	private void sendStartHoming (int axis) throws Exception
	{
		m_Formatter.reset ();
	    // Axis 0's homing command is repeated for axis 3 when paired.
	    m_Formatter.appendHome (axis, 500, 1500, 50000, 65535);
	    if (axis==0 && m_PairXA) m_Formatter.appendHome (3, 500, 1500, 50000, 65535);
	    m_Formatter.pack ();
	    sendCommand(m_Formatter.getBuffer(), 
	    		     m_Formatter.getLength(), 
	    		     m_Parser.getBuffer (), 
	    		     m_Formatter.getRespLength(),
	    		     null);
        m_Parser.parseErrCode();
	    
	 	// The pending value is held as the board state until the next status poll replaces it.
	 	m_MotorState [axis]         = m_PendingMotorState [axis]; 
	 	m_PendingMotorState [axis]  = -1; // not pending
	}
	
	/**
	 * Homing lasts from startHoming until updateHoming sees the board report the motor stopped.
	 */
	@Override
	public boolean isHoming (int axis)
	{
		MachiningState x = getMachiningState (axis);
		return x == MachiningState.START_HOMING || x == MachiningState.HOMING;
	}

	@Override
	synchronized
	public void stopHoming (int axis)
	{
		// A homing already sent is aborted on the board; a START_HOMING not yet sent is only
		// cancelled here.
		if (!isHoming (axis)) return;
		// a homing already sent is aborted on the board, one not yet sent is dropped
		if (getMachiningState (axis) == MachiningState.HOMING)
			try {
				m_Formatter.reset ();
				m_Formatter.appendAbort (axis);
				if (axis==0 && m_PairXA) m_Formatter.appendAbort (3);
				m_Formatter.pack ();
				sendCommand(m_Formatter.getBuffer(), 
						 m_Formatter.getLength(), 
						 m_Parser.getBuffer (), 
						 m_Formatter.getRespLength(),
						 null);
				m_Parser.parseErrCode();
			} catch (Exception e) { e.printStackTrace(); }
		m_MotorMachiningState [axis] = m_PrevMotorStates [axis];
		m_PendingMotorState [axis] = -1;
		forceConfig ();  // the abort stops the queue, re-configuring enables it again
	}

	/**
	 * Sends the position writes queued by `setPosition` and by `updateHoming`, clearing each flag
	 * before sending.
	 */
	private void resetPosition () throws Exception
	{
	    for (int i=0; i<NUMBER_OF_MOTORS; i++)
	    {
	    	if (m_SetPosition [i]) 
            { 
	    	  m_SetPosition [i]=false;
	    	  sendResetPosition (i,m_NewPosition[i]);
	        }
	    }
	}
	
	/**
	 * Used for axis range checks; throws `IllegalArgumentException` with no message.
	 */
	private void ASSERT(boolean b) { if (!b) throw new IllegalArgumentException(); }
	
	private boolean checkConnectionStatus()
	{
		return
			m_ConnectionState == ConnectionState.SIMULATION || 
			m_ConnectionState == ConnectionState.CONNECTED;
	}
	
	/**
	 * Returns false when the reply's first byte is nonzero; the state is then left unchanged so
	 * `updateJogging` retries.
	 */
	private boolean sendStartJog (int axis, boolean direction) throws Exception
	{
		m_Formatter.reset ();
		
		int lowSpeed  = m_JogLoSpeed[axis];
		int highSpeed = m_JogHiSpeed[axis];
		// The porch value is sent reduced by one.
		int limit     = m_JogPorch[axis] - 1; 
			
        // In slow jog mode both speeds are the low speed.
        if (m_MachState.getParamInt (MachParam.JOG_MODE) == MachParam.JogModeSlow)
        	  highSpeed = m_JogLoSpeed[axis]; // slow jogging
		
	    m_Formatter.appendJog (axis, direction, lowSpeed, highSpeed, m_JogAccel[axis], 
	    		               limit, m_JogCrawl[axis], m_JogTimeout[axis]);  
	    if (axis==0 && m_PairXA) m_Formatter.appendJog (3, direction, lowSpeed, highSpeed, m_JogAccel[axis], 
	    							               limit, m_JogCrawl[axis], m_JogTimeout[axis]);  
	    m_Formatter.pack ();
	    sendCommand(m_Formatter.getBuffer(), 
	    		     m_Formatter.getLength(), 
	    		     m_Parser.getBuffer (), 
	    		     m_Formatter.getRespLength(),
	    		     null);
	    
  	    if (m_Parser.parseByte() != 0) return false;
	    
      	// Confirms the pending state, so the axis reads as running until the next status poll.
      	m_MotorState [axis]  =  m_PendingMotorState [axis];
    	m_PendingMotorState [axis] = -1; 
    	if (axis == 0 && m_PairXA) {
    		m_MotorState    [3] =  m_PendingMotorState [3];
    		m_PendingMotorState [3] = -1; 
    	}
    	
    	return true;
	}

	/**
	 * Aborts every axis and switches off spindle and coolant. Each send is tried on its own, so
	 * one failure does not skip the others; the link is then closed and the state set to SHUTDOWN.
	 */
	@Override
	synchronized
	public void emergencyStop()
	{
	    if (m_ConnectionState == ConnectionState.CONNECTED || 
	    	m_ConnectionState == ConnectionState.SIMULATION) {
	         for (int i=0; i<NUMBER_OF_MOTORS; i++)
		    	 try{
		    	  	m_Formatter.reset ();
		    	  	m_Formatter.appendAbort(i);
		      	    m_Formatter.pack ();
		      	    sendCommand(m_Formatter.getBuffer(), 
		      		     m_Formatter.getLength(), 
		      		     m_Parser.getBuffer (), 
		      		     m_Formatter.getRespLength(),
		      		     null);
		  		 m_Parser.parseErrCode();
		  		 } catch(Exception e) {
		  			 System.err.println("failed to send abort command");
		  		 }
	          
	         try{ sendCommand(m_SpindleOffCmd, m_SpindleOffCmd.length, m_Parser.getBuffer (), m_SpindleOffResp,null);} 
	         catch (Exception e) {
	        	 System.err.println("failed to send spindle off command");
	         }
		      try {sendCommand(m_CoolantOffCmd,  m_CoolantOffCmd.length,  m_Parser.getBuffer (), m_CoolantOffResp, null);}
		      catch (Exception e) {
		    	  System.err.println("failed to send coolant off command");
			  }	

			  if (m_ToadComm != null && m_ToadComm.isConnected()) {
				  m_ToadComm.closeConnection();
				  m_ToadSimu.stop();
				  m_Version = null;
			  }
			  m_TargetStatus = ConnectionState.SHUTDOWN;
			  m_ConnectionState = ConnectionState.SHUTDOWN;
	    }
	    // The move queue is cleared even when not connected.
	    m_MoveQueue.clear();
	}

	/**
	 * Blocks until a status poll finds the software queue empty and no enabled axis running;
	 * returns at once when not connected.
	 */
	@Override
	synchronized 
	public void flush () throws InterruptedException
	{
		if (m_ConnectionState != ConnectionState.CONNECTED && 
			m_ConnectionState != ConnectionState.SIMULATION)
			return;
		
		while (!m_AllMotorsAreReady) wait();
	}

	/**
	 * The remaining members are fixed stubs. `getMaxVelo` and `getMaxTravel` are the limits
	 * `updateCut2` uses for velocity and move clamping.
	 */
	@Override public int getNumberOfMotors()    { return NUMBER_OF_MOTORS; }
	@Override public void startRunning()        { }
    @Override public void stopRunning()         {  } 
	@Override public boolean getProbeTriggered(){ return m_ProbeTriggered; }
	
	public void reconfigureMotors() { }
	@Override public boolean getProbeInput() { return false; }
	@Override public boolean getHomeInput (int axis) { return false; }
	@Override public boolean getDigitalInput(int idx) { return false; }
	@Override public void setDigitalOutput(int idx, boolean val) { }
	@Override public int  getAnalogInput  (int idx) { return 0;  }
	@Override public void setAnalogOutput (int idx,int val) { }
	
	@Override public boolean getDigitalOutput(int idx) { return false; }
	@Override public int  getAnalogOutput(int idx) { return 0;     }
	/**
	 * 65535 caps a cut's velocity; 32767 caps its step count in either direction.
	 */
	@Override public int  getMaxVelo() { return 65535; }
	@Override public int  getMaxTravel() { return 32767; }
	@Override public boolean isPositionReset(int axis) { return false; }
	@Override public void setMpgTarget(int axis, int position, int speed) { }
	@Override public boolean isInMpgMode(int axis) { return false; }
	@Override public void setMpgTargetSpeed(int axis, int speed) { }
	@Override public boolean isIdle(int axis) { return false; }
}
