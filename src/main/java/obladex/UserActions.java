/*
 * Builds a fixed set of named machine-control commands once, at construction, and hands them out
 * by name to whichever keys, pendants or GUI controls trigger them. Each command is an Action
 * whose press, release and long-press hooks either change machine state through the controller
 * held by Main, drive jog buttons on the main window, or forward to a Pendant passed as the run
 * id. Callers go through callOnPressed, callOnReleased or callOnPressedLong. These catch any
 * exception a hook throws and turn it into a beep and an error text on the main window.
 * Press/release pairs, as in jogging, only work when the same Action instance receives both calls.
 */
package obladex;

import com.obladex.plugin.ConnectionState;
import com.obladex.uwk.DialogCallback;
import com.obladex.uwk.NumericVariable;
import com.obladex.uwk.UWKit;
import com.obladex.uwk.Variable;
import com.obladex.uwk.widgets.ActionListener;

import obladex.gcode.MachParam;
import obladex.pendant.Pendant;

import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;

import motorcontrol.MachiningState;

/**
 * Named user actions that keys, pendants and GUI controls can trigger.
 * Actions are registered by name and looked up with getActionByName.
 */
public class UserActions 
{
    private Main m_Main;
    /**
     * Keyed by the registered action name, which add keeps unique; a Hashtable rejects null keys,
     * so lookups with a null name throw rather than return null.
     */
    private Hashtable<String,Action> m_NameToActionMap;
    
    /**
     * Direct handles to the same instances that sit in the name map, set once by createAllActions.
     * A field name does not always match its lookup name: m_Action_COOLANT is "COOLANT_TOGGLE",
     * m_Action_SPINDLE is "SPINDLE_TOGGLE", m_Action_OVERRIDE is "FEED_OVERRIDE", and
     * m_Action_SPINDLE_PLUS/MINUS are "SPINDLE_OVERRIDE_PLUS/MINUS".
     */
    public Action m_Action_RUN;
    public Action m_Action_HOLD;
    public Action m_Action_RUN_HOLD_TOGGLE;
    public Action m_Action_STOP;
    public Action m_Action_REVERSE;
    public Action m_Action_STEP;
    public Action m_Action_COOLANT;
    public Action m_Action_COOLANT_ON;
    public Action m_Action_COOLANT_OFF;
    public Action m_Action_SPINDLE;
    public Action m_Action_SPINDLE_ON;
    public Action m_Action_SPINDLE_OFF;
    public Action m_Action_SPINDLE_MINUS;
    public Action m_Action_SPINDLE_PLUS;
    public Action m_Action_SPINDLE_REVERSE;
    public Action m_Action_SPINDLE_REVERSE_ON;
    public Action m_Action_SPINDLE_REVERSE_OFF;
    public Action m_Action_OVERRIDE;
    public Action m_Action_OVERRIDE_MINUS;
    public Action m_Action_OVERRIDE_PLUS;
    public Action m_Action_JOG_X_MINUS;
    public Action m_Action_JOG_X_STOP;
    public Action m_Action_JOG_X_PLUS;
    public Action m_Action_JOG_Y_MINUS;
    public Action m_Action_JOG_Y_STOP;
    public Action m_Action_JOG_Y_PLUS;
    public Action m_Action_JOG_Z_MINUS;
    public Action m_Action_JOG_Z_STOP;
    public Action m_Action_JOG_Z_PLUS;
    public Action m_Action_JOG_A_MINUS;
    public Action m_Action_JOG_A_STOP;
    public Action m_Action_JOG_A_PLUS;
    public Action m_Action_SHIFT_LOCK;
    /**
     * Unlike the others, this action is never passed to add, so getActionByName and getActionNames
     * cannot reach it; only this field does.
     */
    public Action m_Action_AUTO_RUN;
    public Action m_Action_MPG_RUN_HOLD_TOGGLE;
    public Action m_Action_MPG_STOP;
    public Action m_Action_MPG_SPINDLE_TOGGLE;
    public Action m_Action_MPG_GOTO_ORIGIN_XY;
	public Action m_Action_MPG_GOTO_SAFE_Z;
    public Action m_Action_MPG_PROBE_ORIGIN;
    public Action m_Action_MPG_PROBE_Z;
    public Action m_Action_MPG_HOME;
    public Action m_Action_MPG_ZERO;
    public Action m_Action_MPG_EDGE;
    public Action m_Action_MPG_STEP;
	public Action m_Action_MPG_NEXT_TOOL;
	
