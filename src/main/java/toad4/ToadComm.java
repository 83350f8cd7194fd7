package toad4;

import java.io.IOException;

/**
 * Link to a TOAD4 board: a command frame is written, one framed response is read back.
 */
public interface ToadComm
{
	class DeviceBusyException extends Exception
	{
		public DeviceBusyException(String message) { super(message); }
	}

	class AccessDeniedException extends Exception
	{
		public AccessDeniedException(String message) { super(message); }
	}

	class DeviceNotFound extends Exception
	{
		public DeviceNotFound(String message) { super(message); }
	}

	class TimeoutException extends Exception
	{
		public TimeoutException(String message) { super(message); }
	}

	boolean isConnected();

	/**
	 * Opens the named port for the following write, read and flush calls.
	 */
	void openConnection(String port) throws DeviceBusyException, AccessDeniedException, DeviceNotFound, IOException;

	void closeConnection();

	/**
	 * Sends the first len bytes of buffer, e.g. CommandFormatter's getBuffer() and getLength()
	 * after pack().
	 */
	void write(byte[] buffer, int len) throws Exception;

	/**
	 * Reads one response frame, at most len bytes, into buffer and returns the number of bytes read.
	 */
	int read(byte[] buffer, int len) throws Exception;

	/**
	 * Drops whatever the board has sent and was not read.
	 */
	void flush() throws Exception;
}
