/*
 * Builds triangle meshes for a disk, a cone-capable cylinder, a sphere and a centered height-map
 * grid, plus line lists, and draws them through the OpenGL 2 client-side vertex array path. Each
 * factory fills plain float arrays of xyz positions and matching unit normals, plus an index
 * array, then hands them to a constructor that copies them into native-order direct buffers.
 * transform rewrites those buffers in place through a Matrix4f, and render binds them and issues
 * one draw call chosen by which index buffer is present.
 */
package allalio;

import com.jogamp.opengl.GL2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Class to perform some geometric primitive shapes such as sphere, cylinder, disk etc
 */
public class GLShape {
  /**
   * Holds xyz triples, three floats per vertex; render and transform both derive the vertex count
   * as limit / 3.
   */
  private FloatBuffer m_VertexBuffer;
  private FloatBuffer m_NormalBuffer;
  /**
   * At most one of the two index buffers is set per instance; render uses the short one first,
   * then the int one, and draws the vertices in order when neither is set.
   */
  private ShortBuffer m_IndexBufferShort;
  private IntBuffer m_IndexBufferInt;
  private int m_Type;
  static int m_IdCount = 0;
  /**
   * Field initializers run before any constructor body, so each new instance takes the current
   * counter value and bumps it: the first shape gets 0, the next 1.
   */
  public int m_Id = m_IdCount++;

  //
  // Static constructors
  //
  
  // Lines: each consecutive pair of points (6 floats) is one segment
  public static GLShape createLines(float[] points)
  {
    // Each segment needs two xyz points, 6 floats, so 12 floats give two segments, while 9 floats
    // fail the modulo check.
    int n = points.length;
    if (n < 6) {
      throw new IllegalArgumentException("At least two vertixes required");
    }
    if ((n % 6) != 0) {
      throw new IllegalArgumentException("Even number of vertexes required");
    }
    // Four bytes per float in native byte order, as direct buffers handed to OpenGL require.
    ByteBuffer vbb = ByteBuffer.allocateDirect(points.length * 4);
    vbb.order(ByteOrder.nativeOrder());
    FloatBuffer vertexBuffer = vbb.asFloatBuffer();
    vertexBuffer.position(0);
    vertexBuffer.put(points);
    vertexBuffer.position(0);
    return new GLShape(GL2.GL_LINES, vertexBuffer, null, null);
  }
  
  /**
   * Produces a flat fan in the z = 0 plane facing +z: rim vertices 0..slices-1, then the center at
   * index slices.
   */
  public static GLShape createDisk(float R, int slices) {
    int n = slices + 1;
    float[] vertexes = new float[n * 3];
    int pv = 0;
    float[] normals = new float[n * 3];
    int pn = 0;
    float x = 1.0f;
    float y = 0.0f;
    // Rim points come from repeatedly rotating the unit vector (1, 0) by dPhi rather than calling
    // cos/sin per point, so rounding error grows slowly with the slice count.
    float dPhi = PI2 / slices;
    float cosdPhi = (float) Math.cos(dPhi);
    float sindPhi = (float) Math.sin(dPhi);
    for (int i = 0; i < slices; i++) {
        vertexes[pv++] = x * R;
        vertexes[pv++] = y * R;
        vertexes[pv++] = 0;
        normals[pn++] = 0;
        normals[pn++] = 0;
        normals[pn++] = 1;
        float xp = cosdPhi * x - sindPhi * y;
        float yp = sindPhi * x + cosdPhi * y;
        x = xp;
        y = yp;
    }
    // Center point
    vertexes[pv++] = 0;
    vertexes[pv++] = 0;
    vertexes[pv++] = 0;
    normals[pn++] = 0;
    normals[pn++] = 0;
    normals[pn++] = 1;
    
    // Triangle i joins rim i, rim i+1 and the center; the modulo closes the fan, so with 4 slices
    // the last triangle is (3, 0, 4).
    short[] indexes = new short[slices * 3];
    int pi = 0;
    for (int i = 0; i < slices; i++) {
        indexes[pi++] = (short) i;
        indexes[pi++] = (short) ((i + 1) % slices);
        indexes[pi++] = (short) (slices);
    }
    
    return new GLShape(GL2.GL_TRIANGLES, vertexes, normals, indexes);
  }
  
