/*
 * Adapts the planner's background loop to Runnable so a thread can run it.
 */
package obladex.planner;

class BackgroundTask implements Runnable {
	final ToolPathPlanner planner;

	BackgroundTask(ToolPathPlanner planner) {
		this.planner = planner;
	}

	@Override
	public void run() {
		planner.backgroundRun();
	}
}
