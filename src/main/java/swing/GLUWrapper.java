/*
 * Adapts the toolkit's float-based GLU interface to JOGL's GLU, which works in doubles.
 */
package swing;

import com.obladex.opengl.GL;
import com.obladex.opengl.GLU;

class GLUWrapper implements GLU {
	
	com.jogamp.opengl.glu.GLU m_GLU = new com.jogamp.opengl.glu.GLU();
	
	/**
	 * Widens a float array into a new double array of the same length; a null array throws.
	 */
	private double[] asDouble(float[] A) {
		int lenght = A.length;
		double[] B = new double[lenght];
		for (int i = 0; i < lenght; i++) B[i] = A[i];
		return B;
	}
	
	@Override
	public boolean gluProject(float objX, float objY, float objZ,
		float[] model, int model_offset, float[] proj, int proj_offset,
		int[] view, int view_offset, float[] win, int win_offset) {
		// The output array matches win's length, and the loop below copies all of it back, so
		// slots of win outside the three written at win_offset become 0.
		double[] win_out = new double[win.length];
		boolean result = m_GLU.gluProject(objX, objY, objZ,
			asDouble(model), model_offset, asDouble(proj), proj_offset,
			view, view_offset, win_out, win_offset);
		for (int i=0; i<win_out.length; i++) win[i] = (float)win_out[i];
		return result;
	}
	
	@Override
	public boolean gluUnProject(float winX, float winY, float winZ,
		float[] model, int model_offset, float[] proj, int proj_offset,
		int[] view, int view_offset, float[] obj, int obj_offset) {
		double[] obj_out = new double[obj.length];
		boolean result = m_GLU.gluUnProject(winX, winY, winZ,
			asDouble(model), model_offset, asDouble(proj), proj_offset,
			view, view_offset, obj_out, obj_offset);
		for (int i=0; i<obj_out.length; i++) obj[i] = (float)obj_out[i];
		return result;
	}

	@Override
	public void gluPerspective(GL gl, float fovy, float aspect, float zNear,
		float zFar) {
		// The gl argument is not used; JOGL's GLU acts on the current context.
		m_GLU.gluPerspective(fovy, aspect, zNear, zFar);
	}

	@Override
	public void gluOrtho2D(float left, float right, float bottom, float top) {
		m_GLU.gluOrtho2D(left, right, bottom, top);
	}

}
