/*
 * A text-labelled JRadioButton whose addActionListener adapts the widget listener, calling
 * onAction for each Swing action event without passing the event on.
 */
package swing;

import com.obladex.uwk.widgets.ActionListener;
import com.obladex.uwk.widgets.RadioButton;

import java.awt.event.ActionEvent;

import javax.swing.JRadioButton;

class RadioButtonImpl extends JRadioButton implements RadioButton {
	public RadioButtonImpl(String txt) {
		super(txt);
	}
	@Override
	public void addActionListener(final ActionListener lsnr) {
		super.addActionListener(new java.awt.event.ActionListener () {
			@Override public void actionPerformed(ActionEvent e) { lsnr.onAction (); }});
	}
}
