/*
 * Talks to one USB HID device, the first found with the fixed vendor and product ids, by writing
 * 64-byte output reports and blocking until an input report with the same one-byte sequence number
 * comes back. tryToOpenDevice must succeed before sendMessage works. It registers a listener, and
 * the HID library then calls handleInputMessage for each incoming report. That handler and
 * sendMessage share the m_InputMessageSema4 monitor and the id and data fields. tryToCloseDevice
 * clears the handle, so the next open enumerates again.
 */
package brivatro;

import com.obladex.plugin.ConnectionState;

import java.io.IOException;
import java.util.List;

import io.github.jna4usb.purejavahidapi.HidDevice;
import io.github.jna4usb.purejavahidapi.HidDeviceInfo;
import io.github.jna4usb.purejavahidapi.PureJavaHidApi;

public class BrivaTroComm implements BrivaTroMotorController.ToadPlusCommInterface {
    private volatile HidDevice m_Device;
    private volatile boolean m_MessageReceived;
    /**
     * Monitor that the report listener notifies and sendMessage waits on; it guards the id and
     * data fields below.
     */
    private volatile Object m_InputMessageSema4 = new Object();
    private volatile byte m_InputMessageId;
    /**
     * Incremented before each send and written into byte 63 of the outgoing report; as a byte it
     * wraps from 127 to -128.
     */
    private volatile byte m_OutputMessageId;
    private volatile byte[] m_InputData;
    
    private static final short VID = 0x1d50;
    private static final short PID = 0x6020;

    /**
     * Returns the first enumerated device whose ids match, or null when none matches; an
     * IOException from opening it goes to the caller.
     */
    private HidDevice openDevice() throws IOException {
        List<HidDeviceInfo> devList = PureJavaHidApi.enumerateDevices();
        for (HidDeviceInfo i : devList) {
            if ((i.getVendorId() == VID) && (i.getProductId() == PID)) {
                return PureJavaHidApi.openDevice(i);
            }
        }
        return null;        
    }

    @Override
    public ConnectionState tryToOpenDevice() {
        System.out.println("OPEN DEVICE");
        // An already open handle is reported as connected without enumerating again.
        if (m_Device != null)
            return ConnectionState.CONNECTED;
        try {
            m_Device = openDevice();
            if (m_Device == null)
                return ConnectionState.DEVICE_NOT_FOUND;
            // The listener runs on the HID library's thread, so reports are handed over only
            // through the shared monitor.
            m_Device.setInputReportListener((device, reportID, data, dataLength) -> {
                this.handleInputMessage(data);
            });
            return ConnectionState.CONNECTED;
        } catch (IOException e) {
            return ConnectionState.DEVICE_NOT_RESPONDING;
        }
    }

    @Override
    public ConnectionState tryToCloseDevice() {
        System.out.println("CLOSE DEVICE");
        try {
            if (m_Device != null)
                m_Device.close();
        } catch(IllegalStateException e) {
        } catch(Exception e) {
            e.printStackTrace();
        }
        m_Device = null;
        return ConnectionState.SHUTDOWN;
    }

    private void handleInputMessage(byte data[]) {
        synchronized(m_InputMessageSema4) {
            m_MessageReceived = true;
            // the last byte of each report carries the message id
            m_InputMessageId = data[63];
            // Copies the first 64 bytes into a fresh array, so the report must be at least 64
            // bytes long.
            m_InputData = new byte[64];
            System.arraycopy(data, 0, m_InputData, 0, m_InputData.length);
            m_InputMessageSema4.notifyAll();
        }
    }

    @Override
    public byte[] sendMessage(byte[] cmd) throws IOException, InterruptedException {
        if (m_Device != null) {
            // Writes into the caller's array, which must be at least 64 bytes.
            cmd[63] = ++m_OutputMessageId;
            m_Device.setOutputReport((byte)0x00, cmd, 64);
            // wait until the reply with the matching id arrives
            synchronized (m_InputMessageSema4) {
                int retries = 0;
                // A report with another id counts as received, so it costs no retry and the loop
                // keeps waiting for the matching one.
                while (m_InputMessageId != m_OutputMessageId) {
                    m_MessageReceived = false;
                    m_InputMessageSema4.wait(200);
                    if (!m_MessageReceived) {
                        // No report is re-sent. Retries are not reset, so the fourth 200 ms wait
                        // with no report at all throws.
                        if (++retries > 3) {
                            System.err.println("BrivaTroComm.sendMessage(): timeout/fail");
                            throw new IOException("Maximum number of timouts exceeded");
                        }
                        System.err.println("BrivaTroComm.sendMessage(): timeout/retrying");
                    }
                }
            }
            // Returns the array stored by the matching report; a later report replaces the field
            // with a new array and leaves this one untouched.
            return m_InputData;
        }
        throw new IOException("Device not open");
    }
}
