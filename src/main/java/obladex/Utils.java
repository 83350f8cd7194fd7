/*
 * Swing layout helpers: a text field sized to a digit count, and shorthand GridBagConstraints
 * factories.
 */
package obladex;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.font.FontRenderContext;

import javax.swing.JTextField;

public class Utils {
	
	private static FontRenderContext frc = new FontRenderContext(null, false, false);
	
	/**
	 * The width is measured on a placeholder "." plus wd zeros at the derived font, e.g. ".000"
	 * for wd = 3, then fixed as minimum and preferred size before the text is cleared.
	 */
	public static JTextField newTextField(float size, int wd) {
		
		StringBuffer ref = new StringBuffer(".");
		for (int i = 0; i < wd; i++)
			ref.append("0");
		JTextField tf = new JTextField(ref.toString());
		
		tf.setFont(tf.getFont().deriveFont(size));
		
		Dimension pref = new Dimension(tf.getPreferredSize());
		tf.setMinimumSize(pref);
		tf.setPreferredSize(pref);
		tf.setText("");
		
		return tf;
	}

	public static GridBagConstraints atGrid(int x, int y) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = x;
		c.gridy = y;
		// Left-aligned in its cell without filling.
		c.anchor = GridBagConstraints.LINE_START;
		return c;
	}

	public static GridBagConstraints atGridFill(int x, int y) {
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.gridx = x;
		c.gridy = y;
		return c;
	}
	
	public static GridBagConstraints atGrid(int x, int y, int w, int h) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = x; 
		c.gridy = y;
		// Spans w columns and h rows with default anchor and no fill.
		c.gridheight = h;
		c.gridwidth = w;
		return c;
	}
}
