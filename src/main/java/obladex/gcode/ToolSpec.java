/*
 * Holds a tool's diameter and length, fixed at construction and read through getters.
 */
package obladex.gcode;

public class ToolSpec {

	private double m_Diameter;
	private double m_Length;

	public ToolSpec(double diameter, double length) {
		m_Diameter = diameter;
		m_Length = length;
	}

	public double getDiameter() {
		return m_Diameter;
	}

	public double getLength() {
		return m_Length;
	}
}
