/*
 * Builds line sets, flat disks, cones or cylinders, and spheres as vertex meshes, stores them in
 * native-order direct NIO buffers, and draws them through GL client arrays. Each factory computes
 * positions and unit normals by repeatedly rotating a point with a precomputed cosine and sine,
 * then passes plain arrays to the array constructor, which copies them into buffers. transform
 * rewrites the buffer contents in place. render rewinds every buffer before binding it, so
 * transform and render may be called repeatedly and in any order.
 */
package com.obladex.opengl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * OpenGL shape implementation.
 * 
 * <p>All shapes are defined by vertices and normals in three-dimensional space.
 * Buffer stride is always set to zero. Following GL types are supported:
 * <ul>
 * <li>{@link GL#GL_LINES}
 * <li>{@link GL#GL_TRIANGLES}
 * </ul>
 */
public class GLShape
{

	/**
	 * Packed x, y, z floats, three per vertex; its limit sets the vertex count for transform and
	 * for non-indexed drawing.
	 */
	private FloatBuffer m_VertexBuffer;

	/**
	 * Normal x, y, z floats matched one-to-one with vertices; null for line shapes, in which case
	 * render enables no normal array.
	 */
	private FloatBuffer m_NormalBuffer;

	/**
	 * Indices are read as unsigned shorts, so ints cast to short up to 65535 keep their value;
	 * null makes render use glDrawArrays.
	 */
	private ShortBuffer m_IndexBuffer;

	private int m_Type;

	private static final float PI2 = (float) (Math.PI * 2);

	private static final float PI = (float) Math.PI;

	/**
	 * Creates a shape instance with a new specified GL type and data.
	 */
	public GLShape(int type, FloatBuffer vertexBuffer, FloatBuffer normalBuffer, ShortBuffer indexBuffer)
	{
		// Buffers are stored as given, so the caller and this shape share their contents and
		// positions.
		m_Type = type;
		m_VertexBuffer = vertexBuffer;
		m_NormalBuffer = normalBuffer;
		m_IndexBuffer = indexBuffer;
	}

	/**
	 * Creates a shape instance with a new specified GL type and data.
	 */
	public GLShape(int type, float[] vertices, float[] normals, short[] indices)
	{
		m_Type = type;

		// Direct buffers in native byte order take four bytes per float here and two per short
		// below. Each put leaves the position at the end, and render rewinds before use.
		ByteBuffer vBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
		vBuffer.order(ByteOrder.nativeOrder());
		m_VertexBuffer = vBuffer.asFloatBuffer();
		m_VertexBuffer.rewind();
		m_VertexBuffer.put(vertices);

		ByteBuffer nBuffer = ByteBuffer.allocateDirect(normals.length * 4);
		nBuffer.order(ByteOrder.nativeOrder());
		m_NormalBuffer = nBuffer.asFloatBuffer();
		m_NormalBuffer.rewind();
		m_NormalBuffer.put(normals);

		ByteBuffer iBuffer = ByteBuffer.allocateDirect(indices.length * 2);
		iBuffer.order(ByteOrder.nativeOrder());
		m_IndexBuffer = iBuffer.asShortBuffer();
		m_IndexBuffer.rewind();
		m_IndexBuffer.put(indices);
	}

	/**
	 * Creates a shape with GL_LINES type defined by specified vertices.
	 */
	public static GLShape createLines(float[] vertices)
	{
		// Each segment needs two vertices of three floats, so the length must be a positive
		// multiple of six; 12 floats give two segments.
		int len = vertices.length;
		if (len < 6)
			throw new IllegalArgumentException("At least two vertixes required");

		if (len % 6 != 0)
			throw new IllegalArgumentException("Even number of vertexes required");

		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(len * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		FloatBuffer vertexBuffer = byteBuffer.asFloatBuffer();
		vertexBuffer.rewind();
		vertexBuffer.put(vertices);
		vertexBuffer.rewind();

		// With no normals and no indices, render draws the vertices in order with glDrawArrays.
		return new GLShape(GL.GL_LINES, vertexBuffer, null, null);
	}

	/**
	 * Creates a disk type shape.
	 */
	public static GLShape createDisk(float radius, int slices)
	{
		// Rim vertices take indices 0 to slices - 1, and the centre vertex takes index slices.
		float[] vertices = new float[(slices + 1) * 3];
		int vi = 0;
		float[] normals = new float[(slices + 1) * 3];
		int ni = 0;

		// (x, y) starts at angle zero on the unit circle and is rotated by da each step; slices =
		// 4 yields (r,0), (0,r), (-r,0), (0,-r), up to rounding.
		float x = 1f, y = 0f;
		float da = PI2 / slices;
		float cosDA = (float) Math.cos(da);
		float sinDA = (float) Math.sin(da);

		for (int i = 0; i < slices; i++)
		{
			vertices[vi++] = x * radius;
			vertices[vi++] = y * radius;
			vertices[vi++] = 0;

			// Every disk normal is +z, so the disk faces the positive z side.
			normals[ni++] = 0f;
			normals[ni++] = 0f;
			normals[ni++] = 1f;

			float x2 = cosDA * x - sinDA * y;
			float y2 = sinDA * x + cosDA * y;

			x = x2;
			y = y2;
		}

		vertices[vi++] = 0f;
		vertices[vi++] = 0f;
		vertices[vi++] = 0f;

		normals[ni++] = 0f;
		normals[ni++] = 0f;
		normals[ni++] = 1f;

		// One triangle per slice joins a rim vertex, the next rim vertex with wraparound, and the
		// centre; slices = 4 gives (0,1,4), (1,2,4), (2,3,4), (3,0,4).
		short[] indices = new short[slices * 3];
		int ii = 0;
		for (int i = 0; i < slices; i++)
		{
			indices[ii++] = (short) i;
			indices[ii++] = (short) ((i + 1) % slices);
			indices[ii++] = (short) slices;
		}

		return new GLShape(GL.GL_TRIANGLES, vertices, normals, indices);
	}

	/**
	 * Creates a cylinder type shape similar to <code>gluCylinder</code> in GLU.
	 */
	public static GLShape createCylinder(float baseRadius, float topRadius, float height, int slices, int stacks)
	{
		if (slices < 4)
			throw new IllegalArgumentException("slices < 4");

		if (stacks < 1)
			throw new IllegalArgumentException("stacks < 1");

		if (height < 0)
			throw new IllegalArgumentException("height < 0");

		if (baseRadius < 0)
			throw new IllegalArgumentException("baseRadius < 0");

		if (topRadius < 0)
			throw new IllegalArgumentException("topRadius < 0");

		// Holds one ring of slices vertices for each of the stacks + 1 levels from z = 0 to z =
		// height; ring k starts at index k * slices.
		final int count = slices * (stacks + 1);
		float[] vertices = new float[count * 3];
		int vi = 0;

		float[] normals = new float[count * 3];
		int ni = 0;

		float angleStep = PI2 / slices;
		float cosAS = (float) Math.cos(angleStep);
		float sinAS = (float) Math.sin(angleStep);

		// In the radial/z plane the side normal is (height, -rDelta) scaled to unit length. For
		// example, baseRadius 1, topRadius 0 and height 1 give about (0.707, 0.707), tilted up for
		// a cone. It starts along +x and is rotated together with the vertex.
		float rDelta = topRadius - baseRadius;
		float norig = (float) Math.sqrt(rDelta * rDelta + height * height);
		float xNormal = height / norig;
		float yNormal = 0;
		float zNormal = -rDelta / norig;

		for (int stack = 0; stack <= stacks; stack++)
		{
			float radius = baseRadius + rDelta * stack / stacks;
			// Each ring restarts at angle zero, so rounding drift in the rotated point does not
			// carry over between rings.
			float x = 1f, y = 0f;
			float z = height * stack / stacks;

			for (int slice = 0; slice < slices; slice++)
			{
				// Add point
				vertices[vi++] = x * radius;
				vertices[vi++] = y * radius;
				vertices[vi++] = z;

				// Add normal
				normals[ni++] = xNormal;
				normals[ni++] = yNormal;
				normals[ni++] = zNormal;

				// Advance to next vertex
				float x2 = cosAS * x - sinAS * y;
				float y2 = sinAS * x + cosAS * y;
				x = x2;
				y = y2;

				// Advance to next normal
				x2 = cosAS * xNormal - sinAS * yNormal;
				y2 = sinAS * xNormal + cosAS * yNormal;
				xNormal = x2;
				yNormal = y2;
			}
		}

		// Each quad between ring stack and ring stack + 1 is split into two triangles.
		short[] indices = new short[slices * stacks * 2 * 3];
		int ii = 0;

		for (int stack = 0; stack < stacks; stack++)
		{
			for (int slice = 0; slice < slices; slice++)
			{
				int lb = stack * slices + slice;
				// (slice + 1) % slices wraps the last column to the first; slices = 4, stack 0,
				// slice 3 gives lb 3, rb 0, lu 7, ru 4.
				int rb = stack * slices + (slice + 1) % slices;
				int lu = (stack + 1) * slices + slice;
				int ru = (stack + 1) * slices + (slice + 1) % slices;

				// First triangle
				indices[ii++] = (short) lb;
				indices[ii++] = (short) rb;
				indices[ii++] = (short) lu;

				// Second triangle
				indices[ii++] = (short) lu;
				indices[ii++] = (short) rb;
				indices[ii++] = (short) ru;
			}
		}

		return new GLShape(GL.GL_TRIANGLES, vertices, normals, indices);
	}

	/**
	 * Creates a sphere type shape.
	 */
	public static GLShape createSphere(float radius, int slices, int stacks)
	{
		if (slices < 4)
			throw new IllegalArgumentException("slices < 4");

		if (stacks < 2)
			throw new IllegalArgumentException("stacks < 2");

		if (radius < 0)
			throw new IllegalArgumentException("radius < 0");

		// Holds a south pole, stacks - 1 rings of slices vertices, and a north pole; slices 4 and
		// stacks 2 give 6 vertices, with the north pole at index 5.
		final int count = slices * (stacks - 1) + 2;

		float[] vertices = new float[count * 3];
		int vi = 0;

		float[] normals = new float[count * 3];
		int ni = 0;

		float stackAngle = PI / stacks;
		float cosS = (float) Math.cos(stackAngle);
		float sinS = (float) Math.sin(stackAngle);

		// The walk starts at the south pole (0, 0, -1) of the unit sphere. Vertices are that unit
		// point scaled by radius, and the unit point itself is the normal.
		float x0 = 0;
		float x = 0;
		float z = -1f;

		float sliceAngle = PI2 / slices;
		float cosSA = (float) Math.cos(sliceAngle);
		float sinSA = (float) Math.sin(sliceAngle);

		for (int stack = 0; stack <= stacks; stack++)
		{
			// Pole levels (stack 0 and stacks) emit one vertex, while inner levels emit a full
			// ring by rotating (x, x0) around the z axis.
			if (stack > 0 && stack < stacks)
				for (int slice = 0; slice < slices; slice++)
				{
					// Add vertex
					vertices[vi++] = x * radius;
					vertices[vi++] = x0 * radius;
					vertices[vi++] = z * radius;
					// Add normals
					normals[ni++] = x;
					normals[ni++] = x0;
					normals[ni++] = z;

					// Advance to next vertex
					float x2 = cosSA * x - sinSA * x0;
					float x02 = sinSA * x + cosSA * x0;
					x = x2;
					x0 = x02;
				}
			else
			{
				// First and last vertex
				vertices[vi++] = x * radius;
				vertices[vi++] = x0 * radius;
				vertices[vi++] = z * radius;
				// Add normals
				normals[ni++] = x;
				normals[ni++] = x0;
				normals[ni++] = z;
			}

			// Advance to next altitude vertex
			float z2 = cosS * x - sinS * z;
			float x2 = sinS * x + cosS * z;
			x = z2;
			z = x2;
		}

		// The first and last vertices are triangles
		short[] indices = new short[slices * stacks * 3 * 2];
		int ii = 0;

		for (int stack = 0; stack < stacks; stack++)
		{
			for (int slice = 0; slice < slices; slice++)
			{
				// Ring k (1 to stacks - 1) starts at index 1 + (k - 1) * slices. Band stack joins
				// ring stack to ring stack + 1, so lb and rb are unused when stack is 0.
				int lb = 1 + (stack - 1) * slices + slice;
				int rb = 1 + (stack - 1) * slices + (slice + 1) % slices;
				int lu = 1 + stack * slices + slice;
				int ru = 1 + stack * slices + (slice + 1) % slices;

				// The bottom band fans from the south pole (index 0) to ring 1, and the top band
				// fans from the last ring to the north pole (count - 1). Other bands get two
				// triangles per quad, and stacks = 2 produces only the two fans.
				if (stack == 0)
				{
					// First triangle
					indices[ii++] = (short) lu;
					indices[ii++] = (short) 0;
					indices[ii++] = (short) ru;
				}
				else if (stack == stacks - 1)
				{
					// Second triangle
					indices[ii++] = (short) lb;
					indices[ii++] = (short) rb;
					indices[ii++] = (short) (count - 1);
				}
				else
				{
					// First triangle
					indices[ii++] = (short) lb;
					indices[ii++] = (short) rb;
					indices[ii++] = (short) lu;

					// Second triangle
					indices[ii++] = (short) lu;
					indices[ii++] = (short) rb;
					indices[ii++] = (short) ru;
				}
			}
		}

		return new GLShape(GL.GL_TRIANGLES, vertices, normals, indices);
	}

	static void sweep(float[] vertices, float[] normals, int angle, float stepX, float stepY)
	{
	}

	static void extrude(float[] vertices, float[] normals, int count, float depth)
	{
	}

	static void mesh(float[] vertices, float[] normals, float[] alphas)
	{
	}

	/**
	 * Transform this shape.
	 */
	public void transform(Matrix4f m)
	{
		// The normal buffer, where there is one, holds as many floats as the vertex buffer.
		final int len = m_VertexBuffer.limit();
		float[] vertices = new float[len];
		float[] normals = new float[len];
		m_VertexBuffer.rewind();
		m_VertexBuffer.get(vertices);
		if (m_NormalBuffer != null)
		{
			m_NormalBuffer.rewind();
			m_NormalBuffer.get(normals);
		}

		// Matrix4f.transform applies translation to a Point3f but only the upper 3x3 part to a
		// Vector3f, so normals are rotated and scaled but not moved. The loop assumes the length
		// is a multiple of three.
		Point3f p = new Point3f();
		Vector3f v = new Vector3f();
		for (int i = 0; i < len; i += 3)
		{
			p.x = vertices[i + 0];
			p.y = vertices[i + 1];
			p.z = vertices[i + 2];

			v.x = normals[i + 0];
			v.y = normals[i + 1];
			v.z = normals[i + 2];

			m.transform(p);
			m.transform(v);

			vertices[i + 0] = p.x;
			vertices[i + 1] = p.y;
			vertices[i + 2] = p.z;

			normals[i + 0] = v.x;
			normals[i + 1] = v.y;
			normals[i + 2] = v.z;
		}

		m_VertexBuffer.rewind();
		m_VertexBuffer.put(vertices);

		// Without a normal buffer, the zero normals transformed above are discarded.
		if (m_NormalBuffer != null)
		{
			m_NormalBuffer.rewind();
			m_NormalBuffer.put(normals);
		}
	}

	/**
	 * Renders this shape.
	 */
	public void render(GL gl)
	{
		// Rewinding lets the GL calls receive each buffer from its first element, since the puts
		// in the constructor and in transform leave positions at the end.
		m_VertexBuffer.rewind();
		if (m_NormalBuffer != null)
			m_NormalBuffer.rewind();
		if (m_IndexBuffer != null)
			m_IndexBuffer.rewind();

		gl.glEnableClientState(GL.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL.GL_FLOAT, 0, m_VertexBuffer);

		if (m_NormalBuffer != null)
		{
			gl.glEnableClientState(GL.GL_NORMAL_ARRAY);
			gl.glNormalPointer(GL.GL_FLOAT, 0, m_NormalBuffer);
		}

		// An indexed draw uses all limit() indices; otherwise limit / 3 vertices are drawn in
		// order.
		if (m_IndexBuffer != null)
			gl.glDrawElements(m_Type, m_IndexBuffer.limit(), GL.GL_UNSIGNED_SHORT, m_IndexBuffer);
		else
			// No indexes, use no-indexed mode
			gl.glDrawArrays(m_Type, 0, m_VertexBuffer.limit() / 3);

		// The normal array is disabled even if it was never enabled, so both client states are off
		// after every call.
		gl.glDisableClientState(GL.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL.GL_NORMAL_ARRAY);
	}
}
