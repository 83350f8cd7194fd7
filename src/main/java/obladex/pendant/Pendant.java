/*
 * Bridges a USB HID handheld jog device to the machine controller. The constructor caches
 * controller and state references, rebuilds a DRO number formatter whenever the DRO format
 * variable changes, opens the device, routes its input reports to onInputReport and starts three
 * background loops. Each loop runs only while m_Device is non-null; the removal listener calls
 * removePendant, which unregisters and closes the device and nulls it so the loops end. The onMpg
 * handlers act on the selected axis m_Axis and the step multiplier, held in volatile fields
 * because handlers and background threads share them.
 */
package obladex.pendant;

import com.obladex.motorcontroller.MotorController;
import com.obladex.uwk.Observable;
import com.obladex.uwk.SimpleVariable;
import com.obladex.uwk.UWKit;

import obladex.Main;
import obladex.ShortcutManager;
import obladex.ToolSetupPanel;
import obladex.WorkOffsetPanel;
import obladex.gcode.MachParam;
import obladex.gcode.MachState;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Hashtable;

import motorcontrol.MachController;

import printf.Printf;

import io.github.jna4usb.purejavahidapi.DeviceRemovalListener;
import io.github.jna4usb.purejavahidapi.HidDevice;
import io.github.jna4usb.purejavahidapi.HidDeviceInfo;
import io.github.jna4usb.purejavahidapi.PureJavaHidApi;

public class Pendant
{
  protected Main m_Main;

  protected volatile MachController m_MachController;

  protected MotorController m_MotorController;

  protected ShortcutManager m_ShortcutManager;

  protected HidDevice m_Device;

  /**
   * Button index to image id, filled by init; later indexes overwrite earlier entries for the same
   * key.
   */
  protected Hashtable<Integer, String> m_ButtonMapping = new Hashtable<Integer, String>();

  protected MachState m_MachState;

  /**
   * Selected axis; -1 means none, 0 and 1 are treated as X and Y, 2 as Z.
   */
  protected volatile int m_Axis = -1;

  /**
   * Cycles 3, 2, 1, 0 and wraps back to 3 in onMpgNextStepMultiplier.
   */
  protected volatile int m_StepMultiplier = 3;

  protected volatile int m_KeyPressed = 0;

  protected volatile int m_KeyPressCount = 0;

  protected DecimalFormat m_DroFormatter;

  private Thread m_FeatureReportThread;

  private Thread m_UpdateDrosThread;

  private Thread m_UpdateWheelJogThread;

  private byte[] m_OldFeatureReportData = null;

  public Pendant(Main main, HidDeviceInfo deviceInfo) throws Exception
  {
    m_Main = main;
    m_MachController = m_Main.m_MachController;
    m_ShortcutManager = Main.m_ShortCutManager;
    m_MachState = m_MachController.getMachState();
    m_MotorController = m_MachController.getMotorController();
    {
      Observable droFormatVariable = m_Main.m_MachController.m_MachState.getDroFormatVariable();
      droFormatVariable.addObserver((observable) ->
      {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        // The decimal separator is forced to '.' so DRO text does not depend on the default
        // locale.
        m_DroFormatter = new DecimalFormat(((SimpleVariable) observable).getValue().toString(), symbols);
      });
    }
    // The device is opened before the listeners are attached and before any thread starts, so the
    // loops see a non-null m_Device.
    m_Device = PureJavaHidApi.openDevice(deviceInfo);
    m_Device.setDeviceRemovalListener(new DeviceRemovalListener()
    {
      @Override public void onDeviceRemoval(HidDevice arg0)
      {
        removePendant();
      }
    });
    m_Device.setInputReportListener((d, id, data, len) ->
    {
      onInputReport(d, id, data, len);
    });
    m_FeatureReportThread = new Thread(() -> runOnBackgroundListenToFeatureReports());
    m_UpdateDrosThread = new Thread(() -> runOnBackgroundUpdateDros());
    m_UpdateWheelJogThread = new Thread(() -> runOnBackgroundUpdateWheelJog());
    m_FeatureReportThread.start();
    m_UpdateDrosThread.start();
    m_UpdateWheelJogThread.start();
  }

  protected void init(String imageId, int buttonIndex)
  {
    m_ButtonMapping.put(buttonIndex, imageId);
  }

