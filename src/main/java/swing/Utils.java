package swing;

import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.AbstractButton;

/**
 * Text helpers shared by the skinned buttons.
 */
class Utils {

	/**
	 * Button labels carry "\n" for line breaks (see UserButtons); Swing shows those only as HTML, so
	 * such a label becomes centred HTML lines. A label without "\n" is returned as it is.
	 */
	static String getText(String p_Text) {
		// Null is returned as null.
		if (p_Text == null || p_Text.indexOf('\n') < 0)
			return p_Text;

		return "<html><center>" + p_Text.replace("\n", "<br>") + "</center></html>";
	}

	/**
	 * Draws the label again over the button image, each line centred, in the button's font and in
	 * the colour already set on the graphics. HTML line breaks split lines and other tags are
	 * dropped.
	 */
	static void drawButtonText(AbstractButton p_Button, Graphics p_Graphics, String p_Text) {
		if (p_Text == null || p_Text.isEmpty())
			return;

		// (?i) also catches "<BR>" and "<br/>". Breaks become newlines before the other tags are
		// removed: "<html><center>A<br>B</center></html>" gives "A" and "B".
		String[] lines = p_Text.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]*>", "").split("\n");

		p_Graphics.setFont(p_Button.getFont());
		FontMetrics fm = p_Graphics.getFontMetrics();

		int lineHeight = fm.getHeight();
		// The block of lines is centred, and the ascent moves from its top to the first baseline:
		// button 40 high, 2 lines of 15, ascent 12 gives y = 5 + 12 = 17.
		int y = (p_Button.getHeight() - lines.length * lineHeight) / 2 + fm.getAscent();

		for (String line : lines) {
			int x = (p_Button.getWidth() - fm.stringWidth(line)) / 2;
			p_Graphics.drawString(line, x, y);
			y += lineHeight;
		}
	}
}
