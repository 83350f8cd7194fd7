/*
 * Drives a set of motors by trading 64-byte messages with either a real device or the simulator,
 * whichever is open. The background thread started in the constructor repeats one cycle. It
 * applies any requested connection change and reads the firmware config once per connection. Then
 * it takes at most one queued move, lets every motor update the shared message buffer, copies
 * master slots onto slaves, adds the I/O bytes, sends the message and parses the reply in
 * handleResponse. Other threads queue moves, request connection states and wait in flush. They
 * talk to that loop through volatile fields and the two monitors m_MoveQueue and
 * m_MessageReceivedSema4.
 */
package brivatro;

import com.obladex.motorcontroller.MotorController;
import com.obladex.plugin.ConnectionState;
import com.obladex.uwk.Observer;

import obladex.Main;
import obladex.PluginMethods;
import obladex.ToadCommLogger;
import obladex.gcode.MachParam;
import obladex.gcode.MachState;
import obladex.gcode.Machcode;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.Random;

public class BrivaTroMotorController implements MotorController {

	final boolean FW201 = true;

	private ToadCommLogger m_ToadCommLogger;

	/**
	 * Sixteen bytes handed to the comm logger with every message; startRunning sets byte 0 to 1
	 * and stopRunning sets it back to 0.
	 */
	private byte[] m_Running = new byte[16];
	/**
	 * Outgoing message shared with every motor through its constructor. This class treats bytes
	 * 8*n to 8*n+7 as motor n's slot, byte 49 as the probe arm mode, byte 50 as the digital
	 * outputs and byte 52 as the analog output.
	 */
	private volatile byte[] m_MessageData = new byte[64];
	
	private volatile double m_NCOSize = 65536.0;		// not configurable
	/**
	 * Overwritten by getBrivaTroConfig from reply bytes 4..7, read little-endian.
	 */
	private volatile double m_NCOFreq = 100000.0;		// configurable from firmware

	/**
	 * The open device, either the actual or the simulated one; it is null while nothing is open,
	 * and the loop then only sleeps.
	 */
	private volatile ToadPlusCommInterface m_ToadPlusComm;
	private volatile ToadPlusCommInterface m_ToadPlusActualDevice;
	private volatile ToadPlusCommInterface m_ToadPlusSimulatedDevice;

	/**
	 * Written by setConnectionState from any thread; the loop keeps calling
	 * tryToSetConnectionState until m_ConnectionState matches it.
	 */
	private volatile ConnectionState m_RequesteConnectionState = ConnectionState.SHUTDOWN; 
	private volatile ConnectionState m_ConnectionState = ConnectionState.SHUTDOWN;

	private volatile Thread m_RealTimeThread;
	
	private volatile int m_NumberOfMotors;
	private volatile String m_VersionString = null;
	private volatile int m_VersionMajor;
	private volatile int m_VersionMinor;

	private volatile int m_VersionBuxFix;
	/**
	 * Both flags are recomputed from every reply; Full stops the loop taking new moves, and Empty
	 * is what flush waits for.
	 */
	private volatile boolean m_MachMotorQueuesFull = false;
	private volatile boolean m_MachMotorQueuesEmpty = true;

    public volatile BrivaTroMotor[] m_Motors;		// TODO should not be public after debugging
	
	private volatile boolean m_ProbePolarity = true;
	private volatile boolean m_ProbeActive;
	private volatile boolean m_ProbeArmed;
	private volatile boolean m_ProbeTriggered;
	private volatile int[] m_ProbePosition;
	/**
	 * queueMove caps this at 16 pending moves, and the loop removes one at a time; the ArrayDeque
	 * grows past its initial capacity of 1 as needed.
	 */
	private volatile Queue<int[]> m_MoveQueue = new ArrayDeque<>(1);

	/**
	 * Monitor notified after every handled reply, so flush wakes once per exchange.
	 */
	Object m_MessageReceivedSema4  = new Object();

	private volatile long m_NanoTime0;
	
	private volatile byte m_DigitalOutputs;
	private volatile byte m_AnalogOutput;
	private volatile int m_AnalogInput;
	private volatile BrivaTroSimulator2 m_Simulator;
	private volatile int[] m_Motor2Axis;
	/**
	 * One-shot flag: when set, the next outgoing message has byte 0 replaced by 's', then the flag
	 * is cleared.
	 */
	private static boolean m_TestWatchdog = false;
	private boolean m_IsRunning;
	BufferedWriter m_DebugWriter;
	volatile String m_DebugMachcode;
	boolean dir;
	long t0;

