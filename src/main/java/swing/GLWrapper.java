/*
 * Thin adapter that forwards the toolkit's GL calls to a JOGL GL2 object. test() is a standalone
 * sequence that streams one vertex through a mapped buffer object and prints each GL error code.
 */
package swing;

import com.obladex.opengl.GL;
import com.jogamp.opengl.GL2;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

class GLWrapper implements GL {

	GL2 m_GL;
	
	public void test() {
		// Reports whether the driver exposes glMapBufferRange before it is used below.
		System.out.println(m_GL.isFunctionAvailable("glMapBufferRange"));
		// Bytes per float, used to size the mapped range.
		int sizeof = 4;
		
		float[] vertices = new float[] { 0, 0, 0 };
		int[] buffers = new int[1];
		
		m_GL.glGenBuffers(1, buffers, 0);
		// Each step prints glGetError as four hex digits to stderr, so a failing call can be
		// pinpointed.
		System.err.printf("%04X\n", m_GL.glGetError());
		
		m_GL.glBindBuffer(GL2.GL_ARRAY_BUFFER, buffers[0]);
		System.err.printf("%04X\n", m_GL.glGetError());
		
		// Reserves 1048576 bytes with no initial data; only the first 12 bytes are mapped and
		// filled below.
		m_GL.glBufferData(GL2.GL_ARRAY_BUFFER, 1048576L, null, GL2.GL_STREAM_DRAW);
		System.err.printf("%04X\n", m_GL.glGetError());

		m_GL.glBindBuffer(GL2.GL_ARRAY_BUFFER, 0);
		System.err.printf("%04X\n", m_GL.glGetError());
		
		m_GL.glBindBuffer(GL2.GL_ARRAY_BUFFER, buffers[0]);
		System.err.printf("%04X\n", m_GL.glGetError());
		
		// Maps vertices.length * 4 = 12 bytes for both reading and writing.
		ByteBuffer mapped = m_GL.glMapBufferRange(GL2.GL_ARRAY_BUFFER, 0, vertices.length * sizeof, GL2.GL_MAP_WRITE_BIT|GL2.GL_MAP_READ_BIT);
		System.err.printf("%04X\n", m_GL.glGetError());
		
		if (mapped != null) {
			FloatBuffer floats = mapped.asFloatBuffer();
			floats.position(0);
			floats.put(vertices, 0, vertices.length);
			
			// The buffer has to be unmapped before GL may draw from it.
			m_GL.glUnmapBuffer(GL2.GL_ARRAY_BUFFER);

			m_GL.glBindBuffer(GL2.GL_ARRAY_BUFFER, buffers[0]);
			m_GL.glEnableClientState(GL2.GL_VERTEX_ARRAY);
			// With a buffer bound, the long argument is a byte offset into that buffer, not a
			// client pointer.
			m_GL.glVertexPointer(3, GL2.GL_FLOAT, 0, 0L);
			// vertices.length / 3 = 1 vertex, so the line strip draws a single point's worth of
			// data.
			m_GL.glDrawArrays(GL2.GL_LINE_STRIP, 0, vertices.length / 3);
			m_GL.glDisableClientState(GL2.GL_VERTEX_ARRAY);
		}
	}
	
	public int glGetError() {
		return m_GL.glGetError();
	}
	
	public void glBufferSubData(int target, long offset, long length, java.nio.Buffer data) {
		m_GL.glBufferSubData(target, offset, length, data);
	}
	public java.nio.ByteBuffer glMapBufferRange(int target, long offset, long length, int access) {
		return m_GL.glMapBufferRange(target, offset, length, access);
	}
	
	public java.nio.ByteBuffer glMapBuffer(int target, int access) {
		return m_GL.glMapBuffer(target, access);
	}
	
	public boolean glUnmapBuffer(int target) {
		return m_GL.glUnmapBuffer(target);
	}
	
	public void glBufferData(int target, long size, Buffer data, int usage) {
		m_GL.glBufferData(target, size, data, usage);
	}
	
	public void glBindBuffer(int target, int buffer) {
		m_GL.glBindBuffer(target, buffer);
	}
	public void glGenBuffers(int n, int[] buffers, int offset) {		
		m_GL.glGenBuffers(n, buffers, offset);
	}
	public void glDeleteBuffers(int n, int[] buffers, int offset) {
		m_GL.glDeleteBuffers(n, buffers, offset);
	}
	
