/*
 * Declares the end-of-edit callback, whose okPressed flag separates confirming from other endings.
 */
package com.obladex.uwk.widgets;

public interface EditListener {
	
	void onEndEdit(boolean okPressed);
}
