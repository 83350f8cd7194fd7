/*
 * Shows a height map in a Swing window through JOGL, with an orthographic camera that orbits a
 * look-at point. run() builds the frame and panel on the event thread and registers this object as
 * the GL listener. reshape() records the panel size and creates the GLU helper, and display()
 * calls render(), which rebuilds the view and projection arrays from m_Rotation, m_Tilt and m_Zoom
 * before drawing the height map, the axes and the axis indicators. Mouse drags feed onSwipe and
 * the wheel feeds onPinch; each changes the camera state and repaints. updateHeightMap swaps in a
 * new shape.
 */
package allalio;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLJPanel;
import com.jogamp.opengl.glu.GLU;

import obladex.gcode.FilePos;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.nio.FloatBuffer;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3f;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

public class OpenGLWindow implements GLEventListener {

	/**
	 * Copies m into the column-major order glLoadMatrixf expects: element (row r, column c) goes
	 * to index c*4+r, so the translation m03, m13, m23 lands at 12, 13, 14.
	 */
	public static void glLoadMatrix(float dest[], Matrix4d m) {
		dest[0] = (float) m.m00;
		dest[1] = (float) m.m10;
		dest[2] = (float) m.m20;
		dest[3] = (float) m.m30;

		dest[4] = (float) m.m01;
		dest[5] = (float) m.m11;
		dest[6] = (float) m.m21;
		dest[7] = (float) m.m31;

		dest[8] = (float) m.m02;
		dest[9] = (float) m.m12;
		dest[10] = (float) m.m22;
		dest[11] = (float) m.m32;

		dest[12] = (float) m.m03;
		dest[13] = (float) m.m13;
		dest[14] = (float) m.m23;
		dest[15] = (float) m.m33;
	}

	/**
	 * Fills m with an orthographic projection that maps the box to -1..1. Its y scale is
	 * -2/(top-bottom) and its z scale is +2/(far-near). For example, left=-2 and right=2 give
	 * m00=0.5 and m03=0.
	 */
	public static void glOrtho(Matrix4d m, double left, double right, double bottom,
			double top, double near, double far) {
		double rfx = -(right + left) / (right - left);
		double rfy = -(top + bottom) / (top - bottom);
		double rfz = -(far + near) / (far - near);
		m.m00 = 2.0 / (right - left);
		m.m01 = 0.0;
		m.m02 = 0.0;
		m.m03 = rfx;

		m.m10 = 0.0;
		m.m11 = -2.0 / (top - bottom);
		m.m12 = 0.0;
		m.m13 = rfy;

		m.m20 = 0.0;
		m.m21 = 0.0;
		m.m22 = 2.0 / (far - near);
		m.m23 = rfz;

		m.m30 = 0.0;
		m.m31 = 0.0;
		m.m32 = 0.0;
		m.m33 = 1.0;
	}

	/**
	 * V is the unit vector from center to eye, and U starts as the negated up vector. S = U×V
	 * gives the side axis, and U is then rebuilt as V×S so that all three are orthogonal. S, U and
	 * V become the rotation rows. If up is parallel to V, both cross products are zero.
	 */
	public static final void lookAt(Matrix4d m, Tuple3f eye, Tuple3f center, Tuple3f up ) {
		
		Vector3d directionLightVDouble = new Vector3d();
		directionLightVDouble.x = eye.x - center.x;
		directionLightVDouble.y = eye.y - center.y;
		directionLightVDouble.z = eye.z - center.z;

		directionLightVDouble.normalize();

		Vector3d directionLightUDouble = new Vector3d(up);
		
		directionLightUDouble.negate();

		Vector3d directionLightSDouble = new Vector3d();
		directionLightSDouble.cross(directionLightUDouble,
				directionLightVDouble);
		directionLightUDouble.cross(directionLightVDouble,
				directionLightSDouble);

		directionLightSDouble.normalize();
		directionLightUDouble.normalize();

		m.setIdentity();
		m.m00 = directionLightSDouble.x;
		m.m01 = directionLightSDouble.y;
		m.m02 = directionLightSDouble.z;

		m.m10 = directionLightUDouble.x;
		m.m11 = directionLightUDouble.y;
		m.m12 = directionLightUDouble.z;

		m.m20 = directionLightVDouble.x;
		m.m21 = directionLightVDouble.y;
		m.m22 = directionLightVDouble.z;
		Vector3d translation = new Vector3d(eye);
		translation.negate();
		Matrix4d tm = new Matrix4d();
		tm.setIdentity();

		tm.setTranslation(translation);
		// m = m·tm, so points are first moved by -eye and then rotated.
		m.mul(m, tm);
	}

