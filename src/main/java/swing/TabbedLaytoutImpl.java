/*
 * Wraps a Swing tabbed pane as the kit's tabbed layout. Widgets are added as tabs with translated
 * titles, and tab changes are forwarded to registered listeners.
 */
package swing;

import com.obladex.uwk.UWKit;
import com.obladex.uwk.widgets.TabbedLayout;
import com.obladex.uwk.widgets.Widget;

import java.awt.Component;
import java.util.LinkedList;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class TabbedLaytoutImpl extends JTabbedPane implements TabbedLayout {

	/**
	 * Not focusable, so the tab strip does not take keyboard focus.
	 */
	public TabbedLaytoutImpl() {
		setFocusable(false);
	}
	
	public void	add(Widget p_Widget, String... style) {
		
	}
	@Override
	public void addTab(String title, Widget p_Widget) {
		// The widget must be a JComponent, and the title passes through UWKit.translate before it
		// is shown.
		super.addTab(UWKit.translate(title), (JComponent)p_Widget);
	}
	
	@Override
	public Widget getSelectedTab() {
		return (Widget)getSelectedComponent();
	}
	@Override
	public Widget getTab(int index) {
		return (Widget)getComponentAt(index);
	}	
	public void	remove(Widget p_Widget) {
		super.remove((Component)p_Widget);
	}

	public LinkedList<TabListener> m_Listeners = new LinkedList<>();

	/**
	 * Only the first call installs the Swing listener. Later calls just append to the list it
	 * iterates, so each listener is called once per change, in registration order.
	 */
	@Override
	public void addTabListener(TabListener lsnr) {
		m_Listeners.add(lsnr);

		// A single change listener dispatches to all registered tab listeners
		if (m_Listeners.size() > 1)
			return;

		super.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent p_E) {
				for (TabListener taba : m_Listeners)
					taba.tabChanged(TabbedLaytoutImpl.this);
			}
		});
	}

	public void setTitle(String p_Title) {

	}
	
	@Override
	public void setSelectedTab(Widget p_Widget) {
		super.setSelectedComponent((Component)p_Widget);
	}

	@Override
	public void removeTab(Widget p_Widget) {
		super.remove((Component)p_Widget);
	}
}
