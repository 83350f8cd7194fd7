/*
 * Declares a labelled, selectable widget that reports activation to ActionListeners.
 */
package com.obladex.uwk.widgets;

public interface RadioButton extends Widget {

	void addActionListener(ActionListener l);

	void setSelected(boolean selected);

	void setText(String text);
}
