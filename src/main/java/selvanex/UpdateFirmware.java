/*
 * Programs a device's flash from a MemoryImage using the Uploader HID commands. It first probes
 * for bootloader mode; if the device is not in it, the code resets it and reopens it, allowing up
 * to ten resets. It then erases, writes and reads back the range from start_address up to
 * end_addres before resetting the target. Every step is reported through Callback.progress. main
 * loads an Intel HEX file named by the first argument, with fill 0xFF and checksum errors ignored.
 */
package selvanex;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class UpdateFirmware {

	public interface Callback {
		public void progress(String info, int progress);
	}

	public boolean updateFirmware(short VID, short PID, MemoryImage image, int start_address, int end_addres, Callback cb) throws Exception {
		// Device address i maps to index i - progrom_address in this copy, so the programmed range
		// has to lie inside the image's written span.
		byte[] progrom = image.getBytes();
		int progrom_address = image.getFirstAddress();
		Uploader uploader;
		uploader = new Uploader(VID, PID);
		cb.progress(String.format("Device found (VID=%04X PID=%04X)", VID & 0xFFFF, PID & 0xFFFF), 0);
		Thread.sleep(500);
		boolean inBootloader = false;
		int resets = 0;
		while (!inBootloader) {
			byte[] cmdbuf = new byte[64];
			cmdbuf[0] = (byte) 0xFE;
			cmdbuf[1] = 0x01;
			// Echo matching is off because the probe checks the whole reply below.
			byte[] buf = uploader.executeCommand(cmdbuf, false);
			boolean inBootloaderMode = true;
			for (int i = 2; i < 64; i++)
				inBootloaderMode = inBootloaderMode && buf[i] == 0;
			// Only an exact echo of FE 01 with the remaining 62 bytes zero counts as bootloader
			// mode; 0xFE is cast to byte to compare as a signed byte.
			inBootloaderMode = inBootloaderMode && buf[0] == (byte) 0xFE && buf[1] == 0x01;
			inBootloader = inBootloaderMode;
			if (!inBootloader) {
				cb.progress(String.format("Not in bootloader mode, reseting the device"), 0);
				Thread.sleep(2000);
				if (resets >= 10) {
					cb.progress(String.format("Failed to re-open device, giving up after %d retries", resets), 0);
					return false;
				} else
					resets++;
				uploader.resetToBootloader();
				Thread.sleep(1000);
				try {
					uploader.close();
				} catch (Exception ex) {
					System.out.println("closing device failed, which was kind of expected cause the device was reset...");
				}
				uploader = null;
				cb.progress(String.format("Trying again"), 0);
				// Retries every second until the device reappears. The Uploader constructor throws
				// FileNotFoundException while no matching device is present.
				while (uploader == null) {
					try {
						Thread.sleep(1000);
						uploader = new Uploader(VID, PID);
					} catch (FileNotFoundException ex) {
						cb.progress(String.format("Failed to re-open device"), 0);
					}
				}
			}
		}
		/*
		 * Erase the range in chunks of at most 256 pages of 64 bytes
		 */
		for (int address = start_address; address < end_addres;) {
			// Counts the 64-byte pages left, capped at 256. For 0x800..0x7FC0 that is 479 pages,
			// erased as 256 and then 223.
			int len = (end_addres - address) / 64;
			if (len > 256)
				len = 256;
			cb.progress(String.format("Erasing 0x%04X", address), 0);
			uploader.eraseFlash(address, len);
			address += len * 64;
		}
		/*
		 * Write progrom
		 */
		for (int i = start_address; i < end_addres; i += 32) {
			boolean empty = true;
			for (int k = 0; k < 32; k++) {
				// A block of 32 bytes that are all 0xFF (-1 as a signed byte) is skipped. This
				// matches the fill main passes to readIntelHex, and the verify pass skips the same
				// blocks.
				empty = empty && progrom[i + k - progrom_address] == -1;
				if (!empty)
					break;
			}
			if (!empty) {
				cb.progress(String.format("Programming 0x%04X", i), 0);
				uploader.writeFlash(i, progrom, i - progrom_address, 32);
			}
		}

		/*
		 * Verify progrom
		 */
		for (int i = start_address; i < end_addres; i += 32) {
			boolean empty = true;
			for (int k = 0; k < 32; k++) {
				empty = empty && progrom[i + k - progrom_address] == -1;
				if (!empty)
					break;
			}
			if (!empty) {
				byte[] buffer = new byte[32];
				cb.progress(String.format("Verifying 0x%04X", i), 0);
				// The first byte that differs from the image stops the update with false.
				uploader.readFlash(i, buffer, 0, 32);
				for (int k = 0; k < 32; k++)
					if (buffer[k] != progrom[i + k - progrom_address]) {
						cb.progress(String.format("Failed at %04X, read %02X != prog %02X\n", i + k, buffer[k] & 0xFF, progrom[i + k - progrom_address] & 0xFF),
								0);
						return false;
					}
			}
		}

		cb.progress(String.format("Resetting device"), 0);
		// The reset is sent without waiting for a reply.
		uploader.resetTarget();
		try {
			uploader.close();
		} catch (IllegalStateException ex) {
			System.out.println("closing device failed.");
		}
		Thread.sleep(500);
		cb.progress(String.format("Firmware updated succesfully"), 0);
		return true;
	}

	public static void main(String[] args) {
		try {
			MemoryImage mi = new MemoryImage();
			mi.readIntelHex(new FileInputStream(args[0]), (byte) 0xFF, true);
			UpdateFirmware uf = new UpdateFirmware();
			final String[] prefix = new String[1];
			prefix[0] = "x";
			uf.updateFirmware((short) 0x1D50, (short) 0x6060, mi, 0x800, 0x7FC0, new Callback() {
				@Override
				public void progress(String info, int delta) {
					prefix[0] = info.substring(0, 5);
					System.out.println(info);
				}
			});

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
