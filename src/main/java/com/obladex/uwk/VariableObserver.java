package com.obladex.uwk;

/** 
 * A VariableObserver adapts Variable to Observer interface ...
 */
public abstract class VariableObserver implements Observer
{
	public void valueChanged(Observable observed)
  {
		// Casts the observed object, so it works only for observables that are also Variables.
		valueChanged((Variable)observed);
  }

	public abstract void valueChanged(Variable variable);
}
