package obladex.gcode;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.obladex.uwk.InvalidValueException;
import com.obladex.uwk.Multiplexer;
import com.obladex.uwk.NumericVariable;
import com.obladex.uwk.SimpleVariable;
import com.obladex.uwk.UWKit;
import com.obladex.uwk.Variable;
import com.obladex.uwk.VariableObserver;

import motorcontrol.MachiningState;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.vecmath.Color3f;

/**
 * The machine and interpreter state: every setting and modal value as a numbered parameter (ids in
 * MachParam), each held in a variable that widgets bind to, plus the current position in local
 * (program) coordinates.
 * <p>
 * Grouped ids (MASK_x | offset, index) resolve to flat numbers, e.g. motor i parameters start at
 * 17000 + 32*i, so the grouped and the flat form reach the same variable. Lengths are stored in
 * millimeters; UNIT_SIZE (15141) is millimeters per program unit (1.0 for G21, 25.4 for G20).
 * <p>
 * Local to axis: the local position is rotated about the G68 center (15139/15140) by 15138 (radians)
 * when 15130 is on, then the work offset of the current coordinate system (5221 + (n-1)*20,
 * n = 5220), the G52/G92 offset (5211...) and on Z the length of the H tool (15137) are added.
 */
public class MachState implements com.obladex.gcode.MachState {

	private static final int NUMBER_OF_AXIS = Interpreter.NUMBER_OF_AXIS;

	private static final int NUMBER_OF_MOTORS = 6;
	private static final int NUMBER_OF_JOG_AXIS = 6;
	private static final int NUMBER_OF_PROBE_CALIB_AXIS = 3;

	/** position in local coordinates, mm, as the interpreter sets it */
	public double[] m_LocalPosition = new double[NUMBER_OF_AXIS];
	/** local position at the start of the line being interpreted */
	public double[] m_PrevPos = new double[NUMBER_OF_AXIS];
	/** the axis scale factors (5191...), kept in step with the parameters */
	public double[] m_DoubleValues = { 1, 1, 1, 1, 1, 1 };

	private final String m_Name;
	private final boolean m_NotifyRecompile;
	/** the variables by flat parameter number; no lock is held while a variable is used */
	private final ConcurrentHashMap<Integer, SimpleVariable> m_Variables = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<Integer, NumericVariable> m_ScaledVariables = new ConcurrentHashMap<>();
	private final Object m_UnitsLock = new Object();
	private double m_ParamVersionNumber = 7.0;	// the format this state writes, OldFormatConfiFileReader upgrades to it
	/**
	 * volatile because it is read and set from other threads without a lock.
	 */
	private volatile MachiningState m_MachiningState = MachiningState.STOPPED;
	private volatile Runnable m_RecompileCallback;
	private SimpleVariable m_LengthUnit, m_SpeedUnit, m_AccelUnit, m_JerkUnit;
	private Variable m_CurrentToolDiameter, m_CurrentToolLength;

	/** JSON key of the format version */
	private static final String VERSION_KEY = "VERSION";

	/** parameter names of the settings file, by flat id, and back */
	private static final Map<Integer, String> m_NameOfId = new HashMap<>();
	private static final Map<String, Integer> m_IdOfName = new HashMap<>();

	static {
		for (String name : MachParam.getParamNames()) {
			Integer id = idOfName(name);
			// only settings are keyed by name; G-code parameters and grouped ids go by number
			if (id != null && id > MachParam.MAX_ACCESSIBLE_PARAMETER_NUMBER && !m_NameOfId.containsKey(id)) {
				m_NameOfId.put(id, name);
				m_IdOfName.put(name, id);
			}
		}
	}

