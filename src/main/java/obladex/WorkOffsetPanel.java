/*
 * Builds the work-offset panel: the active offset number and its G-code name, toggles for choosing
 * an offset, one field per axis for the active offset's values, and touch buttons that set the X,
 * Y and Z origin either by hand or with the probe. Widgets are bound to MachState variables, so
 * edits write machine parameters directly. Observers on the offset number and on
 * USE_PROBE_TO_TOUCH keep the name label and the visible controls in step. Every touch button goes
 * through setWorkOffset, which either records the current position against a known distance or
 * runs a probing script whose completion callback shifts the offset.
 */
package obladex;

import com.obladex.uwk.Multiplexer;
import com.obladex.uwk.NumericVariable;
import com.obladex.uwk.SimpleVariable;
import com.obladex.uwk.UWKit;
import com.obladex.uwk.Variable;
import com.obladex.uwk.VariableObserver;
import com.obladex.uwk.widgets.Button;
import com.obladex.uwk.widgets.Label;
import com.obladex.uwk.widgets.Layout;
import com.obladex.uwk.widgets.TextField;
import com.obladex.uwk.widgets.ToggleButton;

import obladex.gcode.Interpreter;
import obladex.gcode.MachParam;
import obladex.gcode.MachState;

import java.text.DecimalFormat;

public class WorkOffsetPanel
{

