/*
 * Button that shows the chosen colour as its background, with the inverted colour for the text.
 * Clicking opens a JColorChooser, and toolkit listeners are told only about colours picked there.
 */
package swing;

import com.obladex.uwk.widgets.ActionListener;
import com.obladex.uwk.widgets.ColorPicker;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JColorChooser;

class ColorPickerImpl extends JButton implements ColorPicker {
	Color m_Color = Color.RED;
	LinkedList<ActionListener> m_Listeners = new LinkedList<ActionListener>();
	
	@Override
	public void addActionListener(final ActionListener lsnr) {
		// Only stores the listener; the constructor's Swing listener calls the stored ones after a
		// pick.
		m_Listeners.add(lsnr);
	}
	
	ColorPickerImpl() {
		super("Set Color");
		updateColor();
		addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				Color newColor = JColorChooser.showDialog(ColorPickerImpl.this, "Choose Color", m_Color);
				// The chooser returns null when cancelled, so the colour and the listeners are
				// left alone.
				if (newColor != null) {
					m_Color = newColor;
					updateColor();
					for (ActionListener lsnr : m_Listeners) lsnr.onAction();
				}
			}
		});
	}
	
	@Override
	public void setColor(String value) {
		try {
			int c = 0;
			if (value.startsWith("0x")) c = Integer.parseInt(value.substring(2), 16);
			else if (value.startsWith("#")) c = Integer.parseInt(value.substring(1), 16);
			else c = Integer.parseInt(value);
			// Keeps only the low 24 bits, so "#FF8000" gives (255, 128, 0) and "-1" gives white;
			// parse errors are printed and the old colour kept.
			m_Color = new Color((c >> 16) & 0xFF, (c >> 8) & 0xFF, (c >> 0) & 0xFF);
			updateColor();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public String getColor() {
		int c = (m_Color.getRed() << 16) + (m_Color.getGreen() << 8) + (m_Color.getBlue());
		return String.format("#%06X", c);
	}
	
	void updateColor() {
		setBackground(m_Color);
		// Each channel is inverted, so red (255, 0, 0) gets cyan text (0, 255, 255).
		setForeground(new Color(0xFF - m_Color.getRed(), 0xFF - m_Color.getGreen(), 0xFF - m_Color.getBlue()));
	}
}
