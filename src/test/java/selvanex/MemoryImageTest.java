/*
 * Writes and reads Intel HEX through MemoryImage: a round trip at a high address, a record with a
 * wrong checksum read strictly and leniently, and data at address zero.
 */
package selvanex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class MemoryImageTest {

	@Test
	void intelHexWrittenReadsBackToTheSameBytes() throws Exception {
		MemoryImage image = new MemoryImage();
		byte[] data = new byte[40];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7);
		image.setBytes(0x300000, data, 0, data.length);
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(text);
		// Addresses above 0xFFFF need an extended linear address record before the data records,
		// and 16 bytes per record splits the 40 bytes into records of 16, 16 and 8.
		image.writeIntelHexExtendedLinearAddress(out, 0x300000);
		image.writeIntelHex(out, 0x300000, data.length, 16);
		image.writeIntelHexEof(out);
		out.flush();

		MemoryImage back = new MemoryImage();
		// The last argument, false, makes a bad checksum an error.
		back.readIntelHex(new ByteArrayInputStream(text.toByteArray()), (byte) 0xFF, false);
		assertEquals(0x300000, back.getFirstAddress());
		assertEquals(data.length, back.getSize());
		assertArrayEquals(data, back.getBytes());
	}

	@Test
	void badChecksumIsRefusedUnlessIgnored() throws Exception {
		// The first record holds 01 02 03 04 from address 0x10. Its bytes sum to 0x1E, which calls
		// for checksum E2, so E1 fails.
		String hex = ":0400100001020304E1\n:00000001FF\n";
		assertThrows(IllegalArgumentException.class,
				() -> new MemoryImage().readIntelHex(new ByteArrayInputStream(hex.getBytes()), (byte) 0, false));
		MemoryImage lenient = new MemoryImage();
		lenient.readIntelHex(new ByteArrayInputStream(hex.getBytes()), (byte) 0, true);
		// Reading from 0x11 skips the first byte and gives 2, 3, 4.
		assertArrayEquals(new byte[] { 2, 3, 4 }, lenient.getBytes(0x11, 3));
	}

	@Test
	void dataAtAddressZeroIsRead() throws Exception {
		MemoryImage image = new MemoryImage();
		image.readIntelHex(new ByteArrayInputStream(":0100000055AA\n:00000001FF\n".getBytes()), (byte) 0xFF, false);
		// Address 0 must count as data, not as an empty image.
		assertEquals(0, image.getFirstAddress());
		assertArrayEquals(new byte[] { 0x55 }, image.getBytes());
	}
}
