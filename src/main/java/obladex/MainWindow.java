/*
 * Builds the main control screen and keeps it in step with the machine state held by the
 * controller reached through m_Main. The constructor asks the plugin hooks for each panel first
 * and builds the built-in one when a hook returns null. It then lays out the view cards, the
 * dashboard and the machining control panel, and calls setUpActions. That method registers a
 * change listener on Main that reports controller errors, drains tool path progress, updates the
 * editor and mirrors the run, hold and stop states onto the buttons. The DRO fields are linked
 * both ways: the updater writes positions into the DRO variables with m_DRObeingUpdated set, and
 * user edits turn into work offsets. The class also compiles and runs G-code from a file or a
 * string, and saves the configuration and plugin data.
 */
package obladex;

import com.obladex.motorcontroller.MotorController;
import com.obladex.plugin.ConnectionState;
import com.obladex.plugin.Plugin;
import com.obladex.uwk.DialogCallback;
import com.obladex.uwk.ErrorHandler;
import com.obladex.uwk.InvalidValueException;
import com.obladex.uwk.Multiplexer;
import com.obladex.uwk.NumericVariable;
import com.obladex.uwk.Observable;
import com.obladex.uwk.Observer;
import com.obladex.uwk.SimpleVariable;
import com.obladex.uwk.UWKit;
import com.obladex.uwk.Validator;
import com.obladex.uwk.Variable;
import com.obladex.uwk.VariableObserver;
import com.obladex.uwk.widgets.ActionListener;
import com.obladex.uwk.widgets.Button;
import com.obladex.uwk.widgets.Canvas;
import com.obladex.uwk.widgets.CardLayout;
import com.obladex.uwk.widgets.ChangeListener;
import com.obladex.uwk.widgets.FileDialogCallback;
import com.obladex.uwk.widgets.Layout;
import com.obladex.uwk.widgets.SplitLayout;
import com.obladex.uwk.widgets.TextField;
import com.obladex.uwk.widgets.ToggleButton;
import com.obladex.uwk.widgets.Widget;

import obladex.gcode.FilePos;
import obladex.gcode.Interpreter;
import obladex.gcode.MachParam;
import obladex.gcode.MachState;
import obladex.gcode.Machcode;
import obladex.gcode.ParameterValidators;
import obladex.gcode.Parser;
import obladex.plugins.PluginManager;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JTextField;

import motorcontrol.MachController;
import motorcontrol.MachiningState;

public class MainWindow {
	/**
	 * Assigned first in the constructor; every panel builder and action reaches the controller,
	 * status panel and editor through it, so it must be set before any of them runs.
	 */
	private volatile Main m_Main;
	/**
	 * Root vertical layout holding the view cards, the dashboard or plugin fixed panels, and the
	 * machining control panel, in that order.
	 */
	private volatile Layout m_Layout;
	// @formatter:off
    public void             setGlInfo               (String vendor,String renderer,String version)         { m_GlVendor.setValue(vendor); m_GlRenderer.setValue(renderer); m_GlVersion.setValue(version); }
    public void             setButtonErrorMotorControllerNotConnected()                                       { setButtonErrorAndBeep("Motor controller not connected");  }
    public void             setParseErrorText       (String text)                                             { m_Main.m_StatusPanel.setParseErrorText(text); }
    /**
     * Common error sink: ButtonAction and the global UWKit error handler both route exception
     * messages here, so a failure shows in the status panel and beeps.
     */
    public void             setButtonErrorAndBeep   (String message)                                          { m_Main.m_StatusPanel.setButtonError(message); UWKit.beep(); }
    public void             setButtonErrorNoBeep    (String message)                                          { m_Main.m_StatusPanel.setButtonError(message); }
    public void             setOperatorMessage      (String message)                                          { m_Main.m_StatusPanel.setOperatorMessage(message); }
    /**
     * Null deselects both the SIMU and MACH toggles; the observer on m_SimuONVariable then turns
     * the spindle off and requests SHUTDOWN.
     */
    public void             turnSimuAndMachOff      ()                                                        { m_SimuONVariable.setValue(null); }
    /**
     * Shortcuts are stored into the machine state before that state is written to the config file;
     * exceptions go to the caller, and saveAll2 reports them.
     */
    public void             saveState               ()                           throws Exception             { Main.m_ShortCutManager.storeShortcuts(m_Main.m_MachController.m_MachState);m_Main.m_MachController.saveState(Main.m_ConfigFile);}
    private volatile int    m_PrevChangeCount;
    private volatile Canvas m_HistoPanel;
    /**
     * One ZERO button per DRO row, added in newDROPanels.
     */
    private volatile LinkedList<Widget> m_ZeroButtons   = new LinkedList<Widget>();
    /**
     * Holds SIMU, MACH or null; its observer in the constructor maps each value to a connection
     * state request.
     */
    private  volatile SimpleVariable    m_SimuONVariable;
    /**
     * SIMU and MACH are compared by identity, so only these exact instances select simulation or
     * machine mode.
     */
    private  final                      Object SIMU     = new Object();
    private  final                      Object MACH     = new Object();
    private volatile Button        m_QuitButton;
    private volatile Button        m_SaveButton;
    private volatile ToggleButton  m_SimuButton;
    private volatile ToggleButton  m_MachButton;
    private volatile ToggleButton  m_CoolantButton;
    private volatile ToggleButton  m_RunButton;
    private volatile ToggleButton  m_StopButton;
    private volatile ToggleButton  m_HoldButton;
    private volatile ToggleButton  m_ReverseButton;
    private volatile ToggleButton  m_FeedOverrideButton;
    private volatile ToggleButton  m_SpindleOverrideButton;
    private volatile ToggleButton  m_SpindleButton;
    private volatile ToggleButton  m_StepButton;
    /**
     * The eight F buttons of the user-defined panel, indexed from 0 for F1.
     */
    private volatile Button[]      m_FuncButton;
    private volatile boolean[]     m_MotorPosChanged;
    private volatile double[]      m_OldMotorPos;
    /**
     * Indexed by axis number, not by DRO row; with the identity mapping in newDROPanels the two
     * coincide.
     */
    volatile Button[]              m_HomeButtons;
    private volatile MotorController.MotorState[]  m_HomeButtonStates;
    private volatile NumericVariable[] m_DROvariables;
    private volatile Layout        m_DroPanels[];
    /**
     * True only while droUpdater writes a position into a DRO variable, so the validator lets the
     * write through and the observer does not turn it into a work offset.
     */
    private volatile boolean       m_DRObeingUpdated=false;
    private volatile Widget        m_DRO[];
    private volatile NumericVariable m_SpindleSpeed;
    private volatile NumericVariable m_SpindleOverrideON;
    private volatile NumericVariable m_SpindleSpeedOverride;
    private volatile Variable        m_FeedOverrideON;
    private volatile NumericVariable m_FeedOverride;
    private volatile NumericVariable m_FeedRate;
    /**
     * The DRO row for index 3, kept so other code can reach the A-axis row.
     */
    Layout                             m_DroPanel_A;
    private volatile SimpleVariable  m_GlVendor           = new SimpleVariable("");
    private volatile SimpleVariable  m_GlRenderer         = new SimpleVariable("");
    private volatile SimpleVariable  m_GlVersion          = new SimpleVariable("");
    /**
     * Set when a compiled macro is started, and cleared by the change listener once the state
     * leaves a run state, which also shows "Done.".
     */
    private        volatile boolean    m_MacroRunning;
    private volatile SimpleVariable  m_A_axisDroLetter    = new SimpleVariable("");
    private static final boolean       NEWJOG=true;
    /**
     * Created in the constructor; its card is added only on Android, where focusing a text field
     * activates it.
     */
    public   OnscreenKeyboard m_OnscreenKeyboard;
    /**
     * The jog button fields are assigned in newJogPanel and stay null when a plugin supplies the
     * jog panel.
     */
    public Button m_JogButtonXPlus;
    public Button m_JogButtonYPlus;
    public Button m_JogButtonZPlus;
    public Button m_JogButtonAPlus;
    public Button m_JogButtonXMinus;
    public Button m_JogButtonYMinus;
    public Button m_JogButtonZMinus;
    public Button m_JogButtonAMinus;
	//@formatter:on
	private abstract class ButtonAction implements ActionListener {
		// Exceptions thrown by the action are reported as a button error
		abstract void onActionDo();
		@Override public void onAction() {
			try {
				onActionDo();
			} catch (Exception e) {
				setButtonErrorAndBeep(e.getMessage());
			}
		}
	};

	/**
	 * Only on non-Android builds, where each DRO widget is cast to JTextField; red marks an error
	 * and white restores the field; needs m_DRO filled by newDROPanels.
	 */
	private void updateDRObackgroundColor(boolean error) {
		if(!Main.isAndroid()) {
			for(int i=0;i<m_DRO.length;i++) {
				JTextField field=(JTextField)m_DRO[i];
				if(error) {
					field.setBackground(Color.RED);
				} else {
					field.setBackground(Color.WHITE);
				}
			}
		}
	}

