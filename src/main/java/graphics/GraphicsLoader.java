/*
 * Loads icons and images stored as classpath resources next to a given class, and reports failures
 * on standard error instead of throwing.
 */
package graphics;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * A class to help deal with icons and images.
 */ 
public class GraphicsLoader {

	/**
	 * The name is resolved against the class's resource path, so a relative name is looked up in
	 * that class's package; a missing resource gives null.
	 */
	public static ImageIcon loadIcon(Class aClass, String fileName) {
		URL imgURL = aClass.getResource(fileName);
		if (imgURL != null) {
			return new ImageIcon(imgURL);
		} else {
			System.err.println("Couldn't find image in system: " + fileName);
			return null;
		}
	}
	
	
	/**
	 * A null name, a missing resource or an unreadable image is caught here, printed, and turned
	 * into a null return.
	 */
	public static BufferedImage loadImage(Class aClass, String fileName) {
		try {
			if( fileName == null )
	            throw new IllegalArgumentException( "No filename specified" );

	        InputStream stream = aClass.getResourceAsStream(fileName);
			if( stream == null )
				throw new IllegalArgumentException( "Could not find file '" + fileName + "'" );
			BufferedImage bufimg = ImageIO.read(stream);
			if( bufimg == null )
				throw new IllegalArgumentException( "Could not load file '" + fileName + "'" );
		    return bufimg;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
}
