/*
 * Builds the Swing versions of the widget-kit interfaces and runs the shared top-level window that
 * holds them. Each create method returns a new Swing-backed widget. Callers pass one widget tree
 * to setRootWidget and then call realize, which packs and shows the frame. The constructor must
 * run first because it creates that frame. Static fields hold state that the widget classes read:
 * the small-screen flag that shrinks button images, the text-field click callback, and the frame
 * that makeScreenshot draws. Dialog methods block in a modal dialog and then pass the chosen
 * option or file to the caller's callback.
 */
package swing;

import com.obladex.uwk.DialogCallback;
import com.obladex.uwk.ResourceLoader;
import com.obladex.uwk.SimpleVariable;
import com.obladex.uwk.TextFieldCallback;
import com.obladex.uwk.Variable;
import com.obladex.uwk.widgets.Button;
import com.obladex.uwk.widgets.Canvas;
import com.obladex.uwk.widgets.CardLayout;
import com.obladex.uwk.widgets.CheckBox;
import com.obladex.uwk.widgets.ColorPicker;
import com.obladex.uwk.widgets.ComboBox;
import com.obladex.uwk.widgets.FileDialogCallback;
import com.obladex.uwk.widgets.Image;
import com.obladex.uwk.widgets.Label;
import com.obladex.uwk.widgets.Layout;
import com.obladex.uwk.widgets.OpenGLCanvas;
import com.obladex.uwk.widgets.Picture;
import com.obladex.uwk.widgets.RadioButton;
import com.obladex.uwk.widgets.SourceCodeEditor;
import com.obladex.uwk.widgets.SplitLayout;
import com.obladex.uwk.widgets.TabbedLayout;
import com.obladex.uwk.widgets.TextField;
import com.obladex.uwk.widgets.ToggleButton;
import com.obladex.uwk.widgets.Widget;
import com.obladex.uwk.widgets.WidgetFactory;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLProfile;

import obladex.JavaConsole;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.FocusTraversalPolicy;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/**
 * Methods that use m_Window need a constructed factory, since only the constructor assigns it.
 */
public class SwingWidgetFactory implements WidgetFactory {

	/**
	 * Static and shared by every instance, so each new factory replaces the frame the others use.
	 */
	public static JFrame				m_Window;
	/**
	 * The confirm dialog now showing, or null. The dialog's own setVisible sets and clears it, so
	 * closeDialog can hide it.
	 */
	JDialog								m_Dialog;

	/**
	 * True when the constructor gets a nonzero mode. ToggleButtonImpl reads it to shrink its
	 * images, and each new PanelImpl receives it.
	 */
	static boolean						m_SmallScreenMode;
	/**
	 * When set, a click on any TextFieldImpl goes to this callback instead of focusing the field.
	 */
	static TextFieldCallback			m_TextFieldCallback;
	JFileChooser						m_FileChooser;
	/**
	 * Created on first use by showFileDialog and then reused, so its directory carries over
	 * between calls unless a new one is set.
	 */
	FileDialog							m_FileDialog;

	/**
	 * Shrinks an image by 14 pixels in width and 16 in height, stretching the whole source into
	 * the smaller size; for example 100x80 becomes 86x64. Sources narrower than 15 or lower than
	 * 17 pixels give a size of zero or less, which BufferedImage rejects.
	 */
	static BufferedImage scale(BufferedImage p_SrcImage) {
		int targetW = p_SrcImage.getWidth() - 14;
		int targetH = p_SrcImage.getHeight() - 16;

		BufferedImage dest = new BufferedImage(targetW, targetH, BufferedImage.TYPE_4BYTE_ABGR);

		dest.getGraphics().drawImage(p_SrcImage, 0, 0, targetW, targetH, null);

		return dest;
	}

	@Override
	public Image			createImage(ResourceLoader p_Resources, String name) { return new ImageImpl(p_Resources.loadImage(name)); }
	@Override
	public Button			createButton(ResourceLoader p_Resources, String pathName, String text) { return new ButtonImpl(p_Resources, pathName, text); }
	@Override
	public ToggleButton		createToggleButton(ResourceLoader p_Resources, String name, String text) { return new ToggleButtonImpl(p_Resources, name, text); }
	@Override
	public Label			createLabel(String text) { return new LabelImpl(text); }
	@Override
	public ComboBox			craeteComboBox(Object[] values) { return new ComboBoxImpl(values); }
	@Override
	public TextField		createTextField(String text, double fontSize, int chars, boolean rightAligned) { return new TextFieldImpl(text, fontSize, chars, rightAligned); }

