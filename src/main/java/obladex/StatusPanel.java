/*
 * Drives a one-line status box that doubles as a command entry line. Callers set messages and
 * errors, and each of those bumps m_ChangeCount. update() polls the motor controller for
 * connection, machining and motor-test state, and rewrites the box only when the count moved or
 * machining is running, choosing the text by the priority order in getText(). Typed lines come
 * back through the same SimpleVariable, are kept in a history browsed with Up and Down, and are
 * passed to the main window's execute. Call init and getLayout before the first update, since
 * update reads the controller, widget and variable they set up.
 */
package obladex;

import com.obladex.plugin.ConnectionState;
import com.obladex.uwk.SimpleVariable;
import com.obladex.uwk.UWKit;
import com.obladex.uwk.widgets.Button;
import com.obladex.uwk.widgets.FocusListener;
import com.obladex.uwk.widgets.Layout;
import com.obladex.uwk.widgets.TextField;
import com.obladex.uwk.widgets.Widget;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import motorcontrol.MachController;
import motorcontrol.MachiningState;

public class StatusPanel implements MachController.StatusDisplay
{
	private boolean m_ShowLastError;
	private MachController m_MotorController;
	private TextField m_TextField;
	private SimpleVariable m_StatusText;
	private Layout m_Layout;
	private ConnectionState m_ConnectionStatus;
	private MachiningState m_MachiningStatus;
	/**
	 * Starts one ahead of m_PrevChangeCount so the very first update writes the box.
	 */
	private int m_ChangeCount = 1;
	private int m_PrevChangeCount = 0;
	private String m_ParseErrorText;
	/**
	 * Countdown, in update() calls, during which an error from setButtonError or the '?' button
	 * keeps priority in getText(); zero means no timed error is showing.
	 */
	private int m_Timeout;
	private String m_ButtonError;
	private boolean m_ButtonRed;
	private String m_OperatorMessage;
	private String m_MacroExecutingText;
	private String m_MotorUnderTest;
	private ToolpathDisplayPanel m_ToolPathDisplay;
	private Main m_Main;
	private boolean m_WritingStatus;
	private JTextField m_SwingTextField;
	/**
	 * Entered commands in order; m_HistoryIndex is the slot Up or Down last showed, and equals the
	 * size right after a push so the next Up shows the newest entry.
	 */
	private LinkedList<String> m_CommandHistory = new LinkedList<String>();
	private int m_HistoryIndex = 0;
	
	public StatusPanel(Main main)
	{
		m_Main = main;
	}
	
	public void init(MachController motorController, ToolpathDisplayPanel toolPathDisplay)
	{
		m_ToolPathDisplay = toolPathDisplay;		
		m_MotorController = motorController;
	}
	
	/**
	 * Clearing m_Timeout stops getText() from preferring a timed error, so the next redraw shows
	 * normal status while the user types.
	 */
	public void activateCommandLineEntry()
	{
		if(m_SwingTextField != null)
		{
			m_SwingTextField.setFocusable(true);
			m_SwingTextField.requestFocus();
			m_SwingTextField.setText("");
		}
		
		// display command entry text immediately
		m_Timeout = 0;
	}

	/**
	 * Removing focusability drops the caret; a later click turns it back on through
	 * activateCommandLineEntry.
	 */
	public void cancelCommand()
	{
		if(m_SwingTextField != null)
		{
			m_SwingTextField.setFocusable(false);
			m_SwingTextField.setText("");
		}
	}	
	
	/**
	 * dir is 1 for Up and -1 for Down, wrapping at both ends: with history [a, b, c] and index 3
	 * after a push, Up gives 2 ("c"), then 1 ("b"), while Down from 2 gives 3, which wraps to 0
	 * ("a"). With an empty history the index becomes -1 and the range check leaves the field
	 * untouched.
	 */
	private void popHistory(int dir)
	{
		m_HistoryIndex -= dir;
		if(m_HistoryIndex < 0)
			m_HistoryIndex = m_CommandHistory.size() - 1;
		else if(m_HistoryIndex >= m_CommandHistory.size())
			m_HistoryIndex = 0;
		
		if(m_HistoryIndex >= 0 && m_HistoryIndex < m_CommandHistory.size())
		{
			if(m_SwingTextField != null)
				m_SwingTextField.setText(m_CommandHistory.get(m_HistoryIndex));
		}
	}
	
	private void pushHistory(String s)
	{
		m_CommandHistory.add(s);
		m_HistoryIndex = m_CommandHistory.size();
	}
	
