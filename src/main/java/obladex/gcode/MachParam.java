/*
 * Assigns fixed numbers to machine parameters, together with _BASE and _STRIDE pairs and offsets
 * used alongside them. getParamNames() uses reflection to gather the parameter names declared by
 * com.obladex.gcode.MachParam and by this class into one duplicate-free list. It leaves out helper
 * constants such as bases, strides, offsets, counts and obsolete entries, judging only by their
 * names.
 */
package obladex.gcode;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedList;

/**
 *	Machine parameter names, etc.
 * For use in MachState.
 */

public class MachParam implements  com.obladex.gcode.MachParam {

	/**
	 * Excluded by name in getParamNames, so it never appears in the name list.
	 */
	public static final int MAX_ACCESSIBLE_PARAMETER_NUMBER = 10320;


	/**
	 * These are values for AXIS_GRID_SIZE_MODE, not parameter numbers, yet they pass every filter
	 * in getParamNames and are listed as names too.
	 */
	public static final int AXIS_GRID_SIZE_MODE_MANUAL = 0;
	public static final int AXIS_GRID_SIZE_MODE_AUTOMATIC = 1;

	public static final int AXIS_GRID_SIZE_MODE              = 16500;
	public static final int AXIS_GRID_LINE_WIDTH             = 16501;

	public static final int AXIS_GRID_SPACING                = 16502;
	public static final int AXIS_GRID_X_MIN                  = 16503;
	public static final int AXIS_GRID_Y_MIN                  = 16504;
	public static final int AXIS_GRID_Z_MIN                  = 16506;
	public static final int AXIS_GRID_X_MAX                  = 16507;
	public static final int AXIS_GRID_Y_MAX                  = 16508;
	public static final int AXIS_GRID_Z_MAX                  = 16509;
	public static final int AXIS_GRID_XY_POS                 = 16510;
	public static final int AXIS_GRID_YZ_POS                 = 16511;
	public static final int AXIS_GRID_ZX_POS                 = 16512;

	/**
	 * Dropped from the name list by its _BASE suffix, as PROBE_CALIB_STRIDE is by _STRIDE.
	 */
	public static final int PROBE_CALIB_BASE                 = 15194;

	public static final int PROBE_CALIB_STRIDE               = 2;

	public static final int PARAM_2000_G31_PROBE             = 2000;


	public static final int PARAM_5161_G28_HOME              = 5161;
	public static final int PARAM_5181_G30_HOME              = 5181;
	public static final int PARAM_5191_SCALE                 = 5191;

	/**
	 * Ends in _OFFSET, so getParamNames leaves it out; G92_SAVED_OFFSETS ends in OFFSETS and is
	 * kept.
	 */
	public static final int PARAM_5211_G92_OFFSET            = 5211;
	public static final int PARAM_5220_WORK_OFFSET_NO        = 5220;

	/**
	 * Kept in the name list because it ends in _1, not _OFFSET; PARAM_5220_WORK_OFFSET_NO likewise
	 * ends in _NO.
	 */
	public static final int PARAM_5221_WORK_OFFSET_1         = 5221;

	public static final int WORK_OFFSET_STRIDE               = 20;


	static final int TOOL_CONFIG_BASE                        = 14000;

	static final int TOOL_CONFIG_STRIDE                      = 2;

	public static final int G92_SAVED_OFFSETS                = 15000;

	static final int MOTOR_CONFIG_BASE                       = 17000;

	static final int MOTOR_CONFIG_STRIDE                     = 32;


	/**
	 * The _OBSOLETE suffix keeps these five out of the name list.
	 */
	public static final int JOG_LO_VELOCITY_OBSOLETE         = 15290;
	public static final int JOG_HI_VELOCITY_OBSOLETE         = 15291;

	public static final int JOG_ACCELERATION_OBSOLETE        = 15292;

	public static final int JOG_CRAWL_OBSOLETE               = 15293;
	public static final int JOG_PORCH_OBSOLETE               = 15294;

