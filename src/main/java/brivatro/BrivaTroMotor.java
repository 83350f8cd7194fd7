/*
 * Drives one motor's 8-byte slot in a shared outgoing message buffer, one control cycle at a time,
 * and reads its status back from the same offset of an incoming buffer. Each cycle,
 * handleEverything clears the command byte and writes the group/enable byte. It then runs the MPG,
 * jog, homing, reset-position and move handlers, and each one acts only when the State field is in
 * its own states. Command methods such as startJogging, startHoming and setMpgTarget only switch
 * State; the handlers then do the work on later cycles. reconfigureMotor converts the axis
 * parameters from MachState into steps and speed values, and observers on those parameters re-run
 * it.
 */
package brivatro;

import com.obladex.motorcontroller.MotorController;
import com.obladex.uwk.Observer;

import obladex.gcode.MachParam;
import obladex.gcode.MachState;

import java.util.EnumSet;

public final class BrivaTroMotor {


	/**
	 * When set, move writes a signed 16-bit step count into bytes 2–3; otherwise byte 2 holds the
	 * count and byte 3 a direction flag.
	 */
	boolean FW201 = true;
	
	/**
	 * EnumSet.range depends on the declaration order of State, so adding a state between JOG_START
	 * and JOG_STOPPING silently adds it to this set.
	 */
	static final EnumSet<State> m_JogStates = EnumSet.range(State.JOG_START, State.JOG_STOPPING);

	/**
	 * Also order-based: everything from HOME_START through RESET_POSITION counts as homing,
	 * including RESET_POSITION itself.
	 */
	static final EnumSet<State> m_HomingStates = EnumSet.range(State.HOME_START, State.RESET_POSITION);

	/**
	 * Command codes for byte 0 of the slot; handleEverything writes 0 there at the start of each
	 * cycle.
	 */
	static final int CMD_NOP = 0;
	static final int CMD_MOVE = 1;
	static final int CMD_RESET_POSITION = 2;
	static final int CMD_REINIT_MOTOR = 3;
	static final int CMD_RESET_MOTOR = 4;


	 private double m_UnitSize;

	 /**
	  * Static, so the values passed by the most recently constructed motor apply to every
	  * instance.
	  */
	 private static int m_MaxVelo;
	 private static int m_MaxTravel;


	/**
	 * Set by reconfigureMotor: speed = steps per cycle × (m_NCOSize/m_NCOFreq)/cycletime, and the
	 * inverse. With the defaults and cycletime 0.001, one step per cycle equals speed 655.36.
	 */
	private volatile double m_StepsPerCycletime2Speed;
	private volatile double m_Speed2StepsPerCycletime;
	private volatile double m_Cycletime;
	private volatile int m_QueueSize;
	private volatile int m_QueueCapacity;
	private volatile boolean m_IsMachMotor;

	/**
	 * Copied from the device report by updateFromData; the handlers check m_QueueSize so they do
	 * not overfill the device queue.
	 */
	private volatile boolean m_QueueFull;
	private volatile boolean m_QueueEmpty;
	private volatile State m_State = State.IDLE;
	/**
	 * Ramp speed in message speed units; accelerate changes it by at most one acceleration per
	 * call.
	 */
	private volatile int m_CurrentSpeed;
	private volatile boolean m_CurrentDir;

	private volatile boolean m_JogForward;
	/**
	 * Steps still to send in a stepped jog; move subtracts every step count it sends, for any kind
	 * of move, and stops at zero.
	 */
	private volatile int m_JogStepsLeft;
	private volatile int m_JogStepSpeed;
	private volatile int m_JogSlowSpeed;
	private volatile int m_JogFastSpeed;
	private volatile int m_JogSpeed;
	private volatile int m_JogStepLength;
	private volatile int m_JogAcceleration;
	/**
	 * Updated directly by its own JOG_MODE observer, not by reconfigureMotor.
	 */
	private int m_JogMode = 0;

	private volatile int m_HomingMaxSpeed;
	private volatile int m_HomingCrawlSpeed;
	private volatile int m_HomingAcceleration;
	/**
	 * Steps sent while braking after the home switch was reached.
	 */
	private volatile int m_HomingOvershoot;

	private volatile boolean m_LimitsEnable;
	private volatile int m_LimitPositionMin;
	private volatile int m_LimitPositionMax;


	private double m_StepSize;
	volatile int m_HomePolarity;
	volatile boolean m_DirPolarity;
	private volatile boolean m_HomeActive;

	private volatile int m_SetMotorPositionTo;

