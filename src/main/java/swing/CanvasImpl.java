/*
 * Panel whose whole painting is handed to a callback, which gets a wrapped Graphics2D and the
 * panel's current size.
 */
package swing;

import com.obladex.uwk.widgets.Canvas;

import java.awt.Graphics2D;

import javax.swing.JPanel;

class CanvasImpl extends JPanel implements Canvas {
	public CanvasImpl(OnPaintCallback callback) {
		m_Callback = callback;
	}

	OnPaintCallback m_Callback;
	
	@Override
	public void paint(java.awt.Graphics g) {
		// super.paint is never called, so the callback must draw everything, background included.
		m_Callback.onPaint(new GraphicsWrapper((Graphics2D)g), getWidth(), getHeight());
	}
}