	/**
	 * Axis 0 to 5 zeroes that axis and -1 zeroes every enabled axis; checks run in order:
	 * connection, HOLD or STOP state, the X/A pairing for axis 3, then whether the axis is
	 * enabled. Any other negative value passes the checks and changes no offset.
	 */
	public void tryToZeroAxis(int axis) {
		try {
			if(!m_Main.checkConnected())
				return;
			MachiningState machiningState=m_Main.m_MachController.m_MachState.getMachiningState();
			// PAUSED and STOPPED are the only machining states that allow zeroing; the message
			// calls them HOLD and STOP.
			if(machiningState!=MachiningState.PAUSED && machiningState!=MachiningState.STOPPED) {
				setButtonErrorAndBeep("ZERO available only when the system is in HOLD or STOP state");
				return;
			}
			if(axis==3 && m_Main.m_MachController.isPairXA()) {
				setButtonErrorAndBeep("ZERO A-axis not available because X and A are paired");
				return;
			}
			// Skipped for -1, whose loop below tests each axis on its own and passes over disabled
			// ones.
			if(axis>=0 && !m_Main.m_MachController.m_MachState.isAxisEnabled(axis)) {
				setButtonErrorAndBeep("This axis is not configured for use");
				return;
			}
			// Syncing first makes the offset computation use the current motor positions rather
			// than the last state the machine state held.
			m_Main.m_MachController.syncMachStateWithMotorPositions();
			if(axis>=0) {
				m_Main.m_MachController.getMachState().setWorkOffsetFromLocal(axis,0.0);
			} else if(axis==-1) {
				// -1 zeroes every enabled axis
				for(int i=0;i<6;i++) {
					if(m_Main.m_MachController.m_MachState.isAxisEnabled(i))
						m_Main.m_MachController.getMachState().setWorkOffsetFromLocal(i,0.0);
				}
			}
		} catch(Exception e) {
			// Failures here are only printed; no status message is shown.
			e.printStackTrace();
		}
	}

	/**
	 * Builds six DRO rows of HOME, axis letter, value field and ZERO, puts rows 0-2 and 3-5 on XYZ
	 * and ABC cards chosen by the jog keys mode, adds five user buttons, and registers droUpdater
	 * with Main. It allocates the DRO arrays that the other methods index.
	 */
	private Layout newDROPanels() {
		int N=6;
		// Maps row index to axis; it is the identity, but m_HomeButtons is indexed by axis, m_DRO
		// and m_DROvariables by row, and the format below uses the axis to index m_DROvariables,
		// so changing the mapping touches all of these.
		final int[] droAxis={0,1,2,3,4,5};
		final int Ndro=droAxis.length;
		m_OldMotorPos=new double[N];
		m_MotorPosChanged=new boolean[N];
		m_DROvariables=new NumericVariable[Ndro];
		m_HomeButtons=new Button[Ndro];
		m_HomeButtonStates=new MotorController.MotorState[Ndro];
		m_DRO=new TextField[Ndro];
		m_DroPanels=new Layout[Ndro];
		for(int i=0;i<Ndro;i++) {
			Layout droPanel=UWKit.newLayout(true,"flowx");
			m_DroPanels[i]=droPanel;
			if(i==3)
				m_DroPanel_A=droPanel;
			final Button home=UWKit.newButton("push","HOME");
			final int axis=droAxis[i];
			m_HomeButtons[axis]=home;
			// ButtonAction turns exceptions from homing into a status error.
			home.addActionListener(new ButtonAction() {
				@Override public void onActionDo() {
					doHomeAction(home,axis);
				}});
			Button zero=UWKit.newButton("push","ZERO");
			m_ZeroButtons.add(zero);
			// A plain listener is enough because tryToZeroAxis reports its own errors.
			zero.addActionListener(new ActionListener() {
				@Override public void onAction() {
					tryToZeroAxis(axis);
				}});
			// Compact UI narrows both the letter and value fields from 40 to 32.
			int width=Main.compactUI()?32:40;
			TextField letter=UWKit.newTextField(new SimpleVariable(Interpreter.getAxisLetter(axis)),width,1);
			letter.setEditable(false);
			m_DROvariables[i]=new NumericVariable(0);
			// Rejects user edits while the controller is disconnected or the machine is not in
			// PAUSED or STOPPED; writes from droUpdater pass because m_DRObeingUpdated is set
			// during them.
			m_DROvariables[i].setValidator(new Validator() {
				boolean firstTime=true;
				@Override public void validate(Object value) {
					// the initial value is accepted without checks
					if(firstTime) {
						firstTime=false;
						return;
					}
					m_Main.m_MachController.getConnectionState();
					if(!m_DRObeingUpdated && !m_Main.m_MachController.isConnected())
						throw new InvalidValueException("Motor controller not connected");
					MachiningState machiningState=m_Main.m_MachController.m_MachState.getMachiningState();
					if(!m_DRObeingUpdated && machiningState!=MachiningState.PAUSED && machiningState!=MachiningState.STOPPED)
						throw new InvalidValueException("DROs can only be set when the  system is in HOLD or STOP state");
				}});
			// Renders a DRO value: empty for a disabled axis, the display pattern with dashes
			// while disconnected, otherwise the DecimalFormat from the DRO format variable.
			Format droFormat=new Format() {
				// Built by the observer below from the DRO format variable's pattern, and null
				// until that observer has run.
				DecimalFormat m_DroFormatter=null;
				{
					m_Main.m_MachController.m_MachState.getDroFormatVariable().addObserver((source)->{
						// With HALF_UP a pattern of 0.000 formats 0.0625 as 0.063, where the
						// default HALF_EVEN would give 0.062.
						m_DroFormatter=new DecimalFormat(((SimpleVariable)source).getValue().toString());
						m_DroFormatter.setRoundingMode(RoundingMode.HALF_UP);
						// Firing a change makes the text field re-render with the new pattern.
						m_DROvariables[axis].fireChangeEvent();
					});
					// Enabling or disabling the axis re-renders the field, so it turns blank or
					// shows the value again.
					m_Main.m_MachController.m_MachState.getVariable(MachParam.MOTOR_MACH_ENABLED_OFFSET,axis).addObserver((source)->m_DROvariables[axis].fireChangeEvent());
				}
				@Override public StringBuffer format(Object value,StringBuffer buffer,FieldPosition position) {
					if(!m_Main.m_MachController.getMachState().isAxisEnabled(axis))
						return new StringBuffer();
					m_Main.m_MachController.getConnectionState();
					if(!m_Main.m_MachController.isConnected()) {
						// show the format pattern with dashes while disconnected
						String dashes=m_Main.m_MachController.getMachState().getParamString(MachParam.DISPLAY_FORMAT).replace("0","-");
						return new StringBuffer(dashes);
					}
					return m_DroFormatter.format(value,buffer,position);
				}
				@Override public Object parseObject(String text,ParsePosition position) {
					// Parsing uses the same formatter, so text typed in the display pattern reads
					// back to a number.
					return m_DroFormatter.parseObject(text,position);
				}
			};
			TextField dro=UWKit.newTextField(m_DROvariables[i],width,8,droFormat,null);
			m_DRO[i]=dro;
			droPanel.add(home,"gap 0,growy");
			droPanel.add(letter,"gap 0,width 44");
			droPanel.add(dro,"gap 0");
			droPanel.add(zero,"gap 0,growy");
			// Turns a user edit into a work offset, with the typed number as the axis's new local
			// coordinate; writes made by droUpdater are ignored.
			m_DROvariables[i].addObserver(new VariableObserver() {
				boolean firstTime=true;
				@Override public void valueChanged(Variable variable) {
					if(!m_DRObeingUpdated) {
						if(!firstTime) {
							// Synced first, as in tryToZeroAxis, so the offset starts from the
							// current motor positions.
							m_Main.m_MachController.syncMachStateWithMotorPositions();
							m_Main.m_MachController.getMachState().setWorkOffsetFromLocal(axis,((Number)variable.getValue()).doubleValue());
						}
						// firstTime is cleared only on a notification outside droUpdater, so the
						// first such notification is skipped.
						firstTime=false;
					}
				}});
		}
		Layout positionDisplay=UWKit.newTitledLayout("Position Display","flowy,fillx,gap 0,hidemode 3");
		final CardLayout droCards=UWKit.newCardLayout();
		Layout xyz=UWKit.newLayout("flowy");
		Layout abc=UWKit.newLayout("flowy");
		droCards.addCard("XYZ",xyz);
		droCards.addCard("ABC",abc);
		positionDisplay.add(droCards);
		// JOG_KEYS_MODE equal to JogKeysModeXYZ shows rows 0-2; any other value shows rows 3-5.
		m_Main.m_MachController.getMachState().getVariable(MachParam.JOG_KEYS_MODE).addObserver((source)->{
			if(m_Main.m_MachController.getMachState().getParamInt(MachParam.JOG_KEYS_MODE)==MachParam.JogKeysModeXYZ) {
				droCards.selectCard("XYZ");
			} else {
				droCards.selectCard("ABC");
			}
		});
		xyz.add(m_DroPanels[0]);
		xyz.add(m_DroPanels[1]);
		xyz.add(m_DroPanels[2]);
		abc.add(m_DroPanels[3]);
		abc.add(m_DroPanels[4]);
		abc.add(m_DroPanels[5]);
		Layout userButtons=UWKit.newLayout("fill");
		positionDisplay.add(userButtons,"push, grow,center");
		// Five user buttons, indices 0 to 4, share the display panel.
		userButtons.add(UserButtons.createButton(0));
		userButtons.add(UserButtons.createButton(1));
		userButtons.add(UserButtons.createButton(2));
		userButtons.add(UserButtons.createButton(3));
		userButtons.add(UserButtons.createButton(4));
		// Sentinel compared by identity; passing it to droUpdater forces a full refresh.
		final Object UPDATE_ALL=new Object();
		// Runs on each Main change notification: converts motor positions to axis and then local
		// coordinates, and writes them into the DRO variables only if the connection flag changed,
		// a full refresh was asked for, or any local coordinate differs from the last one seen.
		final ChangeListener droUpdater=new ChangeListener() {
			double[] m_Prev_lpos;
			boolean m_Prev_connected;
			@Override public void stateChanged(Object obj) {
				boolean connected=m_Main.m_MachController.isConnected();
				// Disconnected calls return here, so m_Prev_connected only goes from false to
				// true; the first connected call after construction refreshes every row.
				if(!connected)
					return;
				int numberOfMotors=m_Main.m_MachController.getNumberOfMotors();
				// Sized from the motor count on the first connected call and kept afterwards.
				if(m_Prev_lpos==null)
					m_Prev_lpos=new double[numberOfMotors];
				double[] axisPos=m_Main.m_MachController.axisPositionFromMotorPosition(m_Main.m_MachController.getMotorPosition());
				double[] localPos=m_Main.m_MachController.getMachState().axisToLocal(axisPos);
				boolean update=false;
				if(connected!=m_Prev_connected) {
					m_Prev_connected=connected;
					update=true;
				} else if(obj==UPDATE_ALL) {
					update=true;
				} else {
					// Exact double comparison; each changed coordinate is stored so the next call
					// compares against it.
					for(int i=0;i<numberOfMotors;i++) {
						if(localPos[i]!=m_Prev_lpos[i]) {
							m_Prev_lpos[i]=localPos[i];
							update=true;
						}
					}
				}
				if(update) {
					// The DRO shows the local position divided by UNIT_SIZE; with a scale of 25.4
					// a local 50.8 shows as 2.0, and with 1.0 it shows unchanged.
					double scale=m_Main.m_MachController.getMachState().getParamDouble(MachParam.UNIT_SIZE);
					for(int i=0;i<Ndro;i++) {
						int axis=droAxis[i];
						// The flag is set around each single write and cleared in finally, so an
						// exception from the validator or an observer cannot leave it set.
						m_DRObeingUpdated=true;
						try {
							// Rows at or beyond the length of localPos keep their old value.
							if(i<localPos.length)
								m_DROvariables[i].setValue(localPos[axis]/scale);
						} finally {
							m_DRObeingUpdated=false;
						}
					}
				}
			}
		};
		m_Main.addChangeListener(droUpdater);
		// A unit change forces every row to redraw in the new scale.
		m_Main.m_MachController.getMachState().getVariable(MachParam.UNIT_SIZE).addObserver((source)->droUpdater.stateChanged(UPDATE_ALL));
		return positionDisplay;
	}