	public BrivaTroMotorController(int numberOfMotors, ToadPlusCommInterface toadPlusDevice,
								MachState machState, PluginMethods pluginMethods, ToadCommLogger toadCommLogger) {
		m_ToadCommLogger = toadCommLogger;
		m_NumberOfMotors = numberOfMotors;

		m_Simulator = new BrivaTroSimulator2(machState);
		m_Motors = new BrivaTroMotor[m_NumberOfMotors];

		for (int motorNumber=0; motorNumber<m_NumberOfMotors; motorNumber++) {
			m_Motors[motorNumber] = new BrivaTroMotor(m_Simulator, machState, motorNumber, m_MessageData,
															getMaxVelo(), getMaxTravel());
		}

		// For each of six axes, one observer is attached to both the master and the slave
		// parameter. A change to either parameter therefore rereads both and reassigns. The master
		// learns its slave's number, while the slave gets -1 so it has no slave of its own. A
		// negative motor number means none is assigned.
		for (int axisNumber=0; axisNumber<6; axisNumber++) {
			final int anAxisNumber = axisNumber;
			final Observer axisAssignmentObserver = (observable) -> {
				int m0 = machState.getParamInt(MachParam.MOTOR_MASTER_MOTOR_OFFSET, anAxisNumber);
				int m1 = machState.getParamInt(MachParam.MOTOR_SLAVE_MOTOR_OFFSET, anAxisNumber);
				if (m0 >= 0)
					m_Motors[m0].assignAxis(anAxisNumber, m0, m1);
				if (m1 >= 0)
					m_Motors[m1].assignAxis(anAxisNumber, m0, -1);
			};
			machState.getVariable(MachParam.MOTOR_MASTER_MOTOR_OFFSET, anAxisNumber).addObserver(axisAssignmentObserver);
			machState.getVariable(MachParam.MOTOR_SLAVE_MOTOR_OFFSET, anAxisNumber).addObserver(axisAssignmentObserver);
			machState.getVariable(MachParam.PROBE_POLARITY).addObserver((o) -> {
				m_ProbePolarity = machState.getParamBoolean(MachParam.PROBE_POLARITY);
			});
		}

		m_RealTimeThread = new Thread(() -> runOnBackground(), "ToadPlusMotorController");
		m_RealTimeThread.setPriority(Thread.MAX_PRIORITY);
		m_RealTimeThread.setUncaughtExceptionHandler((Thread t, Throwable e) -> {

			System.err.println("class ToadPlusMotorController: uncaught exception");
			e.printStackTrace();
		});
		m_ToadPlusActualDevice = toadPlusDevice;
		m_ToadPlusSimulatedDevice = m_Simulator;
		m_ToadPlusComm = null;
		m_NanoTime0 = System.nanoTime();
		// Started only after both devices are stored; m_ToadPlusComm is still null, so the loop
		// idles until a connection state is requested.
		m_RealTimeThread.start();
	}

	public void setDebugMachcode(Machcode machcode) {
		m_DebugMachcode = machcode == null ? "null" : machcode.toString();
	}

	private void openDebugLog() {
	}

