/*
 * Swing combo box made 10 pixels wider than Swing's own preferred width, with plain forwarding of
 * action events to a toolkit listener.
 */
package swing;

import com.obladex.uwk.widgets.ActionListener;
import com.obladex.uwk.widgets.ComboBox;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.JComboBox;

class ComboBoxImpl extends JComboBox implements ComboBox {
	public ComboBoxImpl(Object[] values) {
		super(values);
		// Widen the preferred and minimum size by 10 pixels
		Dimension size = getPreferredSize();
		setPreferredSize(new Dimension((int)size.getWidth() + 10, (int)size.getHeight()));
		// The minimum size is pinned to the same widened size, so the box is not squeezed below
		// it.
		setMinimumSize(new Dimension((int)size.getWidth() + 10, (int)size.getHeight()));
	}
	
	@Override
	public void addActionListener(final ActionListener lsnr) {
		super.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				lsnr.onAction();
			}
		});
	}
}
