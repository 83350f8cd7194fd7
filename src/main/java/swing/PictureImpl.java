/*
 * Displays the icon that the ResourceLoader loads for the given resource name, in a JLabel with no
 * text.
 */
package swing;

import com.obladex.uwk.ResourceLoader;
import com.obladex.uwk.widgets.Picture;

import javax.swing.JLabel;

class PictureImpl extends JLabel implements Picture {
	
	public PictureImpl(ResourceLoader loader, String resourceName) { super(loader.loadIcon(resourceName)); }
}
