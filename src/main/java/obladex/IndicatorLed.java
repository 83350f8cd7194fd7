/*
 * Shows a 16x16 LED image in a layout, lit in the chosen color when the supplied GetState callback
 * returns true and gray otherwise.
 */
package obladex;

import com.obladex.uwk.UWKit;
import com.obladex.uwk.widgets.Canvas;
import com.obladex.uwk.widgets.Image;
import com.obladex.uwk.widgets.Layout;
import com.obladex.uwk.widgets.Widget;

public class IndicatorLed
{
	private Image m_Gray = UWKit.loadImage("led-gray.png");
	private Image m_Green = UWKit.loadImage("led-green.png");
	private Image m_Red = UWKit.loadImage("led-red.png");

	private Canvas m_LedCanvas;
	private Layout m_Widget = UWKit.newLayout();

	public static interface GetState {
		public boolean getState();
	}

	public static enum Color {
		GREEN, RED
	}

	public IndicatorLed(Color color, GetState state) {
		// The state is read on every paint, and every paint requests another repaint through
		// AnimationScheduler, so the LED keeps following the callback without outside triggers.
		m_LedCanvas = UWKit.newCanvas((g, w, h) -> {
			if (state.getState())
			{
				// With a null color nothing is drawn while the state is true.
				if (color == Color.RED) {
					g.drawImage(m_Red, 0, 0, 16, 16);
				}
				if (color == Color.GREEN) {
					g.drawImage(m_Green, 0, 0, 16, 16);
				}
			}
			else
			{
				g.drawImage(m_Gray, 0, 0, 16, 16);
			}
			AnimationScheduler.scheduleRepaint(m_LedCanvas);
		});
		m_Widget.add(m_LedCanvas, "w 16, h 16");
	}

	public Widget getWidget() {
		return m_Widget;
	}
}
