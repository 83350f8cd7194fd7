/*
 * Tracks attached USB HID pendants keyed by vendor and product id. The constructor starts a
 * background thread that enumerates HID devices every second and creates a WHB04 or WHB04B for
 * known ids it hasn't seen yet. The map is a Hashtable shared between that thread and callers of
 * removePendant.
 */
package obladex;

import obladex.pendant.Pendant;

import jalrelor.WHB04;
import jalrelor.WHB04B;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import printf.Printf;

import io.github.jna4usb.purejavahidapi.HidDeviceInfo;
import io.github.jna4usb.purejavahidapi.PureJavaHidApi;

public class PendantManager {

	private Main		m_Main;	
	private Thread		m_Thread;
	private Map<String, Pendant>	m_Path2Pendant = new Hashtable<>();


	public PendantManager(Main mainApp) {
		m_Main	= mainApp;

		m_Thread	= new Thread(() -> runOnBackground());
		m_Thread.start();
	}


	private void addPendant(String path, Pendant pendant) {
		m_Path2Pendant.put(path, pendant);
		Printf.println("Add pendant " + pendant.getClass().getSimpleName() + " : " + path);
	}

	private String getPath(HidDeviceInfo info) {
		// The key is both ids as four-digit uppercase hex, such as 10CE:EB70, so two identical
		// devices share one key and get one pendant.
		return String.format("%04X:%04X", info.getVendorId() & 0xffff, info.getProductId());
	}

	public void removePendant(HidDeviceInfo info) {
		if(info == null)
			throw new IllegalArgumentException();
		String path = getPath(info);
		Printf.println("Remove pendant " + m_Path2Pendant.get(path).getClass().getSimpleName() + " : " + path);
		m_Path2Pendant.remove(path);
	}

	// polls the HID devices once a second and attaches newly found pendants
	private void runOnBackground() {
		while(true) {
			try {
				Thread.sleep(1000);

				List<HidDeviceInfo> devList = PureJavaHidApi.enumerateDevices();
				for(HidDeviceInfo info : devList) {
					String path = getPath(info);
					if(path == null)
						continue;

					if(m_Path2Pendant.containsKey(path)) {
						continue;
					}

					if(info.getVendorId() == (short)(0x10ce) && info.getProductId() == (short)(0xeb70))
						addPendant(path, new WHB04(m_Main, info));
					if(info.getVendorId() == (short)(0x10ce) && info.getProductId() == (short)(0xeb93))
						addPendant(path, new WHB04B(m_Main, info));
				}
			} catch(Throwable t) {
				// Any failure is printed and the loop carries on with the next poll.
				t.printStackTrace();
			}
		}
	}

}
