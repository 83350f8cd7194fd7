/*
 * Declares a widget that holds titled tabs, each a Widget, addressed by component or by index, and
 * reports selection changes to TabListeners with itself as the source.
 */
package com.obladex.uwk.widgets;

public interface TabbedLayout extends Widget {

	public interface TabListener {

		void tabChanged(TabbedLayout src);
	}

	void addTab(String string, Widget component);

	void removeTab(Widget component);

	/**
	 * Returns the selected tab.
	 */
	Widget getSelectedTab();

	void setSelectedTab(Widget component);

	int getTabCount();

	void setTitleAt(int index, String text);

	Widget getTab(int index);

	void addTabListener(TabListener stepListener);
}
