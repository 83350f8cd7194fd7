package obladex.planner;

import obladex.gcode.Machcode;

/**
 * Contract between the G-code producer and the real-time motion planner.
 */
public interface ToolPathPlannerInterface {

	/**
	 * Interface to the tool path planner. Planner setup
	 * @param pauseVelocity the pause velocity
	 * @param cycleTime the cycle time
	 * @param maxVelocity the maximum velocity
	 * @param maxAcceleration the maximum acceleration
	 * @param zScaler the Z scaler
	 */
	public void setParameters(double pauseVelocity, double cycleTime, double maxVelocity,
			double maxAcceleration, double zScaler);

	/**
	 * Interface to the tool path planner. Begin processing of Segments
	 * @param simulation set true in case of simulation run
	 * @param startPosition the starting position
	 */
	public void startPlanner(boolean simulation, double[] startPosition);

	/**
	 * Interface to the tool path planner. Stop the planner.
	 * @return a time value reported by the implementation
	 */
	public double stopPlanner();

	/**
	 * Interface to the tool path planner. Queue a segment.
	 * @param zVelocity velocity value
	 * @param segment the code segment
	 * @throws InterruptedException when interrupted
	 */
	public void queueSegment(double zVelocity, Machcode segment) throws InterruptedException;

	/**
	 * Interface to the tool path planner. Get the machcode currently executed.
	 * @return machcode or null if the current segment is finished
	 */
	public Machcode getCurrentMachCode();

	/**
	 * Interface to the tool path planner. Is the planner waiting for input?
	 * @return true if no machcode is ready
	 */
	public boolean isStarved();

	/**
	 * Interface to the tool path planner.
	 * Wait for all code to be executed before proceeding.
	 * @throws InterruptedException when interrupted
	 */
	public void flush() throws InterruptedException;

	/**
	 * Polled during flush; returning true ends the wait early.
	 */
	public interface InterruptFlush {
		boolean interrupt();
	}

	/**
	 * Interface to the tool path planner. Wait for code to be done, but check for interrupt.
	 * @param checkCancel returns true if we need to return immediately.
	 * @throws InterruptedException when interrupted
	 */
	public void flush(InterruptFlush checkCancel) throws InterruptedException;

	/**
	 * Interface to the tool path planner. Sets the axis scale factors.
	 * @param zScaler scale factors
	 */
	public void setScalers(double[] zScaler);
	
	public interface CaptureMove {
		/**
		 * Receives each emitted move along with its program object and speed.
		 */
		void captureMove(Object program, double speed, double[] pos);
	}

	/**
	 * Sets the callback object for captured moves.
	 * @param captureMove callback object
	 */
	public void setCapture(CaptureMove captureMove);

}
