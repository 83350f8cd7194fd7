package allalio;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import obladex.gcode.FileReader;
import obladex.gcode.MachState;

/**
 * The virtual mill as Meta+F10 starts it: the program parsed on a SIMULATION copy of the machine's
 * state, planned, and cut with the current tool into the OpenCL stock that its %!SIMU STOCK line
 * makes, on the first OpenCL device, then shown in 3D.
 */
class MachSimulatorTest {

	@Test
	void slotCutAtZMinus5LeavesThatDepthInTheStockAndTheRestUntouched() throws Exception {
		MachState machine = new MachState("MACHCONTROLLER", true);
		machine.setParam(15147, 1);              // tool 1
		machine.setParam(0x40000000, 0, 6.0);    // of 6 mm diameter in the tool table
		// A slot at Z-5 along Y30 from X30 to X50, between rapid moves at Z2.
		String program = "%!SIMU STOCK 0.1 100 60 20 0 0 -20\nG21 G90\nG0 Z2\nG0 X30 Y30\nG1 Z-5 F600\nG1 X50\nG0 Z2\nM30\n";
		// Windows open before the test are kept; only the ones it opens are disposed.
		List<Frame> before = Arrays.asList(Frame.getFrames());

		// what MachSimulator.simulate runs on a thread of its own
		Constructor<MachSimulator> create = MachSimulator.class.getDeclaredConstructor();
		create.setAccessible(true);
		MachSimulator mill = create.newInstance();
		Method run = MachSimulator.class.getDeclaredMethod("runInBackground", String.class, FileReader.FileAccessor.class, MachState.class);
		run.setAccessible(true);
		// The accessor ignores the name and always returns the program.
		run.invoke(mill, "part.nc", (FileReader.FileAccessor)name -> program.getBytes(UTF_8), new MachState("SIMULATION", machine));
		Field field = MachSimulator.class.getDeclaredField("m_Stock");
		field.setAccessible(true);
		VirtualStock stock = (VirtualStock)field.get(mill);
		try {
			// Index is x + y * sizeX in cells. Z-5 is 15 mm above the bottom at Z-20, 150 cells;
			// uncut cells stay at 200. Aside: 3 - sqrt(9 - 4) = 0.76 mm, so about 157.6.
			int[] heights = stock.getHeightMap();
			// 0.1 mm cells from X0 Y0; 200 cells high from Z-20 up to Z0
			assertEquals(150, heights[400 + 300 * stock.getSizeX()]);   // X40 Y30, in the slot
			// X40 Y32: 2 mm aside, where the 6 mm ball's side is 0.76 mm above its tip
			assertEquals(158, heights[400 + 320 * stock.getSizeX()], 1);
			// Y40 is 10 mm from the slot centre, beyond the 3 mm radius.
			assertEquals(200, heights[400 + 400 * stock.getSizeX()]);   // X40 Y40, beside it
			assertEquals(200, heights[200 + 300 * stock.getSizeX()]);   // X20 Y30, before it
		} finally {
			stock.close();
			for (Frame frame : Frame.getFrames())
				if (!before.contains(frame))
					frame.dispose();
		}
	}
}
