/*
 * Holds a file name, line number and line text; toString shows only the name and number.
 */
package obladex.gcode;

import java.io.Serializable;

public final class FilePos implements Serializable {

	private String m_FileName;
	private int m_LineNo;
	private String m_Line;

	public FilePos(String fileName, int lineNo, String line) {
		m_FileName = fileName;
		m_LineNo = lineNo;
		m_Line = line;
	}

	public String toString() {

		return "file "+m_FileName+" line "+m_LineNo;
	}

	/**
	 * Equality uses only line number and file name, ignoring the stored line text; hashCode adds
	 * the same two values, so equal positions hash alike.
	 */
	public boolean equals(Object that) {
		if (this == that) return true;
		if (that == null) return false;
		if (!(that instanceof FilePos)) return false;
		FilePos that_filePos = (FilePos)that;
		if (this.m_LineNo != that_filePos.m_LineNo) return false;
		return this.m_FileName.equals( that_filePos.m_FileName);
	}

	public int hashCode() {
		return m_FileName.hashCode() + m_LineNo;
	}

	public String getFileName() { return m_FileName; }

	public int getLineNo() { return m_LineNo; }

	public String getLine() { return m_Line; }

}
