/*
 * Lists the machining states and puts some of them into run, stop and hold sets, which the static
 * helpers query.
 */
package motorcontrol;

import java.util.EnumSet;

public enum MachiningState {
	STEP_WAIT,
	
	START_RUNNING,			/**< Run state */
	PAUSED,					/**< Hold state */
	STOPPED,				/**< Stop state */
	RUNNING,				/**< Run state */
	
	START_JOG_FWD,
	START_JOG_REV,
	JOGGING_FWD,
	JOGGING_REV,
	STOP_JOGGING,

	PAUSING,				/**< Run state */
	STOPPING,				/**< Run state */
	
	START_LOADING,
	LOADING,
	STOP_LOADING,
	
	START_HOMING,
	HOMING,
	
	TEST_START,
	TEST_WAITHOME,
	TEST_RUNNING,
	TEST_WAITHOME2,
	
	DEBUG,	
	;
	
	private static EnumSet<MachiningState> m_StopStates = EnumSet.of(
			  STOPPED
				)	;
	private static EnumSet<MachiningState> m_HoldStates = EnumSet.of(
			  PAUSED
				)	;
	/**
	 * The transitional PAUSING and STOPPING states count as running. Jogging, loading, homing,
	 * test and debug states are in none of the sets, so all three helpers return false for them.
	 */
	private static EnumSet<MachiningState> m_RunStates = EnumSet.of(
			  START_RUNNING,
			  RUNNING,
			  PAUSING,
			  STOPPING
				);

	public static boolean isRunState(MachiningState state)
	{
		// EnumSet.contains returns false for null, so a null state is none of run, stop or hold.
		return m_RunStates.contains(state);
	}
	
	public static boolean isStopState(MachiningState state)
	{
		return m_StopStates.contains(state);
	}
	
	public static boolean isHoldState(MachiningState state)
	{
		return m_HoldStates.contains(state);
	}
}
