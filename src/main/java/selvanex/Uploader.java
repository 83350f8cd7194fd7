/*
 * Talks to a HID bootloader in 64-byte reports. Each command carries an id, a rolling echo byte, a
 * little-endian 16-bit address in bytes 2-3, a length in byte 5 and data from byte 6. Replies from
 * the library's listener pass through a SynchronousQueue to executeCommand, which resends the
 * command until a suitable reply arrives. The flash, ID and EEPROM operations check their
 * arguments with ensure before sending; both reset commands send without waiting.
 */
package selvanex;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import io.github.jna4usb.purejavahidapi.HidDevice;
import io.github.jna4usb.purejavahidapi.HidDeviceInfo;
import io.github.jna4usb.purejavahidapi.InputReportListener;
import io.github.jna4usb.purejavahidapi.PureJavaHidApi;

public class Uploader {
	private static final boolean DEBUG = false;

	private static final int EEPROM_PAGE_LENGTH = 8;
	private static final int FLASH_PAGE_LENGTH = 32;
	private static final int ID_PAGE_LENGTH = 8;

	/**
	 * Opens the first enumerated device whose vendor and product ids both match, or returns null.
	 */
	public HidDevice openDevice(short vid, short pid) throws IOException {
		HidDevice hidDevice = null;
		List<HidDeviceInfo> devList = null;

		devList = PureJavaHidApi.enumerateDevices();

		for (HidDeviceInfo devInfo : devList) {
			if (devInfo.getVendorId() == vid && devInfo.getProductId() == pid) {
				hidDevice = PureJavaHidApi.openDevice(devInfo);
				return hidDevice;
			}
		}
		return null;
	}

	private HidDevice m_Device;
	/**
	 * The echo byte is incremented before every command and wraps within the byte range. Replies
	 * are matched against it in byte 1.
	 */
	private byte m_EchoId = 0x37;
	private String m_ProductString;

	private SynchronousQueue<byte[]> m_InputReport = new SynchronousQueue<byte[]>();

