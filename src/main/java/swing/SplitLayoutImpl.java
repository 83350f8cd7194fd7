/*
 * Places two widgets side by side in a horizontally split pane; both widgets must be AWT
 * components.
 */
package swing;

import com.obladex.uwk.widgets.SplitLayout;
import com.obladex.uwk.widgets.Widget;

import java.awt.Component;

import javax.swing.JSplitPane;

class SplitLayoutImpl extends JSplitPane implements SplitLayout {
	
	public SplitLayoutImpl(Widget widgetA, Widget widgetB) {
		super(JSplitPane.HORIZONTAL_SPLIT, (Component)widgetA, (Component)widgetB);
	}
	
}
