/*
 * Wraps a text area in a scroll pane to edit one source file. The constructor loads the file's
 * bytes, turns every line ending into LF and remembers the first ending style it finds, so a save
 * can write that style back. Document edits pass through a subclassed undo manager that counts
 * them, and the file is dirty whenever that count differs from the count stored at the last save.
 * Caret moves, edits and saves refresh the enabled state of the undo, redo, cut, copy, paste and
 * save actions, which are also bound to menu-shortcut keys. Painting draws a red bar under an
 * error line, or otherwise a blue bar under the current line, beneath the text.
 */
package swing;

import com.obladex.uwk.DialogCallback;
import com.obladex.uwk.UWKit;
import com.obladex.uwk.widgets.SourceCodeEditor;
import com.obladex.uwk.widgets.Widget;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

public class SourceCodeEditorImpl extends JScrollPane implements Widget, SourceCodeEditor {

	private boolean m_Open;
	private EditListener m_EditListener;
	private SelectionListener m_SelectionListener;
	private JTextArea m_TextEditor;
	private Document m_Document;
	private File m_File;
	/**
	 * True when no file content was loaded, either because the caller asked for a new file or
	 * because reading failed; saving then asks for a target file first.
	 */
	private boolean m_IsNewFile;

	private UndoManager m_UndoManager;

	private Action m_UndoAction;
	private Action m_RedoAction;
	private Action m_CopyAction;
	private Action m_CutAction;
	private Action m_PasteAction;
	private Action m_SaveAction;

	/**
	 * Net edit count: raised for each added or redone edit and lowered for each undo. isDirty
	 * compares it with m_EditCountOnSave, so undoing back to the saved state makes the file clean
	 * again. For example, save at 3, type one character to reach 4 (dirty), then undo back to 3
	 * (clean).
	 */
	private int m_EditCount;
	private int m_EditCountOnSave;

	/**
	 * One-based line numbers to highlight, or negative for none; when both are set, the error line
	 * wins during painting.
	 */
	private int m_ErrorLine = -1;
	private int m_CurrentLine = -1;
	/**
	 * Set when a highlighted line changes to a valid number, so that the next paint scrolls that
	 * line into view once.
	 */
	private boolean m_ScrollToView = false;

	@Override
	public void setEnabled(boolean isEnabled) {
		if (isEnabled() == isEnabled)
			return;
		super.setEnabled(isEnabled);
		// The text area is switched along with the scroll pane, so a disabled editor neither
		// accepts typing nor takes focus.
		m_TextEditor.setEnabled(isEnabled);
		m_TextEditor.setEditable(isEnabled);
		m_TextEditor.setFocusable(isEnabled);
	}

	@Override
	public void setErrorLine(int errorLine) {
		if (m_ErrorLine != errorLine) {
			m_ErrorLine = errorLine;
			// Only a valid line asks for scrolling; clearing to -1 just repaints to remove the
			// bar.
			m_ScrollToView = (errorLine >= 0);
			repaint();
		}
	}

	@Override
	public void setCurrentLine(int currentLine) {
		if (m_CurrentLine != currentLine) {
			m_CurrentLine = currentLine;
			m_ScrollToView = (currentLine >= 0);
			repaint();
		}
	}

	@Override
	public boolean isDirty() {
		return m_EditCount != m_EditCountOnSave;
	}

	@Override
	public File getFile() {
		return m_File;
	}

	/**
	 * Recomputes every action's enabled state from the selection, the system clipboard, the undo
	 * history and the dirty flag; it runs after caret moves, edits and saves.
	 */
	private void updateActions() {

		int selectionStart = m_TextEditor.getSelectionStart();
		int selectionEnd = m_TextEditor.getSelectionEnd();

		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		// Paste is enabled only when the clipboard holds non-empty text; any failure to read it as
		// a string leaves paste disabled.
		Transferable content = clipboard.getContents(null);
		boolean contentHasString = false;
		if (content != null) {
			try {
				Object obj = content.getTransferData(DataFlavor.stringFlavor);
				contentHasString = ((obj != null) && (!obj.toString().equals("")));
			} catch (Exception e) {
				// not interested
			}
		}

		m_UndoAction.setEnabled(m_UndoManager.canUndo());
		m_RedoAction.setEnabled(m_UndoManager.canRedo());
		// Cut and copy need a non-empty selection.
		m_CutAction.setEnabled(selectionStart != selectionEnd);
		m_CopyAction.setEnabled(selectionStart != selectionEnd);
		m_PasteAction.setEnabled(contentHasString);
		m_SaveAction.setEnabled(isDirty());
	}

	/**
	 * The undo manager calls this on every add, undo and redo; m_EditListener must be set before
	 * the first edit reaches here.
	 */
	private void contentsChanged() {
		updateActions();
		m_EditListener.contentsChanged(this);
	}

