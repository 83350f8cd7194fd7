/*
 * Declares a labelled, selectable widget that reports through ActionListener callbacks.
 */
package com.obladex.uwk.widgets;

public interface CheckBox extends Widget {

	void setText(String label);

	void setSelected(boolean selected);

	void addActionListener(ActionListener callback);
}
