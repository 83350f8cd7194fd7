/*
 * Drives a HID jog pendant. onInputReport tracks which button codes are down, dispatches press,
 * release and one-second long-press shortcuts, and queues each report with the seconds since the
 * previous one. handleWheel takes one queued report per call, picks the axis and moves an MPG
 * target at a ramped speed. runOnBackgroundUpdateDros loops forever, sending a display frame every
 * 50 ms.
 */
package jalrelor;

import com.obladex.plugin.ConnectionState;
import com.obladex.uwk.UWKit;

import obladex.Main;
import obladex.ShortcutManager;
import obladex.gcode.MachParam;
import obladex.pendant.Pendant;

import java.util.concurrent.ConcurrentLinkedQueue;

import io.github.jna4usb.purejavahidapi.HidDevice;
import io.github.jna4usb.purejavahidapi.HidDeviceInfo;

public class WHB04 extends Pendant {
	
	static volatile byte[] dataOut = new byte[0];
	
	/**
	 * Indexed by report button codes; it holds the codes down in the latest report.
	 */
	private volatile boolean[] m_ButtonPressed = new boolean[256];
	private volatile DispMode m_DispMode;
	private volatile int m_Switch2Axis = -1;
	/**
	 * Indexed by m_StepMultiplier, which must stay within 0 to 3.
	 */
	private volatile int[] m_StepMultDispCodeMetric = { 0, 3, 8, 10 };
	private volatile int[] m_StepMultDispCodeImperial = { 0, 1, 3, 8 };
	
	private volatile int m_MpgTargetSpeed;
	private volatile int m_MpgActualSpeed;
	private int m_MpgTargetPos = Integer.MIN_VALUE;
	/**
	 * Starts at zero, so the first report's dt is not a real interval.
	 */
	private long m_T0;

	private static final int DATA_OFFSET_BUTTON_1 = 1;
	private static final int DATA_OFFSET_BUTTON_2 = 2;
	private static final int DATA_OFFSET_WHEEL_MODE = 3;
	private static final int DATA_OFFSET_WHEEL_DELTA = 4;

	/**
	 * handleWheel maps X, Y, Z and A to axes 0 to 3, and off, feed and spindle to -1, -2 and -3,
	 * which never jog.
	 */
	private static final int WHEEL_MODE_OFF = 0;
	private static final int WHEEL_MODE_X = 17;
	private static final int WHEEL_MODE_Y = 18;
	private static final int WHEEL_MODE_Z = 19;
	private static final int WHEEL_MODE_A = 24;
	private static final int WHEEL_MODE_SPINDLE = 20;
	private static final int WHEEL_MODE_FEED = 21;

	/**
	 * Set DROs with axis values
	 */
	private void setup_dro_data(byte[] data, double[] drosLocal) {
		// Bytes 0 and 1 are a fixed header, three axes take four bytes each from byte 3, and feed
		// and spindle values follow from byte 27.
		int pos = 0;
		data[0] = (byte) 0xfe;
		data[1] = (byte) 0xfd;
		double[] drosRel = m_MachController.axisPositionFromMotorPosition(m_MachController.getMotorPosition());
		drosLocal = m_MachController.getMachState().axisToLocal(drosRel);
		for (int i = 0; i < 3; i ++) {
			int int_part = 0, frac_part = 0;
			double d = 0;
			// XYZ mode shows entries 0 to 2 and A mode entries 3 to 5; before any mode is set, d
			// stays 0.
			if (m_DispMode == DispMode.XYZ) {
				d = drosLocal[i];
			}
			if (m_DispMode == DispMode.A) {
				d = drosLocal[i + 3];
			}
	    	boolean neg = d < 0;
			String s = m_DroFormatter.format(Math.abs(d));
    		int idx = s.indexOf(".");
    		if (idx >= 0) {
    			String int_string = s.substring(0, idx);
    			String frac_string = s.substring(idx + 1);
    			int_part = Integer.parseInt(int_string);
    			frac_part = Integer.parseInt(frac_string);
    			// Scales the fraction to exactly four digits: "12.5" gives 5000 and "1.23456"
    			// gives 2345, truncated.
    			int k = frac_string.length();
    			for (int j = k; j < 4; j ++) {
    				frac_part *= 10;
    			}
    			for (int j = k; j > 4; j --) {
    				frac_part /= 10;
    			}
    		}
			// Fractions stay below 10000, so bit 15 is free to carry the sign.
			if (neg) {
				frac_part |= 0x8000;
			}
			// Low byte first; only the low 16 bits of each part are sent.
			pos = 3 + 4 * i;
			data[pos++] = (byte) int_part;
			data[pos++] = (byte) (int_part >> 8);
			data[pos++] = (byte) frac_part;
			data[pos++] = (byte) (frac_part >> 8);
		}

		// Each value is truncated to int and stored low byte first; both feed values are divided
		// by UNIT_SIZE.
		pos = 27;
		double scaler = m_MachState.getParamDouble(MachParam.UNIT_SIZE);
		double g1_fr = m_MachState.getParamDouble(MachParam.FEED_RATE) / scaler;
		double feedRate = g1_fr * m_MachState.getParamDouble(MachParam.FEED_OVERRIDE);
		double spinOffs = m_MachState.getParamDouble(MachParam.SPINDLE_SPEED);
		double offsetG1 = m_MachState.getParamDouble(MachParam.SPINDLE_OVERRIDE_SPEED);
		int feed = (int) feedRate;
		data[pos++] = (byte) feed;
		data[pos++] = (byte) (feed >> 8);
		int g1 = (int) offsetG1;
		data[pos++] = (byte) g1;
		data[pos++] = (byte) (g1 >> 8);
		int fr = (int) g1_fr;
		data[pos++] = (byte) fr;
		data[pos++] = (byte) (fr >> 8);
		int spin = (int) spinOffs;
		data[pos++] = (byte) spin;
		data[pos++] = (byte) (spin >> 8);
		// UNIT_SIZE exactly 1.0 selects the metric codes; any other value selects the imperial
		// codes and sets bit 7 of byte 36.
		if (scaler == 1.0) {
			data[pos++] = (byte) (128 + m_StepMultDispCodeMetric[m_StepMultiplier]);
			data[pos++] = 0;
		} else {
			data[pos++] = (byte) (128 + m_StepMultDispCodeImperial[m_StepMultiplier]);
			data[pos++] = (byte)(128 | 0);
		}
	}
	
