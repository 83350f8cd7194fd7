package obladex.planner;

/**
 * Receives the interpolated moves of a planner, e.g. the motor controller or the toolpath display.
 */
public interface MovePipeline {

	/** queue a move to the given axis position; machcode is the Machcode the move belongs to, or null */
	void queueMove(Object machcode, double[] endPosition) throws InterruptedException;

	/** wait until all queued moves have been passed on */
	void flush() throws InterruptedException;
}
