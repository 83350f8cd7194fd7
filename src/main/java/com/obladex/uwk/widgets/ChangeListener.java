/*
 * Declares a callback that receives the changed object only as an untyped sender.
 */
package com.obladex.uwk.widgets;

public interface ChangeListener {

	void stateChanged(Object sender);
}
