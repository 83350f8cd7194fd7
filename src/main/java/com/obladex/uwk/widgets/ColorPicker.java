/*
 * Declares a widget whose colour is read and set as a String.
 */
package com.obladex.uwk.widgets;

public interface ColorPicker extends Widget {

	String getColor();

	void setColor(String color);

	void addActionListener(ActionListener listener);
}