  protected void removePendant()
  {
    Printf.println("Pendant removed");
    // Unregisters with the device info while m_Device is still set, since it is nulled below.
    m_Main.m_PendantManager.removePendant(m_Device.getHidDeviceInfo());
    try
    {
      m_Device.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // Nulling the device ends the while loops of the background threads.
    m_Device = null;
  }

  protected void onInputReport(HidDevice dev, byte id, byte[] data, int offset)
  {

  }

  protected void runOnBackgroundListenToFeatureReports()
  {
    try
    {
      // The catch sits outside the loop, so any exception ends this polling thread for good.
      while (m_Device != null)
      {
        byte[] data = new byte[132];
        // The first byte carries the report ID requested from the device in the 132-byte buffer.
        data[0] = 1;
        // The polled report is read but not evaluated here
        m_Device.getFeatureReport(data, data.length);
        Thread.sleep(10);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  protected void runOnBackgroundUpdateWheelJog()
  {
    while (m_Device != null)
    {
      // Unlike the feature-report loop, the catch is inside the loop, so an exception only skips
      // one 10 ms tick.
      try
      {
        Thread.sleep(10);
        handleWheel();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  protected void handleWheel()
  {
  }

  protected void runOnBackgroundUpdateDros()
  {
  }

  public void onMpgZERO()
  {
    Main.m_MainWindow.tryToZeroAxis(m_Axis);
  }

  public void onMpgNextStepMultiplier()
  {
    // Example: 3 to 2 to 1 to 0; the next call beeps and returns to 3.
    if (m_StepMultiplier > 0)
    {
      m_StepMultiplier--;
    }
    else
    {
      UWKit.beep();
      m_StepMultiplier = 3;
    }
  }

  public void onMpgResetStepMultiplier()
  {
    UWKit.beep();
    m_StepMultiplier = 3;
  }

  public void onMpgProbeOrigin()
  {
    // Rejects the case where no axis is selected, then anything but X or Y.
    if (m_Axis < 0)
    {
      Main.m_MainWindow.setButtonErrorAndBeep("No axis selected");
      return;
    }
    if (m_Axis > 1)
    {
      Main.m_MainWindow.setButtonErrorAndBeep("Set Origin only available for X and Y axis");
      return;
    }
    // The offset is minus half the probe diameter, e.g. a 6.0 probe gives -3.0.
    WorkOffsetPanel.setWorkOffset(true, m_Main, m_Axis, 1, -0.5 * m_MachState.getParamDouble(MachParam.PROBE_DIAMETER));
  }

  public void onMpgProbeZ(boolean autoSetter)
  {
    if (autoSetter)
      ToolSetupPanel.runAutoToolSetterScript(m_Main);
    else
      WorkOffsetPanel.runWorkOffsetProbeScript(m_Main, 2, -1, m_MachState.getParamDouble(MachParam.Z_GAGE_HEIGHT));
  }

  public void onMpgHome(boolean allAxis)
  {
    for (int i = 0; i < 6; i++)
    {
      if(!m_Main.m_MachController.m_MachState.isAxisEnabled(i))
        continue;
      // With no axis selected or allAxis set, every enabled axis of the six is homed.
      if (i == m_Axis || m_Axis == -1 || allAxis)
      {
        try
        {
          // Home offset times step ratio, rounded by adding 0.5 and truncating, e.g. 10.0 * 200 =
          // 2000 steps.
          int target = (int) (Main.m_Main.m_MachController.m_MachState.getParamDouble(MachParam.MOTOR_HOME_POSITION_OFFSET, i)
              * Main.m_Main.m_MachController.m_MachState.getParamDouble(MachParam.MOTOR_STEP_RATIO_OFFSET, i) + 0.5);
          // Negative polarity only resets the position to the target without a homing move.
          if (Main.m_Main.m_MachController.getMachState().getParamInt(MachParam.MOTOR_HOME_POLARITY_OFFSET, i) < 0)
            Main.m_Main.m_MachController.resetPosition(i, target);
          else
            Main.m_Main.m_MachController.startHoming(i, target);
        }
        catch (IllegalArgumentException e)
        {
          // Argument errors show their own message, other exceptions a generic one.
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

  public void onMpgEdge()
  {
    // X and Y use minus half the probe diameter; Z uses the Z gage height with direction -1.
    if (m_Axis == 0 || m_Axis == 1)
      WorkOffsetPanel.setWorkOffset(false, m_Main, m_Axis, 1, -0.5 * m_MachState.getParamDouble(MachParam.PROBE_DIAMETER));
    else if (m_Axis == 2)
      WorkOffsetPanel.setWorkOffset(false, m_Main, 2, -1, m_MachState.getParamDouble(MachParam.Z_GAGE_HEIGHT));
    else
      Main.m_MainWindow.setButtonErrorAndBeep("No axis selected");
  }

  public void onMpgNextTool(boolean tempChange)
  {
    int toolNum = m_MachState.getParamInt(MachParam.CURRENT_TOOL);
    // A temporary change always selects tool 1; otherwise the tool advances, wrapping 255 to 1.
    if (tempChange)
      toolNum = 1;
    else
    {
      toolNum++;
      if (toolNum > 255)
        toolNum = 1;
    }
    // Beeps whenever the result is tool 1, e.g. after wrapping from 255.
    if (toolNum == 1)
      UWKit.beep();
    m_MachState.setParam(MachParam.CURRENT_TOOL, Integer.valueOf(toolNum));
  }

}