	Layout     newCommTestPanel(final Main main) {
		Layout panel = UWKit.newTitledLayout("Communication Test", "fill");
		Layout left  = UWKit.newLayout("flowy");
		// Paints a gray background and border, vertical grid lines stepping through the histogram
		// scaled by B, then bars scaled to 95% of the inner height.
		m_HistoPanel = UWKit.newCanvas(new Canvas.OnPaintCallback(){
			@Override public void onPaint(Canvas.Graphics gc,final int width,final int height) {
				gc.setColor(128, 128, 128);
				gc.fillRect(0, 0, width, height);
				int[] rect = {0,0,width-1,0,width-1,height-1,0,height-1,0,0};
				gc.setColor(96, 96, 96);
				gc.drawLines(rect, 0, 2, 4);
				int BIN_SIZE=1000;
				double histogramSize=m_Main.m_MachController.HISTOGRAM_SIZE;
				// B is the histogram size divided by 1000; a non-positive B stops painting after
				// the border.
				double B=histogramSize/BIN_SIZE;
				double x=0;
				if(B<=0)return;
				int py=2,iy=0,ix=2,iix;
				for(;;) {
					iix=(int)(x/B) + ix;
					if(iix>=width-ix)break;
					int rect2[]={iix, py, iix, (height-py*2)};
					// iy counts down from 4 after each dark line, so the first line and every
					// fifth after it are drawn darker.
					if(iy--==0) {
						gc.setColor(64, 64, 64);
						iy=4;
					} else {
						gc.setColor(96, 96, 96);
					}
					gc.drawLines(rect2, 0, 2, 1);
					x=x+2;
				}
				gc.setColor(0, 0, 127);
			    int max=0;
				int[] H = new int[128];
				for(int i=0;i<H.length;i++) {
					max=Math.max(max, H[i]);
				}
				if(max==0) {
					return;
				}
				int height2=height-2*py, width2=width-2*py;
			    iy=height2+py;
			    ix=py;
			    // Max is raised to at least the inner height, so small counts are not stretched to
			    // full height.
			    if(max<height2) {
			    	max=height2;
			    }
			    x=0;
			    for(int i=0;i<BIN_SIZE;i++) {
					iix=(int)(x/B) + py;
			    	// For example inner height 100, max 200 and a count of 50 give 50*100*95/20000
			    	// = 23 pixels in integer math.
			    	int bar=(H[i] * height2 * 95 / (max*100));
			    	// A nonzero count that rounds to zero still gets a 2-pixel bar so it stays
			    	// visible.
			    	if(bar==0 && H[i]>0) {
			    		bar=2;
			    	}
					gc.fillRect(ix, iy-bar-1, iix - ix, bar);
					ix=iix;
			    	x=x+B;
			    }
			}});
		Button reset;
		left.add(UWKit.newTextField(new NumericVariable(0.0),16,0));
		left.add(reset=UWKit.newButton("Reset"));
		reset.addActionListener(new ActionListener(){
			@Override public void onAction() {
			}});
		panel.add(m_HistoPanel, "grow");
		panel.add(left,"west");
		Layout info  = UWKit.newTitledLayout("System Info");
		info .add(UWKit.newLabel("OblaDex version:"),"right");
		info .add(UWKit.newLabel("!"+main.m_VersionString),"wrap");
		info .add(UWKit.newLabel("OblaDex parameters:"),"right");
		// Long paths are wrapped over up to four label lines by addPath.
		addPath(info,Main.m_ConfigFile);
		
		info .add(UWKit.newLabel("User name:"),"right");
		info .add(UWKit.newLabel("!"+System.getProperty("user.name")),"wrap");
		info .add(UWKit.newLabel("User home dir:"),"right");
		info .add(UWKit.newLabel("!"+System.getProperty("user.home")),"wrap");
		info .add(UWKit.newLabel("Java version:"),"right");
		info .add(UWKit.newLabel("!"+System.getProperty("java.version")),"wrap");
		info .add(UWKit.newLabel("Java home:"),"right");
		addPath(info,System.getProperty("java.home"));
		info .add(UWKit.newLabel("Operating System:"),"right");
		info .add(UWKit.newLabel("!"+System.getProperty("os.name")+" "+System.getProperty("os.version")+" "+System.getProperty("os.arch")),"wrap");
		info .add(UWKit.newLabel("GL Vendor:"),"right");
		info .add(UWKit.newLabel(this.m_GlVendor),"wrap");
		info .add(UWKit.newLabel("GL Renderer:"),"right");
		info .add(UWKit.newLabel(this.m_GlRenderer),"wrap");
		info .add(UWKit.newLabel("GL Version:"),"right");
		info .add(UWKit.newLabel(this.m_GlVersion),"wrap");
		Layout copyright = UWKit.newTitledLayout("Copyright","flowy");
		copyright.add(UWKit.newLabel("Copyright (c) 2013-2020 Jane Example"));
		copyright.add(UWKit.newLabel("Usage is Subject to"));
		copyright.add(UWKit.newLabel("License Agreement Version 1.0 for the OblaDex Software"));
		Layout right = UWKit.newLayout("");
		right.add(info,"top,sgy");
		right.add(copyright,"top,sgy");
		return right;
	}

	/**
	 * Cuts a path into chunks of at most MaxCharPerLine characters; when the last separator in a
	 * chunk is at index minSz or later, the chunk ends before it and the rest goes back to the
	 * input. Only the last N chunks are kept. With / as separator, "/ab/cdefgh/ij" with N=4,
	 * minSz=2 and 8 characters gives "/ab", "/cdefgh", "/ij".
	 */
	private String[]   splitPath(String path,int N,int minSz,int MaxCharPerLine) {
		String[] arr=new String[N];
		int j=0;
		while(!path.isEmpty()) {
			int sz=Math.min(path.length(),MaxCharPerLine);
			String sub=path.substring(0,sz);
			path=path.substring(sz);
			squash:
			{
				int p1=sub.lastIndexOf(File.separator);
				if(p1>=minSz) {
					path=sub.substring(p1)+path;
					sub=sub.substring(0,p1);
				}
			}
			// On overflow the oldest chunk is dropped by shifting left, and the new first chunk is
			// prefixed to show that text was cut.
			if(j>=N) {
				for(int i=1;i<N;i++)arr[i-1]=arr[i];
				arr[0]="……"+arr[0];
				j--;
			}
			arr[j++]=sub;
		}
		// Trims the result to the chunks actually filled; an empty path gives an empty array.
		String[] out=new String[j];
		System.arraycopy(arr, 0, out, 0, j);
		return out;
	}

