/*
 * Shows an undecorated splash window with an image and version text, centred on screen, and hides
 * it later. displaySplash builds and shows the frame on the Swing event thread and blocks until
 * that is done. hideSplash needs that frame to exist.
 */
package obladex;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

public class Splash {

	private static Frame m_SplashScreen;
	private static BufferedImage m_SplashImage;
	
	/**
	 * Centres horizontally and places the window a third of the way down the free vertical space;
	 * e.g. a 1920×1080 screen and a 600×400 window give left 660 and top 226.
	 */
	private static void centerWindow(Window window) {
		Toolkit toolkit = window.getToolkit();
		Dimension d = toolkit.getScreenSize();
		Rectangle r = new Rectangle(0,0,d.width,d.height);
		Dimension ws = window.getSize();
		int top = (r.height-ws.height)/3;
		int left =(r.width-ws.width)/2 + r.x;
		window.setBounds(left,top + r.y,ws.width,ws.height);
	}

	public static void displaySplash(final String versionString) throws InvocationTargetException, InterruptedException {
		SwingUtilities.invokeAndWait(() -> {
		try {
			// Any failure here, such as a missing image, is printed and swallowed, so
			// displaySplash returns normally and m_SplashScreen may stay unset.
			m_SplashImage = ImageIO.read(Main.class.getResource("OblaDex-splash.png"));
			m_SplashScreen = new Frame("Splash") {
				@Override
				public void paint(Graphics g) {
					// Text positions are fixed pixel offsets into the image.
					g.drawImage(m_SplashImage,0,0,null);
					g.setFont(new Font("Helvetica",Font.BOLD,24));
					g.drawString("ver "+versionString,350,200);
					g.setFont(new Font("Helvetica",Font.BOLD,12));
					g.drawString("Copyright 2010-2020 Jane Roe",310,230);
				}
			};
			// Size must be set before centerWindow, which positions the window from its current
			// size.
			m_SplashScreen.setSize(m_SplashImage.getWidth(),m_SplashImage.getHeight());
			m_SplashScreen.setUndecorated(true);
			centerWindow(m_SplashScreen);
			m_SplashScreen.setVisible(true);
		} catch (Exception ee) {
			ee.printStackTrace();
		}});
		Thread.sleep(100);
	}
	public static void hideSplash() {
		m_SplashScreen.setVisible(false);
	}
}
