/*
 * Declares projection helpers that map object coordinates to window coordinates and back, and that
 * set up perspective and 2D orthographic projections, with each array argument paired with its
 * start offset.
 */
package com.obladex.opengl;

/**
 * This interface defines some essential OpenGL utilities.
 */
public interface GLU
{
    int GLU_SMOOTH = 0;
    
    boolean gluProject(float objX, float objY, float objZ, float[] model, int modelOffset, float[] project, int projectOffset, int[] viewPort, int viewPortOffset, float[] win, int winOffset);
    
	boolean gluUnProject(float winX, float winY, float winZ, float[] modelMatrix, int modelOffset, float[] projectMatrix, int projOffset, int[] viewport, int viewOffset, float[] obj, int objOffset);

    void gluPerspective(GL gl, float fovy, float aspect, float zNear, float zFar);

	void gluOrtho2D(float left, float right, float bottom, float top);
}