	private int m_ImageNo = 0;
	public GLJPanel m_OpenGLPanel;
	/**
	 * Initial camera offset: one unit along -Y. setupViewMatrixes rotates this offset around
	 * m_LookAt.
	 */
	Point3f m_LookFrom = new Point3f(0, -1, 0);
	Vector3f m_Up = new Vector3f(0, 0, 1);
	Point3f m_LookAt = new Point3f(0, 0, 0);

	/**
	 * Written by updateHeightMap from any thread and read once per frame by renderHeightMap.
	 */
	private volatile GLShape m_HeightMap;
	private FilePos m_FilePos;
	GLShape m_Sphere = GLShape.createSphere(0.05f, 16, 16);

	private double m_Rotation = Math.toRadians(30);
	private double m_Tilt = Math.toRadians(-45);
	private int m_Width;
	private int m_Height;
	/**
	 * Half the view height in world units. Each wheel step multiplies or divides it by
	 * m_ZoomFactor.
	 */
	private float m_Zoom = 1000;
	private float m_ZoomFactor = 1.1f;

	private float[] m_ViewPort = new float[4];
	/**
	 * Column-major outputs of setupViewMatrixes, read by render and renderAxisIndicators in the
	 * same frame.
	 */
	private float[] m_ViewMat = new float[16];
	private float[] m_ProjectionMat = new float[16];
	private float m_IndicatorSize = 0.1f;
	private GLU m_GLU;

	private GLShape m_Xindicator = GLShape.createLines(new float[] { 0, 0, 0,
			m_IndicatorSize, 0, 0 });
	private GLShape m_Yindicator = GLShape.createLines(new float[] { 0, 0, 0, 0,
			m_IndicatorSize, 0 });
	private GLShape m_Zindicator = GLShape.createLines(new float[] { 0, 0, 0, 0, 0,
			m_IndicatorSize });
	double m_GridSpacing;

	float m_CharWidth = 0.02f;
	float m_CharHeight = 0.04f;

	/**
	 * The letters are drawn under identity matrices, so their sizes are in normalized device
	 * units; X is two crossing segments centred on the origin.
	 */
	GLShape m_XLetter = GLShape.createLines(new float[] { -m_CharWidth, -m_CharHeight,
			0, m_CharWidth, m_CharHeight, 0, -m_CharWidth, m_CharHeight, 0,
			m_CharWidth, -m_CharHeight, 0 });
	GLShape m_YLetter = GLShape.createLines(new float[] {

	0, 0, 0, -m_CharWidth, m_CharHeight, 0,

	0, 0, 0, m_CharWidth, m_CharHeight, 0,

	0, 0, 0, 0, -m_CharHeight, 0

	});
	GLShape m_ZLetter = GLShape.createLines(new float[] {

	-m_CharWidth, m_CharHeight, 0, m_CharWidth, m_CharHeight, 0,

	m_CharWidth, m_CharHeight, 0, -m_CharWidth, -m_CharHeight, 0,

	-m_CharWidth, -m_CharHeight, 0, m_CharWidth, -m_CharHeight, 0

	});

	int count = 0;
	/**
	 * Last mouse position seen by onSwipe, used to turn the next event into a delta.
	 */
	int m_PrevX;
	int m_PrevY;

	public OpenGLWindow() {
	};

	public OpenGLWindow(final FloatBuffer hm, int sx, int sy) {
		// Rewinds and copies every value up to the buffer's limit.
		float tmp[] = new float[hm.limit()];
		hm.rewind();
		hm.get(tmp);
		m_HeightMap = GLShape.createHeightMap(sx, sy, 1, 1, tmp);
	}