	private static Integer idOfName(String name) {
		// The first class that declares the name gives the id; the method returns null when
		// neither does.
		for (Class<?> c : new Class<?>[] { com.obladex.gcode.MachParam.class, MachParam.class }) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.getInt(null);
			} catch (ReflectiveOperationException e) {
				// not declared in this class
			}
		}
		return null;
	}


	/**
	 * @param name the name of the state, for messages
	 * @param withDefaults true for the live state, filled with the default of every parameter;
	 *                     false for an empty state that restoreStateFrom fills
	 */
	public MachState(String name, boolean withDefaults) {
		m_Name = name;
		// Only the live state passes changes on to the recompile callback; copies never do.
		m_NotifyRecompile = withDefaults;
		if (withDefaults)
			setDefaults();
	}

	/** a copy of the values of another state, without its observers and validators */
	public MachState(String name, MachState other) {
		m_Name = name;
		m_NotifyRecompile = false;
		restoreStateFrom(other);
	}


	/*************************************************************************
	 ** Parameter ids
	 *************************************************************************/

	/** the flat parameter number of a grouped id (MASK_x | offset) and an index, or of a plain id */
	private static int flat(int i, int d) {
		// The group bits pick the table and the remaining bits the offset within one entry; d is
		// the entry index. With the motor figures above, MASK_MOTOR | 5 and d = 2 give 17000 + 64
		// + 5 = 17069. A plain id is returned as is and d is ignored.
		int offset = i & ~MachParam.MASK_ALL;
		switch (i & MachParam.MASK_ALL) {
		case 0:
			return i;
		case MachParam.MASK_MOTOR:
			return MachParam.MOTOR_CONFIG_BASE + MachParam.MOTOR_CONFIG_STRIDE * d + offset;
		case MachParam.MASK_TOOL:
			return MachParam.TOOL_CONFIG_BASE + MachParam.TOOL_CONFIG_STRIDE * d + offset;
		case MachParam.MASK_JOG:
			return MachParam.JOG_CONFIG_BASE + MachParam.JOG_CONFIG_STRIDE * d + offset;
		case MachParam.MASK_SHORTCUT:
			return MachParam.SHORTCUTS_BASE + MachParam.SHORTCUTS_STRIDE * d + offset;
		case MachParam.MASK_PROBE_CALIB:
			return MachParam.PROBE_CALIB_BASE + MachParam.PROBE_CALIB_STRIDE * d + offset;
		default:
			throw new IllegalArgumentException("Bad parameter group " + Integer.toHexString(i));
		}
	}

	private static int flat(int i) {
		return flat(i, 0);
	}

	/** the first parameter of work offset n (1 = G54) */
	public static int getWorkOffsetBaseIndex(int n) {
		// n is not checked. With the figures above, n = 2 (G55) gives 5221 + 20 = 5241.
		return MachParam.PARAM_5221_WORK_OFFSET_1 + (n - 1) * MachParam.WORK_OFFSET_STRIDE;
	}

	/** the first parameter of the current work offset (5220) */
	public int getWorkOffsetBaseIndex() {
		return getWorkOffsetBaseIndex(getParamInt(MachParam.PARAM_5220_WORK_OFFSET_NO));
	}


	/*************************************************************************
	 ** Variables
	 *************************************************************************/

	/**
	 * A number parameter. It keeps the number class of its first value (widgets compare values by
	 * class), and its change events can be held back, see setParameterNoUpdate.
	 */
	private static class ParamVariable extends NumericVariable {
		/**
		 * Read by fireChangeEvent; written only under the variable's lock in setParameterNoUpdate.
		 */
		private boolean m_Silent;

		ParamVariable(Number value) {
			super(value);
		}

		@Override
		public synchronized void setValue(Object value) {
			// This method holds the same monitor as setParameterNoUpdate, so no set from another
			// thread can run while events are held back.
			super.setValue(asTypeOf(getValue(), value));
		}

		@Override
		public void fireChangeEvent() {
			if (!m_Silent)
				super.fireChangeEvent();
		}
	}

	/** a new variable for parameter p, unless another thread was first: then that one */
	private SimpleVariable newVariable(int p, Object value) {
		// Observers are added only by the caller whose variable went into the map, so a parameter
		// never gets them twice.
		SimpleVariable v;
		if (value instanceof Number)
			v = new ParamVariable((Number) value);
		else
			v = new SimpleVariable(value);
		SimpleVariable first = m_Variables.putIfAbsent(p, v);
		if (first != null)
			return first;
		// The scale factors 5191 and up mirror into m_DoubleValues on change. That array starts at
		// 1, like their 1.0 defaults.
		if (p >= MachParam.PARAM_5191_SCALE && p < MachParam.PARAM_5191_SCALE + NUMBER_OF_AXIS)
			v.addObserver(new VariableObserver() {
				@Override
				public void valueChanged(Variable var) {
					m_DoubleValues[p - MachParam.PARAM_5191_SCALE] = ((Number) var.getValue()).doubleValue();
				}
			});
		// a change of the live state makes the loaded program compile again
		if (m_NotifyRecompile)
			v.addObserver(new VariableObserver() {
				@Override
				public void valueChanged(Variable var) {
					retrigCompile();
				}
			});
		return v;
	}

	/**
	 * The variable of a parameter. G-code parameters (#1..#10320) are made on demand and read 0;
	 * any other parameter must have a value.
	 */
	private SimpleVariable variable(int p) {
		SimpleVariable v = m_Variables.get(p);
		if (v == null) {
			// Reading a G-code parameter creates it as Double 0.0. It keeps that class, so a later
			// 5 is stored as 5.0, and getStateAsJSON writes it from then on.
			if (p < 0 || p > MachParam.MAX_ACCESSIBLE_PARAMETER_NUMBER)
				throw new IllegalArgumentException(m_Name + ": parameter " + p + " has no value");
			v = newVariable(p, Double.valueOf(0.0));
		}
		return v;
	}

	public SimpleVariable getVariable(int i) {
		return variable(flat(i));
	}

	public SimpleVariable getVariable(int i, int d) {
		return variable(flat(i, d));
	}

	public NumericVariable getNumericVariable(int i) {
		// Parameters holding a String or Boolean are plain SimpleVariables, so the cast throws
		// ClassCastException for them.
		return (NumericVariable) getVariable(i);
	}

	public NumericVariable getNumericVariable(int i, int d) {
		return (NumericVariable) getVariable(i, d);
	}

	/** the parameter in user units: its value divided by the unit size (15141), one per parameter */
	public NumericVariable getScaledVariable(int i) {
		// One divided variable per flat id. When two threads race, putIfAbsent keeps the first and
		// the other is dropped. 25.4 mm with a unit size of 25.4 reads 1.0.
		int p = flat(i);
		NumericVariable v = m_ScaledVariables.get(p);
		if (v == null) {
			v = UWKit.divide(variable(p), variable(MachParam.UNIT_SIZE));
			NumericVariable first = m_ScaledVariables.putIfAbsent(p, v);
			if (first != null)
				v = first;
		}
		return v;
	}

	public NumericVariable getScaledVariable(int i, int d) {
		// getScaledVariable(int) flattens again. This relies on flat numbers carrying no group
		// bits, so the second flat returns them unchanged.
		return getScaledVariable(flat(i, d));
	}

	/** the DecimalFormat pattern of positions (15300) */
	public SimpleVariable getDroFormatVariable() {
		return getVariable(MachParam.DISPLAY_FORMAT);
	}

	private SimpleVariable unitVariable(String suffix) {
		final SimpleVariable v = new SimpleVariable("");
		getVariable(MachParam.UNIT_SIZE).addObserver(new VariableObserver() {
			@Override
			public void valueChanged(Variable var) {
				// Any unit size other than exactly 1.0 reads as inch; for example, 25.4 gives
				// "inch/s" for the speed unit.
				v.setValue((getParamDouble(MachParam.UNIT_SIZE) == 1.0 ? "mm" : "inch") + suffix);
			}
		});
		return v;
	}

	/** "mm" or "inch", following the unit size */
	public Variable getLengthUnit() {
		// Made once under the lock. Each unitVariable call adds another observer to the unit size,
		// so a second creation would leave an extra one behind.
		synchronized (m_UnitsLock) {
			if (m_LengthUnit == null)
				m_LengthUnit = unitVariable("");
			return m_LengthUnit;
		}
	}

	public Variable getSpeedUnit() {
		synchronized (m_UnitsLock) {
			if (m_SpeedUnit == null)
				m_SpeedUnit = unitVariable("/s");
			return m_SpeedUnit;
		}
	}

	public Variable getAccelUnit() {
		synchronized (m_UnitsLock) {
			if (m_AccelUnit == null)
				m_AccelUnit = unitVariable("/s^2");
			return m_AccelUnit;
		}
	}

	public Variable getJerkUnit() {
		synchronized (m_UnitsLock) {
			if (m_JerkUnit == null)
				m_JerkUnit = unitVariable("/s^3");
			return m_JerkUnit;
		}
	}

	/** the tool table entry (offset) of the current tool (15147); tool 0 has a zero of its own */
	private Variable currentToolVariable(final int offset) {
		// Tool n reads table entry n - 1. Tool 0, or a number past the table, gives noTool, which
		// starts at 0.0.
		final NumericVariable noTool = new NumericVariable(0.0);
		return new Multiplexer(getVariable(MachParam.CURRENT_TOOL)) {
			@Override
			protected Variable getVariable(Variable selectors) {
				int tool = ((Number) selectors.getValue()).intValue();
				if (tool < 1 || tool > Interpreter.NUMBER_OF_TOOLS)
					return noTool;
				return MachState.this.getVariable(offset, tool - 1);
			}
		};
	}

	public Variable getCurrentToolDiameterVariable() {
		synchronized (m_UnitsLock) {
			if (m_CurrentToolDiameter == null)
				m_CurrentToolDiameter = currentToolVariable(MachParam.TOOL_CONFIG_DIAMETER_OFFSET);
			return m_CurrentToolDiameter;
		}
	}

	public Variable getCurrentToolLengthVariable() {
		synchronized (m_UnitsLock) {
			if (m_CurrentToolLength == null)
				m_CurrentToolLength = currentToolVariable(MachParam.TOOL_CONFIG_LENGTH_OFFSET);
			return m_CurrentToolLength;
		}
	}


	/*************************************************************************
	 ** Parameter values
	 *************************************************************************/

	/** the value in the type the parameter holds: numbers take the number class of the variable */
	private static Object asTypeOf(Object old, Object v) {
		// Only Integer and Double targets convert; Booleans, Strings and other number classes are
		// stored as given. Rounding is half up, so 2.5 becomes 3 and -2.5 becomes -2.
		if (v instanceof Number && old != null && old.getClass() != v.getClass()) {
			Number n = (Number) v;
			if (old instanceof Integer)
				return Integer.valueOf((int) Math.round(n.doubleValue()));
			if (old instanceof Double)
				return Double.valueOf(n.doubleValue());
		}
		return v;
	}

	private void set(int p, Object v) {
		SimpleVariable var = m_Variables.get(p);
		// Unlike variable(), this makes a variable for any id, with the class of its first value.
		if (var == null) {
			var = newVariable(p, v);
			// True only when this call's variable went into the map. If another thread's variable
			// won, v goes in through setValue as a normal change.
			if (var.getValue() == v)	// made with this value
				return;
		}
		var.setValue(v);
	}

	@Override
	public void setParam(int i, Object v) {
		set(flat(i), v);
	}

	@Override
	public void setParam(int i, int d, Object v) {
		set(flat(i, d), v);
	}

	/** set a number parameter without telling the observers (probe results) */
	public void setParameterNoUpdate(int i, double v) {
		SimpleVariable var = getVariable(i);
		synchronized (var) {
			// m_Silent is set and cleared under the variable's lock. The finally block clears it
			// even when the value is refused, or every later change would stay silent. String and
			// Boolean parameters still send their events.
			if (var instanceof ParamVariable)
				((ParamVariable) var).m_Silent = true;
			try {
				var.setValue(v);
			} finally {
				if (var instanceof ParamVariable)
					((ParamVariable) var).m_Silent = false;
			}
		}
	}

	public Object getParam(int i) {
		return getVariable(i).getValue();
	}

	private Object get(int p) {
		return variable(p).getValue();
	}

	private double asDouble(int p) {
		Object v = get(p);
		if (v instanceof Number)
			return ((Number) v).doubleValue();
		throw new IllegalArgumentException(m_Name + ": parameter " + p + " is not a number: " + v);
	}

	private int asInt(int p) {
		Object v = get(p);
		// intValue truncates: a Double 2.9 reads 2, whereas storing 2.9 into an Integer parameter
		// gives 3.
		if (v instanceof Number)
			return ((Number) v).intValue();
		throw new IllegalArgumentException(m_Name + ": parameter " + p + " is not a number: " + v);
	}

	private boolean asBoolean(int p) {
		Object v = get(p);
		if (v instanceof Boolean)
			return (Boolean) v;
		throw new IllegalArgumentException(m_Name + ": parameter " + p + " is not a boolean: " + v);
	}

	private String asString(int p) {
		Object v = get(p);
		if (v instanceof String)
			return (String) v;
		throw new IllegalArgumentException(m_Name + ": parameter " + p + " is not a string: " + v);
	}

	@Override
	public double getParamDouble(int i) {
		return asDouble(flat(i));
	}

	@Override
	public double getParamDouble(int i, int d) {
		return asDouble(flat(i, d));
	}

	@Override
	public int getParamInt(int i) {
		return asInt(flat(i));
	}

	@Override
	public int getParamInt(int i, int d) {
		return asInt(flat(i, d));
	}

	@Override
	public boolean getParamBoolean(int i) {
		return asBoolean(flat(i));
	}

	@Override
	public boolean getParamBoolean(int i, int d) {
		return asBoolean(flat(i, d));
	}

	public String getParamString(int i) {
		return asString(flat(i));
	}

	@Override
	public String getParamString(int i, int d) {
		return asString(flat(i, d));
	}

	/** the format version of the settings (parameter 0 of the old format) */
	public double getParamVersionNumber() {
		return m_ParamVersionNumber;
	}

	public void setParamVersionNumber(double version) {
		m_ParamVersionNumber = version;
	}

	public boolean isAxisEnabled(int axis) {
		return getParamBoolean(MachParam.MOTOR_MACH_ENABLED_OFFSET, axis);
	}

	/** the length (mm) of the tool selected by G43 H (15137), 0 when off */
	public double getLengthCompensation() {
		// H n uses tool table entry n - 1, so H3 reads entry 2; 0 or less means no compensation.
		int h = getParamInt(MachParam.LENGTH_COMPENSATION);
		if (h < 1)
			return 0.0;
		return getParamDouble(MachParam.TOOL_CONFIG_LENGTH_OFFSET, h - 1);
	}

	/** a value per mm as text in the user's units (divided by the unit size), in the DRO format */
	public String formatToUserUnits(double value) {
		// The pattern is read on each call, so a change of 15300 shows at once. 25.4 mm with unit
		// size 25.4 and "0.000" gives "1.000".
		return new DecimalFormat(getParamString(MachParam.DISPLAY_FORMAT)).format(value / getParamDouble(MachParam.UNIT_SIZE));
	}

	/** "#RRGGBB" as a color */
	public Color3f stringAsColor3f(String s) {
		// substring(1) drops the '#', so "#FF8080" gives (1.0, 0.502, 0.502). A bad digit throws
		// NumberFormatException, and an empty string throws StringIndexOutOfBoundsException.
		int rgb = Integer.parseInt(s.substring(1), 16);
		return new Color3f(((rgb >> 16) & 0xff) / 255f, ((rgb >> 8) & 0xff) / 255f, (rgb & 0xff) / 255f);
	}


	/*************************************************************************
	 ** Machining state and recompile
	 *************************************************************************/

	public MachiningState getMachiningState() {
		return m_MachiningState;
	}

	public void setMachinginState(MachiningState state) {
		m_MachiningState = state;
	}

	public void setRecompileCallback(Runnable callback) {
		m_RecompileCallback = callback;
	}

	/** ask for the loaded program to be compiled again */
	public void retrigCompile() {
		// The volatile field is read once, so a callback cleared in between cannot be run as null.
		Runnable r = m_RecompileCallback;
		if (r != null)
			r.run();
	}


	/*************************************************************************
	 ** Positions
	 *************************************************************************/

	private double workOffset(int base, int i) {
		return getParamDouble(base + i);
	}

	/** local to axis position with the given work offset base, with or without the G52/G92 offset */
	private double[] localToAxis(double[] local, int base, boolean withOffsets) {
		// The caller's array is never changed. Rotation comes first, then the offsets, and
		// axisToLocal undoes them in reverse order.
		double[] a = local.clone();
		if (getParamBoolean(MachParam.ROTATION_ON) && a.length > 1) {
			double angle = getParamDouble(MachParam.ROT_ANGLE);
			double cx = getParamDouble(MachParam.ROT_CENTER_X), cy = getParamDouble(MachParam.ROT_CENTER_Y);
			// Both rotated coordinates come from local, not from a, so writing a[0] does not feed
			// into a[1]. With center (0, 0) and angle pi/2, local (1, 0) becomes (0, 1).
			double dx = local[0] - cx, dy = local[1] - cy;
			a[0] = cx + dx * Math.cos(angle) - dy * Math.sin(angle);
			a[1] = cy + dx * Math.sin(angle) + dy * Math.cos(angle);
		}
		// The loop is bounded by both lengths. A short array gets fewer axes, and entries past
		// NUMBER_OF_AXIS pass unchanged.
		for (int i = 0; i < a.length && i < NUMBER_OF_AXIS; ++i) {
			a[i] += workOffset(base, i);
			if (withOffsets)
				a[i] += getParamDouble(MachParam.PARAM_5211_G92_OFFSET + i);
		}
		// The tool length applies to Z only, and only to arrays that have a Z.
		if (a.length > 2)
			a[2] += getLengthCompensation();
		return a;
	}

	private double[] axisToLocal(double[] axis, int base) {
		double[] l = axis.clone();
		// The G52/G92 offset is always taken off here; there is no variant without it.
		for (int i = 0; i < l.length && i < NUMBER_OF_AXIS; ++i)
			l[i] -= workOffset(base, i) + getParamDouble(MachParam.PARAM_5211_G92_OFFSET + i);
		if (l.length > 2)
			l[2] -= getLengthCompensation();
		if (getParamBoolean(MachParam.ROTATION_ON) && l.length > 1) {
			double angle = getParamDouble(MachParam.ROT_ANGLE);
			double cx = getParamDouble(MachParam.ROT_CENTER_X), cy = getParamDouble(MachParam.ROT_CENTER_Y);
			double dx = l[0] - cx, dy = l[1] - cy;
			// The inverse rotation, by -angle: in the example above, axis (0, 1) gives back local
			// (1, 0).
			l[0] = cx + dx * Math.cos(angle) + dy * Math.sin(angle);
			l[1] = cy - dx * Math.sin(angle) + dy * Math.cos(angle);
		}
		return l;
	}

	/** local (program) coordinates in mm to machine axis coordinates */
	public double[] localToAxis(double[] local) {
		return localToAxis(local, getWorkOffsetBaseIndex(), true);
	}

	/** like localToAxis but without the G52/G92 offset */
	public double[] localToAxisWithoutOffsets(double[] local) {
		return localToAxis(local, getWorkOffsetBaseIndex(), false);
	}

	public double[] axisToLocal(double[] axis) {
		return axisToLocal(axis, getWorkOffsetBaseIndex());
	}

	public double[] getAxisPos() {
		return localToAxis(m_LocalPosition);
	}

	public void setPositionFromAxisPos(double[] axis) {
		double[] l = axisToLocal(axis);
		// A shorter array leaves the higher local axes as they were.
		System.arraycopy(l, 0, m_LocalPosition, 0, Math.min(l.length, m_LocalPosition.length));
	}

	public double[] getLocalPos() {
		return m_LocalPosition.clone();
	}

	public double getLocalPos(int i) {
		return m_LocalPosition[i];
	}

	/** a value in program units to mm: linear axes times the unit size */
	private double toMM(int i, double v) {
		// Only axes 0 to 2 are scaled; the others keep their value. In G20, 1.0 becomes 25.4.
		return (i < 3 ? v * getParamDouble(MachParam.UNIT_SIZE) : v);
	}

	/**
	 * G92: the G52/G92 offset (5211 + i) changes so that the current position reads v (program
	 * units, scaled like an axis word while G51 is on) on axis i.
	 */
	public void setOffsetFromLocal(int i, double v) {
		// G92 keeps the machine still, so the axis positions before and after the local change
		// differ by exactly what the offset must take back. Example: X at axis 50 mm with all
		// offsets 0, then X10 in mm. Local X and axis X both become 10, and 5211 grows by 50 - 10
		// = 40.
		double[] axis = getAxisPos();
		// The value is made mm first, then scaled by 5191 + i while G51 is on, like an axis word.
		double l = toMM(i, v) * (getParamBoolean(MachParam.AXIS_SCALING_ON) ? getParamDouble(MachParam.PARAM_5191_SCALE + i) : 1.0);
		m_LocalPosition[i] = l;
		double[] a = getAxisPos();
		// Every axis is checked because, with rotation on, a change of local X also moves axis Y.
		// The exact compare leaves axes that did not move without a change event.
		for (int j = 0; j < NUMBER_OF_AXIS; ++j)
			if (a[j] != axis[j])
				setParam(MachParam.PARAM_5211_G92_OFFSET + j, getParamDouble(MachParam.PARAM_5211_G92_OFFSET + j) + axis[j] - a[j]);
	}

	/** the current work offset changes so that the current position reads v (program units) on the axis */
	public void setWorkOffsetFromLocal(int axis, double v) {
		setWorkOffsetFromLocal(getParamInt(MachParam.PARAM_5220_WORK_OFFSET_NO), axis, v);
	}

	/** work offset n (1 = G54) changes so that the current position reads v (program units) on the axis in it */
	public void setWorkOffsetFromLocal(int offsetNo, int axis, double v) {
		// The position is taken apart with offset n rather than the current one, so any work
		// offset can be set, not only the active one. Example: G54 X at 0 and machine X at 120;
		// setting X to 0 makes 5221 read 120.
		int base = getWorkOffsetBaseIndex(offsetNo);
		double[] a = getAxisPos();
		double[] local = axisToLocal(a, base);
		local[axis] = toMM(axis, v);
		double[] a2 = localToAxis(local, base, true);
		for (int j = 0; j < NUMBER_OF_AXIS; ++j)
			if (a2[j] != a[j])
				setParam(base + j, getParamDouble(base + j) + a[j] - a2[j]);
		// The local position follows only when n is the current offset; setting any other offset
		// leaves the program position as it is.
		if (base == getWorkOffsetBaseIndex())
			m_LocalPosition[axis] = local[axis];
	}


	/*************************************************************************
	 ** Copy, save and load
	 *************************************************************************/

	/** take the values and position of another state */
	public void restoreStateFrom(MachState other) {
		// A snapshot of the other state, applied lowest id first. Parameters the other state lacks
		// keep their values. Only values cross over: this state's observers stay, and the other's
		// are not copied.
		TreeMap<Integer, Object> values = new TreeMap<>();
		for (Map.Entry<Integer, SimpleVariable> e : other.m_Variables.entrySet())
			values.put(e.getKey(), e.getValue().getValue());
		for (Map.Entry<Integer, Object> e : values.entrySet())
			set(e.getKey(), e.getValue());
		m_ParamVersionNumber = other.m_ParamVersionNumber;
		// Both arrays are NUMBER_OF_AXIS long.
		System.arraycopy(other.m_LocalPosition, 0, m_LocalPosition, 0, NUMBER_OF_AXIS);
		System.arraycopy(other.m_PrevPos, 0, m_PrevPos, 0, NUMBER_OF_AXIS);
		m_MachiningState = other.m_MachiningState;
	}

	/** the settings as JSON: settings by name, G-code and grouped parameters by number */
	public String getStateAsJSON() {
		JsonObject json = new JsonObject();
		json.addProperty(VERSION_KEY, m_ParamVersionNumber);
		// The TreeMap orders the file by id. Values that are not a Number, Boolean or String are
		// left out.
		TreeMap<Integer, Object> values = new TreeMap<>();
		for (Map.Entry<Integer, SimpleVariable> e : m_Variables.entrySet())
			values.put(e.getKey(), e.getValue().getValue());
		for (Map.Entry<Integer, Object> e : values.entrySet()) {
			String name = m_NameOfId.get(e.getKey());
			if (name == null)
				name = Integer.toString(e.getKey());
			Object v = e.getValue();
			if (v instanceof Number)
				json.addProperty(name, (Number) v);
			else if (v instanceof Boolean)
				json.addProperty(name, (Boolean) v);
			else if (v instanceof String)
				json.addProperty(name, (String) v);
		}
		return new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().serializeSpecialFloatingPointValues().create().toJson(json);
	}

	/**
	 * Read settings written by getStateAsJSON.
	 * @throws IllegalArgumentException if the text is not such settings
	 */
	public void loadStateFromJSON(String text) {
		JsonObject json;
		double version;
		try {
			// Text that is not a JSON object is reported as not a settings file. So is a missing
			// VERSION: get returns null and the NullPointerException lands in the same catch.
			json = JsonParser.parseString(text).getAsJsonObject();
			version = json.get(VERSION_KEY).getAsDouble();
		} catch (RuntimeException ex) {
			throw new IllegalArgumentException("not a settings file: " + ex, ex);
		}
		TreeMap<Integer, Object> values = new TreeMap<>();
		for (Map.Entry<String, JsonElement> e : json.entrySet()) {
			if (e.getKey().equals(VERSION_KEY))
				continue;
			// Names come first, then plain numbers. Any other key is reported and skipped, not
			// fatal.
			Integer p = m_IdOfName.get(e.getKey());
			if (p == null) {
				try {
					p = Integer.valueOf(e.getKey());
				} catch (NumberFormatException ex) {
					System.err.println("...settings: unknown parameter '" + e.getKey() + "' ignored");
					continue;
				}
			}
			// Arrays, objects and null fail the whole load before anything is set.
			if (!e.getValue().isJsonPrimitive())
				throw new IllegalArgumentException("bad value of parameter " + e.getKey() + ": " + e.getValue());
			JsonPrimitive v = e.getValue().getAsJsonPrimitive();
			if (v.isBoolean())
				values.put(p, v.getAsBoolean());
			else if (v.isString())
				values.put(p, v.getAsString());
			else if (v.getAsString().matches("-?\\d+"))
				values.put(p, v.getAsInt());
			else
				values.put(p, v.getAsDouble());
		}
		// All types are checked before any value is set, so a Boolean or String in place of
		// another class fails with nothing changed. Numbers may switch between Integer and Double,
		// and ids without a variable take any type.
		for (Map.Entry<Integer, Object> e : values.entrySet()) {
			SimpleVariable var = m_Variables.get(e.getKey());
			Object old = (var == null ? null : var.getValue());
			if (old != null && !(old instanceof Number && e.getValue() instanceof Number) && old.getClass() != e.getValue().getClass())
				throw new IllegalArgumentException("parameter " + e.getKey() + " must be like " + old + ", not " + e.getValue());
		}
		// a value may be checked against one not yet loaded, so those refused are tried again
		while (!values.isEmpty()) {
			int before = values.size();
			InvalidValueException refused = null;
			int refusedId = 0;
			// The loop walks a copy because removing from values while walking its key set would
			// throw ConcurrentModificationException.
			for (Integer p : new ArrayList<>(values.keySet())) {
				try {
					set(p, values.get(p));
					values.remove(p);
				} catch (InvalidValueException ex) {
					refused = ex;
					refusedId = p;
				}
			}
			// Each pass must set at least one value, so the loop ends. A pass that sets none
			// reports the last refusal, and values set in earlier passes stay set.
			if (values.size() == before)
				throw new IllegalArgumentException("parameter " + refusedId + ": " + refused.getMessage());
		}
		// The version changes only once every value is in.
		m_ParamVersionNumber = version;
	}

	/** write the settings to a file */
	public void saveState(String file) throws IOException {
		// Written as UTF-8, and read back as UTF-8 by loadState, whatever the platform charset.
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(getStateAsJSON().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** read the settings from a file */
	public void loadState(String file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			loadStateFromJSON(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}


	/*************************************************************************
	 ** Defaults
	 *************************************************************************/

	private void def(int p, Object v) {
		// No change event fires and an existing value is kept, so defaults neither trigger a
		// recompile nor overwrite a value.
		newVariable(p, v);
	}

	/**
	 * The value of every parameter when there are no settings: a metric three axis machine on a
	 * TOAD4+, set slow enough that the validators accept every value.
	 */
	private void setDefaults() {
		// modal G-code state
		def(MachParam.ACTIVE_PLANE, MachParam.G17_XYPlane);
		def(MachParam.PATH_CONTROL_MODE, MachParam.G64_BestSpeedMode);
		def(MachParam.MOTION_MODE, MachParam.G0_RapidPositioning);
		def(MachParam.FEED_RATE_MODE, MachParam.G94_FeedPerMinute);
		def(MachParam.COOLANT_ON, false);
		def(MachParam.COOLANT_TYPE, MachParam.M8_FloodCooling);
		def(MachParam.SPINDLE_ON, false);
		def(MachParam.SPINDLE_SPEED, 0.0);
		def(MachParam.SPINDLE_DIRECTION, MachParam.M3_SpindleClockwise);
		def(MachParam.POLAR_MODE_ON, false);
		def(MachParam.ROTATION_ON, false);
		def(MachParam.FEED_OVERRIDE_ON, false);
		def(MachParam.FEED_OVERRIDE, 1.0);
		def(MachParam.INCREMENTAL_XYZ_MODE, false);
		def(MachParam.INCREMENTAL_IJK_MODE, true);
		def(MachParam.AXIS_SCALING_ON, false);
		def(MachParam.RADIUS_COMPENSATION, 0.0);
		// The class of the literal fixes the class the parameter keeps: LENGTH_COMPENSATION is an
		// Integer, RADIUS_COMPENSATION a Double. A loaded value is converted to it.
		def(MachParam.LENGTH_COMPENSATION, 0);
		def(MachParam.ROT_ANGLE, 0.0);
		def(MachParam.ROT_CENTER_X, 0.0);
		def(MachParam.ROT_CENTER_Y, 0.0);
		def(MachParam.UNIT_SIZE, 1.0);
		def(MachParam.POLAR_ORIGIN_X, 0.0);
		def(MachParam.POLAR_ORIGIN_Y, 0.0);
		def(MachParam.PATH_TOLERANCE, 0.05);
		def(MachParam.FEED_RATE, 100.0);
		def(MachParam.MOTION_RATE, 0.0);
		def(MachParam.CURRENT_TOOL, 1);
		def(MachParam.CANNED_CYCLE_RETRACT_LEVEL, 0.0);
		def(MachParam.CANNED_CYCLE_PECK_DISTANCE, 0.0);
		def(MachParam.CANNED_CYCLE_HOLE_BOTTOM, 0.0);
		def(MachParam.CANNED_CYCLE_INITIAL_LEVEL, 0.0);
		def(MachParam.CANNED_CYCLE_DRILL_DWELL, 0.0);
		def(MachParam.CANNED_CYCLE_RECTRACT_DISTANCE, 0.5);
		for (int i = 0; i < NUMBER_OF_AXIS; ++i) {
			def(MachParam.PARAM_5191_SCALE + i, 1.0);
			def(MachParam.G92_SAVED_OFFSETS + i, 0.0);
		}
		def(MachParam.PARAM_5220_WORK_OFFSET_NO, 1);

		// motion
		def(MachParam.MAX_VELOCITY, 50.0);
		def(MachParam.MAX_ACCELERATION, 500.0);
		def(MachParam.MAX_JERK, 10000.0);
		def(MachParam.CYCLE_TIME, 0.02);
		def(MachParam.ARC_TOLERANCE, 0.01);
		def(MachParam.Z_SPEED_SCALER, 1.0);
		def(MachParam.RADIUS_COMPENSATION_MITER_JOIN, false);
		def(MachParam.RADIUS_COMPENSATION_MITER_JOIN_LIMIT_PERCENTAGE, 100.0);
		def(MachParam.RADIUS_COMPENSATION_SMALL_ARC_LIMIT_PERCENTAGE, 10.0);
		def(MachParam.P_WORD_IN_MSEC, false);
		def(MachParam.PAUSE_AT_M1, false);
		def(MachParam.SAFE_Z, 0.0);

		// spindle, coolant, feed display
		def(MachParam.MIN_SPINDLE_SPEED, 0.0);
		def(MachParam.MAX_SPINDLE_SPEED, 24000.0);
		def(MachParam.SPINDLE_SPEED_STEP, 1000.0);
		def(MachParam.SPINDLE_OVERRIDE_SPEED, 0.0);
		def(MachParam.SPINDLE_OVERRIDE_ON, false);
		def(MachParam.FEED_IN_UNITS_PER_MINUTE, false);
		def(MachParam.AUTO_SPINDLE_OFF, true);
		def(MachParam.AUTO_COOLANT_OFF, true);

		// probing and tool setting
		def(MachParam.PROBE_DIAMETER, 2.0);
		def(MachParam.Z_GAGE_HEIGHT, 0.0);
		def(MachParam.TOOL_GAGE_HEIGHT, 0.0);
		def(MachParam.PROBE_POLARITY, true);
		def(MachParam.USE_PROBE_TO_TOUCH, false);
		def(MachParam.USE_AUTO_TOOL_SETTER_TO_TOUCH, false);
		def(MachParam.CALIB_GAZE_SIZE, 10.0);
		for (int i = 0; i < NUMBER_OF_PROBE_CALIB_AXIS; ++i) {
			def(flat(MachParam.PROBE_CALIB_NEG_OFFSET, i), 0.0);
			def(flat(MachParam.PROBE_CALIB_POS_OFFSET, i), 0.0);
		}
		for (int i = 0; i < Interpreter.NUMBER_OF_TOOLS; ++i) {
			def(flat(MachParam.TOOL_CONFIG_DIAMETER_OFFSET, i), 0.0);
			def(flat(MachParam.TOOL_CONFIG_LENGTH_OFFSET, i), 0.0);
		}

		// motors and jogging, per axis
		def(MachParam.X_PAIRED_WITH_A, false);
		def(MachParam.JOG_KEYS_MODE, MachParam.JogKeysModeXYZ);
		def(MachParam.JOG_MODE, MachParam.JogModeSlow);
		for (int i = 0; i < NUMBER_OF_MOTORS; ++i) {
			def(flat(MachParam.MOTOR_CURRENT_MODE_OFFSET, i), 2);
			def(flat(MachParam.MOTOR_HOME_POSITION_OFFSET, i), 0.0);
			def(flat(MachParam.MOTOR_STEP_RATIO_OFFSET, i), 200.0);
			// Only motors 0 to 2 start enabled.
			def(flat(MachParam.MOTOR_MACH_ENABLED_OFFSET, i), i < 3);
			def(flat(MachParam.MOTOR_HOME_POLARITY_OFFSET, i), -1);
			def(flat(MachParam.MOTOR_DIR_POLARITY_OFFSET, i), 1);
			def(flat(MachParam.MOTOR_LIMIT_MIN_OFFSET, i), 0.0);
			def(flat(MachParam.MOTOR_LIMIT_MAX_OFFSET, i), 300.0);
			def(flat(MachParam.MOTOR_LIMIT_ENABLED_OFFSET, i), false);
			def(flat(MachParam.MOTOR_AUTO_ZERO_OFFSET, i), false);
			// Each motor is its own master and has no slave (-1).
			def(flat(MachParam.MOTOR_MASTER_MOTOR_OFFSET, i), i);
			def(flat(MachParam.MOTOR_SLAVE_MOTOR_OFFSET, i), -1);
			def(flat(MachParam.MOTOR_HOMING_CRAWL_SPEED_OFFSET, i), 1.0);
			def(flat(MachParam.MOTOR_HOMING_MAX_SPEED_OFFSET, i), 10.0);
			def(flat(MachParam.MOTOR_HOMING_ACCELERATION_OFFSET, i), 100.0);
			def(flat(MachParam.MOTOR_VELOCITY_SCALER, i), 1.0);
		}
		for (int i = 0; i < NUMBER_OF_JOG_AXIS; ++i) {
			def(flat(MachParam.JOG_LO_VELOCITY_OFFSET, i), 1.0);
			def(flat(MachParam.JOG_HI_VELOCITY_OFFSET, i), 20.0);
			def(flat(MachParam.JOG_ACCELERATION_OFFSET, i), 30.0);
			def(flat(MachParam.JOG_CRAWL_OFFSET, i), 1.0);
			def(flat(MachParam.JOG_MIN_CRAWL_OFFSET, i), 0.1);
		}
		def(MachParam.MOTOR_TEST_ACCELERATION, 100.0);
		def(MachParam.MOTOR_TEST_START_VELOCITY, 5.0);
		def(MachParam.MOTOR_TEST_TOP_VELOCITY, 20.0);
		def(MachParam.MOTOR_TEST_DIRECTION, 1);
		def(MachParam.MOTOR_TEST_JERK, 1000.0);

		// controller and program
		def(MachParam.MOTOR_CONTROLLER, 2);
		def(MachParam.COM_PORT_NAME, "");
		def(MachParam.USE_COMM_PORT, true);
		def(MachParam.TOAD4_COMM_LOG_ENABLE, false);
		def(MachParam.JAVA_CONSOLE_LOG_ENABLE, false);
		def(MachParam.SCREEN_UPDATE_RATE, 30.0);
		def(MachParam.UI_SIZE, 0);
		def(MachParam.LANGUAGE, "English");
		def(MachParam.DISPLAY_FORMAT, "0.000");
		// Depends on the account running the program, so default settings differ between users.
		def(MachParam.FILEDIALOG_START_DIRECTORY, System.getProperty("user.home"));
		def(MachParam.EXPORT_FORMAT, ".csv");
		def(MachParam.CSV_NUMBER_FORMAT, "0.0000");
		def(MachParam.CSV_LIST_ITEM_SEPARATOR, ",");
		for (int i = 0; i < MachParam.NUMBER_OF_MACRO_FILE_NAMES_OBSOLETE; ++i)
			def(MachParam.MACRO_FILE_NAME_BASE_OBSOLETE + i, "");
		for (int i = 0; i < MachParam.NUMBER_OF_MACRO_FILE_NAMES; ++i)
			def(MachParam.MACRO_FILE_NAME_BASE + i, "");
		// the shortcuts that the old format upgrades add, and the arrow keys
		String[] shortcuts = {
			"LEFT", "JOG_X_MINUS", "RIGHT", "JOG_X_PLUS", "DOWN", "JOG_Y_MINUS", "UP", "JOG_Y_PLUS",
			"SHIFT LEFT", "JOG_A_MINUS", "SHIFT RIGHT", "JOG_A_PLUS", "SHIFT DOWN", "JOG_Z_MINUS", "SHIFT UP", "JOG_Z_PLUS",
			"HB04:Spindle", "MPG_SPINDLE_TOGGLE", "HB04:Start/Pause", "MPG_RUN_HOLD_TOGGLE", "HB04:Stop", "MPG_STOP",
			"HB04:Goto Origin", "MPG_GOTO_ORIGIN_XY", "HB04:Set Origin", "MPG_PROBE_ORIGIN", "HB04:Safe-Z", "MPG_GOTO_SAFE_Z",
			"HB04:Probe-Z", "MPG_PROBE_Z", "HB04:RESET", "MPG_HOME", "HB04:= 0", "MPG_ZERO", "HB04:= 1/2", "MPG_EDGE",
			"HB04:Step++", "MPG_STEP", "HB04:Rewind", "MPG_NEXT_TOOL",
			"HB04B:Feed-", "FEED_OVERRIDE_MINUS", "HB04B:Feed+", "FEED_OVERRIDE_PLUS",
			"HB04B:Spindle-", "SPINDLE_OVERRIDE_MINUS", "HB04B:Spindle+", "SPINDLE_OVERRIDE_PLUS",
			"HB04B:Start/Pause", "MPG_RUN_HOLD_TOGGLE", "HB04B:Stop", "MPG_STOP", "HB04B:Goto Origin", "MPG_GOTO_ORIGIN_XY",
			"HB04B:Safe-Z", "MPG_GOTO_SAFE_Z", "HB04B:Probe-Z", "MPG_PROBE_Z", "HB04B:RESET", "MPG_HOME" };
		// The array holds key and action pairs, so 60 strings give 30 shortcuts. An odd length
		// would drop the last key.
		def(MachParam.NUMBER_OF_SHORTCUTS, shortcuts.length / 2);
		for (int i = 0; i < shortcuts.length / 2; ++i) {
			def(flat(MachParam.SHORTCUTS_KEY_NAME_OFFSET, i), shortcuts[2 * i]);
			def(flat(MachParam.SHORTCUTS_ACTION_NAME_OFFSET, i), shortcuts[2 * i + 1]);
		}

		// toolpath display
		def(MachParam.COLOR_X_AXIS, "#FF0000");
		def(MachParam.COLOR_Y_AXIS, "#00FF00");
		def(MachParam.COLOR_Z_AXIS, "#0000FF");
		def(MachParam.TOOL_WIDTH_DISPLAY_OVERRIDE, 0.0);
		def(MachParam.COLOR_TOOL, "#C0C0C0");
		def(MachParam.COLOR_PATH_MACHINED_SPINDLE_ON, "#FF0000");
		def(MachParam.COLOR_PATH_MACHINED_SPINDLE_OFF, "#FF8080");
		def(MachParam.COLOR_PATH_PLANNED_SPINDLE_ON, "#FFFF00");
		def(MachParam.COLOR_PATH_PLANNED_SPINDLE_OFF, "#808080");
		def(MachParam.PLANNED_TOOLPATH_WIDTH, 1.0);
		def(MachParam.MACHINED_TOOLPATH_WIDTH, 1.0);
		def(MachParam.AXIS_GRID_SIZE_MODE, MachParam.AXIS_GRID_SIZE_MODE_MANUAL);
		def(MachParam.AXIS_GRID_LINE_WIDTH, 1.0);
		def(MachParam.AXIS_GRID_SPACING, 10.0);
		def(MachParam.AXIS_GRID_X_MIN, 0.0);
		def(MachParam.AXIS_GRID_Y_MIN, 0.0);
		def(MachParam.AXIS_GRID_Z_MIN, 0.0);
		def(MachParam.AXIS_GRID_X_MAX, 100.0);
		def(MachParam.AXIS_GRID_Y_MAX, 100.0);
		def(MachParam.AXIS_GRID_Z_MAX, 50.0);
		def(MachParam.AXIS_GRID_XY_POS, 0.0);
		def(MachParam.AXIS_GRID_YZ_POS, 0.0);
		def(MachParam.AXIS_GRID_ZX_POS, 0.0);
	}

	@Override
	public String toString() {
		return "MachState " + m_Name;
	}
}
