/*
 * Builds the tool setup panel and connects its widgets to machine-state variables. These cover the
 * current tool, diameter, length, gage height, and radius and length compensation. Observers on
 * those variables keep the toggle buttons, the tool label and the touch-button visibility in step
 * with the state. Button handlers write the state back. Tool length is set from a Z position taken
 * either at the current position or from an auto tool setter probing script. The diameter and
 * length tables for tools 1..255 can be saved to and loaded from a separator-delimited text file.
 * The file holds values divided by the UNIT_SIZE parameter.
 */
package obladex;

import com.obladex.uwk.Observable;
import com.obladex.uwk.Observer;
import com.obladex.uwk.SimpleVariable;
import com.obladex.uwk.UWKit;
import com.obladex.uwk.Variable;
import com.obladex.uwk.VariableObserver;
import com.obladex.uwk.widgets.ActionListener;
import com.obladex.uwk.widgets.Button;
import com.obladex.uwk.widgets.FileDialogCallback;
import com.obladex.uwk.widgets.Label;
import com.obladex.uwk.widgets.Layout;
import com.obladex.uwk.widgets.TextField;
import com.obladex.uwk.widgets.ToggleButton;

import obladex.gcode.MachParam;
import obladex.gcode.MachState;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.LinkedHashMap;
import java.util.Locale;

