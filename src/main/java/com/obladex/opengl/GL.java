/*
 * Mirrors a fixed-function OpenGL API as a Java interface: standard enum values plus
 * buffer-object, client-array, drawing, matrix-stack, lighting and state calls, using the C API's
 * names and argument order. The calls follow the usual GL sequence: generate and bind a buffer,
 * fill it, enable client arrays and set their pointers, then draw with a primitive mode.
 */
package com.obladex.opengl;

import java.nio.Buffer;

public interface GL {
    /**
     * Codes that glGetError can return.
     */
    int
            GL_INVALID_ENUM = 0x0500,
            GL_INVALID_VALUE = 0x0501,
            GL_INVALID_OPERATION = 0x0502,
            GL_OUT_OF_MEMORY = 0x0505,
            GL_INVALID_FRAMEBUFFER_OPERATION = 0x0506;

    /**
     * The MAP bits are flags meant to be ORed, e.g. GL_MAP_WRITE_BIT | GL_MAP_INVALIDATE_RANGE_BIT
     * = 0x0042.
     */
    int
        GL_DYNAMIC_DRAW = 0x88E8,
        GL_READ_ONLY
            = 0x88b8,
        GL_WRITE_ONLY
            = 0x88b9,
        GL_READ_WRITE
            = 0x88ba,
        GL_MAP_READ_BIT
            = 0x0001,
        GL_MAP_WRITE_BIT
            = 0x0002,
        GL_MAP_UNSYNCHRONIZED_BIT
            = 0x0020,
        GL_MAP_INVALIDATE_RANGE_BIT
            = 0x0040
            ;

    /**
     * Buffer target and usage hints for glBindBuffer and glBufferData.
     */
    int
            GL_ARRAY_BUFFER
            = 0x8892,
            GL_STATIC_DRAW
            = 0x88E4,
            GL_STREAM_DRAW
            = 0x88E0;

    /**
     * Query names for glGetFloatv (matrices, 16 floats each) and glGetIntegerv (viewport, 4 ints).
     */
    int    GL_PROJECTION_MATRIX   = 0x0BA7,
            GL_MODELVIEW_MATRIX = 0x0BA6,
            GL_VIEWPORT = 0x0BA2;

    /**
     * Element types; glDrawElements takes an unsigned byte or unsigned short index type.
     */
    int
            GL_UNSIGNED_BYTE = 0x1401,
            GL_UNSIGNED_SHORT = 0x1403,
            GL_FLOAT = 0x1406;

    int
            GL_VERTEX_ARRAY = 0x8074,
            GL_COLOR_ARRAY = 0x8076,
            GL_NORMAL_ARRAY = 0x8075;

    int    GL_FRONT_AND_BACK      = 0x0408;

    /**
     * Primitive modes passed to glDrawArrays and glDrawElements.
     */
    int
            GL_LINE_LOOP
            =                                   0x0002,
            GL_LINE_STRIP
            =                                   0x0003,


    GL_TRIANGLES
            =                                0x0004,
            GL_TRIANGLE_FAN
            =                                0x0006,
            GL_TRIANGLE_STRIP
            =                              0x0005;

    int
            GL_CW
            = 0x0900,
            GL_NICEST
            = 0x1102,
            GL_PERSPECTIVE_CORRECTION_HINT
            = 0x0C50,
            GL_LEQUAL
            = 0x0203,
            GL_SMOOTH
            = 0x1D01,
            GL_DEPTH_BITS
            = 0x0000,
            GL_VENDOR
            = 0x1F00,
            GL_RENDERER
            = 0x1F01,
            GL_VERSION
            = 0x1F02,
            GL_COLOR_BUFFER_BIT
            = 0x4000,
            GL_DEPTH_BUFFER_BIT
            = 0x0100,
            GL_LINE_SMOOTH
            = 0x0B20,
            GL_PROJECTION = 0x1701,
            GL_MODELVIEW = 0x1700,
            GL_BLEND = 0x0BE2,
            GL_SRC_ALPHA = 0x0302,
            GL_LIGHT0 = 0x4000,
            GL_DIFFUSE = 0x1201,
            GL_AMBIENT = 0x1200,
            GL_POSITION = 0x1203,
            GL_LIGHTING = 0x0B50,
            GL_ONE_MINUS_DST_ALPHA = 0x0305,
            GL_ONE_MINUS_SRC_ALPHA = 0x0303,
            GL_COLOR_MATERIAL = 0x0B57,
            GL_LINES = 0x0001,
            GL_DEPTH_TEST = 0x0B71;

    void test();
    int glGetError();
    /**
     * Updates part of the store that glBufferData allocated for the buffer bound to target; offset
     * plus size must stay within that store.
     */
    void glBufferSubData( int target, long offset, long size, Buffer buffer);
    void glBufferData( int target, long size, Buffer buffer, int usage );
    /**
     * Writes n new buffer names into buffers, starting at offset.
     */
    void glGenBuffers(int n, int[] buffers, int offset);
    void glBindBuffer( int target, int buffer );
    void glDeleteBuffers( int n, int[] buffers, int offset );
    void glEnableClientState(int array);
    void glDisableClientState(int array);
    /**
     * The Buffer overload reads client memory; the long overload is a byte offset into the bound
     * GL_ARRAY_BUFFER.
     */
    void glVertexPointer(int size, int type, int stride, Buffer p);
    void glVertexPointer(int size, int type, int stride, long offset);
    void glNormalPointer(int type, int stride, Buffer p);
    void glColorPointer(int size, int type, int stride, Buffer p);
    void glDrawElements(int mode, int count, int type, Buffer indices);
    void glDrawArrays(int mode, int first, int count);
    void glGetIntegerv(int pname, int[] params, int offset);
    void glGetFloatv(int pname, float[] params, int offset);
    String glGetString(int name);
    /**
     * mask is ORed bits, e.g. GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT = 0x4100.
     */
    void glClear(int mask);
    void glEnable(int cap);
    void glDisable(int cap);
    void glLineWidth(float width);
    void glViewport(int x, int y, int width, int height);
    /**
     * Selects which matrix stack the later load, push, pop, translate, scale and rotate calls act
     * on.
     */
    void glMatrixMode(int mode);
    void glLoadMatrixf(float[] m, int offset);
    void glLightfv(int light, int pname, float[] params, int offset);
    void glBlendFunc(int sfactor, int dfactor);
    /**
     * Each push must be matched by a pop on the same matrix stack.
     */
    void glPushMatrix();
    void glColor3f(float red, float green, float blue);
    void glPopMatrix();
    void glTranslatef(float x, float y, float z);
    void glClearColor(float red, float green, float blue, float alpha);
    void glFrontFace(int mode);
    void glClearDepthf(float depth);
    void glShadeModel(int mode);
    void glDepthFunc(int func);
    void glHint(int target, int mode);
    void glLoadIdentity();
    void glScalef(float x, float y, float z);
    void glRotatef(float angle, float x, float y, float z);
}
