/*
 * Benchmarks the virtual mill. It loads a cut path of integer triples and builds a block of stock
 * padded by the tool size. It then times queuing and finalizing every path point, reports cells
 * per second, saves the height map and opens it in a 3D window.
 */
package allalio;

import java.io.IOException;

public class VirtualMillTest {

	public static void main(String[] args) throws IOException {
		new VirtualMillTest().run();
	}

	private void run() {
		int[] g0CutPath = AuxStuff.loadPath("/Users/someuser/VirtualMillTest/cutpath.txt");
		int toolSize = 64;

		VirtualStock vs = new VirtualStock(0);
		VirtualTool vt = new VirtualTool(toolSize);

		vs.createSquereStock(-toolSize, -toolSize, -100, 1600 + 2 * toolSize, 600 + 2 * toolSize, 100);
		vs.setTool(vt);

		long timeStart = System.nanoTime();
		// Points start at offset 0 with stride 3, giving length/3 points.
		vs.queueCut(g0CutPath, 0, 3, g0CutPath.length / 3);
		vs.finalizeCut();
		long timeEnd = System.nanoTime();

		// Each point counts toolSize² cells: 1000 points × 64×64 = 4,096,000.
		long cellsProcessed = (long) (g0CutPath.length / 3) * toolSize * toolSize;

		// The integer division by 1e8 followed by /10 gives seconds to one decimal place.
		System.out.printf("processed %dM cells in %f s, time per cell %f ns \n", cellsProcessed / 1000000,
				(timeEnd - timeStart) / 100000000L / 10.0, (timeEnd - timeStart) * 10.0 / cellsProcessed / 10.0);

		AuxStuff.saveHeightmapToFile(vs.getHeightMap(), "debug.raw");
		AuxStuff.showHeightmapAs3D(vs.getHeightMap(), vs.getSizeX(), vs.getSizeY()).run();

		System.out.println("done!");
	}

}