	/**
	 * Splits into at most four lines of 40 characters, breaking at a separator at index 12 or
	 * later; every line but the last ends with "...", and later lines carry skip so they line up
	 * under the first in the value column.
	 */
	private void addPath(Layout toAddTo, String path) {
		String[] arr=splitPath(path,4,12,40);
		for(int i=0;i<arr.length;i++) {
			toAddTo.add(UWKit.newLabel("!"+arr[i]+(i<arr.length-1?"...":"")),"left,wrap"+(i>0?",skip":""));
		}
	}

	/**
	 * Delegates to HomeButtonLogic; the callers in this class pass a single axis.
	 */
	private void doHomeAction(Button self,int... axes) {
		HomeButtonLogic.doHomeAction(self,axes);
	}

	/**
	 * Axis must be non-negative or an IllegalArgumentException is thrown. Press and release go to
	 * jogAction unless the jog mode is MANUAL, where a press reports an error and a release is
	 * ignored.
	 */
	private Button                newJogButton(String type,String label,final int axis,final boolean plus,final UserActions.Action jogAction) {
		String imgName="button_"+type;
		Button jogButton=UWKit.newButton(imgName, label);
		if(axis>=0) {
			jogButton.addActionListener(new ActionListener(){
				@Override public void onAction() {
				}
			});
			jogButton.addButtonListener(new Button.ButtonListener(){
				@Override public void buttonPressed(Button self) {
					// parameter 15168 is the jog mode, 7 is MANUAL
					int jogMode=m_Main.m_MachController.getMachState().getParamInt(MachParam.JOG_MODE);
					if(jogMode==MachParam.JogModeManual) {
						setButtonErrorAndBeep("In MANUAL mode use the handwheels to 'jog' the axis");
					} else {
						jogAction.callOnPressed(self);
					}
				}
				@Override public void buttonReleased(Button self) {
					int jogMode=m_Main.m_MachController.getMachState().getParamInt(MachParam.JOG_MODE);
					// In MANUAL mode the release is dropped as the press was.
					if(jogMode==MachParam.JogModeManual) {
					} else {
						jogAction.callOnReleased(self);
					}
				}});
		} else {
			throw new IllegalArgumentException("Emergency button not implemented");
		}
		return jogButton;
	}

	
	/**
	 * A card layout swaps the 3x3 jog grid with the user function panel when SPECIAL is toggled,
	 * next to a column with the mode label, MODE++, MANUAL, SPECIAL and SAFE Z.
	 */
	private Layout newJogPanel(Widget userFuncPanel) {
		CardLayout cardLayout=UWKit.newCardLayout();
		Layout modeLayout=UWKit.newLayout();
		NumericVariable jogModeVar= m_Main.m_MachController.getMachState().getNumericVariable(MachParam.JOG_MODE);
		SimpleVariable jogModeIndicatorVar=new SimpleVariable(false);
		// Shows x1000 until the first JOG_MODE notification rewrites it.
		SimpleVariable jogModeLabelVar=new SimpleVariable("x1000");
		// Rewrites the label on every jog mode change; a value outside the listed cases shows just
		// "Mode:".
		jogModeVar.addObserver((self)->{
			String jogModeText="";
			switch(jogModeVar.intValue()) {
				case MachParam.JogModeFast:jogModeText="FAST";break;
				case MachParam.JogModeSlow:jogModeText="SLOW";break;
				case MachParam.JogModeX1000:jogModeText="x1000";break;
				case MachParam.JogModeX100:jogModeText="x100";break;
				case MachParam.JogModeX10:jogModeText="x10";break;
				case MachParam.JogModeX1:jogModeText="x1";break;
				case MachParam.JogModeX0:jogModeText="x0";break;
				case MachParam.JogModeManual: jogModeText="MANUAL";break;
			}
			jogModeLabelVar.setValue("Mode:"+jogModeText);
		});
		modeLayout.add(UWKit.newLabel(jogModeLabelVar),"wrap");
		Button modeButton;
		modeLayout.add(modeButton=UWKit.newButton("push","MODE++"),"wrap");
		modeLayout.add(UWKit.newToggleButton("button_white_low", jogModeVar,"MANUAL", MachParam.JogModeManual),"wrap");
		modeLayout.add(UWKit.newToggleButton("button_white_low",jogModeIndicatorVar,"SPECIAL",true,false),"wrap");
		final Button desiredZButton;
		modeLayout.add(desiredZButton=UWKit.newButton("button_green","SAFE Z"),"wrap");
		// Steps to the next jog mode by its numeric value: in metric a step landing on JogModeX1
		// goes to JogModeX0, otherwise one landing on JogModeX1000 goes to JogModeX100, and
		// JogModeManual or above wraps to JogModeFast, so the cycle depends on the constants'
		// order.
		modeButton.addActionListener(()->{
			int cjm=jogModeVar.intValue();
			cjm++;
			// MODE++ skips x0 in metric mode and x1000 otherwise, MANUAL is not part of the cycle
			boolean isMetric=m_Main.m_MachController.getMachState().getParamDouble(MachParam.UNIT_SIZE)==1.0;
			if(isMetric) {
				if(cjm==MachParam.JogModeX1) cjm=MachParam.JogModeX0;
			} else {
				if(cjm==MachParam.JogModeX1000) cjm=MachParam.JogModeX100;
			}
			if(cjm>=MachParam.JogModeManual) cjm=MachParam.JogModeFast;
			jogModeVar.setValue(cjm);
		});
		// Runs gotoSafeZ on the main window.
		desiredZButton.addActionListener(()->m_Main.m_Main.m_MainWindow.gotoSafeZ());
        // SPECIAL selected shows the user function card, otherwise the normal jog grid.
        jogModeIndicatorVar.addObserver(new Observer(){
			@Override public void valueChanged(Observable source) {
				if(jogModeIndicatorVar.getValue().equals(true)) {
					cardLayout.selectCard("special-jogs");
				} else {
					cardLayout.selectCard("normal-jogs");
				}
			}});
		// Each third button adds wrap, giving rows +A +Y +Z, then -X, the XYZ/ABC toggle, +X, then
		// -A -Y -Z.
		String constraint="";
        Layout jogLayout = UWKit.newLayout();
		UserActions a=m_Main.m_Actions;
        jogLayout.add(m_JogButtonAPlus=newJogButton("up",     "+A",3,true, a.m_Action_JOG_A_PLUS), constraint);
        jogLayout.add(m_JogButtonYPlus=newJogButton("up",     "+Y",1,true, a.m_Action_JOG_Y_PLUS), constraint);
        jogLayout.add(m_JogButtonZPlus=newJogButton("up",     "+Z",2,true, a.m_Action_JOG_Z_PLUS), constraint+",wrap");
        jogLayout.add(m_JogButtonXMinus=newJogButton("left",   "-X",0,false,a.m_Action_JOG_X_MINUS), constraint);
        // Switches JOG_KEYS_MODE between XYZ and ABC; the same variable picks the DRO card in
        // newDROPanels.
        jogLayout.add(UWKit.newToggleButton("button_xyz",m_Main.m_MachController.getMachState().getVariable(MachParam.JOG_KEYS_MODE),"", MachParam.JogKeysModeXYZ, MachParam.JogKeysModeABC),constraint);
        jogLayout.add(m_JogButtonXPlus=newJogButton("right",  "+X",0,true, a.m_Action_JOG_X_PLUS), constraint+",wrap");
        jogLayout.add(m_JogButtonAMinus=newJogButton("down",   "-A",3,false,a.m_Action_JOG_A_MINUS), constraint);
        jogLayout.add(m_JogButtonYMinus=newJogButton("down",   "-Y",1,false,a.m_Action_JOG_Y_MINUS), constraint);
        jogLayout.add(m_JogButtonZMinus=newJogButton("down",   "-Z",2,false,a.m_Action_JOG_Z_MINUS), constraint+",wrap");
    	Layout jogPanel = UWKit.newTitledLayout("Jog", "flowx,fill");
		jogPanel.add(cardLayout,"grow");
		jogPanel.add(modeLayout);
		cardLayout.addCard("normal-jogs", jogLayout);
		cardLayout.addCard("special-jogs", userFuncPanel);
		return jogPanel;
	}

