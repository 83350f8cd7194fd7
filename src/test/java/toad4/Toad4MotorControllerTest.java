/*
 * Tests the TOAD4 driver against Toad4Simulator. CommandFormatter builds request frames, the
 * simulator answers through write and read, and ResponseParser checks the checksum in reset and
 * then hands out fields in request order. Board subclasses the simulator to spoil one state reply
 * and record the fullest queue, so the controller tests cover recovery and flow control.
 * Toad4MotorController is also run in SIMULATION for homing, probing and emergency stop, and each
 * controller test ends by setting SHUTDOWN.
 */
package toad4;

import static org.junit.jupiter.api.Assertions.*;

import com.obladex.motorcontroller.MotorController.MotorState;
import com.obladex.plugin.ConnectionState;

import obladex.gcode.MachState;
import obladex.toad.simu.Toad4Simulator;

import org.junit.jupiter.api.Test;

/**
 * The TOAD4 driver against its simulator, which decodes the frames as the board does.
 */
class Toad4MotorControllerTest {

	/** The simulator as a board on a port: spoils the checksum of one state reply, notes the fullest queue. */
	static class Board extends Toad4Simulator {
		int m_StateReplies, m_MaxQueued;

		@Override
		public int read(byte[] buffer, int len) throws Exception {
			int n = super.read(buffer, len);
			// state inquiry: per motor error, state, queue size, capacity, error, position
			if (n == 38) {
				// buffer[3] is taken as the first motor's queue size.
				m_MaxQueued = Math.max(m_MaxQueued, buffer[3]);
				// Flipping bits in the last byte of the tenth reply breaks that reply's checksum.
				if (++m_StateReplies == 10)
					buffer[n - 1] ^= 0x5a;
			}
			return n;
		}
	}

	@Test
	void framesAreWhatTheBoardDecodesAndAFullQueueIsRefused() throws Exception {
		CommandFormatter f = new CommandFormatter();
		f.appendMove(2, -300, 0x1234);
		f.pack();
		// Motor 2 follows the first byte, then -300 as 0xFED4 and the speed 0x1234, both high byte
		// first.
		assertArrayEquals(new byte[] { (byte) 0x86, 0x02, (byte) 0xfe, (byte) 0xd4, 0x12, 0x34, 0x6f }, f.getBytes());

		// not started, so nothing runs off the queue
		Toad4Simulator board = new Toad4Simulator();
		board.openConnection(null);
		ResponseParser p = new ResponseParser();
		StringBuilder codes = new StringBuilder();
		// Sends 17 moves in batches of 6, 6 and 5, and reads back one error code per move.
		for (int i = 0; i < 17; i += 6) {
			f.reset();
			for (int j = i; j < Math.min(i + 6, 17); j++)
				f.appendMove(1, 5, 100);
			f.pack();
			board.write(f.getBuffer(), f.getLength());
			p.reset(board.read(p.getBuffer(), f.getRespLength()));
			for (int j = i; j < Math.min(i + 6, 17); j++)
				codes.append(p.parseErrCode());
		}
		// The queue holds 16 moves, so the seventeenth is refused with a non-zero code.
		assertEquals("00000000000000001", codes.toString());

		f.reset();
		f.appendSetPos(1, -70000);
		f.appendGetQueueState(1);
		f.appendGetPos(1);
		f.pack();
		board.write(f.getBuffer(), f.getLength());
		int n = board.read(p.getBuffer(), f.getRespLength());
		assertEquals(f.getRespLength(), n);
		// One flipped bit makes reset throw, and flipping it back makes the same bytes valid
		// again.
		p.getBuffer()[4] ^= 1;
		assertThrows(ResponseParser.ChecksumErrorException.class, () -> p.reset(n));
		p.getBuffer()[4] ^= 1;
		p.reset(n);
		// Replies come in request order, with set position first and then the queue state.
		assertEquals(0, p.parseErrCode());
		assertEquals(0, p.parseErrCode());
		// The state byte is skipped, then come size 16 and capacity 16, left by the moves above.
		p.parseByte();
		assertEquals(16, p.parseByte());
		assertEquals(16, p.parseByte());
		assertEquals(0, p.parseErrCode());
		// -70000 needs more than 16 bits, so the position travels as four bytes.
		assertEquals(-70000, p.parseQuadByte());
	}

