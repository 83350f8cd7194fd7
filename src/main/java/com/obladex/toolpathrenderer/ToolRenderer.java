/*
 * Drawing of the tool at machine coordinates, plus a hook for GL surface changes.
 */
package com.obladex.toolpathrenderer;

import com.obladex.opengl.GL;

public interface ToolRenderer
{
	void renderTool(GL gl, double[] machCoordinates);
	void onOpenGlSurfaceChanged();
}