	public static final int TOAD4_COMM_LOG_ENABLE            = 15295;
	public static final int JAVA_CONSOLE_LOG_ENABLE          = 15296;
	public static final int SCREEN_UPDATE_RATE               = 15297;

	public static final int UI_SIZE                          = 15298;
	public static final int LANGUAGE                         = 15299;
	public static final int DISPLAY_FORMAT                   = 15300;
	public static final int FILEDIALOG_START_DIRECTORY       = 15301;
	public static final int COM_PORT_NAME                    = 15302;

	public static final int MOTOR_TEST_ACCELERATION          = 15303;
	public static final int MOTOR_TEST_START_VELOCITY        = 15304;
	public static final int MOTOR_TEST_TOP_VELOCITY          = 15305;
	public static final int NUMBER_OF_SHORTCUTS              = 15306;
	public static final int MOTOR_TEST_DIRECTION             = 15307;
	public static final int MOTOR_TEST_JERK                  = 15308;
	/**
	 * Neither this count nor the base after it is listed: one contains NUMBER_OF, the other ends
	 * in _OBSOLETE.
	 */
	static final int NUMBER_OF_MACRO_FILE_NAMES_OBSOLETE  = 10;
	public static final int MACRO_FILE_NAME_BASE_OBSOLETE = 15310; // base address of macro file names, variable length



	public static final int COLOR_X_AXIS = 15320; // the color of axis parts.
	public static final int COLOR_Y_AXIS = 15321;
	public static final int COLOR_Z_AXIS = 15322;

	public static final int TOOL_WIDTH_DISPLAY_OVERRIDE = 15330; // if 0 use "actual" tool width, if > 0 draw the tool at this width.
	public static final int COLOR_TOOL = 15331; // color of the cutting tool.
	public static final int COLOR_PATH_MACHINED_SPINDLE_ON = 15335; // color of the tool path (position), spindle on, path already machined.
	public static final int COLOR_PATH_MACHINED_SPINDLE_OFF = 15336; // color of the tool path (position), spindle off, path already machined.
	public static final int COLOR_PATH_PLANNED_SPINDLE_ON = 15337; // color of future (planned) tool path, spindle on.
	public static final int COLOR_PATH_PLANNED_SPINDLE_OFF = 15338;// color of future (planned) tool path, spindle off.
	public static final int PLANNED_TOOLPATH_WIDTH = 15339; // Width of the planned toolpath.
	public static final int MACHINED_TOOLPATH_WIDTH = 15340; // Width of the machined toolpath.

	public static final int EXPORT_FORMAT = 15350; // Preferred export format.
	public static final int CSV_NUMBER_FORMAT = 15351;
	public static final int CSV_LIST_ITEM_SEPARATOR = 15352;

	public static final int USE_COMM_PORT = 15353; // Use communication port.

	public static final int MOTOR_CONTROLLER = 15355; // Motor controller model.

	static final int JOG_CONFIG_BASE = 15400;

	static final int JOG_CONFIG_STRIDE = 15;


	/**
	 * Counts and limits such as this, MAX_NUMBER_OF_SHORTCUTS and JOYSTICK_MAX_NUMBER_OF_BUTTONS
	 * contain NUMBER_OF and are skipped by getParamNames.
	 */
	public static final int NUMBER_OF_JOYSTICK_ACTIONS = 10;
	static final int JOYSTICK_BUTTON_ACTIONS_BASE      = 15500;

	static final int JOYSTICK_BUTTON_ACTIONS_STRIDE    = 2;

	/**
	 * Names ending in _OFFSET, here and for the shortcut key and action offsets, are never listed
	 * as parameters.
	 */
	public static final int JOYSTICK_BUTTON_PRESSED_OFFSET  = 0x08000000;
	public static final int JOYSTICK_BUTTON_RELEASED_OFFSET = 0x08000001;

