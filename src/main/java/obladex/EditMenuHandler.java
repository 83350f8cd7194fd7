package obladex;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

public class EditMenuHandler
{
	// number of logical edits not undone
	private int             		m_EditCount;
	// ref. to managed text component
	private JTextArea				m_TextComponent;
	//	ref. to undo manager
	private UndoManager				m_UndoManager;
	// ref. to menu items
	private JMenuItem				m_UndoAction;
	private JMenuItem				m_RedoAction;
	private JMenuItem				m_CopyAction;
	private JMenuItem				m_CutAction;
	private JMenuItem				m_PasteAction;
	// number of menu state flags changed since last menu update
	private int						m_UpdateMenu;  
	// menu state flags
	private boolean					m_CanUndo;
	private boolean					m_CanRedo;
	private boolean					m_CanCutCopy;
	private boolean					m_CanPaste;
	private boolean					m_IsDirty;
	// edit menu command action listener
	private ActionListener			m_MenuActionListener;


	//
	//	Reset dirty state (m_EditCount=0) and discard undo history
	void clearDirty()
	{
		// Zero marks the current text as the clean baseline; discarding history keeps undo from
		// taking the count negative afterwards.
		m_EditCount = 0;
		m_UndoManager.discardAllEdits();
		updateEditMenu();
	}

	//
	//	Query number of document editings not undone
	public int editCount()
	{
		return(m_EditCount);
	}
	
	//
	//	Query dirty (document change) state
	public boolean isDirty()
	{
		return(m_EditCount > 0);
	}

	//
	//	Call when undo menu item/command is selected
	public void undo()
	{
		m_UndoManager.undo();
	}

	//
	//	Call when redo menu item/command is selected
	public void redo()
	{
		m_UndoManager.redo();
	}

	//
	//	Query undo enabled state
	public boolean canUndo()
	{
		return(m_CanUndo);
	}

	//
	//	Query redo enabled state
	public boolean canRedo()
	{
		return(m_CanRedo);
	}

	//
	//	Query cut enabled state
	public boolean canCut()
	{
		return(m_CanCutCopy);
	}

	//
	//	Query copy enabled state
	public boolean canCopy()
	{
		return(m_CanCutCopy);
	}

	//
	//	Query paste enabled state
	public boolean canPaste()
	{
		return(m_CanPaste);
	}

	//
	//	Update menu state flag, counting changes
	private boolean update(boolean flag, boolean state)
	{
		// Returns the new state and bumps m_UpdateMenu only on an actual change, e.g. false→true
		// counts 1, true→true counts 0.
		if(flag != state)
		{
			m_UpdateMenu++;
			flag = state;
		}
		return(flag);
	}
	