	/**
	 * The writer is nulled only after a successful close; on failure it stays set and later writes
	 * keep trying.
	 */
	private void closeDebugLog() {
		if (m_DebugWriter == null) return;
		try {
			System.out.println("closing debug log");
			m_DebugWriter.close();
			m_DebugWriter = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Appends the first 64 bytes as two hex digits each, for example byte -2 becomes "FE"; a null
	 * reply is written as "null".
	 */
	private void writeDebugLog(byte[] response) {
		if (m_DebugWriter == null) return;
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("|");
			if (response != null)
				for (int i = 0; i < 64; i++)
					sb.append(String.format("%02X", response[i]));
			else
				sb.append("null");
			m_DebugWriter.write(sb.toString());
			m_DebugWriter.flush();
		} catch (Exception e) {
			System.err.println("debug log write exception " + e.getClass().getSimpleName() + " " + e.getMessage());
		}
	}

	/**
	 * Starts a log line with the current millisecond time as 16 hex digits, then 'F' if the queues
	 * were full and 'N' if a move was taken this pass, for example "...|-N".
	 */
	private void debugLogNewLine(boolean queuesFull, boolean newMove) {
		if (m_DebugWriter == null) return;
		try {
			m_DebugWriter.write(String.format("%016X|%c%c",
					System.currentTimeMillis(),
					queuesFull ? 'F' : '-',
					newMove ? 'N' : '-'
					));
		} catch (Exception e) {
			System.err.println("debug log write exception " + e.getClass().getSimpleName() + " " + e.getMessage());
		}
	}

	private void debugLogEndLine() {
		if (m_DebugWriter == null) return;
		try {
			m_DebugWriter.write(String.format("\n"));
			m_DebugWriter.flush();
		} catch (Exception e) {
			System.err.println("debug log write exception " + e.getClass().getSimpleName() + " " + e.getMessage());
		}
	}

	@Override
	public String getVersion() {
		return m_VersionString;
	}

	@Override
	public ConnectionState getConnectionState() {
		// A CONNECTED device is reported as CONTROLLER_FOUND until getBrivaTroConfig has read a
		// nonzero major version.
		if (m_ConnectionState == ConnectionState.CONNECTED && !m_GotConfig) {
			return ConnectionState.CONTROLLER_FOUND;
		}
		return m_ConnectionState;
	}

	/**
	 * Acts only when the simulator is the open device, so calling it while the real device is open
	 * does nothing; clearing m_GotConfig makes the loop reread the config after the next open.
	 */
	private void closeSimulatedDevice() {
		if (m_ToadPlusComm == m_ToadPlusSimulatedDevice) {
			m_ToadPlusComm.tryToCloseDevice();
			m_ToadPlusComm = null;
			m_GotConfig = false;
			m_VersionString = null;
		}
	}

	private void closeActualDevice() {
		if (m_ToadPlusComm == m_ToadPlusActualDevice) {
			m_ToadPlusComm.tryToCloseDevice();
			m_ToadPlusComm = null;
			m_GotConfig = false;
			m_VersionString = null;
		}
	}

	@Override
	public void setConnectionState(ConnectionState connectionState) {
		m_RequesteConnectionState = connectionState;
	}

	/**
	 * Disables each machine motor and mirrors its slot onto its slave unless either motor is
	 * homing, then sends a single message. Exceptions are printed, not thrown, so the shutdown
	 * sequence in tryToSetConnectionState still closes the devices.
	 */
	private void turnOffMotorCurrents() {
		try {
			for (int motorNumber=0; motorNumber<m_NumberOfMotors; motorNumber++) {
				if (!m_Motors[motorNumber].isMachMotor())
					continue;
				m_Motors[motorNumber].disableMotor();
				info:
				{
					int slaveNumber = m_Motors[motorNumber].getSlave();
					if (slaveNumber < 0)
						break info;
					if (m_Motors[motorNumber].isHoming() || m_Motors[slaveNumber].isHoming())
						break info;
					System.arraycopy(m_MessageData, (8*motorNumber), m_MessageData, (8*slaveNumber), 8);
				}
			}
			if (m_ToadPlusComm != null)
				m_ToadPlusComm.sendMessage(m_MessageData);
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * Before opening one device, this closes the other, so at most one is ever held in
	 * m_ToadPlusComm. Any other requested state throws. That exception leaves runOnBackground,
	 * ends the loop thread and reaches the uncaught-exception handler set in the constructor.
	 */
	public void tryToSetConnectionState() {
		if (m_RequesteConnectionState == ConnectionState.CONNECTED) {
			closeSimulatedDevice();
			Main.m_ToadCommLogger.stopLogging();
			m_ConnectionState = m_ToadPlusActualDevice.tryToOpenDevice();
			if (m_ConnectionState == ConnectionState.CONNECTED) {
				m_ToadPlusComm = m_ToadPlusActualDevice;
			}
		} else if (m_RequesteConnectionState == ConnectionState.SIMULATION) {
			closeActualDevice();
			Main.m_ToadCommLogger.stopLogging();
			m_ConnectionState = m_ToadPlusSimulatedDevice.tryToOpenDevice();
			if (m_ConnectionState == ConnectionState.SIMULATION) {
				m_ToadPlusComm = m_ToadPlusSimulatedDevice;
			}
		} else if (m_RequesteConnectionState == ConnectionState.SHUTDOWN) {
			turnOffMotorCurrents();
			closeSimulatedDevice();
			closeActualDevice();
			Main.m_ToadCommLogger.stopLogging();
			m_ConnectionState = ConnectionState.SHUTDOWN;
		} else {
			throw new IllegalArgumentException("Bad request " + m_RequesteConnectionState);
		}
		// openDebugLog has an empty body, so m_DebugWriter stays null and every debug write
		// returns at once.
		if (m_ConnectionState == ConnectionState.CONNECTED) {
			openDebugLog();
		} else {
			closeDebugLog();
		}
	}

	@Override
	public void queueMove(int[] endPoints) throws Exception {
		if ((m_ConnectionState != ConnectionState.CONNECTED)  &&
				(m_ConnectionState != ConnectionState.SIMULATION))
			throwNotConnected();
		synchronized (m_MoveQueue) {
			while (m_MoveQueue.size() >= 16) {
				if ((m_ConnectionState != ConnectionState.CONNECTED)  &&
						(m_ConnectionState != ConnectionState.SIMULATION))
					throwNotConnected();
				m_MoveQueue.wait(100);
			}
			m_MoveQueue.add(endPoints);
			m_MoveQueue.notifyAll();
		}
	}

	@Override
	public boolean startJogging(int motorNumber, boolean plusMinus) throws Exception {
		return m_Motors[motorNumber].startJogging(plusMinus);
	}

	@Override
	public void stopJogging(int motorNumber) throws Exception {
		m_Motors[motorNumber].stopJogging();
	}

	@Override
	public void startHoming(int motorNumber, int homingFeedrate) {
		m_Motors[motorNumber].startHoming(homingFeedrate);
		int slaveNumber = m_Motors[motorNumber].getSlave();
		if (slaveNumber >= 0)
			m_Motors[slaveNumber].startHoming(homingFeedrate);
	}

	@Override
	public void stopHoming(int motorNumber) {
		m_Motors[motorNumber].stopHoming();
		int slaveNumber = m_Motors[motorNumber].getSlave();
		if (slaveNumber >= 0)
			m_Motors[slaveNumber].stopHoming();
	}

	@Override
	public boolean isPositionReset(int motorNumber) {
		if (!m_Motors[motorNumber].isPositionReset())
			return false;
		int slaveNumber = m_Motors[motorNumber].getSlave();
		if (slaveNumber >= 0)
			return m_Motors[slaveNumber].isPositionReset();
		return true;
	}

	@Override
	public void abortAll() {
		for (int motorNumber=0; motorNumber<m_NumberOfMotors; motorNumber++) {
			m_Motors[motorNumber].abortAll();
		}
	}

	@Override
	public void setPosition(int motorNumber, int iPosition) {
		m_Motors[motorNumber].setPosition(iPosition);
	}

	@Override
	public int[] getMotorPosition() {
		int iPosition[] = new int[m_NumberOfMotors];
		for (int motorNumber = 0; motorNumber < m_NumberOfMotors; motorNumber++)
			iPosition[motorNumber] = m_Motors[motorNumber].getPosition();
		return iPosition;
	}

	@Override
	public void armProbe(boolean arm) {
		m_ProbeArmed = arm;
	}

	@Override
	public int[] getProbePosition() {
		return m_ProbePosition;
	}

	@Override
	public double getVelocityFactor() {		// Value by which plugMethods velocity should be multiplied (or divided)
		return m_NCOSize / m_NCOFreq;
	}

	@Override
	public MotorState getMotorState(int motorNumber) {
		// Any state other than CONNECTED or SIMULATION reports every motor OFFLINE, without asking
		// the motor.
		if ((m_ConnectionState != ConnectionState.CONNECTED) && (m_ConnectionState != ConnectionState.SIMULATION))
			return MotorState.OFFLINE;
		else
			return m_Motors[motorNumber].getMotorState();
	}

	@Override
	public void emergencyStop() {		//TODO check if these should also disable motor currents

	}

	/**
	 * Returns after two waits have each ended with all machine-motor queues empty, or as soon as no
	 * device is connected after a wait. Every
	 * wake-up comes from handleResponse after a reply, or from the 200 ms timeout.
	 */
	@Override
	public void flush() throws InterruptedException {
		int count = 0;
		while (count < 2) {
			synchronized (m_MessageReceivedSema4) {
				do {
					m_MessageReceivedSema4.wait(200);
					if ((m_ConnectionState != ConnectionState.CONNECTED) &&
							(m_ConnectionState != ConnectionState.SIMULATION))
						return;
				} while (!m_MachMotorQueuesEmpty);
				count++;
			}
		}
	}

	@Override
	public void setPairXA(boolean pair) {
	}


	private void measureCpuUtilisation() {

	}

	/**
	 * Builds a test move for motors 0..3 while motor 0's queue holds fewer than 7 entries. Byte 1
	 * becomes 48|0x31 = 0x31, and dx = ±20 goes little-endian into bytes 2..3. The speed goes into
	 * bytes 4..5: (int)(20*0.65536) = 13, times 2, divided by motor+1, gives 26, 13, 8 and 6.
	 */
	void testMessage() throws InterruptedException, IOException {
		byte[] message = new byte[64];
		for (int motor=0; motor<m_NumberOfMotors; motor++) {
			int offset = 8*motor;
			message[offset + 1] = 48;
			if (motor > 3)
				continue;
			if (m_Motors[0].queueSize() >= 7)
				continue;
			long dt = 20;
			int dx = 20;
			int speed = (int)(dx * getVelocityFactor()) * 2 / (motor + 1);
			message[offset + 1] |= 0x31;
			t0 = System.nanoTime();
			message[offset + 0] = 1;
			if (dir)
				dx = -dx;
			message[offset + 2] = (byte)dx;
			message[offset + 3] = (byte)(dx>>8);
			message[offset + 4] = (byte)(speed & 0xff);
			message[offset + 5] = (byte)((speed>>8) & 0xff);
		}
		handleResponse(m_ToadPlusComm.sendMessage(message));
	}

	/**
	 * Sends the config request (byte 0 = -2, byte 1 = 1). The reply gives version bytes 0..2, the
	 * motor count in byte 3 (capped at the array length) and the NCO frequency in bytes 4..7. For
	 * example, bytes 2,1,0,4 give "2.1.0-4". Bit 3 of byte 62 being clear adds the watchdog note.
	 */
	private void getBrivaTroConfig() throws IOException, InterruptedException {
		byte[] message = new byte[64];
		message[0] = -2;
		message[1] = 1;
		byte[] response = m_ToadPlusComm.sendMessage(message);
		m_VersionMajor = response[0]&0xff;
		m_VersionMinor = response[1]&0xff;
		m_VersionBuxFix = response[2]&0xff;
		m_NumberOfMotors = Math.min((int)response[3] & 0xff, m_Motors.length);
		m_NCOFreq = (response[4]&0xff) + ((response[5]&0xff)<<8 )+ ((response[6]&0xff)   <<16) + ((response[7]&0xff) <<24);
		m_VersionString = String.format("%d.%d.%d-%d",m_VersionMajor, m_VersionMinor, m_VersionBuxFix, m_NumberOfMotors);
		if ((response[62]&8)==0) m_VersionString += " (Wathdog reset detected)";
		// A major version of 0 leaves m_GotConfig false, so the loop requests the config again on
		// its next pass.
		if (m_VersionMajor==0) {
			System.out.println("Error, TOAD4 firmware major version number is 0");
		} else {
			m_GotConfig = true;
		}
		// Each machine motor's position is unset and command byte 3 is written at the start of its
		// slot before a second message is sent.
		for (int motorNumber=0; motorNumber<m_NumberOfMotors; motorNumber++) {
			if (!m_Motors[motorNumber].isMachMotor()) continue;
			m_Motors[motorNumber].unsetPosition();
			message[motorNumber*8] = 3;
		}
		m_ToadPlusComm.sendMessage(message);
	}

	private void logMoves() {
		boolean got0 = true;
		boolean prnt = false;
		final String axes = "XYZABC";
		for (int motor=0; motor<4; motor++) {
			int base = 8*motor;
			if (m_MessageData[base] != 1)
				continue;
			if (got0) System.out.printf("CMD_MOVE ");
			got0 = false;
			prnt = true;
			// The low byte is taken unsigned and the high byte sign-extended, giving a signed
			// 16-bit value; for example 0xEC, 0xFF decode to -20.
			int dx = (0x0000ffff & (m_MessageData[base+2]&0xff)) | (m_MessageData[base+3]<<8);
			int dt = (0x0000ffff & (m_MessageData[base+4]&0xff)) | (m_MessageData[base+5]<<8);
			String s = String.format("\u2206%c: %d  v: %d   ", axes.charAt(motor), dx, dt);
			System.out.printf(s);
		}
		if (prnt) System.out.println();
	}

	int testCnt = 0;
	int[] pos = new int[4];

	/**
	 * Runs in phases of 25 steps, cycling through four phases. pos[0] ramps up from 0 to 19200 in
	 * steps of 800, then pos[1] ramps up, then pos[0] ramps down, then pos[1]. The same array is
	 * returned each time.
	 */
	int[] nextTestPosition() {
		int step = 25;
		int k = (testCnt % step);
		int motor = (testCnt / step) % 4;
		switch (motor) {
		case 0: pos[0] = k * 1*800;  break;
		case 1: pos[1] = k * 1*800;  break;
		case 2: pos[0] = (step-1-k) * 1*800;  break;
		case 3: pos[1] = (step-1-k) * 1*800;  break;
		}
		testCnt++;
		return pos;
	}

	static
	public int[] m_DebugPostion = new int[4];
	boolean m_GotConfig = false;
	long m_t0;
	void runOnBackground() {
		while(true) {
			try {
			// Catch and handle connection state changes
				if (m_RequesteConnectionState != m_ConnectionState) {
					tryToSetConnectionState();
					// A failed open is retried every 500 ms for as long as the request stands.
					if (m_RequesteConnectionState != m_ConnectionState)
						Thread.sleep(500);
					continue;
				}
			// If not connected, do nothing
				if (m_ToadPlusComm == null) {
					Thread.sleep(100);
					continue;
				}
				try {
				// if the firmware version has not been read, do it now
					if (!m_GotConfig) {
						getBrivaTroConfig();
						continue;
					}

				// if a move has been queued, get it
					int[] nextMove = null;
					// While any machine queue is full, no move is removed, so it waits in
					// m_MoveQueue; the motors are still stepped with no new point.
					if (!m_MachMotorQueuesFull) synchronized (m_MoveQueue) {
						nextMove = m_MoveQueue.poll();
						m_DebugPostion = nextMove;
					}
				// Generate the next set of points for each motor
					for (int motor=0; motor<m_NumberOfMotors; motor++) {
						// Integer.MIN_VALUE tells handleEverything that this motor gets no new
						// point this pass.
						int nextPoint = Integer.MIN_VALUE;
						if (motor < 4 && nextMove != null) { // TODO  magic number 4 not allowed
							// Only motors 0..3 take points; each reads the move entry at the index
							// returned by getMaster.
							int axis = m_Motors[motor].getMaster();
							if (axis >= 0)
								nextPoint = nextMove[axis];
						}
						m_Motors[motor].handleEverything(nextPoint);
					}

				// Copy master data to slave
					for (int master=0; master<m_NumberOfMotors; master++) {
						int slave = m_Motors[master].getSlave();
						if (slave < 0)
							continue;
						if (m_Motors[master].isHoming() || m_Motors[slave].isHoming())
							continue;
						// The slave's slot is overwritten with the master's so both receive the
						// same command, except while either is homing.
						System.arraycopy(m_MessageData, (master*8), m_MessageData, (slave*8), 8);
					}

			// write I/O bytes to message
					m_MessageData[50] = m_DigitalOutputs;
					m_MessageData[52] = m_AnalogOutput;
					// Byte 49 is 1 to arm for an active-high probe, 2 to arm for active-low, and 0
					// when disarmed.
					if (m_ProbeArmed) {
						if (m_ProbePolarity) {
							m_MessageData[49] = 1;
						} else {
							m_MessageData[49] = 2;
						}
					} else {
						m_MessageData[49] = 0;
					}
					debugLogNewLine(m_MachMotorQueuesFull, nextMove != null);
					m_ToadCommLogger.logMessage(m_Running, m_MessageData);
				// Testing watchdog
					if (m_TestWatchdog) {
						m_TestWatchdog = false;
						m_MessageData[0] = 's';
					}
				// Send the move message
					byte[] response = m_ToadPlusComm.sendMessage(m_MessageData);
					if (true) {
						int m0Stat = response[60] & 0xf;
						int m1Stat = response[61] & 0xf;
						int opStat = response[62] & 0xf;
					}
					m_ToadCommLogger.logResponse(response);
					debugLogEndLine();
					handleResponse(response);
					// This pause, together with the send time, sets the pace of the exchange with
					// the device.
					Thread.sleep((long)4);
					long t1 = System.nanoTime();
					if (m_t0 != 0) {
						long dt = t1-m_t0;
						m_t0 = 0;
						if (dt > 100 * 1000 * 1000)
							System.out.println("dt = " + dt);
					}
				} catch (Exception exc) {	// TODO what should happen here?
					// Any failure here, including an I/O error, closes the device and records the
					// state returned by the close. After 5 s, if that state differs from the
					// request, the next pass tries to reopen.
					tryToCloseDevice();
					Thread.sleep(5000);
				}
			} catch (InterruptedException exc) {
				exc.printStackTrace();
			}
		}
    }

	private void handleResponse(byte[] data) {
		if (data == null) {		// no controller connected
			return;
		}
		byte[] response;
		response = data;

		int offset = 0;
		boolean qFull = false;
		boolean qEmpty = true;
		// Every motor reads its own status from the reply, but only machine motors count towards
		// the queue flags. A single full queue sets Full, and a single non-empty queue clears
		// Empty.
		for (int motorNumber=0; motorNumber<m_NumberOfMotors; motorNumber++, offset += 8) {
			m_Motors[motorNumber].updateFromData(data);
			if (m_Motors[motorNumber].isMachMotor()) {
				if (m_Motors[motorNumber].queueFull()) qFull = true;
				if (!m_Motors[motorNumber].queueEmpty()) qEmpty = false;
			}
		}
		m_MachMotorQueuesEmpty = qEmpty;
		m_MachMotorQueuesFull = qFull;

		// With polarity false, a clear bit 0 counts as an active probe.
		m_ProbeActive = ((response[49] & 1) != 0) == m_ProbePolarity;

		m_AnalogInput = response[52] & 0xff;

		m_ProbeTriggered = ((response[49] & 2) != 0);
		// Positions are copied into a new array on each trigger, so an array already returned by
		// getProbePosition is not changed later; with no trigger the last positions are kept.
		if (m_ProbeTriggered) {
			int[] probePosition = new int[m_NumberOfMotors];
			for (int motorNumber=0; motorNumber<m_NumberOfMotors; motorNumber++) {
				probePosition[motorNumber] = m_Motors[motorNumber].getPosition();
			}
			m_ProbePosition = probePosition;
		}

		synchronized (m_MessageReceivedSema4) {
			m_MessageReceivedSema4.notifyAll();
		}


	}

	/**
	 * Clears the config so it is read again after the device reopens.
	 */
	private void tryToCloseDevice() {
		m_GotConfig = false;
		m_VersionString = null;
		m_ConnectionState = m_ToadPlusComm.tryToCloseDevice();
	}

	private void throwNotConnected() throws Exception {
		throw new IllegalArgumentException("Motor controller not connected");
	}

	@Override
	public int getNumberOfMotors() {
		return 4;  // TODO remember to remove the hard coded number
	}

	@Override
	public boolean getProbeTriggered() {
		return m_ProbeTriggered;
	}

	@Override
	public void startRunning() {
		m_IsRunning = true;
		m_Running[0] = 1;
		for (int motorNumber=0; motorNumber<m_NumberOfMotors; motorNumber++) {
			if (!m_Motors[motorNumber].isMachMotor())
				continue;
			m_Motors[motorNumber].startRunning();
			info:
			{
				int slave = m_Motors[motorNumber].getSlave();
				if (slave < 0)
					break info;
				m_Motors[slave].startRunning();
			}
		}
	}

	@Override
	public void stopRunning() {
		// m_Running is cleared only after every motor has been stopped.
		m_IsRunning = false;
		for (int motorNumber=0; motorNumber<m_NumberOfMotors; motorNumber++) {
			if (!m_Motors[motorNumber].isMachMotor())
				continue;
			m_Motors[motorNumber].stopRunning();
			info:
			{
				int slaveNumber = m_Motors[motorNumber].getSlave();
				if (slaveNumber < 0)
					break info;
					m_Motors[slaveNumber].stopRunning();
			}
		}
		m_Running[0] = 0;
	}

	static
	 public void test() {
		int N = 10000;
		int M = 100000;
		int[] intArray = new int[N];
		double[] dblArray = new double[N];
		Random rndGen = new Random(1);
		for (int i=0; i<N; i++) {
			intArray[i] = rndGen.nextInt();
			dblArray[i] = rndGen.nextDouble();
		}
		long t0;
		t0 = System.currentTimeMillis();
		for (int i=1; i<N; i++) {
			for (int j=0; j<M; j++) intArray[i] -= intArray[i-1];
		}
		System.out.println(String.format("time needed for int subs [ms]: %s", System.currentTimeMillis() - t0));
		t0 = System.currentTimeMillis();
		for (int i=1; i<N; i++) {
			for (int j=0; j<M; j++) dblArray[i] -= dblArray[i-1];
		}
		System.out.println(String.format("time needed for dbl subs [ms]: %s", System.currentTimeMillis() - t0));
		t0 = System.currentTimeMillis();
		for (int i=1; i<N; i++) {
			for (int j=0; j<M; j++) intArray[i] *= intArray[i-1];
		}
		System.out.println(String.format("time needed for int mult [ms]: %s", System.currentTimeMillis() - t0));
		t0 = System.currentTimeMillis();
		for (int i=1; i<N; i++) {
			for (int j=0; j<M; j++) dblArray[i] *= dblArray[i-1];
		}
		System.out.println(String.format("time needed for dbl mult [ms]: %s", System.currentTimeMillis() - t0));
		t0 = System.currentTimeMillis();
		for (int i=1; i<N; i++) {
			for (int j=0; j<M; j++) intArray[i] = intArray[i-1];
		}
		System.out.println(String.format("time needed for int asgn [ms]: %s", System.currentTimeMillis() - t0));
		t0 = System.currentTimeMillis();
		for (int i=1; i<N; i++) {
			for (int j=0; j<M; j++) dblArray[i] = dblArray[i-1];
		}
		System.out.println(String.format("time needed for dbl asgn [ms]: %s", System.currentTimeMillis() - t0));
	}

	static
	public void mainx(String... args) {
		for(int i=0; i<1000; i++) test();
	}

	@Override
	public boolean getProbeInput() {
		return m_ProbeActive;
	}

	@Override
	public boolean getHomeInput(int motorNumber) {
		return m_Motors[motorNumber].isHomeInputActive();
	}

	@Override
	public boolean isHoming(int motorNumber) {
		if (m_Motors[motorNumber].isHoming())
			return true;
		int slaveNumber = m_Motors[motorNumber].getSlave();
		if (slaveNumber >= 0)
			return m_Motors[slaveNumber].isHoming();
		return false;
	}

	@Override
	public boolean getDigitalInput(int bitNumber) {
		// may not be possible
		return false;
	}

	@Override
	public void setDigitalOutput(int bitNumber, boolean onOff) {
		if (bitNumber < 0 || bitNumber > 7)
			throw new IllegalArgumentException("no such output: " + bitNumber);
		int bit = 1 << bitNumber;
		if (onOff)
			m_DigitalOutputs |= bit;
		else
			m_DigitalOutputs &= ~bit;
	}

	@Override
	public int getAnalogInput(int channel) {
		switch (channel) {
		case 0:
			return m_AnalogInput;
		}
		throw new IllegalArgumentException("no such input: " + channel);
	}

	@Override
	public void setAnalogOutput(int channel, int value) {
		switch (channel) {
		case 0:
			m_AnalogOutput = (byte)value;
			return;
		}
		throw new IllegalArgumentException("no such output: " + channel);
	}

	@Override
	public boolean getDigitalOutput(int bitNumber) {
		if (bitNumber < 0 || bitNumber > 7)
			throw new IllegalArgumentException("no such output: " + bitNumber);
		return (m_DigitalOutputs & (1 << bitNumber)) != 0;
	}

	@Override
	public int getAnalogOutput(int channel) {
		switch (channel) {
		case 0:
			return m_AnalogOutput & 0xff;
		}
		throw new IllegalArgumentException("no such output: " + channel);
	}

	@Override
	public int getMaxVelo() {
		return 8192;
	}

	@Override
	public int getMaxTravel() {
		return 32767;
	}

	public void testWatchdog() {
		m_TestWatchdog = true;
	}

	@Override
	public void setMpgTarget(int motorNumber, int distance, int speed) {
		m_Motors[motorNumber].setMpgTarget(distance, speed);
	}

	@Override
	public boolean isInMpgMode(int motorNumber) {
		return m_Motors[motorNumber].isInMpgMode();
	}

	@Override
	public void setMpgTargetSpeed(int motorNumber, int speed) {
		m_Motors[motorNumber].setMpgTargetSpeed(speed);
	}

	@Override
	public boolean isIdle(int motorNumber) {
		return m_Motors[motorNumber].isIdle();
	}

	/**
	 * Implemented by the simulator as well as the real device. handleResponse treats a null reply
	 * as no controller and otherwise reads bytes up to index 62.
	 */
	public static interface ToadPlusCommInterface {
		ConnectionState tryToOpenDevice();

		ConnectionState tryToCloseDevice();

		byte[] sendMessage(byte[] message) throws IOException, InterruptedException;
	}
}
