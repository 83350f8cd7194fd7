package com.obladex.plugin;

import com.obladex.gcode.GCodeCompilerExtension;
import com.obladex.motorcontroller.MotorController;
import com.obladex.toolpathrenderer.ToolRenderer;
import com.obladex.toolpathrenderer.ToolpathRenderer;
import com.obladex.uwk.Variable;
import com.obladex.uwk.widgets.Button;
import com.obladex.uwk.widgets.CardLayout;
import com.obladex.uwk.widgets.Layout;

/**
 * Base class for plugins: every hook is a no-op or returns null or false, so a subclass overrides
 * only what it provides.
 */
public class Plugin {

	private MachController m_MachController;

	/**
	 * Stays null until setConnectionState is first called.
	 */
	private ConnectionState m_ConnectionState;


	/**
	 * May throw, so a subclass can report a failed initialisation to its caller.
	 */
	public void onInit() throws Exception {}

	/**
	 * Within onExit() you must deallocate all resources allocated by the plugin
	 */
	public void onExit() {}

	public ConnectionState getConnectionState () {
		return m_ConnectionState;
	}

	public void setConnectionState (ConnectionState state) {
		m_ConnectionState = state;
  	}

  	/**
  	 * The file name is passed through unchanged, and either hook may throw.
  	 */
  	public void onLoad(String fileName) throws Exception {}
	public void onSave(String fileName) throws Exception {}

  	/**
	 * Override when the plugin has hardware spindle control.
	 * Returns false by default.
  	 */
  	public boolean onUpdateSpindle(boolean spindleOn, boolean cw, int driver) {
  		// False means the plugin did not handle the spindle request.
  		return false;
  	}

  	/**
	 * Override when the plugin has hardware flood/mist coolant control.
	 * Returns false by default.
  	 */
  	public boolean onUpdateCoolant(boolean flood,boolean mist) {
  		// False means the plugin did not handle the coolant request.
  		return false;
  	}

	/**#############################################################*/
	/**                  m_MotorController                         */
	/**#############################################################*/


  	/**
	 * override when the plugin has connection server
	 * returns null when simulation mode should be used
	 */
	public MotorController onCreateMotorController() {
		// Null selects simulation mode, as the comment above says.
		return null;
	}

	/**#############################################################*/
	/**                  Toolpath renderer view                     */
	/**#############################################################*/

	/**
	 * Return ToolpathRenderer object to have the toolpath painted on the 3D view.
	 * Return null to use built-in toolpath renderer
	 */
	public ToolpathRenderer onCreateToolpathRenderer() {
		return null;
	}

	/**
	 * Responsible for visualisation of machine's current tool
	 * Return null to use built-in tool renderer
	 */
	public ToolRenderer onCreateToolRenderer() {
		return null;
	}

	/**
	 * Creates buttons related with 3D Toolpath renderer view
	 */
	public Layout onCreateViewButtons(Variable panelShowVariable, CardLayout panel) {
		// Null means the plugin adds no view buttons.
		return null;
	}

	 /**
	  * Receives the same panel arguments as onCreateViewButtons, together with the root layout.
	  */
	 public void onAddViewButtons(Layout root, Variable panelShowVariable, CardLayout panel) {  }

	/**#############################################################*/
	/**                  m_MachViews                           */
	/**#############################################################*/
		/**
		 * Must return a panel visualizing machine's current state,
	 * Return null to use built-in default interface
		 */
		public Layout onCreateMachView() {             //0
			// The trailing numbers on the view factories below appear to be view positions, with
			// -1 for the fixed panels view.
			return null;
		}

    /**
     * Must return a panel to manage machine movements via gcode
   * Return null to use built-in default interface
     */
  	public Layout onCreateCoordinatesView() {      //1
  		return null;
  	}


	  	/**
	  	 * Must return a panel to manage machine's work offsets
	  	 * Return null to use built-in default interface
	  	 */
	  	public Layout onCreateWorkOffsetsView() {     //2
	  		return null;
	  	}


	/**
	 * Must return a panel to manage axes setup via gcode.
	 * Use OblaDex.getVariable() to get instances of machine's variables
	 * Return null to use built-in default interface
	 */
  	public Layout onCreateAxisSetupView() {      //3
      	return null;
  	}
	/**
	 * Must return a panel to manage tools setup via gcode.
	 * Use OblaDex.getVariable() to get instances of machine's variables
	 * Return null to use built-in default interface
	 */
  	public Layout onCreateToolSetupView() {      //4
      	return null;
  	}

	  /**
		 * Must return a panel to manage machine setup via gcode.
	   * Use OblaDex.getVariable() to get instances of machine's variables
	   * Return null to use built-in default interface
		 */
	  public Layout onCreateMachSetupView() {      //5
		  return null;
	  }

	  /**
		 * Must return a panel containing fixed panels
	   * Return null to use built-in default interface
		 */
	  public Layout onCreateFixedPanelsView() {      //-1
		  return null;
	  }


		/*******************************************************************************/
		/*********************** P  A  N  E  L  S   S E T U P ***********************/
		/*******************************************************************************/

		/**
	   * Must return a panel visualizing toolpath.
	   * Return null does not change anything
	   */
	  public Layout onCreateToolpathPanel() {
		  return null;
	  }

	  /**
	   * Must return a panel visualizing textual gcode.
	   * Return null does not change anything
	   */
	  public Layout onCreateGCodePanel() {
		  return null;
	  }

	  /**
	   * Must return a panel visualizing current coordinates
	   * (mach, absolute and toolpath coordiantes).
	   * Return null does not change anything
	   */
	  public Layout onCreateDROPanel() {
		  return null;
	  }

	/**
	 * Must return a panel visualizing jog controls
	 */
  	public Layout onCreateJogPanel() {
  		// Unlike the panels above, nothing says what a null return here means.
  		return null;
  	}


	  /**
	   * Must return a panel visualizing user function controls.
	   */
	  public Layout onCreateUserFuncPanel() {
		  return null;
	  }

    /**
	   * Must return a panel containing spin controls
	   */
		public Layout onCreateSpindlePanel() {
			return null;
		}


		/**
		 * Must return a panel containing feedrate controls
		 */
		public Layout onCreateFeedPanel() {
			return null;
		}

		/**
		 * Must return a panel containing machcontrols (coolant and other futures controls)
		 */
  	public Layout onCreateMachControlsPanel() {
      	return null;
  	}

  	/**
	 * Must return a panel containing machcontrols buttons
	 */
	public Layout onCreateMachControlButtons() {
		return null;
	}

  /**
	  * Responsible for custom M codes.
	  * Returns null for standard gcode
	  */
	public GCodeCompilerExtension onCreateGCodeCompilerExtension() {
		// Null keeps standard G-code handling.
		return null;
	}


	/**
	 * Delegates to the no-argument onAction, so a subclass can override either form.
	 */
	public void onAction(Button buttonWidget) {
		onAction();
	}

	public void onAction() {
	}

	public void onReleased() {
	}

	public void onPressed() {
	}

	/**
	 * Null until setMachController has been called.
	 */
	public MachController getMachController() {
		return m_MachController;
	}

	public void setMachController(MachController machController) {
		m_MachController = machController;
	}

  }
