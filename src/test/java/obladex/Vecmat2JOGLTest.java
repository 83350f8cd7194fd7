package obladex;

import static org.junit.jupiter.api.Assertions.*;

import com.jogamp.math.Vec3f;
import com.jogamp.opengl.fixedfunc.GLMatrixFunc;
import com.jogamp.opengl.util.PMVMatrix;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.junit.jupiter.api.Test;

/**
 * Compares Vecmat2JOGL with JOGL's PMVMatrix, which computes glOrthof, gluLookAt, glTranslatef and
 * glScalef by GL's own formulas.
 */
class Vecmat2JOGLTest {

	/**
	 * The expected product is read back from the modelview matrix, which is where the calls below
	 * build it.
	 */
	private static float[] gl(PMVMatrix m) {
		float[] out = new float[16];
		m.glGetFloatv(GLMatrixFunc.GL_MODELVIEW_MATRIX, out, 0);
		return out;
	}

	/**
	 * As ToolpathDisplayPanel sets them up (left/right mirrored, near/far as distances), projection
	 * times view is GL's glOrtho times gluLookAt: the flipped axes cancel and depth grows away from
	 * the eye.
	 */
	@Test
	void toolpathViewAndProjectionEqualGlOrthoTimesGluLookAt() {
		double aspect = 1.5, zoom = 200, near = -500, far = 1000;
		Matrix4d view = new Matrix4d(), proj = new Matrix4d();
		Vecmat2JOGL.lookAt(view, new Point3f(3, -4, 5), new Point3f(1, 2, -1), new Vector3f(0, 0, 1));
		// Left and right are passed mirrored, and near is negative. The plain GL call below gets
		// -aspect*zoom to aspect*zoom.
		Vecmat2JOGL.glOrtho(proj, aspect * zoom, -aspect * zoom, -zoom, zoom, near, far);
		// This leaves proj = proj × view, so view applies first, matching glOrthof followed by
		// gluLookAt.
		proj.mul(view);
		float[] ours = new float[16];
		Vecmat2JOGL.setOpenGlMatrixFromMatrix4d(ours, proj);

		PMVMatrix expected = new PMVMatrix();
		expected.glOrthof((float) (-aspect * zoom), (float) (aspect * zoom), (float) -zoom, (float) zoom, (float) near, (float) far);
		expected.gluLookAt(new Vec3f(3, -4, 5), new Vec3f(1, 2, -1), new Vec3f(0, 0, 1));
		assertArrayEquals(gl(expected), ours, 1e-6f);
	}

	@Test
	void translateAndScaleMultiplyOnTheRightAsGlTranslatefAndGlScalef() {
		// Column-major, as glLoadMatrixf reads it. The last row (0.1, 0, 0.2, 1) is not affine, so
		// a product that skipped the fourth row would show.
		float[] m = { 0.5f, -1, 2, 0.1f, 3, 0.25f, -2, 0, 1, 4, -0.5f, 0.2f, 7, -3, 9, 1 };
		PMVMatrix expected = new PMVMatrix();
		expected.glLoadMatrixf(m, 0);
		expected.glTranslatef(2, -3, 5);
		expected.glScalef(4, 0.5f, -2);

		Vecmat2JOGL.glTranslate(m, 2, -3, 5);
		// Both calls multiply on the right, so swapping translate and scale would change the
		// result.
		Vecmat2JOGL.glScale(m, 4, 0.5, -2);
		assertArrayEquals(gl(expected), m, 1e-5f);
	}
}
