/*
 * Captures what Koe.main prints and checks that its output ends with 20.0 10.0 80.0.
 */
package graph;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class KoeTest {

	@Test
	void rangeTwentyToEightyGetsTickTenAndKeepsItsBounds() {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(out, true));
			Koe.main(new String[0]);
		} finally {
			// Restored in finally, so a failing main cannot leave later tests printing into the
			// buffer.
			System.setOut(stdout);
		}
		assertTrue(out.toString().trim().endsWith("20.0 10.0 80.0"), out.toString());
	}
}