  /**
   * Builds an open tube along +z from radius R at z = 0 to radius r at z = h, with no end caps; r
   * = 0 yields a cone.
   */
  public static GLShape createCylinder(float R, float r, float h, int slices, int stacks)
  {
    if (slices < 4) {
      throw new IllegalArgumentException("slices < 4");
    }
    if (stacks < 1) {
      throw new IllegalArgumentException("stacks < 1");
    }
    if (h < 0) {
      throw new IllegalArgumentException("height < 0");
    }
    if (R < 0) {
      throw new IllegalArgumentException("baseRadius < 0");
    }
    if (r < 0) {
      throw new IllegalArgumentException("topRadius < 0");
    }
    // One ring of slices vertices per stack boundary; the seam is shared through modulo indexing
    // instead of duplicating the first column.
    int n = slices * (stacks + 1);
    float[] vertexes = new float[n * 3];
    int pv = 0;
    float[] normals = new float[n * 3];
    int pn = 0;
    float dPhi = PI2 / slices;
    float cosdPhi = (float) Math.cos(dPhi);
    float sindPhi = (float) Math.sin(dPhi);

    // The normal is perpendicular to the slanted side; for R = 1, r = 0, h = 1: Dr = -1, D = √2,
    // giving (0.707, 0, 0.707), tilted up and out.
    float Dr = (r - R);
    float D = (float) Math.sqrt(Dr * Dr + h * h);
    float nx = (h / D);
    float ny = 0;
    float nz = -(Dr / D);
    for (int j = 0; j <= stacks; j++) {
      // Linear interpolation between the two radii; halfway up with R = 2, r = 1 the ring radius
      // is 1.5.
      float Rj = R + Dr * j / stacks;
      float x = 1.0f;
      float y = 0.0f;
      float z = h * j / stacks;
      for (int i = 0; i < slices; i++) {
          vertexes[pv++] = x * Rj;
          vertexes[pv++] = y * Rj;
          vertexes[pv++] = z;
          normals[pn++] = nx;
          normals[pn++] = ny;
          normals[pn++] = nz;
          // Update x-y
          float xp = cosdPhi * x - sindPhi * y;
          float yp = sindPhi * x + cosdPhi * y;
          x = xp;
          y = yp;
          // Update nx-ny
          float nxp = cosdPhi * nx - sindPhi * ny;
          float nyp = sindPhi * nx + cosdPhi * ny;
          nx = nxp;
          ny = nyp;
      }
    }
    
    short[] indexes = new short[slices * stacks * 2 * 3];
    int pi = 0;
    for (int j = 0; j < stacks; j++) {
      for (int i = 0; i < slices; i++) {
          int i00 = j * slices + i;
          // Ring j holds indices j*slices .. j*slices+slices-1; each quad between rings j and j+1
          // becomes two triangles that share the edge i01–i10.
          int i10 = j * slices + (i + 1) % slices;
          int i01 = (j + 1) * slices + i;
          int i11 = (j + 1) * slices + (i + 1) % slices;
          indexes[pi++] = (short) i00;
          indexes[pi++] = (short) i10;
          indexes[pi++] = (short) i01;
          indexes[pi++] = (short) i01;
          indexes[pi++] = (short) i10;
          indexes[pi++] = (short) i11;
      }
    }
    
    return new GLShape(GL2.GL_TRIANGLES, vertexes, normals, indexes);
  }

