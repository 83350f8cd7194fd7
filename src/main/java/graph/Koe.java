/*
 * Picks a rounded tick step for the range 20 to 80, snaps both ends outward to multiples of it,
 * and prints the candidate steps and the result.
 */
package graph;

public class Koe {

	public static void main(String[] args) {
		
		double min = 20;
		double max = 80;

		double delta = max - min;
		double i = Math.ceil((Math.log(delta) / Math.log(10)));
		double ipow = Math.pow(10, i);
		
		double delta_10 = ipow;
		double delta_05 = ipow / 2;
		double delta_025 = ipow / 4;
		double delta_02 = ipow / 5;
		
		// Each test moves to the next larger candidate while the span still exceeds it, so for
		// delta 60 the tick goes 20, 25, 50, and then becomes 5.
		double tick = delta_02;
		if (delta > tick) {
			tick = delta_025;
		}
		if (delta > tick) {
			tick = delta_05;
		}
		if (delta > tick) {
			tick = delta_10;
		}
		System.out.println(delta_10);
		System.out.println(delta_05);
		System.out.println(delta_025);
		System.out.println(delta_02);
		System.out.println();
		
		tick /= 10;
		double min_bound, max_bound;
		if (min < 0) {
			min_bound = tick * Math.floor(min / tick);
		} else {
			min_bound = -tick * Math.ceil(-min / tick);
		}
		if (max < 0) {
			max_bound = tick * Math.ceil(max / tick);
		} else {
			max_bound = -tick * Math.floor(-max / tick);
		}
		System.out.println(delta);
		System.out.println(min_bound + " " + tick + " " + max_bound);
	}

}
