/*
 * Machine commands a plugin reaches through Plugin.getMachController: work offsets and axis
 * homing.
 */
package com.obladex.plugin;

public interface MachController {
	void setWorkOffset(int offset, int paramId, int axis);
  void startHoming(int axis);
}
