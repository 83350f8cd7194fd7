/*
 * Declares a labelled, selectable widget that reports activation to ActionListeners, optionally
 * with an EventModifiers mask, and press and release to ButtonListeners.
 */
package com.obladex.uwk.widgets;

public interface Button extends Widget {

	public interface ButtonListener {

		void buttonPressed(Button button);

		void buttonReleased(Button button);
	}

	void setText(String label);
	
	String getText();
	
	void setSelected(boolean selected);

	void addActionListener(ActionListener lis);
	
	void addActionListener(ActionListener lis, int eventModifiers);

	void addButtonListener(ButtonListener lis);
}