	/**
	 * Reported position in steps, negated by updateFromData when m_DirPolarity is false.
	 */
	private volatile int m_Position;
	/**
	 * Position that handleMoves last commanded; startRunning and stopRunning set it back to the
	 * reported position.
	 */
	private volatile int m_PlannedMotorPosition;
	/**
	 * Start of this motor's slot in both buffers (motor × 8), so motor 2 uses bytes 16–23.
	 */
	private volatile int m_Offset;
	private volatile byte[] m_MessageData;
	/**
	 * Cycles in two seconds, e.g. 2000 at cycletime 0.001; m_Timeout is reloaded to it while the
	 * motor is not idle and counts down once it is idle.
	 */
	private int m_TimeOutResetValue;
	private int m_Timeout;
	private int m_GroupId;
	private int m_CurrentMode;
	private volatile double m_NCOSize = 65536.0;
	private volatile double m_NCOFreq = 100000.0;
	/**
	 * -1 means no axis is assigned, and reconfigureMotor returns early until assignAxis sets one.
	 */
	private volatile int m_Axis = -1;
	private volatile int m_Motor;

	private volatile MachState m_MachState;
	private volatile Observer m_MachStateObserver;


	private volatile int m_SlaveMotor = -1;
	private volatile int m_MasterMotor = -1;



	private int m_HomeStartOfBraking = 0;
	private BrivaTroSimulator2 m_Simulator;



	private boolean m_PositionReset;








	/**
	 * Records the slot and a group id of motor + 1, and registers the observers. Axis-specific
	 * parameters are only observed after assignAxis.
	 */
	BrivaTroMotor(BrivaTroSimulator2 simulator, MachState machState, int motor, byte[] messageData, int maxVelo, int maxTravel) {
		m_Simulator = simulator;
		m_MaxVelo = maxVelo;
		m_MaxTravel = maxTravel;

		m_Motor = motor;
	    m_GroupId = 1+m_Motor;

	    m_Offset = 8*motor;
		m_MessageData = messageData;
		m_MachState = machState;
		// Kept in a field so that updateDependency can pass this same instance to removeObserver.
		m_MachStateObserver = (observable) -> reconfigureMotor();

		// probe polarity
		m_MachState.getVariable(MachParam.PROBE_POLARITY).addObserver((observable) -> m_Simulator.setProbePolarity(m_MachState.getParamBoolean(MachParam.PROBE_POLARITY)));


		// cycle time, jog mode and unit size
		m_MachState.getVariable(MachParam.CYCLE_TIME).addObserver(m_MachStateObserver);
		m_MachState.getVariable(MachParam.JOG_MODE).addObserver((observable) -> m_JogMode = m_MachState.getParamInt(MachParam.JOG_MODE));
		m_MachState.getVariable(MachParam.UNIT_SIZE).addObserver((observable) -> m_UnitSize = m_MachState.getParamDouble(MachParam.UNIT_SIZE));


	}


	public int getSlave() {
		return m_SlaveMotor;
	}


	public int getMaster() {
		return m_MasterMotor;
	}



	boolean isHoming() {
		return m_HomingStates.contains(m_State);
	}




	boolean isPositionReset() {
		return m_PositionReset;
	}





	/**
	 * A negative axis skips that half, so the first assignment (previous -1) only adds the
	 * observer, and assigning -1 only removes it.
	 */
	private void updateDependency(int variable, int previous, int next) {

		if (previous>=0)
		m_MachState.getVariable(variable, previous).removeObserver(m_MachStateObserver);
		if (next>=0)
		m_MachState.getVariable(variable, next).addObserver(m_MachStateObserver);


	}








	/**
	 * Records master and slave, then rebinds the reconfiguration observer to the new axis's
	 * parameters. reconfigureMotor is not called directly here.
	 */
	public void assignAxis(int axis, int master, int slave) {
		
		m_MasterMotor = master;
		m_SlaveMotor = slave;

		int previous = m_Axis;
		m_Axis = axis;

		// move the reconfiguration observer from the previous axis parameters to the new ones
		updateDependency(MachParam.MOTOR_STEP_RATIO_OFFSET, previous, axis);
		updateDependency(MachParam.JOG_ACCELERATION_OFFSET, previous, axis);
		updateDependency(MachParam.JOG_HI_VELOCITY_OFFSET, previous, axis);
		updateDependency(MachParam.JOG_LO_VELOCITY_OFFSET, previous, axis);
		updateDependency(MachParam.JOG_LO_VELOCITY_OFFSET, previous, axis);
		updateDependency(MachParam.JOG_HI_VELOCITY_OFFSET, previous, axis);
		updateDependency(MachParam.JOG_MIN_CRAWL_OFFSET, previous, axis);
		updateDependency(MachParam.JOG_LO_VELOCITY_OFFSET, previous, axis);




	    updateDependency(MachParam.MOTOR_LIMIT_ENABLED_OFFSET, previous, axis);
	    updateDependency(MachParam.MOTOR_LIMIT_MIN_OFFSET, previous, axis);
	    updateDependency(MachParam.MOTOR_LIMIT_MAX_OFFSET, previous, axis);
	    updateDependency(MachParam.MOTOR_HOME_POLARITY_OFFSET, previous, axis);
	    updateDependency(MachParam.MOTOR_DIR_POLARITY_OFFSET, previous, axis);
	    updateDependency(Integer.MIN_VALUE, previous, axis);
	    updateDependency(MachParam.MOTOR_HOMING_ACCELERATION_OFFSET, previous, axis);
	    updateDependency(MachParam.MOTOR_HOMING_MAX_SPEED_OFFSET, previous, axis);
	    updateDependency(MachParam.MOTOR_HOMING_CRAWL_SPEED_OFFSET, previous, axis);
	    updateDependency(MachParam.MOTOR_MACH_ENABLED_OFFSET, previous, axis);










	}