	@Override
	protected void onInputReport(HidDevice source, byte Id, byte[] data, int length) {
		long t1 = System.nanoTime();
		double dt = (t1 - m_T0) / 1000000000.0;
		m_T0 = t1;
		// The queued item copies the bytes, so handleWheel later sees this report even if the
		// callback's array changes.
		m_InputQueue.add(new InputReportData(data, dt));
		// The two reported codes are marked down, any other code that was down is cleared, and
		// events fire only for codes whose state changed.
		boolean[] m_Button_P = m_ButtonPressed.clone();
		int b1 = data[DATA_OFFSET_BUTTON_1] & 0xFF;
		int b2 = data[DATA_OFFSET_BUTTON_2] & 0xFF;
		m_Button_P[b1] = true;
		m_Button_P[b2] = true;
		for (int i = 1; i < m_Button_P.length; i ++) {
			if (m_ButtonPressed[i] && i != b1 && i != b2) {
				m_Button_P[i] = false;
			}
			if (m_ButtonPressed[i] != m_Button_P[i]) {
				m_ButtonPressed[i] = m_Button_P[i];
				if (m_ButtonPressed[i]) {
					UWKit.blip();
					m_KeyPressed = i;
					// The task one second later sends a long press only if no newer press came and
					// no release zeroed m_KeyPressed.
					m_KeyPressCount ++;
					final int count = m_KeyPressCount;
					UWKit.scheduleInEDT(1000, 0, () -> {
						if (m_KeyPressed > 0 && count == m_KeyPressCount) {
							String nm = m_ButtonMapping.get(m_KeyPressed);
							if (nm != null) {
								m_ShortcutManager.dispatchShortcutEvent(this, ShortcutManager.Press.PRESSED_LONG, "HB04:" + nm);
							}
							m_KeyPressed = 0;
						}
					});
				} else {
					m_KeyPressed = 0;
				}
				// Mapped codes get a press or release event on every change, before any long
				// press.
				String nm = m_ButtonMapping.get(i);
				if (nm != null) {
					m_ShortcutManager.dispatchShortcutEvent(this, 
							m_ButtonPressed[i] ? ShortcutManager.Press.PRESSED : ShortcutManager.Press.RELEASED, "HB04:" + nm);
				}
			}
		}
	}
	
	enum DispMode {
		XYZ, A
	}

	
	private class InputReportData {
		InputReportData(byte[] report, double dt) {
			m_Data = new byte[report.length];
			System.arraycopy(report, 0, m_Data, 0, report.length);
			m_DeltaT = dt;
		}
		byte[] m_Data;
		double m_DeltaT;
	}
	
	private ConcurrentLinkedQueue<InputReportData> m_InputQueue;
	