  /**
   * Vertex 0 is the south pole (z = -radius), then stacks-1 rings of slices vertices, then the
   * north pole at index n-1; for slices = 4, stacks = 2 that is poles 0 and 5 with the ring 1..4.
   */
  public static GLShape createSphere(float radius, int slices, int stacks)
  {
    if (slices < 4) {
      throw new IllegalArgumentException("slices < 4");
    }
    if (stacks < 2) {
      throw new IllegalArgumentException("stacks < 2");
    }
    if (radius < 0) {
      throw new IllegalArgumentException("radius < 0");
    }
    int n = slices * (stacks - 1) + 2;
    float[] vertexes = new float[n * 3];
    int pv = 0;
    float[] normals = new float[n * 3];
    int pn = 0;
    // Latitude advances by rotating (x, z) by PI / stacks in the x–z plane, starting from (0, -1);
    // after one step x = sin and z = -cos, so it climbs toward +z.
    float cosdTheta = (float) Math.cos(PI / stacks);
    float sindTheta = (float) Math.sin(PI / stacks);
    float x = 0.0f;
    float y = 0.0f;
    float z = -1.0f;
    float dPhi = PI2 / slices;
    float cosdPhi = (float) Math.cos(dPhi);
    float sindPhi = (float) Math.sin(dPhi);
    for (int j = 0; j <= stacks; j++) {
      // Poles get one vertex each; inner rings spin (x, y) through a full turn about z, which
      // brings y back near 0 before the latitude rotation.
      if ((j > 0) && (j < stacks)) {
        for (int i = 0; i < slices; i++) {
            vertexes[pv++] = x * radius;
            vertexes[pv++] = y * radius;
            vertexes[pv++] = z * radius;
            // On a unit sphere the position is its own unit normal.
            normals[pn++] = x;
            normals[pn++] = y;
            normals[pn++] = z;
            float xp = cosdPhi * x - sindPhi * y;
            float yp = sindPhi * x + cosdPhi * y;
            x = xp;
            y = yp;
        }
      } else {
        // Degenerated: only one point
        vertexes[pv++] = x * radius;
        vertexes[pv++] = y * radius;
        vertexes[pv++] = z * radius;
        normals[pn++] = x;
        normals[pn++] = y;
        normals[pn++] = z;
      }
      float xp = cosdTheta * x - sindTheta * z;
      float zp = sindTheta * x + cosdTheta * z;
      x = xp;
      z = zp;
    }
    
    // Sized for two triangles per cell; the two cap rows write only one triangle per cell.
    short[] indexes = new short[slices * stacks * 2 * 3];
    int pi = 0;
    for (int j = 0; j < stacks; j++) {
      for (int i = 0; i < slices; i++) {
          // ij/i1j index ring j (numbered from 1) and ij2/i1j2 ring j+1; for j = 0, ij is out of
          // range but only the ij2 pair is used there.
          int ij = 1 + (j - 1) * slices + i;
          int i1j = 1 + (j - 1) * slices + (i + 1) % slices;
          int ij2 = 1 + j * slices + i;
          int i1j2 = 1 + j * slices + (i + 1) % slices;
          // The bottom row fans to pole 0 and the top row fans to pole n-1; with stacks = 2 these
          // two cases cover every row.
          if (j == 0) {
            indexes[pi++] = (short) ij2;
            indexes[pi++] = (short) 0;
            indexes[pi++] = (short) i1j2;
          } else if (j == (stacks -1)) {
            indexes[pi++] = (short) ij;
            indexes[pi++] = (short) i1j;
            indexes[pi++] = (short) (n-1);
          } else {
            indexes[pi++] = (short) ij;
            indexes[pi++] = (short) i1j;
            indexes[pi++] = (short) ij2;
            indexes[pi++] = (short) ij2;
            indexes[pi++] = (short) i1j;
            indexes[pi++] = (short) i1j2;
          }
      }
    }
    
    return new GLShape(GL2.GL_TRIANGLES, vertexes, normals, indexes);
  }
  