	public MotorController.MotorState getMotorState() {
		// Read once into a local so that every comparison sees the same state; the MPG states fall
		// through to BUSY.
		State state = m_State;
		if (state == State.IDLE)
			return MotorController.MotorState.READY;
		else if (state == State.RUNNING)
			return MotorController.MotorState.RUNNING;
		else if (m_HomingStates.contains(state))
			return MotorController.MotorState.HOMING;
		else if (m_JogStates.contains(state))
			return MotorController.MotorState.JOGGING;
		else
			return MotorController.MotorState.BUSY;
	}


	/**
	 * Speeds become param × stepSize × cycletime (steps per cycle) × m_StepsPerCycletime2Speed.
	 * For example, 10 units/s at 1000 steps/unit and 0.001 s gives 10 steps per cycle, or speed
	 * 6553 with the default ratio. Limits and lengths are param × stepSize, in steps.
	 */
	private void reconfigureMotor() {

		if (m_Axis<0)
			return;

		MachState machState = m_MachState;
		int axis = m_Axis;
		double ncoRatio = m_NCOSize/m_NCOFreq;
		
		double stepSize = machState.getParamDouble(MachParam.MOTOR_STEP_RATIO_OFFSET, axis);
		double cycletime =  machState.getParamDouble(MachParam.CYCLE_TIME);
		
		m_StepSize = stepSize;
		m_Cycletime = cycletime;
		m_StepsPerCycletime2Speed = ncoRatio/m_Cycletime;
		m_Speed2StepsPerCycletime = m_Cycletime/ncoRatio;
		
		m_JogAcceleration = (int) (machState.getParamDouble(MachParam.JOG_ACCELERATION_OFFSET, axis) * stepSize * cycletime);
		m_HomingAcceleration = (int)(machState.getParamDouble(MachParam.MOTOR_HOMING_ACCELERATION_OFFSET, axis) * stepSize * cycletime);
		m_HomingMaxSpeed = (int) (machState.getParamDouble(MachParam.MOTOR_HOMING_MAX_SPEED_OFFSET, axis) * stepSize * cycletime * m_StepsPerCycletime2Speed);
		m_HomingCrawlSpeed = (int) (machState.getParamDouble(MachParam.MOTOR_HOMING_CRAWL_SPEED_OFFSET, axis) * stepSize * cycletime * m_StepsPerCycletime2Speed);
		m_JogSlowSpeed = (int) (machState.getParamDouble(MachParam.JOG_LO_VELOCITY_OFFSET, axis) * stepSize * cycletime * m_StepsPerCycletime2Speed);
		m_JogFastSpeed = (int) (machState.getParamDouble(MachParam.JOG_HI_VELOCITY_OFFSET, axis) * stepSize * cycletime * m_StepsPerCycletime2Speed);
		m_JogStepLength = (int) (machState.getParamDouble(MachParam.JOG_MIN_CRAWL_OFFSET, axis) * stepSize);
		m_JogStepSpeed = (int) (machState.getParamDouble(MachParam.JOG_LO_VELOCITY_OFFSET, axis) * stepSize * cycletime * m_StepsPerCycletime2Speed);

		m_LimitsEnable = machState.getParamBoolean(MachParam.MOTOR_LIMIT_ENABLED_OFFSET, axis);
		m_LimitPositionMin = (int)(machState.getParamDouble(MachParam.MOTOR_LIMIT_MIN_OFFSET, axis) * stepSize);
		m_LimitPositionMax = (int)(machState.getParamDouble(MachParam.MOTOR_LIMIT_MAX_OFFSET, axis) * stepSize);
		m_HomePolarity = machState.getParamInt(MachParam.MOTOR_HOME_POLARITY_OFFSET, axis);
		m_DirPolarity = machState.getParamInt(MachParam.MOTOR_DIR_POLARITY_OFFSET, axis) == 1;
		
		m_IsMachMotor = machState.getParamBoolean(MachParam.MOTOR_MACH_ENABLED_OFFSET, axis);
		m_TimeOutResetValue = (int) (2.0/cycletime);
		m_CurrentMode = machState.getParamInt(Integer.MIN_VALUE, axis);
		// Pushes the polarities and step size to the simulator so that its feedback matches this
		// configuration.
		m_Simulator.setPolarities(m_Motor, m_HomePolarity==1, m_DirPolarity);
		m_Simulator.setStepSize(m_Motor, m_StepSize);

	}


