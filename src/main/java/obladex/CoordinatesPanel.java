/*
 * Builds the Coordinates panel: five titled groups of text fields and check boxes bound to
 * MachState variables for G52/G92 offsets, G51 scales, G68 rotation, G16 polar mode, and radius
 * and length compensation. Edits go straight to the bound variables, except the tool length field,
 * whose value is computed from the state and refreshed by observers on the unit size, the length
 * compensation and each tool's length offset. Two buttons reset all six offsets to 0 and all six
 * scales to 1. Main.compactUI() selects a denser grid, where offsets and scales show two axes per
 * row and the polar and compensation groups share one column.
 */
package obladex;

import com.obladex.uwk.Observable;
import com.obladex.uwk.Observer;
import com.obladex.uwk.SimpleVariable;
import com.obladex.uwk.UWKit;
import com.obladex.uwk.Variable;
import com.obladex.uwk.widgets.ActionListener;
import com.obladex.uwk.widgets.Button;
import com.obladex.uwk.widgets.Layout;

import obladex.gcode.MachParam;
import obladex.gcode.MachState;

public class CoordinatesPanel {

    public static Layout newOffsetsPanel(final Main main, final MachState state)
    {
        Layout lo = UWKit.newTitledLayout("Coordinates");
        Layout lo1 = UWKit.newTitledLayout("Offset (G52/G92)", "insets 2 2 0 2");
        Layout lo2 = UWKit.newTitledLayout("Scale (G51)", "insets 2 2 0 2");
        Layout lo3 = UWKit.newTitledLayout("Rotation (G68)", "insets 2 2 0 2");
        Layout lo4 = UWKit.newTitledLayout("Polar Mode (G16)", "insets 2 2 0 2");
        Layout lo5 = UWKit.newTitledLayout("Compensation", "insets 2 2 0 2");
        lo.add(lo1, "cell 0 0,spany 2,top");
        lo.add(lo2, "cell 1 0,spany 2,top");
        lo.add(lo3, "cell 2 0,spany 2,top");
        // In compact mode polar mode and compensation stack in column 3, one row each; otherwise
        // polar mode spans both rows and compensation moves to column 4.
        if (Main.compactUI())
        {
            lo.add(lo4, "cell 3 0,spany 1,top");
            lo.add(lo5, "cell 3 1,spany 1,top");
        }
        else
        {
            lo.add(lo4, "cell 3 0,spany 2,top");
            lo.add(lo5, "cell 4 0,spany 1,top");
        }

        Variable droFormatVariable = state.getDroFormatVariable();

        // Six axes, indexed 0 to 5; each offset and scale field is addressed as its base parameter
        // plus the axis index.
        for (int i = 0; i < 6; ++i)
        {
            if (Main.compactUI())
            {
                // Two columns: even rows take axes 0..2, odd rows axes 3..5
                int axis = i % 2 == 0 ? i / 2 : i / 2 + 3;

                // Example: i = 0..5 gives axes 0, 3, 1, 4, 2, 5, so the rows hold axes 0 and 3, 1
                // and 4, then 2 and 5, with a wrap after each odd i.
                String axisName = main.m_Interpreter.getAxisLetter(axis);

                lo1.add(UWKit.newLabel(axisName + ":"));
                // Offsets and the other distance fields below use getScaledVariable, while the
                // scale factors use getVariable directly.
                lo1.add(UWKit.newTextField(state.getScaledVariable(MachParam.PARAM_5211_G92_OFFSET + axis), 16, 7, droFormatVariable, null), (i % 2 == 1 ? "wrap," : "") + "growx");
                lo2.add(UWKit.newLabel(axisName + ":"));
                lo2.add(UWKit.newTextField(state.getVariable(MachParam.PARAM_5191_SCALE + axis), 16, 7, droFormatVariable, null), (i % 2 == 1 ? "wrap," : "") + "growx");
            }
            else
            {
                String axisName = main.m_Interpreter.getAxisLetter(i);
                lo1.add(UWKit.newLabel(axisName + ":"));
                lo1.add(UWKit.newTextField(state.getScaledVariable(MachParam.PARAM_5211_G92_OFFSET + i), 16, 7, droFormatVariable, null), "wrap,growx");
                lo2.add(UWKit.newLabel(axisName + ":"));
                lo2.add(UWKit.newTextField(state.getVariable(MachParam.PARAM_5191_SCALE + i), 16, 7, droFormatVariable, null), "wrap,growx");
            }
        }

        // Rotation

        lo3.add(UWKit.newCheckBox(state.getVariable(MachParam.ROTATION_ON), "Rotation ON", true, false),
                "span 2, wrap");

        lo3.add(UWKit.newLabel("Angle:"), "align right");
        // The factor 1/180·π equals π/180, about 0.01745, so dividing by it turns a radian value
        // into degrees: π/2 shows as 90.
        lo3.add(UWKit.newTextField(UWKit.divide(state.getNumericVariable(MachParam.ROT_ANGLE), 1 / 180.0 * Math.PI), 16, 7, droFormatVariable, null), "wrap");

        lo3.add(UWKit.newLabel("Center X:"), "align right");
        lo3.add(UWKit.newTextField(state.getScaledVariable(MachParam.ROT_CENTER_X), 16, 7, droFormatVariable, null), "wrap");

        lo3.add(UWKit.newLabel("Center Y:"), "align right");
        lo3.add(UWKit.newTextField(state.getScaledVariable(MachParam.ROT_CENTER_Y), 16, 7, droFormatVariable, null), "wrap");

        // Polar Mode

        lo4.add(UWKit.newCheckBox(state.getVariable(MachParam.POLAR_MODE_ON), "Polar mode ON", true, false),
                "span 2,wrap");

        lo4.add(UWKit.newLabel("Origin X:"), "align right");
        lo4.add(UWKit.newTextField(state.getScaledVariable(MachParam.POLAR_ORIGIN_X), 16, 7, droFormatVariable, null), "wrap");

        lo4.add(UWKit.newLabel("Origin Y:"), "align right");
        lo4.add(UWKit.newTextField(state.getScaledVariable(MachParam.POLAR_ORIGIN_Y), 16, 7, droFormatVariable, null), "wrap");

        // Compensation

        lo5.add(UWKit.newLabel("Radius:"), "align right");
        lo5.add(UWKit.newTextField(state.getScaledVariable(MachParam.RADIUS_COMPENSATION), 16, 7, droFormatVariable, null), "wrap");

        // The length field shows a derived value, length compensation divided by the UNIT_SIZE
        // parameter, e.g. 25.4 / 25.4 = 1.0; the initial "0.0" is never returned because getValue
        // is overridden.
        SimpleVariable lengthVariable =
                new SimpleVariable("0.0")
                {
                    @Override
                    public synchronized Object getValue()
                    {
                        return state.getLengthCompensation() / state.getParamDouble(MachParam.UNIT_SIZE);
                    }

                    @Override
                    public synchronized void setValue(Object val)
                    {
                        // Throwing rejects every edit typed into the length field, so its value
                        // changes only when the state changes.
                        throw new IllegalArgumentException("Tool length compensation can only be set with G43 code.");
                    }
                };

        // Refresh the displayed length whenever one of its inputs changes
        state.getVariable(MachParam.UNIT_SIZE).addObserver(new Observer()
        {
            @Override
            public void valueChanged(Observable variable)
            {
                // The variable stores nothing of its own, so it must be told to fire a change
                // event for its field to re-read getValue.
                lengthVariable.fireChangeEvent();
            }
        });

        state.getVariable(MachParam.LENGTH_COMPENSATION).addObserver(new Observer()
        {
            @Override
            public void valueChanged(Observable variable)
            {
                lengthVariable.fireChangeEvent();
            }
        });

        // Also observe the indexed entries 0..253 of variable 1073741825
        for (int fi = 1; fi < 255; ++fi)
        {
            // Index fi - 1 runs from 0 to 253, which is why the loop starts at 1 and stops
            // before 255.
            state.getVariable(MachParam.TOOL_CONFIG_LENGTH_OFFSET, fi - 1).addObserver(new Observer()
            {
                // One observer per tool slot, so a change to any tool's length offset refreshes
                // the field.
                @Override
                public void valueChanged(Observable variable)
                {
                    lengthVariable.fireChangeEvent();
                }
            });
        }

        lo5.add(UWKit.newLabel("Length:"), "align right");
        lo5.add(UWKit.newTextField(lengthVariable, 16, 7, droFormatVariable, null), "wrap");

        // Third Row
        lo1.add(UWKit.newLabel(""));
        // The empty label fills the label column so each Clear button lines up under the text
        // fields.
        Button offsetButton = UWKit.newButton("Clear (G92.1)");
        lo1.add(offsetButton, "wrap,growx");

        lo2.add(UWKit.newLabel(""));
        Button scaleButton = UWKit.newButton("Clear (G50)");
        lo2.add(scaleButton, "wrap,growx");

        // G92.1
        offsetButton.addActionListener(
                new ActionListener()
                {
                    @Override
                    public void onAction()
                    {
                        // Resets the same six parameters the offset fields show, axis 0 to 5.
                        for (int i = 0; i < 6; ++i)
                        {
                            state.getVariable(MachParam.PARAM_5211_G92_OFFSET + i).setValue(0.0);
                        }
                    }
                });

        // G50
        scaleButton.addActionListener(
                new ActionListener()
                {
                    @Override
                    public void onAction()
                    {
                        // If scale is cleared, we also need to set the scale ON flag to false
                        state.getVariable(MachParam.AXIS_SCALING_ON).setValue(false);

                        for (int i = 0; i < 6; ++i)
                        {
                            // 1.0 is the neutral scale factor, so afterwards every axis is
                            // unscaled.
                            state.getVariable(MachParam.PARAM_5191_SCALE + i).setValue(1.0);
                        }
                    }
                });

        return lo;
    }
}
