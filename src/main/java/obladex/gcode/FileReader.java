package obladex.gcode;

import java.io.IOException;
import java.util.LinkedList;

/**
 * The gcode file being read, plus a call stack for a sub-program, hence the return address.
 */
public class FileReader {

	/**
	 * read the byte[] from the file whose name is provided.
	 */
	public interface FileAccessor { public byte[] readFile(String fileName) throws IOException; }

	/**
	 * The token parser for one file.
	 */
	static class ParseCursor {

		/**
		 * Copies the cursor so the caller's file position can be restored when a called file ends.
		 */
		public ParseCursor(ParseCursor parseCursor) {
			this.m_FileName = parseCursor.m_FileName;
			this.m_FileAsString = parseCursor.m_FileAsString;
			this.m_ReadAt = parseCursor.m_ReadAt;
			this.m_NextLine = parseCursor.m_NextLine;
			this.m_LineNo = parseCursor.m_LineNo;
		}

		public ParseCursor(String fileName, byte[] fileAsBytes) throws IOException {
			this.m_FileName =fileName;
			// Input is always decoded as UTF-8.
			this.m_FileAsString =new String(fileAsBytes,"UTF-8");
			reset();
		}

		public void reset() throws IOException {
			m_ReadAt = 0;
			// Starts at -1 so that the priming nextLine call below leaves the count at 0 with no
			// current line yet.
			m_LineNo = -1;
			nextLine();
		}

		private String m_FileName;
		private String m_FileAsString;
		private int m_ReadAt;
		private String m_NextLine;
		private String m_CurrentLine;
		private int m_LineNo;


		public String peekLine() { return m_NextLine; }

		/**
		 * Returns text up to but excluding a newline; a carriage return stays in the line. Returns
		 * null only at end of text.
		 */
		public String readLine() {
			if (m_ReadAt >= m_FileAsString.length()) return null; // EOF

			StringBuffer lineBuffer = new StringBuffer();
			int from = m_ReadAt;
			int to = from;
			while (true) {
				if (m_ReadAt >= m_FileAsString.length()) break;
				char c = m_FileAsString.charAt(m_ReadAt++);
				if (c == '\n') break;
				to = m_ReadAt;
			}


			return m_FileAsString.substring(from, to);
		}

		/**
		 * Keeps one line of lookahead: the current line is the one returned, the next is already
		 * read for peekLine.
		 */
		public String nextLine() throws IOException {
			m_CurrentLine=m_NextLine;
			m_NextLine = readLine();
			m_LineNo++;

			return m_CurrentLine;
		}

		public String getFileName() { return m_FileName; }
		public int getLineNo() { return m_LineNo; }

		public String getLine() {return m_CurrentLine;	}


	}

	private FileAccessor m_FileAccessor;

	public FileReader(FileAccessor fileAccessor) {
		m_FileAccessor = fileAccessor;
	}

	/**
	 * The position in the current file.
	 */
	public FilePos getFilePos() {
		return new FilePos(m_ParseCursor.getFileName(),m_ParseCursor.getLineNo(),m_ParseCursor.getLine());
	}

	/**
	 * Get the current file name.
	 * It will not always be the top M4.nnn file.
	 */
	public String getFileName() {	return m_ParseCursor.getFileName(); }

	/**
	 * Set to first line of file
	 */
	public void resetFile() throws Exception { m_ParseCursor.reset(); }


	/**
	 * Preview the next line.
	 */
	public String peekLine() { return m_ParseCursor.peekLine(); }


	/**
	 * Subroutine returns. Pop call stack of m4nnn files.
	 * @return false if the call stack is empty.
	 */
	public boolean popCallStack() {
		if (m_CallStack.isEmpty()) {
			return false;
		}

		// Restores the copy saved when the called file was opened, resuming the caller after its
		// call line.
		m_ParseCursor=m_CallStack.getLast();
		m_CallStack.removeLast();

		return true;
	}

	/**
	 * Subroutine called. Push new m4nnn file onto the call stack
	 */
	public void pushCallStack() { m_CallStack.addLast(new ParseCursor(m_ParseCursor )); }

	/**
	 * Keep track of current file and subroutine call stack.
	 */
	private LinkedList<ParseCursor> m_CallStack = new LinkedList<ParseCursor>();
	private ParseCursor m_ParseCursor;


	/**
	 * @return The next line. It may come from the top file or a sub-routine.
	 */
	public String nextLine() throws Exception {
		String nextFileLine = null;
		// When a called file ends, reading carries on in the caller; null comes back only after
		// the outermost file ends.
		while (null == (nextFileLine=m_ParseCursor.nextLine())) {
			if (m_CallStack.isEmpty()) return null;
			popCallStack();
		}
		return nextFileLine;
	}

	/**
	 * Read known file.
	 */
	public void readFromFile(String fileName) throws IOException {
		// An open file is saved before switching, which makes this also the call path for
		// subprograms.
		if (m_ParseCursor != null) pushCallStack();
		byte[] gfileContent = m_FileAccessor.readFile(fileName);
		m_ParseCursor = new ParseCursor(fileName, gfileContent);
	}

}
