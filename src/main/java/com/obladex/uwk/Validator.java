/*
 * Custom check that, once set on a SimpleVariable, replaces its valid-values check.
 */
package com.obladex.uwk;

public interface Validator
{
	public void validate(Object value);
}
