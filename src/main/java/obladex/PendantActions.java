/*
 * Groups the main app and machine state with an axis index and a step multiplier.
 */
package obladex;

import obladex.gcode.MachState;

public class PendantActions {
	Main			m_Main;
	MachState		m_MachState;
	int				m_Axis;
	int				m_StepMultiplier;
}
