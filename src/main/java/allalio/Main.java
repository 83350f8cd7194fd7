package allalio;

import com.jogamp.opencl.CLBuffer;
import com.jogamp.opencl.CLCommandQueue;
import com.jogamp.opencl.CLImage3d;
import com.jogamp.opencl.CLMemory;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLJPanel;
import com.jogamp.opengl.fixedfunc.GLMatrixFunc;
import com.jogamp.opengl.glu.GLU;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.swing.JFrame;
import javax.vecmath.Vector3f;

public class Main {

 /**
  * OpenCL command queue used to map the result buffers
  */

 static CLCommandQueue queue;

 /**
  * GL things. The totalSum will be the number of triangles to be rendered. The
  * GLU object is to build a perspective
  */
 static GLU glu = new GLU();

 /**
  * Size of a float in bytes.
  */
 static final int SIZE_OF_FLOAT = Float.SIZE / Byte.SIZE;

 /**
  * Size of the window.
  */
 static int windowWidth, windowHeight;

 /**
  * GL VBO IDs to hold the triangle vertices and normals
  */
 static int[] VBO_ID = new int[1];

 /**
  * To extract a surface on each frame or not.
  */
 static boolean extractSurfaceOnEveryFrame = true;

 /**
  * To extract a surface up to the current state only. It is set false as soon
  * as it is used once in renderScene() to extract the surface
  */
 static boolean extractSurface;

 static Vector3f scalingFactor, translation;

 static float camX = 0, camY = 0, camZ = 4.0f, lastx, lasty, xrot = 0,
    yrot = 0, xrotrad, yrotrad, speed = 0.1f;

 static boolean writingTo3DTextures;

 static CLImage3d[] images;

 static CLBuffer[] buffers;

 static int[] origin, region;

 static int totalSum;

 /**
  * Sets a 45 degree perspective from depth 0.5 to 10 that fits the window shape. A height of 0
  * gives a division by zero in the aspect ratio.
  */
 @SuppressWarnings("static-access")
public static void reshape(GL2 gl, int w, int h) {
  windowWidth = w;
  windowHeight = h;
  gl.glMatrixMode(GLMatrixFunc.GL_PROJECTION);
  gl.glLoadIdentity();
  gl.glViewport(0, 0, w, h);
  glu.gluPerspective(45.0f, (float) w / (float) h, .5f, 10);
 }

 public static void renderScene(GL2 gl) {
  
  gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);

  // The triangle buffer is rebuilt when extraction runs on every frame, or once when
  // extractSurface is set.
  if (extractSurfaceOnEveryFrame || extractSurface) {
   // Delete the triangle vertices and normals VBOs
   gl.glDeleteBuffers(1, VBO_ID, 0);

   // Holds eight partial triangle counts, one per result slot. They are added up into totalSum.
   int[] triangleCount = new int[8];
   ByteBuffer mapped;

   if (writingTo3DTextures) {
    mapped = queue.putMapImage(images[(images.length - 1)], CLMemory.Map.READ, origin[0], origin[1], origin[2],
       region[0], region[1], region[2], false);
   }
   else {
    mapped = queue.putMapBuffer(buffers[(buffers.length - 1)], CLMemory.Map.READ,0, 8 * Integer.SIZE / Byte.SIZE,false);
   }

   // Waits for the mapping commands queued above, which were started without blocking.
   queue.finish();
   mapped.order(ByteOrder.nativeOrder()).asIntBuffer().get(triangleCount);

   totalSum = triangleCount[0] + triangleCount[1] + triangleCount[2] + triangleCount[3] + triangleCount[4] + triangleCount[5] + triangleCount[6]+ triangleCount[7];         

   // With no triangles the frame stops after clearing, so nothing is drawn.
   if (totalSum == 0) {
    System.out.println("No triangles were extracted. Check isovalue.");
    return;
   }
   // Generate the vertex buffer objects for triangle vertices (holds positions & normals)
   gl.glGenBuffers(1, VBO_ID, 0);
   gl.glBindBuffer(GL.GL_ARRAY_BUFFER, VBO_ID[0]);
   // Each triangle has 3 vertices, and each vertex has 3 position floats and 3 normal floats.
   // Example: 100 triangles need 100*3*3*2*4 = 7200 bytes.
   gl.glBufferData(GL.GL_ARRAY_BUFFER, totalSum * 3 * 3 * 2 * SIZE_OF_FLOAT, null, GL.GL_STATIC_DRAW);// position and normals (3 floats each)
   gl.glBindBuffer(GL.GL_ARRAY_BUFFER, 0);
  }

  // Called again each frame, because the projection matrix is reloaded here and not kept.
  reshape(gl, windowWidth, windowHeight);