	public void glEnableClientState(int array) {
		m_GL.glEnableClientState(array);
	}
	public void glDisableClientState(int array) {
		m_GL.glDisableClientState(array);
	}
	public void glVertexPointer(int size, int type, int stride, Buffer pointer) {
		m_GL.glVertexPointer(size, type, stride, pointer);
	}
	public void glVertexPointer(int size, int type, int stride, long offset) {
		// Only valid while a buffer object is bound to GL_ARRAY_BUFFER, since the offset points
		// into it.
		m_GL.glVertexPointer(size, type, stride, offset);
	}
	
	public void glNormalPointer(int type, int stride, Buffer pointer) {
		m_GL.glNormalPointer(type, stride, pointer);
	}
	
	public void glDrawElements(int mode, int count, int type, java.nio.Buffer indices) {
		m_GL.glDrawElements(mode, count, type, indices);
	}
	
	public void glDrawArrays(int mode, int first, int count) {
		m_GL.glDrawArrays(mode, first, count);
	}
	
	public GLWrapper(com.jogamp.opengl.GL glContext) {
		// The context must provide the GL2 profile, or this cast throws ClassCastException.
		m_GL = (GL2)glContext;
	}

	public void glPolygonOffset(float factor, float units) {
		m_GL.glPolygonOffset(factor, units);
	}

	public void glPolygonMode(int face, int mode) {
		m_GL.glPolygonMode(face, mode);
	}

	public void glBegin(int primitive) {
		m_GL.glBegin(primitive);
	}

	public void glVertex3f(float x, float y, float z) {
		m_GL.glVertex3f(x, y, z);
	}

	public void glEnd() {
		m_GL.glEnd();
	}

	@Override
	public void glGetFloatv(int pname, float[] params, int offset) {
		m_GL.glGetFloatv(pname, params, offset);
	}

	@Override
	public void glGetIntegerv(int pname, int[] params, int offset) {
		m_GL.glGetIntegerv(pname, params, offset);
	}

	@Override
	public String glGetString(int name) {
		return m_GL.glGetString(name);
	}

	@Override
	public void glClear(int mask) {
		m_GL.glClear(mask);
	}

	@Override
	public void glEnable(int cap) {
		m_GL.glEnable(cap);
	}

	@Override
	public void glDisable(int cap) {
		m_GL.glDisable(cap);
	}

	@Override
	public void glLineWidth(float width) {
		m_GL.glLineWidth(width);
	}

	@Override
	public void glViewport(int x, int y, int width, int height) {
		m_GL.glViewport(x, y, width, height);
	}

	@Override
	public void glMatrixMode(int mode) {
		m_GL.glMatrixMode(mode);
	}

	@Override
	public void glLoadMatrixf(float[] m, int offset) {
		m_GL.glLoadMatrixf(m, offset);
	}

	@Override
	public void glLightfv(int light, int pname, float[] params, int offset) {
		m_GL.glLightfv(light, pname, params, offset);
	}

	@Override
	public void glBlendFunc(int sfactor, int dfactor) {
		m_GL.glBlendFunc(sfactor, dfactor);
	}

	@Override
	public void glPushMatrix() {
		m_GL.glPushMatrix();
	}

	@Override
	public void glTranslatef(float x, float y, float z) {
		m_GL.glTranslatef(x, y, z);
	}

	@Override
	public void glColor3f(float r, float g, float b) {
		m_GL.glColor3f(r, g, b);
	}

	@Override
	public void glPopMatrix() {
		m_GL.glPopMatrix();
	}

	@Override
	public void glClearColor(float r, float g, float b, float a) {
		m_GL.glClearColor(r, g, b, a);
	}

	@Override
	public void glColorPointer(int size, int type, int stride, Buffer pointer) {
		// Any component count other than 4 is rejected before reaching JOGL.
		if (size != 4) throw new IllegalArgumentException(
			"ANDROID ONLY SUPPORT glColorPointer(4, ...)");
		m_GL.glColorPointer(size, type, stride, pointer);
	}

	@Override
	public void glFrontFace(int mode) {
		m_GL.glFrontFace(mode);
	}

	@Override
	public void glClearDepthf(float depth) {
		// Forwards to desktop glClearDepth, which takes the depth as a double.
		m_GL.glClearDepth(depth);
	}

	@Override
	public void glShadeModel(int mode) {
		m_GL.glShadeModel(mode);
	}

	@Override
	public void glDepthFunc(int func) {
		m_GL.glDepthFunc(func);
	}

	@Override
	public void glHint(int target, int mode) {
		m_GL.glHint(target, mode);
	}

	@Override
	public void glLoadIdentity() {
		m_GL.glLoadIdentity();
	}

	@Override
	public void glScalef(float x, float y, float z) {
		m_GL.glScalef(x, y, z);
	}

	@Override
	public void glRotatef(float angle, float x, float y, float z) {
		m_GL.glRotatef(angle, x, y, z);
	}

}
