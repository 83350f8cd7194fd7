/*
 * Receives an exception raised while setting a value on a Variable.
 */
package com.obladex.uwk;

public interface ErrorHandler
{
  void handleException(Exception e, Variable variable, Object settedValue);
}
