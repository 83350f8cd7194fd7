package toad4;

import java.util.Arrays;

/**
 * Builds one command frame for the TOAD4 board: a header byte 0x80|(1+payload length), the
 * payload and a checksum byte, 0x55 plus the sum of the payload bytes. Each command in the
 * payload is a byte (code<<3)|motor followed by its arguments, big-endian.
 */
public class CommandFormatter
{
	/**
	 * The header keeps the length in seven bits, so header and payload together must stay below
	 * 128 bytes.
	 */
	private byte[] m_Buffer     = new byte[128];
	private int    m_Length     = 1;   // next free byte, the header is at 0
	private int    m_RespLength = 0;   // response payload bytes of the appended commands

	public void reset()
	{
		m_Length     = 1;
		m_RespLength = 0;
	}

	/**
	 * Writes header and checksum; the frame is then getLength() bytes of getBuffer().
	 */
	public void pack()
	{
		// m_Length counts header and payload here, not the checksum: one GET_VERSION command gives
		// 0x82.
		m_Buffer[0] = (byte) (0x80 | m_Length);
		byte checksum = (byte) 0x55;
		for (int i = 1; i < m_Length; i++)
			checksum += m_Buffer[i];
		// After this m_Length includes the checksum, so pack comes once, after the last append;
		// reset starts the next frame.
		m_Buffer[m_Length++] = checksum;
	}

	public byte[] getBuffer()   { return m_Buffer; }

	public int    getLength()   { return m_Length; }

	/**
	 * A copy of just the frame, unlike getBuffer.
	 */
	public byte[] getBytes()    { return Arrays.copyOf(m_Buffer, m_Length); }

	/**
	 * Length of the whole response frame; unlike a command, its header counts header and checksum.
	 */
	public int    getRespLength() { return m_RespLength + 2; }

	private void appendCommand(int code, int motor)
	{
		// Code in the top five bits, motor in the low three (0..7): SET_POS on motor 2 gives 0x7a.
		m_Buffer[m_Length++] = (byte) ((code << 3) | (motor & 0x7));
		// Summed per command so the caller knows how long the reply to the whole frame will be.
		m_RespLength += Commands.m_CommandResp[code];
	}

	private void appendByte(int value)
	{
		m_Buffer[m_Length++] = (byte) value;
	}

	private void appendDoubleByte(int value)
	{
		// Big-endian, high byte first: 0x1234 gives 0x12 0x34. Bits above 16 are dropped.
		appendByte(value >> 8);
		appendByte(value);
	}

	private void appendQuadByte(int value)
	{
		appendDoubleByte(value >> 16);
		appendDoubleByte(value);
	}

	private static int flag(boolean b) { return b ? 1 : 0; }

	/**
	 * Queues a move of distance steps (the sign gives the direction) at speed.
	 */
	public void appendMove(int motor, int distance, int speed)
	{
		appendCommand(distance < 0 ? Commands.MOVE_REVERSE : Commands.MOVE_FORWARD, motor);
		// The direction is in the command code; the low 16 bits of the signed distance still go
		// out as they are, -100 as 0xFF 0x9C.
		appendDoubleByte(distance);
		appendDoubleByte(speed);
	}

	public void appendJog(int motor, boolean forward, int lowSpeed, int highSpeed, int acceleration,
			              int porch, int crawl, int timeout)
	{
		appendCommand(forward ? Commands.JOG_FORWARD : Commands.JOG_REVERSE, motor);
		appendDoubleByte(lowSpeed);
		appendDoubleByte(highSpeed);
		appendDoubleByte(acceleration);
		appendDoubleByte(porch);
		appendDoubleByte(crawl);
		appendQuadByte(timeout);
	}

	/**
	 * Stops the motor and clears its queue.
	 */
	public void appendAbort(int motor)          { appendCommand(Commands.RESET_QUEUE, motor); }

	public void appendGo(int motor)             { appendCommand(Commands.ENABLE_QUEUE, motor); }

	public void appendGetQueueState(int motor)  { appendCommand(Commands.QUEUE_STATE, motor); }

	public void appendGetState(int motor)       { appendCommand(Commands.MOTOR_STATE, motor); }

	public void appendMode(int motor, int syncMask, boolean enabled, boolean step, int dir, int home)
	{
		appendCommand(Commands.SET_MODE, motor);
		appendByte(syncMask);
		appendByte(flag(enabled));
		appendByte(flag(step));
		appendByte(dir);
		appendByte(home);
	}

	public void appendHome(int motor, int lowSpeed, int highSpeed, int acceleration, int timeout)
	{
		appendCommand(Commands.SEEK_HOME, motor);
		appendDoubleByte(lowSpeed);
		appendDoubleByte(highSpeed);
		appendDoubleByte(acceleration);
		appendQuadByte(timeout);
	}

	/**
	 * Keeps a jog going for ticks interrupts.
	 */
	public void appendJogControl(int motor, int ticks)
	{
		appendCommand(Commands.CTRL_JOG, motor);
		appendDoubleByte(ticks);
	}

	public void appendSetPos(int motor, int position)
	{
		appendCommand(Commands.SET_POS, motor);
		appendQuadByte(position);
	}

	public void appendGetPos(int motor)         { appendCommand(Commands.GET_POS, motor); }

	public void appendGetVersion()              { appendCommand(Commands.GET_VERSION, 0); }

	public void appendArmProbe(int motor, int arm, int status)
	{
		appendCommand(Commands.ARM_PROBE, motor);
		appendDoubleByte(arm);
		appendDoubleByte(status);
	}

	public void appendGetProbePos(int motor)    { appendCommand(Commands.GET_PROBE_POS, motor); }

	public void appendConfigProbe(int channel, int config)
	{
		// Commands that name no motor send motor 0.
		appendCommand(Commands.CONFIG_PROBE, 0);
		appendByte(channel);
		appendByte(config);
	}

	public void appendSetOutput(int output, int value)
	{
		appendCommand(Commands.SET_OUTPUT, 0);
		appendByte(output);
		appendByte(value);
	}

	public void appendGetInput(int input)
	{
		appendCommand(Commands.GET_INPUT, 0);
		appendByte(input);
	}
}
