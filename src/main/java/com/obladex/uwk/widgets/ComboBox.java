/*
 * Declares a widget with an index-based selection and ActionListener notification.
 */
package com.obladex.uwk.widgets;

public interface ComboBox extends Widget {

	void setSelectedIndex(int index);
	
	int getSelectedIndex();

	void addActionListener(ActionListener callback);
}
