/*
 * Builds the machine setup screen, a titled card panel whose toggle buttons switch between screen,
 * controller, I/O, motion, G-code, shortcut, export and info pages; the controller and shortcut
 * pages appear only off Android. Each page is made of widgets bound straight to MachState
 * parameters, so edits flow into the machine settings. newMachineSetupPanel assembles the pages,
 * calling createIOSetupPanel for the BrivaTro controller kind and getLanguages for the language
 * list. Two button flows run apart from the layout: autoDetectPort polls the serial port list on
 * the EDT while a dialog asks for the USB cable to be re-plugged, and the firmware path parses an
 * Intel HEX image and flashes it on a worker thread while a dialog shows progress. Observers show
 * restart notices or enable widgets when bound values change.
 */
package obladex;

import com.obladex.plugin.ConnectionState;
import com.obladex.uwk.DialogCallback;
import com.obladex.uwk.SimpleVariable;
import com.obladex.uwk.UWKit;
import com.obladex.uwk.Variable;
import com.obladex.uwk.VariableObserver;
import com.obladex.uwk.widgets.Button;
import com.obladex.uwk.widgets.Canvas;
import com.obladex.uwk.widgets.CardLayout;
import com.obladex.uwk.widgets.ComboBox;
import com.obladex.uwk.widgets.FileDialogCallback;
import com.obladex.uwk.widgets.Label;
import com.obladex.uwk.widgets.Layout;
import com.obladex.uwk.widgets.TabbedLayout;
import com.obladex.uwk.widgets.TextField;
import com.obladex.uwk.widgets.ToggleButton;

import selvanex.MemoryImage;
import selvanex.UpdateFirmware;

import obladex.gcode.MachParam;
import obladex.gcode.MachState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import motorcontrol.MachController;

import purejavacomm.CommPortIdentifier;

import brivatro.firmwares.Firmwares;

/**
 * The class keeps no fields of its own; all widget state lives in the variables, observers and
 * layouts that each call creates.
 */
public class MachineSetupPanel
{
    /**
     * Lets the user find the motor controller port by unplugging and replugging it. A
     * self-rescheduling EDT task snapshots the port names and reports the first name found in a
     * later snapshot but not in the one before it. Example: snapshots [COM3] then [COM3, COM5]
     * detect COM5; after an unplug, [] then [COM4] detect COM4. The name is written to
     * COM_PORT_NAME only if the user confirms.
     */
    private static void autoDetectPort(MachState machState)
    {
        // One-element arrays act as mutable locals, because the anonymous Runnable and
        // DialogCallback can capture only effectively final variables; the task writes the
        // detected name and this method reads it after the dialog.
        final String m_DetectedPort[] = { null };

        // Set once the dialog has closed, whether by detection or by Cancel, so the next queued
        // poll returns without rescheduling itself and the chain ends.
        final boolean m_DetectionDone[] = { false };

        // ===========================================================
        // Poll the port list on the EDT until a new port appears
        UWKit.m_Factory.scheduleInEDT(new Runnable()
        {
            // Port list from the previous poll; null until the first poll, which only records a
            // baseline, so ports already present when detection starts are never reported.
            LinkedList<String> m_PreviousPorts = null;

            @Override
            public void run()
            {
                // Checked first so a poll that was queued before the dialog closed does nothing
                // and does not queue another.
                if (m_DetectionDone[0])
                {
                    return;
                }

                // The full list is re-read on each poll, so the snapshot reflects both removed and
                // added ports.
                Enumeration<?> ports = CommPortIdentifier.getPortIdentifiers();

                LinkedList<String> currentPorts = new LinkedList<String>();

                while (ports.hasMoreElements())
                {
                    CommPortIdentifier port = (CommPortIdentifier) ports.nextElement();
                    String portName = port.getName();

                    // Names beginning with cu. are left out of the snapshot, so they can neither
                    // count as new nor be offered as the detected port.
                    if (portName.startsWith("cu."))
                    {
                        continue;
                    }

                    currentPorts.add(portName);
                }

                // Comparison starts only once a baseline exists; new names are checked in
                // enumeration order and the first unseen one wins, even if several appear in the
                // same poll.
                if (m_PreviousPorts != null)
                {
                    for (String now : currentPorts)
                    {
                        if (!m_PreviousPorts.contains(now))
                        {
                            // Found the port we just plugged in
                            m_DetectedPort[0] = now;

                            // Closing the information dialog lets autoDetectPort continue past
                            // showInformationDialog; returning here also skips rescheduling, so
                            // polling stops.
                            UWKit.closeDialog();

                            return;
                        }
                    }
                }

                // The baseline moves on every poll, so a port that vanished and then returned
                // counts as new against the snapshot taken while it was gone.
                m_PreviousPorts = currentPorts;

                // Queues this same task again; the loop runs until a port is found or the done
                // flag is set.
                UWKit.m_Factory.scheduleInEDT(this);
            }

        });

        // =========================================================
        // Here starts the Information Dialog Box
        UWKit.showInformationDialog("Auto Detect Port", "<b>Un-plug and re-plug the motor controller USB cable now.</b>", null, null, "Cancel", null);
        // User agreed, or auto closed due to detection

        // Stop polling once the dialog has been closed
        m_DetectionDone[0] = true;

        // Null here means the dialog was cancelled before any new port appeared in a snapshot.
        if (m_DetectedPort[0] == null)
        {
            UWKit.showConfirmDialog("Port Not Detected", "<b>No motor controller found!</b>", "OK", null, null, null);
        }
        else
        {
            // The saved name is written only from the callback on Yes; Cancel leaves COM_PORT_NAME
            // unchanged.
            UWKit.showConfirmDialog("Port Detected", "<b>Found motor controller port '" + m_DetectedPort[0] + "', do you want to use it?</b>", "Yes", null, "Cancel", new DialogCallback()
            {
                @Override
                public void onClose(DialogOptions option)
                {
                    if (option == DialogOptions.YES)
                    {
                        machState.setParam(MachParam.COM_PORT_NAME, m_DetectedPort[0]);
                    }
                }
            });
        }

    }