	public OpenGLWindow(float[] hm, int sx, int sy) {
		m_HeightMap = GLShape.createHeightMap(sx, sy, 1, 1, hm);
	}

	private void setupViewMatrixes(GL gl) {

		m_ViewPort[0] = 0;
		m_ViewPort[1] = 0;
		m_ViewPort[2] = m_Width;
		m_ViewPort[3] = m_Height;

		Matrix4d m = new Matrix4d();

		// The eye offset is rotated about X by the tilt first, then about Z by the rotation, so
		// the tilt sets elevation and the rotation orbits around vertical Z. With offset (0,-1,0)
		// and a tilt of -45°, rotX gives (0,-0.707,0.707), which puts the eye above the look-at
		// point.
		Point3f myEye = new Point3f(m_LookFrom);
		Vector3f myUp = new Vector3f(m_Up);

		myEye.sub(m_LookAt);

		Matrix4d rot = new Matrix4d();
		rot.rotX(m_Tilt);
		rot.transform(myEye, myEye);

		Matrix4d rot2 = new Matrix4d();
		rot2.rotZ(m_Rotation);
		rot2.transform(myEye, myEye);
		myEye.add(m_LookAt);

		lookAt(m, myEye, m_LookAt, myUp);
		Matrix4d proj = new Matrix4d();
		double aspect = (double) m_Width / m_Height;

		// left starts at +1 and right at -1, so glOrtho gets a negative x scale. At 800×450 with
		// zoom 1000, left=1777.8 and right=-1777.8.
		double left = 1, right = -1, bottom = -1, top = 1;

		left *= aspect * m_Zoom;
		right *= aspect * m_Zoom;
		bottom *= m_Zoom;
		top *= m_Zoom;

		// near=1000 and far=-1000, so far-near is -2000.
		glOrtho(proj, left, right, bottom, top, 1000, -1000);

		glLoadMatrix(m_ViewMat, m);
		glLoadMatrix(m_ProjectionMat, proj);
	} 

	/**
	 * Prints the 16 values in array order, four per line.
	 */
	static void printMat(float[] mat) {
		for (int i = 0; i < 16; i++) {
			System.out.printf("%8.3f", mat[i]);
			if ((i + 1) % 4 == 0)
				System.out.println();

		}
	}

	public void renderAxisIndicators(GL2 gl) {
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadMatrixf(m_ProjectionMat, 0);
		// 0.8 of the half-extent. It is multiplied by the zoom (and by the aspect for x) to turn
		// it into eye-space units, because the translation is applied after the ortho matrix is
		// loaded.
		float posx = (1 - 2 * m_IndicatorSize);
		float posy = 1 - 2 * m_IndicatorSize;

		gl.glTranslatef(posx * m_Zoom * m_Width / m_Height, posy * m_Zoom, 0);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadMatrixf(m_ViewMat, 0);
		// Centering on the look-at point and scaling by the zoom keeps the indicators the same
		// size on screen at any zoom.
		gl.glTranslatef(m_LookAt.x, m_LookAt.y, m_LookAt.z);
		gl.glScalef(m_Zoom, m_Zoom, m_Zoom);

		gl.glColor3f(1, 0, 0);
		m_Xindicator.render(gl);
		gl.glColor3f(0, 1, 0);
		m_Yindicator.render(gl);
		gl.glColor3f(0, 0, 1);
		m_Zindicator.render(gl);

		float[] out = new float[3];
		float[] mv = new float[16];
		float[] proj = new float[16];
		// With this viewport, gluProject returns normalized device coordinates, which match the
		// identity matrices loaded below.
		int[] viewport = { -1, -1, 2, 2 };
		gl.glGetFloatv(GL2.GL_PROJECTION_MATRIX, proj, 0);
		gl.glGetFloatv(GL2.GL_MODELVIEW_MATRIX, mv, 0);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadIdentity();
		// Each letter sits where twice the arrow length projects, just past the tip. The push/pop
		// pair restores the identity for the next letter.
		gl.glPushMatrix();
		m_GLU.gluProject(m_IndicatorSize * 2, 0, 0, mv, 0, proj, 0, viewport, 0,
				out, 0);
		gl.glTranslatef(out[0], out[1], 0);
		gl.glColor3f(1, 0, 0);
		m_XLetter.render(gl);
		gl.glPopMatrix();

		gl.glPushMatrix();
		m_GLU.gluProject(0, m_IndicatorSize * 2, 0, mv, 0, proj, 0, viewport, 0,
				out, 0);
		gl.glTranslatef(out[0], out[1], 0);
		gl.glColor3f(0, 1, 0);
		m_YLetter.render(gl);
		gl.glPopMatrix();

		gl.glPushMatrix();
		m_GLU.gluProject(0, 0, m_IndicatorSize * 2, mv, 0, proj, 0, viewport, 0,
				out, 0);
		gl.glTranslatef(out[0], out[1], 0);
		gl.glColor3f(0, 0, 1);
		m_ZLetter.render(gl);
		gl.glPopMatrix();

	}

