/*
 * Writes a debuglog.txt in the working directory, runs DebugLogViewer.main with stdout captured,
 * and checks the decoded rows. Of three rows, the second repeats the first and the third changes
 * only the first message byte.
 */
package brivatro;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class DebugLogViewerTest {

	/** One row as BrivaTroMotorController writes it: time|flags|message|response, in hex. */
	private static String row(long time, String flags, byte[] message, byte[] response) {
		StringBuilder sb = new StringBuilder(String.format("%016X|%s", time, flags));
		for (byte[] bytes : new byte[][] { message, response }) {
			sb.append('|');
			for (byte b : bytes)
				sb.append(String.format("%02X", b));
		}
		return sb.append('\n').toString();
	}

	@Test
	void decodesEachChangedRowOfDebugLogTxt() throws Exception {
		File log = new File("debuglog.txt");
		// The test is skipped if such a file already exists, since the test would overwrite it and
		// then delete it.
		assumeFalse(log.exists());
		byte[] message = new byte[64];
		byte[] response = new byte[64];
		message[0] = 1;			// channel 0 moves
		message[2] = 5;
		message[8] = 1;			// channel 1: a move of zero steps at zero speed
		response[4] = (byte) 0x83;	// channel 0 queue: capacity 8, 3 queued
		response[61] = 3;		// busy bits of channels 0 and 1
		// Rows 100 and 101 are identical, so only 100 should appear in the output.
		String text = row(100, "F-", message, response) + row(101, "F-", message, response);
		message[0] = 2;
		text += row(102, "-N", message, response);
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The finally block always restores stdout and removes the log, even if main throws.
		try {
			Files.writeString(log.toPath(), text);
			System.setOut(new PrintStream(out, true));
			DebugLogViewer.main(new String[0]);
		} finally {
			System.setOut(stdout);
			log.delete();
		}
		String[] lines = out.toString().split("\n");
		assertEquals(3, lines.length, out.toString());	// file length, then rows 100 and 102
		assertTrue(lines[1].matches(" +100  f= F-   c= 1 1 0 0  z=   Z      q= 03 00 00 00 .*"), lines[1]);
		assertTrue(lines[1].contains(" bb-- "), lines[1]);
		assertTrue(lines[2].matches(" +102  f= -N   c= 2 1 0 0 .*"), lines[2]);
	}
}
