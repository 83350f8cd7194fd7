package toad4;

import java.nio.charset.StandardCharsets;

/**
 * Reads a response frame of the TOAD4 board: a header byte 0x80|(frame length, header and
 * checksum included), the payload and a checksum byte, 0x55 plus the sum of the payload bytes.
 */
public class ResponseParser
{
	public static class ChecksumErrorException extends Exception
	{
		public ChecksumErrorException(String message) { super(message); }
	}

	private byte[] m_Buffer = new byte[128];
	private int    m_Index  = 1;

	public byte[] getBuffer() { return m_Buffer; }

	/**
	 * Checks the count bytes received into getBuffer() and starts parsing after the header. A
	 * count of 0 is an empty reply and is not checked.
	 */
	public void reset(int count) throws ChecksumErrorException
	{
		m_Index = 1;
		if (count == 0)
			return;
		// The top bit marks a frame header; the low seven bits must equal the bytes received, e.g.
		// 0x87 for the 7-byte reply to GET_POS.
		if ((m_Buffer[0] & 0x80) == 0 || (m_Buffer[0] & 0x7f) != count)
			throw new ChecksumErrorException("Bad response length " + count);
		byte checksum = (byte) 0x55;
		// The checksum covers the payload only, bytes 1 to count - 2.
		for (int i = 1; i < count - 1; i++)
			checksum += m_Buffer[i];
		if (m_Buffer[count - 1] != checksum)
			throw new ChecksumErrorException("Bad response checksum");
	}

	public int parseErrCode()  { return parseByte(); }

	/**
	 * Masking gives 0..255 instead of a negative byte.
	 */
	public int parseByte()     { return m_Buffer[m_Index++] & 0xff; }

	public int parseQuadByte()
	{
		int value = 0;
		// Big-endian; a top byte of 0x80 or more makes the result negative.
		for (int i = 0; i < 4; i++)
			value = (value << 8) | parseByte();
		return value;
	}

	/**
	 * A 16 byte field, the text ends at the first zero.
	 */
	public String parseString()
	{
		// Always consumes all 16 bytes, however short the text.
		String s = new String(m_Buffer, m_Index, 16, StandardCharsets.US_ASCII);
		m_Index += 16;
		int end = s.indexOf(0);
		return end < 0 ? s : s.substring(0, end);
	}
}
