package obladex;

import obladex.gcode.MachParam;
import obladex.gcode.MachState;

public class LimitChecker
{
	/**
	 * Only the first three axes are checked; Z is index 2.
	 */
	int n = 3;	// number of checked axes
	double m_LimitMin[], m_LimitMax[];
	double m_ToolpathMin[], m_ToolpathMax[];
	MachState m_State;

	public double[] getToolpathMin() {
		return m_ToolpathMin;
	}

	public double[] getToolpathMax() {
		return m_ToolpathMax;
	}

	public LimitChecker(MachState state)
	{
		m_State = state;

		m_LimitMin = new double[n]; m_LimitMax = new double[n];
		m_ToolpathMin = new double[n]; m_ToolpathMax = new double[n];

		// first get minLimit/maxLimit
		for(int axis=0; axis<n; axis++)
		{
			// Axes without active limits get the full double range, so they never fail the check.
			boolean active = m_State.getParamBoolean(MachParam.MOTOR_LIMIT_ENABLED_OFFSET, axis);

			// get the values from params
			m_LimitMin[axis] = active? m_State.getParamDouble(MachParam.MOTOR_LIMIT_MIN_OFFSET, axis) : -Double.MAX_VALUE;
			m_LimitMax[axis] = active? m_State.getParamDouble(MachParam.MOTOR_LIMIT_MAX_OFFSET, axis) : Double.MAX_VALUE;
			// Toolpath extents start inverted so the first position sets both min and max.
			m_ToolpathMin[axis] = Double.MAX_VALUE;
			m_ToolpathMax[axis] = -Double.MAX_VALUE;
		}
	}

	// returns the index of the first axis out of bounds, or -1 if all are within limits
	public int checkLimits(double[] currentPosition)
	{
		double zParkHeight = 0;

		// if tool is loaded, then take its value into account for the Z axis
		int tool = m_State.getParamInt(MachParam.CURRENT_TOOL)-1;
		if (tool >= 0)
			zParkHeight = m_State.getParamDouble(MachParam.TOOL_CONFIG_LENGTH_OFFSET, tool);

		for(int axis=0; axis<n; axis++)
		{
			// Extents are updated before the check, so they include the first out-of-range
			// position.
			m_ToolpathMin[axis] = Math.min(m_ToolpathMin[axis], currentPosition[axis]);
			m_ToolpathMax[axis] = Math.max(m_ToolpathMax[axis], currentPosition[axis]);

			// check position whether it is out of bounds
			if (currentPosition[axis] - (axis == 2? zParkHeight: 0) < m_LimitMin[axis] || currentPosition[axis] > m_LimitMax[axis])
				return axis;
		}

		return -1;
	}
}