	public Uploader(short vid, short pid) throws IOException {
		m_Device = openDevice(vid, pid);
		if (m_Device == null) {
			throw new FileNotFoundException();
		}
		m_Device.setInputReportListener(new InputReportListener() {
			@Override
			public void onInputReport(HidDevice source, byte reportID, byte[] reportData, int reportLength) {
				// The listener copies the report before handing it over. SynchronousQueue.put
				// blocks until executeCommand polls, so the listener waits for a consumer.
				byte[] copy = new byte[reportData.length];
				System.arraycopy(reportData, 0, copy, 0, reportData.length);
				try {
					m_InputReport.put(copy);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public byte[] newCommand(byte id) {
		byte[] cmd = new byte[64];
		cmd[0] = id;
		cmd[1] = ++m_EchoId;
		return cmd;
	}

	public void resetToBootloader() throws Exception {
		byte[] cmd = newCommand((byte) 0x00); // RESET_TO_BOOTLOADER
		// The id and echo from newCommand are overwritten by four fixed bytes, but the echo
		// counter has still advanced.
		cmd[0] = (byte) 0xFE;
		cmd[1] = (byte) 0xED;
		cmd[2] = (byte) 0xC0;
		cmd[3] = (byte) 0xDE;
		m_Device.setOutputReport((byte) 0x00, cmd, cmd.length);
	}

	public byte[] executeCommand(byte cmd[]) throws Exception {
		return executeCommand(cmd, true);
	}

	public byte[] executeCommand(byte cmd[], boolean matchEcho) throws Exception {
		byte[] buf = null;
		// The whole command is resent every 100 ms while no reply arrives. With matchEcho set, a
		// reply carrying another echo byte is dropped and the command is sent again.
		while (buf == null || (matchEcho && buf[1] != cmd[1])) {
			m_Device.setOutputReport((byte) 0x00, cmd, cmd.length);
			try {
				buf = m_InputReport.poll(100, TimeUnit.MILLISECONDS);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		Thread.sleep(2);
		return buf;
	}

	public void readFlash(int address, byte buf[], int offset, int length) throws Exception {
		ensure(address >= 0);
		ensure(address <= 0xFFFF);
		ensure(address % 2 == 0);
		ensure(length >= 0);
		// Flash transfers must start at an even address and move 0, 8, 16, 24 or 32 bytes.
		ensure(length % 8 == 0);
		ensure(length <= FLASH_PAGE_LENGTH);
		ensure(offset >= 0);
		ensure(offset + length <= buf.length);
		byte[] cmd = newCommand((byte) 0x01); // FLASH_READ
		cmd[2] = (byte) (address);
		cmd[3] = (byte) (address >> 8);
		cmd[5] = (byte) length;
		byte[] buffer = executeCommand(cmd);
		for (int i = 0; i < length; i++)
			buf[offset + i] = buffer[i + 6];
	}

	public void writeFlash(int address, byte buf[], int offset, int length) throws Exception {
		ensure(address >= 0);
		ensure(address <= 0xFFFF);
		ensure(address % 2 == 0);
		ensure(length >= 0);
		ensure(length % 8 == 0);
		ensure(length <= FLASH_PAGE_LENGTH);
		ensure(offset >= 0);
		ensure(offset + length <= buf.length);
		{
			byte[] cmd = newCommand((byte) 0x02); // FLASH_WRITE
			cmd[2] = (byte) address;
			cmd[3] = (byte) (address >> 8);
			cmd[5] = (byte) length;
			for (int i = 0; i < length; i++)
				cmd[i + 6] = buf[offset + i];
			executeCommand(cmd);
		}
	}

	public void eraseFlash(int address, int length) throws Exception {
		ensure(address >= 0);
		ensure(address <= 0xFFFF);
		// Erase takes a 64-aligned address and 1 to 256 pages. The value 256 is stored as 0 in the
		// one-byte length field.
		ensure(address % 64 == 0);
		ensure(length > 0);
		ensure(length <= 256);
		byte[] cmd = newCommand((byte) 0x03); // FLASH_ERASE
		cmd[2] = (byte) address;
		cmd[3] = (byte) (address >> 8);
		cmd[5] = (byte) (length);
		executeCommand(cmd);
	}

	public int getFwVersion() throws Exception {
		byte[] cmd = newCommand((byte) 0x04); // GET_FW_VERSION
		byte[] buf = executeCommand(cmd);
		// The version comes from three reply bytes in big-endian order, so 01 02 03 gives
		// 0x010203.
		return ((buf[2] & 0xFF) << 16) + ((buf[3] & 0xFF) << 8) + (buf[4] & 0xFF);
	}

	public void resetTarget() throws Exception {
		byte[] cmd = newCommand((byte) 0x05); // RESET_TARGET
		m_Device.setOutputReport((byte) 0x00, cmd, cmd.length);
	}

	public void readId(byte buf[], int length) throws Exception {
		ensure(length >= 0);
		ensure(length <= ID_PAGE_LENGTH);
		ensure(length <= buf.length);
		byte[] cmd = newCommand((byte) 0x06); // READ_ID
		cmd[5] = (byte) length;
		byte[] buffer = executeCommand(cmd);
		for (int i = 0; i < length; i++)
			buf[i] = buffer[i + 6];
	}

	public void writeId(byte buf[], int length) throws Exception {
		ensure(length >= 0);
		ensure(length <= ID_PAGE_LENGTH);
		ensure(length <= buf.length);
		byte[] cmd = newCommand((byte) 0x07); // WRITE_ID
		cmd[5] = (byte) length;
		for (int i = 0; i < length; i++)
			cmd[i + 6] = buf[i];
		executeCommand(cmd);
	}

	public void readEEPROM(int address, byte buf[], int length) throws Exception {
		ensure(address >= 0);
		// An EEPROM address fits in the single byte 2, so only 0..0xFF is allowed.
		ensure(address <= 0xFF);
		ensure(length >= 0);
		ensure(length <= EEPROM_PAGE_LENGTH);
		ensure(length <= buf.length);
		byte[] cmd = newCommand((byte) 0x08); // EEPROM_READ
		cmd[2] = (byte) address;
		cmd[5] = (byte) length;
		byte[] buffer = executeCommand(cmd);
		for (int i = 0; i < length; i++)
			buf[i] = buffer[i + 6];
	}

	public void writeEEPROM(int address, byte buf[], int length) throws Exception {
		ensure(address >= 0);
		ensure(address <= 0xFF);
		ensure(length >= 0);
		ensure(length <= EEPROM_PAGE_LENGTH);
		ensure(length <= buf.length);
		byte[] cmd = newCommand((byte) 0x09); // EEPROM_WRITE
		cmd[2] = (byte) address;
		cmd[5] = (byte) length;
		for (int i = 0; i < length; i++)
			cmd[i + 6] = buf[i];
		executeCommand(cmd);
	}

	public void close() {
		m_Device.close();
	}

	private void ensure(boolean b) throws IllegalArgumentException {
		// Every argument check in this class fails through this method with the same message.
		if (!b)
			throw new IllegalArgumentException("value out of range");

	}

}
