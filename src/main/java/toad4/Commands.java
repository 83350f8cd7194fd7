package toad4;

/**
 * Command codes of the TOAD4 board (the top five bits of a command byte, the low three bits
 * select the motor) and the number of response bytes each one answers with.
 */
public class Commands
{
	/**
	 * The codes index m_CommandResp directly, so each code needs its entry at that same position
	 * there. Codes 4 to 7 have no constant here but keep their slots in the table. Five bits allow
	 * codes up to 0x1f.
	 */
	public static final int
		MOVE_REVERSE      = 0x00,
		MOVE_FORWARD      = 0x01,
		JOG_REVERSE       = 0x02,
		JOG_FORWARD       = 0x03,
		RESET_QUEUE       = 0x08,
		ENABLE_QUEUE      = 0x09,
		QUEUE_STATE       = 0x0a,
		MOTOR_STATE       = 0x0b,
		SET_MODE          = 0x0c,
		SEEK_HOME         = 0x0d,
		CTRL_JOG          = 0x0e,
		SET_POS           = 0x0f,
		GET_POS           = 0x10,
		GET_VERSION       = 0x11,
		ARM_PROBE         = 0x12,
		GET_PROBE_POS     = 0x13,
		CONFIG_PROBE      = 0x14,
		SET_OUTPUT        = 0x15,
		GET_INPUT         = 0x16;

	/**
	 * Response bytes per command code, the error code byte included. The ramp commands (4..7)
	 * answer nothing.
	 */
	public static final int[] m_CommandResp =
	{
		1, 1,          // move reverse/forward
		1, 1,          // jog reverse/forward
		0, 0, 0, 0,    // ramp up/down
		1,             // reset queue
		1,             // enable queue
		4,             // queue state: state, size, capacity
		2,             // motor state
		1,             // set mode
		1,             // seek home
		1,             // jog control
		1,             // set position
		5,             // get position
		17,            // version string, 16 bytes
		1,             // arm probe
		5,             // probe position
		1,             // config probe
		1,             // set output
		2,             // get input
	};
}
