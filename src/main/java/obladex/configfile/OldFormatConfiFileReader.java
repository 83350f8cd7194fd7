/*
 * Reads an old-format configuration text of "number = value" lines into a MachState, then migrates
 * it to parameter format version 7.0. Each line is parsed to a parameter number and a value,
 * remapped or dropped according to the version read so far, and stored by type. After all lines
 * are read, version-gated upgrade steps run in ascending order, each raising the version so later
 * steps chain. Some fix-ups then run regardless of version. The static helpers reach the state
 * only through a static field that read sets on entry.
 */
package obladex.configfile;

import obladex.gcode.MachState;

import java.io.BufferedReader;
import java.io.StringReader;

import static obladex.configfile.MachParam.*;

public class OldFormatConfiFileReader {

	/**
	 * Target state shared by all helper methods; read assigns it before parsing and sets it back
	 * to null after the upgrades, so the helpers only work during a read call.
	 */
	private static MachState m_MachState;

	/**
	 * Accepts "0x" or "#" prefixed hex, or plain decimal, e.g. "#FF8000" gives 0xFF8000 and "255"
	 * gives 255; any parse failure, including null input, prints the trace and yields 0xFFFFFF.
	 */
	public static int stringAsColorInt(String s) {
		try {
			if (s.startsWith("0x"))
				return Integer.parseInt(s.substring(2), 16);
			else if (s.startsWith("#"))
				return Integer.parseInt(s.substring(1), 16);
			return Integer.parseInt(s);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0xFFFFFF;
	}

	public static String colorIntAsString(int colorInt) {
		// Uppercase hex padded to at least six digits, e.g. 255 gives "#0000FF"; a negative int
		// prints all eight hex digits of its two's complement form.
		return String.format("#%06X", colorInt);
	}

	/**
	 * Removes only space characters; tabs and other whitespace stay in place.
	 */
	private static String removeLeadingWhite(String s) {
		while (s.startsWith(" "))
			s = s.substring(1);
		return s;
	}

	private static String removeTrailingWhite(String s) {
		while (s.endsWith(" "))
			s = s.substring(0, s.length() - 1);
		return s;
	}

	/**
	 * Returns 0 when there is no sign character, so callers can tell "unsigned" from an explicit
	 * "+".
	 */
	private static int parseSign(String s) {
		if (s.startsWith("-"))
			return -1;
		else if (s.startsWith("+"))
			return 1;
		else
			return 0;
	}

	/**
	 * Trims spaces on both sides before parsing, so a key such as " 15213 " parses; the sign is
	 * removed and applied by hand.
	 */
	private static int parseInt(String s) {
		s = removeTrailingWhite(removeLeadingWhite(s));
		int sign = parseSign(s);
		if (0 == sign)
			sign = 1;
		else
			s = s.substring(1);
		return sign * Integer.parseInt(s);
	}
	
	/**
	 * Unlike parseInt this does not trim; read only passes values that were already trimmed.
	 */
	private static double parseDouble(String s) {
		int sign = parseSign(s);
		if (0 == sign)
			sign = 1;
		else
			s = s.substring(1);
		return sign * Double.parseDouble(s);
	}
	
	/**
	 * Thin delegates to the state held in m_MachState; they throw if called while it is null.
	 */
	private static double getParamVersionNumber() { return m_MachState.getParamVersionNumber(); }
	private static void setParamVersionNumber(double x) { m_MachState.setParamVersionNumber(x); }
	private static void setParam(int param, int index, Object x) { m_MachState.setParam(param, index, x); }
	private static void setParam(int param, Object x) { m_MachState.setParam(param, x); }
	private static double getParamDouble(int param) { return m_MachState.getParamDouble(param); }
	private static double getParamDouble(int param, int index) { return m_MachState.getParamDouble(param, index); }
	private static int getParamInt(int param) { return m_MachState.getParamInt(param); }
	private static int getParamInt(int param, int index) { return m_MachState.getParamInt(param, index); }
	private static boolean getParamBoolean(int param) { return m_MachState.getParamBoolean(param); }
	private static String getParamString(int param) { return m_MachState.getParamString(param); }

	/**
	 * Reads a config file in the old "param = value" format into the given
	 * state and upgrades it to the latest parameter format version.
	 */
	public static void read(MachState state, String s) throws Exception {
		m_MachState = state;
		try (BufferedReader reader = new BufferedReader(new StringReader(s))) {
			String line;
			int lineNumber = 0;
			while ((line = reader.readLine()) != null) {
				++lineNumber;
				// A line without '=' gives -1 here, so the substring below throws and the line is
				// reported as bad; empty lines therefore fail too.
				final int eqsign_pos = line.indexOf("=");
				try {
					int param = parseInt(line.substring(0, eqsign_pos));
					String val = removeTrailingWhite(removeLeadingWhite(line.substring(eqsign_pos + 1)));
					// Parameter 0 carries the format version; because the checks below use the
					// version read so far, it must come before the lines it governs.
					if (param == 0) {
						setParamVersionNumber(parseDouble(val));
						continue;
					} else if (getParamVersionNumber() == 1.0) {
						// Under version 1.0, numbers 15500 up to 15627 are dropped before any
						// other handling.
						if ((param >= 15500 && param < 15628))
							// skip these params
							continue;
					}
					if (getParamVersionNumber() == 2) {
						// length compensation is reset to 0
						if (param == LENGTH_COMPENSATION) {
							param = LENGTH_COMPENSATION;
							val = "0";
						}
					}
					if (getParamVersionNumber() < 4.0) {
						// adjust old tool params
						final int TOOL_BASE = 15200,
								  TOOL_STEP = 10;
						// For versions below 4, a key in 15200..15279 splits into tool and index,
						// e.g. 15213 gives tool 1, index 3, new key 17000 + 32 + 3 = 17035; tools
						// 6 and 7 are dropped.
						if (param >= TOOL_BASE && param < TOOL_BASE + TOOL_STEP*8) {
							int tool = (param - TOOL_BASE) / TOOL_STEP;
							int tindex = (param - TOOL_BASE) % TOOL_STEP;
							if (tool >= 6) {
								// ignore this tool
								continue;
							}
							param = 17000 + tool*32 + tindex;
						}
						final int TOOL_LENGTH_BASE = 15400,
						 		  TOOL_LENGTH_STEP = 10;
						// The remapped keys from the block above start at 17000, so they never
						// fall into this 15400..15479 range again; e.g. 15423 gives tool 2, index
						// 3, new key 15400 + 30 + 3 = 15433.
						if (param >= TOOL_LENGTH_BASE && param < TOOL_LENGTH_BASE + TOOL_LENGTH_STEP*8) {
							int tool = (param - TOOL_LENGTH_BASE) / TOOL_LENGTH_STEP;
							int tindex = (param - TOOL_LENGTH_BASE) % TOOL_LENGTH_STEP;
							if (tool >= 6) {
								// ignore this tool
								continue;
							}
							param = 15400 + tool*15 + tindex;
						}
					}
					if (getParamVersionNumber() == 4.0) {
						// adjust old tool params
						final int TOOL_BASE = 15200,
								  TOOL_STEP = 15;
						// Version 4.0 packs tools in steps of 15 over 15200..15289; e.g. 15217
						// gives tool 1, index 2, new key 17034.
						if (param >= TOOL_BASE && param < TOOL_BASE + TOOL_STEP*6) {
							param = 17000 + ((param - TOOL_BASE) / TOOL_STEP) * 32 + ((param - TOOL_BASE) % TOOL_STEP);
						}
					}
					if (getParamVersionNumber() < 5.0) {
						// ignore old tool description params
						final int TOOL_BASE = 17000,
								  TOOL_STEP = 32;
						// Index 1 of each of the six 32-slot tool blocks is dropped; keys remapped
						// above reach this check too, so under version 3, 15201 becomes 17001 and
						// is skipped.
						if (param >= TOOL_BASE && param < TOOL_BASE + TOOL_STEP*6){
							if ((param - TOOL_BASE) % TOOL_STEP == 1) {
								// ignore this parameter
								continue;
							}
						}
					}
					// The threshold is compared against the key after all remapping above.
					if (param <= obladex.gcode.MachParam.MAX_ACCESSIBLE_PARAMETER_NUMBER) {
						continue; // skip params we don't care about anymore
					} else if (val.startsWith("NaN")) {
						setParam(param, Double.NaN);
					} else if (val.startsWith("\"")) {
						// Drops the first and last characters, assumed to be the quotes.
						setParam(param, val.substring(1, val.length()-1));
					} else if (val.indexOf(".") >= 0) {
						setParam(param, parseDouble(val));
					} else if (val.startsWith("TRUE")) {
						setParam(param, true);
					} else if (val.startsWith("FALSE")) {
						setParam(param, false);
					} else {
						// Integer values go through parseDouble and are truncated, so "-7" stores
						// -7 as an int.
						setParam(param, (int) parseDouble(val));
					}
				} catch (Exception ex) {
					// Any failure on the line, whether parsing, a missing '=', or a rejected
					// setParam, is reported with its 1-based line number and raw text.
					throw new IllegalArgumentException("line " + lineNumber + " was bad: '" + line + "'");
				}
			}
			// config file format upgrades
			double UPGRADE_VERSION = 2.0;
			// Each upgrade step runs only below its target and then raises the version, so a 1.0
			// file passes through every step from 2.0 to 7.0 in order.
			if (getParamVersionNumber() < UPGRADE_VERSION) {
				System.out.println("...config file format " + getParamVersionNumber() +
						" upgrading to format " + UPGRADE_VERSION);
				// Copies each obsolete single jog value into all four per-axis slots.
				for (int i=0; i<4; i++) {
					setParam(JOG_LO_VELOCITY_OFFSET, i, getParamDouble(obladex.gcode.MachParam.JOG_LO_VELOCITY_OBSOLETE));
					setParam(JOG_HI_VELOCITY_OFFSET, i, getParamDouble(obladex.gcode.MachParam.JOG_HI_VELOCITY_OBSOLETE));
					setParam(JOG_ACCELERATION_OFFSET, i, getParamDouble(obladex.gcode.MachParam.JOG_ACCELERATION_OBSOLETE));
					setParam(JOG_CRAWL_OFFSET, i, getParamDouble(obladex.gcode.MachParam.JOG_CRAWL_OBSOLETE));
					setParam(JOG_MIN_CRAWL_OFFSET, i, getParamDouble(obladex.gcode.MachParam.JOG_PORCH_OBSOLETE));
				}
				setParamVersionNumber(UPGRADE_VERSION);
			}
			UPGRADE_VERSION = 3;
			if (getParamVersionNumber() < UPGRADE_VERSION) {
				System.out.println("...config file format " + getParamVersionNumber() +
						" upgrading to format " + UPGRADE_VERSION);
				// 15306 holds the shortcut count; 268435456/268435457 hold shortcut name/command
				int i = getParamInt(obladex.gcode.MachParam.NUMBER_OF_SHORTCUTS);
				// Appends four shortcuts after the existing ones; with a count of 5 they fill
				// slots 5 to 8 and the count becomes 9.
				setParam(obladex.gcode.MachParam.SHORTCUTS_KEY_NAME_OFFSET, i, "SHIFT LEFT"); setParam(obladex.gcode.MachParam.SHORTCUTS_ACTION_NAME_OFFSET, i++, "JOG_A_MINUS");
				setParam(obladex.gcode.MachParam.SHORTCUTS_KEY_NAME_OFFSET, i, "SHIFT RIGHT"); setParam(obladex.gcode.MachParam.SHORTCUTS_ACTION_NAME_OFFSET, i++, "JOG_A_PLUS");
				setParam(obladex.gcode.MachParam.SHORTCUTS_KEY_NAME_OFFSET, i, "SHIFT DOWN"); setParam(obladex.gcode.MachParam.SHORTCUTS_ACTION_NAME_OFFSET, i++, "JOG_Z_MINUS");
				setParam(obladex.gcode.MachParam.SHORTCUTS_KEY_NAME_OFFSET, i, "SHIFT UP"); setParam(obladex.gcode.MachParam.SHORTCUTS_ACTION_NAME_OFFSET, i++, "JOG_Z_PLUS");
				setParam(obladex.gcode.MachParam.NUMBER_OF_SHORTCUTS, i);
				setParamVersionNumber(UPGRADE_VERSION);
			}
			UPGRADE_VERSION = 4.0;
			if (getParamVersionNumber() < UPGRADE_VERSION) {
				System.out.println("...config file format " + getParamVersionNumber() +
						" upgrading to format " + UPGRADE_VERSION);
				// Disables motors 4 and 5.
				for (int i=4; i<6; ++i)
					setParam(MOTOR_MACH_ENABLED_OFFSET, i, false);
				if (getParamBoolean(X_PAIRED_WITH_A)) {
					// motor 3 becomes the slave of motor 0
					setParam(MOTOR_MASTER_MOTOR_OFFSET, 3, -1); // -1 means no motor
					setParam(MOTOR_SLAVE_MOTOR_OFFSET, 3, -1);
					setParam(MOTOR_SLAVE_MOTOR_OFFSET, 0, 3);
				}
				setParamVersionNumber(UPGRADE_VERSION);
			}
			UPGRADE_VERSION = 5.0;
			if (getParamVersionNumber() < UPGRADE_VERSION) {
				System.out.println("...config file format " + getParamVersionNumber() +
						" upgrading to format " + UPGRADE_VERSION);
				// Resets the home position of motors 0 to 5 to 0.0.
				for (int i=0; i<6; ++i)
					setParam(MOTOR_HOME_POSITION_OFFSET, i, 0.0);
				setParamVersionNumber(UPGRADE_VERSION);
			}
			UPGRADE_VERSION = 6.0;
			if (getParamVersionNumber() < UPGRADE_VERSION) {
				System.out.println("...config file format " + getParamVersionNumber() +
						" upgrading to format " + UPGRADE_VERSION);
				// This step changes no parameters; it only raises the version.
				setParamVersionNumber(UPGRADE_VERSION);
			}
			// Runs on every read: a non-positive minimum crawl on any of the four axes becomes
			// 0.1.
			for (int i=0; i<4; ++i) {
				if (getParamDouble(JOG_MIN_CRAWL_OFFSET, i) <= 0) {
					setParam(JOG_MIN_CRAWL_OFFSET, i, 0.1);
				}
			}
			for (int i=0; i<4; ++i) {
				final double min = getParamDouble(MOTOR_LIMIT_MIN_OFFSET, i),
						     max = getParamDouble(MOTOR_LIMIT_MAX_OFFSET, i);
				// Swaps reversed limits, e.g. min 10 and max -5 become min -5 and max 10.
				if (max < min) {
					setParam(MOTOR_LIMIT_MIN_OFFSET, i, max);
					setParam(MOTOR_LIMIT_MAX_OFFSET, i, min);
				}
			}
			try {
				// An IllegalArgumentException from this lookup is swallowed, so the rename never
				// stops the read.
				if ("English (US)".equals(getParamString(obladex.gcode.MachParam.LANGUAGE))) {
					setParam(obladex.gcode.MachParam.LANGUAGE, "English");
				}
			} catch (IllegalArgumentException iae) {
				// ignored
			}
			UPGRADE_VERSION = 7.0;
			if (getParamVersionNumber() < UPGRADE_VERSION) {
				System.out.println("...config file format " + getParamVersionNumber() +
						" upgrading to format " + UPGRADE_VERSION);
				// The version is raised before the 22 shortcut entries are appended; the count
				// grows by 22.
				setParamVersionNumber(UPGRADE_VERSION);
				int i = getParamInt(obladex.gcode.MachParam.NUMBER_OF_SHORTCUTS);
				setParam(obladex.gcode.MachParam.SHORTCUTS_KEY_NAME_OFFSET, i, "HB04:Spindle"); setParam(obladex.gcode.MachParam.SHORTCUTS_ACTION_NAME_OFFSET, i++, "MPG_SPINDLE_TOGGLE");
				setParam(obladex.gcode.MachParam.SHORTCUTS_KEY_NAME_OFFSET, i, "HB04:Start/Pause"); setParam(obladex.gcode.MachParam.SHORTCUTS_ACTION_NAME_OFFSET, i++, "MPG_RUN_HOLD_TOGGLE");
				setParam(obladex.gcode.MachParam.SHORTCUTS_KEY_NAME_OFFSET, i, "HB04:Stop"); setParam(obladex.gcode.MachParam.SHORTCUTS_ACTION_NAME_OFFSET, i++, "MPG_STOP");
				setParam(obladex.gcode.MachParam.SHORTCUTS_KEY_NAME_OFFSET, i, "HB04:Goto Origin"); setParam(obladex.gcode.MachParam.SHORTCUTS_ACTION_NAME_OFFSET, i++, "MPG_GOTO_ORIGIN_XY");
				setParam(obladex.gcode.MachParam.SHORTCUTS_KEY_NAME_OFFSET, i, "HB04:Set Origin"); setParam(obladex.gcode.MachParam.SHORTCUTS_ACTION_NAME_OFFSET, i++, "MPG_PROBE_ORIGIN");
				setParam(obladex.gcode.MachParam.SHORTCUTS_KEY_NAME_OFFSET, i, "HB04:Safe-Z"); setParam(obladex.gcode.MachParam.SHORTCUTS_ACTION_NAME_OFFSET, i++, "MPG_GOTO_SAFE_Z");
				setParam(obladex.gcode.MachParam.SHORTCUTS_KEY_NAME_OFFSET, i, "HB04:Probe-Z"); setParam(obladex.gcode.MachParam.SHORTCUTS_ACTION_NAME_OFFSET, i++, "MPG_PROBE_Z");
				setParam(obladex.gcode.MachParam.SHORTCUTS_KEY_NAME_OFFSET, i, "HB04:RESET"); setParam(obladex.gcode.MachParam.SHORTCUTS_ACTION_NAME_OFFSET, i++, "MPG_HOME");
				setParam(obladex.gcode.MachParam.SHORTCUTS_KEY_NAME_OFFSET, i, "HB04:= 0"); setParam(obladex.gcode.MachParam.SHORTCUTS_ACTION_NAME_OFFSET, i++, "MPG_ZERO");
				setParam(obladex.gcode.MachParam.SHORTCUTS_KEY_NAME_OFFSET, i, "HB04:= 1/2"); setParam(obladex.gcode.MachParam.SHORTCUTS_ACTION_NAME_OFFSET, i++, "MPG_EDGE");
				setParam(obladex.gcode.MachParam.SHORTCUTS_KEY_NAME_OFFSET, i, "HB04:Step++"); setParam(obladex.gcode.MachParam.SHORTCUTS_ACTION_NAME_OFFSET, i++, "MPG_STEP");
				setParam(obladex.gcode.MachParam.SHORTCUTS_KEY_NAME_OFFSET, i, "HB04:Rewind"); setParam(obladex.gcode.MachParam.SHORTCUTS_ACTION_NAME_OFFSET, i++, "MPG_NEXT_TOOL");
				setParam(obladex.gcode.MachParam.SHORTCUTS_KEY_NAME_OFFSET, i, "HB04B:Feed-"); setParam(obladex.gcode.MachParam.SHORTCUTS_ACTION_NAME_OFFSET, i++, "FEED_OVERRIDE_MINUS");
				setParam(obladex.gcode.MachParam.SHORTCUTS_KEY_NAME_OFFSET, i, "HB04B:Feed+"); setParam(obladex.gcode.MachParam.SHORTCUTS_ACTION_NAME_OFFSET, i++, "FEED_OVERRIDE_PLUS");
				setParam(obladex.gcode.MachParam.SHORTCUTS_KEY_NAME_OFFSET, i, "HB04B:Spindle-"); setParam(obladex.gcode.MachParam.SHORTCUTS_ACTION_NAME_OFFSET, i++, "SPINDLE_OVERRIDE_MINUS");
				setParam(obladex.gcode.MachParam.SHORTCUTS_KEY_NAME_OFFSET, i, "HB04B:Spindle+"); setParam(obladex.gcode.MachParam.SHORTCUTS_ACTION_NAME_OFFSET, i++, "SPINDLE_OVERRIDE_PLUS");
				setParam(obladex.gcode.MachParam.SHORTCUTS_KEY_NAME_OFFSET, i, "HB04B:Start/Pause"); setParam(obladex.gcode.MachParam.SHORTCUTS_ACTION_NAME_OFFSET, i++, "MPG_RUN_HOLD_TOGGLE");
				setParam(obladex.gcode.MachParam.SHORTCUTS_KEY_NAME_OFFSET, i, "HB04B:Stop"); setParam(obladex.gcode.MachParam.SHORTCUTS_ACTION_NAME_OFFSET, i++, "MPG_STOP");
				setParam(obladex.gcode.MachParam.SHORTCUTS_KEY_NAME_OFFSET, i, "HB04B:Goto Origin"); setParam(obladex.gcode.MachParam.SHORTCUTS_ACTION_NAME_OFFSET, i++, "MPG_GOTO_ORIGIN_XY");
				setParam(obladex.gcode.MachParam.SHORTCUTS_KEY_NAME_OFFSET, i, "HB04B:Safe-Z"); setParam(obladex.gcode.MachParam.SHORTCUTS_ACTION_NAME_OFFSET, i++, "MPG_GOTO_SAFE_Z");
				setParam(obladex.gcode.MachParam.SHORTCUTS_KEY_NAME_OFFSET, i, "HB04B:Probe-Z"); setParam(obladex.gcode.MachParam.SHORTCUTS_ACTION_NAME_OFFSET, i++, "MPG_PROBE_Z");
				setParam(obladex.gcode.MachParam.SHORTCUTS_KEY_NAME_OFFSET, i, "HB04B:RESET"); setParam(obladex.gcode.MachParam.SHORTCUTS_ACTION_NAME_OFFSET, i++, "MPG_HOME");
				setParam(obladex.gcode.MachParam.NUMBER_OF_SHORTCUTS, i);
			}
			// Runs on every read, so this cycle time replaces whatever value the file held for
			// this controller type.
			if (motorcontrol.MachController.MOTOR_CONTROLLER_TOAD4_PLUS == getParamInt(obladex.gcode.MachParam.MOTOR_CONTROLLER)) {
				setParam(CYCLE_TIME, 0.02);
			}
		}
		m_MachState = null;
	}

}