	public static final int MAX_NUMBER_OF_SHORTCUTS = 200;
	static final int SHORTCUTS_BASE                 = 15500;

	static final int SHORTCUTS_STRIDE               = 2;
	public static final int SHORTCUTS_KEY_NAME_OFFSET    = 0x10000000;
	public static final int SHORTCUTS_ACTION_NAME_OFFSET = 0x10000001;

	public static final int JOYSTICK_MAX_NUMBER_OF_BUTTONS  = 64;
	static final int JOYSTICK_STICK_ACTIONS_BASE         = 15700;

	static final int JOYSTICK_STICK_ACTIONS_STRIDE       = 10;
	/**
	 * JOYSTICK_STICK_NEGATIVE_CENTERED lacks the _OFFSET suffix, so unlike the two after it, it is
	 * listed as a name.
	 */
	public static final int JOYSTICK_STICK_NEGATIVE_CENTERED  = 0;
	public static final int JOYSTICK_STICK_NEGATIVE_OFFSET    = 1;
	public static final int JOYSTICK_STICK_POSITIVE_OFFSET    = 2;

	// Macro file names, e.g. $T1
	static final int NUMBER_OF_MACRO_FILE_NAMES = 50;
	public static final int MACRO_FILE_NAME_BASE     = 16340; // base address of macro file names

	/**
	 * Collects the names of the static parameter fields of the given class,
	 * skipping offsets, strides, bases, obsolete entries, masks and counts.
	 */
	private static void getParamNames(Class<?> parameterClassName, LinkedList<String> parameterNames) {
		// getDeclaredFields returns only fields declared by the given class, not inherited ones,
		// and the JDK promises no order, so the list order follows whatever reflection returns.
		Field[] classElements = parameterClassName.getDeclaredFields();
		for (int ii = 0; ii < classElements.length; ii++) {
			Field element = classElements[ii];
			// Instance fields are skipped; only static constants are considered.
			if (Modifier.isStatic(element.getModifiers())) {
				String param = element.getName();
				// The filters run in sequence and the first match skips the field, e.g.
				// PROBE_CALIB_BASE stops here at _BASE and JOYSTICK_BUTTON_PRESSED_OFFSET at
				// _OFFSET.
				if (param.endsWith("_OFFSET")) continue;
				if (param.endsWith("_STRIDE")) continue;
				if (param.endsWith("_BASE")) continue;
				if (param.endsWith("_OBSOLETE")) continue; // Exclude obsolete Parameters.
				if (param.startsWith("MASK_")) continue;
				if (param.equals("MAX_ACCESSIBLE_PARAMETER_NUMBER")) continue;
				if (param.indexOf("NUMBER_OF")>=0) continue; // exclude NUMBER_OF nnn
				// Any field starting with MOTOR_VELOCITY_SCALER is listed as VELOCITY_SCALER; the
				// duplicate check below collapses several such fields into one entry.
				if (param.startsWith("MOTOR_VELOCITY_SCALER")) param = "VELOCITY_SCALER";
				// A name containing any lowercase letter is blanked and then skipped, so only
				// all-uppercase names reach the list, e.g. a camelCase static field is dropped.
				for (int ic = 0; ic < param.length(); ic++) {
					if (Character.isLowerCase(param.charAt(ic))) {
						param = "";
						break;
					}
				}
				if (param.length() == 0) continue;
				// The first occurrence wins; since the interface is scanned first, a name declared
				// in both keeps the interface's place in the list.
				if (!parameterNames.contains(param)) parameterNames.add(param);
			}
		}
	}

	public static LinkedList<String> getParamNames() {
		LinkedList<String> parameterNames = new LinkedList<String>();
		// Two scans are needed because getDeclaredFields does not include the interface's
		// constants; each call builds a new list.
		getParamNames( com.obladex.gcode.MachParam.class, parameterNames);
		getParamNames( MachParam                  .class, parameterNames);
		return parameterNames;
	}

}
