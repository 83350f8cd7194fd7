/*
 * Contract for an observable value with validation, implemented by SimpleVariable and Multiplexer.
 */
package com.obladex.uwk;

public interface Variable
{
	public Object clone();

	public void setValue(Object newValue);

	public Object getValue();

	public void validate(Object value);

	public void addObserver(Observer observer);

	public void removeObserver(Observer observer);

	public void fireChangeEvent();
}