	@Override
	public void setEditListener(EditListener editListener) {
		m_EditListener = editListener;
	}

	@Override
	public void setSelectionListener(SelectionListener selectionListener) {
		m_SelectionListener = selectionListener;
	}

	private static void addShortCut(JComponent component, int keyCode, Action action) {
		// Shortcuts use the menu shortcut modifier (Cmd on Mac OS, Ctrl elsewhere) and fire
		// whenever the window has focus, not only when the text area does.
		component.registerKeyboardAction(action, null, KeyStroke.getKeyStroke(keyCode, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	/**
	 * Line-ending styles recognized when reading; LFCR means an LF directly followed by a CR.
	 */
	enum CRLFMode {
		CR, LF, CRLF, LFCR
	}

	/**
	 * First line-ending style found in the loaded file, or null if it had none; convertToCRLF
	 * writes LFs back in this style.
	 */
	private CRLFMode m_CRLFmode = null;

	/**
	 * Returns a copy of input in which each CR, LF, CRLF or LFCR ending becomes one LF. For
	 * example, the bytes a CR LF b become a LF b, length 3 instead of 4, and the mode becomes
	 * CRLF.
	 */
	private byte[] convertFromCRLFs(byte[] input) {

		m_CRLFmode = null;

		int cr = '\r';
		int lf = '\n';

		byte[] result = null;

		int resultIndex = 0;
		int inputLength = input.length;

		// first pass only counts the output size, second pass fills the result
		for (int pass = 0; pass < 2; pass++) {

			if (pass > 0)
				result = new byte[resultIndex];

			resultIndex = 0;

			for (int i = 0; i < inputLength; i++) {

				byte b = input[i];
				// At the last byte nextb is 0, which matches neither CR nor LF, so an ending at
				// the very end is read as a single byte.
				byte nextb = (i + 1) < inputLength ? input[i + 1] : 0;

				CRLFMode crlfMode = null;

				if (b == cr || b == lf) {
					if (b == cr) {
						if (nextb == lf) {
							crlfMode = CRLFMode.CRLF;
							// Skips the second byte of the pair, so the two bytes yield a single
							// LF.
							i += +1;
						} else {
							crlfMode = CRLFMode.CR;
						}
					} else if (b == lf) {
						if (nextb == cr) {
							crlfMode = CRLFMode.LFCR;
							i += +1;
						} else {
							crlfMode = CRLFMode.LF;
						}
					}
					b = (byte) lf;
				}

				if (crlfMode != null) {
					if (m_CRLFmode == null)
						m_CRLFmode = crlfMode;
					else if (crlfMode != m_CRLFmode) {
						// A file with mixed styles keeps the first style for saving; later
						// differing styles are only reported.
						System.err.println("Inconsistent line endings, previously " + m_CRLFmode + " now found " + crlfMode + " at byte " + i);
					}
				}

				// Pass 0 only advances resultIndex, and its final value sizes the array allocated
				// at the start of pass 1.
				if (pass > 0)
					result[resultIndex] = b;
				resultIndex += 1;
			}
		}
		System.out.println("detected line end mode was " + m_CRLFmode);
		return result;
	}

	/**
	 * Expands each LF into the remembered style, using two bytes for CRLF or LFCR. With mode CRLF,
	 * a LF b becomes a CR LF b (4 bytes). When no style was detected, as for a new file or one
	 * with no line endings, LFs are kept as they are.
	 */
	private byte[] convertToCRLF(byte[] input) {

		int cr = '\r';
		int lf = '\n';

		byte[] result = null;

		int resultIndex = 0;
		int inputLength = input.length;

		// first pass only counts the output size, second pass fills the result
		for (int pass = 0; pass < 2; pass++) {

			if (pass > 0)
				result = new byte[resultIndex];

			resultIndex = 0;

			for (int i = 0; i < inputLength; i++) {

				byte b = input[i];
				// Holds the second byte of a two-byte ending, or 0 when the ending is one byte.
				int extra = 0;

				if (b == lf && m_CRLFmode != null) {
					switch (m_CRLFmode) {
					case CR:
						b = (byte) cr;
						break;
					case LF:
						b = (byte) lf;
						break;
					case CRLF:
						b = (byte) cr;
						extra = lf;
						break;
					case LFCR:
						b = (byte) lf;
						extra = cr;
						break;
					}
				}

				if (pass > 0) {
					result[resultIndex] = b;
					if (extra != 0)
						result[resultIndex + 1] = (byte) extra;
				}
				resultIndex += 1;
				if (extra != 0)
					resultIndex += 1;
			}
		}
		return result;
	}

	/**
	 * Reads the file only when it exists and isNewFile is false. A read failure shows an error
	 * dialog and marks the editor as new. The undo listener is attached only after the first text
	 * is inserted, so loading is not counted as an edit and the editor starts clean.
	 */
	public SourceCodeEditorImpl(boolean isNewFile, File file) {

		m_UndoAction = new AbstractAction("Undo") {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				m_UndoManager.undo();
			}
		};
		// Every action starts disabled; updateActions enables them once the caret or the contents
		// change.
		m_UndoAction.setEnabled(false);

		m_RedoAction = new AbstractAction("Redo") {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				m_UndoManager.redo();
			}
		};
		m_RedoAction.setEnabled(false);

		m_CopyAction = new AbstractAction("Copy") {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				m_TextEditor.copy();
			}
		};
		m_CopyAction.setEnabled(false);

		m_CutAction = new AbstractAction("Cut") {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				m_TextEditor.cut();
			}
		};
		m_CutAction.setEnabled(false);

