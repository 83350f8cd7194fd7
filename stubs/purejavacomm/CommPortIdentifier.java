package purejavacomm;

import java.util.Enumeration;
import java.util.Vector;

import com.fazecast.jSerialComm.SerialPort;

/**
 * Stand-in for purejavacomm's CommPortIdentifier, only the two members this project calls, listing
 * the system's serial ports through jSerialComm. The real purejavacomm needs JNA 4 (it calls
 * Native.setPreserveLastError, gone in JNA 5) while the HID library purejavahidapi needs JNA 5, so
 * the real one cannot load in this build.
 */
public class CommPortIdentifier {

	private final String m_Name;

	private CommPortIdentifier(String name) {
		m_Name = name;
	}

	public static Enumeration getPortIdentifiers() {
		Vector<CommPortIdentifier> ports = new Vector<CommPortIdentifier>();
		for (SerialPort port : SerialPort.getCommPorts())
			ports.add(new CommPortIdentifier(port.getSystemPortName()));
		return ports.elements();
	}

	public String getName() {
		return m_Name;
	}
}