    /**
     * Needs a Main whose m_MachController is already set, since it is dereferenced here and by
     * every action. A repeated name inside createAllActions would make add throw
     * IllegalArgumentException out of this constructor.
     */
    public UserActions(Main obladex)
    {
        m_Main = obladex;
        
        m_Main.m_MachController.getMachState();
		
        m_NameToActionMap = new Hashtable<>();
        
        // The map must exist before this call, because every registration goes through add.
        createAllActions();
    }
    
    //----------------------------------------------------public----------------------------------
    
    /** @return Names of all Actions */
	public String[] getActionNames()
	{
		// Copies the keys into a new list so that sorting does not touch the map, then returns
		// them in alphabetical order as a fresh array on each call.
		LinkedList<String> keys = new LinkedList<>();
        keys.addAll(m_NameToActionMap.keySet());
        Collections.sort(keys);
        return keys.toArray(new String[]{});
	}
		
	public Action getActionByName(String name)
	{
		// Returns null when no action is registered under the name.
		return m_NameToActionMap.get(name);
	}
    
    /**
     * Inner class, so every action reaches m_Main of its enclosing UserActions. The one-argument
     * hooks fall through to the no-argument ones, which do nothing by default. A subclass
     * overrides whichever form it needs, and the run id is only seen by those that override the
     * one-argument form.
     */
    public abstract class Action implements ActionListener
    {
        /** May throw exceptions. The calling callOnPressed reports them as a button error. */
        void onPressed(Object optional_cp_run_id) throws Exception
        {
            // The run id is dropped here, so actions that override only the no-argument form
            // behave the same whoever triggers them.
            onPressed();
        } 
        /** May throw exceptions. The calling callOnReleased reports them as a button error. */
        void onReleased(Object optional_cp_run_id) throws Exception
        {
            onReleased();
        }
        /** May throw exceptions. The calling callOnPressedLong reports them as a button error. */
        void onPressedLong(Object optional_cp_run_id) throws Exception
        {
            onPressedLong();
        }
        
        /**
         * Empty defaults make every hook optional; an action without a long-press override ignores
         * long presses.
         */
        void onPressed() throws Exception {}
        void onReleased() throws Exception {}
        void onPressedLong() throws Exception {}
        
        /** Satisfies the requirements of an ActionListener */
        public void onAction() 
        {
            // GUI widgets come in through here with a null run id, so the pendant-only actions,
            // which test for a Pendant, do nothing when fired from a widget.
            callOnPressed(null);
        } 
        
        /** Swallows exceptions and reports them as a button error. */
        public void callOnPressed(Object optional_cp_run_id)
        {
            // Every failure stops here and is shown, so a faulty action never reaches the caller's
            // event loop.
            try {
                onPressed(optional_cp_run_id);   
            } catch(IllegalArgumentException illegal) {
                // IllegalArgumentException is treated as a user-facing message and shown word for
                // word, without a stack trace.
                m_Main.m_MainWindow.setButtonErrorAndBeep(illegal.getMessage());
            } catch(Exception exc) {
                // Any other exception is printed in full, and the window only gets the exception
                // class name, for example "EXCEPTION ClassCastException press F12 for console".
                exc.printStackTrace();
                m_Main.m_MainWindow.setButtonErrorAndBeep(
                    "EXCEPTION " + exc.getClass().getSimpleName() + " press F12 for console"
                );
            }
        }

        /**
         * Same error reporting as callOnPressed, used when the key or button is let go.
         */
        public void callOnReleased(Object optional_cp_run_id)
        {
            try {
                onReleased(optional_cp_run_id);   
            } catch(IllegalArgumentException illegal) {
                m_Main.m_MainWindow.setButtonErrorAndBeep(illegal.getMessage());
            } catch(Exception exc) {
                exc.printStackTrace();
                m_Main.m_MainWindow.setButtonErrorAndBeep(
                    "EXCEPTION " + exc.getClass().getSimpleName() + " press F12 for console"
                );
            }
        }
        
