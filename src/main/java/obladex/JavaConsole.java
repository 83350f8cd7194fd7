/*
 * Captures System.out and System.err and mirrors each line into a Swing console window, into the
 * original streams and, when enabled, into a log file. redirectStdOutputStreamsToConsole installs
 * two RedirectingStream wrappers; each buffers bytes until a newline, then writes the line with a
 * stream marker and a time stamp in front. The window is created lazily on the first write or open
 * request, and its text is trimmed to a bounded size. setLogDir must be called before log files
 * can be written or cleaned up; the directory string is joined directly with file names, so it
 * needs a trailing separator.
 */
package obladex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class JavaConsole
{
	private static String m_LogBaseDir;

	public static void setLogDir(String logDir)
	{
		m_LogBaseDir = logDir;
	}

	public static void cleanupLogDir()
	{
		if (m_LogBaseDir == null)
			return;

		// list() returns null when the directory is missing or unreadable, and then nothing is
		// cleaned.
		String[] existingLogFiles = new File(m_LogBaseDir).list();
		if (existingLogFiles == null)
			return;

		long now = System.currentTimeMillis();

		for (String path : existingLogFiles)
		{
			// Only regular files older than seven days are deleted; 7*24*3600 is 604800 as an int,
			// and the final 1000L makes the last multiplication long, giving 604,800,000 ms.
			File file = new File(m_LogBaseDir + path);
			// check modification time
			if (!(file.isFile() && now - file.lastModified() > 7 * 24 * 3600 * 1000L))
				continue;

			System.out.println("Deleting old log file '" + file.getAbsolutePath() + "' from date " + new Date(file.lastModified()));
			if (!file.delete())
			{
				System.err.println("Failed to delete log file '" + file.getAbsolutePath() + "'");
			}
		}
	}

	private static boolean m_ConsoleMinimized;
	private static JFrame m_ConsoleWindow;
	private static JTextPane m_ConsoleTextPane;
	private static StyledDocument m_StyledDoc;
	private static PrintStream m_OldOut;
	private static PrintStream m_OldErr;
	/**
	 * Character count above which the console document is trimmed in plain_write.
	 */
	private static int m_OutputBufferLimit = 100000;
	private static OutputStream m_ConsoleLogStream;
	private static File m_ConsoleOutputFile;

	static PrintStream createOutStream(PrintStream oldOut)
	{
		// The original stream is kept so output still reaches it; the saved err stream also
		// receives errors from inserting into the document.
		m_OldOut = oldOut;
		return new PrintStream(new RedirectingStream(m_OldOut, false));
	}

	static PrintStream createErrStream(PrintStream oldErr)
	{
		m_OldErr = oldErr;
		return new PrintStream(new RedirectingStream(m_OldErr, true));
	}

	public static void enableJavaConsoleLogToFile(boolean on)
	{
		if (m_LogBaseDir == null)
			return;

		// Opening is skipped when a log stream already exists and closing when none exists, so
		// repeated calls with the same flag do nothing.
		if (on && m_ConsoleLogStream == null)
		{
			try
			{
				try
				{
					new File(m_LogBaseDir).mkdirs();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				// The quoted parts are literal text, so the name is java-console- followed by
				// year, month, day, hour, minute and second joined by dots and a dash, ending in
				// .txt.
				String filename = new SimpleDateFormat("'java-console-'yyyy'.'MM'.'dd'-'HH'.'mm'.'ss'.txt'").format(new Date(System.currentTimeMillis()));
				m_ConsoleOutputFile = new File(m_LogBaseDir + filename);
				m_ConsoleLogStream = new FileOutputStream(m_ConsoleOutputFile);
				// With output redirected, this message already goes into the new file.
				System.out.println("Start logging Java console output to file '" + m_ConsoleOutputFile.getAbsolutePath() + "'");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		else if (!on && m_ConsoleLogStream != null)
		{
			// Printed before closing so this last message still reaches the file.
			System.out.println("Stop logging Java console output to file '" + m_ConsoleOutputFile.getAbsolutePath() + "'");
			try
			{
				m_ConsoleLogStream.close();
			}
			catch(Exception e)
			{
				// ignore
			}
			m_ConsoleLogStream = null;
		}
	}

	public static void openConsole(boolean toggle)
	{
		openConsole(toggle, false, false);
	}

	/**
	 * Centers horizontally and places the window a third of the way down; on a 1920x1080 screen a
	 * 660x540 window gets x=630 and y=180.
	 */
	public static void centerWindow(Window w) {
		Dimension td;
		Rectangle r;
		Dimension rd;
		td = w.getToolkit().getScreenSize();
		r = new Rectangle(0, 0, td.width, td.height);
		rd = w.getSize();
		w.setBounds( (r.width - rd.width) / 2 + r.x,
				 (r.height - rd.height) / 3 + r.y,
				 rd.width, rd.height);
	}

	// hook System.out/System.err
	static void redirectStdOutputStreamsToConsole()
	{
		PrintStream out = createOutStream(System.out);
		PrintStream err = createErrStream(System.err);
		System.setOut(out);
		System.setErr(err);
	}

	/**
	 * toggle shows a hidden window; otherwise minimalize shows it when hidden or iconified and
	 * hides it when visible, and show brings it to the front. A call with all flags false, as from
	 * plain_write, only makes sure the window exists.
	 */
	public static void openConsole(boolean toggle, boolean show, boolean minimalize)
	{
		if (m_ConsoleWindow == null)
		{
			m_ConsoleWindow = new JFrame("Java Console");
			JMenuBar bar = new DebugMenu().createDebugMenuBar();
			m_ConsoleWindow.setJMenuBar(bar);
			m_ConsoleWindow.addWindowStateListener( new WindowStateListener() {
				public void windowStateChanged(WindowEvent e){
					// Kept so openConsole can re-show an iconified window instead of hiding it.
					m_ConsoleMinimized = (e.getNewState() == JFrame.ICONIFIED);
				}
			});
			m_ConsoleWindow.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
			// The black fill is painted first, and the pane is made non-opaque with a transparent
			// background so the default background does not cover it.
			m_ConsoleTextPane = new JTextPane() {
				@Override
				protected void paintComponent(Graphics g)
				{
					g.setColor(Color.BLACK);
					g.fillRect(0, 0, getWidth(), getHeight());
					super.paintComponent(g);
				}
			};
			m_ConsoleTextPane.setOpaque(false);
			m_ConsoleTextPane.setBackground(new Color(0, 0, 0, 0));

			// add CMD+A and CMD+C Mac shortcuts
			for (Action action : new JTextPane().getActions())
			{
				// The action name doubles as the input map key that links the keystroke to the
				// action.
				if (action.getValue(Action.NAME).equals("select-all"))
				{
					String k = "meta A";
					KeyStroke keyStroke = KeyStroke.getKeyStroke(k);

					m_ConsoleTextPane.getInputMap().put(keyStroke, k);
					m_ConsoleTextPane.getActionMap().put(k, action);
				}
				if (action.getValue(Action.NAME).equals("copy-to-clipboard"))
				{
					String k = "meta C";
					KeyStroke keyStroke = KeyStroke.getKeyStroke(k);

					m_ConsoleTextPane.getInputMap().put(keyStroke, k);
					m_ConsoleTextPane.getActionMap().put(k, action);
				}
			}

			m_ConsoleTextPane.setBorder(BorderFactory.createLineBorder(Color.black, 2));
			m_StyledDoc = m_ConsoleTextPane.getStyledDocument();
			m_ConsoleTextPane.setPreferredSize(new Dimension(644, 488));
			m_ConsoleWindow.add(new JScrollPane(m_ConsoleTextPane));
			m_ConsoleWindow.pack();
			centerWindow(m_ConsoleWindow);
		}
		if (toggle && !m_ConsoleWindow.isVisible())
		{
			m_ConsoleWindow.setVisible(true);
		}
		else if (minimalize)
		{
			m_ConsoleWindow.setVisible(m_ConsoleMinimized || !m_ConsoleWindow.isVisible());
		}

		if (show)
			m_ConsoleWindow.toFront();
	}

	/**
	 * Line-buffering stream behind System.out or System.err: write splits input at each newline,
	 * buffers partial lines and passes only complete lines to plain_write.
	 */
	private static class RedirectingStream extends OutputStream
	{
		private DateTimeFormatter m_TimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss.SSS ");
		private Style m_Style;
		private boolean m_IsErrStream;
		private OutputStream m_OldOutStream;
		private boolean m_StartWithTime = true;
		private byte m_Buffer[] = new byte[0];
		private int m_BufferedLen = 0;

		RedirectingStream(OutputStream oldOutStream, boolean isErrStream)
		{
			m_IsErrStream = isErrStream;
			m_OldOutStream = oldOutStream;
		}

		private void createStyle()
		{
			if (m_Style == null)
			{
				// Created on first output, after openConsole has created the document; err text is
				// red and out text green.
				m_Style = m_StyledDoc.addStyle("StyleName", null);
	 			StyleConstants.setFontFamily(m_Style, "Monospaced");
 				StyleConstants.setFontSize(m_Style, 14);
	 			StyleConstants.setBackground(m_Style, Color.black);
	 			StyleConstants.setForeground(m_Style, m_IsErrStream? Color.red: Color.green);
		    }
		}

		private void buffer(byte[] b, int off, int len)
		{
			// ensure size
			if (m_BufferedLen + len > m_Buffer.length)
			{
				// Grows to the needed size plus 100 spare bytes; for example 10 buffered bytes
				// plus 200 new ones give a 310-byte array.
				byte[] newbuffer = new byte[m_BufferedLen + len + 100];
				System.arraycopy(m_Buffer, 0, newbuffer, 0, m_Buffer.length);
				m_Buffer = newbuffer;
			}
			System.arraycopy(b, off, m_Buffer, m_BufferedLen, len);
			m_BufferedLen += len;
		}

		private void outputbuffer() throws IOException
		{
			// Each line gets a one-byte marker, '#' for err or a space for out, then the time as
			// HH:mm:ss.SSS plus a space, as in "#12:03:04.567 " before an error line.
			String prefix = ZonedDateTime.now().format(m_TimeFormatter);
			if (m_IsErrStream)
				plain_write("#".getBytes(), 0, 1);
			else
				plain_write(" ".getBytes(), 0, 1);

			plain_write(prefix.getBytes(), 0, prefix.length());
			plain_write(m_Buffer, 0, m_BufferedLen);

			// empty buffer
			if (m_Buffer.length > 1024)
				m_Buffer = new byte[1024];
			// A buffer grown past 1024 bytes by a long line has just been replaced; for smaller
			// ones resetting the length alone empties them.
			m_BufferedLen = 0;
		}

		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte)b });
		}

		@Override
		public void write(byte[] b) throws IOException {
			write(b, 0, b.length);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {

			// check if there is '\n', if yes then output buffer and repeat
			for(int i=0; i<len; i++)
			{
				// Text after the last newline stays buffered, so a line appears only once its
				// newline arrives; writing "ab\ncd" outputs "ab\n" and keeps "cd" for the next
				// call.
				if (b[off + i] == '\n')
				{
					// on newline we flush buffer and start from character after newline
					buffer(b, off, i + 1);
					outputbuffer();

					// repeat adding and flushing between newlines
					write(b, off + i + 1, len - i - 1);
					return;
				}
			}

			buffer(b, off, len);
		}

		private void plain_write(byte[] b, int off, int len) throws IOException
		{
			// Each chunk goes first to the log file when one is open, then to the original stream,
			// then to the console document.
			if (m_ConsoleLogStream != null)
				m_ConsoleLogStream.write(b, off, len);

			m_OldOutStream.write(b, off, len);

			try
			{
				// Makes sure the window and its document exist before inserting.
				openConsole(false);
				createStyle();
				m_StyledDoc.insertString(m_StyledDoc.getLength(), new String(b, off, len), m_Style);
				// Past 100,000 characters the first 10,000 are removed, so the document stays near
				// the limit.
				if (m_StyledDoc.getLength() > m_OutputBufferLimit)
					m_StyledDoc.remove(0, m_OutputBufferLimit / 10);
			}
			catch (BadLocationException e)
			{
				e.printStackTrace(m_OldErr);
			}
		}
	}
}
