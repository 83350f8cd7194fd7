/*
 * Declares a widget type with no members, which WidgetFactory.createSplitLayout builds from two
 * widgets.
 */
package com.obladex.uwk.widgets;

public interface SplitLayout extends Widget {
}
