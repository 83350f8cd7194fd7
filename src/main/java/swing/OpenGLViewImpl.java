/*
 * Adapts a Swing GLJPanel to the OpenGLCanvas interface. Mouse press, release and drag are
 * forwarded as swipe events to an optional gesture handler, and wheel turns as pinch events.
 * setRendererCallback bridges the JOGL lifecycle (init, reshape, display) to a RenderCallback,
 * wrapping each event's GL in a fresh GLWrapper and printing rather than rethrowing any exception.
 * A column-major orthographic-matrix helper and a textured-quad drawing routine are also kept
 * here.
 */
package swing;

import com.obladex.opengl.GLU;
import com.obladex.uwk.widgets.OpenGLCanvas;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLJPanel;
import com.jogamp.opengl.util.texture.Texture;
import com.jogamp.opengl.util.texture.awt.AWTTextureIO;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.swing.BorderFactory;

class OpenGLViewImpl extends GLJPanel implements OpenGLCanvas {

	
	/**
	 * Null until setGestureHandler is called. Every mouse listener checks for null, so input
	 * arriving before then is dropped.
	 */
	private OpenGLCanvas.GestureHandler m_GestureHandler;
	@Override public void setGestureHandler(OpenGLCanvas.GestureHandler handler) { m_GestureHandler = handler; }
	
	
	public OpenGLViewImpl(GLCapabilities glcaps) {
		super(glcaps);
		//using awt gl
		setFocusable(false);
	    setPreferredSize (new Dimension(400, 300));
	    setMinimumSize (new Dimension(100, 100));
	    setBackground (Color. white);
	    setBorder (
	        BorderFactory. createLoweredBevelBorder());
	    
	    setSurfaceScale(new float[] {10, 10});
	    int[] t=new int[2];
	    
			
		
		// gesture detector
	    addMouseListener(new MouseAdapter () { 
			// A press sends true as the first argument; release and drag both send false with
			// otherwise identical arguments. The handler can only tell the start of a swipe from
			// later points by that flag.
			@Override public void mousePressed(MouseEvent e) {				
				if (m_GestureHandler != null)
					m_GestureHandler.onSwipe(true, e.getX(), e.getY(), e.isAltDown());
			}
			@Override public void mouseReleased(MouseEvent e) {
				if (m_GestureHandler != null)
					m_GestureHandler.onSwipe(false, e.getX(), e.getY(), e.isAltDown());
			}
		});
		// mouse
		addMouseMotionListener(new MouseAdapter() {
			@Override public void mouseDragged(MouseEvent e) {
				if (m_GestureHandler != null)
					m_GestureHandler.onSwipe(false,  e.getX(), e.getY(), e.isAltDown());
			}
		});
		// mouse wheel
		addMouseWheelListener(new MouseWheelListener() {
			// getWheelRotation is in notches, negative when the wheel turns away from the user,
			// and is passed through unscaled as the pinch amount.
			@Override public void mouseWheelMoved(MouseWheelEvent e) {
				if (m_GestureHandler != null)
					m_GestureHandler.onPinch(e.getWheelRotation());
			}
		});
		
	    
	}
	
	@Override public void paint(Graphics g) {
	    super.paint(g);
	    
	}

