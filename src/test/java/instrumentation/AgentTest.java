/*
 * Agent.getObjectSize must throw IllegalStateException unless the JVM itself loaded the agent.
 */
package instrumentation;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AgentTest {

	@Test
	void sizeNeedsTheAgentLoadedByTheJvm() {
		assertThrows(IllegalStateException.class, () -> Agent.getObjectSize(new Object()));
	}
}