    /**
     * Returns the assembled panel. main is used by the touch and calibrate actions, and machState
     * supplies every bound variable and is captured by the listeners and observers registered
     * here.
     */
    public static Layout	newWorkOffsetPanel(Main main, MachState machState)
    {
        Variable droFormat = machState.getDroFormatVariable();
        Layout panel = UWKit.newTitledLayout("Work Offset","flowy,insets 2");

        Layout p000 = UWKit.newLayout("flowx");
        Layout p005 = UWKit.newLayout("flowx,filly");
            Layout p001 = UWKit.newLayout("flowy,");
            Layout p002 = UWKit.newLayout(true, "");
            Layout p006 = UWKit.newLayout(true, "");
            Layout p003 = UWKit.newLayout(true, "flowx,");
            Layout p007 = UWKit.newLayout("");
            Layout p004 = UWKit.newLayout("");

        // Width of the three-digit offset-number field, narrower in compact mode.
        int nCellWidth = Main.compactUI() ? 20 : 24;
        TextField textOffsetIdx = UWKit.newTextField(machState.getVariable(MachParam.PARAM_5220_WORK_OFFSET_NO),nCellWidth,3,new DecimalFormat("0"),null);
        SimpleVariable textOffsetName = new SimpleVariable("");
        Label labelOffsetName = UWKit.newLabel(textOffsetName);

        // One coordinate field per axis, for axes 0 to nTextFields-1, so Android shows fewer axes.
        int nTextFields = (Main.isAndroid() ? 4 : 6);
        TextField[] textCoordinate = new TextField[nTextFields];
        for (int i=0; i < textCoordinate.length; i++)
        {
            final int coord = i;
            // the field follows whichever work offset is currently active
            textCoordinate[i] = UWKit.newTextField(new Multiplexer(machState.getVariable(MachParam.PARAM_5220_WORK_OFFSET_NO)){
                    @Override
                    public Variable getVariable(Variable var)
                    {
                        // Resolved again whenever the offset number changes, so the field shows
                        // the now active offset's base index plus the axis; for example, coord 2
                        // shows Z of that offset.
                        return machState.getScaledVariable(machState.getWorkOffsetBaseIndex()+coord);
                    }
            }, 16.0, 7, droFormat, null);
        }

        Button btnCalibrateToolLen = UWKit.newButton("CALIBRATE");
        btnCalibrateToolLen.addActionListener(
            ()->ProbeCalibration2.executeCalibrationSequence(main)
        );

        // index 0: manual touch, index 1: touch using the probe
        Button[] btnMinusX = new Button[]{
            UWKit.newButton("Touch -X"),
            UWKit.newButton("button_green","Touch -X"),
        };
        Button[] btnPlusX = new Button[]{
            UWKit.newButton("Touch +X"),
            UWKit.newButton("button_green","Touch +X"),
        };
        Button[] btnMinusY = new Button[]{
            UWKit.newButton("Touch -Y"),
            UWKit.newButton("button_green","Touch -Y"),
        };
        Button[] btnPlusY = new Button[]{
            UWKit.newButton("Touch +Y"),
            UWKit.newButton("button_green","Touch +Y"),
        };
        Button[] btnZ = new Button[]{
            UWKit.newButton("Touch"),
            UWKit.newButton("button_green","Touch"),
        };

        ToggleButton[] toggleWorkOffsets = new ToggleButton[6];
        // Creates toggles for offsets 1 to 5. Each writes its own number into the offset-number
        // variable and is labelled with 53+i, so i = 1 gives "1 (G54)" and i = 5 gives "5 (G58)".
        for (int i=1; i <= toggleWorkOffsets.length-1; i++)
        {
            int j = 53+i;
            ToggleButton btn = UWKit.newToggleButton(machState.getVariable(MachParam.PARAM_5220_WORK_OFFSET_NO),
                                                                    i+" (G"+j+")",i);
            toggleWorkOffsets[i-1] = btn;
            p001.add(btn);
        }

        p000.add(UWKit.newLabel("Active Offset:"));
        p000.add(textOffsetIdx);
        p000.add(labelOffsetName);

            p007.add(UWKit.newLabel("Probe Diameter:"));
            p007.add(UWKit.newTextField(machState.getScaledVariable(MachParam.PROBE_DIAMETER),16.0,7,droFormat, null));
            p007.add(UWKit.newLabel(machState.getLengthUnit()));

            p004.add(UWKit.newLabel("Gage Height:"));
            p004.add(UWKit.newTextField(machState.getScaledVariable(MachParam.Z_GAGE_HEIGHT),16.0,7,droFormat, null));
            p004.add(UWKit.newLabel(machState.getLengthUnit()));

        p002.add(p007,"cell 1 0 3 1");
            // The manual variant (index 0) and the probe variant (index 1) of each button share
            // the same grid cell. The visibility observer below hides one of each pair, so only
            // one shows at a time.
            for (int i=0; i < 2; i++)
            {
                p002.add(btnPlusY[i],"cell 1 1,right, hidemode 3");
                p002.add(btnPlusX[i],"cell 3 1, hidemode 3");
                p002.add(btnMinusY[i],"cell 3 3, bottom, hidemode 3");
                p002.add(btnMinusX[i],"cell 1 3, right, bottom, hidemode 3");
                p006.add(btnZ[i],"cell 2 1,center, hidemode 3");
            }
            Label labelXY0 = UWKit.newLabel("Set XY Origin");
            Label labelZ0 = UWKit.newLabel("Set Z Origin");

            Layout p008 = UWKit.newLayout();
            p008.add(btnCalibrateToolLen);
            p008.add(UWKit.newLabel("Gage:"));
            p008.add(UWKit.newTextField(machState.getScaledVariable(MachParam.CALIB_GAZE_SIZE),16.0,7,droFormat, null));
            p008.add(UWKit.newLabel(machState.getLengthUnit()));

            // show either the manual or the probe controls
            machState.getVariable(MachParam.USE_PROBE_TO_TOUCH).addObserver(
                (var)->{
                    // Only a value equal to Boolean true selects the probe controls. In that case
                    // the probe-diameter row is hidden and the calibration row is shown; manual
                    // touching does the reverse.
                    boolean arg = ((SimpleVariable)var).getValue().equals(true);
                    p007.setVisible(!arg);
                    p008.setVisible(arg);
                    int probeIdx = (arg ? 1 : 0);

                    for (int i=0; i < 2; i++)
                    {
                        btnPlusY[i].setVisible(i == probeIdx);
                        btnPlusX[i].setVisible(i == probeIdx);
                        btnMinusY[i].setVisible(i == probeIdx);
                        btnMinusX[i].setVisible(i == probeIdx);
                        btnZ[i].setVisible(i == probeIdx);
                    }
                }
            );

            if (Main.compactUI())
            {
                p002.add(UWKit.newPicture("set-xy-compact.png"), "cell 2 1 1 3");
            } else
            {
                p002.add(UWKit.newPicture("set-xy.png"), "cell 2 1 1 3");
            }

            if (Main.compactUI())
            {
                for (int i=0; i < textCoordinate.length; i++)
                {
                    // The fields are laid out as two columns. With six fields, i = 0..5 gives
                    // j = 0,3,1,4,2,5, so each row pairs axis j with axis j+half the field count.
                    int j = (i % 2 == 0 ? i / 2 : i / 2 + textCoordinate.length / 2);
                    p003.add(UWKit.newLabel(Interpreter.getAxisLetter(j)+":"));
                    p003.add(textCoordinate[j], (i % 2 == 1 ? "wrap" : ""));
                }
            }
            else
            {
                for (int i=0; i < textCoordinate.length; i++)
                {
                    p003.add(UWKit.newLabel(Interpreter.getAxisLetter(i)+":"));
                    p003.add(textCoordinate[i], "wrap");
                }
            }

        p006.add(p004,"cell 1 0,span 2");
            if (Main.compactUI())
            {
                p006.add(UWKit.newPicture("set-z-compact.png"), "cell 1 1");
            } else
            {
                p006.add(UWKit.newPicture("set-z.png"), "cell 1 1");
            }

        panel.add(p000,"cell 1 1,span 2");
        panel.add(UWKit.newCheckBox(machState.getVariable(MachParam.USE_PROBE_TO_TOUCH),"Use PROBE to Touch"),"cell 3 1");
        panel.add(p008,"cell 4 1,center,gap left 20");
        panel.add(p001,"cell 1 2,top");

        panel.add(p003,"cell 2 2,growy");
        panel.add(p002,"cell 3 2,growy,span 3,hidemode 3");
        panel.add(p006,"cell 6 2,growy");
        panel.add(labelXY0,"cell 5 1,right,bottom");
        panel.add(labelZ0,"cell 6 1,right,bottom");

        machState.getVariable(MachParam.PARAM_5220_WORK_OFFSET_NO).addObserver(new VariableObserver()
        {
            @Override
            public void valueChanged(Variable var)
            {
                int workOffsetIndex = ((NumericVariable)var).intValue();
                // Offsets below 6 map upward from G54, so 1 gives "(G54)" and 3 gives "(G56)".
                // Offset 6 and above use the G59 P form, so 7 gives "(G59P7)".
                String arg = "(" + (workOffsetIndex >= 6 ?
                                            "G59P" + workOffsetIndex :
                                            "G" + (54+workOffsetIndex-1)) +")";
                textOffsetName.setValue(arg);
            }
        });

        // Both variants are wired identically apart from usingPROBE. Each action does nothing
        // unless main.checkConnected() returns true.
        for (int i=0; i < 2; i++)
        {
            final boolean usingPROBE = (i == 1);
            // Touching -X moves in the positive direction, and the reference point lies half the
            // probe diameter back from the touched edge. With a diameter of 6 the distance passed
            // is -3. The +X button mirrors this with direction -1 and +3.
            btnMinusX[i].addActionListener(()->{
                if (main.checkConnected())
                    setWorkOffset(usingPROBE, main, 0, 1, -0.5 * machState.getParamDouble(MachParam.PROBE_DIAMETER));
            });
            btnPlusX[i].addActionListener(()->{
                if (main.checkConnected())
                    setWorkOffset(usingPROBE, main, 0, -1, 0.5 * machState.getParamDouble(MachParam.PROBE_DIAMETER));
            });
            btnMinusY[i].addActionListener(()->{
                if (main.checkConnected())
                    setWorkOffset(usingPROBE, main, 1, 1, -0.5 * machState.getParamDouble(MachParam.PROBE_DIAMETER));
            });
            btnPlusY[i].addActionListener(()->{
                if (main.checkConnected())
                    setWorkOffset(usingPROBE, main, 1, -1, 0.5 * machState.getParamDouble(MachParam.PROBE_DIAMETER));
            });
            // Z is always approached with direction -1, and its distance is the gage height rather
            // than a probe radius.
            btnZ[i].addActionListener(()->{
                if (main.checkConnected())
                    setWorkOffset(usingPROBE, main, 2, -1, machState.getParamDouble(MachParam.Z_GAGE_HEIGHT));
            });
        }

        return panel;
    }

