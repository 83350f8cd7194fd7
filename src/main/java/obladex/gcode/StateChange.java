package obladex.gcode;

/**
 * Relevant state changes to a linked list of (state, value) tuples. 
 */
public class StateChange {
	public StateChange m_Prev;
	public int m_Parameter;
	public Object m_Value;

	public StateChange(StateChange prev, int parameter, Object value) {
		m_Prev = prev;
		m_Parameter = parameter;
		m_Value = value;
	}
	
	/**
	 * Walks back through the list and returns the first matching entry, so the newest
	 * matching entry wins. A value that is not a Double throws ClassCastException.
	 */
	public Double getDouble(int parameter, Double defaultValue) {
		Double result = defaultValue;
		StateChange sts = this;
		while (sts != null) {
			if (sts.m_Parameter == parameter)
				return (Double)sts.m_Value;
			sts = sts.m_Prev;
		}
		return result;
	}
}
