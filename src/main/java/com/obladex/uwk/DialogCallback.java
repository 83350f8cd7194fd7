/*
 * Told which button, YES, NO or CANCEL, closed a dialog.
 */
package com.obladex.uwk;

public interface DialogCallback
{
	static public enum DialogOptions
	{
		YES,
		NO,
		CANCEL
	}

	void onClose(DialogOptions whichButton);
}
