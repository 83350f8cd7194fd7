/*
 * Toggles homing for a set of axes from one button: the first press starts homing and a second
 * press while homing stops it. Each call first checks that the motor controller is connected, that
 * the machining state is PAUSED or STOPPED and that every requested axis is enabled, and otherwise
 * beeps an error. The state of each button is kept in a shared static map. A self-rescheduling
 * runnable checks the motor states and, once no axis reports HOMING, restores the button text and
 * sets the state back to 0.
 */
package obladex;

import com.obladex.motorcontroller.MotorController;
import com.obladex.uwk.UWKit;
import com.obladex.uwk.widgets.Button;

import obladex.gcode.Interpreter;
import obladex.gcode.MachParam;

import java.util.HashMap;
import java.util.Map;

import motorcontrol.MachiningState;

public class HomeButtonLogic
{
	// per button state: 0 = idle, 1 = homing, 2 = stop requested
	static Map<Button,Integer> m_HomeButtonState;

	public static void doHomeAction(Button button, int ... axes)
	{
		if (!Main.m_Main.m_MachController.isConnected())
		{
			Main.m_MainWindow.setButtonErrorAndBeep("Motor controller not connected");
			return;
		}

		MachiningState machiningState = Main.m_Main.m_MachController.m_MachState.getMachiningState();
		if (machiningState != MachiningState.PAUSED && machiningState != MachiningState.STOPPED)
		{
			Main.m_MainWindow.setButtonErrorAndBeep("Homing available only when the system is ins PAUSE or STOP state");
			return;
		}

		// All axes are validated before any homing starts, so one disabled axis aborts the whole
		// request without touching the others.
		for (int i = 0; i < axes.length; i++)
		{
			int axis = axes[i];
			if (!Main.m_Main.m_MachController.m_MachState.isAxisEnabled(axis))
			{
				String axisLetter = Interpreter.getAxisLetter(axis);
				Main.m_MainWindow.setButtonErrorAndBeep("Axis '" + axisLetter + "' is not configured for use");

				return;
			}
		}

		if (m_HomeButtonState == null)
			m_HomeButtonState = new HashMap<Button,Integer>();

		// A null button is a valid key here because HashMap permits a null key; state 2 falls
		// through both branches and does nothing until the poller resets it to 0.
		Integer state = m_HomeButtonState.get(button);
		if (state == null || state == 0)
		{
			// Captured before the text becomes STOP so the poller can restore it; null when there
			// is no button.
			String origText = (button != null? button.getText(): null);

			// Set to 1 before starting, so a second press while the motors home takes the stop
			// branch.
			m_HomeButtonState.put(button, 1);

			// START HOMING

			for (int i = 0; i < axes.length; i++)
			{
				// Each axis has its own try, so a failure on one axis reports an error and the
				// loop still starts the remaining axes.
				try
				{
					int axis = axes[i];

					// Home position converted to motor steps as offset times step ratio, rounded;
					// for example an offset of 2.5 with a ratio of 200 gives 500.
					int position = (int)Math.round(Main.m_Main.m_MachController.m_MachState.getParamDouble(MachParam.MOTOR_HOME_POSITION_OFFSET, axis) * Main.m_Main.m_MachController.m_MachState.getParamDouble(MachParam.MOTOR_STEP_RATIO_OFFSET, axis));

					// A negative home polarity skips the homing move and only resets the position
					// to the computed value; otherwise a homing run is started with it.
					if (Main.m_Main.m_MachController.getMachState().getParamInt(MachParam.MOTOR_HOME_POLARITY_OFFSET, axis) < 0)
						Main.m_Main.m_MachController.resetPosition(axis, position);
					else
						Main.m_Main.m_MachController.startHoming(axis, position);
				}
				catch (IllegalArgumentException e)
				{
					Main.m_MainWindow.setButtonErrorAndBeep(e.getMessage());
				}
				catch (Exception e)
				{
					e.printStackTrace();
					Main.m_MainWindow.setButtonErrorAndBeep("EXCEPTION " + e.getClass().getSimpleName() + " press F12 for console");
				}
			}

			// Any axis whose motor still reports HOMING makes the runnable reschedule itself; when
			// none does, the button is restored and its state returns to 0, which also clears a
			// pending stop state 2.
			Runnable runnable = new Runnable()
			{
				@Override
				public void run()
				{
					boolean isHoming = false;
					for (int i = 0; i < axes.length; i++)
					{
						int axis = axes[i];

						int motor = Main.m_Main.m_MachController.motorFromAxis(axis);
						if (Main.m_Main.m_MachController.getMotorController().getMotorState(motor) == MotorController.MotorState.HOMING)
						{
							isHoming = true;
						}
					}

					if (isHoming)
						UWKit.scheduleInEDT(100, 0, this);
					else
					{
						if (button != null)
							button.setText(origText);

						m_HomeButtonState.put(button, 0);
					}
				}
			};

			if (button != null)
				button.setText("STOP");

			// The first check runs at once; if no motor reports HOMING yet, the button is restored
			// immediately.
			runnable.run();

			return;
		}

		// While in state 1, moving to 2 makes further presses do nothing until the poller resets
		// the state.
		if (state == 1)
		{
			// STOP HOMING

			m_HomeButtonState.put(button, 2);

			for (int i = 0; i < axes.length; i++)
			{
				int axis = axes[i];
				try
				{
					// Only axes still homing are stopped; the poller notices when they leave
					// HOMING and resets the button.
					if (Main.m_Main.m_MachController.isHoming(axis))
					{
						Main.m_Main.m_MachController.stopHoming(axis);
					}
				}
				catch (IllegalArgumentException e)
				{
					Main.m_MainWindow.setButtonErrorAndBeep(e.getMessage());
				}
				catch (Exception e)
				{
					e.printStackTrace();
					Main.m_MainWindow.setButtonErrorAndBeep("EXCEPTION " + e.getClass().getSimpleName() + " press F12 for console");
				}
			}
		}
	}
}
