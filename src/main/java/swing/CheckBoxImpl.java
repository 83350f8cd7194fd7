/*
 * Swing check box that cannot take focus and forwards each Swing action event to a toolkit
 * ActionListener.
 */
package swing;

import com.obladex.uwk.widgets.ActionListener;
import com.obladex.uwk.widgets.CheckBox;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;

class CheckBoxImpl extends JCheckBox implements CheckBox {
	public CheckBoxImpl(String text) {
		super(text);
		setFocusable(false);
	}
	
	public void addActionListener(final ActionListener lsnr) {
		super.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				lsnr.onAction();
			}
		});
	}
}
