/*
 * Exercises MachState together with the G-code Parser and Interpreter. A program is compiled
 * against a state, which the compile also changes, and the linked Machcode list that starts with a
 * START segment is walked for move end points in axis coordinates. The other tests convert between
 * local and axis positions through work offsets, G92, rotation and tool length. They also
 * round-trip the settings through JSON and check how bad JSON, a doubled G-code word and inch
 * input are handled.
 */
package obladex.gcode;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The machine state as the program uses it: a G-code program compiled into it, its settings saved
 * as JSON and read back.
 */
class MachStateTest {

	/**
	 * The reader lambda ignores the requested name and always returns the one program, so any file
	 * the program names reads as the same text.
	 */
	private static Machcode compile(MachState state, String program) throws Exception {
		Parser parser = new Parser(new Interpreter());
		return parser.parseFile(state, name -> program.getBytes(StandardCharsets.US_ASCII), "test.nc");
	}

	private static void assertPos(double[] expected, double[] actual) {
		for (int i = 0; i < expected.length; ++i)
			assertEquals(expected[i], actual[i], 1e-9, "axis " + i);
	}

	@Test
	void compilesProgramToAxisPositions() throws Exception {
		MachState state = new MachState("TEST", true);
		Machcode m = compile(state,
				"G21 G90 G17 G54\n"
				+ "G10 L2 P1 X5 Y5 Z0\n"
				+ "G0 X0 Y0 Z5\n"
				+ "G1 Z-1 F600\n"
				+ "G1 X10\n"
				+ "G2 X20 Y0 I5 J0\n"
				+ "G92 X0 Y0\n"
				+ "G1 Y5\n"
				+ "G10 L2 P2 X100 Y50 Z-10\n"
				+ "G55 G0 X0 Y0 Z0\n"
				+ "M30\n");
		assertEquals(Machcode.SegmentType.START, m.m_Type);
		// Worked axis ends with the G54 offset at (5,5,0): Z5 gives (5,5,5) and X10 gives 15. The
		// arc from local (10,0) about (15,0) ends at local (20,0), which is axis (25,5). After G92
		// makes local X 20 read 0, Y5 gives (25,10). G55 at (100,50,-10) plus the G92 X 20 gives
		// (120,50,-10).
		double[][] ends = { { 5, 5, 5 }, { 5, 5, -1 }, { 15, 5, -1 }, { 25, 5, -1 }, { 25, 10, -1 }, { 120, 50, -10 } };
		int n = 0;
		Object g92 = null;
		for (Machcode c = m.m_Next; c != null; c = c.m_Next) {
			// the G92 offset reaches the state that runs the program
			if (c instanceof Machcode.SetParameter && ((Machcode.SetParameter) c).m_Parameter == 5211)
				g92 = ((Machcode.SetParameter) c).m_Value;
			if (c instanceof Machcode.LinearMove || c instanceof Machcode.ArcMove)
				assertPos(ends[n++], c.getPosition());
			if (c instanceof Machcode.ArcMove) {
				assertEquals(Machcode.SegmentType.MOVE_ARC_CW, c.m_Type);
				assertPos(new double[] { 20, 5 }, c.getCenter());
			}
			// n has already been incremented here, so this checks the second move, G1 Z-1, whose
			// F600 per minute becomes 10 per second.
			if (n == 2 && c instanceof Machcode.LinearMove)
				assertEquals(10.0, ((Machcode.LinearMove) c).getVelocity(), 1e-9); // F600 mm/min
		}
		// Exactly six moves, because the G10, G92 and M30 lines add none.
		assertEquals(ends.length, n);
		assertEquals(20.0, g92);
		// the G92 offset and the G55 work offset are in the state
		assertEquals(20.0, state.getParamDouble(5211), 1e-9);
		assertEquals(2, state.getParamInt(5220));
		// Compiling leaves the given state as the program ends it: G55 selected and local zero at
		// axis (120,50,-10).
		assertPos(new double[] { 0, 0, 0 }, state.getLocalPos());
		assertPos(new double[] { 120, 50, -10 }, state.getAxisPos());
	}

	@Test
	void localAndAxisPositionsFollowOffsetsRotationAndToolLength() {
		MachState state = new MachState("TEST", true);
		state.setParam(MachState.getWorkOffsetBaseIndex(1), 100.0);       // G54 X
		state.setParam(MachParam.PARAM_5211_G92_OFFSET + 1, 10.0);        // G92 Y
		state.setParam(MachParam.TOOL_CONFIG_LENGTH_OFFSET, 0, 7.0);       // T1 length
		state.setParam(MachParam.LENGTH_COMPENSATION, 1);                  // G43 H1
		state.setParam(MachParam.ROTATION_ON, true);                       // G68 X10 Y0 R90
		state.setParam(MachParam.ROT_ANGLE, Math.PI / 2);
		state.setParam(MachParam.ROT_CENTER_X, 10.0);
		// Rotation is applied to local coordinates before the offsets. (20,0) turned 90 degrees
		// about (10,0) gives (10,10), and adding G54 X 100 and G92 Y 10 gives (110,20). Z 1 plus
		// the tool length 7 gives 8.
		double[] axis = state.localToAxis(new double[] { 20, 0, 1 });
		assertPos(new double[] { 110, 20, 8 }, axis);
		// axisToLocal undoes localToAxis exactly.
		assertPos(new double[] { 20, 0, 1 }, state.axisToLocal(axis));

		// ZERO in inch: the work offset takes the difference, the machine stays
		state.setPositionFromAxisPos(axis);
		state.setParam(MachParam.UNIT_SIZE, 25.4);
		// Axis 2 is Z, and the value 1.0 is in program units, so with UNIT_SIZE 25.4 local Z
		// becomes 25.4.
		state.setWorkOffsetFromLocal(2, 1.0);
		assertEquals(25.4, state.getLocalPos(2), 1e-9);
		assertPos(axis, state.getAxisPos());
		// The G54 Z offset takes what is left after local Z and the tool length are subtracted
		// from the axis: 8 - 25.4 - 7 = -24.4.
		assertEquals(8 - 25.4 - 7, state.getParamDouble(MachState.getWorkOffsetBaseIndex(1) + 2), 1e-9);
	}

