/*
 * Declares a file-backed code editor widget that saves, gives its contents as bytes, tracks a
 * dirty flag, marks lines and reports edits and selection ranges.
 */
package com.obladex.uwk.widgets;

import java.io.File;

public interface SourceCodeEditor extends Widget {

	/**
	 * Inside this interface the name EditListener means this nested type, not the package-level
	 * EditListener with onEndEdit.
	 */
	public interface EditListener {

		void contentsChanged(SourceCodeEditor sce);
	}

	public interface SelectionListener {

		void selectionChanged(int start, int end);
	}

	boolean saveFile();
	
	/**
	 * Get the file contents.
	 * @return the bytes in the file
	 */
	byte[] getBytes();
	
	void closeFile(Runnable yesNoCancel);
	
	void setErrorLine(int errorLine);
	
	void setCurrentLine(int currentLine);

	boolean isDirty();

	File getFile();

	void setEditListener(EditListener l);

	void setSelectionListener(SelectionListener l);

	int getSelectionStart();

	int getSelectionEnd();

	int getLineNo(int start);
}