  /**
   * Adds the unit face normal (P1-P0) × (P2-P0) of one triangle to each of its three corner slots;
   * because it is normalized, every adjacent triangle weighs equally regardless of area.
   */
  private static void estimateNormal(int i0, int i1, int i2, float[] p, float[] n)
  {
    int j0 = 3 * i0;
    int j1 = 3 * i1;
    int j2 = 3 * i2;
    // Points
    Vector3f P0 = new Vector3f(p[j0 + 0], p[j0 + 1], p[j0 + 2]); 
    Vector3f P1 = new Vector3f(p[j1 + 0], p[j1 + 1], p[j1 + 2]); 
    Vector3f P2 = new Vector3f(p[j2 + 0], p[j2 + 1], p[j2 + 2]);
    // Vector
    P1.sub(P0);
    P2.sub(P0);
    // Normal
    Vector3f N = new Vector3f();
    N.cross(P1, P2);
    N.normalize();
    // Accumulate
    n[j0 + 0] += N.x;
    n[j0 + 1] += N.y;
    n[j0 + 2] += N.z;
    n[j1 + 0] += N.x;
    n[j1 + 1] += N.y;
    n[j1 + 2] += N.z;
    n[j2 + 0] += N.x;
    n[j2 + 1] += N.y;
    n[j2 + 2] += N.z;
  }
 
  /**
   * Widens integer heights to floats and delegates to the float overload.
   */
  static GLShape createHeightMap(int nx, int ny, float dx, float dy, int[] z)
  {
    float[] vec_z = new float[z.length];
    for (int i = 0; i < z.length; ++i) {
      vec_z[i] = z[i]; 
    }
    return GLShape.createHeightMap(nx, ny, dx, dy, vec_z);
  }
  
  /**
   * z is row-major with z[i + j*nx] for column i and row j, so it needs at least nx*ny entries.
   */
  static GLShape createHeightMap(int nx, int ny, float dx, float dy, float[] z)
  {
    // f(x,y)
    int n = nx * ny;
    float[] vertexes = new float[n * 3];
    int pv = 0;
    // Centers the grid on the origin: nx = 3, dx = 2 gives x0 = 2 and x values -2, 0, 2.
    float x0 = ((nx - 1) * dx) / 2;
    float y0 = ((ny - 1) * dy) / 2;
    for (int j = 0; j < ny; j++) {
        for (int i = 0; i < nx; i++) {
            vertexes[pv++] = dx * i - x0;
            vertexes[pv++] = dy * j - y0;
            vertexes[pv++] = z[i + j * nx];
        }
    }
    
    float[] normals = new float[n * 3];
    
    // Two triangles per cell: nx = ny = 3 gives 4 cells, 8 triangles, 24 indexes.
    int m = (nx - 1) * (ny - 1) * 2;
    int[] indexes = new int[m * 3];
    int pi = 0;
    for (int j = 0; j < ny - 1; j++) {
      for (int i = 0; i < nx - 1; i++) {
        // Each cell's two face normals accumulate into its four corners; with positive dx and dy
        // the cross product's z is dx*dy > 0, so normals face +z.
        int i00 = i + j * nx;
        int i10 = 1 + i + j * nx;
        int i01 = i + (j + 1) * nx;
        int i11 = 1 + i + (j + 1) * nx;
        indexes[pi++] = i00;
        indexes[pi++] = i10;
        indexes[pi++] = i01;
        indexes[pi++] = i01;
        indexes[pi++] = i10;
        indexes[pi++] = i11;
        
        // Accumulate normals
        estimateNormal(i00, i10, i01, vertexes, normals);
        estimateNormal(i01, i10, i11, vertexes, normals);
      }
    }

    // Normalize normals
    for (int j = 0; j < ny; j++) {
      for (int i = 0; i < nx; i++) {
        int k = (i + j * nx) * 3;
        Vector3f N = new Vector3f(normals[k + 0], normals[k + 1], normals[k + 2]);
        N.normalize();
        normals[k + 0] = N.x;
        normals[k + 1] = N.y;
        normals[k + 2] = N.z;
      }
    }
    
    // Short indexes only address up to 65535 vertexes
    if (n > 65535) {
      // Int indexes are used when n exceeds 65535, for example a 300 × 300 grid of 90000 vertices;
      // smaller grids use halved index memory.
      return new GLShape(GL2.GL_TRIANGLES, vertexes, normals, indexes);
    } else {
      short[] isi = new short[indexes.length];
      for (int i = 0; i < isi.length; ++i) {
          isi[i] = (short) indexes[i]; 
      }
      return new GLShape(GL2.GL_TRIANGLES, vertexes, normals, isi);
    }
  }
   
