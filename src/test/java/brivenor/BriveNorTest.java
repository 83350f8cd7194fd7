/*
 * Checks that processLine turns semicolon-separated code lines into LaTeX table rows, and that it
 * returns null for the heading line and for a line whose later fields are empty.
 */
package brivenor;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BriveNorTest {

	@Test
	void gAndMCodeLinesBecomeLatexRows() {
		assertEquals("G 38.2 & Probe & Toward work &  \\ref{gcode-G_38_2} & \\pageref{gcode-G_38_2} \\\\",
				BriveNor.processLine("G 38.2;Probe;Toward work"));
		assertEquals("M3 & Spindle on & CW &  -  &  -  \\\\", BriveNor.processLine("M3;Spindle on;CW; - none"));
	}

	@Test
	void otherLinesAreSkipped() {
		assertNull(BriveNor.processLine("Code;Title;Info;Notes"));
		assertNull(BriveNor.processLine("G1;Linear move;;"));
	}
}
