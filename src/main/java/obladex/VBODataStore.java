/*
 * Holds vertex data in a float buffer with a sequential debug id.
 */
package obladex;

import java.nio.FloatBuffer;

class VBODataStore {
	
	static int m_DebugIDCount;

	int m_DebugID;
	
	boolean m_VBOValid;
	int m_VBOBuffer;

	FloatBuffer m_Data;

	VBODataStore(FloatBuffer data) {
		
		m_DebugID = ++m_DebugIDCount;

		m_Data = data;
	}

}
