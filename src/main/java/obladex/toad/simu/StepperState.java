/*
 * Simulates a four-motor stepper controller. Host-side calls queue moves, request homing or
 * jogging, arm the probe and read status. interruptIrq, run once per tick, advances each motor's
 * state machine, generates steps with phase accumulators and pops queued moves. The host calls and
 * the tick share each Stepper's fields and queue, and the host calls hold m_IntSema4 while they
 * touch them. Queued moves run only after stepperGo puts a motor into state 2, and any tick that
 * produces a step can append a position snapshot to a growable capture buffer.
 */
package obladex.toad.simu;

/**
 * Simulated stepper controller state.
 * 
 * Each motor has a queue of move commands that the interrupt routine fetches
 * and executes. Motors with a sync mask only pop their next command when all
 * synchronized motors are ready. Homing, jogging, probing and position capture
 * are simulated here as well.
 */
public class StepperState {

	/**
	 * Set by stepperArmProbe. While it is set, the first tick where probeInput holds latches every
	 * motor's position and sets g_probeTriggered, which stays set until the probe is disarmed.
	 */
	boolean g_probeArmed;
	boolean g_probeTriggered;
	/**
	 * Cycles through 0..15. A synced motor may pop only when its queue front index equals this
	 * value, and it advances only once all synced motors are ready.
	 */
	volatile byte syncCounter;

	volatile Stepper[]  m_Steppers;
	// Probe input becomes active once every axis has reached these positions
	volatile int[]      m_ProbeSimuPos = { 1000, 0, 0, 0 };
	volatile CmdQueue[] m_Queues;
	volatile boolean[]  m_Home;

	/**
	 * The tick treats home as reached when m_Home equals this value, so with false it counts as
	 * reached while the switch is off.
	 */
	volatile boolean[]  m_HomePolarity = { false, false, false, false };
	volatile int[]      m_HomePos      = { 0, 0, 0, 0 };
	/**
	 * With these defaults the switch turns on when position drops below -100 and turns off only
	 * once position is back at 0 or more, which gives 100 steps of hysteresis.
	 */
	volatile int[]      m_HomeHyst     = { 100, 100, 100, 100 };

	/**
	 * Lock held by the host-side methods around each read or multi-field update of stepper state.
	 */
	volatile Object     m_IntSema4;
	volatile Object     m_Debug;
	volatile int        m_IntCnt;
	// Interrupt counter followed by the position of each motor
	volatile int[]      m_Positions = new int[5];

	volatile long t1;
	final int  INITIAL_CAPTURE_CAPACITY = 1000;
	/**
	 * Each growth multiplies capacity and truncates the result, so 1000 becomes 1200 and then
	 * 1440.
	 */
	final double CAPTURE_EXPANSION_FACTOR = 1.2;

	volatile boolean    m_CaptureON;
	volatile CaptureData[] m_CaptureData;
	volatile int        m_CaptureSize;
	volatile int        m_CaptureCapacity;

	volatile byte STEP_X, STEP_X_TRIS, STEP_Y, STEP_Y_TRIS, STEP_Z,
								STEP_Z_TRIS;
	volatile byte DIR_X, DIR_X_TRIS, DIR_Y, DIR_Y_TRIS, DIR_Z, DIR_Z_TRIS;
	volatile byte MODE1_X, MODE1_X_TRIS, MODE1_Y, MODE1_Y_TRIS, MODE1_Z,
								MODE1_Z_TRIS;
	volatile byte ENABLE_X, ENABLE_X_TRIS, ENABLE_Y, ENABLE_Y_TRIS, ENABLE_Z,
								ENABLE_Z_TRIS;

	volatile byte TQ1_X, TQ1_X_TRIS, TQ2_X, TQ2_X_TRIS, TQ1_Y, TQ1_Y_TRIS,
								TQ2_Y, TQ2_Y_TRIS, TQ1_Z, TQ1_Z_TRIS, TQ2_Z, TQ2_Z_TRIS,
								DCY1_X, DCY1_X_TRIS, DCY1_Y, DCY1_Y_TRIS, DCY1_Z, DCY1_Z_TRIS;