	/**
	 * Accepted only from IDLE or JOG_STOPPING. It is refused when the position is already at or
	 * past the limit in the requested direction.
	 */
	boolean startJogging(boolean forward) throws Exception {

		if (m_State == State.IDLE || m_State == State.JOG_STOPPING)
			;
		else
			return false;

		if (m_LimitsEnable) {
			if (forward && m_Position >= m_LimitPositionMax)
				return false;
			else if (!forward && m_Position <= m_LimitPositionMin)
				return false;
		}

		// Speed is zeroed only from IDLE, so a restart during JOG_STOPPING continues the ramp from
		// the current speed.
		if (m_State == State.IDLE)
			m_CurrentSpeed = 0;


		m_State = State.JOG_START;
		m_JogForward = forward;

		return true;

	}


	void stopJogging() {
		if (!m_JogStates.contains(m_State))
			return;

		// A stepped jog is not interrupted; it finishes its step count.
		if (m_State == State.JOG_STEP)
			return;

		m_State = State.JOG_STOPPING;
	}


	/**
	 * setPositionTo is applied by handleResetPosition once homing ends; Integer.MIN_VALUE there
	 * skips writing a position.
	 */
	void startHoming(int setPositionTo) {
		if (m_State != State.IDLE)
			return;
		m_State = State.HOME_START;
		m_SetMotorPositionTo = setPositionTo;
	}


	void stopHoming() {
		if (!m_HomingStates.contains(m_State))
			return;

		m_State = State.HOME_STOP;
	}




	void setPosition(int position) {
		if (m_State != State.IDLE)
			return;

		m_SetMotorPositionTo = position;
		m_State = State.RESET_POSITION;

	}

	
	
	int getPosition() {
		return m_Position;
	}



	/**
	 * Acts only when the device queue holds two or fewer entries. The do/while repeats the switch
	 * whenever a case changed state, so a transition and the first action of the new state happen
	 * in the same cycle.
	 */
	void handleJog() {

		if (m_QueueSize > 2)
			return;

		int distanceToLimit;

		// The else pairs with the outer if, because the inner if already has its own else; with
		// limits disabled the distance is unbounded.
		if (m_LimitsEnable)
		if (m_JogForward) {
			distanceToLimit = m_LimitPositionMax - m_Position;
		}
		else {
			distanceToLimit = m_Position - m_LimitPositionMin;
		}


		else
			distanceToLimit = Integer.MAX_VALUE;


		State state;

		do {

		state = m_State;

		switch (m_State) {
			case JOG_START:
				// Incremental modes convert 1, 0.1, 0.01 or 0.001 units to steps via m_StepSize ×
				// m_UnitSize; for example, stepSize 1000 and unitSize 1 give 100 steps for X100.
				// An unknown mode goes straight to stopping.
				switch (m_JogMode) {
					case MachParam.JogModeFast:
						m_JogSpeed = m_JogFastSpeed;
						m_JogStepsLeft = m_JogStepLength;
						m_State = State.JOG_FAST;
						break;
					case MachParam.JogModeSlow:
						m_JogSpeed = m_JogSlowSpeed;
						m_JogStepsLeft = m_JogStepLength;
						m_State = State.JOG_SLOW;
						break;
					case MachParam.JogModeX1000:
						m_JogStepsLeft = (int)(1*m_StepSize*m_UnitSize);
						m_State = State.JOG_STEP;
						break;
					case MachParam.JogModeX100:
						m_JogStepsLeft = (int)(.1*m_StepSize*m_UnitSize);
						m_State = State.JOG_STEP;
						break;
					case MachParam.JogModeX10:
						m_JogStepsLeft = (int)(.01*m_StepSize*m_UnitSize);
						m_State = State.JOG_STEP;
						break;
					case MachParam.JogModeX1:
						m_JogStepsLeft = (int)(.001*m_StepSize*m_UnitSize);
						m_State = State.JOG_STEP;
						break;
					case MachParam.JogModeX0:
						m_JogStepsLeft = 1;
						m_State = State.JOG_STEP;
						break;
					default:
						m_State = State.JOG_STOPPING;
						break;
				}
				break;
			case JOG_FAST:
			case JOG_SLOW:
				// Braking estimate: s is the time to brake from m_CurrentSpeed plus two cycles of
				// margin, and steps = ½·a·s² converted to steps.
				double s = m_CurrentSpeed * m_Cycletime / m_JogAcceleration + 2*m_Cycletime;
				int steps = (int)(.5*(m_JogAcceleration*m_Speed2StepsPerCycletime/(m_Cycletime*m_Cycletime))*s*s);
				// Keeps ramping toward the jog speed while the limit is farther away than the
				// braking distance.
				if (distanceToLimit>steps)
				accelerate(m_JogForward, m_JogSpeed, m_JogAcceleration);
				else
				m_State = State.JOG_DECELEREATE_TO_LIMIT;

				break;

			case JOG_DECELEREATE_TO_LIMIT:
				// Slows by one acceleration per cycle and sends that cycle's steps; when the speed
				// or the step count reaches zero it switches to crawling.
				m_CurrentSpeed -= m_JogAcceleration;
				steps = (int) (m_CurrentSpeed*m_Speed2StepsPerCycletime);
				if (m_CurrentSpeed>0 && steps > 0)
				move(m_JogForward, steps, m_CurrentSpeed);
				else {
					m_State = State.JOG_CRAWL_TO_LIMIT;
				}
				break;


			case JOG_CRAWL_TO_LIMIT:
				if (distanceToLimit>0) {
					// One step at a time, sent only when the queue is empty, so that m_Position is
					// updated before the next distance check.
					if (m_QueueSize==0)
						move(m_JogForward, 1, (int) m_StepsPerCycletime2Speed);
				}
				else
				m_State = State.JOG_STOPPING;
				break;
			case JOG_STEP:
				// Sends chunks of the steps for m_JogStepSpeed, at least 1 and at most the steps
				// left, while fewer than 4 entries are queued. It goes idle only after the queue
				// drains.
				if (m_JogStepsLeft>0) {
					if (m_QueueSize<4) {
						steps = (int) (m_JogStepSpeed*m_Speed2StepsPerCycletime);
						if (steps<1)
							steps=1;
						if (steps > m_JogStepsLeft)
							steps= m_JogStepsLeft;
						move(m_JogForward, steps, m_JogStepSpeed);
					}
				}
				else {
					if (m_QueueSize==0)
					m_State = State.IDLE;
				}

				break;
			case JOG_STOPPING:
				// Steps still owed by a stepped jog continue at step speed; otherwise the motor
				// ramps to zero and goes idle once accelerate reports the target reached.
				if (m_JogStepsLeft>0) {
					accelerate(m_JogForward, m_JogStepSpeed, m_JogAcceleration);
				}
				else {
					if (accelerate(m_JogForward,  0, m_JogAcceleration))
					m_State = State.IDLE;
				}
				break;
		}



		} while (state!=m_State);


	}


	
	