public class ToolSetupPanel {
  public static Layout newToolOffsetPanel(Main main, MachState machState) {
    Variable droFormatVariable = machState.getDroFormatVariable();
    Layout toolPropPanel = UWKit.newTitledLayout("Tool Setup", "flowy");
    Layout flowxPanel = UWKit.newLayout("flowx");
    Layout tableLayout = UWKit.newLayout(true);
    Layout heigthLayout = UWKit.newLayout();
    Button manualTouchBtn = UWKit.newButton("Touch");
    Button autoTouchBtn = UWKit.newButton("button_green", "Touch");
    // when the current tool changes, enable length compensation for the new tool
    machState.getVariable(MachParam.CURRENT_TOOL).addObserver(new Observer() {
      // Starts null, so the first notification only records the tool. Compensation is set only on
      // later notifications whose tool number differs from the one recorded before.
      Integer oldToolNumber = null;
      
      @Override
      public void valueChanged(Observable v) {
        Integer toolNumber = machState.getParamInt(MachParam.CURRENT_TOOL);
        boolean switchedTool = oldToolNumber != null && !oldToolNumber.equals(toolNumber); 
        oldToolNumber = toolNumber;
        if (switchedTool) {
          machState.setParam(MachParam.LENGTH_COMPENSATION, toolNumber);        
        }
      }
    });

    // Five quick-select buttons share the CURRENT_TOOL variable. Button at index i-1 carries value
    // i, so selecting it sets the current tool to i, and the selected button follows that
    // variable.
    ToggleButton[] toolSelectBtns = new ToggleButton[5]; 
    for (int i = 1; i <= toolSelectBtns.length; ++i) {
      toolSelectBtns[i-1] = UWKit.newToggleButton(machState.getVariable(MachParam.CURRENT_TOOL),
                                                  i + " (T" + i + ")", i);
    }
    Layout currToolLayout = UWKit.newLayout(true, "flowy");
    Label l = UWKit.newLabel("Current Tool:");
    // The compact UI uses a narrower tool number field, 20 instead of 24.
    int toolNbrFieldWidth = Main.compactUI() ? 20 : 24;
    TextField toolNumberField = UWKit.newTextField(machState.getVariable(MachParam.CURRENT_TOOL), toolNbrFieldWidth, 3, new DecimalFormat("0"), null);
    SimpleVariable toolHeightText = new SimpleVariable("");
    Label toolHeightLabel = UWKit.newLabel(toolHeightText);
    Layout tbLayout = UWKit.newLayout("flowy,fillx");
    for (int i = 0; i < toolSelectBtns.length; ++i) {
      tbLayout.add(toolSelectBtns[i], "growx");
    }
    Button tSaveButton = UWKit.newButton("Save\u2026");
    Button tLoadButton = UWKit.newButton("Load\u2026");

    Layout tsbLayout = UWKit.newLayout("flowy");
    tsbLayout.add(tSaveButton, "growx");
    tsbLayout.add(tLoadButton, "growx");

    Layout tBtnLayout = UWKit.newLayout("flowy");
    tBtnLayout.add(tbLayout, "growx,gap push");
    // The save and load buttons are only added off Android. The handlers wired to them at the end
    // of the method still exist there.
    if (!Main.isAndroid()) {
      tBtnLayout.add(tsbLayout, "growx");
    }
    
    // tool diameter and length
    tableLayout.add(UWKit.newLabel("Diameter:"));
    // The shown value is the current tool diameter divided by UNIT_SIZE. For example, a stored
    // 6.35 with UNIT_SIZE 25.4 displays as 0.25. Length below uses the same scaling.
    tableLayout.add(UWKit.newTextField(UWKit.divide(machState.getCurrentToolDiameterVariable(), machState.getVariable(MachParam.UNIT_SIZE)), 16, 7, droFormatVariable, null));
    tableLayout.add(UWKit.newLabel(machState.getLengthUnit()), "wrap");

    tableLayout.add(UWKit.newLabel("Length:"));
    tableLayout.add(UWKit.newTextField(UWKit.divide(machState.getCurrentToolLengthVariable(), machState.getVariable(MachParam.UNIT_SIZE)), 16, 7, droFormatVariable, null));
    tableLayout.add(UWKit.newLabel(machState.getLengthUnit()), "wrap");
    
    // Gage height and touch buttons etc.
    heigthLayout.add(UWKit.newLabel("Gage Height:"));
    heigthLayout.add(UWKit.newTextField(machState.getScaledVariable(MachParam.TOOL_GAGE_HEIGHT), 16, 7, droFormatVariable, null));
    heigthLayout.add(UWKit.newLabel(machState.getLengthUnit()), "wrap");

    currToolLayout.add(heigthLayout, "cell 1 0");
    if (Main.compactUI()) {
      currToolLayout.add(UWKit.newPicture("set-height-compact.png"), "cell 2 0");
    } else {
      currToolLayout.add(UWKit.newPicture("set-height.png"), "cell 2 0");
    }

    // Swaps which touch button is visible. A true USE_AUTO_TOOL_SETTER_TO_TOUCH shows the green
    // auto button and hides the manual one; anything else does the reverse.
    machState.getVariable(MachParam.USE_AUTO_TOOL_SETTER_TO_TOUCH).addObserver((v) -> {
      boolean useAtc = ((SimpleVariable)v).getValue() == Boolean.TRUE;
      manualTouchBtn.setVisible(!useAtc);
      autoTouchBtn.setVisible(useAtc);
    });

    // Both touch buttons sit in the same cell. hidemode 3 makes the hidden one take no space, so
    // only the visible one is laid out there.
    currToolLayout.add(manualTouchBtn, "cell 3 0,center,hidemode 3");
    currToolLayout.add(autoTouchBtn, "cell 3 0,center,hidemode 3");
    
    flowxPanel.add(l);
    flowxPanel.add(toolNumberField);
    flowxPanel.add(toolHeightLabel);
    toolPropPanel.add(flowxPanel, "cell 1 1,span 2");
    toolPropPanel.add(UWKit.newCheckBox(machState.getVariable(MachParam.USE_AUTO_TOOL_SETTER_TO_TOUCH), "Use AUTO TOOL SETTER to Touch"), "cell 3 1,span 1");
    toolPropPanel.add(UWKit.newLabel("Set Tool Length"), "cell 6 1,right,bottom");
    toolPropPanel.add(tBtnLayout, "cell 1 2,top");
    toolPropPanel.add(tableLayout, "cell 2 2,growy, spany 2");
    toolPropPanel.add(currToolLayout, "cell 3 2,spanx 4,growy, spany 2");
    
    SimpleVariable rcomp = new SimpleVariable(0); // -1 left, 1 right, 0 off
    // Reduces RADIUS_COMPENSATION to its sign so the three toggle buttons can bind to rcomp. For
    // example, -3.0 maps to -1 and selects the Left button, and 0.0 maps to 0 and selects Off.
    machState.getVariable(MachParam.RADIUS_COMPENSATION).addObserver(new Observer() {
      @Override
      public void valueChanged(Observable v) {
          double d = machState.getParamDouble(MachParam.RADIUS_COMPENSATION);
          if (d < 0.0) rcomp.setValue(-1);
          else if (d > 0.0) rcomp.setValue(1);
          else rcomp.setValue(0);
      }
    });
    ToggleButton rcompOffBtn = UWKit.newToggleButton(rcomp, "Off (G40)", 0);
    ToggleButton rcompLeftBtn = UWKit.newToggleButton(rcomp, "Left (G41)", -1);
    ToggleButton rcompRightBtn = UWKit.newToggleButton(rcomp, "Right (G42)", 1);
    Layout rcompLayout = UWKit.newTitledLayout("Radius comp.", "flowy,fillx");
    rcompLayout.add(rcompOffBtn, "growx");
    rcompLayout.add(rcompLeftBtn, "growx");
    rcompLayout.add(rcompRightBtn, "growx");

    Layout lcompLayout = UWKit.newTitledLayout("Length offset", "flowy,fillx");
    SimpleVariable lcomp = new SimpleVariable(0);
    // Any nonzero LENGTH_COMPENSATION selects On, whatever tool number it holds. Zero selects Off.
    machState.getVariable(MachParam.LENGTH_COMPENSATION).addObserver(new Observer() {
      @Override
      public void valueChanged(Observable v) {
        if (machState.getParamInt(MachParam.LENGTH_COMPENSATION) != 0) {
          lcomp.setValue(1);
        } else {
          lcomp.setValue(0);
        }
      }
    });
    ToggleButton lcompOnBtn = UWKit.newToggleButton(lcomp, "On (G43)", 1);
    ToggleButton lcompOffBtn = UWKit.newToggleButton(lcomp, "Off (G49)", 0);
    lcompLayout.add(lcompOffBtn, "growx");
    lcompLayout.add(lcompOnBtn, "growx");
    
    toolPropPanel.add(rcompLayout, "cell 7 2,growx,top");
    toolPropPanel.add(lcompLayout, "cell 8 2,growx,top");
    rcompOffBtn.addActionListener(new ActionListener() {
      @Override
      public void onAction() {
        machState.setParam(MachParam.RADIUS_COMPENSATION, 0.0);
      }
    });
    rcompLeftBtn.addActionListener(new ActionListener() {
      @Override
      public void onAction() {
        // The plane is checked before the tool range. Outside the XY plane the handler only beeps
        // and leaves compensation unchanged.
        if (machState.getParamInt(MachParam.ACTIVE_PLANE) != MachParam.G17_XYPlane) {
          Main.m_MainWindow.setButtonErrorAndBeep("radius compensation only allowed when active plane is XY");
          return;
        }
        int tool = machState.getParamInt(MachParam.CURRENT_TOOL);
        // Tool numbers outside 1..255 throw instead of indexing the per-tool diameter table out of
        // range.
        if (tool < 1 || tool > 255) {
          throw new IllegalArgumentException("Current tool value " + tool + " is out of range 1..255");
        }
        // Left stores the negated half diameter of the current tool. For example, tool 3 reads
        // diameter index 2; a diameter of 6.0 gives RADIUS_COMPENSATION -3.0, which the rcomp
        // observer shows as Left.
        machState.setParam(MachParam.RADIUS_COMPENSATION, -machState.getParamDouble(MachParam.TOOL_CONFIG_DIAMETER_OFFSET, tool-1) / 2.0);
      }
    });
    rcompRightBtn.addActionListener(new ActionListener() {
      @Override
      public void onAction() {
        if (machState.getParamInt(MachParam.ACTIVE_PLANE) != MachParam.G17_XYPlane) {
          Main.m_MainWindow.setButtonErrorAndBeep("radius compensation only allowed when active plane is XY");
          return;
        }
        int tool = machState.getParamInt(MachParam.CURRENT_TOOL);
        if (tool < 1 || tool > 255) {
          throw new IllegalArgumentException("Current tool value " + tool + " is out of range 1..255");
        }
        // Right stores the positive half diameter, so the same 6.0 diameter gives 3.0. The sign is
        // what distinguishes left from right.
        machState.setParam(MachParam.RADIUS_COMPENSATION, machState.getParamDouble(MachParam.TOOL_CONFIG_DIAMETER_OFFSET, tool-1) / 2.0);
      }
    });
    
    lcompOnBtn.addActionListener(new ActionListener() {
      @Override
      public void onAction() {
        int tool = machState.getParamInt(MachParam.CURRENT_TOOL);
        if (tool < 1 || tool > 255) {
          throw new IllegalArgumentException("Current tool value " + tool + " is out of range 1..255");
        }
        double len = machState.getParamDouble(MachParam.TOOL_CONFIG_LENGTH_OFFSET, tool-1);
        // LENGTH_COMPENSATION is set to the tool number itself, not to a length. A nonzero value
        // then shows as On through the lcomp observer.
        machState.setParam(MachParam.LENGTH_COMPENSATION, tool);        
      }
    });
    lcompOffBtn.addActionListener(new ActionListener() {
      @Override
      public void onAction() {
        // Zero means off for LENGTH_COMPENSATION, matching the check in the lcomp observer.
        machState.setParam(MachParam.LENGTH_COMPENSATION, 0);
      }
    });
    
    // Builds the label text from the current tool only. For example, tool 4 gives "(T4 G43 H4)".
    // It is also registered on LENGTH_COMPENSATION, so the text is refreshed when either variable
    // changes.
    VariableObserver toolHeightObserver = new VariableObserver() {
      @Override
      public void valueChanged(Variable v) {
        int tool = machState.getParamInt(MachParam.CURRENT_TOOL);
        String text = "(T" + tool + " G43 H" + tool + ")";
        toolHeightText.setValue(text);
      }
    };
    machState.getVariable(MachParam.CURRENT_TOOL).addObserver(toolHeightObserver);
    machState.getVariable(MachParam.LENGTH_COMPENSATION).addObserver(toolHeightObserver);

    manualTouchBtn.addActionListener(() -> {
      if (main.checkConnected()) {
        // The machine state is synced with the motor positions first, so the local Z position
        // (axis index 2) read next reflects where the machine actually is.
        main.m_MachController.syncMachStateWithMotorPositions();
        setToolHeightFromPosition(machState.getLocalPos(2), main);
      }
    });
    autoTouchBtn.addActionListener(() -> {
      if (main.checkConnected()) {
        runAutoToolSetterScript(main);
      }
    });
    tLoadButton.addActionListener(() -> loadToolSetupFromFile(main));
    tSaveButton.addActionListener(() -> saveToolSetupToFile(main));
    return toolPropPanel;
  }

