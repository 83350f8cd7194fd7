/*
 * Keeps the Instrumentation that the JVM passes to premain when this class runs as a Java agent,
 * and uses it to measure object sizes.
 */
package instrumentation;

import java.lang.instrument.Instrumentation;

public class Agent 
{
	private static volatile Instrumentation globalInstr;
	
	public static void premain(String args, Instrumentation inst) {
	   globalInstr = inst;
	}
	
	/** 
	 * Get the size of an object in bytes.
	 */
	public static long getObjectSize(Object o)
	{
		// Fails with IllegalStateException until premain has stored the instance.
		if (globalInstr == null)
			throw new IllegalStateException("Agent not initted");
		
		return globalInstr.getObjectSize(o);
	}
}
