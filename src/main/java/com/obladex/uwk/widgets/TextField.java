/*
 * Declares an editable text widget with focus tracking, and a public fireOnEndEdit that takes the
 * same okPressed flag as EditListener.onEndEdit.
 */
package com.obladex.uwk.widgets;

public interface TextField extends Widget {

	boolean hasFocus();
	
	void setEditListener(EditListener l);

	 void addFocusListener(FocusListener l);

	String getFieldText();

	void setFieldText(String text);

	void selectAll();

	void setEditable(boolean b);

	void setColor(int clr, int shade);
	
	void fireOnEndEdit(boolean okPressed);
}