  static void sweep(float[] vertexes, float[] normals, int n, float vx, float vy)
  {
    
  }
  
  static void extrude(float[] vertexes, float[] normals, int n, float h)
  {
    
  }
  
  static void mesh(float[] vertexes, float[] normals, float[] z)
  {

  }

  //
  // Constants
  //
  private static final float PI2 = (float) (2 * Math.PI);
  /**
   * Shared by every factory for the angle steps PI / stacks and PI2 / slices.
   */
  private static final float PI = (float) (Math.PI);

  /**
   * Instanciate GLShape from prepared vertex, normal and short index buffers
   */
  public GLShape(int type,FloatBuffer vertexBuffer, FloatBuffer normalBuffer, ShortBuffer indexBuffer) {
    // Stores the given buffers as they are; createLines passes null normals and null indexes,
    // which render and transform then skip.
    m_Type = type;
    m_VertexBuffer = vertexBuffer;
    m_NormalBuffer = normalBuffer;
    m_IndexBufferShort = indexBuffer;
  }
  
  /**
   * Instanciate GLShape from vertex, normal and short index arrays
   */
  public GLShape(int type, float[] vertexes, float[] normals, short[] indexes) {
    // Calling normals.length means a null normals array throws NullPointerException here.
    m_Type = type;
    
    ByteBuffer vbb = ByteBuffer.allocateDirect(vertexes.length * 4);
    vbb.order(ByteOrder.nativeOrder());
    m_VertexBuffer = vbb.asFloatBuffer();
    m_VertexBuffer.position(0);
    m_VertexBuffer.put(vertexes);

    ByteBuffer nbb = ByteBuffer.allocateDirect(normals.length * 4);
    nbb.order(ByteOrder.nativeOrder());
    m_NormalBuffer = nbb.asFloatBuffer();
    m_NormalBuffer.position(0);
    m_NormalBuffer.put(normals);
    
    // Two bytes per index; render draws them as GL_UNSIGNED_SHORT, so short values that wrap
    // negative still read back as 32768..65535.
    ByteBuffer ibb = ByteBuffer.allocateDirect(indexes.length * 2);
    ibb.order(ByteOrder.nativeOrder());
    m_IndexBufferShort = ibb.asShortBuffer();
    m_IndexBufferShort.position(0);
    m_IndexBufferShort.put(indexes);
  }
    
  /**
   * Instanciate GLShape from vertex, normal and int index arrays
   */
  public GLShape(int type,float[] vertexes, float[] normals, int[] indexes) {
    // Same as the short-index constructor except the indexes take four bytes each and
    // m_IndexBufferShort stays null.
    m_Type = type;
    
    ByteBuffer vbb = ByteBuffer.allocateDirect(vertexes.length * 4);
    vbb.order(ByteOrder.nativeOrder());
    m_VertexBuffer = vbb.asFloatBuffer();
    m_VertexBuffer.position(0);
    m_VertexBuffer.put(vertexes);

    ByteBuffer nbb = ByteBuffer.allocateDirect(normals.length * 4);
    nbb.order(ByteOrder.nativeOrder());
    m_NormalBuffer = nbb.asFloatBuffer();
    m_NormalBuffer.position(0);
    m_NormalBuffer.put(normals);
    
    ByteBuffer ibb = ByteBuffer.allocateDirect(indexes.length * 4);
    ibb.order(ByteOrder.nativeOrder());
    m_IndexBufferInt = ibb.asIntBuffer();
    m_IndexBufferInt.position(0);
    m_IndexBufferInt.put(indexes);
  }