	public Layout getLayout()
	{
		// The same variable carries status text going out and typed commands coming in. m_WritingStatus
		// tells them apart.
		m_StatusText = new SimpleVariable("")
		{
			public synchronized void setValue(Object value)
			{
				// internal status update: just store the text
				if(m_WritingStatus)
				{
					super.setValue(value);
					return;
				}
				
				// execute an MDI command
				String commandString = value.toString();
				// An empty line skips execution but still bumps the count below, so Enter on a
				// blank field just refreshes the status.
				if(!commandString.isEmpty())
				{
					pushHistory(commandString);
					// Sets the text getText() shows while the controller reports a macro.
					m_Main.m_StatusPanel.setMacroMessage("Executing: " + commandString);
					m_Main.m_MainWindow.execute(commandString, null);
					// the field keeps the line after Enter and would hand it in again when it
					// loses focus, running and recording it twice
					if(m_SwingTextField != null)
						m_SwingTextField.setText("");
				}
				
				// cause the status that's displayed to refresh
				m_ChangeCount++;
				update();
			}
		};
		
		m_TextField = UWKit.newTextField(m_StatusText, 16, 10);
		if(!Main.isAndroid())
		{
			// On desktop the widget is a Swing JTextField. Everything that touches m_SwingTextField, and the
			// focus handling in update(), only happens off Android.
			m_SwingTextField = (javax.swing.JTextField)m_TextField;
		
			// The keys are bound on the field itself, so Up, Down and Escape act only while it has
			// keyboard focus.
			m_SwingTextField.getInputMap().put(KeyStroke.getKeyStroke("UP"), "pophistoryu");
			m_SwingTextField.getActionMap().put("pophistoryu", new AbstractAction() { public void actionPerformed(ActionEvent e) { popHistory(1); }});
			
			m_SwingTextField.getInputMap().put(KeyStroke.getKeyStroke("DOWN"), "pophistoryd");
			m_SwingTextField.getActionMap().put("pophistoryd", new AbstractAction() { public void actionPerformed(ActionEvent e) { popHistory(-1); }});

			m_SwingTextField.getInputMap().put(KeyStroke.getKeyStroke("ESCAPE"), "cancelcommand");
			m_SwingTextField.getActionMap().put("cancelcommand", new AbstractAction() { public void actionPerformed(ActionEvent e) { cancelCommand(); }});
			
			// can't edit the entry box using the keyboard unless one clicks on the box first
			m_SwingTextField.setFocusable(false);
			m_SwingTextField.addMouseListener(new MouseAdapter()
			{
				public void mouseClicked(MouseEvent e)
				{
					activateCommandLineEntry();
				}
			});
		}
		
		// don't allow user to put focus in the text in text box.
		m_TextField.addFocusListener(new FocusListener()
		{
			public void focusGained(Widget widget) { }
			// Whenever the field loses focus it becomes unfocusable again, so each round of
			// keyboard entry needs a fresh click.
			public void focusLost(Widget widget)
			{
				if(m_SwingTextField != null)
					m_SwingTextField.setFocusable(false);
			}
		});
		
		m_Layout = UWKit.newLayout("fillx");
		Button button = UWKit.newButton("button_white_extra_small", "?");
		m_Layout.add(button, "split");
		m_Layout.add(m_TextField, "growx");

		// Holding '?' pins the last error in the box; on release the 20-tick timeout set at press
		// starts counting, so the error stays for 20 more updates.
		button.addButtonListener(new Button.ButtonListener()
		{
			public void buttonPressed(Button button)
			{
				m_ShowLastError = true;
				m_Timeout = 20;
				
				m_ChangeCount++;
				update();
			}
			public void buttonReleased(Button button)
			{
				m_ShowLastError = false;
				m_ChangeCount++;
				update();
			}
		});
		
		return m_Layout;
	}

	/**
	 * Not synchronized and does not redraw; the text appears on the next update().
	 */
	public void setMacroMessage(String text)
	{
		m_MacroExecutingText = text;
		m_ChangeCount++;
	}