	/**
	 * Eight F buttons, two per row. A click runs the file stored in the macro parameter for that
	 * button; holding one for a second opens a file dialog and stores the chosen path there.
	 */
	private Layout newUserFuncPanel() {
		final Layout userFunctions = UWKit.newTitledLayout("User Defined","flowx,fill");
		m_FuncButton = new Button[8];
		for(int i=0;i<m_FuncButton.length;i++) {
			// F1 to F8; the parameter index is MACRO_FILE_NAME_BASE_OBSOLETE + functionNumber - 1,
			// so F3 uses base + 2.
			final int functionNumber=i+1;
			userFunctions.add(
			    m_FuncButton[i]=
			        UWKit.newButton(
			    		"push",
			    		"F"+functionNumber),
			    		"center,"+(i%2==1?"wrap":"")
		    		);
			m_FuncButton[i].addButtonListener(new Button.ButtonListener(){
				// Shared by press, release and the scheduled task: a release within 1000 ms sets
				// it, so the dialog does not open.
				boolean cancel;
				@Override public void buttonPressed(Button self) {
					cancel=false;
					// holding the button for one second opens the file selector
					UWKit.scheduleInEDT(1000,0,new Runnable(){
						@Override public void run() {
							if(!cancel) {
								// The dialog starts in the directory held by
								// FILEDIALOG_START_DIRECTORY.
								UWKit.showFileDialog(m_Main.m_MachController.getMachState().getParamString(MachParam.FILEDIALOG_START_DIRECTORY), false, new FileDialogCallback() {
									@Override public void onFileSelected(String name) {
										// A null name leaves the stored path unchanged.
										if(name!=null) {
											File file = new File(name);
											String dirName = file.getParentFile().getPath();
											m_Main.m_MachController.getMachState().setParam(MachParam.MACRO_FILE_NAME_BASE_OBSOLETE+functionNumber-1, name);
										}}
								});}}});
				}
				@Override public void buttonReleased(Button self) {
					cancel=true;
				}});
			// An empty or unset path, or a file that does not exist, is reported as a beeping
			// error instead of running.
			m_FuncButton[i].addActionListener(new ActionListener(){
				@Override public void onAction() {
					String path=m_Main.m_MachController.getMachState().getParamString(MachParam.MACRO_FILE_NAME_BASE_OBSOLETE+functionNumber-1);
					if(path!=null && !path.isEmpty()) {
						File file = new File(path);
						if(file.exists()) {
							execute(file,null);
						} else 
							setButtonErrorAndBeep("File '"+path+"' not found");
					} else {
						setButtonErrorAndBeep("User function F"+functionNumber+" not set, press long to set");
					}
				}});
		}
		userFunctions.add(UWKit.newLayout(),"grow");
		return userFunctions;
	}

	/**
	 * Reads the whole file into an array sized from file.length(), looping because read can return
	 * fewer bytes than asked for.
	 */
	private byte[] readFile(File file) throws IOException {
		FileInputStream fis = new FileInputStream(file);
		int     offset=0;
		int     length=(int)file.length();
		byte[] data=new byte[length];
		while((offset+=fis.read(data,offset, length-offset))<length)
			;
		fis.close();
		return data;
	}

    /**
     * Compiles the string as one in-memory file keyed by the canonical path of "anonymous" in the
     * working directory. On success it pushes controller state, loads the code, clears the
     * compiling flag and starts a cycle with the callback; compile errors are shown with file name
     * and line.
     */
    public void execute(String gcode,MachController.CompletionCallback completionCallback) {
        try {
            Map<String,byte[]> files=new LinkedHashMap<String,byte[]>();
            // getBytes uses the platform default charset.
            files.put(new File("anonymous").getCanonicalPath(),gcode.getBytes());
            m_Main.m_Compiler.compile(null, files, new BackgroundCompiler.CompileCompleted(){
                @Override public void compileError    (List<File> allFiles,Parser.ParseException e) {
                    String message=e.getError()+" in file '"+e.getFilePos().getFileName()+"' on line "+e.getFilePos().getLineNo();
                    System.out.println(message);
                    setButtonErrorAndBeep(message); 
                }
                @Override public void compileCompleted(List<File> allFiles,Machcode code) {
                    try {
                        // Set before the cycle starts so the change listener shows "Done." when
                        // the run ends.
                        m_MacroRunning=true;
                        m_Main.m_MachController.push();
                        m_Main.m_MachController.load(code,false);
                        m_Main.m_MachController.setCompiling(false);
                        m_Main.m_MachController.startCycle(completionCallback);
                    }catch(Exception e) {
                        e.printStackTrace();
                    }
                }});
        } catch (Exception e) {
            setButtonErrorAndBeep("Unexpected exception "+e);
            e.printStackTrace();
        }
    }

	/**
	 * Reads and compiles the file, keyed by its canonical path; on success it shows which file
	 * runs, marks a macro as running, pushes controller state, loads the code and starts a cycle
	 * with the callback.
	 */
	public void execute(File file,MachController.CompletionCallback completionCallback) {
		try {
			Map<String,byte[]> files=new LinkedHashMap<String,byte[]>();
			// A read failure lands in the catch below and is reported as an unexpected exception.
			files.put(file.getCanonicalPath(),readFile(file));
			// @formatter:off
			m_Main.m_Compiler.compile(file, files, new BackgroundCompiler.CompileCompleted(){
				@Override public void compileError    (List<File> allFiles,Parser.ParseException e) {
					String message=e.getError()+" in file '"+e.getFilePos().getFileName()+"' on line "+e.getFilePos().getLineNo();
					System.out.println(message);
					setButtonErrorAndBeep(message);
				}
				@Override public void compileCompleted(List<File> allFiles,Machcode code) {
					System.out.println("Compiled");
					String message="Executing file '"+file.getName()+"'";
					m_Main.m_StatusPanel.setMacroMessage(message);
					m_MacroRunning=true;
					m_Main.m_MachController.push();
					m_Main.m_MachController.load(code,false);
					m_Main.m_MachController.startCycle(completionCallback);
				}});
			// @formatter:on
		} catch (Exception e) {
			setButtonErrorAndBeep("Unexpected exception "+e);
			e.printStackTrace();
		}
	}

	/**
	 * Converts the local origin to axis coordinates and multiplies by each motor's step ratio to
	 * get step targets for X and Y only; for example 12.5 times a ratio of 800 gives 10000, and
	 * the int cast truncates toward zero.
	 */
	public void gotoXYOrigin() {
		if(!m_Main.checkConnected())
			return;
		MachState mstat=m_Main.m_MachController.getMachState();
		double[] pos = m_Main.m_MachController.getMachState().localToAxis(new double[] { 0,0,0});
		m_Main.m_MachController.m_MotorController.setMpgTarget(0, (int)( pos[0]*mstat.getParamDouble(MachParam.MOTOR_STEP_RATIO_OFFSET,0)),Integer.MAX_VALUE);
		m_Main.m_MachController.m_MotorController.setMpgTarget(1, (int)( pos[1]*mstat.getParamDouble(MachParam.MOTOR_STEP_RATIO_OFFSET,1)),Integer.MAX_VALUE);
	}
	/**
	 * Moves motor 2 to SAFE_Z times its step ratio, for example 5.0 times 400 gives 2000 steps;
	 * SAFE_Z is used as is, with no local-to-axis conversion, and NaN means it has not been set.
	 */
	public void gotoSafeZ() {
		if(!m_Main.checkConnected())
			return;
		MachState mstat=m_Main.m_MachController.getMachState();
		// parameter 15192 is the safe Z height
		if(Double.isNaN(m_Main.m_MachController.getMachState().getParamDouble(MachParam.SAFE_Z))) {
			m_Main.m_MainWindow.setButtonErrorAndBeep("Safe Z not set");
			return;
		}
		m_Main.m_MachController.m_MotorController.setMpgTarget(2, (int)( mstat.getParamDouble(MachParam.SAFE_Z)*mstat.getParamDouble(MachParam.MOTOR_STEP_RATIO_OFFSET,2)),Integer.MAX_VALUE);
	}

	/**
	 * The speed field shows the override speed while override is on, else the programmed spindle
	 * speed; typing a value stores it as the override speed and turns override on. The +/- buttons
	 * and OVERRIDE toggle sit below.
	 */
	private Layout newSpindlePanel() {
		final MachState machState=m_Main.m_MachController.getMachState();
		Multiplexer multiplexer=new Multiplexer(
				// @formatter:off
		        machState.getVariable(MachParam.SPINDLE_OVERRIDE_ON),
		        machState.getVariable(MachParam.SPINDLE_OVERRIDE_SPEED),
		        machState.getVariable(MachParam.SPINDLE_SPEED)){
                    @Override
                    public Variable getVariable(Variable variable) {
                        return new NumericVariable(0.0) {
                            @Override public Object getValue() {
                                if(machState.getParamBoolean(MachParam.SPINDLE_OVERRIDE_ON)) {
                                    return machState.getParamDouble(MachParam.SPINDLE_OVERRIDE_SPEED);
                                } else {
                                    return machState.getParamDouble(MachParam.SPINDLE_SPEED);
                                }
                            }
            				@Override public void setValue(Object value) {
                                // Validated before anything is stored, so a rejected value changes
                                // neither parameter.
                                validate(value);
                                machState.setParam(MachParam.SPINDLE_OVERRIDE_SPEED, value);
                                machState.setParam(MachParam.SPINDLE_OVERRIDE_ON, true);
                                // super.setValue keeps the wrapper's own value in step with the
                                // parameters.
                                super.setValue(value);
                            }};
                    }};
		Layout spindle =
			UWKit.newTitledLayout("Spindle / Override","flowx");
			SimpleVariable spindleOverrideON=machState.getVariable(MachParam.SPINDLE_OVERRIDE_ON);
			SimpleVariable spindleVar=machState.getVariable(MachParam.SPINDLE_DIRECTION);
			TextField speed;
			spindle.add(
				UWKit.newToggleButton("button_spindle",spindleVar, "", MachParam.M4_SpindleCounterClockwise, MachParam.M3_SpindleClockwise),"align center,cell 1 1");
			spindle.add(speed=UWKit.newTextField(multiplexer, 32, 5,new SimpleVariable("0"),null),"cell 2 1,span 2,right,aligny center");
			spindle.add(UWKit.newLabel("rpm"),"cell 2 1");
			Button decrement,increment;
			spindle.add(decrement=UWKit.newButton("push","-"),"cell 1 2");
			spindle.add(m_SpindleOverrideButton = 
					UWKit.newToggleButton("button_yellow", spindleOverrideON, "OVERRIDE", true, false),"cell 2 2");
			spindle.add(increment=UWKit.newButton("push","+"),"cell 3 2");
			// The +/- buttons share the user actions also used by other inputs.
			increment.addActionListener(m_Main.m_Actions.m_Action_SPINDLE_PLUS);
			decrement.addActionListener(m_Main.m_Actions.m_Action_SPINDLE_MINUS);
		return spindle;
	}

