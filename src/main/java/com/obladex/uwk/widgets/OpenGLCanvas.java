/*
 * Declares a widget that draws through OpenGL. A registered RenderCallback gets the GL handle on
 * surface creation, on size changes and for each frame, and a GestureHandler gets pinch and swipe
 * input.
 */
package com.obladex.uwk.widgets;

import com.obladex.opengl.GL;
import com.obladex.opengl.GLU;

public interface OpenGLCanvas extends Widget {

	public interface RenderCallback {

		void onDrawFrame(GL gl);

		void onSurfaceChanged(GL gl, int width, int height);

		void onSurfaceCreate(GL gl);
	}

	public interface GestureHandler {

		void onPinch(int scale);

		void onSwipe(boolean dir, int x, int y, boolean diret);
	}

	void repaint();

	void setRendererCallback(RenderCallback rc);

	void setGestureHandler(GestureHandler gestureHandler);

	GLU getGLU();

	int getWidth();

	int getHeight();

	int getSurfaceWidth();

	int getSurfaceHeight();
}