	/**
	 * Each layout gets the small-screen flag as it stands when the layout is created.
	 */
	@Override
	public Layout			createLayout(boolean scrollable, String style, String defaultColSize) { return new PanelImpl(m_SmallScreenMode, scrollable, style, defaultColSize); }

	public ComboBox			createComboBox(Object[] values) { return new ComboBoxImpl(values); }
	@Override
	public CheckBox			createCheckBox(String text) { return new CheckBoxImpl(text); }
	@Override
	public RadioButton		createRadioButton(String text) { return new RadioButtonImpl(text); }
	@Override
	public TabbedLayout		createTabbedLayout() { return new TabbedLaytoutImpl(); }
	@Override
	public CardLayout		createCardLayout() { return new CardLayoutImpl(); }
	@Override
	public Picture			createPicture(ResourceLoader p_Resource, String name) { return new PictureImpl(p_Resource, name); }
	@Override
	public SplitLayout		createSplitLayout(Widget top, Widget bottom) { return new SplitLayoutImpl(top, bottom); }

	/**
	 * Requests the platform's default OpenGL profile with default capabilities.
	 */
	@Override
	public OpenGLCanvas		createOpenGLView() {
		GLProfile glprofile = GLProfile.getDefault();
		GLCapabilities glcapabilities = new GLCapabilities(glprofile);
		return new OpenGLViewImpl(glcapabilities);
	}

	@Override
	public SourceCodeEditor	createSourceCodeEditor(boolean p_FileEditable, File p_LicenseFile) { return new SourceCodeEditorImpl(p_FileEditable, p_LicenseFile); }

