package toad4;

import static org.junit.jupiter.api.Assertions.*;

import com.obladex.plugin.ConnectionState;

import obladex.gcode.MachState;

import org.junit.jupiter.api.Test;

/**
 * The serial link as the TOAD4 driver uses it, on a machine without the board.
 */
class ToadCommSerialTest {

	@Test
	void connectingToAMissingPortReportsDeviceNotFound() throws Exception {
		MachState ms = new MachState("test", true);
		// With a port name no machine has, the connect ends in DEVICE_NOT_FOUND, not CONNECTED.
		ms.setParam(15302, "ttyOblaDexNone");
		Toad4MotorController mc = new Toad4MotorController(4, new ToadCommSerial(), ms, null);
		mc.setConnectionState(ConnectionState.CONNECTED);
		assertEquals(ConnectionState.DEVICE_NOT_FOUND, mc.getConnectionState());
		mc.setConnectionState(ConnectionState.SHUTDOWN);
	}
}
