/*
 * Declares a no-argument callback that the widgets' addActionListener methods accept.
 */
package com.obladex.uwk.widgets;

public interface ActionListener {

	void onAction();
}