	/**
	 * Byte 0 gets CMD_MOVE, bytes 4–5 the speed as 16-bit little-endian. When forward differs from
	 * m_DirPolarity the direction is inverted.
	 */
	private void move(boolean forward, int steps, int speed) {


		if (steps<m_JogStepsLeft)
			m_JogStepsLeft -= steps;
		else
			m_JogStepsLeft = 0;

		int h = m_Offset;

		m_MessageData[h+0] = CMD_MOVE;
		
		if (FW201) {
		
			if (forward!=m_DirPolarity)
			steps = -steps;
			
			m_MessageData[h+2] = (byte) (steps & 0xff);
			m_MessageData[h+3] = (byte) (steps >> 8);
			
		}
		
		else {
			
			
			m_MessageData[h+2] = (byte) (steps & 0xff);
			m_MessageData[h+3] = (byte)((forward==m_DirPolarity) ? 1 : 0);
		}



		m_MessageData[h+4] = (byte) (speed & 0xff);
		m_MessageData[h+5] = (byte) (speed >> 8 & 0xff);


	}

	
	/**
	 * Moves m_CurrentSpeed toward targetSpeed by at most acceleration without overshooting, then
	 * sends one cycle's steps at that speed. For example, from 500 toward 0 with acceleration 200:
	 * 300, 100, 0, and it returns true on the third call.
	 */
	private boolean accelerate(boolean forward, int targetSpeed, int acceleration) {


		m_CurrentDir = forward;
		int currentSpeed = m_CurrentSpeed;
		
		if (currentSpeed<targetSpeed) {
				currentSpeed += acceleration;
				if (currentSpeed>targetSpeed)
					currentSpeed = targetSpeed;
		}
		else if (currentSpeed>targetSpeed) {
			currentSpeed -= acceleration;
			if (currentSpeed < targetSpeed)
				currentSpeed = targetSpeed;
		}
 
		m_CurrentSpeed = currentSpeed;


		// Sent even when the speed is zero, which queues a move of zero steps.
		move(forward, (int) (currentSpeed*m_Speed2StepsPerCycletime), currentSpeed);





		return currentSpeed==targetSpeed;
		
		
	}