	/**
	 * Runs on a daemon java.util.Timer thread that only posts the task to the Swing event thread.
	 * A milis of zero means run once: the first tick cancels the timer, and a period of 1 is
	 * passed because Timer rejects a period of zero. For example, delay 500 and milis 0 runs once
	 * after 500 ms, while milis 100 runs every 100 ms with nothing to cancel it. Each call starts
	 * its own timer thread.
	 */
	@Override
	public void scheduleInEDT(int delay, int milis, Runnable runnable) {
		Timer timer = new Timer(true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (milis == 0)
					timer.cancel();
				SwingUtilities.invokeLater(runnable);
			}
		}, delay, milis > 0 ? milis : 1);
	}

	@Override
	public void scheduleInEDT(Runnable runnable) { SwingUtilities.invokeLater(runnable); }

	@Override
	public void setRootWidget(Widget p_Widget) {
		// The cast requires widgets to be AWT Components. The old content is removed so only one
		// root remains.
		m_Window.getContentPane().removeAll();
		m_Window.getContentPane().add((Component)p_Widget);
	}

	@Override
	public void realize() {
		// Packing before showing sizes the frame to its content's preferred sizes.
		m_Window.pack();

		m_Window.setVisible(true);
	}

	/**
	 * Any nonzero smallScreenMode turns small-screen mode on; p_OnFisrtPaint may be null.
	 */
	public SwingWidgetFactory(int smallScreenMode, final Runnable p_OnFisrtPaint) {
		JFrame.setDefaultLookAndFeelDecorated(false);

		// The frame runs the first-paint callback once, after the first full paint, so the
		// callback sees a drawn window.
		m_Window = new JFrame() {
			boolean m_FirstPaint = true;
			
			@Override
			public void paint(Graphics p_Graphics) {
				super.paint(p_Graphics);
				
				if (m_FirstPaint && p_OnFisrtPaint != null)
					p_OnFisrtPaint.run();
				
				m_FirstPaint = false;
			}
		};

		// Every query answers null, so keyboard focus traversal inside the frame finds no
		// component to move to.
		m_Window.setFocusTraversalPolicy(new FocusTraversalPolicy() {

			@Override
			public Component getLastComponent(Container aContainer) {
				return null;
			}

			@Override
			public Component getFirstComponent(Container aContainer) {
				return null;
			}

			@Override
			public Component getDefaultComponent(Container aContainer) {
				return null;
			}

			@Override
			public Component getComponentBefore(Container aContainer, Component aComponent) {
				return null;
			}

			@Override
			public Component getComponentAfter(Container aContainer, Component aComponent) {
				return null;
			}
		});
		m_SmallScreenMode = smallScreenMode != 0;
	}

	@Override
	public void beep() {
		Toolkit.getDefaultToolkit().beep();
	}

	@Override
	public void click() {
		// Loads click.wav from this class's package, plays it and blocks in drain until playback
		// ends. Try-with-resources then closes the clip and the stream. Any exception is printed
		// and not rethrown.
		try (AudioInputStream audioStream = AudioSystem.getAudioInputStream(getClass().getResource("click.wav"));
				Clip clip = AudioSystem.getClip()) {
			clip.open(audioStream);
			clip.start();
			clip.drain();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public Canvas createCanvas(Canvas.OnPaintCallback p_OnPaint) {
		return new CanvasImpl(p_OnPaint);
	}

	@Override
	public void showFileDialog(String p_CurrentDir, boolean save, FileDialogCallback p_Callback) {

		// A null owner gives a dialog with no parent window.
		if (m_FileDialog == null)
			m_FileDialog = new FileDialog((java.awt.Dialog)null);

		if (save)
			m_FileDialog.setMode(FileDialog.SAVE);
		else
			m_FileDialog.setMode(FileDialog.LOAD);

		// A missing or nonexistent directory leaves the dialog at the directory it last showed.
		if (p_CurrentDir != null && new File(p_CurrentDir).exists())
			m_FileDialog.setDirectory(p_CurrentDir);

		// Blocks until the user closes the dialog, since FileDialog is modal.
		m_FileDialog.setVisible(true);

		String dir = m_FileDialog.getDirectory();
		String fileName = m_FileDialog.getFile();

		// Cancelling leaves the file name null, so the callback gets null. Otherwise the directory
		// and name are joined with File.separator.
		String fileUrl = null;
		if (dir != null && fileName != null)
			fileUrl = dir + File.separator + fileName;

		p_Callback.onFileSelected(fileUrl);
	}

	/**
	 * The callback runs only after the modal dialog has closed and receives the chosen option.
	 * With a null callback the result is discarded.
	 */
	@Override
	public void showConfirmDialog(String title, Variable message, String option1, String option2, String option3, DialogCallback p_Callback) {
		DialogCallback.DialogOptions result = showConfirmDialog("OptionPane.questionIcon", title, message, option1, option2, option3);

		if (p_Callback != null)
			p_Callback.onClose(result);
	}

	@Override
	public void showConfirmDialog(String title, String message, String option1, String option2, String option3, DialogCallback p_Callback) {
		DialogCallback.DialogOptions result = showConfirmDialog("OptionPane.questionIcon", title, message, option1, option2, option3);

		if (p_Callback != null)
			p_Callback.onClose(result);
	}

	/**
	 * Wraps the string in a SimpleVariable so that the Variable overload does the work.
	 */
	@Override
	public void showInformationDialog(String title, String message, String option1, String option2, String option3, DialogCallback p_Callback) {
		showInformationDialog(title, new SimpleVariable(message), option1, option2, option3, p_Callback);
	}

	@Override
	public void showInformationDialog(String title, Variable message, String option1, String option2, String option3, DialogCallback p_Callback) {
		DialogCallback.DialogOptions result = showConfirmDialog("OptionPane.informationIcon", title, message, option1, option2, option3);

		if (p_Callback != null)
			p_Callback.onClose(result);
	}

	/**
	 * Same flow as the confirm dialog, but uses the look-and-feel warning icon.
	 */
	@Override
	public void showWarningDialog(String title, Variable message, String option1, String option2, String option3, DialogCallback p_Callback) {
		DialogCallback.DialogOptions result = showConfirmDialog("OptionPane.warningIcon", title, message, option1, option2, option3);

		if (p_Callback != null)
			p_Callback.onClose(result);
	}

	@Override
	public void showWarningDialog(String title, String message, String option1, String option2, String option3, DialogCallback p_Callback) {
		showWarningDialog(title, new SimpleVariable(message), option1, option2, option3, p_Callback);
	}

	@Override
	public void showErrorDialog(String title, String message, String option1, String option2, String option3, DialogCallback p_Callback) {
		showErrorDialog(title, new SimpleVariable(message), option1, option2, option3, p_Callback);
	}

	@Override
	public void showErrorDialog(String title, Variable message, String option1, String option2, String option3, DialogCallback p_Callback) {
		DialogCallback.DialogOptions result = showConfirmDialog("OptionPane.errorIcon", title, message, option1, option2, option3);

		if (p_Callback != null)
			p_Callback.onClose(result);
	}

	public DialogCallback.DialogOptions showConfirmDialog(String iconName, String title, String message, String option1, String option2, String option3) {
		return showConfirmDialog(iconName, title, new SimpleVariable(message), option1, option2, option3);
	}

	/**
	 * Shows an application-modal dialog with the icon looked up by name in UIManager and up to
	 * three buttons, and returns once the dialog is hidden. option1 answers YES, option2 NO and
	 * option3 CANCEL, and a null option gets no button. Closing the window any other way keeps the
	 * CANCEL default.
	 */
	public DialogCallback.DialogOptions showConfirmDialog(String iconName, String title, Variable p_Message, String option1, String option2, String option3) {
		// A one-element array lets the anonymous button listeners store the answer.
		final DialogCallback.DialogOptions[] retval = new DialogCallback.DialogOptions[1];
		retval[0] = DialogCallback.DialogOptions.CANCEL;

		// Overriding setVisible records this dialog in m_Dialog while it shows, so closeDialog can
		// hide it and so make this method return.
		final JDialog dlg = new JDialog(null, title, Dialog.ModalityType.APPLICATION_MODAL) {
			@Override
			public void setVisible(boolean p_Visible) {
				m_Dialog = p_Visible ? this : null;
				super.setVisible(p_Visible);
			}
		};
		JPanel panel = new JPanel(new MigLayout());

		if (iconName != null)
			panel.add(new JLabel(UIManager.getIcon(iconName)), "cell 1 1,top");

		final JLabel lblMsg = new JLabel();
		panel.add(lblMsg, "cell 2 1, span 3,gap 10 10 10 20, top");
		// The label text is replaced on each change notification from the Variable.
		p_Message.addObserver(observable -> 
				lblMsg.setText("<html>"+((Variable)observable).getValue()+"</html>")); // Allows linefeed and other HTML style

		if (option1 != null) {
			JButton button = new JButton(option1);
			// The MigLayout tag marks the button as yes or cancel so the layout can order buttons
			// by platform convention, and sgx 1 gives all buttons one shared width.
			panel.add(button, "sgx 1,cell 3 2,w 80,tag yes");
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					retval[0] = DialogCallback.DialogOptions.YES;
					dlg.setVisible(false);
				}
			});
		}

		if (option3 != null) {
			JButton button = new JButton(option3);
			panel.add(button, "sgx 1,cell 4 2,tag cancel");
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					retval[0] = DialogCallback.DialogOptions.CANCEL;
					dlg.setVisible(false);
				}
			});
		}

		if (option2 != null) {
			JButton button = new JButton(option2);
			panel.add(button, "sgx 1,cell 4 2,tag cancel");
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					retval[0] = DialogCallback.DialogOptions.NO;
					dlg.setVisible(false);
				}
			});
		}

		dlg.add(panel);
		dlg.pack();
		JavaConsole.centerWindow(dlg);
		// Blocks here until a button or closeDialog hides the dialog.
		dlg.setVisible(true);

		return retval[0];
	}

	@Override
	public Layout createScrollLayout() { return new ScrollPaneImpl(); }

	/**
	 * A scroll container that always shows the vertical bar and never the horizontal one. add
	 * makes the widget the viewport's view.
	 */
	static class ScrollPaneImpl extends JScrollPane implements Layout {

		public ScrollPaneImpl() {
			super(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		}

		@Override
		public void add(Widget widget, String... style) {
			getViewport().add((Component)widget);
		}

		@Override
		public void remove(Widget widget) {
		}

		@Override
		public void relayout() {
			// validate lays the content out again after changes.
			validate();
		}
	};

	@Override
	public void closeDialog() {
		if (m_Dialog != null)
			m_Dialog.setVisible(false);
	}

	@Override
	public ColorPicker createColorPicker() { return new ColorPickerImpl(); }

	/**
	 * Draws the shared frame into a PNG at twice its size, then multiplies each dimension by its
	 * factor when that factor is nonzero. For example, a 400x300 frame with scaleWidth 0.5 and
	 * scaleHeight 0 gives a 400x600 image. Drawing still uses the 2x transform, so a factor below
	 * 1 crops the right or bottom edge rather than shrinking the picture. Write errors are only
	 * printed.
	 */
	public static void makeScreenshot(File file, double scaleWidth, double scaleHeight) {
		
		try {
			JFrame window = m_Window; 
			
			Rectangle r = window.getBounds();
			int width = 2 * r.width;
			int height = 2 * r.height;

			if (scaleWidth != 0) width = (int)(width * scaleWidth);
			if (scaleHeight != 0) height = (int)(height * scaleHeight);
	
			BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = (Graphics2D) bi.getGraphics();
			g2d.scale(2., 2.);
			window.paint(g2d);
			ImageIO.write(bi, "png", file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setTextFieldCallback(TextFieldCallback p_Callback) { m_TextFieldCallback = p_Callback; }
}
