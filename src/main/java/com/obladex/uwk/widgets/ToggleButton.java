/*
 * Declares a two-state labelled widget whose selection can be read back, and whose ActionListeners
 * can take a modifier mask.
 */
package com.obladex.uwk.widgets;

public interface ToggleButton extends Widget {

	void addActionListener(ActionListener lis);
	
	void addActionListener(ActionListener lis, int eventModifiers);
	
	void setSelected(boolean selected);
	
	boolean isSelected();
	
	void setText(String label);
}