	/**
	 * State at the start of each pass of handleHome's loop; the loop repeats while a pass changed
	 * the state.
	 */
	State state0;
	void handleHome() {

		do {

			state0 = m_State;

		// Checked inside the loop, so a transition is not followed up while the queue is busy.
		if (m_QueueSize > 2)
			return;


		switch (m_State) {
			// If the switch is already active, the motor first drives forward off it and brakes;
			// then it drives backward onto the switch.
			case HOME_START:
				m_CurrentSpeed = 0;
				if (m_HomeActive)
				m_State = State.HOME_ACCEL_OUT_OF_REFSW;
				else
				m_State = State.HOME_ACCEL_TO_REFSW;
				break;
			case HOME_ACCEL_OUT_OF_REFSW:
				if (m_HomeActive) {
					accelerate(true, m_HomingMaxSpeed, m_HomingAcceleration);
				}
				else {
					m_State = State.HOME_DECEL_OUT_OF_REFSW;
				}
				break;
			case HOME_DECEL_OUT_OF_REFSW:
			{
				if (accelerate(true, 0, m_HomingAcceleration))
				m_State = State.HOME_ACCEL_TO_REFSW;
				break;
			}

			case HOME_ACCEL_TO_REFSW:
				if (!m_HomeActive) {
					accelerate(false, m_HomingMaxSpeed, m_HomingAcceleration);
				}
				else {
					// Overshoot counting restarts from the moment the switch is reached.
					m_HomingOvershoot = 0;
					m_State = State.HOME_DECEL_TO_REFSW;
				}
				break;

			case HOME_DECEL_TO_REFSW:
				if (accelerate(false, 0, m_HomingAcceleration)) {
					m_State = State.HOME_CRAWL_OUT_OF_REFSW;
				}
				// Adds the steps sent by this braking cycle.
				m_HomingOvershoot += (int) (m_CurrentSpeed*m_Speed2StepsPerCycletime);

				break;
			case HOME_APPROACH_REFSW:
				if (m_HomingOvershoot>0) {
					m_CurrentSpeed = m_HomingCrawlSpeed;
					int steps = (int) (m_CurrentSpeed*m_Speed2StepsPerCycletime);
					if (steps<1)
						steps=1;
					if (steps> m_HomingOvershoot)
						steps = m_HomingOvershoot;
					m_HomingOvershoot -= steps;


					move(true, steps, m_CurrentSpeed);
				}
				else {
					m_State = State.HOME_CRAWL_OUT_OF_REFSW;
				}
				break;
			case HOME_CRAWL_OUT_OF_REFSW:
				// Leaves the switch forward in 10-step moves at crawl speed.
				m_CurrentSpeed = m_HomingCrawlSpeed;
				if (m_HomeActive) {
					if (m_QueueSize <= 8) {
					move(true, 10, m_CurrentSpeed);
					}
				}
				else {
					// Waits for the queue to drain so that m_Position reflects the last step
					// before the position is reset.
					if (m_QueueSize == 0)
					m_State = State.RESET_POSITION;
				}
				break;
			case HOME_STOP:
				// Ramps down in whatever direction the motor was last moving.
				if (accelerate(m_CurrentDir, 0, m_HomingAcceleration))
				m_State = State.IDLE;
				break;
			// Returns so that handleResetPosition, which runs next in handleEverything, handles
			// this state in the same cycle.
			case RESET_POSITION:
			default:
				return;
		}
		} while (state0!=m_State);
	}









	/**
	 * Writes CMD_RESET_POSITION with the target as 32-bit little-endian in bytes 4–7, every cycle
	 * until the reported position equals the target, and then goes idle. The sign flip matches the
	 * negation in updateFromData.
	 */
	void handleResetPosition() {


		if (m_State!=State.RESET_POSITION)
			return;

		if (m_SetMotorPositionTo!=Integer.MIN_VALUE) {

			int position;
			if (m_DirPolarity) {
				position = m_SetMotorPositionTo;
			}
			else {
				position =-m_SetMotorPositionTo;
			}


			int h = m_Offset;
			m_MessageData[h+0] = CMD_RESET_POSITION;
			m_MessageData[h+4] = (byte) (position & 0xff);
			m_MessageData[h+5] = (byte) (position >> 8 & 0xff);
			m_MessageData[h+6] = (byte) (position >> 16 & 0xff);
			m_MessageData[h+7] = (byte) (position >> 24 & 0xff);
			if (m_Position == m_SetMotorPositionTo) {
				m_PositionReset = true;
				m_State = State.IDLE;
			}
		}
		else {
			m_PositionReset = true;
			m_State = State.IDLE;
		}

	}



	private void handleMoves(int motorPosition) {
		if (m_State!=State.RUNNING)
			return;
		int speed;
		// The steps requested this cycle are the difference from the last planned position, and
		// the speed is the one that covers them in one cycle.
		int delta = motorPosition-m_PlannedMotorPosition;
		boolean forward;
		int steps;
		if (delta>0) {
			forward = true;
			steps = delta;
		}
		else {
			forward = false;
			steps = -delta;
		}

		speed = (int) (steps*m_StepsPerCycletime2Speed);


		// Clamps to m_MaxTravel and m_MaxVelo and reports the event on stderr.
		if (steps>m_MaxTravel) {
			System.err.printf("motor %d move %d > %d [%d => %d]\n",m_Offset/8,steps,m_MaxTravel,m_PlannedMotorPosition,motorPosition );
			steps = m_MaxTravel;
		}

		if (speed>m_MaxVelo)
		{
			System.err.printf("motor %d velo %d > %d [%d => %d]\n",m_Offset/8,speed,m_MaxVelo,m_PlannedMotorPosition,motorPosition );
			speed = m_MaxVelo;
		}



		// Small step counts can round to speed 0; in that case nothing is moved this cycle.
		if (speed <= 0 && steps!=0 ) {
			System.err.printf("motor %d velo %d <= %d [%d => %d]\n",m_Offset/8,speed,0,m_PlannedMotorPosition,motorPosition );
			speed = 0;
			steps = 0;
		}

		move(forward, steps, speed);



		// Advances by the full delta even when the steps were clamped.
		m_PlannedMotorPosition += delta;


	}



