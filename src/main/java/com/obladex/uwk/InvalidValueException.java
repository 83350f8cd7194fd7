/*
 * Unchecked exception thrown by variables' validate when a value is rejected.
 */
package com.obladex.uwk;

public class InvalidValueException extends RuntimeException
{
	public InvalidValueException(String message)
	{
		super(message);
	}
}
