/*
 * Adapts an AWT Graphics2D to the toolkit's Canvas.Graphics drawing calls.
 */
package swing;

import com.obladex.uwk.widgets.Canvas;
import com.obladex.uwk.widgets.Image;

import java.awt.Color;
import java.awt.Graphics2D;

class GraphicsWrapper implements Canvas.Graphics {
	private Graphics2D m_Graphics;
	
	GraphicsWrapper(Graphics2D graphics) {
		m_Graphics = graphics;
	}
	
	@Override
	public void setColor(int r, int g, int b) {
		m_Graphics.setColor(new Color(r, g, b));
	}

	@Override
	public void drawLines(int[] data, int offset, int stride, int count) {
		// Each line reads four ints at offset (x1, y1, x2, y2), then offset moves by stride;
		// offset 0, stride 4, count 2 reads data[0..3] and data[4..7].
		for (int i=0; i<count; i++, offset += stride) {
			int x1 = data[offset + 0], y1 = data[offset + 1];
			int x2 = data[offset + 2], y2 = data[offset + 3];
			m_Graphics.drawLine(x1, y1, x2, y2);
		}
	}

	@Override
	public void fillRect(int x1, int y1, int x2, int y2) {
		// The third and fourth arguments reach Graphics2D.fillRect as width and height.
		m_Graphics.fillRect(x1, y1, x2, y2);
	}

	@Override
	public void drawImage(Image image, int x, int y, int width, int height) {
		// Only ImageImpl instances work here; any other Image fails the cast.
		m_Graphics.drawImage(((ImageImpl)image).m_Image, x, y, width, height, null);
	}
	
}
