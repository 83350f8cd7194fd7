/*
 * Number-valued variable with inclusive bounds, by default the full range of the initial value's
 * boxed type. validate adds a Number check and a range check to SimpleVariable's check.
 */
package com.obladex.uwk;

public class NumericVariable extends SimpleVariable
{
	private Number m_MinValue;
	private Number m_MaxValue;

	public NumericVariable(Number initialValue)
	{
		// SimpleVariable's constructor calls the overridden validate while both bounds are still
		// null, so the initial value is checked only for being a Number.
		super(initialValue);

		if (initialValue == null)
			throw new InvalidValueException("null is not a number");

		// Only Byte, Short, Integer, Float and Double are accepted; a Long initial value throws
		// InvalidValueException.
		if (initialValue instanceof Byte)
		{
			m_MinValue = Byte.MIN_VALUE;
			m_MaxValue = Byte.MAX_VALUE;
		}
		else if (initialValue instanceof Short)
		{
			m_MinValue = Short.MIN_VALUE;
			m_MaxValue = Short.MAX_VALUE;
		}
		else if (initialValue instanceof Integer)
		{
			m_MinValue = Integer.MIN_VALUE;
			m_MaxValue = Integer.MAX_VALUE;
		}
		else if (initialValue instanceof Float)
		{
			// Float.MIN_VALUE is the smallest positive float, so the negated maximum serves as the
			// lower bound.
			m_MinValue = -Float.MAX_VALUE;
			m_MaxValue = Float.MAX_VALUE;
		}
		else if (initialValue instanceof Double)
		{
			m_MinValue = -Double.MAX_VALUE;
			m_MaxValue = Double.MAX_VALUE;
		}

		else
		{
			throw new InvalidValueException("Value of type" +initialValue.getClass().getSimpleName()+ " is not supported ");
		}
	}

	public NumericVariable(Number initialValue, Number minValue, Number maxValue)
	{
		this(initialValue);
		// A null bound skips that side's check; bounds 0 and 10 accept both 0 and 10 but reject
		// 10.5.
		m_MinValue = minValue;
		m_MaxValue = maxValue;
	}

	public void validate(Object value)
	{
		super.validate(value);

		if (!(value instanceof Number))
			throw new InvalidValueException("Value " + value + " is not number");

		// Integer types too are checked without truncation, so 3.7 fails a maximum of 3. A
		// fraction itself is accepted: the DRO keeps positions in a variable made from 0.
		double actualValue = ((Number)value).doubleValue();

		if ((m_MinValue != null) && (actualValue < m_MinValue.doubleValue()))
			throw new InvalidValueException("Value " + value + " is too small, minimum allowed is " + m_MinValue);

		if ((m_MaxValue != null) && (actualValue > m_MaxValue.doubleValue()))
				throw new InvalidValueException("Value " + value + " is too large, maximum allowed is " + m_MaxValue);
	}

	public byte byteValue()
	{
		return ((Number)getValue()).byteValue();
	}

	public short shortValue()
	{
		return ((Number)getValue()).shortValue();
	}

	/**
	 * Narrows with the stored Number's own conversion, so a stored 3.7 gives 3.
	 */
	public int intValue()
	{
		return ((Number)getValue()).intValue();
	}

	public long longValue()
	{
		return ((Number)getValue()).longValue();
	}

	public float floatValue()
	{
		return ((Number)getValue()).floatValue();
	}

	public double doubleValue()
	{
		return ((Number)getValue()).doubleValue();
	}
}
