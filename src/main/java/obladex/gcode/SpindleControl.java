/*
 * Enumerates three spindle commands, each named by its M code and action.
 */
package obladex.gcode;

public enum SpindleControl {
	M3_SpindleOff,
	M4_SpindleClockwise,
	M5_SpindleCounterClockwise
}
