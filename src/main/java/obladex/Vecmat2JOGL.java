package obladex;

import allalio.OpenGLWindow;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Builds the view and projection matrices with vecmath and copies them into the column-major float
 * arrays that glLoadMatrixf and gluProject take. The matrix maths is OpenGLWindow's.
 */
public class Vecmat2JOGL {

	/**
	 * View matrix as OpenGLWindow.lookAt builds it: its X and Y axes come out negated, which the
	 * mirrored left/right and the flipped Y of glOrtho undo.
	 */
	public static void lookAt(Matrix4d m, Point3f eye, Point3f center, Vector3f up) {
		OpenGLWindow.lookAt(m, eye, center, up);
	}

	/**
	 * Orthographic projection with Y flipped, near and far being distances in front of the eye as
	 * in GL's glOrtho. OpenGLWindow.glOrtho takes them as eye-space Z values instead, hence the
	 * negation.
	 */
	public static void glOrtho(Matrix4d m, double left, double right, double bottom, double top, double near, double far) {
		OpenGLWindow.glOrtho(m, left, right, bottom, top, -near, -far);
	}

	/**
	 * Copies m into dest in column-major order, as glLoadMatrixf expects.
	 */
	public static void setOpenGlMatrixFromMatrix4d(float[] dest, Matrix4d m) {
		OpenGLWindow.glLoadMatrix(dest, m);
	}

	/**
	 * Multiplies the column-major matrix m by a translation on the right, as glTranslatef does to
	 * the current matrix.
	 */
	public static void glTranslate(float[] m, double x, double y, double z) {
		// Adds x, y and z times the first three columns to the fourth column. Those columns are
		// only read here, so the order of i does not matter. Starting from the identity, x = 2
		// gives m[12] = 2.
		for (int i = 0; i < 4; i++)
			m[12 + i] += (float) (m[i] * x + m[4 + i] * y + m[8 + i] * z);
	}

	/**
	 * Multiplies the column-major matrix m by a scaling on the right, as glScalef does to the
	 * current matrix.
	 */
	public static void glScale(float[] m, double x, double y, double z) {
		// Columns 0 to 2 are scaled and the translation column m[12..15] stays as it is. Each
		// product is narrowed back to float.
		for (int i = 0; i < 4; i++) {
			m[i] *= x;
			m[4 + i] *= y;
			m[8 + i] *= z;
		}
	}
}
