/*
 * Holds a BufferedImage so GraphicsWrapper.drawImage can draw it.
 */
package swing;

import com.obladex.uwk.widgets.Image;

import java.awt.image.BufferedImage;

class ImageImpl implements Image {
	BufferedImage m_Image;
	ImageImpl(BufferedImage image) { m_Image = image; }
}
