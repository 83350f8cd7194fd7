/*
 * Swing button that can draw two images from a ResourceLoader instead of its own look:
 * "<prefix>.png" when idle and "<prefix>_selected.png" when pressed or selected. paint draws the
 * chosen image over the standard rendering and then the text. The listener methods adapt Swing
 * events to the toolkit's listener types.
 */
package swing;

import com.obladex.uwk.ResourceLoader;
import com.obladex.uwk.widgets.ActionListener;
import com.obladex.uwk.widgets.Button;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.image.BufferedImage;

import javax.swing.JButton;

class ButtonImpl extends JButton implements Button {
	public ButtonImpl(ResourceLoader loader, String resPrefix, String text) {
		// JButton's constructor calls setText, so this text also passes through the overridden
		// setText and Utils.getText.
		super(text);
		setFocusable(false);
		setLook(loader, resPrefix);
	}
	
	BufferedImage image = null;
	BufferedImage image2 = null;
	
	private void setLook(ResourceLoader loader, String resPrefix) {
		// With a null prefix both images stay null, and paint then keeps Swing's plain rendering.
		if (resPrefix == null) return;
		
		String prefix;
		
		if ((prefix = resPrefix) != null) {
			image = loader.loadImage(prefix + ".png");
			image2 = loader.loadImage(prefix + "_selected.png");
			
			if (SwingWidgetFactory.m_SmallScreenMode) {
				image = SwingWidgetFactory.scale(image);
				image2 = SwingWidgetFactory.scale(image2);
			}
		}
		// The minimum size follows the idle image even when the selected image failed to load.
		if (image != null) setMinimumSize(new Dimension(image.getWidth(), image.getHeight()));
	}
	
	@Override
	public void setText(String text) {
		super.setText(Utils.getText(text));
	}
	
	@Override
	public String getText() {
		return super.getText();
	}
	
	@Override
	public void paint(Graphics g) {
		super.paint(g);
		// Both images must be present; with only one loaded, the standard Swing look is kept.
		if (image == null || image2 == null) return;
		
		boolean pressed = ((getModel().isPressed() || getModel().isSelected()) ? true : false);
		
		if (image2 != null) if (pressed) {
			g.setColor(Color.black);
			g.drawImage(image2, 0, 0, getWidth(), getHeight(), null);
		}
		if (image != null) if (!pressed) {			
			g.setColor(Color.white);
			g.drawImage(image, 0, 0, getWidth(), getHeight(), null);
		}
		
		Utils.drawButtonText(this, g, getText());
	}
	
	@Override
	public void addActionListener(final ActionListener lsnr) {
		addActionListener(lsnr, 0);
	}
	
	@Override
	public void addButtonListener(final ButtonListener lsnr) {
		super.addMouseListener(new MouseAdapter() {
			public void mousePressed(java.awt.event.MouseEvent e) {
				lsnr.buttonPressed(ButtonImpl.this);
			};
			public void mouseReleased(java.awt.event.MouseEvent e) {
				lsnr.buttonReleased(ButtonImpl.this);
			};
		});
	}
	
	@Override
	public void addActionListener(final ActionListener lsnr, final int modifiers) {
		super.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// Masks the event modifiers with 0x2F and needs an exact match, so the default 0
				// from the one-argument overload fires only when none of those bits is set.
				if ((e.getModifiers() & 0x2F) == modifiers) lsnr.onAction();
			}
		});
	}
}
