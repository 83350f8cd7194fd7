/*
 * Builds a table of per-cycle target positions, in motor steps, for a test move of one motor. The
 * constructor reads the cycle time, steps per millimetre and whether a home switch exists from the
 * machine state. calculateTestMoves samples a ramp-up, cruise and ramp-down profile and, when
 * there is no home switch, adds a slow move back past the start and then forward to zero. Each
 * step change is checked against controller limits as it is produced.
 */
package motorcontrol;

import com.obladex.motorcontroller.MotorController;

import obladex.gcode.MachParam;
import obladex.gcode.MachState;

import java.util.ArrayList;

/**
 * Tool motion testing utilities.
 * 
 */
public class MotionTest  
{
	public enum State  {
		START_TEST,
		GO_HOME,
		TEST_RUN,
		RETURN_HOME,
		TEST_COMPLED,
	}
	
	private State m_State;
	private int m_Motor;
	private MotorController m_MotorController2;
	
	private ArrayList<Integer> m_Position;
	private int m_MoveTestIndex;
	private boolean m_HasHomeSwitch;
	private int[] m_InitialPosition;
	private int m_Direction;
	private double m_RunLength;
	private double m_HiVelo;
	private double m_LoVelo;
	private double m_Accel;
	private double m_CycleTime;  
	private double m_StepSize;
	
	public int getMotorUnderTest()
	{
		return m_Motor;
	}
	
	public double getRunLength()
	{
		return m_RunLength;
	}
	
	
	public MotionTest(MotorController motorController, MachState machState, int motor, double loVelo, double hiVelo, double accel, int direction)
	{
		m_MotorController2 = motorController;
		m_State = State.START_TEST;
		m_Motor = motor;
		m_Direction  = direction;
		
		// A home switch counts as present when this motor's polarity parameter is zero or more.
		m_HasHomeSwitch = machState.getParamInt(MachParam.MOTOR_HOME_POLARITY_OFFSET, m_Motor) >= 0 ? true : false;
		m_CycleTime = machState.getParamDouble(MachParam.CYCLE_TIME);
		m_HiVelo = hiVelo;
		m_LoVelo = loVelo;
		m_Accel = accel;
		
		m_StepSize = machState.getParamDouble(MachParam.MOTOR_STEP_RATIO_OFFSET, m_Motor);
    	
	}
	
	/**
		Calculate test moves after acceleration and cruise velocity are known. 
	
		The move ramps up from the low velocity to the high velocity, cruises the travel
		length and ramps down again.
		
		When the machine has no homing switch configured, the move finally goes back
		past the start and returns to position zero.
	*/
	private void calculateTestMoves()
	{
		m_Position = new ArrayList<Integer>();
		
		double travelLength = 25.0; // [mm]
		double dt = m_CycleTime;
		// Converts a per-cycle step change into the controller's velocity unit: the velocity
		// factor divided by the cycle time.
		double steps2abs = m_MotorController2.getVelocityFactor() / dt;	
		
		// Example: lo 2 mm/s, hi 10 mm/s and accel 40 mm/s² give rampTime 0.2 s, maintainTime
		// 25/10 = 2.5 s and totalTime 2.9 s.
		double rampTime = (m_HiVelo - m_LoVelo) / m_Accel; 
		double maintainTime = (travelLength) / m_HiVelo;
		double totalTime = rampTime + maintainTime + rampTime;
		
		double t = 0.0;
		double distance = 0.0;
		int position0 = 0, position = 0;
		for (; t <= totalTime; t += dt) {
			double t0;
			
			t0 = t; if (t0 > rampTime) t0 = rampTime;
			// Ramp distance from lo speed under constant acceleration, capped at rampTime. With
			// the numbers above, t=0.1 gives 0.2 + 0.2 = 0.4 mm.
			distance = m_LoVelo * t0 + 0.5 * m_Accel * t0 * t0;
			
			t0 = t - t0; 
			if (t0 > 0) {
				if (t0 > maintainTime) t0 = maintainTime;
				distance += m_HiVelo * t0;
				
				// Time spent past the cruise phase. Deceleration starts from hiVelo, which is the
				// speed at which the ramp ends.
				t0 = (t - rampTime - maintainTime); 
				if (t0 > 0)
					distance += m_HiVelo * t0 - 0.5 * m_Accel * t0 * t0;
			}
			
			// The cast truncates toward zero, giving whole steps.
			position = (int) (distance * m_StepSize);
			
			// quota is this cycle's step delta. It must fit a signed 16-bit value and speed an
			// unsigned 16-bit value, or ASSERT aborts the calculation.
			int quota = position - position0;

			int speed = (int)(Math.abs(quota * steps2abs) + 0.5);
			
			ASSERT(speed >= 0 && speed <= 0xffff);
			ASSERT(quota >= -32768 && quota <= 32767);
			
			m_Position.add(position);
			
			position0 = position;
		}
		
		// Converts the last whole-step position back to millimetres. Truncation and sampling at
		// multiples of dt make this the distance actually commanded.
		m_RunLength = position / m_StepSize;
		
		if (!m_HasHomeSwitch) {
			/* Move back past the start position */
			
			int reverseDist = (int) (-1.0 * m_StepSize);

			for (; position > reverseDist; ) {
				
				// Each cycle steps back by the distance the low speed covers in one cycle, until
				// the position is at or below -1 mm.
				position -= (int) (m_CycleTime * m_LoVelo * m_StepSize);
				
				int quota = position - position0;

				int speed = (int)(Math.abs(quota * steps2abs) + 0.5);
				
				ASSERT(speed >= 0 && speed <= 0xffff);
				ASSERT(quota >= -32768 && quota <= 32767);
				
				m_Position.add(position);
				
				position0 = position;
			}
				
				for (; position < 0; ) {
					
					position += (int) (m_CycleTime * m_LoVelo * m_StepSize); 	// linear
					int quota = position - position0;

					// The final forward sample is clamped to exactly zero, and quota becomes the
					// remaining distance, so the table ends at the start position.
					if (position > 0) {
						quota = 0 - position0;
						position = 0; // Limit to zero
					}
					
					int speed = (int)(Math.abs(quota * steps2abs) + 0.5);
					int maxint = m_MotorController2.getMaxVelo();
					int maxspd = m_MotorController2.getMaxTravel();
					
					// On this leg, speed is checked against getMaxVelo and quota against
					// getMaxTravel instead of the fixed 16-bit limits.
					ASSERT(speed >= 0 && speed <= maxint);
					ASSERT(quota >= -maxspd && quota <= maxspd);
					
					m_Position.add(position);
					
					position0 = position;
				}
			
		}
	}
	
	
	/**
	 * Unlike Java's assert statement, this check is always active. It throws an
	 * IllegalArgumentException with no message.
	 */
	private void ASSERT(boolean value)
	{
		if (value != true)
			throw new IllegalArgumentException();
	}

	
}
