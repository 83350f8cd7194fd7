/*
 * Supplies a fixed list of firmware choices as one flat array of display labels, each followed by
 * its hex file name.
 */
package brivatro.firmwares;

//TODO: build this into some preferences
public class Firmwares {

	public static Object[] getFirmwares() {
		// Even indices hold labels and the next odd index holds that label's file, so the array
		// length is always even; the last label's file is null.
		return new String[] { 	
				"TOAD4+ 2.0.0-4", "TOAD4+ 2.0.0-4.hex",
				"TOAD4+ 2.0.1-4", "TOAD4+ 2.0.1-4.hex", 
				"TOAD4+ 2.0.2-4", "TOAD4+ 2.0.2-4.hex", 
				"TOAD4+ 2.0.3-4", "TOAD4+ 2.0.3-4.hex",
				"TOAD4+ 2.0.4-4", "TOAD4+ 2.0.4-4.hex",
				"TOAD4+ 2.0.5-4", "TOAD4+ 2.0.5-4.hex",
				"TOAD4+ 2.0.7-4", "TOAD4+ 2.0.7-4.hex",
				"TOAD4+ 2.0.8-4", "TOAD4+ 2.0.8-4.hex",
				"TOAD4+ 2.0.9-4", "TOAD4+ 2.0.9-4.hex",
				"From file...", null,
		};
	}
	
}