  /**
   * Apply a transformation matrix to vertexes and normals
   */
  public void transform(Matrix4f m)
  {
    // Reads every float up to the limit, so the vertex and normal buffers must have the same
    // length.
    int nPoints3D = m_VertexBuffer.limit();
    float[] points3D = new float[nPoints3D];
    // With no normal buffer this stays all zeros, is transformed harmlessly and is never written
    // back.
    float[] normals3D = new float[nPoints3D];
    m_VertexBuffer.position(0);
    m_VertexBuffer.get(points3D);
    if (m_NormalBuffer != null) {
      m_NormalBuffer.position(0);
      m_NormalBuffer.get(normals3D);
    }
    Point3f p = new Point3f();
    Vector3f n = new Vector3f();
    for (int i = 0; i < nPoints3D; i += 3) {
      p.x = points3D[i + 0];
      p.y = points3D[i + 1];
      p.z = points3D[i + 2];
      n.x = normals3D[i + 0]; 
      n.y = normals3D[i + 1];
      n.z = normals3D[i + 2];
      // Matrix4f.transform on a Point3f applies translation, while on a Vector3f it uses only the
      // 3×3 part; normals are not renormalized, so a scale changes their length.
      m.transform(p);
      m.transform(n);
      points3D[i + 0] = p.x;
      points3D[i + 1] = p.y;
      points3D[i + 2] = p.z;
      normals3D[i + 0] = n.x;
      normals3D[i + 1] = n.y;
      normals3D[i + 2] = n.z;
    }
    // Both buffers are overwritten in place, so each call compounds with earlier ones.
    m_VertexBuffer.position(0);
    m_VertexBuffer.put(points3D);
    if (m_NormalBuffer != null) {
      m_NormalBuffer.position(0);
      m_NormalBuffer.put(normals3D);
    }
  }
  
  /**
   * Requires a current GL context with fixed-function client arrays; leaves both vertex and normal
   * client states disabled afterwards.
   */
  public void render(GL2 gl) {
    // The constructors leave positions at the end after put, and JOGL reads a buffer from its
    // current position, so a rewind is needed before each draw.
    m_VertexBuffer.position(0);
    if (m_NormalBuffer != null) { 
      m_NormalBuffer.position(0);
    }
    gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
    gl.glVertexPointer(3, GL2.GL_FLOAT, 0, m_VertexBuffer);
    if (m_NormalBuffer != null) {
      gl.glEnableClientState(GL2.GL_NORMAL_ARRAY);
      gl.glNormalPointer(GL2.GL_FLOAT, 0, m_NormalBuffer);
    }
    if (m_IndexBufferShort != null) {
      m_IndexBufferShort.position(0);
      // The count is the number of indexes, not triangles; GL_TRIANGLES consumes them three at a
      // time.
      gl.glDrawElements(m_Type, m_IndexBufferShort.limit(), GL2.GL_UNSIGNED_SHORT, m_IndexBufferShort);
    } else if (m_IndexBufferInt != null) {
        m_IndexBufferInt.position(0);
        gl.glDrawElements(m_Type, m_IndexBufferInt.limit(), GL2.GL_UNSIGNED_INT, m_IndexBufferInt);
      } else {
        // Without indexes the vertices are drawn in order, so GL_LINES pairs them into segments.
        gl.glDrawArrays(m_Type, 0, m_VertexBuffer.limit() / 3);
    }
    gl.glDisableClientState(GL2.GL_VERTEX_ARRAY);
    gl.glDisableClientState(GL2.GL_NORMAL_ARRAY);
  }

}
