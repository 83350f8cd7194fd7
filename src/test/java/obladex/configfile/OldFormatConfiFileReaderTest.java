package obladex.configfile;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import obladex.gcode.MachState;

/**
 * An old ".ecnc" settings text read into the live state and upgraded to format 7.
 */
class OldFormatConfiFileReaderTest {

	@Test
	void readsAndUpgradesFormat4() throws Exception {
		MachState state = new MachState("MACHCONTROLLER", true);
		// The first line gives the file's format; reading upgrades it to 7.
		OldFormatConfiFileReader.read(state,
				"0 = 4.0\n"
				+ "15141 = 25.4\n"
				+ "15166 = TRUE\n"
				+ "15299 = \"English (US)\"\n"
				+ "15306 = 0\n"
				+ "15355 = 2\n"
				+ "15202 = 400.0\n"     // motor 0 step ratio in the 15-slot blocks of format 4
				+ "17006 = 100.0\n"     // motor 0 limits, swapped
				+ "17007 = -100.0\n"
				+ "5221 = 3.0\n");      // G-code parameters are not taken
		assertEquals(7.0, state.getParamVersionNumber(), 0.0);
		assertEquals(25.4, state.getParamDouble(MachParam.UNIT_SIZE), 0.0);
		assertTrue(state.getParamBoolean(MachParam.PAUSE_AT_M1));
		// The stored value drops both the quotes and the part in parentheses.
		assertEquals("English", state.getParamString(15299));
		assertEquals(400.0, state.getParamDouble(MachParam.MOTOR_STEP_RATIO_OFFSET, 0), 0.0);
		// The swapped pair comes out ordered: the minimum is -100, and 17007 holds 100.
		assertEquals(-100.0, state.getParamDouble(MachParam.MOTOR_LIMIT_MIN_OFFSET, 0), 0.0);
		assertEquals(100.0, state.getParamDouble(17007), 0.0);
		assertEquals(0.02, state.getParamDouble(MachParam.CYCLE_TIME), 0.0);
		assertEquals(0.0, state.getParamDouble(5221), 0.0);
		// format 7 appends the pendant shortcuts
		assertEquals(22, state.getParamInt(15306));
		assertEquals("HB04:Spindle", state.getParamString(MachParam.MASK_SHORTCUT, 0));
		assertEquals("MPG_HOME", state.getParamString(MachParam.MASK_SHORTCUT | 1, 21));

		// The message gives the 1-based line number and the raw line; "fast" is not a number.
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> OldFormatConfiFileReader.read(state, "0 = 7.0\n15149 = fast\n"));
		assertEquals("line 2 was bad: '15149 = fast'", e.getMessage());
	}
}
