/*
 * Declares a layout widget holding named cards, one selected by name.
 */
package com.obladex.uwk.widgets;

public interface CardLayout extends Widget {

	public void add(Widget widget, String... constraints);

	void addCard(String name, Widget card);
	
	void selectCard(String name);
}
