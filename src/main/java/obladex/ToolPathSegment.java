package obladex;

class ToolPathSegment
{
	static int			m_DebugIDCount;
	int					m_DebugID				= ++m_DebugIDCount;
	boolean 			m_SpindleOn;
	boolean 			m_Plan;
	int 				m_DataStart;
	int 				m_DataEnd;
	int					m_DirtyStart;
	int					m_DirtyEnd;
	VBODataStore 		m_VBO;
	
	void updateDirty(int start,int end)
	{
		// A pending dirty range is widened to include start..end; after an upload m_DirtyEnd is 0
		// and the range starts anew.
		if (m_DirtyEnd > 0) {
			if (start < m_DirtyStart) {
				m_DirtyStart = start;
			}
			if (end > m_DirtyEnd) {
				m_DirtyEnd = end;
			}
		} else {
			m_DirtyStart = start;
			m_DirtyEnd   = end;
		}
	}
}