	volatile byte HOME_X, HOME_X_TRIS, HOME_Y, HOME_Y_TRIS, HOME_Z, HOME_Z_TRIS;

	volatile byte LED_PIN, LED_TRIS, RELAY_PIN, RELAY_TRIS;

	volatile boolean probeInput;
	
	
	  /**
	   * Byte truth values used for Stepper flags and for return codes.
	   */
	  static final byte FALSE = 0, TRUE=1;

	/**
	 * Starts at -1 so that motor 0's first observed state always counts as a change.
	 */
	int prevState;
	
	
	byte FORWARD(Stepper s) {
		return s.forwardDir;
	}

	byte REVERSE(Stepper s) {
		// Flips bit 0, so a forwardDir of 1 gives 0 and a forwardDir of 0 gives 1.
		return (byte)(1 ^ s.forwardDir);
	}

	StepperState() {
		// Placeholders only: the first tick overwrites slot 0 with the tick count and slots 1..4
		// with the motor positions.
		m_Positions[0] = 200;
		m_Positions[1] = 400;
		m_Positions[2] = 600;
		m_Positions[3] = 800;

		 m_CaptureSize = 0;

		prevState = -1;

		m_Steppers = new Stepper[4];
		m_Queues = new CmdQueue[4];
		m_Home = new boolean[4];

		m_IntSema4 = new Object();

		// Index i of m_Steppers and m_Queues belongs to motor i, for i from 0 to 3.
		for (int i = 0; i < 4; i++) {
			m_Steppers[i] = new Stepper();
			m_Queues[i] = new CmdQueue();
		}

	}

	// ////////////////////////////////////////////////////////////////////////
	void stepperInit(byte motor) {
		Stepper sm = m_Steppers[motor];
		CmdQueue q = m_Queues[motor];

		// Initialize the Stepper module (idle)
		sm.state = 0;

		// initialize the command queue
		CmdQueue.queueInit(syncCounter, sm);
	}

