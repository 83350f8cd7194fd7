package toad4;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

/**
 * ToadComm over the board's serial (USB CDC) port, named as jSerialComm lists it, e.g. ttyACM0.
 */
public class ToadCommSerial implements ToadComm
{
	private static final int TIMEOUT = 500;   // ms, for each receive

	/**
	 * volatile, so a port opened or closed on one thread is seen by isConnected on another.
	 */
	private volatile SerialPort m_Port;
	private InputStream  m_In;
	private OutputStream m_Out;

	@Override
	public boolean isConnected()
	{
		return m_Port != null;
	}

	@Override
	public void openConnection(String portName) throws DeviceBusyException, AccessDeniedException,
			DeviceNotFound, IOException
	{
		// Reopening first releases any port still held.
		closeConnection();
		SerialPort port;
		try
		{
			port = SerialPort.getCommPort(portName);
		}
		catch (SerialPortInvalidPortException e)
		{
			throw new DeviceNotFound("No port " + portName);
		}
		if (!port.openPort())
			throw new DeviceBusyException("Port " + portName + " in use");
		// 115200 baud, 8N1. Semi-blocking reads return as soon as any byte is there, or 0 after
		// TIMEOUT.
		if (!port.setComPortParameters(115200, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY)
				|| !port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, TIMEOUT, 0))
		{
			port.closePort();
			throw new IOException("Cannot set up port " + portName);
		}
		// a receive that times out returns 0 instead of throwing
		m_In  = port.getInputStreamWithSuppressedTimeoutExceptions();
		m_Out = port.getOutputStream();
		// Set last, so isConnected is only true once both streams are ready.
		m_Port = port;
	}

	@Override
	public void closeConnection()
	{
		if (m_Port != null)
		{
			m_Port.closePort();
			m_Port = null;
		}
	}

	@Override
	public void write(byte[] buffer, int len) throws Exception
	{
		m_Out.write(buffer, 0, len);
		m_Out.flush();
	}

	/**
	 * The header byte gives the length of the whole frame; no more than len bytes are read.
	 */
	@Override
	public int read(byte[] buffer, int len) throws Exception
	{
		receive(buffer, 0, 1);
		// The header gives the frame length, capped at len to stay inside buffer: 0x87 reads 6
		// more bytes. A header of 0x80 reads nothing more and returns 0.
		int count = Math.min(buffer[0] & 0x7f, len);
		receive(buffer, 1, count - 1);
		return count;
	}

	private void receive(byte[] buffer, int offset, int len) throws Exception
	{
		while (len > 0)
		{
			int n = m_In.read(buffer, offset, len);
			// With timeout exceptions suppressed, 0 is how a timeout shows.
			if (n <= 0)
				throw new TimeoutException("No response on " + m_Port.getSystemPortName());
			offset += n;
			len    -= n;
		}
	}

	@Override
	public void flush() throws Exception
	{
		// skip may skip fewer bytes than asked, so this repeats until nothing is left.
		while (m_In.available() > 0)
			m_In.skip(m_In.available());
	}
}
