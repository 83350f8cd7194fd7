/*
 * Keeps a sparse byte image of device memory in a growable array. It tracks which bytes were
 * marked empty, the lowest and highest address written through setByte, and a start address taken
 * from a HEX start record. readIntelHex fills the image through setByte, and getBytes copies
 * ranges back out. The writeIntelHex methods emit data, extended-linear-address and end-of-file
 * records, and writeIntelHexRecord formats and checksums each line. The fill byte set by markEmpty
 * or readIntelHex is what growImage puts into new space, so it must be set before data arrives.
 */
package selvanex;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

public class MemoryImage {
	/**
	 * The arrays grow 64 KiB at a time. Writing address 0x300000 takes 49 steps and leaves them
	 * 0x310000 bytes long.
	 */
	private static final int GROWSIZE = 65536;
	private byte[] m_Image = new byte[0];
	/**
	 * This array runs parallel to m_Image. It is true only where markEmpty was called with
	 * empty=true, and slots added by growImage start false.
	 */
	private boolean[] m_Empty = new boolean[0];
	private byte m_Fill;
	private int m_StartAddress = -1;
	private int m_LastAddress = 0;
	/**
	 * Starts at Integer.MAX_VALUE while m_LastAddress starts at 0, so the first setByte moves both
	 * to its address.
	 */
	private int m_FirstAddress = Integer.MAX_VALUE;

	public byte[] getBytes() {
		// Copies the span from the lowest to the highest written address. Unwritten bytes inside
		// that span hold whatever growImage or markEmpty left there.
		return getBytes(getFirstAddress(), getSize());
	}

	public byte[] getBytes(int addr, int length) {
		if (addr < 0)
			throw new IllegalArgumentException("address out of range");
		if ((addr + length) > m_Image.length)
			throw new IllegalArgumentException("address+length out of range");
		byte[] buf = new byte[length];
		System.arraycopy(m_Image, addr, buf, 0, length);
		return buf;
	}

	public void markEmpty(int address, int len, boolean empty, byte fill) {
		// The fill byte also becomes the value for later growth. First and last addresses are not
		// changed here.
		m_Fill = fill;
		for (int i = 0; i < len; i++) {
			int a = address + i;
			while ((a >= m_Image.length))
				growImage();
			m_Image[a] = fill;
			if (empty)
				m_Empty[a] = true;
			else
				m_Empty[a] = false;
		}
	}

	public boolean isEmpty(int address, int len) {
		for (int i = 0; i < len; i++) {
			int a = address + i;
			// Addresses outside the array count as empty. A byte inside it makes the result false
			// only if it is not marked empty.
			if (a >= 0 && a < m_Image.length && !m_Empty[a])
				return false;
		}
		return true;
	}

	public void setByte(int address, byte v) {
		while (address >= m_Image.length)
			growImage();
		if (address < m_FirstAddress)
			m_FirstAddress = address;
		if (address > m_LastAddress)
			m_LastAddress = address;
		m_Image[address] = v;
		m_Empty[address] = false;
	}

	public void setBytes(int address, byte[] buf, int base, int length) {
		for (int i = 0; i < length; i++)
			setByte(address + i, buf[i + base]);
	}

	public int getStartAddress() {
		return m_StartAddress;
	}

	public int getFirstAddress() {
		return m_FirstAddress;
	}

	public int getSize() {
		// The range is inclusive: first 0x300000 and last 0x3000FF give 256.
		return m_LastAddress - m_FirstAddress + 1;
	}

	private void growImage() {
		byte[] a2 = new byte[m_Image.length + GROWSIZE];
		System.arraycopy(m_Image, 0, a2, 0, m_Image.length);
		// The new tail is preset to the fill byte so that unwritten gaps read as fill.
		for (int i = 0; i < GROWSIZE; i++)
			a2[m_Image.length + i] = m_Fill;
		m_Image = a2;
		boolean[] b2 = new boolean[m_Empty.length + GROWSIZE];
		System.arraycopy(m_Empty, 0, b2, 0, m_Empty.length);
		m_Empty = b2;
	}

	public void writeIntelHexEof(PrintStream out) throws Exception {
		byte record_type = 0x01;
		int length = 0;
		int addr = 0;
		// With length 0, address 0 and type 01, this always prints ":00000001FF".
		byte[] buf = new byte[4];
		buf[0] = (byte) length;
		buf[1] = (byte) (addr >> 8 & 0xFF);
		buf[2] = (byte) (addr & 0xFF);
		buf[3] = record_type;
		writeIntelHexRecord(out, buf);
	}

	public void writeIntelHexExtendedLinearAddress(PrintStream out, int start_addr) throws Exception {
		byte record_type = 0x04;
		int length = 2;
		int addr = 0;
		byte[] buf = new byte[4 + length];
		buf[0] = (byte) length;
		buf[1] = (byte) (addr >> 8 & 0xFF);
		buf[2] = (byte) (addr & 0xFF);
		buf[3] = record_type;
		// Only the upper 16 bits of start_addr are sent. For 0x300000 the data bytes are 00 30,
		// giving ":020000040030CA".
		buf[4] = (byte) (start_addr >> 24 & 0xFF);
		buf[5] = (byte) (start_addr >> 16 & 0xFF);
		writeIntelHexRecord(out, buf);
	}