	@Override
	protected void runOnBackgroundUpdateDros() {
		double[] drosRel = new double[6];
		while (true) {
			// Sent as six 7-byte chunks, each copied after report byte 0x06 into an 8-byte buffer.
			byte[] dataOut = new byte[6 * 7];
			setup_dro_data(dataOut, drosRel);
			for (int i = 0; i < dataOut.length; i += 7) {
				byte[] tmp = new byte[8];
				System.arraycopy(dataOut, i, tmp, 1, 7);
				tmp[0] = (byte) 0x06;
				if (m_Device != null) {
					m_Device.setOutputReport((byte) 0, tmp, tmp.length);
				}
			}
			try {
				Thread.sleep(50);
			} catch (Exception e) {
				m_Device = null;
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void handleWheel() {
		InputReportData rpr = m_InputQueue.poll();
		if (rpr != null) {
			byte[] data = rpr.m_Data;
			double dt = rpr.m_DeltaT;
			switch (data[DATA_OFFSET_WHEEL_MODE]) {
			case WHEEL_MODE_OFF:
				m_Switch2Axis = -1;
				break;
			case WHEEL_MODE_X:
				m_Switch2Axis = 0;
				m_DispMode = DispMode.XYZ;
				break;
			case WHEEL_MODE_Y:
				m_Switch2Axis = 1;
				m_DispMode = DispMode.XYZ;
				break;
			case WHEEL_MODE_Z:
				m_Switch2Axis = 2;
				m_DispMode = DispMode.XYZ;
				break;
			case WHEEL_MODE_A:
				m_Switch2Axis = 3;
				m_DispMode = DispMode.A;
				break;
			case WHEEL_MODE_SPINDLE:
				m_Switch2Axis = -3;
				break;
			case WHEEL_MODE_FEED:
				m_Switch2Axis = -2;
				break;
			}
			ConnectionState connectionState = m_MotorController.getConnectionState();
			if (connectionState == ConnectionState.CONNECTED || connectionState == ConnectionState.SIMULATION) {
				byte wheel_delta = data[DATA_OFFSET_WHEEL_DELTA];
				if (wheel_delta != 0) {
					if (m_Axis >= 0) {
						if (m_MotorController.isIdle(m_Axis)) {
							// Set target to current actual position
							m_MpgTargetPos = m_MotorController.getMotorPosition()[m_Axis];
						}
						int mxlPos = m_MotorController.getMotorPosition()[m_Axis];
						double scaler = m_MachState.getParamDouble(MachParam.MOTOR_STEP_RATIO_OFFSET, m_Axis);
						// With UNIT_SIZE 1, ratio 100 and multiplier 2: 100 / 1000 = 0.1, times
						// 100 gives 10 steps per detent.
						double step = Math.pow(10, m_StepMultiplier) / 1000 / m_MachState.getParamDouble(MachParam.UNIT_SIZE) * scaler;
						if (m_StepMultiplier == 0) {
							step = 1d;
						}
						double MpgDelta = wheel_delta * step;
						if (dt > 0.5) {
							dt = 0.5;
						}
						double velocityFactor = m_MotorController.getVelocityFactor();
						double MpgTargetSpeed1 = Math.abs(MpgDelta) * (velocityFactor / dt);
						double vmax = m_MachState.getParamDouble(MachParam.JOG_HI_VELOCITY_OFFSET, m_Axis) * scaler * velocityFactor;
						if (MpgTargetSpeed1 > vmax) {
							MpgTargetSpeed1 = vmax;
						}
						// Limits a move in either direction to ten steps per report; the abs check then stops
						// adding once target leads actual by more than that.
						int lim1 = (int) (step * 10);
						if (MpgDelta > lim1) {
							MpgDelta = lim1;
						} else if (MpgDelta < -lim1) {
							MpgDelta = -lim1;
						}
						// Target too far ahead of the actual position
						if (Math.abs(m_MpgTargetPos - mxlPos) > lim1) {
							MpgDelta = 0;
						}
						m_MpgTargetPos += MpgDelta;
						m_MpgTargetSpeed = (int) MpgTargetSpeed1;
					}
				}
			}
			// A running MPG jog keeps its axis; switching drops the pending target and the speed.
			if ((m_Axis < 0 || !m_MotorController.isInMpgMode(m_Axis)) && m_Axis != m_Switch2Axis)  {
				m_Axis = m_Switch2Axis;
				m_MpgTargetPos = Integer.MIN_VALUE;
				m_MpgActualSpeed = 0;
			}
			if (m_Axis >= 0 && m_MpgTargetPos != Integer.MIN_VALUE) {
				if (m_MpgTargetPos != m_MotorController.getMotorPosition()[m_Axis]) {
					// Ramp to new speed
					double dSpeed = (m_MpgTargetSpeed - m_MpgActualSpeed) * 0.1;
					if (Math.abs(dSpeed) < 1) {
						dSpeed = Math.signum(dSpeed);
					}
					m_MpgActualSpeed += dSpeed;
					m_MotorController.setMpgTarget(m_Axis, m_MpgTargetPos, m_MpgActualSpeed);
				} else {
					m_MpgTargetPos = Integer.MIN_VALUE;
				}
			}
		}
	}
	

	public WHB04(Main gui, HidDeviceInfo info) throws Exception {
		super(gui, info);
		init("RESET", 0x17);
		init("Stop", 0x16);
		init("Goto Origin", 0x01);
		init("Start/Pause", 0x02);
		init("Rewind", 0x03);
		init("Probe-Z", 0x04);
		init("Spindle", 0x0c);
		init("= 1/2", 0x06);
		init("= 0", 0x07);
		init("Safe-Z", 0x08);
		init("Set Origin", 0x09);
		init("Macro-1", 0x0A);
		init("Macro-2", 0x0B);
		init("Macro-3", 0x05);
		init("Step++", 0x0D);
		init("MPG Mode", 0x0E);
		init("Macro-6", 0x0F);
		init("Macro-7", 0x10);
		
		m_InputQueue = new ConcurrentLinkedQueue<>();
	}

}