	/**
	 * Each call adds another GLEventListener rather than replacing one, so calling it twice makes
	 * both callbacks run for every event.
	 */
	@Override public void setRendererCallback(final OpenGLCanvas.RenderCallback lsnr) {
		super.addGLEventListener(new GLEventListener() {
			
			@Override
			public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
				try {
					lsnr.onSurfaceChanged(new GLWrapper(drawable.getGL()), width, height);
				}
				catch (Exception e) {
					// The exception is printed and not rethrown, so the event returns normally to
					// JOGL.
					e.printStackTrace();
				}
			}
			
			@Override
			public void init(GLAutoDrawable drawable) {
				try {
					lsnr.onSurfaceCreate(new GLWrapper(drawable.getGL()));
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// Not marked as an override, and does nothing.
			public void displayChanged(GLAutoDrawable drawable, boolean modeChanged, boolean deviceChanged) {}
			
			@Override
			public void display(GLAutoDrawable drawable) {
				try {
					lsnr.onDrawFrame(new GLWrapper(drawable.getGL()));
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override public void dispose(GLAutoDrawable arg0) {}
		});
	}
	
	
	/**
	 * Fills m in column-major order, as glLoadMatrixf expects, with an orthographic projection
	 * whose depth range is fixed at -1 to 1. For left=-1, right=1, bottom=-1, top=1: r_l=t_b=0.5,
	 * so m[0]=m[5]=1, m[10]=-1 and m[12..14]=0, giving the identity with z negated. Equal left and
	 * right, or equal bottom and top, divide by zero and yield infinities.
	 */
	void MyOrtho2D( float[] m, float left, float right, float bottom, float top )
	{
	   float near = -1.0f;
	   float far = 1.0f;
	   // reciprocal extents
	   float f_n = 1.0f / ( far - near );
	   float t_b = 1.0f / ( top - bottom );
	   float r_l = 1.0f / ( right - left );
	 
	   m[0] = 2.0f * r_l;
	   m[1] = 0.0f;
	   m[2] = 0.0f;
	   m[3] = 0.0f;
	   m[4] = 0.0f;
	   m[5] = 2.0f * t_b;
	   m[6] = 0.0f;
	   m[7] = 0.0f;
	   m[8] = 0.0f;
	   m[9] = 0.0f;
	   m[10] = -2.0f * f_n;
	   m[11] = 0.0f;
	   // Indices 12 to 14 are the translation column; m[14] is -(1 + -1) * 0.5 = 0.
	   m[12] = - ( right + left ) * r_l;
	   m[13] = - ( top + bottom ) * t_b;
	   m[14] = - ( far + near ) * f_n;
	   m[15] = 1.0f;
	}
	
	
	
	
	// A method to draw some text
	  private void experiment(GL2 gl)
	  {
			try {
				String message = "Hello";
				// The 1x1 image only provides a Graphics2D whose default font and render context
				// measure the string. The bounds are then truncated to int.
				BufferedImage bufferedImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = (Graphics2D)bufferedImage.getGraphics();
				FontRenderContext frc = g.getFontRenderContext();
			    Font font = g.getFont();
			    Rectangle2D bounds = font.getStringBounds(message, frc);
			    double w = bounds.getWidth();
			    double h = bounds.getHeight();
			    int textureWidth = (int)w;
			    int textureHeight = (int)h;
			    
			     // If truncation gives zero width or height, this constructor throws
			     // IllegalArgumentException, which is caught below.
			     BufferedImage aimage = new BufferedImage(textureWidth, textureHeight, BufferedImage.TYPE_INT_ARGB);				 
	    			Graphics2D g2d = (Graphics2D)aimage.getGraphics();
	    			g2d.setColor(Color.red);
	    			g2d.fillRect(0, 0, textureWidth, textureHeight); 
	    			g2d.setColor(Color.green);
	    			g2d.fillOval(0, 0, textureWidth, textureHeight); 
	    			g2d.setColor(Color.blue);
	    			g2d.drawString(message, 0, textureHeight);
	    			// The true argument asks AWTTextureIO to build mipmaps for the texture.
	    			Texture  texture= AWTTextureIO.newTexture(GLProfile.getDefault(), aimage, true);		
				
				
				// This resets whichever matrix mode is current before switching to the projection
				// matrix.
				gl.glLoadIdentity();
				    
				gl.glMatrixMode(GL2.GL_PROJECTION);
				gl.glLoadIdentity();

			    // draw a triangle filling the window	 

				float[] params = new float[16];
				// With bounds of -1 to 1, the vertices below land exactly on the clip-space
				// corners.
				MyOrtho2D(params, -1,1,-1,1);
				gl.glLoadMatrixf(params, 0);
				
				// 4 vertices × 3 floats × 4 bytes = 48 bytes. Native byte order is required
				// because GL reads the direct buffer's raw bytes.
				ByteBuffer bb = ByteBuffer.allocateDirect(4 * 3*4);
				bb.order(ByteOrder.nativeOrder());
				FloatBuffer vertex = bb.asFloatBuffer();
				vertex.position(0); // Set pointer to position zero.
				 vertex.put(new float[] {-1.0f, -1.0f, 0.0f});	               // Left bottom 
				 vertex.put(new float[] {1.0f, -1.0f, 0.0f});	               // Right bottom
				 vertex.put(new float[] {1.0f, 1.0f, 0.0f});	               // Right top
				 vertex.put(new float[] {-1.0f, 1.0f, 0.0f});	
				
				 // 4 texture-coordinate pairs × 4 bytes = 32 bytes.
				 ByteBuffer bbt = ByteBuffer.allocateDirect(8*4);
					bbt.order(ByteOrder.nativeOrder());
					FloatBuffer texel = bbt.asFloatBuffer();
					texel.position(0); // Set pointer to position zero.
					 texel.put(new float[] {0.0f, 0.0f});	               // Left bottom 
					 texel.put(new float[] {1.0f, 0.0f});	               // Right bottom
					 texel.put(new float[] {1.0f, 1.0f});	               // Right top
					 texel.put(new float[] {0.0f, 1.0f});	    
					 
					 // Rewinds both buffers after the puts so the pointers start at the first
					 // float. The limit stays at the capacity: 12 floats for vertices, 8 for
					 // texels.
					 vertex.position(0);
					 texel.position(0);
				
				int[] textures = new int[1];
				
		    	  gl.glEnable(GL.GL_TEXTURE_2D);
		    	   gl.glGenTextures(1, textures, 0);
		    	   // Binds the texture object created by AWTTextureIO, not a name from the
		    	   // textures array.
		    	   gl.glBindTexture(GL.GL_TEXTURE_2D, texture.getTextureObject());
		    	   gl.glActiveTexture(GL.GL_TEXTURE0);
		    	   gl.glTexParameteri(GL.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_LINEAR);    
		    	        gl.glColor3f(1,1,1);
		    	   
		    	   gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
		    	   gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
		    	   
		    	   gl.glVertexPointer(3, GL2.GL_FLOAT, 0, vertex);
		    	   gl.glTexCoordPointer(2, GL2.GL_FLOAT, 0, texel);
		    	   // A limit of 12 divided by 3 gives 4 vertices. A fan of 4 vertices draws two
		    	   // triangles that cover the quad.
		    	   int vcount = vertex.limit()/3;
		    	   gl.glDrawArrays(GL2.GL_TRIANGLE_FAN, 0, vcount); 
		    	   
		    	   
		    	   // Disables the client arrays again so later fixed-function draws don't read
		    	   // these buffers.
		    	   gl.glDisableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
		    	   gl.glDisableClientState(GL2.GL_VERTEX_ARRAY);

			} 
			catch (Exception e) {
				e.printStackTrace();
			}
			return;
	  }
	
	
	/**
	 * Returns a new GLUWrapper on every call.
	 */
	@Override public GLU getGLU() { return new GLUWrapper(); }
	
	// overrides
	@Override public void repaint() { super.repaint(); }
	@Override public void setEnabled(boolean b) { super.setEnabled(b); }
	@Override public int getWidth() { return super.getWidth(); }
	@Override public int getHeight() { return super.getHeight(); }
}