	/**
	 * The feed field shows the override factor times the feed rate: the factor is FEED_OVERRIDE
	 * while override is on, else 1.0, and the rate is FEED_RATE divided by UNIT_SIZE in
	 * units-per-minute mode, else 100. For example rate 500, unit 1.0 and override 0.8 show 400.
	 */
	private Layout newFeedOverridePanel() {
        final MachState machState=m_Main.m_MachController.getMachState();
		Multiplexer feedOverride=new Multiplexer(
				machState.getVariable(MachParam.FEED_OVERRIDE_ON),
		        machState.getVariable(MachParam.FEED_OVERRIDE)){
                    @Override public Variable getVariable(Variable variable) {
                        return new NumericVariable(0.0) {
                            @Override public Object getValue() {
                                if(machState.getParamBoolean(MachParam.FEED_OVERRIDE_ON)) {
                                    return machState.getParamDouble(MachParam.FEED_OVERRIDE);
                                } else {
                                    return 1.0;
                                }
                            }
            				// Typing a value stores it as the override factor and turns override
            				// on, after validation.
            				@Override public void setValue(Object value) {
                                validate(value);
                                machState.setParam(MachParam.FEED_OVERRIDE, value);
                                machState.setParam(MachParam.FEED_OVERRIDE_ON, true);
                                super.setValue(value);
                            }};
                    }};
		Multiplexer feedrate=new Multiplexer(
				// @formatter:off
				machState.getVariable(MachParam.FEED_IN_UNITS_PER_MINUTE),
				machState.getVariable(MachParam.UNIT_SIZE),
				machState.getVariable(MachParam.FEED_RATE)){
                    @Override public Variable getVariable(Variable variable) {
                        return new NumericVariable(0.0) {
                            @Override public Object getValue() {
                                if(machState.getParamBoolean(MachParam.FEED_IN_UNITS_PER_MINUTE)) {
                                    return machState.getParamDouble(MachParam.FEED_RATE)/machState.getParamDouble(MachParam.UNIT_SIZE);
                                } else {
                                    return 100;
                                }
                            }
            				// The rate wrapper refuses every write.
            				@Override public void setValue(Object value) {
            				    throw new IllegalArgumentException("SHOULD NEVER GET HERE");
                            }};
                    }};
		Layout feedFrame =
			UWKit.newTitledLayout("Feed / Override","flowx,ins 0");
			TextField feed;
			feedFrame.add(feed=UWKit.newTextField(UWKit.multiply(feedOverride,feedrate),32,5,new SimpleVariable("0"),null),"cell 1 1,span 3,split 2,center,aligny center");
			// Two toggles share FEED_IN_UNITS_PER_MINUTE; one is visible for metric and the other
			// for inch, and hidemode 3 keeps the hidden one from taking space.
			final boolean isMM=machState.getParamDouble(MachParam.UNIT_SIZE)==1.0;
			final ToggleButton modeMm=UWKit.newToggleButton("feedratemm",machState.getVariable(MachParam.FEED_IN_UNITS_PER_MINUTE), "", true, false);
			modeMm.setVisible(isMM);
			final ToggleButton modeInch=UWKit.newToggleButton("feedrateinch",machState.getVariable(MachParam.FEED_IN_UNITS_PER_MINUTE), "", true, false);
			modeInch.setVisible(!isMM);
			// Keeps the visible toggle in step when UNIT_SIZE changes later.
			machState.getVariable(MachParam.UNIT_SIZE).addObserver(new VariableObserver(){
				@Override public void valueChanged(Variable m) {
					boolean isMM=machState.getParamDouble(MachParam.UNIT_SIZE)==1.0;
					modeMm.setVisible(isMM);
					modeInch.setVisible(!isMM);
				}});
			feedFrame.add(modeMm,"cell 1 1,span 3,split 2,center,aligny center,hidemode 3");
			feedFrame.add(modeInch,"cell 1 1,span 3,split 2,center,aligny center,hidemode 3");
		// @formatter:off
		Button decrement,increment;
		feedFrame.add(decrement=UWKit.newButton("push","-"),"cell 1 2");
		feedFrame.add(m_FeedOverrideButton = 
				UWKit.newToggleButton("button_yellow",machState.getVariable(MachParam.FEED_OVERRIDE_ON), "OVERRIDE", true, false),"cell 2 2");
		feedFrame.add(increment=UWKit.newButton("push","+"),"cell 3 2");
		increment.addActionListener(m_Main.m_Actions.m_Action_OVERRIDE_PLUS);
		decrement.addActionListener(m_Main.m_Actions.m_Action_OVERRIDE_MINUS);
		return feedFrame;
	}

