/*
 * Panel backed by an AWT CardLayout that shows one named child widget at a time.
 */
package swing;

import com.obladex.uwk.widgets.CardLayout;
import com.obladex.uwk.widgets.Widget;

import javax.swing.JComponent;
import javax.swing.JPanel;

class CardLayoutImpl extends JPanel implements CardLayout {
	public CardLayoutImpl() {
		super(new java.awt.CardLayout());
	}

	@Override
	public void addCard(String card, Widget child) {
		// Every child must be a JComponent, or the cast throws; the card name is also stored as
		// the component's name.
		super.add(card, (JComponent)child);
		((JComponent)child).setName(card);
	}

	@Override
	public void selectCard(String card) {
		((java.awt.CardLayout)getLayout()).show(this, card);
	}

	@Override
	public void setEnabled(boolean enable) {}

	@Override
	public void add(Widget child, String... layoutRules) {
		// Plain add is refused, because every card needs a name.
		throw new IllegalArgumentException("use addCard() to add widgets to CardLayout");
	}
}
