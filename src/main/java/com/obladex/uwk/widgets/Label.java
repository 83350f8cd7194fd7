/*
 * Declares a widget whose only added operation sets its text.
 */
package com.obladex.uwk.widgets;

public interface Label extends Widget {

	void setText(String label);
}
