/*
 * Drives ToadCommLogger in the order the controller calls it: logMessage with the running flags
 * and the outgoing frame, then logResponse with the reply. It then reads the log file back through
 * ParseToadCommLog's private record parser, reached by reflection. Each logged exchange becomes
 * one 144-byte record, the size of the 16 running bytes plus the 64-byte message and the 64-byte
 * response. parse carries positions, plans and the log's start time from record to record in
 * arrays the caller owns.
 */
package obladex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ToadCommLoggerTest {

	/** Logs two exchanges as BrivaTroMotorController does and decodes them with ParseToadCommLog's record parser. */
	@Test
	void loggedExchangesDecodeWithParseToadCommLog(@TempDir Path dir) throws Exception {
		ToadCommLogger logger = new ToadCommLogger(dir + File.separator);
		logger.enableToadCommLogging(true);
		byte[] running = new byte[16];
		byte[] message = new byte[64];
		byte[] response = new byte[64];
		logger.logResponse(response);		// no message yet: not logged
		running[0] = 1;
		message[8] = 1;				// axis 1 moves -2 steps at speed 300
		// 0xFFFE read as a little-endian 16-bit value is -2.
		message[10] = (byte) 0xFE;
		message[11] = (byte) 0xFF;
		// 300 is 0x012C: the cast keeps the low byte 0x2C and the shift supplies 0x01, low byte
		// first.
		message[12] = (byte) 300;
		message[13] = (byte) (300 >> 8);
		// 0x04D2 read low byte first is 1234.
		response[8] = (byte) 0xD2;		// axis 1 at 1234
		response[9] = 0x04;
		response[12] = (byte) 0x83;		// queue 8, 3 used
		logger.logMessage(running, message);
		logger.logResponse(response);
		running[0] = 0;
		// A second exchange with the running flag cleared and an empty frame reuses the same
		// response.
		logger.logMessage(running, new byte[64]);
		logger.logResponse(response);
		logger.stopLogging();

		File[] files = dir.toFile().listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().matches("debuglog-\\d{4}\\.\\d\\d\\.\\d\\d-\\d\\d\\.\\d\\d\\.\\d\\d\\.bin"));
		byte[] log = Files.readAllBytes(files[0].toPath());
		// Two records, because the response logged before any message was dropped.
		assertEquals(2 * 144, log.length);

		Method parse = ParseToadCommLog.class.getDeclaredMethod("parse", int.class, byte[].class, int[].class, int[].class,
				long[].class, PrintStream.class);
		parse.setAccessible(true);
		int[] position = new int[4];
		int[] planned = new int[4];
		long[] time = new long[1];
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(text, true);
		byte[] record = new byte[144];
		System.arraycopy(log, 0, record, 0, 144);
		parse.invoke(null, 16, record, position, planned, time, out);
		// While running, the logged move is added to the position, 0 + -2 on axis 1, and the plan
		// takes the reported 1234.
		assertArrayEquals(new int[] { 0, -2, 0, 0 }, position);
		assertArrayEquals(new int[] { 0, 1234, 0, 0 }, planned);
		// time[0] holds the wall-clock start of the log, so it must lie close to now.
		assertTrue(Math.abs(System.currentTimeMillis() - time[0]) < 60_000);
		assertTrue(text.toString().contains("]  0:00:000 >>> "), text.toString());	// the log's time starts at its first record
		assertTrue(text.toString().contains("speed       0    300      0      0   move       0     -2      0      0"), text.toString());
		assertTrue(text.toString().contains("queue   e  3  e  e"), text.toString());
		System.arraycopy(log, 144, record, 0, 144);
		parse.invoke(null, 16, record, position, planned, time, out);
		assertArrayEquals(new int[] { 0, 1234, 0, 0 }, position);	// not running: positions take the plan
	}
}
