package motorcontrol;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.obladex.plugin.ConnectionState;

import obladex.Main;
import obladex.PluginMethods;
import obladex.ToadCommLogger;
import obladex.gcode.MachState;

import brivatro.BrivaTroComm;

/**
 * The Axis Setup TEST button as the program runs it: MachController.startTest on the TOAD4+
 * simulator (the default board) runs the motor out and back once, then gives the machine back and
 * says how the run ended.
 */
class MotorTestRunTest {

	@Test
	void testRunsOutAndBackOnceThenEnds() throws Exception {
		Main.m_ToadCommLogger = new ToadCommLogger(null); // as Main makes it on Android: no log folder
		MachState state = new MachState("TEST", true);
		// Both messages are dropped; how the run ended is read back through getError instead.
		MachController.StatusDisplay status = new MachController.StatusDisplay() {
			@Override
			public void setOperatorMessage(String message) {
			}

			@Override
			public void setMacroMessage(String message) {
			}
		};
		MachController mach = new MachController(state, 6, new BrivaTroComm(), status, null, new PluginMethods());
		mach.setConnectionState(ConnectionState.SIMULATION);
		try {
			// The simulator connects in the background, so poll for up to 10 s before asserting.
			long end = System.currentTimeMillis() + 10000;
			while (!mach.isConnected() && System.currentTimeMillis() < end)
				Thread.sleep(10);
			assertTrue(mach.isConnected());

			// the X card's TEST: 25 mm in the default positive direction
			mach.startTest(0, 25 * state.getParamInt(15307));
			assertEquals("X", mach.getMotorUnderTest());
			int far = 0;
			end = System.currentTimeMillis() + 20000;
			// Poll until the motor under test is cleared and the machine is STOPPED, keeping the
			// farthest X motor position seen; both must hold, and 20 s is the limit.
			while ((mach.getMotorUnderTest() != null || mach.getMachiningState() != MachiningState.STOPPED)
					&& System.currentTimeMillis() < end) {
				far = Math.max(far, mach.getMotorPosition()[0]);
				Thread.sleep(5);
			}
			assertNull(mach.getMotorUnderTest(), "the test ends");
			assertEquals(MachiningState.STOPPED, mach.getMachiningState());
			double steps = state.getParamDouble(-2147483646, 0);
			// The farthest point may miss 25 times the parameter value by at most one parameter
			// value.
			assertEquals(25 * steps, far, steps, "runs out 25 mm");
			// Back at the start, within one step.
			assertEquals(0, mach.getMotorPosition()[0], 1, "and back to the start");
			// the X axis has no home switch by default
			assertEquals("Motion test run completed, measure variability manually.", mach.getError());
			// it does not run again by itself
			Thread.sleep(500);
			assertEquals(0, mach.getMotorPosition()[0], 1);
		} finally {
			// SHUTDOWN in finally so the simulator connection does not outlive a failed assertion.
			mach.setConnectionState(ConnectionState.SHUTDOWN);
		}
	}
}
