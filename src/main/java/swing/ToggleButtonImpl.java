/*
 * Draws a toggle button from images chosen by a look name instead of the Swing look, and falls
 * back to normal Swing painting when the normal or selected image is missing. setLook loads
 * name.png and name_selected.png. It uses name_disabled.png only when that path exists as a file,
 * shrinks all three images in small-screen mode and fixes the button size to the normal image. Kit
 * action listeners fire only for clicks whose masked modifier bits match the requested value.
 */
package swing;

import com.obladex.uwk.ResourceLoader;
import com.obladex.uwk.widgets.ActionListener;
import com.obladex.uwk.widgets.ToggleButton;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JToggleButton;

class ToggleButtonImpl extends JToggleButton implements ToggleButton {

	/**
	 * Normal, selected and disabled images; the disabled one falls back to the normal image.
	 */
	BufferedImage				m_ButtonImage;
	BufferedImage				m_ButtonImageSelected;
	BufferedImage				m_ButtonImageDisabled;

	public ToggleButtonImpl(ResourceLoader p_Resources, String pathName, String text) {
		super(text);

		setLook(p_Resources, pathName);

		setFocusable(false);
	}

	public void setLook(ResourceLoader p_Resources, String p_LookName) {
		
		if (p_LookName == null)
			return;

		String name = p_LookName;
		
		if (name != null) {
			m_ButtonImage			= p_Resources.loadImage(name+".png");
			m_ButtonImageSelected	= p_Resources.loadImage(name+"_selected.png");
			
			// The existence test checks the file system path relative to the working directory,
			// not the resource loader.
			if (new File(name+"_disabled.png").exists())
				m_ButtonImageDisabled		= p_Resources.loadImage(name+"_disabled.png");
			else
				m_ButtonImageDisabled		= m_ButtonImage;
			
			// Shrinks each image by the same 14 by 16 pixels as SwingWidgetFactory.scale.
			if (SwingWidgetFactory.m_SmallScreenMode) {
				m_ButtonImage			= SwingWidgetFactory.scale(m_ButtonImage);
				m_ButtonImageSelected	= SwingWidgetFactory.scale(m_ButtonImageSelected);
				m_ButtonImageDisabled	= SwingWidgetFactory.scale(m_ButtonImageDisabled);
			}
		}
		
		// Minimum, preferred and maximum sizes all equal the image size, so layouts cannot stretch
		// the button.
		if (m_ButtonImage != null) {
			Dimension dim = new Dimension(m_ButtonImage.getWidth(), m_ButtonImage.getHeight());
			setMinimumSize(dim);
			setPreferredSize(dim);
			setMaximumSize(dim);
		}
	}

	@Override
	public void paint(Graphics p_Graphics) {
	    if (m_ButtonImage != null && m_ButtonImageSelected != null) {
			// Selected XOR pressed: holding the mouse on a selected button shows the normal image,
			// and holding it on an unselected one shows the selected image. This previews the
			// state the click will produce.
			boolean pressed = getModel().isSelected() != getModel().isPressed();

			if (isEnabled()) {
				if (m_ButtonImageSelected != null && pressed) {
					p_Graphics.setColor(Color.black);
					p_Graphics.drawImage(m_ButtonImageSelected, 0, 0, getWidth(), getHeight(), null);
				}

				if (m_ButtonImage != null && !pressed) {
					p_Graphics.setColor(Color.white);
					p_Graphics.drawImage(m_ButtonImage, 0, 0, getWidth(), getHeight(), null);
				}
			} else {
				p_Graphics.setColor(Color.gray);
				p_Graphics.drawImage(m_ButtonImageDisabled, 0, 0, getWidth(), getHeight(), null);
			}
			
			// The text is drawn on top of whichever image was used.
			Utils.drawButtonText(this, p_Graphics, getText());
	    } else
			super.paint(p_Graphics);
	}

	@Override
	public void addActionListener(final ActionListener lsnr) {
		// A modifiers value of 0 fires the listener only when none of the masked bits are set.
		addActionListener(lsnr, 0);
	}

	/**
	 * Fires the listener only when the event's modifier bits (masked with 0x2f)
	 * equal the given modifiers.
	 */
	@Override
	public void addActionListener(final ActionListener lsnr, final int modifiers) {

		// Each kit listener gets its own AWT listener that does the modifier check.
		super.addActionListener(new java.awt.event.ActionListener() {

			@Override
			public void actionPerformed(ActionEvent p_Event) {
				if ((p_Event.getModifiers() & 0x2f) == modifiers)
					lsnr.onAction();
			}
		});
	}
}
