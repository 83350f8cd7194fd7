/*
 * Records raw controller traffic to timestamped binary files. Writing a message opens a new file
 * on demand while logging is enabled, and responses are appended only once a message has been
 * logged. Disabling logging closes the file, so the next message starts a fresh one. cleanupLogDir
 * deletes files older than a week.
 */
package obladex;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ToadCommLogger
{
	private String m_LogBaseDir;
	private FileOutputStream m_DebugOutStream;
	private File m_DebugOutFile;
	private boolean m_MessageSent;
	private boolean m_LoggingEnabled;
	
	public ToadCommLogger(String logDir)
	{
		m_LogBaseDir = logDir;
	}

	public void enableToadCommLogging(boolean enabled)
	{
		m_LoggingEnabled = enabled;
		if(!m_LoggingEnabled)
			stopLogging();
	}
	
	public void cleanupLogDir()
	{
		if(m_LogBaseDir == null)
			return;

		// Names are joined to m_LogBaseDir by plain concatenation, so it must end with a path
		// separator.
		String[] files = new File(m_LogBaseDir).list();
		if(files == null)
			return;
		
		long now = System.currentTimeMillis();
		for(String file : files)
		{
			File f = new File(m_LogBaseDir + file);
			// 1000*60*60*24*7 is 604,800,000 ms, which still fits in an int.
			if(f.isFile() && now - f.lastModified() > 1000 * 60 * 60 * 24 * 7)
			{
				System.out.println("Deleting old log file '" + f.getAbsolutePath() + "' from date " + new Date(f.lastModified()));
				if(!f.delete())
					System.err.println("Failed to delete log file '" + f.getAbsolutePath() + "'");
			}
		}
	}

	synchronized public void startLogging()
	{
		if(!m_LoggingEnabled)
			return;		
		if(m_LogBaseDir == null)
			return;
		
		if(m_DebugOutStream == null)
		{
			try
			{
				try
				{
					// make sure log dir exists
					new File(m_LogBaseDir).mkdirs();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				// The name carries the local time down to the second, in the form
				// debuglog-yyyy.MM.dd-HH.mm.ss.bin.
				String fileName = new SimpleDateFormat("'debuglog-'yyyy'.'MM'.'dd'-'HH'.'mm'.'ss'.bin'").format(new Date(System.currentTimeMillis()));
				m_DebugOutFile = new File(m_LogBaseDir + fileName);
				System.out.println("opening debug log: " + m_DebugOutFile.getAbsolutePath());
				
				m_MessageSent = false;
				m_DebugOutStream = new FileOutputStream(m_DebugOutFile);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}			
	}
	
	synchronized public void stopLogging()
	{
		try
		{
			if(m_DebugOutStream != null)
			{
				System.out.println("closing debug log: " + m_DebugOutFile.getAbsolutePath());
				m_DebugOutStream.close();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Clearing in finally lets the next message open a new file even when close failed.
			m_DebugOutStream = null;
		}
	}

	/**
	 * Called only from the synchronized methods, so it takes no lock of its own.
	 */
	private void logData(byte[] data)
	{
		if(m_LoggingEnabled && m_DebugOutStream == null)
		{
			startLogging();
		}
		
		if(m_DebugOutStream != null)
		{
			try
			{
				if(m_DebugOutStream != null && data != null)
				{
					m_DebugOutStream.write(data);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	synchronized public void logMessage(byte[] bytes, byte[] payload)
	{
		// write timestamp big-endian at offset 8
		{
			long now = System.currentTimeMillis();				
			// bytes must be at least 16 long; its bytes 8 to 15 are overwritten in the caller's
			// array with the current epoch milliseconds, most significant byte first.
			bytes[8]  = (byte) (now >>> 56);
			bytes[9]  = (byte) (now >>> 48);
			bytes[10] = (byte) (now >>> 40);
			bytes[11] = (byte) (now >>> 32);
			bytes[12] = (byte) (now >>> 24);
			bytes[13] = (byte) (now >>> 16);
			bytes[14] = (byte) (now >>> 8);
			bytes[15] = (byte) (now >>> 0);
		}
		
		logData(bytes);
		logData(payload);
		m_MessageSent = true;				
	}

	synchronized public void logResponse(byte[] resp)
	{
		// Responses are dropped until a message has been logged; the flag is cleared each time a
		// new file is opened.
		if(m_MessageSent)
		{
			logData(resp);
		}		
	}
}