    // probes towards the touch point, backs off again and then shifts the active work offset
    public static void runWorkOffsetProbeScript(Main main, int axis, int direction, double distToTouch)
    {
        // The script's G91 switches to incremental mode. The current mode flag is saved here and
        // written back in the completion callback, whether or not the script failed.
        boolean usingPROBE = main.m_MachController.getMachState().getParamBoolean(MachParam.INCREMENTAL_XYZ_MODE);

        final int kFeedrate = 60;
        final int kProbeDist = 10;
        // For axis 0 and direction -1 this gives "G91 F60 G31 X-10": a probing move of up to 10
        // units toward the touch point at feed 60. The second line is a rapid move of 10 units the
        // opposite way to back off.
        String script = "G91 F"+kFeedrate+" G31 "+Interpreter.getAxisLetter(axis)+(direction < 0 ? "-" : "")+kProbeDist;
        script += " \nG0 "+Interpreter.getAxisLetter(axis)+(direction > 0 ? "-" : "")+kProbeDist;

        Main.m_MainWindow.execute(script,(err)->{
           main.m_MachController.getMachState().setParam(MachParam.INCREMENTAL_XYZ_MODE, usingPROBE);
            if (err == null)
            {
                // State is synced with the motor positions first, so the values read below reflect
                // where the script ended.
                main.m_MachController.syncMachStateWithMotorPositions();
                MachState machState = main.m_MachController.getMachState();
                // The probed axis value stored at PARAM_2000_G31_PROBE+axis, minus distToTouch, is
                // added to the active offset's entry for that axis. For example, a probe value of
                // 12.0 with distToTouch -3 adds 15.0.
                double diff = machState.getParamDouble(MachParam.PARAM_2000_G31_PROBE+axis) - distToTouch;
                int offsetBaseIdx = MachState.getWorkOffsetBaseIndex(machState.getParamInt(MachParam.PARAM_5220_WORK_OFFSET_NO));
                machState.setParam(offsetBaseIdx+axis,
                        main.m_MachController.getMachState().getParamDouble(offsetBaseIdx+axis)+diff);
            }
        });
    }

    /**
     * Manual touching syncs the state with the motor positions, then lets MachState derive the
     * offset from the current local position and distToTouch. Probe touching leaves every change
     * to the script callback, so it returns before the offset has moved.
     */
    public static void setWorkOffset(boolean usingProbe, Main main, int axis, int direction, double distToTouch)
    {
        if (usingProbe)
        {
            runWorkOffsetProbeScript(main,  axis, direction, distToTouch);
        } else
        {
            main.m_MachController.syncMachStateWithMotorPositions();
            main.m_MachController.getMachState().setWorkOffsetFromLocal(axis, distToTouch);
        }
    }
}
