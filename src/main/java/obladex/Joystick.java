/*
 * Receives HID input reports and turns their changes into JoystickListener calls. Each report is
 * XORed with the previous one to find changed bits. Bits in bytes 5 and 6 become BUTTON_1 to
 * BUTTON_10. Stick bytes 3 and 4 become deflection values plus direction buttons that are pressed
 * and released as the stick crosses center. The listener field is volatile, so a listener set from
 * another thread is seen by the report callback.
 */
package obladex;

import com.obladex.uwk.SimpleVariable;

import io.github.jna4usb.purejavahidapi.HidDevice;
import io.github.jna4usb.purejavahidapi.InputReportListener;

public class Joystick implements InputReportListener
{
	/**
	 * The last report seen, and the XOR of the last two, with a bit set wherever the value
	 * changed.
	 */
	private byte m_InputData[];
	private byte m_InputChanged[];
	private long m_T0;

	private volatile JoystickListener m_JoystickListener;

	public static final int BUTTON_1 = 1;
	public static final int BUTTON_2 = 2;
	public static final int BUTTON_3 = 3;
	public static final int BUTTON_4 = 4;
	public static final int BUTTON_5 = 5;
	public static final int BUTTON_6 = 6;
	public static final int BUTTON_7 = 7;
	public static final int BUTTON_8 = 8;
	public static final int BUTTON_9 = 9;
	public static final int BUTTON_10 = 10;

	public static final int BUTTON_X_MINUS = 32;
	public static final int BUTTON_X_PLUS = 33;
	public static final int BUTTON_Y_MINUS = 34;
	public static final int BUTTON_Y_PLUS = 35;

	public static final int BUTTON_X_SHIFT_MINUS = 48;
	public static final int BUTTON_X_SHIFT_PLUS = 49;
	public static final int BUTTON_Y_SHIFT_MINUS = 50;
	public static final int BUTTON_Y_SHIFT_PLUS = 51;

	final static int DIRECTION_X = 0;
	final static int DIRECTION_Y = 1;

	private SimpleVariable m_ShiftLock = new SimpleVariable(false, true, false);

	public Joystick()
	{
	}

	public SimpleVariable getShiftLockVariable()
	{
		return m_ShiftLock;
	}


	public void setShiftLock(boolean shiftLock)
	{
		m_ShiftLock.setValue(shiftLock);
	}

	public boolean getShiftLock()
	{
		// The variable is created with a Boolean value and setShiftLock stores a boolean, so the
		// cast holds.
		return (Boolean) m_ShiftLock.getValue();
	}

	private int getShift()
	{
		return 0;
	}