  /**
   * Ties the number format to the column separator. A comma separator uses US symbols with a dot
   * decimal point, so decimals never contain the separator. A semicolon separator uses French
   * symbols with a comma decimal point. Any other separator throws.
   */
  static DecimalFormat getDecimalFormat(final String list_item_separator, final String format_string) {
    if (",".equals(list_item_separator)) {
      return new DecimalFormat(format_string, new DecimalFormatSymbols(Locale.US));
    }
    if (";".equals(list_item_separator)) {
      return new DecimalFormat(format_string, new DecimalFormatSymbols(Locale.FRENCH));
    }
    throw new IllegalArgumentException("BUG: bad CSV_LIST_ITEM_SEPARATOR " + list_item_separator);
  }

  static void loadToolSetupFromFile(Main main) {
    final String startDir = main.m_MachController.getMachState().getParamString(MachParam.FILEDIALOG_START_DIRECTORY);
    UWKit.showFileDialog(startDir, false, new FileDialogCallback() {
      @Override
      public void onFileSelected(String path) {
        if (path != null) {
          // Declared outside the try so the error message can report the line reached. Comment
          // lines are counted too, so the number matches the file's physical lines.
          int lineNr = 0;
          try (final BufferedReader reader=new BufferedReader(new FileReader(path))) {
            MachState state = main.m_MachController.getMachState();
            // The start directory parameter is written back with the same value it was read with
            // before the dialog opened.
            state.setParam(MachParam.FILEDIALOG_START_DIRECTORY, startDir);
            final String csv_number_format = state.getParamString(MachParam.CSV_NUMBER_FORMAT);
            final String csv_list_item_separator = state.getParamString(MachParam.CSV_LIST_ITEM_SEPARATOR);
            final DecimalFormat decfmt = getDecimalFormat(csv_list_item_separator, csv_number_format);
            double scaleLen = state.getParamDouble(MachParam.UNIT_SIZE);
        	  String line;
        	  // Parsed values are collected here and applied only after the whole file has parsed.
        	  // A bad line leaves every tool unchanged. A tool number that appears twice keeps its
        	  // last values.
        	  LinkedHashMap<Integer, Double> diaMap = new LinkedHashMap<>();
        	  LinkedHashMap<Integer, Double> lenMap = new LinkedHashMap<>();
        	  while (null != (line = reader.readLine()))
        	  {
        	    lineNr++;
              if (line.startsWith("#")) continue;
              // The separator is used as a regular expression by split. A line with no separator
              // gives a single item and is rejected as an error.
              String[] itemArr = line.split(csv_list_item_separator);
        	    if (!(itemArr.length >= 2)) 
        	      throw new IllegalArgumentException("no list separator found (\"" + csv_list_item_separator + "\")");
        	    int tnbr;
        	    try
        	    {
        	      // All whitespace is stripped before parsing, so " 12 " reads as tool 12.
        	      itemArr[0] = itemArr[0].replaceAll("\\s", "");
        		    tnbr = Integer.parseInt(itemArr[0]);
        	    } catch (NumberFormatException e) {
        		    throw new IllegalArgumentException("badly formated tool number");
        	    }
        	    if (tnbr < 1 || tnbr > 255) throw new IllegalArgumentException("illegal tool number (" + tnbr +")");
        	    double tdia=0.0, tlen=0.0;
        	    try
        	    {
        	      itemArr[1] = itemArr[1].replaceAll("\\s", "");
        		    tdia = decfmt.parse(itemArr[1]).doubleValue();
        	    } catch (NumberFormatException e) {
        		    throw new IllegalArgumentException("badly formated diameter value");
        	    }
        	    // The length column is optional. Without it, tlen stays 0.0 and that 0.0 is stored
        	    // as the tool's length.
        	    if (itemArr.length > 2) {
          	    try
          	    {
          	      itemArr[2] = itemArr[2].replaceAll("\\s", "");
          		    tlen = decfmt.parse(itemArr[2]).doubleValue();
          	    } catch (NumberFormatException e) {
          		    throw new IllegalArgumentException("badly formated length value");
          	    }
        	    }
              if (tdia < 0.0) throw new IllegalArgumentException("diameter value negative");
              if (tlen < 0.0) throw new IllegalArgumentException("length value negative");
              diaMap.put(tnbr, tdia);
              lenMap.put(tnbr, tlen);
        	  }  
            // Tool numbers map to zero-based table indexes, and file values are multiplied by
            // UNIT_SIZE. For example, tool 5 with diameter 0.25 and UNIT_SIZE 25.4 sets index 4 to
            // 6.35.
            for (Integer tnbr : diaMap.keySet()) {
              state.getVariable(MachParam.TOOL_CONFIG_DIAMETER_OFFSET, tnbr-1).setValue(diaMap.get(tnbr) * scaleLen);
            }
            for (Integer tnbr : lenMap.keySet()) {
              state.getVariable(MachParam.TOOL_CONFIG_LENGTH_OFFSET, tnbr-1).setValue(lenMap.get(tnbr) * scaleLen);
            }
        	  // The success message also goes through setButtonErrorAndBeep.
        	  Main.m_MainWindow.setButtonErrorAndBeep("Tool data loaded succesfully from: '" + path + "'");
          } catch (IllegalArgumentException iae) {
        	  Main.m_MainWindow.setButtonErrorAndBeep("Error loading tool data from file '" + path+ "' on line " + lineNr + " : " + iae.getMessage());
          } catch (FileNotFoundException fnf) {
            Main.m_MainWindow.setButtonErrorAndBeep("Opening file '" + path + "' failed because it could not be found ");
          } catch (Exception ex) {
            ex.printStackTrace();
            Main.m_MainWindow.setButtonErrorAndBeep("Opening file failed with exception " + ex);
          }
        }
      }
    });
  }