	@Test
	void settingsLoadBackEqual() {
		MachState state = new MachState("LIVE", true);
		state.setParam(MachParam.UNIT_SIZE, 25.4);
		state.setParam(MachParam.MOTOR_STEP_RATIO_OFFSET, 1, 320.0);
		state.setParam(MachState.getWorkOffsetBaseIndex(3) + 2, -12.5);
		state.setParam(MachParam.PARAM_5220_WORK_OFFSET_NO, 3);
		state.setParam(MachParam.LANGUAGE, "Dutch");
		state.setParam(MachParam.X_PAIRED_WITH_A, true);
		// Parameters set by index, by base plus motor and by name all end up in the one JSON text.
		String json = state.getStateAsJSON();

		MachState loaded = new MachState("LOADED", true);
		loaded.loadStateFromJSON(json);
		// Loading and then saving gives identical text, so nothing is lost or reordered.
		assertEquals(json, loaded.getStateAsJSON());
		// 17034 is the same slot as MOTOR_STEP_RATIO_OFFSET for motor 1, read here by its raw
		// number.
		assertEquals(320.0, loaded.getParamDouble(17034), 0.0);
		assertEquals(Integer.valueOf(3), loaded.getParam(MachParam.PARAM_5220_WORK_OFFSET_NO));
		// Without an argument, getWorkOffsetBaseIndex follows the loaded work offset number, 3.
		assertEquals(-12.5, loaded.getParamDouble(loaded.getWorkOffsetBaseIndex() + 2), 0.0);
	}

	@Test
	void badSettingsAreRefused() {
		MachState state = new MachState("LIVE", true);
		// A JSON text cut off in the middle of a value is refused.
		assertThrows(IllegalArgumentException.class, () -> state.loadStateFromJSON("{ \"VERSION\": 7.0, \"UNIT_SIZE\": "));
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> state.loadStateFromJSON("{ \"VERSION\": 7.0, \"MAX_JERK\": 1.0, \"UNIT_SIZE\": \"inch\" }"));
		// A value of the wrong type is reported with the parameter's number in the message.
		assertTrue(e.getMessage().contains("15141"), e.getMessage());
		// nothing of a refused file is taken
		assertEquals(10000.0, state.getParamDouble(MachParam.MAX_JERK), 0.0);
		assertEquals(1.0, state.getParamDouble(MachParam.UNIT_SIZE), 0.0);
	}

	@Test
	void badGCodeWordIsReported() {
		Parser.ParseException e = assertThrows(Parser.ParseException.class,
				() -> compile(new MachState("TEST", true), "G21\nG1 X1 X2 F100\n"));
		assertEquals("Word 'X' used twice on the same line", e.getError());
		assertEquals(2, e.getFilePos().getLineNo());
	}

	@Test
	void inchProgramWordsAreTakenInInches() throws Exception {
		MachState state = new MachState("TEST", true);
		state.setParam(MachParam.UNIT_SIZE, 25.4);
		// Axis positions are in millimetres, and words a move does not name keep these values.
		state.setPositionFromAxisPos(new double[] { 10, 20, 30, 0, 0, 0 });
		Machcode m = compile(state,
				"G1 X1 F10\n"                       // Y and Z stay where they are
				+ "G81 X1 Y0 Z-0.5 R0.1\n"          // R plane 2.54 mm, bottom -12.7 mm
				+ "G80\n"
				+ "G0 X0\n"
				+ "G2 X1 Y0 R0.5\n"                 // a half circle 25.4 mm across
				+ "M30\n");
		java.util.List<double[]> ends = new java.util.ArrayList<>();
		for (Machcode c = m.m_Next; c != null; c = c.m_Next)
			if (c instanceof Machcode.LinearMove || c instanceof Machcode.ArcMove)
				ends.add(c.getPosition().clone());
		// X1 in inches is 25.4 mm, while Y and Z keep 20 and 30.
		assertPos(new double[] { 25.4, 20, 30 }, ends.get(0));
		assertTrue(ends.stream().anyMatch(p -> Math.abs(p[2] - 2.54) < 1e-9), "R plane");
		assertTrue(ends.stream().anyMatch(p -> Math.abs(p[2] + 12.7) < 1e-9), "hole bottom");
		// G0 X0 leaves the tool at (0,0), and the G2 with R0.5 ends at X1, which is 25.4 mm.
		assertPos(new double[] { 25.4, 0 }, ends.get(ends.size() - 1));

		// a peck of zero would never reach the bottom
		assertTimeoutPreemptively(java.time.Duration.ofSeconds(5), () -> assertThrows(Parser.ParseException.class,
				() -> compile(new MachState("TEST", true), "G21\nG0 Z5\nG83 X0 Y0 Z-5 R1 Q0 F100\n")));
	}
}
