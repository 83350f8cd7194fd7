package allalio;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Cuts into a 20 x 20 cell stock from X-10 Y-10, 20 cells high from Z-20 up to Z0, on the first OpenCL
 * device. The 4-cell ball tool, centred on its cell 2, is MAX_TOOL_VALUE at the corners, 1 on the edges
 * and 0 in the middle 2 x 2.
 */
class VirtualStockTest {

	private static int[] cut(VirtualTool tool, int... path) {
		VirtualStock stock = new VirtualStock(0);
		try {
			stock.createSquereStock(-10, -10, -20, 20, 20, 20);
			stock.setTool(tool);
			// path holds X Y Z triples in cells, so its length over 3 is the number of points.
			stock.queueCut(path, 0, 3, path.length / 3);
			stock.finalizeCut();
			return stock.getHeightMap();
		} finally {
			stock.close();
		}
	}

	private static int at(int[] heights, int x, int y) {
		// X0 Y0 is index 10 + 10 * 20 = 210.
		return heights[(x + 10) + (y + 10) * 20];
	}

	@Test
	void pathLeavesTheToolShapeAndTheLowestCutWhereCutsOverlap() {
		// Z-5 leaves 15 and Z-8 leaves 12 in the middle; edge cells are one higher, 16 and 13. At
		// X0 the tool covers X-2..1, at X1 X-1..2.
		int[] h = cut(new VirtualTool(4), 0, 0, -5, 1, 0, -8);
		assertEquals(12, at(h, 0, 0));   // middle of both, the deeper one stays
		assertEquals(13, at(h, -1, 0));  // middle of the first (15), edge of the second (13)
		assertEquals(16, at(h, -2, 0));  // edge of the first only
		assertEquals(13, at(h, 1, 1));   // corner of the first, edge of the second
		assertEquals(20, at(h, -2, -2)); // corner of the first: outside the tool
		assertEquals(20, at(h, 3, 0));   // beyond both
		assertEquals(0, at(h, -10, 0));  // the border stays at zero height
	}

	@Test
	void cellsOutsideTheStockAreSkippedNotWrappedIntoTheNextRow() {
		// footprints over the right edge (X7..10) and the left edge (X-12..-9), deep below the bottom
		int[] h = cut(new VirtualTool(4), 9, 5, -25, -10, -6, -25);
		// Z-25 is 5 below the bottom, so heights go negative: -5 in the middle, -4 on the edge
		// cell X-9.
		assertEquals(-5, at(h, 8, 5));
		assertEquals(-4, at(h, -9, -6));
		// The right footprint covers rows Y3..6, and X10 of one row would land on X-10 of the
		// next, Y4..7.
		for (int y = 4; y <= 7; y++)
			assertEquals(0, at(h, -10, y));   // X10 would wrap to here
		for (int y = -9; y <= -6; y++)
			assertEquals(20, at(h, 8, y));    // X-12 would wrap to here
	}

	@Test
	void generalProfileToolCutsOnlyItsRoundFootprint() {
		// a cylinder of diameter 6 with a rounding of 1: 7 x 7 cells centred on cell 3
		int[] h = cut(new VirtualTool(6, 6, 1, 0, 0), 0, 0, -5);
		// Z-5 leaves 15 at the centre; X3, the outer column, is one higher.
		assertEquals(15, at(h, 0, 0));
		assertEquals(16, at(h, 3, 0));
		assertEquals(20, at(h, -3, -3));
		assertEquals(20, at(h, 3, 3));
	}

	@Test
	void pathFileValuesRoundToTheNearestCellBelowZeroToo(@TempDir Path dir) throws Exception {
		// VirtualMillTest's input: X Y Z in 9-character columns, mm, 10 cells a mm
		Path file = dir.resolve("cutpath.txt");
		Files.writeString(file, "     1.26     -0.3     -2.0\n");
		// 12.6 rounds up to 13; -0.3 and -2.0 must give -3 and -20 despite any tiny error left by
		// scaling.
		assertArrayEquals(new int[] { 13, -3, -20 }, AuxStuff.loadPath(file.toString()));
	}
}
