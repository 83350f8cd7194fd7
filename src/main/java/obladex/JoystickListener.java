/*
 * Callback interface receiving stick positions and button down/up events.
 */
package obladex;

public interface JoystickListener
{
	public void stickDeflected(int axis, int position);

	public void buttonPressed(int button, boolean down);
}