	public void writeIntelHex(PrintStream out, int address, int length, int record_length) throws Exception {
		int cnt = 0;
		// Splits the range into records of at most record_length bytes, so 0x28 bytes at 16 per
		// record give 16, 16 and 8. Only the low 16 address bits go into each record, so any upper
		// bits need a preceding extended-linear-address record.
		while (cnt < length) {
			int l = length - cnt;
			if (l > record_length)
				l = record_length;
			int a = address + cnt;
			byte[] buf = new byte[4 + l];
			byte record_type = 0x00;
			buf[0] = (byte) l;
			buf[1] = (byte) ((a) >> 8 & 0xFF);
			buf[2] = (byte) ((a) & 0xFF);
			buf[3] = record_type;
			byte[] data = getBytes(a, l);
			for (int i = 0; i < l; i++)
				buf[i + 4] = data[i];
			writeIntelHexRecord(out, buf);
			cnt += l;
		}
	}

	private void writeIntelHexRecord(PrintStream out, byte[] data) throws Exception {
		out.printf(":");
		byte sum = 0;
		for (int i = 0; i < data.length; i++) {
			out.printf("%02X", data[i] & 0xFF);
			sum += data[i];
		}
		// The checksum is the two's complement of the byte sum, so all record bytes plus the
		// checksum add to zero modulo 256.
		out.printf("%02X\n", -sum & 0xFF);
	}

	public void readIntelHex(InputStream in, byte fill, boolean ignoreCSUM) throws Exception {
		m_Fill = fill;
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));

		String line;
		int line_no = 0;
		int base_address = 0;

		while ((line = reader.readLine()) != null) {
			line_no++;
			try {
				if (!line.startsWith(":"))
					throw new IllegalArgumentException(String.format("missing ':' marker on line %d", line_no));
				int reclen = Integer.parseInt(line.substring(1, 3), 16);
				int offset = Integer.parseInt(line.substring(3, 7), 16);
				int record_type = Integer.parseInt(line.substring(7, 9), 16);
				// The checksum field follows the 4 header bytes and reclen data bytes, at hex
				// position 9+2*reclen.
				int checksum = Integer.parseInt(line.substring(9 + reclen * 2, 9 + reclen * 2 + 2), 16);
				int sum = 0;
				for (int i = 0; i < 4 + reclen; i++) {
					int v = Integer.parseInt(line.substring(1 + i * 2, 1 + i * 2 + 2), 16);
					sum += v;
				}
				// This is the two's complement negation of the low byte: a sum of 0x36 becomes
				// 0xC9+1 = 0xCA.
				sum = (((sum ^ 0xff) & 0xff) + 1) & 0xff;
				if (sum != checksum) {
					if (!ignoreCSUM) {
						throw new IllegalArgumentException(String.format("checksum error on line %d", line_no));
					}
				}
				int asize = (reclen);
				switch (record_type) {
				case 0x00:
					for (int i = 0; i < asize; i++) {
						byte vd = (byte) Integer.parseInt(line.substring(9 + i * 2, 9 + i * 2 + 2), 16);
						int v = i + offset + base_address;
						// A data byte at a negative absolute address is rejected as out of range.
						if (v >= 0x00000000)
							setByte(v, vd);
						else
							throw new IllegalArgumentException(String.format("address out of range on line %d", line_no));
					}
					break;
				case 0x01:
					// An end-of-file record stops reading, and any later lines are ignored.
					return;
				case 0x02:
					// A segment base is shifted left 4 bits, so 1000 gives 0x10000 as the offset
					// added to later data records.
					base_address = Integer.parseInt(line.substring(9, 13), 16) << 4;
					break;
				case 0x04:
					// An extended linear base supplies the upper 16 bits, so 0030 gives 0x300000.
					base_address = Integer.parseInt(line.substring(9, 13), 16) << 16;
					break;
				case 0x03:
				case 0x05:
					// start address is a 4-byte field
					m_StartAddress = Integer.parseUnsignedInt(line.substring(9, 17), 16);
					break;
				default:
					throw new IllegalArgumentException(String.format("unsupported record type %02X on line %d", record_type, line_no));
				}
			} catch (NumberFormatException ex) {
				throw new IllegalArgumentException(String.format("bad format on line %d", line_no));
			} catch (IndexOutOfBoundsException ex) {
				ex.printStackTrace();
				throw new IllegalArgumentException(String.format("too short line %d", line_no));
			}
		}
	}

	/**
	 * Stores bytes 0..255 at 0x300000, then prints two extended-address records, the first 16 data
	 * bytes and an end-of-file record.
	 */
	public static void main(String...args) {
		try {
			MemoryImage mi = new MemoryImage();
			byte[] buf = new byte[256];
			for (int i = 0; i < 256; i++)
				buf[i] = (byte) (i);
			mi.setBytes(0x300000, buf, 0, 256);
			PrintStream out = System.out;
			mi.writeIntelHexExtendedLinearAddress(out, 0x300000);
			mi.writeIntelHexExtendedLinearAddress(out, 0xFFFF0000);
			mi.writeIntelHex(out, 0x300000, 0x10, 16);
			mi.writeIntelHexEof(out);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
