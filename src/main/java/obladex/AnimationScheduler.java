/*
 * Batches widget repaint requests and replays them on the UI event thread from a background daemon
 * thread, which wakes once per frame interval. Callers queue a widget with scheduleRepaint; every
 * tick drains the whole queue. setAnimationFPS changes the tick length.
 */
package obladex;

import com.obladex.uwk.UWKit;
import com.obladex.uwk.widgets.Widget;

import java.util.LinkedList;

public class AnimationScheduler {

	/**
	 * Pending repaints, guarded by its own monitor. Duplicates are kept, so a widget queued twice
	 * in one tick is repainted twice.
	 */
	private static LinkedList<Widget> m_Widgets = new LinkedList<>();
	
	private static int m_SleepTime = 100;
	
	
	/**
	 * The rate is clamped to 1..100 before conversion, so the tick lies between 10 and 1000 ms;
	 * for example, 30 FPS gives (int)(1000 / 30) = 33 ms.
	 */
	public static void setAnimationFPS(double FPS) {
		if (FPS < 1) FPS = 1;
		if (FPS > 100) FPS = 100;
		m_SleepTime = (int)(1_000 / FPS);
	}
	
	
	public static void scheduleRepaint(Widget w) {
		synchronized (m_Widgets) {
			m_Widgets.add(w);
		}
	}
	
	
	static {
		// The thread starts when the class is first loaded and runs until interrupted. As a daemon
		// thread it does not keep the JVM alive.
		Thread thread = new Thread(() -> {
			try {
				while (true) {
					Thread.sleep(m_SleepTime);
					synchronized (m_Widgets) {
						for (final Widget widget : m_Widgets) {
							// Each repaint is posted to the event thread rather than run here,
							// because widgets are painted on that thread.
							UWKit.scheduleInEDT(() -> widget.repaint());
							
						}
						// The queue is cleared while the lock is still held, so a widget added
						// during the loop waits for the next tick instead of being dropped.
						m_Widgets.clear();
					}
				}
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}, "AnimationScheduler");
		thread.setDaemon(true);
		thread.start();
	}
	
	
}
