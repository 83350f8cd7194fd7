/*
 * Gives plugins static access to the running application in m_Main: machine state, variables, tool
 * table values, named actions and homing. Every method reads through m_Main, so it must be
 * assigned before any of them is called.
 */
package com.obladex.plugin;

import com.obladex.gcode.MachParam;
import com.obladex.gcode.MachState;
import com.obladex.uwk.Variable;
import com.obladex.uwk.widgets.Button;

import obladex.HomeButtonLogic;
import obladex.Main;
import obladex.plugins.PluginManager;

public class OblaDex {
	
	public static Main m_Main;
	
	public static  MachState getMachState()              
	{
		return m_Main.m_MachController.getMachState();
	}
	
	
	public static String getPluginName(Plugin plugin)
	{
		PluginManager pluginManager = m_Main.m_PluginManager;
		return PluginManager.getPluginName(plugin);
	}
	
	public static Variable getVariable(int id)           
	{
		return m_Main.m_MachController.getMachState().getVariable(id);
	}
	
	/**
	 * Tool numbers start at 1 but the parameter table starts at 0, so T1 reads index 0 and T255
	 * reads index 254; 0 or 256 throws.
	 */
	public static double getToolDiameter(int idx)        //T1-T255
	{
		if(idx<1 || idx>255)
			throw new IllegalArgumentException();
		return m_Main.m_MachController.getMachState().getParamDouble
			(MachParam.TOOL_CONFIG_DIAMETER_OFFSET,idx-1);
	}
	
	public static double getToolLength(int idx)          //T1-T255
	{
		if(idx<1 || idx>255)
			throw new IllegalArgumentException();
		return m_Main.m_MachController.getMachState().getParamDouble
					(MachParam.TOOL_CONFIG_LENGTH_OFFSET,idx-1);

	}
	
	/**
	 * True runs the named action's press handler and false runs its release handler, in both cases
	 * with no widget.
	 */
	public static void executeAction(String actionName, boolean onOff)
	{
		if(onOff)
		m_Main.m_Actions.getActionByName(actionName).callOnPressed(null);
		else
		m_Main.m_Actions.getActionByName(actionName).callOnReleased(null);
	}

	public static void doHomeAction(Button widget, int... axis)
	{
		HomeButtonLogic.doHomeAction(widget, axis);
	}
}
