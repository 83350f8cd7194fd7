/*
 * Checks that updateFirmware fails with FileNotFoundException when no device with the given IDs is
 * present, before it reports any step to its callback.
 */
package selvanex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileNotFoundException;

import org.junit.jupiter.api.Test;

class UpdateFirmwareTest {

	@Test
	void withoutTheDeviceTheUpdateEndsInNotFoundBeforeAnyStep() {
		MemoryImage image = new MemoryImage();
		image.setBytes(0x800, new byte[64], 0, 64);
		StringBuilder steps = new StringBuilder();
		assertThrows(FileNotFoundException.class, () -> new UpdateFirmware().updateFirmware((short) 0x1D50, (short) 0x6060,
				image, 0x800, 0x840, (info, progress) -> steps.append(info)));
		assertEquals("", steps.toString());
	}
}