  static void saveToolSetupToFile(Main main) {
    final String startDir = main.m_MachController.getMachState().getParamString(MachParam.FILEDIALOG_START_DIRECTORY);
    UWKit.showFileDialog(startDir, true, new FileDialogCallback() {
      @Override
      public void onFileSelected(String path) {
        if (path != null) { 
          String filext = main.m_MachController.getMachState().getParamString(MachParam.EXPORT_FORMAT);
          // The export extension is appended only when the chosen path does not exist, does not
          // already end with it, and no file named path plus extension exists. For example,
          // "tools" with ".csv" becomes "tools.csv" when neither file exists.
          if (!(new File(path).exists()) && !path.endsWith(filext) && !(new File(path + filext).exists())) {
            path = path + filext;
          }
          try (final BufferedWriter writer=new BufferedWriter(new FileWriter(path))) {
              MachState state = main.m_MachController.getMachState();
              state.setParam(MachParam.FILEDIALOG_START_DIRECTORY, startDir);
              final String columnSep = state.getParamString(MachParam.CSV_LIST_ITEM_SEPARATOR);
              // Can throw IllegalArgumentException for an unknown separator. That is caught below
              // and reported as an opening failure.
              final DecimalFormat decfmt = getDecimalFormat(columnSep, state.getParamString(MachParam.CSV_NUMBER_FORMAT));
              double scaleLen = state.getParamDouble(MachParam.UNIT_SIZE);
              // The header begins with '#', so loading this file skips it as a comment line.
              writer.write(String.format("#tool%s diameter%s length", columnSep, columnSep));
              writer.newLine();
              // Every tool from 1 to 255 is written, including unused ones, as "n, dia, len" with
              // the separator followed by a space. Values are divided by UNIT_SIZE, the inverse of
              // loading: a stored 6.35 with UNIT_SIZE 25.4 is written as 0.25.
              for (int i=1;i<=255;++i) {
                double diaValue = state.getParamDouble(MachParam.TOOL_CONFIG_DIAMETER_OFFSET, i - 1);
                double lenValue = state.getParamDouble(MachParam.TOOL_CONFIG_LENGTH_OFFSET, i - 1);
                writer.write(Integer.toString(i)); writer.write(columnSep); writer.write(" ");
                writer.write(decfmt.format(diaValue/scaleLen)); writer.write(columnSep); writer.write(" ");
                writer.write(decfmt.format(lenValue/scaleLen));
                writer.newLine();
              }
              Main.m_MainWindow.setButtonErrorAndBeep("Tool data saved succesfully to: '" + path + "'");
          } catch (FileNotFoundException fnf) {
            Main.m_MainWindow.setButtonErrorAndBeep("Opening file '" + path+ "' failed because it could not be found ");
          } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
            Main.m_MainWindow.setButtonErrorAndBeep("Opening file failed,  " + iae.getMessage());
          } catch (Exception ex) {
            ex.printStackTrace();
        	  Main.m_MainWindow.setButtonErrorAndBeep("Opening file failed with exception " + ex);
          }
        }
      }
    });
  }
  
  public static void runAutoToolSetterScript(Main main) {
    // remember the table compensation setting so it can be restored after the probing script
    boolean useTableComp = main.m_MachController.getMachState().getParamBoolean(MachParam.INCREMENTAL_XYZ_MODE);
    // Switches to incremental mode (G91) and makes a G31 move 10 units down in Z at feed 60. It
    // then rapids 10 units back up.
    String script = "G91 F60 G31 Z-10 \n G0 Z10";
    // The callback runs after the script ends. The incremental mode flag is restored whether or
    // not the script failed. A height is set only when pgmErr is null.
    Main.m_MainWindow.execute(script, (pgmErr) -> {
        MachState state = main.m_MachController.getMachState();
        state.setParam(MachParam.INCREMENTAL_XYZ_MODE, useTableComp);
        if (pgmErr == null) {
          // The value of parameter 2002 is passed on as the probe position.
          double probePos = state.getParamDouble(2002);
          setToolHeightFromPosition(probePos, main);
        }
      });
  }

  /**
   * Tool length is the Z position minus the gage height. For example, 52.0 - 12.0 stores 40.0.
   * Both the manual touch button and the auto tool setter script end here.
   */
  public static void setToolHeightFromPosition(double probePos, Main main) {
    final MachState machState = main.m_MachController.getMachState();
    double gageHeight = machState.getParamDouble(MachParam.TOOL_GAGE_HEIGHT);
    double tlen = probePos - gageHeight;
    // Zero is accepted. A negative result, such as 10.0 - 12.0 = -2.0, leaves the current length
    // unchanged and beeps with the computed value.
    if (tlen >= 0) {
      machState.getCurrentToolLengthVariable().setValue(tlen);
    } else {
      Main.m_MainWindow.setButtonErrorAndBeep("'Touching' at current Z-axis position and Gage Height would set tool height to negative value " + tlen);
    }
  }

}