  gl.glMatrixMode(GLMatrixFunc.GL_MODELVIEW);// To operate on model-view matrix

  gl.glLoadIdentity();

  // Apply the camera transformations
  gl.glTranslatef(-camX, -camY, -camZ);

  gl.glRotatef(xrot, 1.0f, 0.0f, 0.0f);
  gl.glRotatef(yrot, 0.0f, 1.0f, 0.0f);

  gl.glPushMatrix();

  /**
   * Draw the surface. To rescale the drawing from the world to the data
   * coordinate system, a translation followed by a suitable scaling is done.
   */
  gl.glColor3f(1.0f, 1.0f, 1.0f);

  // Scaling comes before translation in call order, so the translation is given in the scaled data
  // coordinates.
  gl.glScalef(scalingFactor.x, scalingFactor.y, scalingFactor.z);
  gl.glTranslatef(translation.x, translation.y, translation.z);
  gl.glRotatef(90, 0.0f, 0.0f, 1.0f);

  // Bind the vertices VBO
  gl.glBindBuffer(GL.GL_ARRAY_BUFFER, VBO_ID[0]);

  gl.glEnableClientState(GL2.GL_VERTEX_ARRAY); // Enable vertices
  gl.glEnableClientState(GL2.GL_NORMAL_ARRAY); // Enable normals

  // Positions and normals are interleaved with a stride of 6 floats. Normals start 3 floats into
  // each vertex.
  gl.glVertexPointer(3, GL2.GL_FLOAT, 6 * SIZE_OF_FLOAT, 0);// last param is offset, not ptr
  gl.glNormalPointer(GL2.GL_FLOAT, 6 * SIZE_OF_FLOAT,
     3 * SIZE_OF_FLOAT);

  if (extractSurfaceOnEveryFrame || extractSurface) {
   queue.finish();
  }
   // Draws three vertices per triangle from the buffer bound above.
   gl.glDrawArrays(GL.GL_TRIANGLES, 0, totalSum * 3);

  // Un-bind the VBOs
  gl.glBindBuffer(GL.GL_ARRAY_BUFFER, 0);

  gl.glDisableClientState(GL2.GL_VERTEX_ARRAY);// Disable vertex arrays
  gl.glDisableClientState(GL2.GL_NORMAL_ARRAY);// Disable normal arrays

  // Restore the rendering axes
  gl.glPopMatrix();
     
  gl.glPushMatrix();

  // Load an identity projection matrix
  gl.glMatrixMode(GL2.GL_PROJECTION);
  gl.glLoadIdentity();

  // Load an identity modelview matrix
  gl.glMatrixMode(GL2.GL_MODELVIEW);
  gl.glLoadIdentity();

  gl.glColor3f(1.0f, 1.0f, 0.0f);

  // Restore the modelview matrix
  gl.glPopMatrix();

  // A one-off request is cleared here, so later frames reuse the same buffer unless extraction
  // runs on every frame.
  extractSurface = false; // Surface is going to be extracted only once
 }

 @SuppressWarnings("static-access")
public static void main(String[] args) {
  GLProfile glp = GLProfile.getDefault();

  GLCapabilities caps = new GLCapabilities(glp);

  GLJPanel glcanvas = new GLJPanel(caps);

  // The GL callbacks only set up the projection and draw the scene. Resize events are ignored.
  GLEventListener listener = new GLEventListener() {

   @Override
   public void reshape(GLAutoDrawable drawable, int arg1, int arg2,
      int arg3, int arg4) {

   }

   @SuppressWarnings("static-access")
   @Override
   public void init(GLAutoDrawable drawable) {
    GL2 gl = drawable.getGL().getGL2();
    int w = drawable.getSurfaceWidth();
    int h = drawable.getSurfaceHeight();

    windowWidth = w;
    windowHeight = h;
    gl.glMatrixMode(GLMatrixFunc.GL_PROJECTION);
    gl.glLoadIdentity();
    gl.glViewport(0, 0, w, h);
    glu.gluPerspective(45.0f, (float) w / (float) h, .5f, 10);
   }

   @Override
   public void dispose(GLAutoDrawable arg0) {
   }

   @Override
   public void display(GLAutoDrawable drawable) {
    renderScene(drawable.getGL().getGL2());
   }

  };

  glcanvas.addGLEventListener(listener);

  final JFrame frame = new JFrame("GPU Marching Cubes");

  WindowAdapter closer = new WindowAdapter() {
   // Closing the window ends the whole JVM.
   public void windowClosing(WindowEvent ev) {
    frame.dispose();
    System.exit(0);
   }
  };
  frame.addWindowListener(closer);

  frame.getContentPane().add(glcanvas, BorderLayout.CENTER);

  frame.setSize(640, 480);

  frame.setVisible(true);

 }
}