	//
	//	Update edit menu states
	private void updateEditMenu()
	{
		int caretPos = m_TextComponent.getSelectionStart();
		int markPos	 = m_TextComponent.getSelectionEnd();
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		Transferable clipData = clipboard.getContents(null);
		boolean hasText = false;

		if (clipData != null) {
			try {
				// An empty string counts as no text, so paste stays disabled; any failure to read
				// the string flavor (e.g. non-text clipboard content) also leaves hasText false.
				hasText = clipData.getTransferData(DataFlavor.stringFlavor).toString().equals("") ? false : true;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		//	Update states
		m_CanUndo    = update(m_CanUndo,    m_UndoManager.canUndo());
		m_CanRedo    = update(m_CanRedo,    m_UndoManager.canRedo());
		m_CanCutCopy = update(m_CanCutCopy, (caretPos != markPos));
		m_CanPaste   = update(m_CanPaste,   hasText);
		// m_IsDirty only feeds the change counter, so a dirty-state flip alone triggers a refresh
		// of every menu item.
		m_IsDirty    = update(m_IsDirty,    isDirty());

		// Update menu items when any state has changed
		if(m_UpdateMenu > 0)
		{
			if(m_UndoAction  != null) m_UndoAction.setEnabled(m_CanUndo);
			if(m_RedoAction  != null) m_RedoAction.setEnabled(m_CanRedo);
			if(m_CutAction   != null) m_CutAction.setEnabled(m_CanCutCopy);
			if(m_CopyAction  != null) m_CopyAction.setEnabled(m_CanCutCopy);
			if(m_PasteAction != null) m_PasteAction.setEnabled(m_CanPaste);
		}
		// Reset after every pass so changes are counted per refresh, not accumulated.
		m_UpdateMenu = 0;
	}
	
	// 
	// Constructor
	//
	public EditMenuHandler(JTextArea textComponent,
						   JMenuItem  undoAction,
						   JMenuItem  redoAction,
						   JMenuItem  cutAction,
						   JMenuItem  copyAction,
						   JMenuItem  pasteAction)
	{
		m_TextComponent = textComponent;
		
		//	Set up undo management
		m_UndoManager = new UndoManager() {
			//	override addEdit to count logical edits
			public synchronized boolean addEdit(UndoableEdit anEdit) {
				//	Logical editing
				m_EditCount++;
				// Counting happens before super.addEdit, so if that call rejects the edit (e.g.
				// after the manager reached its end), m_EditCount still goes up.
				updateEditMenu();
				return super.addEdit(anEdit);
			}

			//	override undo to count logical edits
			public synchronized void undo() throws CannotUndoException {
				// super.undo runs first so a CannotUndoException leaves m_EditCount unchanged; on
				// success the count can drop below zero once clearDirty has reset it while
				// undoable edits remain.
				super.undo();
				//	Logical undoing
				m_EditCount--;
				updateEditMenu();
			}
			//	override redo to count logical edits
			public synchronized void redo() throws CannotUndoException {
				// As in undo, super.redo runs first so a CannotRedoException leaves m_EditCount
				// unchanged and the menu shows the state after the redo.
				super.redo();
				//	Logical redoing
				m_EditCount++;
				updateEditMenu();
			}
		};
		
		// 	Set up menu items
		m_UndoAction	= undoAction;
		m_RedoAction	= redoAction;
		m_CutAction		= cutAction;
		m_CopyAction	= copyAction;
		m_PasteAction	= pasteAction;
		
		// 	Update edit menu
		m_TextComponent.addCaretListener(new CaretListener() {
			public void caretUpdate(final CaretEvent event) {
				// Deferred to a later event-queue pass so the selection read in updateEditMenu
				// reflects the caret move that raised the event.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						updateEditMenu();
					}
				});
			}
		});

		//	Focus listener to correctly init/terminate edit menu ActionListener
		m_TextComponent.addFocusListener(new FocusListener() {
			public void focusGained(final FocusEvent event) {
				//	Define command listener
				m_MenuActionListener = new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						//	Handle edit menu commands
						if(event.getSource() == m_UndoAction)
							m_UndoManager.undo();

						if(event.getSource() == m_RedoAction)
							m_UndoManager.redo();

						if(event.getSource() == m_CutAction)
							m_TextComponent.cut();

						if(event.getSource() == m_CopyAction)
							m_TextComponent.copy();

						if(event.getSource() == m_PasteAction)
							m_TextComponent.paste();
					}
				};

				// Add command listeners;
				if(m_UndoAction  != null) m_UndoAction.addActionListener(m_MenuActionListener);
				if(m_RedoAction  != null) m_RedoAction.addActionListener(m_MenuActionListener);
				if(m_CutAction   != null) m_CutAction.addActionListener(m_MenuActionListener);
				if(m_CopyAction  != null) m_CopyAction.addActionListener(m_MenuActionListener);
				if(m_PasteAction != null) m_PasteAction.addActionListener(m_MenuActionListener);
				// Update menu
				m_UpdateMenu = 1;
				updateEditMenu();
			}
			// Removal uses the same listener instance added in focusGained; clearing it to null
			// makes a second focusLost without a matching gain a no-op.
			public void focusLost(final FocusEvent event) {	
				//	Remove command listeners
				if(m_MenuActionListener != null) {
					if(m_UndoAction  != null) m_UndoAction.removeActionListener(m_MenuActionListener);
					if(m_RedoAction  != null) m_RedoAction.removeActionListener(m_MenuActionListener);
					if(m_CutAction   != null) m_CutAction.removeActionListener(m_MenuActionListener);
					if(m_CopyAction  != null) m_CopyAction.removeActionListener(m_MenuActionListener);
					if(m_PasteAction != null) m_PasteAction.removeActionListener(m_MenuActionListener);
					m_MenuActionListener = null;
				}
				// Update menu
				m_UpdateMenu = 1;
				updateEditMenu();
			}
		});
	
		//	Setup undoable event listener
		m_TextComponent.getDocument().addUndoableEditListener(new UndoableEditListener() {
			public void undoableEditHappened(UndoableEditEvent e) {
				//	Remember the edit and update the menus
				m_UndoManager.addEdit(e.getEdit());
			}
		});
	}
}