        /**
         * Same error reporting as callOnPressed, for the held-down variant that some pendant
         * actions override.
         */
        public void callOnPressedLong(Object optional_cp_run_id)
        {
            try {
                onPressedLong(optional_cp_run_id);
            } catch(IllegalArgumentException illegal) {
                m_Main.m_MainWindow.setButtonErrorAndBeep(illegal.getMessage());
            } catch(Exception exc) {
                exc.printStackTrace();
                m_Main.m_MainWindow.setButtonErrorAndBeep(
                    "EXCEPTION " + exc.getClass().getSimpleName() + " press F12 for console"
                );
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    
    private Action add(String name, Action action)
    {
        // The name is checked before put, so an earlier registration is never silently replaced.
        // The action is returned so each registration can also be assigned to its field in one
        // statement.
        if(m_NameToActionMap.containsKey(name))
            throw new IllegalArgumentException("duplicate action name");
        m_NameToActionMap.put(name, action);
        return action;
    }
    
    /**
     * Registers each action in turn under its name; every action except AUTO_RUN is also stored in
     * the map.
     */
    private void createAllActions()
    {
        m_Action_RUN = add
        (
            "RUN",
            new Action()
            {
                public void onPressed()
                {
                    // Only starts a cycle; whatever checks startCycle makes on its own are the
                    // only guard here.
                    m_Main.m_MachController.startCycle(true);
                }
                public void onReleased() {}
            }
        );
        
        m_Action_HOLD = add
        (
            "HOLD",
            new Action()
            {
                public void onPressed()
                {
                    m_Main.m_MachController.pauseCycle();
                }
                public void onReleased() {}
            }
        );

        m_Action_STOP = add
        (
            "STOP",
            new Action()
            {
                public void onPressed()
                {
                    // Auto-run is halted first, then the current cycle, then everything the
                    // controller drives, all in one press.
                    m_Main.stopAutoRun();
                    m_Main.m_MachController.stopCycle();
                    m_Main.m_MachController.stopEverything();
                }
                public void onReleased() {}
            }
        );

        m_Action_REVERSE = add
        (
            "REVERSE",
            new Action()
            {
                public void onPressed()
                {
                    // Reads and writes the flag in two calls, so each press flips it: off becomes
                    // on, on becomes off.
                    m_Main.m_MachController.setRunReverse(
                        !m_Main.m_MachController.getRunReverse()
                    );
                }
                public void onReleased() {}
            }
        );
        
        m_Action_STEP = add
        (
            "STEP",
            new Action()
            {
                public void onPressed()
                {
                    // Same read-then-invert toggle as REVERSE, applied to single-step mode.
                    m_Main.m_MachController.setSingleStepMode(
                        !m_Main.m_MachController.getSingleStepMode()
                    );
                }
                public void onReleased() {}
            }
        );
        
        m_Action_RUN_HOLD_TOGGLE = add
        (
            "RUN_HOLD_TOGGLE",
            new Action()
            {
                public void onPressed()
                {
                    // The state is read once and one branch is taken: PAUSED or STOPPED starts a
                    // cycle, RUNNING pauses it, and any other state only beeps with an error text.
                    MachiningState state = m_Main.m_MachController.getMachiningState();
                    if(state == MachiningState.PAUSED || state == MachiningState.STOPPED)
                        m_Main.m_MachController.startCycle(true);
                    else if(state == MachiningState.RUNNING)
                        m_Main.m_MachController.pauseCycle();
                    else
                        m_Main.m_MainWindow.setButtonErrorAndBeep(
                            "Can't toggle RUN and HOLD as the machine state is neither"
                        );
                }
                public void onReleased() {}
            }
        );
        
        m_Action_COOLANT_OFF = add
        (
            "COOLANT_OFF",
            new Action()
            {
                public void onPressed()
                {
                    // Writes a fixed value, so repeated presses leave coolant off; it does not
                    // toggle.
                    m_Main.m_MachController.getMachState().getVariable(
                        MachParam.COOLANT_ON
                    ).setValue(false);
                }
                public void onReleased() {}
            }
        );
        
        m_Action_COOLANT_ON = add
        (
            "COOLANT_ON",
            new Action()
            {
                public void onPressed()
                {
                    m_Main.m_MachController.getMachState().getVariable(
                        MachParam.COOLANT_ON
                    ).setValue(true);
                }
                public void onReleased() {}
            }
        );
                
        m_Action_COOLANT = add
        (
            "COOLANT_TOGGLE",
            new Action()
            {
                public void onPressed()
                {
                    Variable v = m_Main.m_MachController.getMachState().getVariable(
                        MachParam.COOLANT_ON
                    );
                    // Only an exact Boolean.FALSE turns into true. true becomes false, and a null
                    // or non-Boolean value also becomes false, so an unset coolant flag is
                    // switched off rather than on.
                    v.setValue(Boolean.FALSE.equals(v.getValue()));
                }
                public void onReleased() {}
            }
        );
        
        m_Action_SPINDLE = add
        (
            "SPINDLE_TOGGLE",
            new Action()
            {
                public void onPressed()
                {
                    Variable v = m_Main.m_MachController.getMachState().getVariable(
                        MachParam.SPINDLE_ON
                    );
                    // Same rule as the coolant toggle: FALSE gives true, anything else, null
                    // included, gives false.
                    v.setValue(Boolean.FALSE.equals(v.getValue()));
                }
                public void onReleased() {}
            }
        );
        
        m_Action_SPINDLE_ON = add
        (
            "SPINDLE_ON",
            new Action()
            {
                public void onPressed()
                {
                    m_Main.m_MachController.getMachState().getVariable(
                        MachParam.SPINDLE_ON
                    ).setValue(true);
                }
                public void onReleased() {}
            }
        );
        
        m_Action_SPINDLE_OFF = add
        (
            "SPINDLE_OFF",
            new Action()
            {
                public void onPressed()
                {
                    m_Main.m_MachController.getMachState().getVariable(
                        MachParam.SPINDLE_ON
                    ).setValue(false);
                }
                public void onReleased() {}
            }
        );
        
        m_Action_SPINDLE_REVERSE_ON = add
        (
            "SPINDLE_REVERSE_ON",
            new Action()
            {
                public void onPressed()
                {
                    // Stores the M4 constant itself as the direction value, which is what
                    // SPINDLE_REVERSE compares against.
                    m_Main.m_MachController.getMachState().getVariable(
                        MachParam.SPINDLE_DIRECTION
                    ).setValue(MachParam.M4_SpindleCounterClockwise);
                }
                public void onReleased() {}
            }
        );
        
        m_Action_SPINDLE_REVERSE_OFF = add
        (
            "SPINDLE_REVERSE_OFF",
            new Action()
            {
                public void onPressed()
                {
                    m_Main.m_MachController.getMachState().getVariable(
                        MachParam.SPINDLE_DIRECTION
                    ).setValue(MachParam.M3_SpindleClockwise);
                }
                public void onReleased() {}
            }
        );
                
        m_Action_SPINDLE_REVERSE = add
        (
            "SPINDLE_REVERSE",
            new Action()
            {
                public void onPressed()
                {
                    Variable v = m_Main.m_MachController.getMachState().getVariable(
                        MachParam.SPINDLE_DIRECTION
                    );
                    // Switches to M3 only when the current value is a Number whose int value
                    // equals the M4 constant; null, non-numbers and any other number, M3 included,
                    // give M4.
                    v.setValue(v.getValue() instanceof Number && ((Number)v.getValue()).intValue() == MachParam.M4_SpindleCounterClockwise ? MachParam.M3_SpindleClockwise : MachParam.M4_SpindleCounterClockwise);
                }
                public void onReleased() {}
            }
        );
        
        m_Action_SPINDLE_PLUS = add
        (
            "SPINDLE_OVERRIDE_PLUS",
            new Action()
            {
                public void onPressed()
                {
                    // Turns the override on before changing its speed, so the change has an effect
                    // even if the override was off.
                    m_Main.m_MachController.getMachState().setParam(MachParam.SPINDLE_OVERRIDE_ON, true);
                    // The cast throws ClassCastException if the variable is not numeric;
                    // callOnPressed then reports it as an exception.
                    NumericVariable num = (NumericVariable)m_Main.m_MachController.getMachState().getVariable(
                        MachParam.SPINDLE_OVERRIDE_SPEED
                    );
                    
                    double old = num.doubleValue();
                    double max = m_Main.m_MachController.getMachState().getParamDouble(MachParam.MAX_SPINDLE_SPEED);
                    double inc = m_Main.m_MachController.getMachState().getParamDouble(MachParam.SPINDLE_SPEED_STEP);
                    // Steps up by SPINDLE_SPEED_STEP and clamps at MAX_SPINDLE_SPEED. Example with
                    // max 24000 and step 1000: 23500 gives 24500, clamped to 24000; the next press
                    // finds old equal to max and only beeps.
                    if(old < max)
                    {
                        double ret = old + inc;
                        if(ret > max)
                            ret = max;
                        num.setValue(ret);
                    }
                    else
                        UWKit.beep();
                }
                public void onReleased() {}
            }
        );

        m_Action_SPINDLE_MINUS = add
        (   
            "SPINDLE_OVERRIDE_MINUS",
            new Action()
            {
                public void onPressed()
                {
                    // Enables the override first, as SPINDLE_OVERRIDE_PLUS does.
                    m_Main.m_MachController.getMachState().setParam(MachParam.SPINDLE_OVERRIDE_ON, true);
                    NumericVariable num = (NumericVariable)m_Main.m_MachController.getMachState().getVariable(
                        MachParam.SPINDLE_OVERRIDE_SPEED
                    );
                    
                    double old = num.doubleValue();
                    double min = m_Main.m_MachController.getMachState().getParamDouble(MachParam.MIN_SPINDLE_SPEED);
                    double inc = m_Main.m_MachController.getMachState().getParamDouble(MachParam.SPINDLE_SPEED_STEP);
                    // Mirror of the plus case with MIN_SPINDLE_SPEED as the floor. Example with
                    // min 1000 and step 1000: 1500 gives 500, raised to 1000; a press at 1000
                    // beeps.
                    if(old > min)
                    {
                        double ret = old - inc;
                        if(ret < min)
                            ret = min;
                        num.setValue(ret);
                    }
                    else
                        UWKit.beep();
                }
                public void onReleased() {}
            }
        );
        
        m_Action_OVERRIDE = add
        (
            "FEED_OVERRIDE",
            new Action()
            {
                public void onPressed()
                {
                    Variable v = m_Main.m_MachController.getMachState().getVariable(
                        MachParam.FEED_OVERRIDE_ON
                    );
                    // Same FALSE-only toggle as coolant, applied to the feed override switch that
                    // the plus and minus actions force on.
                    v.setValue(Boolean.FALSE.equals(v.getValue()));
                }
                public void onReleased() {}
            }
        );
                
        m_Action_OVERRIDE_PLUS = add
        (
            "FEED_OVERRIDE_PLUS",
            new Action()
            {
                public void onPressed()
                {
                    // Switching the override on first means a press on plus also enables it, not
                    // only adjusts it.
                    m_Main.m_MachController.getMachState().setParam(
                        MachParam.FEED_OVERRIDE_ON, true
                    );
                    
                    NumericVariable num = (NumericVariable)m_Main.m_MachController.getMachState().getVariable(
                        MachParam.FEED_OVERRIDE
                    );
                    
                    double old = num.doubleValue();
                    // Feed override is a factor kept between 0.1 and 3.0, moved in steps of 0.1.
                    // Example: 2.95 gives 3.05, clamped to 3.0; at 3.0 or above the press only
                    // beeps. Sums of 0.1 are not exact in binary floating point, which the >=
                    // clamp absorbs at the top.
                    if(old < 3.0)
                    {
                        double ret = old + 0.1;
                        if(ret >= 3.0)
                            ret = 3.0;
                        num.setValue(ret);
                    }
                    else
                        UWKit.beep();
                }
                public void onReleased() {}
            }
        );
        
        m_Action_OVERRIDE_MINUS = add
        (
            "FEED_OVERRIDE_MINUS",
            new Action()
            {

                public void onPressed()
                {
                    m_Main.m_MachController.getMachState().setParam(
                        MachParam.FEED_OVERRIDE_ON, true
                    );
                    
                    NumericVariable num = (NumericVariable)m_Main.m_MachController.getMachState().getVariable(
                        MachParam.FEED_OVERRIDE
                    );
                    
                    double old = num.doubleValue();
                    // Lower bound 0.1. Example: 0.15 gives 0.05, raised to 0.1; at 0.1 or below
                    // the press only beeps. Zero is never reached, so feed is never scaled to
                    // nothing.
                    if(old > 0.1)
                    {
                        double ret = old - 0.1;
                        if(ret <= 0.1)
                            ret = 0.1;
                        num.setValue(ret);
                    }
                    else
                        UWKit.beep();
                }
                public void onReleased() {}
            }
        );
        
        m_Action_JOG_X_MINUS = add(
            "JOG_X_MINUS",
            new Action()
            {
                // Per-instance memory of whether this press started a jog, so release only undoes
                // a jog it began. A release without a successful press does nothing.
                boolean m_JogOn;
                
                public void onPressed() throws Exception
                {
                    // Axis 0 in the negative direction. The jog button on screen is only marked
                    // active when startJog returns true.
                    m_JogOn = m_Main.m_MachController.startJog(0, false);
                    if(m_JogOn)
                        m_Main.m_MainWindow.m_JogButtonXMinus.setSelected(true);
                }
                
                public void onReleased() throws Exception
                {
                    if(m_JogOn)
                    {
                        // The flag is cleared first, so a second release call does nothing. The
                        // button is then unselected and the controller told to stop axis 0.
                        m_JogOn = false;
                        m_Main.m_MainWindow.m_JogButtonXMinus.setSelected(false);
                        m_Main.m_MachController.stopJog(0);
                    }
                }
            }
        );
        
        m_Action_JOG_X_PLUS = add(
            "JOG_X_PLUS",
            new Action()
            {
                boolean m_JogOn;
                
                public void onPressed() throws Exception
                {
                    // Axis 0 in the positive direction; the pattern matches JOG_X_MINUS with the
                    // other on-screen button.
                    m_JogOn =  m_Main.m_MachController.startJog(0, true);
                    if(m_JogOn)
                        m_Main.m_MainWindow.m_JogButtonXPlus.setSelected(true);
                }

                public void onReleased() throws Exception
                {
                    if(m_JogOn)
                    {
                        m_JogOn = false;
                        m_Main.m_MainWindow.m_JogButtonXPlus.setSelected(false);
                        m_Main.m_MachController.stopJog(0);
                    }
                }
            }
        );

        
        m_Action_JOG_Y_MINUS = add(
            "JOG_Y_MINUS",
            new Action()
            {
                boolean m_JogOn;
                
                public void onPressed() throws Exception
                {
                    // Axis 1, negative; same press/release pairing as the X actions.
                    m_JogOn = m_Main.m_MachController.startJog(1, false);
                    if(m_JogOn)
                        m_Main.m_MainWindow.m_JogButtonYMinus.setSelected(true);
                }
                
                public void onReleased() throws Exception
                {
                    if(m_JogOn)
                    {
                        m_JogOn = false;
                        m_Main.m_MainWindow.m_JogButtonYMinus.setSelected(false);
                        m_Main.m_MachController.stopJog(1);
                    }
                }
            }
        );
        
        m_Action_JOG_Y_PLUS = add(
            "JOG_Y_PLUS",
            new Action()
            {
                boolean m_JogOn;
                
                public void onPressed() throws Exception
                {
                    // Axis 1, positive.
                    m_JogOn =  m_Main.m_MachController.startJog(1, true);
                    if(m_JogOn)
                        m_Main.m_MainWindow.m_JogButtonYPlus.setSelected(true);
                }

                public void onReleased() throws Exception
                {
                    if(m_JogOn)
                    {
                        m_JogOn = false;
                        m_Main.m_MainWindow.m_JogButtonYPlus.setSelected(false);
                        m_Main.m_MachController.stopJog(1);
                    }
                }
            }
        );

        
        m_Action_JOG_Z_MINUS = add(
            "JOG_Z_MINUS",
            new Action()
            {
                boolean m_JogOn;
                
                public void onPressed() throws Exception
                {
                    // Axis 2, negative.
                    m_JogOn = m_Main.m_MachController.startJog(2, false);
                    if(m_JogOn)
                        m_Main.m_MainWindow.m_JogButtonZMinus.setSelected(true);
                }
                
                public void onReleased() throws Exception
                {
                    if(m_JogOn)
                    {
                        m_JogOn = false;
                        m_Main.m_MainWindow.m_JogButtonZMinus.setSelected(false);
                        m_Main.m_MachController.stopJog(2);
                    }
                }
            }
        );
        
        m_Action_JOG_Z_PLUS = add(
            "JOG_Z_PLUS",
            new Action()
            {
                boolean m_JogOn;
                
                public void onPressed() throws Exception
                {
                    // Axis 2, positive.
                    m_JogOn =  m_Main.m_MachController.startJog(2, true);
                    if(m_JogOn)
                        m_Main.m_MainWindow.m_JogButtonZPlus.setSelected(true);
                }

                public void onReleased() throws Exception
                {
                    if(m_JogOn)
                    {
                        m_JogOn = false;
                        m_Main.m_MainWindow.m_JogButtonZPlus.setSelected(false);
                        m_Main.m_MachController.stopJog(2);
                    }
                }
            }
        );
        
        m_Action_JOG_A_MINUS = add(
            "JOG_A_MINUS",
            new Action()
            {
                boolean m_JogOn;
                
                public void onPressed() throws Exception
                {
                    // When the A motor is paired with X, the throw ends the press before startJog,
                    // so m_JogOn keeps its previous value and the matching release does nothing.
                    if(m_Main.m_MachController.isPairXA())
                        throw new Exception(
                            "A-axis jogging not available because the motor is paired with X-axis"
                        );
                    // Axis 3, negative, reached only when A is not paired with X.
                    m_JogOn = m_Main.m_MachController.startJog(3, false);
                    
                    if(m_JogOn)
                        m_Main.m_MainWindow.m_JogButtonAMinus.setSelected(true);
                }
                
                public void onReleased() throws Exception
                {
                    if(m_JogOn)
                    {
                        m_JogOn = false;
                        m_Main.m_MainWindow.m_JogButtonAMinus.setSelected(false);
                        m_Main.m_MachController.stopJog(3);
                    }
                }
            }
        );
        
        m_Action_JOG_A_PLUS = add(
            "JOG_A_PLUS",
            new Action()
            {
                boolean m_JogOn;
                
                public void onPressed() throws Exception
                {
                    // Same paired-axis guard as JOG_A_MINUS, ahead of a positive jog on axis 3.
                    if(m_Main.m_MachController.isPairXA())
                        throw new Exception(
                            "A-axis jogging not available because the motor is paired with X-axis"
                        );
                    m_JogOn =  m_Main.m_MachController.startJog(3, true);
                    if(m_JogOn)
                        m_Main.m_MainWindow.m_JogButtonAPlus.setSelected(true);
                }

                public void onReleased() throws Exception
                {
                    if(m_JogOn)
                    {
                        m_JogOn = false;
                        m_Main.m_MainWindow.m_JogButtonAPlus.setSelected(false);
                        m_Main.m_MachController.stopJog(3);
                    }
                }
            }
        );

        m_Action_SHIFT_LOCK = add(
            "SHIFT_LOCK",
            new Action()
            {
                public void onPressed() throws Exception
                {
                    // Flips the joystick's shift lock on each press, using the same
                    // read-then-invert pattern as REVERSE.
                    m_Main.m_Joystick.setShiftLock(!m_Main.m_Joystick.getShiftLock());
                } 
                public void onReleased() throws Exception {}
            }
        );
		
        m_Action_AUTO_RUN = new Action()
        {
            public void onPressed() throws Exception
            {
                // Runs before the dialog, so if the prerequisites fail, the exception is reported
                // by callOnPressed and no dialog appears.
                m_Main.m_MachController.checkStartCyclePrerequisites();
                
                UWKit.showConfirmDialog
                (
                    "Confirm Test Run",
                    "Are you sure you want to RUN the G-code ad infinitum?",
                    "Yes", null, "Cancel",
                    new DialogCallback()
                    {
                        public void onClose(DialogCallback.DialogOptions options)
                        {
                            // Anything other than YES, Cancel or a closed dialog included, ends
                            // here.
                            if(options != DialogCallback.DialogOptions.YES)
                                return;
                            // Connection and machining state are checked again at close, because
                            // they may have changed while the dialog was open. Auto-run starts
                            // only when the controller is connected or simulating, and the machine
                            // is STOPPED.
                            if(
                                m_Main.m_MachController.getConnectionState() != ConnectionState.CONNECTED &&
                                m_Main.m_MachController.getConnectionState() != ConnectionState.SIMULATION
                            ) return;
                            
                            if(
                                m_Main.m_MachController.getMachiningState() != MachiningState.STOPPED
                            ) return;
                            
                            // The start of auto-run is queued through UWKit.scheduleInEDT rather
                            // than called from inside the dialog callback.
                            UWKit.scheduleInEDT(
                            	() -> { m_Main.startAutoRun(); }
                            );
                        }
                    }
                );
            }
            void onReleased() throws Exception {}
        };
        
        m_Action_MPG_GOTO_ORIGIN_XY = add
        (
            "MPG_GOTO_ORIGIN_XY",
            new Action()
            {
                public void onPressed() throws Exception
                {
                    // Ignores the run id, so it works from a widget as well as from a pendant.
                    m_Main.m_MainWindow.gotoXYOrigin();
                }
				
                public void onReleased() throws Exception {}
            }
        );
		
		m_Action_MPG_GOTO_SAFE_Z = add
        (
            "MPG_GOTO_SAFE_Z",
            new Action()
            {
                public void onPressed() throws Exception
                {
					// Like MPG_GOTO_ORIGIN_XY, delegates to the main window and ignores the run
					// id.
					m_Main.m_MainWindow.gotoSafeZ();
                }
				
                public void onReleased() throws Exception {}
            }
        );
		
		m_Action_MPG_PROBE_ORIGIN = add
		(
            "MPG_PROBE_ORIGIN",
            new Action()
            {
                // Overrides the one-argument form because the work is done by the Pendant that
                // triggered it; with a null or non-Pendant run id the press does nothing.
                public void onPressed(Object run_id) throws Exception
                {
                    if(run_id instanceof Pendant)
                        ((Pendant)run_id).onMpgProbeOrigin();
                }
				
                public void onReleased() throws Exception {}
            }
        );
		
		m_Action_MPG_PROBE_Z = add
		(
            "MPG_PROBE_Z",
            new Action()
            {
                public void onPressed(Object run_id) throws Exception
                {
                    // Short and long presses call the same pendant method, with false for a short
                    // press and true for a long one.
                    if(run_id instanceof Pendant)
                        ((Pendant)run_id).onMpgProbeZ(false);
                }
				
                public void onPressedLong(Object run_id) throws Exception
                {
                    if(run_id instanceof Pendant)
                        ((Pendant)run_id).onMpgProbeZ(true);
                }
				
                public void onReleased() throws Exception {}
            }
        );
		
		m_Action_MPG_HOME = add
		(
            "MPG_HOME",
            new Action()
            {
                public void onPressed(Object run_id) throws Exception
                {
                    // Same short/long split as MPG_PROBE_Z, on the pendant's home routine.
                    if(run_id instanceof Pendant)
                        ((Pendant)run_id).onMpgHome(false);
                }

                public void onPressedLong(Object run_id) throws Exception
                {
                    if(run_id instanceof Pendant)
                        ((Pendant)run_id).onMpgHome(true);
                }
				
                public void onReleased() throws Exception {}
            }
        );
		
		m_Action_MPG_ZERO = add
		(
            "MPG_ZERO",
            new Action()
            {
                public void onPressed(Object run_id) throws Exception
                {
                    // Acts only when a Pendant is the run id; there is no long-press variant.
                    if(run_id instanceof Pendant)
                        ((Pendant)run_id).onMpgZERO();
                }
				
                public void onReleased() throws Exception {}
            }
        );
		
		m_Action_MPG_EDGE = add
		(
            "MPG_EDGE",
            new Action()
            {
                public void onPressed(Object run_id) throws Exception
                {
                    // Pendant-only, like MPG_ZERO.
                    if(run_id instanceof Pendant)
                        ((Pendant)run_id).onMpgEdge();
                }
				
                public void onReleased() throws Exception {}
            }
        );
		
		m_Action_MPG_STEP = add
		(
            "MPG_STEP",
            new Action()
            {
                public void onPressed(Object run_id) throws Exception
                {
                    // A short press advances the pendant's step multiplier; a long press resets
                    // it.
                    if(run_id instanceof Pendant)
                        ((Pendant)run_id).onMpgNextStepMultiplier();
                }

                public void onPressedLong(Object run_id) throws Exception
                {
                    if(run_id instanceof Pendant)
                        ((Pendant)run_id).onMpgResetStepMultiplier();
                }

                public void onReleased() throws Exception {}
            }
        );	
		
		m_Action_MPG_NEXT_TOOL = add
		(
            "MPG_NEXT_TOOL",
            new Action()
            {
                public void onPressed(Object run_id) throws Exception
                {
                    // Same false/true split between short and long press as MPG_HOME.
                    if(run_id instanceof Pendant)
                        ((Pendant)run_id).onMpgNextTool(false);
                }

                public void onPressedLong(Object run_id) throws Exception
                {
                    if(run_id instanceof Pendant)
                        ((Pendant)run_id).onMpgNextTool(true);
                }

                public void onReleased() throws Exception {}
            }
        );
		
		m_Action_MPG_RUN_HOLD_TOGGLE = add
		(
			"MPG_RUN_HOLD_TOGGLE",
			new Action()
			{
				public void onPressed()
				{
					// Same state-based choice as RUN_HOLD_TOGGLE, registered under its own name as
					// a separate instance.
					MachiningState state = m_Main.m_MachController.getMachiningState();
					if(state == MachiningState.PAUSED || state == MachiningState.STOPPED)
						m_Main.m_MachController.startCycle(true);
					else if(state == MachiningState.RUNNING)
						m_Main.m_MachController.pauseCycle();
					else
						m_Main.m_MainWindow.setButtonErrorAndBeep(
							"Can't toggle RUN and HOLD as the machine state is neither"
						);
				}
				public void onReleased() {}
			}
		);
		m_Action_MPG_STOP = add
		(
			"MPG_STOP",
			new Action()
			{
				public void onPressed()
				{
					// Same three-step stop order as STOP.
					m_Main.stopAutoRun();
					m_Main.m_MachController.stopCycle();
					m_Main.m_MachController.stopEverything();
				}
				public void onReleased() {}
			}
		);
		m_Action_MPG_SPINDLE_TOGGLE = add
		(
			"MPG_SPINDLE_TOGGLE",
			new Action()
			{
				public void onPressed()
				{
					Variable v = m_Main.m_MachController.getMachState().getVariable(
						MachParam.SPINDLE_ON
					);
					// Same FALSE-only toggle as SPINDLE_TOGGLE: an unset spindle flag is switched
					// off.
					v.setValue(Boolean.FALSE.equals(v.getValue()));
				}
				public void onReleased() {}
			}
		);
    }
}