		m_PasteAction = new AbstractAction("Paste") {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				m_TextEditor.paste();
			}
		};
		m_PasteAction.setEnabled(false);

		m_SaveAction = new AbstractAction("Save") {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				saveFile();
			}
		};
		m_SaveAction.setEnabled(false);

		m_File = file;
		m_Document = new PlainDocument();
		if (m_File.exists() && !isNewFile) {
			InputStream stream = null;
			try {
				stream = new FileInputStream(file);
				// The file size sets the buffer length, and the loop keeps reading until that many
				// bytes have accumulated.
				int length = (int) file.length();
				byte[] bytes = new byte[length];
				int offset = 0;
				while ((offset += stream.read(bytes, offset, length - offset)) < length) {
				}
				bytes = convertFromCRLFs(bytes);
				// The bytes are decoded as UTF-8 after line endings are normalized, so the loaded
				// text contains only LF separators.
				m_Document.insertString(0, new String(bytes, "UTF8"), null);
			} catch (Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(null, "Could not read file '" + file.getAbsolutePath() + "'", "Open failure", JOptionPane.ERROR_MESSAGE);
				isNewFile = true;
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		m_IsNewFile = isNewFile;
		m_Open = true;

		// Each override changes m_EditCount so that isDirty tracks the net distance from the last
		// save, and each one notifies through contentsChanged.
		m_UndoManager = new UndoManager() {
			@Override
			public synchronized boolean addEdit(UndoableEdit event) {
				++m_EditCount;
				boolean added = super.addEdit(event);
				contentsChanged();
				return added;
			}

			@Override
			public synchronized void undo() throws CannotUndoException {
				super.undo();
				--m_EditCount;
				contentsChanged();
			}

			@Override
			public synchronized void redo() throws CannotUndoException {
				++m_EditCount;
				contentsChanged();
				super.redo();
			}
		};

		m_TextEditor = new JTextArea(m_Document) {

			@Override
			public void paintComponent(Graphics g) {

				Color background = this.getBackground();
				// The background is made fully transparent so that the fill and bar drawn here are
				// not painted over when super draws the text.
				background = new Color(0, 0, 0, 0);
				this.setBackground(background);

				Insets insets = getInsets();
				Rectangle clipBounds = g.getClipBounds();

				if (isEnabled())
					g.setColor(Color.WHITE);
				else
					g.setColor(Color.GREEN);

				g.fillRect(clipBounds.x, clipBounds.y, clipBounds.width, clipBounds.height);

				FontMetrics fontMetrics = g.getFontMetrics();
				int lineheight = fontMetrics.getHeight();
				if (m_ErrorLine >= 0 || m_CurrentLine >= 0) {
					int line;
					if (m_ErrorLine >= 0) {
						g.setColor(Color.red);
						line = m_ErrorLine - 1;
					} else {
						g.setColor(Color.blue);
						line = m_CurrentLine - 1;
					}
					g.fillRect(clipBounds.x, line * lineheight + insets.top, clipBounds.width, lineheight);
					if (m_ScrollToView) {
						m_ScrollToView = false;
						// Asks to show a band seven lines tall starting at the highlighted line,
						// so a few lines below it stay visible; the flag is cleared first, so only
						// the first paint after a change scrolls.
						scrollRectToVisible(new Rectangle(0, line * lineheight + insets.top, getWidth(), 7 * lineheight));
					}
				}
				super.paintComponent(g); // draw text
			}

			@Override
			public Insets getInsets() {
				Insets insets = super.getInsets();
				// Adds a 2-pixel margin at the top and left; paintComponent reads the same insets,
				// so the bar lines up with the text rows.
				insets.top += 2;
				insets.left += 2;
				return insets;
			}
		};
		// Every undoable document change, such as typing or pasting, goes to the undo manager,
		// which counts it and notifies listeners.
		m_TextEditor.getDocument().addUndoableEditListener(new UndoableEditListener() {
			@Override
			public void undoableEditHappened(UndoableEditEvent e) {
				m_UndoManager.addEdit(e.getEdit());
			}
		});
		m_TextEditor.addCaretListener(new CaretListener() {
			@Override
			public void caretUpdate(CaretEvent event) {
				m_TextEditor.getCaret().setVisible(true);
				updateActions();
				if (m_SelectionListener != null) {
					m_SelectionListener.selectionChanged(event.getDot(), event.getDot());
				}
			}
		});
		m_TextEditor.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent event) {
			}

			@Override
			public void focusGained(FocusEvent event) {
				m_TextEditor.getCaret().setVisible(true);
			}
		});
		this.setViewportView(m_TextEditor);

		addShortCut(m_TextEditor, KeyEvent.VK_S, m_SaveAction);
		addShortCut(m_TextEditor, KeyEvent.VK_C, m_CopyAction);
		addShortCut(m_TextEditor, KeyEvent.VK_V, m_PasteAction);
		addShortCut(m_TextEditor, KeyEvent.VK_X, m_CutAction);
		addShortCut(m_TextEditor, KeyEvent.VK_Z, m_UndoAction);
		addShortCut(m_TextEditor, KeyEvent.VK_Y, m_RedoAction);

		m_TextEditor.setFont(new Font("Courier", Font.BOLD, 16));
		// The second setFont replaces the first, so the editor uses a plain 16-point monospaced
		// font.
		m_TextEditor.setFont(new Font("Monospaced", Font.PLAIN, 16));
		m_TextEditor.setEditable(true);
		m_TextEditor.requestFocusInWindow();
		Dimension dim = new Dimension(this.getMinimumSize());
		// Minimum and preferred size are both set to 300 by 100 pixels; only the type of the
		// scroll pane's own minimum is kept.
		dim.height = 100;
		dim.width = 300;
		this.setMinimumSize(dim);
		this.setPreferredSize(dim);
		this.setBorder(BorderFactory.createLoweredBevelBorder());
	}

	@Override
	public byte[] getBytes() {
		try {
			String content = m_Document.getText(0, m_Document.getLength());
			return content.getBytes("UTF8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Shows a modal save dialog with no owner frame and returns the chosen file, or null if the
	 * user cancels.
	 */
	public File getSaveFile() {

		FileDialog fileDiag = new FileDialog((Frame) null, "Save", FileDialog.SAVE);
		fileDiag.setVisible(true);
		if (fileDiag.getFile() != null) {
			return new File(fileDiag.getDirectory() + File.separator + fileDiag.getFile());
		}
		return null;
	}

	@Override
	public boolean saveFile() {
		FileOutputStream outputStream = null;
		if (m_IsNewFile || (!m_File.exists())) {
			File file = getSaveFile();
			if (file == null)
				return false;
			m_File = file;
			m_IsNewFile = false;
		}
		try {
			outputStream = new FileOutputStream(m_File);
			byte[] bytes = getBytes();
			// Writes LFs back in the line-ending style found when the file was opened.
			bytes = convertToCRLF(bytes);
			outputStream.write(bytes, 0, bytes.length);
			m_EditCountOnSave = m_EditCount;
			updateActions();
		} catch (FileNotFoundException nofile) {
			JOptionPane.showMessageDialog(null, "Could not create file '" + m_File.getAbsolutePath() + "'", "Save failure", JOptionPane.ERROR_MESSAGE);
			return false;
		} catch (IOException ioe) {
			JOptionPane.showMessageDialog(null, "IOException while saving file '" + m_File.getAbsolutePath() + "'", "Save failure", JOptionPane.ERROR_MESSAGE);
			return false;
		} finally {
			try {
				if (outputStream != null)
					outputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Listeners are told after a successful save so they can refresh anything that depends on
		// the dirty flag.
		m_EditListener.contentsChanged(this);
		return true;
	}

	@Override
	public void closeFile(final Runnable onClose) {
		if (!isDirty()) {
			onClose.run();
		} else {
			UWKit.showConfirmDialog("Save changes", "<b>Save changes to file:<br>'" + m_File.getName() + "' ?</b><br><br>Your changes will be lost if you don’t save them.<br>",
					"Save", "No", "Cancel", new DialogCallback() {

						@Override
						public void onClose(DialogOptions options) {
							if (options == DialogOptions.CANCEL)
								return;
							if (options == DialogOptions.YES)
								if (saveFile())
									onClose.run();
							if (options == DialogOptions.NO)
								onClose.run();
						}
					});
		}
	}

	@Override
	public int getSelectionStart() {
		return m_TextEditor.getSelectionStart();
	}

	@Override
	public int getSelectionEnd() {
		return m_TextEditor.getSelectionEnd();
	}

	@Override
	public int getLineNo(int offset) {
		int lineNo = 0;
		try {
			lineNo = m_TextEditor.getLineOfOffset(offset) + 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lineNo;
	}
}