	@Test
	void movesRunToExactEndPositionsThroughAChecksumErrorAndFullQueues() throws Exception {
		MachState ms = new MachState("test", true);
		ms.setParam(15302, "ttyTEST");
		ms.setParam(-2147483645, 3, true);   // all four motors
		Board board = new Board();
		board.start();
		Toad4MotorController mc = new Toad4MotorController(4, board, ms, null);
		mc.setConnectionState(ConnectionState.CONNECTED);
		assertEquals(ConnectionState.CONNECTED, mc.getConnectionState());

		// far more moves than the host queue and the board's queues hold
		for (int i = 1; i <= 60; i++)
			mc.queueMove(new int[] { 10 * i, -7 * i, 3 * i, i % 2 });
		mc.flush();

		// The last move, i = 60, sets the end: 600, -420, 180 and 60 % 2 = 0.
		assertArrayEquals(new int[] { 600, -420, 180, 0 }, mc.getMotorPosition());
		// The fullest board queue reached its capacity of 16, so the driver had to wait for room.
		assertEquals(16, board.m_MaxQueued);
		// More than 10 replies means the driver kept going past the spoilt tenth reply.
		assertTrue(board.m_StateReplies > 10);
		mc.setConnectionState(ConnectionState.SHUTDOWN);
		board.stop();
	}

	@Test
	void homingInTheSimulatorZeroesTheAxisAndCanBeStopped() throws Exception {
		MachState ms = new MachState("test", true);
		Toad4MotorController mc = new Toad4MotorController(4, new ToadCommSerial(), ms, null);
		mc.setConnectionState(ConnectionState.SIMULATION);
		mc.queueMove(new int[] { 0, 0, 40, 0 });
		mc.flush();
		assertEquals(40, mc.getMotorPosition()[2]);

		mc.startHoming(2, 0);
		assertTrue(mc.isHoming(2));
		assertEquals(MotorState.HOMING, mc.getMotorState(2));
		while (mc.isHoming(2))
			Thread.sleep(20);
		Thread.sleep(200);   // the zero position is sent on the next cycle
		assertEquals(MotorState.READY, mc.getMotorState(2));
		// Homing from 40 ends with the axis position zeroed.
		assertEquals(0, mc.getMotorPosition()[2]);

		mc.startHoming(1, 0);
		Thread.sleep(100);
		mc.stopHoming(1);
		assertFalse(mc.isHoming(1));
		Thread.sleep(200);
		assertEquals(MotorState.READY, mc.getMotorState(1));
		// Stopped early, the axis keeps the position it had reached instead of being zeroed.
		assertNotEquals(0, mc.getMotorPosition()[1]);
		mc.setConnectionState(ConnectionState.SHUTDOWN);
	}

	@Test
	void probeReadsEachAxisPastADisabledOneAndEmergencyStopDisconnects() throws Exception {
		MachState ms = new MachState("test", true);
		ms.setParam(-2147483645, 1, false);   // Y disabled
		ms.setParam(-2147483645, 3, true);
		Toad4MotorController mc = new Toad4MotorController(4, new ToadCommSerial(), ms, null);
		mc.setConnectionState(ConnectionState.SIMULATION);
		mc.queueMove(new int[] { 0, 0, 30, 7 });
		mc.flush();
		mc.armProbe(true);
		Thread.sleep(300);
		// the simulated probe touches at X 1000
		mc.queueMove(new int[] { 1000, 0, 30, 7 });
		mc.flush();
		int[] p = null;
		// Polls up to 50 times, 20 ms apart, until the probe position reports X 1000.
		for (int i = 0; i < 50 && (p == null || p[0] != 1000); i++) {
			Thread.sleep(20);
			p = mc.getProbePosition();
		}
		// Only the first four entries are compared, and Z and A still come through past the
		// disabled Y.
		assertArrayEquals(new int[] { 1000, 0, 30, 7 }, java.util.Arrays.copyOf(p, 4));

		mc.emergencyStop();
		// An emergency stop drops the connection to SHUTDOWN, and the controller can then be set
		// back to SIMULATION.
		assertEquals(ConnectionState.SHUTDOWN, mc.getConnectionState());
		mc.setConnectionState(ConnectionState.SIMULATION);
		assertEquals(ConnectionState.SIMULATION, mc.getConnectionState());
		mc.setConnectionState(ConnectionState.SHUTDOWN);
	}
}