	/**
	 * Non-idle states reload m_Timeout. A running motor with the mach-enabled flag uses group 0.
	 * The enable bits depend on the mode: mode 2 drops from 0x30 to 0x10, and mode 3 drops to
	 * none, once the motor has been idle for m_TimeOutResetValue cycles. Manual jog mode sets no
	 * bits and clears m_PositionReset.
	 */
	private void handleEnableAndGrouping() {

		if (m_State!=State.IDLE)
			m_Timeout  = m_TimeOutResetValue;

		byte groupId = (byte)m_GroupId;

		if (m_State==State.RUNNING && m_IsMachMotor )
			groupId=0;

		if (m_JogMode != MachParam.JogModeManual) {


			// 0x10 / 0x30 are the enable bits sent with the group id
			switch (m_CurrentMode) {
				case 0:
					groupId |= 0x10;
					break;
				case 1:
					groupId |= 0x30;
					break;
				case 2:
					if (m_Timeout>0) {
						groupId |= 0x30;
					}
					else {
						groupId |= 0x10;
					}
					break;
				case 3:
					if (m_Timeout>0) {
						groupId |= 0x30;
					}
					break;
			}
		}
		else
			m_PositionReset = false;

		 m_MessageData[m_Offset+1] =  groupId;

	}


	void disableMotor() {
		// Clears only the two enable bits and keeps the group id; the next handleEverything
		// rewrites the byte.
		m_MessageData[m_Offset+1] &= ~0x30;
	}

	/**
	 * Clearing byte 0 first means the slot carries command 0 unless a handler writes one.
	 * Integer.MIN_VALUE for motorPosition means there is no new planned position this cycle.
	 */
	void handleEverything(int motorPosition) {

		m_MessageData[m_Offset] = 0;

		handleEnableAndGrouping();

		handleMPG();
		handleMPGSpeedMode();

		handleJog();
		handleHome();
		handleResetPosition();

		if (motorPosition != Integer.MIN_VALUE) {
			handleMoves(motorPosition);
		}


		if (m_Timeout>0)
			m_Timeout--;

	}



	/**
	 * Bytes 0–3 hold the position (32-bit little-endian). Byte 4 holds the queue capacity in its
	 * high nibble and the queue size in its low nibble; for example, 0x42 gives capacity 4, size
	 * 2, not full.
	 */
	void updateFromData(byte[] data) {

		int h = m_Offset;
		int position = (data[h] & 0xff);
		position += (data[h+1] & 0xff) << 8;
		position += (data[h+2] & 0xff) << 16;
		position += (data[h+3] & 0xff) << 24;



		if (m_DirPolarity) {
			m_Position = position;
		}
		else {
			m_Position = -position;
		}

		m_QueueCapacity = data[h+4] >> 4 & 0xf;
		m_QueueSize = data[h+4] & 0xf;
		m_QueueEmpty = m_QueueSize== 0;
		m_QueueFull = m_QueueSize>=m_QueueCapacity;

		// Active when bit 0 equals m_HomePolarity, so a polarity of 1 means a high input is
		// active.
		m_HomeActive = (data[h+5] & 1) == m_HomePolarity;


	}



	boolean queueFull() {
		return m_QueueFull;
	}

	boolean queueEmpty() {
		return m_QueueEmpty;
	}





	boolean isMachMotor() {
		return  m_IsMachMotor;
	}


	int queueSize() {
		return m_QueueSize;
	}

	/**
	 * Starting from the reported position makes the first handleMoves delta relative to where the
	 * motor actually is.
	 */
	void startRunning() {
		if (m_State != State.IDLE)
			return;
		m_PlannedMotorPosition = getPosition();
		m_State = State.RUNNING;


	}


	void stopRunning() {
		m_PlannedMotorPosition = getPosition();
		m_State = State.IDLE;
	}

	void abortAll() {
		// Changes only the state; speed, queued moves and MPG values are left as they are.
		m_State = State.IDLE;
	}



	boolean isHomeInputActive() {
		return m_HomeActive;
	}

	/**
	 * The order of the constants defines m_JogStates and m_HomingStates.
	 */
	enum State {
		IDLE, RUNNING, JOG_START, JOG_FAST, JOG_SLOW, JOG_STEP, JOG_DECELEREATE_TO_LIMIT, JOG_CRAWL_TO_LIMIT, JOG_STOPPING,
		HOME_START, HOME_ACCEL_OUT_OF_REFSW, HOME_DECEL_OUT_OF_REFSW, HOME_ACCEL_TO_REFSW, HOME_DECEL_TO_REFSW,
		HOME_APPROACH_REFSW, HOME_CRAWL_OUT_OF_REFSW, HOME_STOP, RESET_POSITION, MPG_MODE, MPG_MODE_SPEED
	}

	public void unsetPosition() {
		m_PositionReset = false;
	}

	int m_MpgTargetPosition = 0;
	/**
	 * Where the MPG moves sent so far will take the motor, tracked apart from the reported
	 * m_Position.
	 */
	int m_MpgPosition = 0;
	int m_MpgSpeed = 0;
	int m_MpgDir = 0;
	int m_MpgTargetSpeed = 0;



