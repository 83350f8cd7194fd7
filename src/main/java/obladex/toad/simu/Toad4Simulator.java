package obladex.toad.simu;

import java.io.IOException;

import toad4.CommandFormatter;
import toad4.ResponseParser;
import toad4.ToadComm;

/**
 * Runs the interpreter against its own clock thread and serves ToadComm calls in-process, so the
 * host talks to it like a real board.
 */
public class Toad4Simulator extends CmdInterp implements ToadComm {
	
	private volatile Thread m_Thread;
	private volatile boolean m_IsRunning;
	private volatile boolean m_Connected;
	private volatile byte[] m_RespBuffer = new byte[256];
	private volatile int m_RespLen = 0;
	private final Object m_Wake = new Object();
	
	public void start() {
		if (m_Thread == null) {
			m_Thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						m_IsRunning = true;
						long t0 = System.nanoTime(), tc = 0, k = 0;
						for (;;) {
							// Fires one interrupt per 1/INT_FREQ s of wall time; k counts
							// interrupts done, so after a stall it catches up by firing back to
							// back.
							if ((tc = System.nanoTime() - t0 - k * 1000000000 / Toad4Simulator.INT_FREQ) > 0) {
								tc = System.nanoTime() - t0;
								if (m_Thread.isInterrupted()) {
									break;
								} else {
									// Holding m_IntSema4 keeps each interrupt step from
									// interleaving with other code that locks it.
									synchronized (m_IntSema4) {
										interruptIrq();
										k ++;
									}
								}
							} else if (allQueuesEmpty()) {
								// Sleeps only when no stepper has queued work, so motion timing is
								// not cut by 10 ms gaps. A write wakes it at once, so a new move
								// starts straight away as on the board; the check is repeated
								// under the lock so that no wake-up is missed.
								synchronized (m_Wake) {
									if (allQueuesEmpty())
										m_Wake.wait(10);
								}
							} else {
								Thread.yield();
							}
						}
					} catch (InterruptedException e) {
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						m_IsRunning = false;
						// Clearing the field lets start() create a new thread after this one ends.
						m_Thread = null;
					}
				}
			}, "Toad4Simularor ");
			m_Thread.setPriority(Thread.MAX_PRIORITY);
			m_Thread.setUncaughtExceptionHandler((Thread t, Throwable e) -> {
				System.err.println("class Toad4Simulator: uncaught exception");
				e.printStackTrace();
			});
			m_Thread.start();
			// Blocks until the thread has set m_IsRunning, so callers never see isRunning() false
			// right after start().
			while (!m_IsRunning) {
				try { Thread.sleep(1); } catch (InterruptedException e) { e.printStackTrace(); }
			}
		}
	}
	
	public void stop() {
		// The thread clears m_Thread itself when it ends, so a copy is used here.
		Thread thread = m_Thread;
		if (thread != null) {
			thread.interrupt();
			// Raises priority so the interrupted thread gets scheduled and reaches its exit check
			// soon.
			thread.setPriority(Thread.MAX_PRIORITY);
			// Waits for the finally block, which clears m_IsRunning and m_Thread, so start() can
			// run a new thread right after.
			while (thread.isAlive()) {
				try { Thread.sleep(1); } catch (InterruptedException e) { e.printStackTrace(); }
			}
		}
	}
	
	public boolean isRunning() {
		return m_IsRunning;
	}
	
	public int processMessage(byte[] request, byte[] response, Object dbg) {
		if (dbg != null) {
			// A null dbg keeps the previous debug object instead of clearing it.
			m_Debug = dbg;
		}
		return super.processMessage(request, response);
	}
	
	/**
	 * Checks the first four steppers only.
	 */
	boolean allQueuesEmpty() {
		for (int i = 0; i < 4; i ++) {
			if (m_Steppers[i].size > 0) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Interrupt rate in Hz; one tick is about 42.7 microseconds.
	 */
	static final int INT_FREQ = 23437;
	
	public static void mainx(String[] args) {
		try {
			Toad4Simulator tsim = new Toad4Simulator();
			tsim.start();

			CommandFormatter cf = new CommandFormatter();
			ResponseParser rp = new ResponseParser();
			int resp;
			
			cf.appendGo(0);
			cf.appendMove(0, 1000, 1000);
			cf.appendMove(0, -1000, 2000);
			cf.pack();
			rp.reset(tsim.processMessage(cf.getBuffer(), rp.getBuffer()));
			if ((resp = rp.parseByte()) != 0) {
				System.out.println("Error " + resp);
			}
			if ((resp = rp.parseByte()) != 0) {
				System.out.println("Error " + resp);
			}
			System.out.println("OK");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isConnected() {
		return m_Connected;
	}

	@Override
	public void openConnection(String config) throws DeviceBusyException,
			AccessDeniedException, DeviceNotFound, IOException {
		m_Connected = true;
	}

	@Override
	public void closeConnection() {
		m_Connected = false;
	}

	@Override
	public int read(byte[] buffer, int len) throws Exception {
		if (m_Connected) {
			// Copies at most len bytes, and returns the length of the last write's response even
			// if it was read before.
			int todo = (m_RespLen < len) ? m_RespLen : len;
			System.arraycopy(m_RespBuffer, 0, buffer, 0, todo);
			return todo;
		}
		return 0;
	}

	@Override
	public void write(byte[] buffer, int len) throws Exception {
		if (m_Connected) {
			// The reply is produced synchronously on write and held until the next write replaces
			// it.
			m_RespLen = processMessage(buffer, m_RespBuffer);
			synchronized (m_Wake) {
				m_Wake.notify();
			}
		}
	}

	@Override
	public void flush() throws Exception {
	}

}
