/*
 * Declares a container widget that takes children with string constraints, removes them and
 * relayouts.
 */
package com.obladex.uwk.widgets;

public interface Layout extends Widget {

	void add(Widget widget, String... constraints);

	void remove(Widget widget);

	void relayout();
}