	private void handleMPGSpeedMode() {
		if (m_State!=State.MPG_MODE_SPEED)
			return;

		if (queueSize()>=2)
		return;

		// The sign of the target gives the direction. On a reversal the motor first decelerates to
		// zero in the current direction, and only then accelerates toward |target|.
		boolean dir = m_MpgTargetSpeed>0;
		// direction change while still moving: slow down first
		if (dir!=m_CurrentDir && m_CurrentSpeed!=0)
		accelerate(m_CurrentDir,0, m_JogAcceleration);
		else
		accelerate(dir, Math.abs(m_MpgTargetSpeed), m_JogAcceleration);

	}





	private void handleMPG() {
		if (m_State!=State.MPG_MODE)
			return;

		if (queueSize()>=2)
			return;


		// Uses the same braking estimate as jogging. The motor speeds up to m_MpgTargetSpeed while
		// it is farther away than that estimate and slows down, but not below m_JogSlowSpeed,
		// inside it.
		int delta = m_MpgTargetPosition - m_MpgPosition;

		if (delta==0 && m_MpgSpeed == 0) {
			m_MpgDir = 0;
			m_MpgSpeed = 0;
			m_State = State.IDLE;
			return;
		}


		double s = m_MpgSpeed * m_Cycletime / m_JogAcceleration + 2*m_Cycletime;


		int steps = (int)(.5*(m_JogAcceleration*m_Speed2StepsPerCycletime/(m_Cycletime*m_Cycletime))*s*s);

		// target lies against the current direction: treat as reached and stop
		if ((m_MpgDir>0 && delta < 0)||(m_MpgDir<0 && delta>0))
			delta = 0;

		// The direction is chosen only at standstill, so a target behind a moving axis first
		// brings it to rest through the delta 0 branch.
		if (m_MpgSpeed == 0) {
			if (delta<0)
				m_MpgDir = -1;
			if (delta>0)
				m_MpgDir = 1;
		}


		int  a = delta;

		if (a<0) a=-a;

		if (delta!=0) {
			// farther than the braking distance: accelerate
			if (a > steps) {
				m_MpgSpeed += m_JogAcceleration;
				if (m_MpgSpeed>m_MpgTargetSpeed)
					m_MpgSpeed = m_MpgTargetSpeed;

			}
			else {
				// within the braking distance: slow down
				m_MpgSpeed -= m_JogAcceleration;
				if (m_MpgSpeed<=m_JogSlowSpeed)
					m_MpgSpeed = m_JogSlowSpeed;
			}
		}
		else {
			m_MpgSpeed-=m_JogAcceleration;
			if (m_MpgSpeed<=0) {

				m_MpgSpeed = 0;
				m_MpgDir = 0;
			}
		}




		if (m_MpgSpeed>0) { // we are moving (slow down or speedup or moving at m_MpgTargetSpeed)
			// For example, speed 6553 / 655.36 = 9.999, which truncates to 9 steps; at least 1
			// step is sent, and never more than the remaining distance.
			steps= (int) (m_MpgSpeed/m_StepsPerCycletime2Speed);
			if (steps<1)
				steps = 1;
			// if target is less than next calculated position
			if (a>steps)
				a=steps;

			move(m_MpgDir>0, a, m_MpgSpeed);

			if (m_MpgDir>0)
				m_MpgPosition += a;
			else
				m_MpgPosition -= a;
		}



	}


	/**
	 * Ignored for motors without the mach-enabled flag, outside IDLE or MPG_MODE, or when the
	 * target lies beyond enabled limits. From IDLE it seeds m_MpgPosition from the reported
	 * position; in MPG_MODE it retargets without resetting the speed.
	 */
	void setMpgTarget(int end, int speed) {
		if (!m_IsMachMotor)
			return;
		if (m_State != State.IDLE && m_State != State.MPG_MODE)
			return;

		if (m_LimitsEnable) {
			if (end < m_LimitPositionMin || end > m_LimitPositionMax)
				return;
		}


		if (m_State == State.IDLE) {
			m_MpgPosition = m_Position;
			m_MpgSpeed = 0;
			m_MpgDir = 0;
		}

		m_MpgTargetSpeed = speed;

		m_MpgTargetPosition = end;
		m_State = State.MPG_MODE;
	}


	/**
	 * Like setMpgTarget but for speed mode, and without the limit check.
	 */
	void setMpgTargetSpeed(int speed) {
		if (!m_IsMachMotor)
			return;
		if (m_State != State.IDLE && m_State != State.MPG_MODE_SPEED)
			return;

		if (m_State == State.IDLE) {
			m_MpgPosition = m_Position;
			m_MpgSpeed = 0;
			m_MpgDir = 0;
		}

		m_MpgTargetSpeed = speed;
		m_State = State.MPG_MODE_SPEED;


	}




	boolean isInMpgMode() {
		return m_State == State.MPG_MODE;
	}

	boolean isIdle() {
		return m_State == State.IDLE;
	}


}