	/**
	 * Can be called from any thread: m_HeightMap is volatile, and the repaint is queued on the
	 * event thread behind the window that run() queues there, so run() must have been called.
	 */
	public void updateHeightMap(final GLShape hm, final FilePos fp) {
		m_HeightMap = hm;
		m_FilePos = fp;
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				m_OpenGLPanel.repaint();
			}
		});
	}

	void renderHeightMap(GL2 gl) {

		gl.glColor3f(0.5f, 0.5f, 0.5f);
		// Read once into a local, so the null check and the render use the same shape even if the
		// field is swapped meanwhile.
		GLShape hm = m_HeightMap;
		if (hm != null)
			hm.render(gl);
	}

	void render(GL2 gl) {
		// Recomputed every frame because size, zoom and angles may have changed since the last
		// one.
		setupViewMatrixes(gl);

		gl.glClear(GL.GL_DEPTH_BUFFER_BIT | GL.GL_COLOR_BUFFER_BIT);
		gl.glClear(GL.GL_COLOR_BUFFER_BIT);
		gl.glClear(GL.GL_DEPTH_BUFFER_BIT);
		gl.glEnable(GL2.GL_DEPTH_TEST);
		gl.glEnable(GL2.GL_LINE_SMOOTH);
		gl.glLineWidth(2);
		gl.glCullFace(GL.GL_BACK);
		
		
		gl.glViewport(0, 0, m_Width, m_Height);
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadMatrixf(m_ProjectionMat, 0);

		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadMatrixf(m_ViewMat, 0);

		float diffuse[] = { 0.9f, 0.9f, 0.9f, 0.9f }; // diffuse light (RGBA)
		float ambient[] = { 0.01f, 0.01f, 0.01f, 0.1f }; // weak ambient light (RGBA)
		float light_position[] = { 1.0f, 1.0f, 1.0f, 0.0f }; // 0.0f at end identifies light as directional

		// With w=0 the light is directional. Its direction comes from the unrotated m_LookFrom,
		// not from the orbiting eye.
		light_position[0] = m_LookFrom.x - 10.0f;
		light_position[1] = m_LookFrom.y;
		light_position[2] = m_LookFrom.z + 10.0f;

		gl.glBlendFunc(GL2.GL_SRC_ALPHA, GL2.GL_ONE_MINUS_SRC_ALPHA);

		gl.glEnable(GL2.GL_BLEND);
		gl.glEnable(GL2.GL_LINE_SMOOTH);

		gl.glLineWidth(1.0f);
		gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_DIFFUSE, diffuse, 0);
		gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_AMBIENT, ambient, 0);
		gl.glEnable(GL2.GL_LIGHT0);

		gl.glEnable(GL2.GL_LIGHTING);
		// Set after the modelview matrix is loaded, so the view transforms the direction and the
		// light stays fixed in world space.
		gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_POSITION, light_position, 0);

		gl.glEnable(GL2.GL_COLOR_MATERIAL);

		renderHeightMap(gl);

		GLShape Xaxis = GLShape.createLines(new float[] { 0, 0, 0, 1000, 0, 0 });
		GLShape Yaxis = GLShape.createLines(new float[] { 0, 0, 0, 0, 500, 0 });
		GLShape Zaxis = GLShape.createLines(new float[] { 0, 0, 0, 0, 0, 250 });
		Xaxis.render(gl);
		Yaxis.render(gl);
		Zaxis.render(gl);

		// Indicators are drawn over everything, unlit, in their plain colors.
		gl.glDisable(GL2.GL_DEPTH_TEST);
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glDisable(GL2.GL_LIGHT0);
		renderAxisIndicators(gl);

	}

	@Override
	public void display(GLAutoDrawable drawable) {
		render((GL2) drawable.getGL());
	}

	public void onSwipe(boolean start, int x, int y, boolean right) {

		// A press resets the previous position, so the first delta is zero.
		if (start) {
			m_PrevX = x;
			m_PrevY = y;
		}

		float dx = 0;
		float dy = 0;

		dx = x - m_PrevX;
		dy = y - m_PrevY;

		// 1 pixel is 1/200 rad of rotation and 1/100 rad of tilt; a 100-pixel drag right changes
		// the rotation by -0.5 rad.
		m_Rotation -= dx / 200.0;
		m_Tilt -= dy / 100.0;

		// The clamp keeps the eye offset off the Z up vector, where the lookAt cross products
		// would be zero.
		if (m_Tilt > (float) Math.toRadians(89.9))
			m_Tilt = (float) Math.toRadians(89.9);
		if (m_Tilt < (float) Math.toRadians(-89.9))
			m_Tilt = (float) Math.toRadians(-89.9);

		m_PrevX = x;
		m_PrevY = y;
		m_OpenGLPanel.repaint();

	}

	@Override
	public void dispose(GLAutoDrawable arg0) {
	}

	@Override
	public void init(GLAutoDrawable drawable) {
	}

	@Override
	public void reshape(GLAutoDrawable drawable, int arg1, int arg2, int width,
			int height) {
		// Stored for the viewport and the aspect ratio in setupViewMatrixes and
		// renderAxisIndicators.
		this.m_Width = width;
		this.m_Height = height;

		m_GLU = new GLU();
	}

	public void onPinch(int rotation) {
		float scale = 0.1f;
		// Only the sign counts, so a multi-notch event is one step: zoom 1000 becomes 1100 for
		// positive (a wider view) and 909.1 for negative.
		if (rotation > 0)
			m_Zoom *= m_ZoomFactor;
		if (rotation < 0)
			m_Zoom /= m_ZoomFactor;
		m_OpenGLPanel.repaint();
	}

	public void run() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {

				final JFrame frame = new JFrame(getClass().getSimpleName());

				// Assigned here on the event thread. onSwipe, onPinch and updateHeightMap repaint
				// through this field.
				m_OpenGLPanel = new GLJPanel();
				frame.add(m_OpenGLPanel);
				m_OpenGLPanel.addGLEventListener(OpenGLWindow.this);
				m_OpenGLPanel.addMouseListener(new MouseAdapter() {
					@Override
					public void mousePressed(MouseEvent e) {
						onSwipe(true, e.getX(), e.getY(), e.isAltDown());
					}

					@Override
					public void mouseReleased(MouseEvent e) {
						onSwipe(false, e.getX(), e.getY(), e.isAltDown());
					}
				});
				m_OpenGLPanel.addMouseMotionListener(new MouseAdapter() {
					@Override
					public void mouseDragged(MouseEvent e) {
						onSwipe(false, e.getX(), e.getY(), e.isAltDown());
					}
				});

				m_OpenGLPanel.addMouseWheelListener(new MouseWheelListener() {

					@Override
					public void mouseWheelMoved(MouseWheelEvent e) {
						onPinch(e.getWheelRotation());

					}
				});
				frame.setLocation(new Point(100, 100));
				frame.setSize(800, 450);
				frame.setVisible(true);
			}
		});
	}
}
