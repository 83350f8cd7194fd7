/*
 * Interface a plugin implements to draw the toolpath in the 3D view;
 * Plugin.onCreateToolpathRenderer returns one, or null for the built-in renderer. Its four int
 * constants, 0 to 3, label machined or planned moves with the spindle on or off.
 */
package com.obladex.toolpathrenderer;

import com.obladex.opengl.GL;

import javax.vecmath.Color3f;
import javax.vecmath.Vector3f;

public interface ToolpathRenderer
{
	static final int TOOLPATH_COLOR_MACHINED_SPINDLE_ON = 0;
	static final int TOOLPATH_COLOR_MACHINED_SPINDLE_OFF = 1;
	static final int TOOLPATH_COLOR_PLANNED_SPINDLE_ON = 2;
	static final int TOOLPATH_COLOR_PLANNED_SPINDLE_OFF = 3;

	void resetToolPath();
	void concatToolMove(boolean spindleOn, boolean fastMotion, double toolDiameter, double[] positions);
	void renderToolPath(boolean editMode, GL gl, Vector3f currentToolPos, Color3f[] colors, float toolDiameter);
	void onOpenGlSurfaceChanged();
}