	// ////////////////////////////////////////////////////////////////////////////
	void stepperAbort(byte motor) {
		Stepper sm = m_Steppers[motor];
		CmdQueue q = m_Queues[motor];

		// State 0 stops further pops and a zero stepCounter stops stepping on the next tick. The
		// queue reset drops every move that has not started yet.
		synchronized (m_IntSema4) {

			// stop everything
			sm.state = 0;
			sm.stepCounter = 0;
			CmdQueue.queueInit(syncCounter, sm);
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	byte stepperGetState(byte motor) {
		Stepper sm = m_Steppers[motor];
		byte result;
		synchronized (m_IntSema4) {
			// a pending command reports as busy
			if (sm.cmd != 0)
				result = 16;
			else
				result = sm.state;
		}

		// flag a triggered probe
		if (g_probeTriggered == true)
			result |= 0x80;

		return result;
	}

	// ////////////////////////////////////////////////////////////////////////////
	int stepperGetPosition(byte motor) {
		Stepper sm = m_Steppers[motor];
		int pos;
		synchronized (m_IntSema4) {
			pos = sm.position;
		}
		return pos;
	}

	// ////////////////////////////////////////////////////////////////////////////
	void stepperSetPosition(byte motor, int position) {
		Stepper sm = m_Steppers[motor];
		synchronized (m_IntSema4) {

			sm.position = position;
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	void stepperGo(byte motor) {
		Stepper sm = m_Steppers[motor];
		synchronized (m_IntSema4) {
			// Place state machine into run mode
			if (sm.state < 2)
				sm.state = 2;
		}

	}

	// ////////////////////////////////////////////////////////////////////////////
	byte stepperQueueSize(byte motor) {
		Stepper sm = m_Steppers[motor];
		CmdQueue q = m_Queues[motor];
		synchronized (m_IntSema4) {
			return CmdQueue.queueSize(sm);
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	byte stepperQueueCapacity(byte motor) {
		Stepper sm = m_Steppers[motor];
		CmdQueue q = m_Queues[motor];
		synchronized (m_IntSema4) {
			return CmdQueue.queueCapacity(sm);
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	byte stepperMove(byte motor, byte state, byte mask, short steps, short pps) {
		byte result = 0;
		Stepper sm = m_Steppers[motor];
		CmdQueue q = m_Queues[motor];
		synchronized (m_IntSema4) {
			// first check for space in queue for new move request
			if (CmdQueue.queueFull(sm) == true)
				return FALSE;
			// The rear slot is filled in place, and pushQueue then makes it visible to the tick
			// under the same lock.
			StepperCmd cmd = CmdQueue.queueRear(sm, q);
			// Set the command parameters
			cmd.moveSpeed = pps;
			cmd.moveDistance = steps;
			// Push command onto the queue
			CmdQueue.pushQueue(sm);
			result = TRUE;
		}
		return result;
	}

	// ////////////////////////////////////////////////////////////////////////////
	void stepperSetJogFlag(byte motor, short flag) {
		Stepper sm = m_Steppers[motor];
		synchronized (m_IntSema4) {
			// The tick decrements jogFlag every interrupt, so the host must keep refreshing it. If
			// it is set to 500, the jog winds down about 500 ticks after the last refresh.
			sm.jogFlag = flag;
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	short stepperGetJogFlag(byte motor) {
		Stepper sm = m_Steppers[motor];
		synchronized (m_IntSema4) {
			return sm.jogFlag;
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	byte stepperGetHome(byte motor) {
		// TRUE when this motor's switch level, taken as 0 or 1, equals the home value stored on
		// stepper 0.
		return (m_Home[motor] ? 1 : 0) == m_Steppers[0].home ? TRUE : FALSE;
	}

	// ////////////////////////////////////////////////////////////////////////////
	void stepperSetMode(byte motor, byte syncMask, byte enabled, byte step,
			byte dir, byte home) {
		// Motors 0 to 2 take direction, home level, sync mask and enable. Motor 3 takes only the
		// sync mask, and any other motor number changes nothing.
		switch (motor) {
		case 0:
			m_Steppers[motor].forwardDir = dir;
			m_Steppers[motor].home = home;
			m_Steppers[motor].syncMask = syncMask;
			ENABLE_X = enabled;
			break;
		case 1:
			m_Steppers[motor].forwardDir = dir;
			m_Steppers[motor].home = home;
			m_Steppers[motor].syncMask = syncMask;
			ENABLE_Y = enabled;
			break;
		case 2:
			m_Steppers[motor].forwardDir = dir;
			m_Steppers[motor].home = home;
			m_Steppers[motor].syncMask = syncMask;
			ENABLE_Z = enabled;
			break;
		case 3:
			m_Steppers[motor].syncMask = syncMask;
			break;
		}

	}

	// ////////////////////////////////////////////////////////////////////////////
	private void printf_tiny(String s, Object... o) {
		System.out.printf(s, o);
	}

	// ////////////////////////////////////////////////////////////////////////////
	void stepperDump(byte motor) {
		Stepper sm = m_Steppers[motor];
		CmdQueue q = m_Queues[motor];
		// Refers to the same Stepper as sm, because the queue indexes are stored on the Stepper.
		Stepper queueInfo = m_Steppers[motor];

		printf_tiny("MOTOR        %d\n", motor);

		printf_tiny("state        %d\n", sm.state);
		printf_tiny("accelNCO     %d\n", sm.accelNCO);
		printf_tiny("speedNCO     %d\n", sm.speedNCO);
		printf_tiny("position     %d\n", sm.position);
		printf_tiny("stepCounter  %d\n", sm.stepCounter);
		printf_tiny("motorSpeed   %d\n", sm.motorSpeed);
		printf_tiny("acceleration %d\n", sm.acceleration);

		printf_tiny("queue size   %d\n", queueInfo.size);
		printf_tiny("queue rear   %d\n", queueInfo.rear);
		printf_tiny("queue front  %d\n", queueInfo.front);
		printf_tiny("\n");
	}

	// ////////////////////////////////////////////////////////////////////////////
	byte stepperSeekHome(byte motor, short lowSpeed, short highSpeed,
			short acceleration, int timeout)
	{
		byte result = 0;
		Stepper sm = m_Steppers[motor];

		synchronized (m_IntSema4) {
			// Place into go state if not already there
			if (sm.state == 1)
				sm.state = 2;

			// Check that queue is in go state and has no pending commands
			if ((sm.state == 2)
					&& (sm.cmd == 0)) {
				sm.cmd = 3;
				sm.seekLoSpeed = lowSpeed;
				sm.seekHiSpeed = highSpeed;
				// The tick uses the timeout as the step budget for each seek leg.
				sm.seekTimeout = timeout;
				sm.seekAcceleration = acceleration;

				result = TRUE;
			} else {
				result = FALSE;
			}
		}
		return result;
	}

	// ////////////////////////////////////////////////////////////////////////////
	byte stepperJog(byte motor, short lowSpeed, short highSpeed,
			short acceleration, byte jogDirection, short jogPorch,
			short jogCrawl, int jogTimeout) {
		byte result = 0;
		Stepper sm = m_Steppers[motor];

		synchronized (m_IntSema4) {
			// Place into go state if not already there
			if (sm.state == 1)
				sm.state = 2;

			// Check that queue is in go state and has no pending commands
			if ((sm.state == 2)
					&& (sm.cmd == 0)) {
				// cmd 4 is picked up by the tick in state 2, which starts the jog in state 12.
				sm.cmd = 4;
				sm.jogForward = jogDirection;
				sm.jogPorch = jogPorch;
				sm.jogCrawl = jogCrawl;
				sm.jogAcceleration = acceleration;
				sm.jogLoSpeed = lowSpeed;
				sm.jogHiSpeed = highSpeed;
				sm.jogTimeout = jogTimeout;

				result = TRUE;
			} else {
				result = FALSE;
			}
		}
		return result;
	}

	// ////////////////////////////////////////////////////////////////////////////
	byte stepperArmProbe(byte motor, short payload, short bbStatus) {
		int Result = 0;
		Stepper sm = m_Steppers[motor];

		synchronized (m_IntSema4) {
			// Any nonzero payload arms the probe. Disarming also clears the trigger, so a later
			// arm can latch again; re-arming while triggered keeps the old latch.
			g_probeArmed = payload != 0;

			if (!g_probeArmed) {
				g_probeTriggered = false;
			}
		}
		return (byte) Result;
	}

	// ////////////////////////////////////////////////////////////////////////////
	byte stepperConfigProbe(byte motor, byte configType) {
		int Result = 0;

		synchronized (m_IntSema4) {
		}
		return (byte) Result;
	}

	// ////////////////////////////////////////////////////////////////////////////
	int stepperGetProbePosition(byte motor) {
		Stepper sm = m_Steppers[motor];
		int res;

		synchronized (m_IntSema4) {
			if (g_probeTriggered == true) {
				res = sm.probePosition;
			} else {
				// Integer.MIN_VALUE means no position has been latched.
				res = Integer.MIN_VALUE;
			}
		}
		return res;
	}
	private static byte not(byte b){
  	if(b==FALSE) return TRUE;
  	return FALSE;
  }
	private static int unsigned(short s){
  	// Maps a short onto 0..65535, so (short)-1 becomes 65535 and speeds above 32767 compare by
  	// magnitude.
  	return s&0xffff;
  }

protected void interruptIrq(){
		byte state = m_Steppers[0].state;
		if (prevState != state) {
			prevState = state;
		}

		boolean stepRequired = false;

		// Slot 0 receives the count before it is incremented, so the first tick records 0.
		m_Positions[0]=m_IntCnt;
		m_IntCnt++;
		
		// With the default m_ProbeSimuPos, the input is active once motor 0 is at 1000 or more and
		// the other three are at 0 or more.
		probeInput = m_Steppers[0].position>=m_ProbeSimuPos[0] &&
	    				m_Steppers[1].position>=m_ProbeSimuPos[1] &&
	    				m_Steppers[2].position>=m_ProbeSimuPos[2] && 
	    				m_Steppers[3].position>=m_ProbeSimuPos[3];

		// Check for probe triggered point capture
		if (probeInput && g_probeArmed && !g_probeTriggered) {
			g_probeTriggered = true;
					m_Steppers[0].probePosition =m_Steppers[0].position;
					m_Steppers[1].probePosition =m_Steppers[1].position;
					m_Steppers[2].probePosition =m_Steppers[2].position;
					m_Steppers[3].probePosition =m_Steppers[3].position;
		}

		byte syncActiveCount = 0;
		byte syncReadyCount = 0;
		boolean syncNCO = false;

		// Generate steps to all active drivers, and look for any home switches
		// activating
		for (int i = 0; i < 4; i++) {
			Stepper sm = m_Steppers[i];

			// Add home switch deadband if on
			int temp = m_HomePos[i] - (m_Home[i] ? 0 : m_HomeHyst[i]);

			m_Home[i] = (sm.position < temp);

			boolean home = (m_Home[i] == m_HomePolarity[i]);

			// Check for special jog step prescaler counter
			if (sm.jogFlag != 0)
				sm.jogFlag--;
			
			// Generate steps only if there are steps to do
			if (sm.stepCounter != 0) {
				// DDA step generator
				short speedNCO = sm.speedNCO;
				// Phase accumulator: a step is made when the 16-bit sum wraps. For example, 32000
				// + 1000 wraps to -32536, which is below the old value, so the motor steps. For a
				// positive motorSpeed this gives roughly one step per 65536/motorSpeed ticks.
				sm.speedNCO += sm.motorSpeed;

        if (sm.speedNCO < speedNCO && sm.motorSpeed != 0 )
        {							
					stepRequired = true;
					sm.stepCounter--;
					if(sm.forward!=0){
						sm.position++;
					}else{
						sm.position--;
					}					
				}

				// DDA acceleration generator
				short accelNCO = sm.accelNCO;
				// Same wrap test for speed. An acceleration of 655 changes motorSpeed by one about
				// every 100 ticks.
				sm.accelNCO += sm.acceleration;
				if (sm.accelNCO < accelNCO) 
				{
          if (sm.accelerate == TRUE) // Accelerate 
          {			
            
            // Stops at 0xffff unsigned, so acceleration cannot wrap the speed to zero.
            if (unsigned(sm.motorSpeed)< 0xffff)
              sm.motorSpeed++;
            
          } 
          else if(unsigned(sm.motorSpeed) > 1) 
					{ // Decelerate
						sm.motorSpeed--;
					}
				}

			}
      
			
			// Reflects this tick's step, so false means the last requested step has just finished.
			boolean motionActive = (sm.stepCounter != 0);
			  
			switch (sm.state)
			{
			case 1:
			// Keep it still
				sm.stepCounter = 0;
			break;
			// The command stays at the queue front while it runs and is popped only when its steps
			// are done.
			case 3:
				// queued move done, drop it from the queue
				if (motionActive == false) {
					sm.state = 2;
					CmdQueue.popQueue(sm);
				}
			break;
        case 4:
          // Seek leg that starts off the switch: accelerate forward until home or the high speed,
          // then cruise.
          if (home || (sm.motorSpeed >= sm.seekHiSpeed)) {
            sm.motorSpeed = sm.seekHiSpeed;
            sm.state = 5;

            sm.acceleration = 0;
          }
          break;

        case 5:
          // At home, start decelerating. If the step budget runs out first, stop in state 1.
          if (home) {
            sm.state = 6;

            sm.accelerate = FALSE;
            sm.acceleration = sm.seekAcceleration;
          } else if (motionActive == false) {
            sm.state = 1;
          }
          break;
        case 6:
          // Once slowed to the low speed, reverse and creep until the switch releases (state 11).
          if (sm.motorSpeed <= sm.seekLoSpeed)
            {
              sm.state = 11;

              sm.motorSpeed = sm.seekLoSpeed;
              sm.acceleration = 0;

              sm.forward = FALSE; // Reverse
            }
          break;

        case 7:
          // Seek leg that starts on the switch: accelerate in reverse until the switch releases or
          // the high speed is reached.
          if (!home || (sm.motorSpeed >= sm.seekHiSpeed)) 
					{
            sm.motorSpeed = sm.seekHiSpeed;
            sm.state = 8;

            sm.acceleration = 0;
          }
          break;
        case 8:
          if (!home) 
					{
            sm.state = 9;

            sm.accelerate = FALSE;
            sm.acceleration = sm.seekAcceleration;
          }else if (sm.stepCounter == 0) 
					{
            sm.state = 1;
          }
          break;
        case 9:
          // Once slowed to the low speed, creep forward back onto the switch.
          if (sm.motorSpeed <= sm.seekLoSpeed) 
					{
            sm.state = 10;

            sm.motorSpeed = sm.seekLoSpeed;
            sm.acceleration = 0;

            sm.forward = TRUE; // Forward
          }
          break;

        case 10:
          // On reaching home, reverse again, so both starting sides finish on the same edge.
          if (home) {
            sm.state = 11;

            sm.forward = FALSE; // Reverse
          }else if (motionActive == false) {
            sm.state = 1;
          }
          break;

        case 11:
          // The seek ends in state 2 at the tick where home clears while reversing at the low
          // speed. A budget exhausted before that ends in state 1.
          if (!home) {
            sm.state = 2;
            sm.stepCounter = 0;
          }else if (motionActive == false) {
            sm.state = 1;
          }
          break;

        case 12:
          // jog porch
          if (sm.jogPorch != 0) {
            if (motionActive == false) sm.jogPorch--;
            sm.stepCounter = 1;
            break;
          }
          sm.state = 13;
          // fall through
        case 13:
          // jog crawl
          if (sm.jogCrawl != 0) {
            if (motionActive == false) {
              sm.jogCrawl--;
              if (sm.jogFlag == 0) {
                sm.stepCounter = 0;
                sm.state = 2;
                break;
              }
            }
            sm.stepCounter = 1;
            break;
          }
          sm.state = 14;
          // fall through
        case 14:
					// Each finished step uses up one unit of jogTimeout.
					if (sm.jogTimeout != 0&& motionActive == false) 
					{
						sm.jogTimeout--;
						sm.stepCounter = 1;
					}
					
					if (motionActive == false) 
					{
						// While the jog is alive, accelerate to jogHiSpeed and then cruise.
						// Otherwise decelerate to jogLoSpeed and then stop in state 2.
						if (sm.jogFlag != 0 && sm.jogTimeout != 0 ) 
						{
							if (unsigned(sm.motorSpeed) < unsigned(sm.jogHiSpeed)) 
							{
								sm.accelerate = TRUE;
								sm.acceleration = sm.jogAcceleration;
								sm.stepCounter = 1;
							} else 
							{
								sm.acceleration = 0;
								sm.stepCounter = 1;
							}
						} else if (unsigned(sm.motorSpeed) > unsigned(sm.jogLoSpeed)) 
						{
							sm.accelerate = FALSE;
							sm.acceleration = sm.jogAcceleration;
							sm.stepCounter = 1;
						} else 
						{
							sm.state = 2;
							sm.acceleration = 0;
							sm.stepCounter = 0;
						}
					}
					break;
					case 15:
						
          // Keeps stepping until the speed is below probeStopSpeed, then ends in state 17.
          if (sm.motorSpeed < sm.probeStopSpeed) 
					{
							sm.state = 17;
							sm.stepCounter = 0;
							break;// motor is stopped
          } 
						sm.stepCounter = 1;
						break;
        default:
					break;
      			}

			// Count synchronized motors and those ready to pop their next command
			sm.pop = FALSE;
			if (sm.syncMask != 0) {
				syncActiveCount++;
				if (sm.state == 2 && sm.front == syncCounter && sm.size != 0) {
					sm.pop = TRUE;
					syncReadyCount++;
				}
			} else if (sm.state == 2 && sm.size != 0) {
				sm.pop = TRUE;
			}
		}

		// Increment sync counter when all synchronized motors are ready
		if (syncReadyCount > 0 && syncReadyCount == syncActiveCount) {
			syncNCO = true;
			if (syncCounter == 15)
				syncCounter = 0;
			else
				syncCounter++;
		}

		for (int i = 0; i < 4; i++) {
			Stepper sm = m_Steppers[i];

			// Unsynced ready motors pop every time they are ready. Synced ones pop only in a tick
			// where the counter advanced.
			if ((syncNCO || sm.syncMask == 0) && sm.pop == TRUE)
				{
					sm.state = 3;

					// Starting a queued move clears any pending seek or jog request.
					sm.cmd = 0;

          // fetch command from front of queue
					StepperCmd cmd = CmdQueue.queueFront(sm, m_Queues[i]);
          short distance = cmd.moveDistance;
					byte forward;

					// Check for negative displacement that requires direction reversal
					if (distance < 0) {
						distance = (short) -distance;
						forward = FALSE;
					}
					else
          {
            forward = TRUE;	       
          }
					sm.forward = forward;

					// Execute local queue commands with specified parameters
					sm.motorSpeed = cmd.moveSpeed;
					sm.stepCounter = distance;
					sm.acceleration = 0;
					sm.accelerate = 0;
				}

			// A seek or jog request starts only from state 2, which is after any pop in this tick.
			if (sm.state == 2) {
		switch (sm.cmd) {
        case 3:
          // if seek home current is on seek home
          if (m_Home[i] == m_HomePolarity[i]) {
            sm.state = 7;
            sm.cmd = 0;
            REVERSE(sm);
            sm.forward = FALSE;
            sm.stepCounter = sm.seekTimeout;
            sm.acceleration = sm.seekAcceleration;
            sm.accelerate = TRUE;
          }
          // else if seek home current is off seek home
          else {
            sm.state = 4;
            sm.cmd = 0;
            FORWARD(sm);
            sm.forward = TRUE;
            sm.stepCounter = sm.seekTimeout;
            sm.acceleration = sm.seekAcceleration;
            sm.accelerate = TRUE;
          }
          break;
        case 4:
          // The jog starts at jogLoSpeed with no acceleration, one step at a time through the
          // porch.
          sm.state = 12;
          sm.cmd = 0;
          // Load local sequencer parameters
          sm.forward = sm.jogForward;
          // Start stepping
          sm.stepCounter = 1;
          // Accelerating from the bottom
          sm.motorSpeed = sm.jogLoSpeed;
          sm.acceleration = 0;
          break;
        default:
					break;
		}
			}

			// Slots 1..4 mirror motor positions after this tick, for capture and inspection.
			m_Positions[1 + i] = sm.position;
		}

		// Only ticks that produced at least one step are recorded.
		if (stepRequired && m_CaptureON) {
			capture(new CaptureData(m_Positions, m_Debug));
		}
	}

	public void clearCapture() {
		// Drops the buffer, so the next startCapture allocates a fresh one with capacity 1000.
		m_CaptureON=false;
    m_CaptureData = null;
    m_CaptureSize=0;
		}

	public void stopCapture(){
		m_CaptureON=false;
	}
	
	public void startCapture(){
		// An existing buffer is kept, so stopping and restarting appends to the earlier capture.
		if(m_CaptureData == null){
			m_CaptureData=new CaptureData[1000];
			m_CaptureSize=0;
			m_CaptureCapacity=m_CaptureData.length;
		}
	        m_CaptureON=true;
		
	}
	
	private void capture(CaptureData data) {
		// Grows until the next slot fits, copying only the m_CaptureSize filled entries.
		while (m_CaptureSize >= m_CaptureCapacity) {
		   
				int capacity = (int) (m_CaptureCapacity * CAPTURE_EXPANSION_FACTOR);
		            CaptureData[] cdNew = new CaptureData[capacity];
	                System.arraycopy(m_CaptureData, 0, cdNew, 0, m_CaptureSize);
	                m_CaptureData = cdNew;
	                m_CaptureCapacity = m_CaptureData.length;
	        }
      
	    m_CaptureData[m_CaptureSize++] = data;
	}

	public CaptureData[] getCaptureData() {
		// Slots at and beyond getCaptureDataSize() are unfilled, so read the size together with
		// the array.
		return m_CaptureData;
	}

	public int getCaptureDataSize() {
		return m_CaptureSize;
	}
}
