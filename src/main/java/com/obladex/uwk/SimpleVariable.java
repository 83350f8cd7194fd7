/*
 * Holds one value and rejects, at construction and on each setValue, any value refused by a set
 * Validator or otherwise by the valid values.
 */
package com.obladex.uwk;

import java.util.List;

/**
 * A variable encapsulates a value, the type of that value and
 * its possible set of legal values.
 */
public class SimpleVariable extends Observable implements Variable
{
	private Object m_Value;
	private Object[] m_ValidValues; // may be null
	private Validator m_Validator;

	public void setValidator(Validator validator)
	{
		m_Validator = validator;
	}

	public SimpleVariable(Object initialValue)
	{
		validate(initialValue);

		m_Value = initialValue;
	}

  public SimpleVariable(Object initialValue, List validValues)
  {
		// The list is copied into an array, whereas the varargs constructor keeps the array it is
		// given.
		m_ValidValues = new Object[validValues.size()];

		int i=0;
		for(Object value : validValues)
			m_ValidValues[i++] = value;

		validate(initialValue);

		m_Value = initialValue;
  }

  public SimpleVariable(Object initialValue, Object... validValues)
	{
		m_ValidValues = validValues;
		validate(initialValue);

		m_Value = initialValue;
	}

  public void validate(Object value)
  {
    // A Validator replaces the valid-values check, but it is unset during construction.
    if(m_Validator != null)
    {
      m_Validator.validate(value);
      return;
		}

		boolean matched = false;

		if(m_ValidValues != null)
		{
			// A value matches by equals or by identity, so null matches a null entry; valid values
			// 1 and 2 reject 3.
			for(int i=0; i<m_ValidValues.length; i++)
				if(m_ValidValues[i] != null && m_ValidValues[i].equals(value)
						|| m_ValidValues[i] == value)
				{
					matched = true;
					break;
				}

			if(!matched)
				throw new InvalidValueException("Invalid value: " + value);
		}
	}

	/**
	 * Observers run while this variable's lock is held.
	 */
	public synchronized void setValue(Object newValue)
	{
		validate(newValue);

		m_Value = newValue;
		fireChangeEvent();
	}

	public synchronized Object getValue()
	{
		return m_Value;
	}
}
