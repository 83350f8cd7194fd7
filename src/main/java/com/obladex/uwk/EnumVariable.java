/*
 * SimpleVariable holding an enum constant, optionally limited to a set of allowed constants.
 */
package com.obladex.uwk;

import java.util.EnumSet;

public class EnumVariable<E extends Enum<E>> extends SimpleVariable
{
	private EnumSet<E> m_ValidValues;

	public EnumVariable(E value)
	{
		super(value);
	}

	public EnumVariable(E value, EnumSet<E> validValues)
	{
		super(value);
		m_ValidValues = validValues;
	}

	/**
	 * The set is consulted only here, not for the constructor's value or in validate(), and a
	 * rejected value throws IllegalArgumentException.
	 */
	public void setValue(Object object)
	{
		// without a set of valid values every value is accepted
		if(m_ValidValues == null || m_ValidValues.contains(object))
			super.setValue(object);
		else
			throw new IllegalArgumentException("Illegal value: " + object);
	}

}
