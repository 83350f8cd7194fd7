/*
 * Called with the TextField widget that was clicked.
 */
package com.obladex.uwk;

import com.obladex.uwk.widgets.TextField;

public interface  TextFieldCallback
{
	public void textFieldClicked(TextField widget);
}
