/*
 * Adapts a JTextField to the kit's text field; editing starts on a mouse click and ends on Enter,
 * Escape or loss of focus. The field stays unfocusable until clicked, so keyboard traversal cannot
 * enter it. When SwingWidgetFactory's static text-field callback is set, clicks go to that
 * callback instead. The single EditListener is told true to commit on Enter and false to cancel on
 * Escape.
 */
package swing;

import com.obladex.uwk.widgets.EditListener;
import com.obladex.uwk.widgets.FocusListener;
import com.obladex.uwk.widgets.TextField;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

class TextFieldImpl extends JTextField implements TextField {

	/**
	 * Returns count zeros; for example, 3 gives 000, and zero or a negative count gives an empty
	 * string.
	 */
	private static String fill(int count) {
		String result = "";
		for(int i=0; i<count; i++)
			result += "0";
		return result; 
	}

	@Override
	public void setColor(int foreground, int background) {
		// Color(int) reads the low 24 bits as RGB and makes the colour opaque.
		setForeground(new Color(foreground));
		setBackground(new Color(background));
	}

	public TextFieldImpl(String text, double p_FontSize, int columns, boolean rightAligned) {
		// The zeros placeholder is measured after the font change and fixes the minimum width
		// before the real text replaces it. For example, columns 4 reserves the width of 0000 in
		// the new font.
		super(fill(columns));
		
		setFont(getFont().deriveFont((float)p_FontSize));

		if (rightAligned)
			setHorizontalAlignment(JTextField.RIGHT);

		Dimension dim = getPreferredSize();
		setMinimumSize(new Dimension(dim));

		setFieldText(text);

		setFocusable(false);
		
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// With no callback, the click itself makes the field focusable and requests focus.
				if (SwingWidgetFactory.m_TextFieldCallback != null)
					SwingWidgetFactory.m_TextFieldCallback.textFieldClicked(TextFieldImpl.this);
				else {
					setFocusable(true);
					requestFocus();
				}
			}
		});

		// Escape cancels: the field gives up focusability and the listener gets false.
		getInputMap().put(KeyStroke.getKeyStroke("ESCAPE"), "cancelcommand");
		getActionMap().put("cancelcommand", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setFocusable(false);
				if (m_EditListener != null)
					m_EditListener.onEndEdit(false);
			}
		});
		
		addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Enter commits, and the listener is told before the field becomes unfocusable.
				if (m_EditListener != null)
					m_EditListener.onEndEdit(true);

				setFocusable(false);
			}
		});
	}

	/**
	 * Ends an edit from code and notifies the listener just as the keys do.
	 */
	@Override
	public void fireOnEndEdit(boolean p_Commit) {
		if (m_EditListener != null)
			m_EditListener.onEndEdit(p_Commit);
	}

	private EditListener		m_EditListener;
	
	@Override
	public void setEditListener(EditListener p_EditListener) { m_EditListener = p_EditListener; }

	@Override
	public void addFocusListener(final FocusListener lsnr) {
		// Each kit listener gets its own AWT adapter. When focus is lost, the field becomes
		// unfocusable again after the listener runs.
		super.addFocusListener(new java.awt.event.FocusListener() {

			@Override
			public void focusLost(FocusEvent e) {
				lsnr.focusLost(TextFieldImpl.this);
				setFocusable(false);
			}

			@Override
			public void focusGained(FocusEvent e) {
				lsnr.focusGained(TextFieldImpl.this);
			}
		});
	}

	@Override
	public String getFieldText() {

		return super.getText();
	}
	@Override
	public void setFieldText(String p_Text) {

		super.setText(p_Text);
	}
}