    /**
     * Asks for a firmware file and hands an open stream to updateFirmwareFromStream. A null path,
     * as from a cancelled dialog, does nothing. A file that cannot be opened shows the exception's
     * class name on the main window's error button.
     */
    private static void updateFirmwareFromFile()
    {
        UWKit.showFileDialog("", false, new FileDialogCallback()
        {
            @Override
            public void onFileSelected(String filePath)
            {
                try
                {
                    if (filePath != null)
                    {
                        updateFirmwareFromStream(new FileInputStream(filePath));
                    }
                }
                catch (Exception e)
                {

                    Main.m_MainWindow.setButtonErrorAndBeep("Could not read the firmware (" + e.getClass().getSimpleName() + ").");
                }
            }
        });
    }

    /**
     * Parses the stream as Intel HEX on the calling thread, then flashes the image on a new worker
     * thread while a dialog bound to progressVar shows status. The worker closes that dialog about
     * two seconds after the update ends, after success and after caught failures alike. A parse
     * error goes to the outer handler, so no thread starts and no dialog opens.
     */
    private static void updateFirmwareFromStream(InputStream source)
    {
        try
        {
            MemoryImage hexFile = new MemoryImage();

            // Parsing completes before the thread is created, so the worker only ever sees a fully
            // read image.
            hexFile.readIntelHex(source, (byte) -1, true);

            // WARNING: do not run this the same thread as the main loop
            final SimpleVariable progressVar = new SimpleVariable("TOAD4 firmware update initiated");

            try
            {
                // The flash runs on its own thread; it reaches the UI only through scheduleInEDT,
                // progressVar and the error button.
                new Thread(() ->
                {
                    try
                    {
                        UpdateFirmware hexUpdater = new UpdateFirmware();

                        try
                        {
                            // 7 * 1072 = 7504 and 24 * 1024 + 32 = 24608 both fit in a short (max
                            // 32767), so the casts keep their values; the lambda receives each
                            // progress report.
                            hexUpdater.updateFirmware((short) (7 * 1072), (short) (24 * 1024 + 32), hexFile, 0x0800, 0x7FC0, (progress, size)->
                            {
                                System.out.println("Progress:" + progress);
                                // Progress values are handed to the EDT rather than set on this
                                // thread, so the dialog's variable changes on the UI thread.
                                UWKit.m_Factory.scheduleInEDT(()->progressVar.setValue(progress));
                            });
                        }
                        catch (FileNotFoundException e1)
                        {
                            // A missing device is reported both in the dialog text and on the
                            // error button; other failures reach only the button.
                            String errorMessage = "Could not find the TOAD4+ device.";
                            progressVar.setValue(errorMessage);
                            Main.m_MainWindow.setButtonErrorAndBeep(errorMessage);
                        }
                        catch (Exception e2)
                        {
                            Main.m_MainWindow.setButtonErrorAndBeep("Update failed with (" + e2.getClass().getSimpleName() + ").");
                        }

                        // The two-second pause leaves the last status readable before the dialog
                        // closes; it runs after success and after both caught failure cases.
                        Thread.sleep(2000);
                        
                        // Closing on the EDT ends the information dialog that the calling thread
                        // opened below.
                        UWKit.m_Factory.scheduleInEDT(()->UWKit.closeDialog());
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                }).start();

            }
            catch (Exception e3)
            {
                e3.printStackTrace();
            }

            // The dialog binds progressVar itself, so it shows this text and then each later value
            // the worker sets.
            progressVar.setValue("Preparing to update TOAD4+ firmware");

            UWKit.showInformationDialog("Firmware update", progressVar, null, null, null, null);
        }
        catch (Exception e)
        {
            // Reached for read or parse errors in the HEX data, before any update thread exists.
            Main.m_MainWindow.setButtonErrorAndBeep("Could not read the firmware (" + e.getClass().getSimpleName() + ").");
        }
    }

    /**
     * Filters locale folder names: true only for a non-empty string whose first char passes
     * isJavaIdentifierStart and whose later chars all pass isJavaIdentifierPart. Example: Dutch
     * and pt_BR pass, zh-CN fails at the hyphen, .hidden fails at the dot and 1abc fails because a
     * digit cannot start an identifier.
     */
    private static final boolean isValidJavaIdentifier(String s)
    {
        // an empty or null string cannot be a valid identifier
        if (s == null || s.length() == 0)
        {
            return false;
        }

        char[] c = s.toCharArray();

        if (!Character.isJavaIdentifierStart(c[0]))
        {
            return false;
        }

        for (int i = 1; i < c.length; i++)
        {
            if (!Character.isJavaIdentifierPart(c[i]))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the language choices: the built-in names English, Dutch and Russian, then each
     * locale folder under the home dir that has an identifier-like name and a strings.properties
     * file. A folder matching a built-in name moves that name from the built-in block to the
     * folder block. With withHTML true, folder entries are wrapped in italics, so a true call and
     * a false call give parallel arrays of labels and stored values.
     */
    public static Object[] getLanguages(Main main, boolean withHTML)
    {
        List<String> languages = new LinkedList<String>();

        List<String> LanguageList = new LinkedList<String>();

        LanguageList.add("English");
        LanguageList.add("Dutch");
        LanguageList.add("Russian");

        // The path is built by plain concatenation, so Main.m_HomeDir must already end with a
        // separator for locales to land inside it.
        File localeDir = new File(Main.m_HomeDir + "locales" + File.separator);

        // File.list returns null when the path is not a readable directory, leaving only the
        // built-in names; the order of the names it returns is not guaranteed.
        String[] fileNames = localeDir.list();

        if (fileNames != null)
        {
            for (int i = 0; i < fileNames.length; i++)
            {
                if (isValidJavaIdentifier(fileNames[i]))
                {
                    if (new File(Main.m_HomeDir + "locales" + File.separator + fileNames[i] + File.separator + "strings.properties").exists())
                    {
                        String language = fileNames[i];

                        // Example: folders Dutch and German, each with strings.properties, give
                        // English, Russian, Dutch, German, with the last two italicised when
                        // withHTML is set.
                        if (LanguageList.contains(language))
                        {
                            LanguageList.remove(language);
                        }

                        if (withHTML)
                        {
                            language = "<html><i>" + language + "</i></html>";
                        }

                        languages.add(language);
                    }
                }
            }
        }

        // Folder entries always come after the remaining built-ins, in the order File.list
        // returned them.
        LanguageList.addAll(languages);

        return LanguageList.toArray(new String[0]);
    }

    /**
     * Adds an On and an Off toggle button in the onoff group that write true or false to
     * onOffValue, then keeps both enabled only while onOffOverride is true. The override is read
     * through a Boolean cast on each change, so it must hold a Boolean.
     */
    private static void addOnOffButtons(Layout onOffLayout, SimpleVariable onOffOverride, SimpleVariable onOffValue)
    {
        ToggleButton onButton = UWKit.newToggleButton("onoff", onOffValue, "On", true);

        ToggleButton offButton = UWKit.newToggleButton("onoff", onOffValue, "Off", false);

        // split keeps both buttons in one cell and wrap ends the row, so callers add the row label
        // before calling this.
        onOffLayout.add(onButton, "split");
        onOffLayout.add(offButton, "wrap");

        onOffOverride.addObserver((observable)->
        {
            boolean enabled = (Boolean) onOffOverride.getValue();

            onButton.setEnabled(enabled);
            offButton.setEnabled(enabled);
        });
    }

    /**
     * Builds the I/O page for the BrivaTro controller kind: spindle speed limits, spindle and
     * coolant outputs that can be forced by hand, the probe input with polarity and LED, and a
     * live ADC reading. The override variables come from the MachController, and the manual
     * override checkbox gates every On/Off pair through addOnOffButtons.
     */
    private static Layout createIOSetupPanel(Main main, MachState machState)
    {
        SimpleVariable manualOverrideEnabled = main.m_MachController.getOutputOverrideOn();

        // Turning the override on asks for confirmation; any answer but Yes writes false back,
        // which notifies this observer again with false and so opens no second dialog.
        manualOverrideEnabled.addObserver((observable)->
        {
            if (manualOverrideEnabled.getValue().equals(true))
            {
                UWKit.showConfirmDialog("Confirm Manual Override", "<b>Are you sure you want to Enable Manul Override ?</b>" + "<br><br>" + "Manual override may be <u>hazardous to equipment and personel</u>! <br>", "Yes", null, "Cancel", new DialogCallback()
                {
                    @Override
                    public void onClose(DialogOptions option)
                    {
                        if (option != DialogOptions.YES)
                        {
                            manualOverrideEnabled.setValue(false);
                        }
                    }
                });
            }
        });

        SimpleVariable spindleForwardOverride =
                main.m_MachController.getSpindleForwardOverride();

        SimpleVariable spindleReverseOverride =
                main.m_MachController.getSpindleReverseOverride();

        SimpleVariable coolantOverride =
                main.m_MachController.getCoolantOverride();

        SimpleVariable spindleSpeedOverride =
                main.m_MachController.getSpindleSpeedOverride();

        Layout ioLayout = UWKit.newLayout("filly");

        Layout SpindleSpeed = UWKit.newTitledLayout("Spindle Speed", "");

        SpindleSpeed.add(UWKit.newLabel("Min:"), "align right");

        SpindleSpeed.add(UWKit.newTextField(machState.getNumericVariable(MachParam.MIN_SPINDLE_SPEED), 16, 7,
                new SimpleVariable("0"), null));

        SpindleSpeed.add(UWKit.newLabel("rpm"), "align left,wrap");

        SpindleSpeed.add(UWKit.newLabel("Max:"), "align right");

        SpindleSpeed.add(UWKit.newTextField(machState.getNumericVariable(MachParam.MAX_SPINDLE_SPEED), 16, 7,
                new SimpleVariable("0"), null));

        SpindleSpeed.add(UWKit.newLabel("rpm"), "align left,wrap");

        Layout spindleOutputSection = UWKit.newTitledLayout("Spindle Outputs", "");

        spindleOutputSection.add(UWKit.newCheckBox(machState.getVariable(MachParam.AUTO_SPINDLE_OFF), "Automatic SPINDLE OFF", true, false),
                "skip 1,span 10,wrap");

        spindleOutputSection.add(UWKit.newLabel("FORWARD:"), ",align right");

        addOnOffButtons(spindleOutputSection, manualOverrideEnabled, spindleForwardOverride);

        spindleOutputSection.add(UWKit.newLabel("REVERSE:"), ",align right");

        addOnOffButtons(spindleOutputSection, manualOverrideEnabled, spindleReverseOverride);

        spindleOutputSection.add(UWKit.newLabel("SPEED:"), "align right");

        spindleOutputSection.add(UWKit.newTextField(spindleSpeedOverride, 16, 7, new SimpleVariable("0"), null), "");
        spindleOutputSection.add(UWKit.newLabel("%"), "wrap");

        Layout coolantOutputSection = UWKit.newTitledLayout("Coolant Outputs", "");

        coolantOutputSection.add(UWKit.newCheckBox(machState.getVariable(MachParam.AUTO_COOLANT_OFF), "Automatic COOLANT OFF", true, false),
                "skip 1,span 10,wrap");

        coolantOutputSection.add(UWKit.newLabel("COOLANT:"), "align right");

        addOnOffButtons(coolantOutputSection, manualOverrideEnabled, coolantOverride);

        Layout probeInputSection = UWKit.newTitledLayout("Probe Input", "filly");

        probeInputSection.add(UWKit.newLabel("Polarity:"), "align right");

        // The combo maps the label Active = 0 to false and Active = 1 to true in PROBE_POLARITY.
        probeInputSection.add(UWKit.newComboBox(machState.getVariable(MachParam.PROBE_POLARITY),
                "Active = 0 ", false,
                "Active = 1 ", true),
                "wrap");

        probeInputSection.add(UWKit.newLabel(""), "align right");

        Label probeSensorLable = UWKit.newLabel("Probe");

        // The LED reads the probe input through this supplier, so it follows the controller's
        // current value rather than a copy taken here.
        probeInputSection.add(new IndicatorLed(IndicatorLed.Color.GREEN, () -> main.m_MachController.getMotorController().getProbeInput()).getWidget(),
                "split,w 16:16:16,h 16:16:16");

        probeInputSection.add(probeSensorLable, "wrap");

        probeInputSection.add(UWKit.newLabel(""), "pushy,skip 2,span 10,bottom");

        // Holds the latest reading of analog input 0 for the text field beside it.
        final SimpleVariable adcValue = new SimpleVariable(0);

        Layout SpeedInputSection = UWKit.newTitledLayout("SPEED Input", "filly");

        // A one-element array lets the paint lambda refer to its own canvas, which does not exist
        // yet when the lambda is written.
        final Canvas adcCanvas[] = new Canvas[]
        { null };

        // The canvas samples the ADC on every repaint and schedules the next one
        adcCanvas[0] = UWKit.newCanvas((graphics, width, height) ->
        {
            // Each paint stores a fresh sample and schedules the next repaint, so the reading
            // keeps updating; the lambda draws nothing and the canvas is sized 1 by 1 below.
            adcValue.setValue(main.m_MachController.getMotorController().getAnalogInput(0));

            AnimationScheduler.scheduleRepaint(adcCanvas[0]);
        });

        SpeedInputSection.add(UWKit.newLabel("ADC value:"), "align right");

        SpeedInputSection.add(UWKit.newTextField(adcValue, 16, 7, new SimpleVariable("0"), null));

        SpeedInputSection.add(adcCanvas[0], "width 1:1:1,height 1:1:1,wrap");
        
        SpeedInputSection.add(UWKit.newLabel(""), "pushy,skip 2,span 10,bottom");

        // Each section takes a fixed cell: probe at 0 0, speed input at 0 1, spindle speed at 1 0,
        // outputs at 2 0, coolant at 3 0 and the override checkbox at 2 2.
        ioLayout.add(probeInputSection, "growy,spany 1, cell 0 0");

        ioLayout.add(SpeedInputSection, "growy,spany 2,pushy, cell 0 1");

        ioLayout.add(SpindleSpeed, "growy,spany 3, cell 1 0");

        ioLayout.add(spindleOutputSection, "growy, spany 2, cell 2 0");

        ioLayout.add(coolantOutputSection, "growy, spany 2, pushy, cell 3 0");

        ioLayout.add(UWKit.newCheckBox(manualOverrideEnabled, "Enable manual override"), "span 10,bottom,cell 2 2");

        return ioLayout;
    }

    /**
     * Builds the whole setup UI and returns the titled card panel holding it. Widgets bind
     * directly to MachState variables, length values are scaled and use the DRO format, and
     * observers react to later edits. Which pages and sections appear depends on the controller
     * kind and the platform at build time, and changing those settings does not rebuild this UI.
     */
    public static Layout newMachineSetupPanel(Main main)
    {
        MachState machState = main.m_MachController.getMachState();

        Variable speedUnit = machState.getSpeedUnit();
        Variable accelUnit = machState.getAccelUnit();
        Variable jerkUnit = machState.getJerkUnit();
        Variable lengthUnit = machState.getLengthUnit();

        Layout machineSetupPanel = UWKit.newLayout("flowy,insets 2,fill");

        Layout motionLimitLayout = UWKit.newTitledLayout("Motion Limits");

        Layout motorUpdateLayout = UWKit.newTitledLayout("Motor Update");

        Layout arcInterpolationLayout = UWKit.newTitledLayout("Arc Interpolation");

        motionLimitLayout.add(UWKit.newLabel("Max Velocity:"), "align right");

        // getScaledVariable is used for values entered in the selected length units, formatted by
        // the same DRO format variable as the grid fields.
        motionLimitLayout.add(
                UWKit.newTextField(machState.getScaledVariable(MachParam.MAX_VELOCITY), 16, 7, machState.getDroFormatVariable(), null));

        motionLimitLayout.add(UWKit.newLabel(speedUnit), "wrap");

        motionLimitLayout.add(UWKit.newLabel("Max Acceleration:"), "align right");

        motionLimitLayout.add(
                UWKit.newTextField(machState.getScaledVariable(MachParam.MAX_ACCELERATION), 16, 7, machState.getDroFormatVariable(), null));

        motionLimitLayout.add(UWKit.newLabel(accelUnit), "wrap");

        motionLimitLayout.add(UWKit.newLabel("Max Jerk:"), "align right");

        motionLimitLayout.add(
                UWKit.newTextField(machState.getScaledVariable(MachParam.MAX_JERK), 16, 7, machState.getDroFormatVariable(), null));

        motionLimitLayout.add(UWKit.newLabel(jerkUnit), "wrap");

        motionLimitLayout.add(UWKit.newLabel("Path tolerance:"), "align right");

        motionLimitLayout.add(
                UWKit.newTextField(machState.getScaledVariable(MachParam.PATH_TOLERANCE), 16, 7, machState.getDroFormatVariable(), null));

        motionLimitLayout.add(UWKit.newLabel(lengthUnit), "wrap");

        arcInterpolationLayout.add(UWKit.newLabel("Arc accuracy:"), "align right");

        arcInterpolationLayout.add(UWKit.newTextField(machState.getScaledVariable(MachParam.ARC_TOLERANCE), 16, 7, new SimpleVariable("0.000"), null), "");

        arcInterpolationLayout.add(UWKit.newLabel(lengthUnit), "wrap");

        arcInterpolationLayout.add(UWKit.newLabel("Small arc limit:"), "align right");

        // This percentage uses getVariable rather than a scaled variable, since it is relative to
        // tool diameter and not a length.
        arcInterpolationLayout.add(UWKit.newTextField(machState.getVariable(MachParam.RADIUS_COMPENSATION_SMALL_ARC_LIMIT_PERCENTAGE), 16, 7, new SimpleVariable("0.0"), null), "");

        arcInterpolationLayout.add(UWKit.newLabel("% of tool diameter"), "wrap");

        motorUpdateLayout.add(UWKit.newLabel("Update Period:"), "align right");

        // The stored cycle time is shown multiplied by 1000 with an msec label; for example a
        // stored 0.002 reads as 2.0.
        motorUpdateLayout.add(
                UWKit.newTextField(UWKit.multiply(machState.getNumericVariable(MachParam.CYCLE_TIME), 1000), 16, 7,
                        new SimpleVariable("0.0"), null));

        motorUpdateLayout.add(UWKit.newLabel("msec"), "wrap");

        Layout ioSetupPanelLayout = UWKit.newLayout("flowx,filly");

        // Only the BrivaTro kind gets the full I/O page; other kinds get just the spindle speed
        // limits and the auto-off switches.
        if (main.m_MachController.isBrivaTro())
        {
            ioSetupPanelLayout.add(createIOSetupPanel(main, machState), "grow");
        }
        else
        {
            Layout spindleSpeedLayout = UWKit.newTitledLayout("Spindle");

            spindleSpeedLayout.add(UWKit.newLabel("Min Speed :"), "align right");

            spindleSpeedLayout.add(UWKit.newTextField(machState.getNumericVariable(MachParam.MIN_SPINDLE_SPEED), 16, 7,
                    new SimpleVariable("0"), null));

            spindleSpeedLayout.add(UWKit.newLabel("rpm"), "align left,wrap");

            spindleSpeedLayout.add(UWKit.newLabel("Max Speed :"), "align right");

            spindleSpeedLayout.add(UWKit.newTextField(machState.getNumericVariable(MachParam.MAX_SPINDLE_SPEED), 16, 7,
                    new SimpleVariable("0"), null));

            spindleSpeedLayout.add(UWKit.newLabel("rpm"), "align left,wrap");

            Layout autoOffLayout = UWKit.newTitledLayout("Auto Off");

            autoOffLayout.add(UWKit.newCheckBox(machState.getVariable(MachParam.AUTO_SPINDLE_OFF), "Automatic SPINDLE OFF", true, false),
                    "wrap");

            autoOffLayout.add(UWKit.newCheckBox(machState.getVariable(MachParam.AUTO_COOLANT_OFF), "Automatic COOLANT OFF", true, false),
                    "wrap");

            ioSetupPanelLayout.add(spindleSpeedLayout, "grow");

            ioSetupPanelLayout.add(autoOffLayout, "grow");
        }

        Layout gCodeOptionsLayout = UWKit.newTitledLayout("G-code options");

        gCodeOptionsLayout.add(
                UWKit.newCheckBox(machState.getVariable(MachParam.INCREMENTAL_IJK_MODE), "Incremental IJK", true, false),
                "wrap");

        gCodeOptionsLayout.add(
                UWKit.newCheckBox(machState.getVariable(MachParam.INCREMENTAL_XYZ_MODE), "Incremental XYZ", true, false),
                "wrap");

        gCodeOptionsLayout.add(
                UWKit.newCheckBox(machState.getVariable(MachParam.P_WORD_IN_MSEC), "G4 P word in msec", true, false),
                "wrap");

        Layout miterBevelLayout = UWKit.newTitledLayout("G41/G42 code options");

        // Both radio buttons share RADIUS_COMPENSATION_MITER_JOIN: this one sets it true and the
        // round join button sets it false.
        miterBevelLayout.add(UWKit.newRadioButton(machState.getVariable(MachParam.RADIUS_COMPENSATION_MITER_JOIN), "Use miter join,", true),
                "");

        miterBevelLayout.add(UWKit.newLabel(" bevel limit"), "");

        TextField miterLimitField;

        // Kept in a local so the observer below can enable or disable it.
        miterBevelLayout.add(miterLimitField = UWKit.newTextField(machState.getVariable(MachParam.RADIUS_COMPENSATION_MITER_JOIN_LIMIT_PERCENTAGE), 16, 7,
                new SimpleVariable("0.0"), null),
                "");

        miterBevelLayout.add(UWKit.newLabel("% of tool diameter"), "wrap");

        miterBevelLayout.add(UWKit.newRadioButton(machState.getVariable(MachParam.RADIUS_COMPENSATION_MITER_JOIN), "Use round join", false), "top");

        // ==========================================================================================================
        // For a fancy example on how to use CardLayout

        CardLayout joinPictures = UWKit.newCardLayout();

        // Card keys are the Boolean strings, so selectCard with the variable's toString shows the
        // miter picture for true and the round picture for false.
        joinPictures.addCard("true", UWKit.newPicture("miter-join.png"));

        joinPictures.addCard("false", UWKit.newPicture("round-join.png"));

        machState.getVariable(MachParam.RADIUS_COMPENSATION_MITER_JOIN).addObserver((observable)->
        {
            // The value is true when miter join is chosen, which enables the bevel limit field and
            // shows the miter picture; false disables the field and shows the round picture.
            Boolean roundJoin = (Boolean) ((Variable) observable).getValue();

            miterLimitField.setEnabled(roundJoin);

            joinPictures.selectCard(roundJoin.toString());
        });

        miterBevelLayout.add(joinPictures, "span 3, center");

        Layout gCodeLayout = UWKit.newLayout("flowx,filly");

        gCodeLayout.add(gCodeOptionsLayout, "growy");

        gCodeLayout.add(miterBevelLayout, "growy");

        Layout controllerSetupLayout = UWKit.newTitledLayout("Motor controller");

        controllerSetupLayout.add(UWKit.newLabel("Controller:"));

        // The combo stores the MachController constants for TOAD4 and TOAD4+ in MOTOR_CONTROLLER.
        controllerSetupLayout.add(UWKit.newComboBox(machState.getVariable(MachParam.MOTOR_CONTROLLER), "TOAD4", MachController.MOTOR_CONTROLLER_TOAD4, "TOAD4+", MachController.MOTOR_CONTROLLER_TOAD4_PLUS));

        machState.getVariable(MachParam.MOTOR_CONTROLLER).addObserver(new VariableObserver()
        {
            // The first notification is skipped; every later change shows the restart notice,
            // because the controller sections below are chosen once from the value read while
            // building.
            boolean first = true;

            @Override
            public void valueChanged(Variable variable)
            {
                if (!first)
                {
                    UWKit.showInformationDialog("Motor Controller changed",
                            "<b>For the Motor Controller change to take effect you need to <br>both <u>Save</u> the settings and <u>re-start</u> OblaDex.</b>",
                            "Ok", null, null, null);
                }

                first = false;
            }
        });

        Layout motorPortSetupLayout = UWKit.newTitledLayout("Comm port name");

        motorPortSetupLayout.add(UWKit.newLabel("Port:"));

        motorPortSetupLayout.add(UWKit.newTextField(machState.getVariable(MachParam.COM_PORT_NAME), 16, 16));

        Button autoDetectPort = UWKit.newButton("Detect Port");

        autoDetectPort.addActionListener(() ->
        {
            autoDetectPort(machState);
        });

        motorPortSetupLayout.add(autoDetectPort);

        Layout firmwareSetup = UWKit.newTitledLayout("Available firmwares");

        String noFirmwareSelection = "nothing";

        // Starts at the nothing sentinel; the combo below writes the chosen firmware resource name
        // here.
        Variable selectedFirmware = new SimpleVariable(noFirmwareSelection);

        Button updateFirmware = UWKit.newButton("UPDATE");

        updateFirmware.addActionListener(() ->
        {
            // Flashing is allowed only when the connection state is SHUTDOWN; otherwise the error
            // button explains why.
            if (main.m_MachController.getConnectionState() == ConnectionState.SHUTDOWN)
            {
                String firmware = (String) selectedFirmware.getValue();

                // A null selection opens the file picker; any other value is loaded as a resource
                // relative to the Firmwares class.
                if (firmware == null)
                {
                    updateFirmwareFromFile();
                }
                else
                {
                    updateFirmwareFromStream(Firmwares.class.getResourceAsStream(firmware));
                }
            }
            else
            {
                Main.m_MainWindow.setButtonErrorAndBeep("Cannot update firmware in MACH or SIMU mode");
            }
        });

        // The update button's enabled state is recomputed on every selection change.
        selectedFirmware.addObserver((observable)->
        {
            updateFirmware.setEnabled((selectedFirmware.getValue() != noFirmwareSelection));
        });

        ComboBox firmwareCombo = UWKit.newComboBox(selectedFirmware, Firmwares.getFirmwares());

        firmwareSetup.add(UWKit.newLabel("Firmware:"));

        firmwareSetup.add(firmwareCombo);

        firmwareSetup.add(updateFirmware);

        Layout loggingLayout = UWKit.newTitledLayout("Logging");

        loggingLayout.add(UWKit.newCheckBox(machState.getVariable(MachParam.TOAD4_COMM_LOG_ENABLE),
                "Enable TOAD4 communication logging"), "wrap");

        loggingLayout.add(UWKit.newCheckBox(machState.getVariable(MachParam.JAVA_CONSOLE_LOG_ENABLE),
                "Enable Java console to file logging"));

        Layout controllerSetupPanelLayout = UWKit.newLayout("flowx,filly");

        controllerSetupPanelLayout.add(controllerSetupLayout, "grow");

        // 1 = TOAD4
        if (MachController.MOTOR_CONTROLLER_TOAD4 == machState.getParamInt(MachParam.MOTOR_CONTROLLER))
        {
            // The port section appears only for TOAD4 and the firmware section only for TOAD4+;
            // any other stored value shows neither.
            controllerSetupPanelLayout.add(motorPortSetupLayout, "grow");
        }

        // 2 = TOAD4+
        if (MachController.MOTOR_CONTROLLER_TOAD4_PLUS == machState.getParamInt(MachParam.MOTOR_CONTROLLER))
        {
            controllerSetupPanelLayout.add(firmwareSetup, "grow");
        }

        controllerSetupPanelLayout.add(loggingLayout, "grow");

        UWKit.newTitledLayout("Joystick config");

        Layout uiLayout = UWKit.newTitledLayout("User Interface");

        uiLayout.add(UWKit.newLabel("Language:"), "align right");

        // The first call gives italic display labels and the second the plain stored values; the
        // combo pairs them by position, so both calls must list the same folders in the same
        // order.
        uiLayout.add(
                UWKit.newComboBox(machState.getVariable(MachParam.LANGUAGE),
                        getLanguages(main, true),
                        getLanguages(main, false)),
                "span 2,wrap");

        uiLayout.add(UWKit.newLabel("Screen Size:"), "align right");

        // Screen size is stored as 0 for Standard and 1 for Compact.
        uiLayout.add(UWKit.newComboBox(machState.getVariable(MachParam.UI_SIZE), "Standard", 0,
                "Compact", 1), "span ,wrap");

        uiLayout.add(UWKit.newLabel("Update Rate:"), "align right");

        uiLayout.add(UWKit.newTextField(machState.getVariable(MachParam.SCREEN_UPDATE_RATE), 16, 7,
                new DecimalFormat("0"), null), "");

        uiLayout.add(UWKit.newLabel("fps"), "align left,wrap");

        uiLayout.add(UWKit.newLabel("Units:"), "align right");

        // UNIT_SIZE stores millimetres per display unit: 1.0 for mm and 25.4 for inch.
        uiLayout.add(UWKit.newComboBox(machState.getVariable(MachParam.UNIT_SIZE), "mm", 1.0, "inch", 25.4), "wrap");

        uiLayout.add(UWKit.newLabel("DRO-format:"), "align right");

        uiLayout.add(UWKit.newTextField(machState.getVariable(MachParam.DISPLAY_FORMAT), 16, 7));

        // One DRO format variable is shared by every grid field so they all format alike.
        Variable droFmt = machState.getDroFormatVariable();

        Layout gridSetupLayout = UWKit.newTitledLayout("Axis Grid Display");

        Layout gridStyleSetupLayout = UWKit.newTitledLayout("Axis Grid Style");

        Layout gridSizeSetupLayout = UWKit.newTitledLayout("Axis Grid Size");

        gridStyleSetupLayout.add(UWKit.newLabel("Grid:"), "align right");

        gridStyleSetupLayout.add(UWKit.newComboBox(machState.getVariable(MachParam.AXIS_GRID_SIZE_MODE), "Manual", MachParam.AXIS_GRID_SIZE_MODE_MANUAL, "Automatic", MachParam.AXIS_GRID_SIZE_MODE_AUTOMATIC), "wrap");

        gridStyleSetupLayout.add(UWKit.newLabel("Spacing:"), "align right");

        gridStyleSetupLayout.add(UWKit.newTextField(machState.getScaledVariable(MachParam.AXIS_GRID_SPACING), 16, 7,
                droFmt, null), "");

        gridStyleSetupLayout.add(UWKit.newLabel(machState.getLengthUnit()), "wrap");

        gridStyleSetupLayout.add(UWKit.newLabel("  Width:"), "align right");

        gridStyleSetupLayout.add(UWKit.newTextField(machState.getScaledVariable(MachParam.AXIS_GRID_LINE_WIDTH), 16, 7,
                droFmt, null), "");

        gridStyleSetupLayout.add(UWKit.newLabel("pixels "), "wrap");

        gridSizeSetupLayout.add(UWKit.newLabel(""));

        gridSizeSetupLayout.add(UWKit.newLabel("Min"));

        gridSizeSetupLayout.add(UWKit.newLabel("Max"), "skip,wrap");

        gridSizeSetupLayout.add(UWKit.newLabel("X"), "align right,sgx ags");

        gridSizeSetupLayout.add(UWKit.newTextField(machState.getScaledVariable(MachParam.AXIS_GRID_X_MIN), 16, 7, droFmt, null),
                "");

        gridSizeSetupLayout.add(UWKit.newLabel(machState.getLengthUnit()), "");

        gridSizeSetupLayout.add(UWKit.newTextField(machState.getScaledVariable(MachParam.AXIS_GRID_X_MAX), 16, 7, droFmt, null));

        gridSizeSetupLayout.add(UWKit.newLabel(machState.getLengthUnit()), "wrap");

        gridSizeSetupLayout.add(UWKit.newLabel("Y"), "align right,sgx ags");

        gridSizeSetupLayout.add(UWKit.newTextField(machState.getScaledVariable(MachParam.AXIS_GRID_Y_MIN), 16, 7, droFmt, null),
                "");

        gridSizeSetupLayout.add(UWKit.newLabel(machState.getLengthUnit()), "");

        gridSizeSetupLayout.add(UWKit.newTextField(machState.getScaledVariable(MachParam.AXIS_GRID_Y_MAX), 16, 7, droFmt, null));

        gridSizeSetupLayout.add(UWKit.newLabel(machState.getLengthUnit()), "wrap");

        gridSizeSetupLayout.add(UWKit.newLabel("Z"), "align right,sgx ags");

        gridSizeSetupLayout.add(UWKit.newTextField(machState.getScaledVariable(MachParam.AXIS_GRID_Z_MIN), 16, 7, droFmt, null),
                "");

        gridSizeSetupLayout.add(UWKit.newLabel(machState.getLengthUnit()), "");

        gridSizeSetupLayout.add(UWKit.newTextField(machState.getScaledVariable(MachParam.AXIS_GRID_Z_MAX), 16, 7, droFmt, null));

        gridSizeSetupLayout.add(UWKit.newLabel(machState.getLengthUnit()), "wrap");

        gridSetupLayout.add(UWKit.newLabel(""));

        gridSetupLayout.add(UWKit.newLabel("Position"), "");

        gridSetupLayout.add(UWKit.newLabel("Color"), "skip,wrap");

        gridSetupLayout.add(UWKit.newLabel("XY"), "align right,sgx ags");

        gridSetupLayout.add(UWKit.newTextField(machState.getScaledVariable(MachParam.AXIS_GRID_XY_POS), 16, 7, droFmt, null));

        gridSetupLayout.add(UWKit.newLabel(machState.getLengthUnit()), "");

        gridSetupLayout.add(UWKit.newColorPicker(machState.getVariable(MachParam.COLOR_X_AXIS)), "wrap");

        gridSetupLayout.add(UWKit.newLabel("YZ"), "align right,sgx ags");

        gridSetupLayout.add(UWKit.newTextField(machState.getScaledVariable(MachParam.AXIS_GRID_YZ_POS), 16, 7, droFmt, null));

        gridSetupLayout.add(UWKit.newLabel(machState.getLengthUnit()), "");

        gridSetupLayout.add(UWKit.newColorPicker(machState.getVariable(MachParam.COLOR_Y_AXIS)), "wrap");

        gridSetupLayout.add(UWKit.newLabel("ZX"), "align right,sgx ags");

        gridSetupLayout.add(UWKit.newTextField(machState.getScaledVariable(MachParam.AXIS_GRID_ZX_POS), 16, 7, droFmt, null));

        gridSetupLayout.add(UWKit.newLabel(machState.getLengthUnit()), "");

        gridSetupLayout.add(UWKit.newColorPicker(machState.getVariable(MachParam.COLOR_Z_AXIS)), "wrap");

        Layout machinedPathSetupLayout = UWKit.newTitledLayout("Machined Path Display", "");

        machinedPathSetupLayout.add(UWKit.newLabel("Spindle ON:"), "align right");

        machinedPathSetupLayout.add(UWKit.newColorPicker(machState.getVariable(MachParam.COLOR_PATH_MACHINED_SPINDLE_ON)), "");

        machinedPathSetupLayout.add(UWKit.newLabel("OFF:"), "align right");

        machinedPathSetupLayout.add(UWKit.newColorPicker(machState.getVariable(MachParam.COLOR_PATH_MACHINED_SPINDLE_OFF)), "wrap");

        machinedPathSetupLayout.add(UWKit.newLabel("Width:"), "align right");

        machinedPathSetupLayout.add(
                UWKit.newTextField(machState.getVariable(MachParam.MACHINED_TOOLPATH_WIDTH), 16, 7, new SimpleVariable("0.0"), null),
                "");

        machinedPathSetupLayout.add(UWKit.newLabel("pixels"), "");

        machinedPathSetupLayout.add(UWKit.newLabel("(*)"), "wrap,top");

        Layout plannedPathSetupLayout = UWKit.newTitledLayout("Planned Path Display");

        plannedPathSetupLayout.add(UWKit.newLabel("Spindle ON:"), "align right");

        plannedPathSetupLayout.add(UWKit.newColorPicker(machState.getVariable(MachParam.COLOR_PATH_PLANNED_SPINDLE_ON)), "");

        plannedPathSetupLayout.add(UWKit.newLabel("OFF:"), "align right");

        plannedPathSetupLayout.add(UWKit.newColorPicker(machState.getVariable(MachParam.COLOR_PATH_PLANNED_SPINDLE_OFF)), "wrap");

        plannedPathSetupLayout.add(UWKit.newLabel("Width:"), "align right");

        plannedPathSetupLayout.add(
                UWKit.newTextField(machState.getVariable(MachParam.PLANNED_TOOLPATH_WIDTH), 16, 7, new SimpleVariable("0.0"), null),
                "");

        plannedPathSetupLayout.add(UWKit.newLabel("pixels"), "wrap");

        Layout toolDisplaySetupLayout = UWKit.newTitledLayout("Tool Display");

        toolDisplaySetupLayout.add(UWKit.newLabel("Tool:"), "align right");

        toolDisplaySetupLayout.add(UWKit.newColorPicker(machState.getVariable(MachParam.COLOR_TOOL)), "wrap");

        toolDisplaySetupLayout.add(UWKit.newLabel("Diameter:"), "align right");

        toolDisplaySetupLayout.add(
                UWKit.newTextField(machState.getScaledVariable(MachParam.TOOL_WIDTH_DISPLAY_OVERRIDE), 16, 7, new SimpleVariable("0.00"), null),
                "");

        toolDisplaySetupLayout.add(UWKit.newLabel(lengthUnit), "");

        toolDisplaySetupLayout.add(UWKit.newLabel("(*)"), "wrap,top");

        // Same skip-first pattern as the controller notice: off Android, each UI_SIZE change after
        // the first notification says a save and restart are needed.
        if (!Main.isAndroid())
        {

            machState.getVariable(MachParam.UI_SIZE).addObserver(new VariableObserver()
            {
                boolean first = true;

                @Override
                public void valueChanged(Variable variable)
                {
                    if (!first)
                    {
                        UWKit.showInformationDialog("Screen Size Changed", "<b>For the Screen Size change to take effect you need to <br>both <u>Save</u> the settings and <u>re-start</u> OblaDex.</b>", "Ok", null, null, null);
                    }

                    first = false;

                }
            });

        }

        Layout motionLayout = UWKit.newLayout("flowx,filly");

        motionLayout.add(motionLimitLayout, "grow,top");

        motionLayout.add(motorUpdateLayout, "grow,top");

        motionLayout.add(arcInterpolationLayout, "grow,top");

        Layout asteriskTextLayout = UWKit.newLayout("flowx");

        asteriskTextLayout.add(UWKit.newLabel("(*)"), "top");

        asteriskTextLayout.add(UWKit.newLabel("non-zero value overrides actual diameter"), "");

        Layout displayLayout = UWKit.newLayout("flowy,filly");

        displayLayout.add(uiLayout, "grow,top,spany 4,cell 0 0");

        displayLayout.add(gridStyleSetupLayout, "grow,bottom,spany 4,cell 0 0");

        displayLayout.add(gridSizeSetupLayout, "grow,top,cell 1 0,gap push");

        displayLayout.add(gridSetupLayout, "grow,bottom,cell 1 0");

        displayLayout.add(machinedPathSetupLayout, "grow,top,cell 2 0,flowy");

        displayLayout.add(plannedPathSetupLayout, "grow,left,top,cell 2 0");

        displayLayout.add(toolDisplaySetupLayout, "grow,top,cell 2 0 ");

        // Don't show the asterisk on Android
        if (!Main.isAndroid())
        {
            displayLayout.add(asteriskTextLayout, "grow,left,bottom,cell 2 2");
        }

        Layout exportLayout = UWKit.newLayout("flowx,filly");

        Layout exportSetupLayout = UWKit.newTitledLayout("Export (Import) settings");

        exportLayout.add(exportSetupLayout, "growy,top");

        exportSetupLayout.add(UWKit.newLabel("File format:"), "align right");

        exportSetupLayout.add(UWKit.newComboBox(machState.getVariable(MachParam.EXPORT_FORMAT),
                "CSV", ".csv",
                "TEXT", ".txt"),
                "wrap");

        exportSetupLayout.add(UWKit.newLabel("Number format:"), "align right");

        exportSetupLayout.add(UWKit.newTextField(machState.getVariable(MachParam.CSV_NUMBER_FORMAT), 16, 7), "wrap");

        exportSetupLayout.add(UWKit.newLabel("List item Separator:"), "align right");

        exportSetupLayout.add(UWKit.newComboBox(machState.getVariable(MachParam.CSV_LIST_ITEM_SEPARATOR),
                ",", ",", ";", ";"),
                "wrap");

        // Page order here sets the order of the selector buttons and cards, and the first entry
        // becomes the initial selection.
        List<SubPanel> subPanels = new LinkedList<SubPanel>();

        subPanels.add(new SubPanel("Screen", displayLayout));

        if (!Main.isAndroid())
        {
            subPanels.add(new SubPanel("Controller", controllerSetupPanelLayout));
        }

        subPanels.add(new SubPanel("I/O", ioSetupPanelLayout));

        subPanels.add(new SubPanel("Motion", motionLayout));

        subPanels.add(new SubPanel("G-code", gCodeLayout));

        if (!Main.isAndroid())
        {
            subPanels.add(new SubPanel("Shortcuts", Main.m_ShortCutManager.getLayout(main)));
        }

        subPanels.add(new SubPanel("Exp/Import", exportLayout));

        subPanels.add(new SubPanel("Info", Main.m_MainWindow.newCommTestPanel(main)));

        if (false)
        {
            TabbedLayout machineSetupTabs = UWKit.newTabbedLayout();

            for (SubPanel panel : subPanels)
            {
                machineSetupTabs.addTab(panel.m_String, panel.m_Layout);
            }

            machineSetupPanel.add(machineSetupTabs, "grow");

        }
        else
        {
            // Holds the name of the selected page; the toggle buttons write it and the observer
            // below switches the card.
            Variable selectedSetup = new SimpleVariable("");

            final CardLayout machineSetupCards = UWKit.newCardLayout();

            Layout menuSelectPanel = UWKit.newLayout("flowx,filly");

            menuSelectPanel.add(UWKit.newLabel("Selected Setup:"));

            int item = 0;

            // m_ScreenCap calls stay balanced: one push before the loop, a nested push and pop for
            // the join variable on the G-code page, and a final pop; each page name and both join
            // values are added as values.
            Main.m_ScreenCap.push(selectedSetup);

            for (SubPanel panel : subPanels)
            {
                // item++ compares before incrementing, so only the first page sets the initial
                // selection.
                if (item++ == 0)
                {
                    selectedSetup.setValue(panel.m_String);
                }

                // Each page name serves as card key and toggle value at once, so names must be
                // unique for a name to select exactly one card.
                machineSetupCards.addCard(panel.m_String, panel.m_Layout);

                menuSelectPanel.add(UWKit.newToggleButton(selectedSetup, panel.m_String, panel.m_String), "growx,sizegroup");

                Main.m_ScreenCap.addValue(panel.m_String);

                if ("G-code".equals(panel.m_String))
                {
                    Main.m_ScreenCap.push(machState.getVariable(MachParam.RADIUS_COMPENSATION_MITER_JOIN));

                    Main.m_ScreenCap.addValue(true);

                    Main.m_ScreenCap.addValue(false);

                    Main.m_ScreenCap.pop();
                }
            }

            Main.m_ScreenCap.pop();

            Layout machineSetupCombo = UWKit.newTitledLayout("Machine Setup", "flowy,fill");

            machineSetupCombo.add(menuSelectPanel, "gap 0");

            machineSetupCombo.add(machineSetupCards, "growx,growy");

            // Each selection change shows the card whose key equals the new name.
            selectedSetup.addObserver(new VariableObserver()
            {
                @Override
                public void valueChanged(Variable selected)
                {
                    machineSetupCards.selectCard(selected.getValue().toString());
                }
            });

            return machineSetupCombo;
        }

        return machineSetupPanel;
    }

    /**
     * Pairs a page name, used as both the button label and the card key, with the layout shown for
     * it.
     */
    static class SubPanel
    {
        String m_String;

        Layout m_Layout;

        SubPanel(String s, Layout l)
        {
            m_String = s;
            m_Layout = l;
        }
    }

}
