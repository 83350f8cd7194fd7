package obladex;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

/**
 * The toolpath view uploads only what changed since the last upload.
 */
class ToolPathTest {

	@Test
	void pointAddedAfterAnUploadMarksOnlyItselfDirty() throws Exception {
		ToolPath path = new ToolPath();
		path.putPlan(true, 0, 0, 0);
		path.putPlan(true, 1, 0, 0);
		path.putPlan(true, 1, 1, 0);
		Field current = ToolPath.class.getDeclaredField("m_CurrentSegment");
		current.setAccessible(true);
		ToolPathSegment segment = (ToolPathSegment)current.get(path);
		// as renderToolPath leaves it after the upload
		segment.m_DirtyStart = 0;
		segment.m_DirtyEnd = 0;

		path.putPlan(true, 2, 2, 0);
		assertEquals(9, segment.m_DirtyStart);
		assertEquals(12, segment.m_DirtyEnd);
	}
}