	/**
	 * Priority: held '?' button, a running error timeout, parse error, motor test, then, while
	 * connected or simulating and not stopped, the operator message, the hold notice, macro text
	 * or elapsed time; otherwise the connection state.
	 */
	private String getText()
	{
		// display last error if the 'show last error' button is pressed
		if(m_ShowLastError)
		{
			if(m_ButtonError == null)
				return "No 'last error' to show";
			
			return m_ButtonError;
		}
		else if(m_Timeout > 0)
		{
			return m_ButtonError;			
		}
		else if(m_ParseErrorText != null)
		{
			return m_ParseErrorText;
		}
		else if(m_MotorUnderTest != null)
		{
			return "Motor test running on axis " + m_MotorUnderTest;
		}
		else if(m_ConnectionStatus == ConnectionState.CONNECTED || m_ConnectionStatus == ConnectionState.SIMULATION)
		{
			if(m_MachiningStatus != MachiningState.STOPPED)
			{
				if(m_OperatorMessage != null)
				{
					return m_OperatorMessage;
				}
				else
				{
					if(m_MachiningStatus == MachiningState.PAUSED)
					{
						return "Machinging on hold";
					}
					if(m_Main.m_MachController.isMacro())
						return m_MacroExecutingText;
					else
						return String.format("Machining in progress, elapsed %s", m_Main.m_MachController.getElapseRunTimeString());
				}
			}
		}
		
		// Reached when nothing above returned, including connected or simulating with machining
		// stopped.
		switch(m_ConnectionStatus)
		{
		case CONTROLLER_FOUND:		return "Controller: Device found";
		case ACCESS_DENIED:			return "Controller: Access denied";
		case DEVICE_NOT_FOUND:		return "Controller:  Device not found";
		case DEVICE_NOT_RESPONDING:	return "Controller:  Not responding";		
		case DEVICE_BUSY:			return "Controller:  Device in use";		
		case DEVICE_INVALID:		return "Controller:  Device not responding properly";
		case NO_PORT_SPECIFIED:		return "Controller:  No communication port specified";		
		case SHUTDOWN:				return "Controller:  Not connected";		
		case CONNECTED:
            {
                String v = m_MotorController.getVersion();
                // getText runs after update has copied the count, so bumping it here makes the
                // next update redraw again.
                if(v == null)
                {
                    m_ChangeCount++; // keep refreshing until the version arrives
                    return "Controller: Connected -- waiting for firmware version";
                }
                return "Controller: Connected -- firmware version " + v;
            }
		case SIMULATION:
		{
			String v = m_MotorController.getVersion();
            if(v == null)
                m_ChangeCount++; // keep refreshing until the version arrives
            return "Simulator: Active -- simulator version " + v;
		}
		default:					return m_ConnectionStatus.toString();
		}
	}

	synchronized public void update()
	{
		// Compared by reference, like the enum states below; each change bumps the count.
		String motorUnderTest = m_MotorController.getMotorUnderTest();
		if(motorUnderTest != m_MotorUnderTest)
		{
			m_MotorUnderTest = motorUnderTest;
			m_ChangeCount++;
		}
		
		ConnectionState connectionState = m_MotorController.getConnectionState();
		if(connectionState != m_ConnectionStatus)
		{
			m_ConnectionStatus = connectionState;
			m_ChangeCount++;
		}
		
		MachiningState machiningState = m_MotorController.getMachiningState();
		if(machiningState != m_MachiningStatus)
		{
			m_MachiningStatus = machiningState;
			m_ChangeCount++;
		}
		
		// count down the error display timeout
		if(m_Timeout > 0 && !m_ShowLastError)
		{
			// The countdown pauses while the '?' button is held, so the error shown after release
			// lasts the full timeout.
			m_Timeout--;
			// Reaching zero forces a redraw so the box falls back from the error to normal status.
			if(m_Timeout == 0)
				m_ChangeCount++;
		}
		
		// has status changed?
		int changeCount = m_ChangeCount;
		// RUNNING redraws on every call so the elapsed machining time keeps advancing with no
		// other change.
		if(changeCount != m_PrevChangeCount || m_MachiningStatus == MachiningState.RUNNING)
		{
			m_PrevChangeCount = changeCount;
			
			if(m_Timeout > 0)
			{
				// Error colour pair while a timeout runs, red when setButtonError found "!!!",
				// otherwise the normal pair.
				m_TextField.setColor(m_ButtonRed ? 0xff0000 : 0x000000, 0xffffff);
			}
			else
			{
				m_TextField.setColor(0xffffff, 0x000000);
			}
			
			// The flag makes the overridden setValue store the text instead of running it as a
			// command.
			m_WritingStatus = true;
			if(Main.isAndroid())
			{
				m_StatusText.setValue(getText());
			}
			else
			{			
				// Focusability is removed first so writing the value cannot pull focus into the
				// field; the previous focus owner then gets focus back.
				m_SwingTextField.setFocusable(false);
				{
					// set status, which would normally force focus but focus should only be forced when the user clicks the text field. 
					Component focus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
					m_StatusText.setValue(getText());
					
					// restore focus if set to something previously
					if(focus != null)
						focus.requestFocus();
				}
			}
			m_WritingStatus = false;
		}
	}

	synchronized public void setParseErrorText(String errorDesc)
	{
		m_ParseErrorText = errorDesc;
		m_ChangeCount++;
	}

	synchronized public void setButtonError(String errorDesc)
	{
		m_ButtonError = errorDesc;
		// indexOf > 0 needs "!!!" after the first character: "Limit hit !!!" gives 10, so the text
		// goes red and stays for 50 updates; text without it gives -1 and 20 updates.
		m_ButtonRed = m_ButtonError.indexOf("!!!") > 0;
		m_Timeout = m_ButtonRed ? 50 : 20;
		m_ChangeCount++;		
	}

	@Override
	synchronized public void setOperatorMessage(String message)
	{
		// Empty text counts as no message; the check below is by reference, so a distinct but
		// equal string still counts as a change.
		if(message != null)
			if(message.isEmpty()) message = null;
		if(m_OperatorMessage != message)
		{
			m_OperatorMessage = message;
			m_ChangeCount++;
		}
	}
}
