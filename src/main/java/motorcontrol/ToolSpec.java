package motorcontrol;

/***
 * The data from an end mill or other tool.
 */
public class ToolSpec
{
	private double m_Length;
	private double m_Diameter;
	
	/**
	 * @param length Length from the tip of the tool to the shank.
	 * @param diameter Tip diameter
	 * */
	private ToolSpec(double length, double diameter)
	{
		m_Length = length;
		m_Diameter = diameter;
	}
	
	public double getLength()
	{
		return m_Length;
	}
	
	public double getRadius()
	{
		return m_Diameter / 2; 
	}
	
	public double getDiameter()
	{
		return m_Diameter;
	}

}
