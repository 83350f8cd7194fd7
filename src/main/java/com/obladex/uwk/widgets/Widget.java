/*
 * Declares enabling, visibility and repaint, shared by every interface that extends it.
 */
package com.obladex.uwk.widgets;

public interface Widget {

	void setEnabled(boolean on);

	void setVisible(boolean b);

	void repaint();
}
