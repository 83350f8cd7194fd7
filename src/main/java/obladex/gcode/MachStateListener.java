/*
 * Callback receiving a MachState source, an int parameter and double value.
 */
package obladex.gcode;

public interface MachStateListener {

	void stateChanged(MachState source, int msgParam, double msgValue);

}