	@Override
	public void onInputReport(HidDevice device, byte reportId, byte[] inputData, int inputDataLength)
	{
		if (m_InputData == null)
		{
			// The arrays are sized from the first report, so later reports must not be longer.
			m_InputData = new byte[inputDataLength];
			m_InputChanged = new byte[inputDataLength];
			// initially all joystick axis are centered
			m_InputData[3] = 0x7f;
			// 0x7f is 127, which becomes 0 after the -127 offset, so a first report with a
			// centered stick counts as no change on those bytes.
			m_InputData[4] = 0x7f;
		}

		for (int i = 0; i < inputDataLength; i++)
		{
			// XOR marks changed bits; a previous 0x10 and a new 0x30 give 0x20.
			m_InputChanged[i] = (byte) (m_InputData[i] ^ inputData[i]);
			m_InputData[i] = inputData[i];
		}

		if (m_JoystickListener != null)
		{
			try
			{
				// something changed?
				if ((m_InputChanged[3] | m_InputChanged[4] | m_InputChanged[5] | m_InputChanged[6]) != 0)
				{
					// Bits 0x10 to 0x80 of byte 5 are BUTTON_1 to BUTTON_4; down is true when the
					// bit is now set.
					if ((m_InputChanged[5] & 0x80) != 0)
						m_JoystickListener.buttonPressed(BUTTON_4, (m_InputData[5] & 0x80) != 0);
					if ((m_InputChanged[5] & 0x40) != 0)
						m_JoystickListener.buttonPressed(BUTTON_3, (m_InputData[5] & 0x40) != 0);
					if ((m_InputChanged[5] & 0x20) != 0)
						m_JoystickListener.buttonPressed(BUTTON_2, (m_InputData[5] & 0x20) != 0);
					if ((m_InputChanged[5] & 0x10) != 0)
						m_JoystickListener.buttonPressed(BUTTON_1, (m_InputData[5] & 0x10) != 0);

					// Bits 0x01 to 0x20 of byte 6 are BUTTON_5 to BUTTON_10.
					if ((m_InputChanged[6] & 0x20) != 0)
						m_JoystickListener.buttonPressed(BUTTON_10, (m_InputData[6] & 0x20) != 0);
					if ((m_InputChanged[6] & 0x10) != 0)
						m_JoystickListener.buttonPressed(BUTTON_9, (m_InputData[6] & 0x10) != 0);
					if ((m_InputChanged[6] & 0x08) != 0)
						m_JoystickListener.buttonPressed(BUTTON_8, (m_InputData[6] & 0x08) != 0);
					if ((m_InputChanged[6] & 0x04) != 0)
						m_JoystickListener.buttonPressed(BUTTON_7, (m_InputData[6] & 0x04) != 0);
					if ((m_InputChanged[6] & 0x02) != 0)
						m_JoystickListener.buttonPressed(BUTTON_6, (m_InputData[6] & 0x02) != 0);
					if ((m_InputChanged[6] & 0x01) != 0)
						m_JoystickListener.buttonPressed(BUTTON_5, (m_InputData[6] & 0x01) != 0);

					if (m_InputChanged[3] != 0)
					{
						int newval = (0xff & m_InputData[3]) - 127;
						// The old byte is recovered by XORing the change mask back into the new
						// one, and both are centered by subtracting 127: raw 0 gives -127, 0x7f
						// gives 0 and 0xff gives 128.
						int oldval = (0xff & (m_InputChanged[3] ^ m_InputData[3])) - 127;
						// Release events come before press events, so a swing across center
						// releases one direction before pressing the other; old -40 to new 30
						// sends X_MINUS up, then X_PLUS down.
						if (oldval < 0 && newval >= 0)
							m_JoystickListener.buttonPressed(BUTTON_X_MINUS + getShift(), false);
						if (oldval > 0 && newval <= 0)
							m_JoystickListener.buttonPressed(BUTTON_X_PLUS + getShift(), false);
						if (oldval >= 0 && newval < 0)
							m_JoystickListener.buttonPressed(BUTTON_X_MINUS + getShift(), true);
						if (oldval <= 0 && newval > 0)
							m_JoystickListener.buttonPressed(BUTTON_X_PLUS + getShift(), true);

						// The centered value, from -127 to 128, is passed for every change,
						// including changes that do not cross center.
						m_JoystickListener.stickDeflected(DIRECTION_X, (0xff & m_InputData[3]) - 127);
					}
					if (m_InputChanged[4] != 0)
					{
						int newval = (0xff & m_InputData[4]) - 127;
						int oldval = (0xff & (m_InputChanged[4] ^ m_InputData[4])) - 127;
						// Y is mirrored: a negative value presses BUTTON_Y_PLUS and a positive one
						// BUTTON_Y_MINUS.
						if (oldval < 0 && newval >= 0)
							m_JoystickListener.buttonPressed(BUTTON_Y_PLUS + getShift(), false);
						if (oldval > 0 && newval <= 0)
							m_JoystickListener.buttonPressed(BUTTON_Y_MINUS + getShift(), false);
						if (oldval >= 0 && newval < 0)
							m_JoystickListener.buttonPressed(BUTTON_Y_PLUS + getShift(), true);
						if (oldval <= 0 && newval > 0)
							m_JoystickListener.buttonPressed(BUTTON_Y_MINUS + getShift(), true);

						m_JoystickListener.stickDeflected(DIRECTION_Y, (0xff & m_InputData[4]) - 127);
					}
				}
			}
			catch (Throwable e)
			{
				// Listener failures are printed and swallowed so the report callback keeps
				// working.
				e.printStackTrace();
			}
		}
	}

	public void setJoystickListener(JoystickListener listener)
	{
		m_JoystickListener = listener;
	}

	public JoystickListener getJoystickListener()
	{
		return m_JoystickListener;
	}
}