    /**
     * Same as the two-argument constructor with a null frame.
     */
    public MainWindow(final Main main) {
        this(main,null);
    }
	/**
	 * Sets the default locale to English, so DRO formatting and parsing use a decimal point. It
	 * registers this window on main, installs the global error handler, builds every panel, then
	 * wires actions, validators and callbacks.
	 */
	public MainWindow(final Main main,Object frame) {
		Locale.setDefault(Locale.ENGLISH);
		m_Main=main;
		main.m_MainWindow=this;
		// Exceptions from widget writes into variables, such as a rejected DRO edit, become
		// beeping status messages.
		UWKit.setErrorHandler(new ErrorHandler() {
			@Override public void handleException(Exception e, Variable variable, Object value) {
				setButtonErrorAndBeep(e.getMessage());
			}});
		// Any Throwable during construction is only printed, leaving the window partly built.
		try {
		m_Layout = UWKit.newLayout("flowy,fill,nogrid,insets 0");
		// @formatter:off

		m_Main.m_GCodeEditor              = new GCodeEditorPanel(m_Main,m_Main.m_StatusPanel.getLayout());
		NumericVariable spindle_rpm       =(NumericVariable)main.m_MachController.getMachState().getVariable(MachParam.SPINDLE_SPEED);
		m_SpindleSpeed                    = spindle_rpm;
		m_SpindleSpeedOverride            =(NumericVariable)main.m_MachController.getMachState().getVariable(MachParam.SPINDLE_OVERRIDE_SPEED);
		m_FeedOverrideON                  = main.m_MachController.getMachState().getVariable(MachParam.FEED_OVERRIDE_ON);
		m_FeedOverride                    =(NumericVariable)main.m_MachController.getMachState().getVariable(MachParam.FEED_OVERRIDE);
		m_FeedRate                        =(NumericVariable)main.m_MachController.getMachState().getVariable(MachParam.FEED_RATE);
		// The built-in tool path panel is made even when a plugin's takes its place, since the
		// controller draws into its tool paths.
		Layout toolpathPanel              = m_Main.m_ToolpathDisplayPanel.createDisplayPanel(main);
		Layout pluginToolpathPanel        = m_Main.m_PluginMethods.onCreateToolpathPanel();
		if(pluginToolpathPanel!=null)
		    toolpathPanel=pluginToolpathPanel;
		Layout gcodePanel                 = m_Main.m_PluginMethods.onCreateGCodePanel();
		if(gcodePanel==null)
		    gcodePanel=m_Main.m_GCodeEditor.getLayout();
		SplitLayout machView              = UWKit.newSplitLayout(toolpathPanel,gcodePanel);
		// View selector, starting on the G-code view; its values are the card names added below.
		SimpleVariable machViewModeVar    =new SimpleVariable("g-code-view");
		// The view-mode variable and each view name are registered with m_ScreenCap between push
		// and pop.
		Main.m_ScreenCap.push(machViewModeVar);
		Main.m_ScreenCap.addValue("g-code-view");
		Widget megaPanel2                 = m_Main.m_PluginMethods.onCreateMachView();
		if(megaPanel2==null)
		    megaPanel2=machView;
		Main.m_ScreenCap.addValue("coordinates-view");
		Layout coordView = m_Main.m_PluginMethods.onCreateCoordinatesView();
        if(coordView==null)
    		coordView=CoordinatesPanel.newOffsetsPanel(main,main.m_MachController.getMachState());
		Main.m_ScreenCap.addValue("work-offsets-view");
		Layout workOffsets =m_Main.m_PluginMethods.onCreateWorkOffsetsView();
        if(workOffsets==null)
    		workOffsets =WorkOffsetPanel.newWorkOffsetPanel(main,main.m_MachController.getMachState());
		Main.m_ScreenCap.addValue("tool-setup-view");
		Layout toolSetupPanel =m_Main.m_PluginMethods.onCreateToolSetupView();
        if(toolSetupPanel==null)
    		toolSetupPanel=ToolSetupPanel.newToolOffsetPanel(main, main.m_MachController.getMachState());
		Main.m_ScreenCap.addValue("axis-setup-view");
		Layout axisSetupPanel=m_Main.m_PluginMethods.onCreateAxisSetupView();
        if(axisSetupPanel==null)
            axisSetupPanel=AxisSetupPanel.newAxisSetupPenel(main);
		Main.m_ScreenCap.addValue("mach-setup-view");
		Layout machSetupPanel =m_Main.m_PluginMethods.onCreateMachSetupView();
        if(machSetupPanel==null)
        machSetupPanel =MachineSetupPanel.newMachineSetupPanel(main);
		Main.m_ScreenCap.pop();
        // Card names match the values of machViewModeVar, so the observer below can select a card
        // by the variable's string value.
        CardLayout cards = UWKit.newCardLayout();
		cards.addCard("g-code-view",megaPanel2);
		cards.addCard("coordinates-view",coordView);
		cards.addCard("work-offsets-view",workOffsets);
		cards.addCard("tool-setup-view",toolSetupPanel);
		cards.addCard("axis-setup-view",axisSetupPanel);
		cards.addCard("mach-setup-view",machSetupPanel);
		Layout machViewButtons = m_Main.m_PluginMethods.onCreateViewButtons(machViewModeVar, cards);
        if(machViewButtons==null) {
    		machViewButtons = UWKit.newTitledLayout("View","flowy,fillx");
    		machViewButtons.add(UWKit.newToggleButton(machViewModeVar,"G-Code","g-code-view"),"grow"); 
    		machViewButtons.add(UWKit.newToggleButton(machViewModeVar,"Coordinates","coordinates-view"),"growx"); 
    		machViewButtons.add(UWKit.newToggleButton(machViewModeVar,"Work Offsets","work-offsets-view"),"growx"); 
    		machViewButtons.add(UWKit.newToggleButton(machViewModeVar,"Tool Setup","tool-setup-view"),"growx"); 
    		machViewButtons.add(UWKit.newToggleButton(machViewModeVar,"Axis Setup","axis-setup-view"),"growx");
    		machViewButtons.add(UWKit.newToggleButton(machViewModeVar,"Mach Setup","mach-setup-view"),"growx");
        }
        // Plugins may add buttons even when the built-in view button panel is used.
        m_Main.m_PluginMethods.onAddViewButtons(machViewButtons, machViewModeVar, cards);
        
        Layout machView2 = UWKit.newLayout("fill");
        machView2.add(cards,"push,grow,bottom");
        machView2.add(machViewButtons,"west");

        machViewModeVar.addObserver(new VariableObserver() {
        	@Override public void valueChanged(Variable m) {
        		cards.selectCard(machViewModeVar.getValue().toString());
        	}});

        Layout dashboard = UWKit.newLayout("nogrid,fillx");
        Layout dro = m_Main.m_PluginMethods.onCreateDROPanel();
        Layout jog = m_Main.m_PluginMethods.onCreateJogPanel();
        Layout fun = m_Main.m_PluginMethods.onCreateUserFuncPanel();
        Layout spindle = m_Main.m_PluginMethods.onCreateSpindlePanel();
        Layout feed = m_Main.m_PluginMethods.onCreateFeedPanel();
        // The user function panel is built before the jog panel because the jog panel embeds it as
        // its SPECIAL card; a plugin-supplied one is embedded the same way.
        if(dro==null)
        	dro=newDROPanels();
        if(fun==null)
            fun = newUserFuncPanel();
        if(jog==null)
        	jog=newJogPanel(fun);
        if(spindle==null)
            spindle = newSpindlePanel();
        if(feed==null)
            feed=newFeedOverridePanel();
        Layout tmp = UWKit.newLayout("flowy,filly,gap 0");
        tmp.add(spindle);
        tmp.add(feed);
        
        // Swaps the jog panel and, on Android only, the onscreen keyboard; the keyboard gets the
        // card layout and both card names to switch between them.
        CardLayout c = UWKit.newCardLayout();
        String a="keybcard",b="jogcard";
        m_OnscreenKeyboard=new OnscreenKeyboard(c, b, a);
        c.addCard(b, jog);
        if(Main.isAndroid()) {
            c.addCard(a, m_OnscreenKeyboard.getLayout());
        }
        // Dashboard order: DRO, spacer, jog/keyboard card, two spacers, then spindle above feed.
        dashboard.add(dro,"aligny center");
        dashboard.add(UWKit.newLayout(),"grow");
        dashboard.add(c,"aligny center,growy");
        dashboard.add(UWKit.newLayout(),"grow");
        dashboard.add(UWKit.newLayout(),"grow");
        dashboard.add(tmp,"growy, aligny center");
        // A plugin's fixed panels take the place of the dashboard, which is still built because
        // the window keeps its DRO and buttons.
        Layout fixedPanels = m_Main.m_PluginMethods.onCreateFixedPanelsView();
        if(fixedPanels==null)
            fixedPanels=dashboard;
        // Null at start, so neither SIMU nor MACH is selected.
        m_SimuONVariable = new SimpleVariable(null);
        m_SimuONVariable.addObserver(new VariableObserver() {
                @Override
                public void valueChanged(Variable m) {
                    Object obj=m.getValue();
                    // Any mode change turns the spindle parameter off before the connection
                    // request.
                    main.m_MachController.getMachState().setParam(MachParam.SPINDLE_ON, false);
                    if(obj==null) {
                        m_Main.requestConnectionStatus(ConnectionState.SHUTDOWN);
                    }
                    if(obj==SIMU) {
                        m_Main.requestConnectionStatus(ConnectionState.SIMULATION);
                    }
                    if(obj==MACH) {
                        m_Main.requestConnectionStatus(ConnectionState.CONNECTED);
                    }
                }});

        Layout machControlButtons = m_Main.m_PluginMethods.onCreateMachControlButtons();
        if(machControlButtons==null) {
    		machControlButtons=UWKit.newLayout("nogrid,fill");
    		machControlButtons.add(m_QuitButton=UWKit.newButton("off_button",""),"gapleft 6");
    		machControlButtons.add(UWKit.newLayout(),"grow");
    	      if(Main.m_Joystick!=null) {
                  machControlButtons.add(UWKit.newToggleButton("button_capslock",Main.m_Joystick.getShiftLockVariable(),"",true,false));
              }
    		machControlButtons.add(UWKit.newLayout(),"grow");
            machControlButtons.add(m_SaveButton=UWKit.newButton("push","Save"),"growy");
    		machControlButtons.add(UWKit.newLayout(),"grow");
    		// SIMU and MACH share one variable: selecting one deselects the other, and null is the
    		// released value, which requests shutdown.
    		machControlButtons.add(m_SimuButton=UWKit.newToggleButton("button_green",m_SimuONVariable,"SIMU", SIMU, null));
    		machControlButtons.add(m_MachButton=UWKit.newToggleButton("button_green",m_SimuONVariable,"MACH", MACH, null));
    		machControlButtons.add(UWKit.newLayout(),"grow");
    		machControlButtons.add(m_CoolantButton=UWKit.newToggleButton("button_blue",m_Main.m_MachController.getMachState().getVariable(MachParam.COOLANT_ON),"COOLANT",true,false));
    		machControlButtons.add(m_SpindleButton=UWKit.newToggleButton("button_blue",m_Main.m_MachController.getMachState().getVariable(MachParam.SPINDLE_ON),"SPINDLE",true,false));
    		machControlButtons.add(UWKit.newLayout(),"grow");
    		// STEP, REVERSE, RUN, HOLD and STOP use throwaway variables; their selection is set
    		// from controller state by the change listener, and clicks go to the actions wired in
    		// setUpActions.
    		machControlButtons.add(m_StepButton=UWKit.newToggleButton("button_white",new SimpleVariable(false), "STEP", true));
    		machControlButtons.add(m_ReverseButton=UWKit.newToggleButton("button_white",new SimpleVariable(false), "REVERSE",true));
    		machControlButtons.add(UWKit.newLayout(),"grow");
    		machControlButtons.add(UWKit.newToggleButton("button_M1",m_Main.m_MachController.getMachState().getVariable(MachParam.PAUSE_AT_M1), "", true,false));
    		machControlButtons.add(UWKit.newLayout(),"grow");
    		machControlButtons.add(m_RunButton=UWKit.newToggleButton("button_green",new SimpleVariable(false), "RUN", true));
    		machControlButtons.add(m_HoldButton=UWKit.newToggleButton("button_yellow",new SimpleVariable(false), "HOLD",true));
    		machControlButtons.add(m_StopButton=UWKit.newToggleButton("button_red",new SimpleVariable(false), "STOP", true));
        }
        Layout machControlsPanel=m_Main.m_PluginMethods.onCreateMachControlsPanel();
        if(machControlsPanel==null) {
            machControlsPanel=UWKit.newTitledLayout("Machining Control","nogrid,fill");
            machControlsPanel.add(m_Main.m_StatusPanel.getLayout(),"gapbottom 4,gaptop 4,growx,bottom");
    		machControlsPanel.add(machControlButtons,"south");
        }
		// These fields are set only when the built-in control buttons are created. If a plugin
		// supplies its own, they stay null and are skipped here.
		if(m_RunButton!=null) {
		m_RunButton            .setSelected(false);
		m_HoldButton           .setSelected(false);
		m_StopButton           .setSelected(false);
		m_StepButton           .setSelected(false);
		m_ReverseButton        .setSelected(false);
		m_CoolantButton        .setSelected(false);
		m_SpindleButton        .setSelected(false);
		}
		if(m_FeedOverrideButton!=null)
		m_FeedOverrideButton   .setSelected(false);
		// Added top to bottom: view cards, dashboard or plugin fixed panels, then the control
		// panel.
		m_Layout.add(machView2,"grow,gapy 0");
		m_Layout.add(fixedPanels,"growx,gapy 0");
		m_Layout.add(machControlsPanel,"growx,gapy 0");
		// Runs after all built-in buttons exist, since it wires actions onto them.
		setUpActions();
		ParameterValidators.initValidators(m_Main.m_MachController);
		// The screen update rate parameter sets the animation frame rate whenever it changes.
		m_Main.m_MachController.getMachState().getVariable(MachParam.SCREEN_UPDATE_RATE).addObserver((source)->{
		    AnimationScheduler.setAnimationFPS(m_Main.m_MachController.getMachState().getParamDouble(MachParam.SCREEN_UPDATE_RATE));
		});
		// A recompile requested by the machine state goes to the G-code editor.
		m_Main.m_MachController.getMachState().setRecompileCallback(()->m_Main.m_GCodeEditor.retrigCompile());
		if(Main.isAndroid()) {
		    // On Android focusing a text field opens the onscreen keyboard for it.
		    UWKit.setTextFieldCallback((textField)->{
		        m_OnscreenKeyboard.activateKeyabord(textField);
		    });
		}
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Null if construction failed before the root layout was created.
	 */
	public Layout getLayout() {
		return m_Layout;
	}


	Map<Button,Integer> m_HomeButtonState;
	/**
	 * Registers the change listener that mirrors controller state into the UI, then wires the
	 * quit, save and machining buttons only if the built-in control buttons were created.
	 */
	private void setUpActions() {
		m_Main.addChangeListener(new ChangeListener() {
			boolean wasRunning=false;
			boolean isRunning=false;
			// Six values filled per entry by the progress queue.
			double[] m_Progress= new double[6];
			double spindleSpeed=-1;
			double feedRate=-1;

			@Override
			public void stateChanged(Object obj) {
				String error=m_Main.m_MachController.getError();
				if(error!=null) {
					// With a file position the error text gets it appended and the editor marks
					// that location.
					FilePos location = m_Main.m_MachController.getErrorFilePos();
					if(location!=null) {
						error+=", on "+location;
						m_Main.m_GCodeEditor.setError(location);
					}
					m_Main.m_MainWindow.setButtonErrorAndBeep(error);
				}
				m_Main.m_StatusPanel.update();
				int inUse;
				// Drains the progress queue; get returns a negative value when empty, and a
				// positive value is passed on as a flag with each path update.
				while((inUse=m_Main.m_MachController.m_ProgressQueue.get(m_Progress))>=0) {
					// Path width is the absolute radius compensation; if that is 0, half the
					// current tool's diameter for tools 1 to 255, e.g. tool 3 with diameter 6.0
					// gives 3.0 from index 2; otherwise it stays 0.
					double machineY=Math.abs(m_Main.m_ActualMachState.getParamDouble(MachParam.RADIUS_COMPENSATION));
					if(machineY==0.0) {
						// fall back to half the diameter of the current tool
						int toolNumber = m_Main.m_ActualMachState.getParamInt(MachParam.CURRENT_TOOL);
						if(toolNumber>0 && toolNumber<=255)
							machineY = m_Main.m_ActualMachState.getParamDouble(MachParam.TOOL_CONFIG_DIAMETER_OFFSET,toolNumber-1)/2.0;
					}
					// Path mode is chosen when the machined tool path width is exactly 0.
					boolean pathMode = m_Main.m_ActualMachState.getParamDouble(MachParam.MACHINED_TOOLPATH_WIDTH)==0.0;
					m_Main.m_ToolpathDisplayPanel.updatePath( pathMode , inUse>0, machineY, m_Progress);
				}
				// The editor's current line is updated only when no compile is in progress.
				if(!m_Main.m_Compiler.isCompiling()) {
					m_Main.m_GCodeEditor.setCurrentMachCode(m_Main.m_MachController.getCurrentMachCodeFilePos());
				}
				
				MachiningState currentMachiningState=m_Main.m_MachController.getMachiningState();
				m_Main.m_GCodeEditor.setEnabled(currentMachiningState);
				// While loading, the run state and buttons are left as they are.
				switch(currentMachiningState) {
				case START_LOADING:
				case LOADING:
					break;
				default:
					// The "Done." message appears once per macro, the first time the state is no
					// longer a run state.
					if(!MachiningState.isRunState(currentMachiningState)) {
						if(m_MacroRunning) {
							m_MacroRunning=false;
							setButtonErrorAndBeep("Done.");
						}
					}
					// Spindle and coolant are switched off only on a run to non-run transition,
					// each only if its auto-off parameter is set.
					wasRunning=isRunning;
					isRunning=MachiningState.isRunState(currentMachiningState);
					if(wasRunning && !isRunning) {
						MachState machState = m_Main.m_MachController.getMachState();
						if(machState.getParamBoolean(MachParam.SPINDLE_ON) && machState.getParamBoolean(MachParam.AUTO_SPINDLE_OFF)) {
							machState.setParam(MachParam.SPINDLE_ON,false);
						}
						if(machState.getParamBoolean(MachParam.COOLANT_ON) && machState.getParamBoolean(MachParam.AUTO_COOLANT_OFF)) {
							machState.setParam(MachParam.COOLANT_ON,false);
						}
					}
					// Button states come from the controller; spindle, coolant and feed override
					// read m_ActualMachState rather than the machine state used for commands.
					if(m_RunButton!=null) {
					m_RunButton             .setSelected(MachiningState.isRunState(currentMachiningState));
					m_HoldButton            .setSelected(MachiningState.isHoldState(currentMachiningState));
					m_StopButton            .setSelected(MachiningState.isStopState(currentMachiningState));
					m_StepButton            .setSelected(m_Main.m_MachController.getSingleStepMode());
					m_ReverseButton         .setSelected(m_Main.m_MachController.getRunReverse());
					m_SpindleButton         .setSelected(m_Main.m_ActualMachState.getParamBoolean(MachParam.SPINDLE_ON));
					m_CoolantButton         .setSelected(m_Main.m_ActualMachState.getParamBoolean(MachParam.COOLANT_ON));
					}
					if(m_FeedOverrideButton!=null)
					m_FeedOverrideButton    .setSelected(m_Main.m_ActualMachState.getParamBoolean(MachParam.FEED_OVERRIDE_ON));
					m_Main.m_GCodeEditor.enableButtons();
				}
			}
		});
		// Without the built-in control buttons there are no button actions to wire up.
		if(m_QuitButton==null)
			return;
		// Quit and Save use ButtonAction, so exceptions they throw become status messages.
		m_QuitButton.addActionListener(new ButtonAction() {
			@Override public void onActionDo() {
				m_Main.tryToQuit();
			}
		});
		m_SaveButton.addActionListener(new ButtonAction() {
			@Override public void onActionDo() {
				saveAll();
			}
		});

		UserActions a=m_Main.m_Actions;
		// RUN carries two listeners, the auto-run action and the run action.
		m_RunButton            .addActionListener(a.m_Action_AUTO_RUN,10);
		m_RunButton            .addActionListener(a.m_Action_RUN);
		m_HoldButton           .addActionListener(a.m_Action_HOLD);
		m_StopButton           .addActionListener(a.m_Action_STOP);
		m_ReverseButton        .addActionListener(a.m_Action_REVERSE);
		m_StepButton           .addActionListener(a.m_Action_STEP);
	}

	/**
	 * Asks for confirmation; only YES saves, Cancel or closing the dialog does nothing.
	 */
	public void saveAll() {
		UWKit.showConfirmDialog(
		    "Save configuration",
		    "<b>Are you sure you want to Save the congiguration?</b><br>",
		    "Yes",null, "Cancel",
		    new DialogCallback(){
			@Override public void onClose(DialogCallback.DialogOptions optionSelected) {
			    if(optionSelected==DialogCallback.DialogOptions.YES) {
			        saveAll2();
			    }}});
	}

	/**
	 * Saves shortcuts and machine state, and on Android also copies the config to the file system;
	 * then saves each plugin's data to its own path.
	 */
	private void saveAll2() {
		try {
			saveState();
			setButtonErrorNoBeep("Machine parameters and state saved");
			// Inside the try, so the Android copy runs only after saveState succeeded.
			if(Main.isAndroid()) {
				ConfigSaveOnAndroid.saveConfigToFileSystem(m_Main);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Save failed with exception "+e.getClass().getSimpleName()+" "+e.getMessage());
			setButtonErrorAndBeep("Save failed with exception "+e.getClass().getSimpleName()+" "+e.getMessage());
		}
		// Plugins are saved even if the state save failed, each in its own try so one failing
		// plugin does not stop the rest.
		for(Plugin plugin:m_Main.m_PluginManager.getPlugins()) {
			try {
				String filePath=PluginManager.getPluginDataFilePath(plugin);
				plugin.onSave(filePath);
			} catch (Exception e) {
				e.printStackTrace();
				String pluginName=PluginManager.getPluginName(plugin);
				System.out.println("Save for plugin '"+pluginName+"' failed with exception "+e.getClass().getSimpleName()+" "+e.getMessage());
				setButtonErrorAndBeep("Save for plugin '"+pluginName+"' failed with exception "+e.getClass().getSimpleName()+" "+e.getMessage());
			}
		}
	}
}
