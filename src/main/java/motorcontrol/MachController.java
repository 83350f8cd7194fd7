/*
 * Runs a CNC machine from a doubly linked list of Machcode entries, using a machining state
 * machine whose current state is stored in MachState. UI threads call the synchronized request
 * methods, which check the current state and then set a transitional state such as START_LOADING,
 * START_RUNNING, PAUSING or STOPPING; setMachiningState wakes any waiters, and interrupts cut
 * sleeps short. A single high-priority background thread, backgroundRun2, acts on each state in
 * turn. Loading feeds the whole list through a display planner whose pipeline draws the planned
 * toolpath and checks limits. Running feeds one code at a time, forward or backward, through a
 * move planner whose pipeline checks limits and queues motor step positions, while observers keep
 * the axis-to-motor maps and the spindle and coolant outputs in step with MachState and push and
 * pop save and restore the program position.
 */
package motorcontrol;

import com.obladex.motorcontroller.MotorController;
import com.obladex.plugin.ConnectionState;
import com.obladex.uwk.NumericVariable;
import com.obladex.uwk.Observable;
import com.obladex.uwk.Observer;
import com.obladex.uwk.SimpleVariable;

import obladex.LimitChecker;
import obladex.Main;
import obladex.PluginMethods;
import obladex.ToolpathDisplayPanel;
import obladex.gcode.FilePos;
import obladex.gcode.Interpreter;
import obladex.gcode.MachParam;
import obladex.gcode.MachState;
import obladex.gcode.Machcode;
import obladex.gcode.ParameterValidators;
import obladex.planner.MovePipeline;
import obladex.planner.PlotDataDouble;
import obladex.planner.PlotDataObject;
import obladex.planner.QuinticToolPathPlanner;
import obladex.planner.ToolPathPlanner;
import obladex.planner.ToolPathPlannerInterface;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedList;

import brivatro.BrivaTroMotorController;
import toad4.Toad4MotorController;
import toad4.ToadCommSerial;

/**
 *
 * The MachController class provides CNC machine
 * control and manages the interface to axis move planners, limit checkers,
 * and motor controllers
 *
 * Threading.
 *
 * the UI threads invoke methods on this class to get/set state
 *
 * the background thread loads G-code into the display planner and sends
 * machine code to the move planner; it is woken by interrupts and notifications
 * when the machining state changes
 *
 */
public final class MachController {
    private static final boolean LOG_EXCECUTE = false;

    /**
     * Last value given to setPairXA, which also passes it on to the motor controller.
     */
    private volatile boolean m_PairXA;
    /**
     * True when MachParam.MOTOR_CONTROLLER equals MOTOR_CONTROLLER_TOAD4_PLUS at construction; it
     * does not change afterwards.
     */
    private boolean m_IsBrivaTro;
    private PluginMethods m_PluginMethods;
    /**
     * Panel that shows the planned and machined toolpaths. The display pipeline appends to its
     * planned path, and starting a fresh run or stopping clears the machined path.
     */
    private volatile ToolpathDisplayPanel m_ToolpathDisplayPanel;
    /**
     * Chosen in the constructor from MachParam.MOTOR_CONTROLLER. The move pipeline queues step
     * positions to it, and homing, jogging, probing and the spindle and coolant outputs all go
     * through it.
     */
    public volatile MotorController m_MotorController;
    /**
     * Planner for real motion. Its pipeline checks limits, converts each end position to motor
     * steps and queues it to the motor controller.
     */
    private volatile ToolPathPlannerInterface m_MovePlanner;
    /**
     * Planner used only while loading, so the whole program can be drawn, limit-checked and timed
     * without moving the machine.
     */
    private volatile ToolPathPlannerInterface m_DisplayPlanner;
    /**
     * Separate state named DISPLAY, built from m_MachState. SET_PARAMETER codes met while loading
     * are applied here, so loading never changes the live machine parameters, and the display
     * pipeline reads spindle state and tool radius from it.
     */
    private volatile MachState m_DisplayMachState;
    /**
     * Created fresh by each startLoading from the current parameters, and also collects the
     * toolpath extents passed to the display panel. While it is null, both pipelines skip the
     * limit check.
     */
    private volatile LimitChecker m_MoveLimitChecker;
    /**
     * Digital output channels driven by updateSpindle and updateCoolant; the analog channel
     * carries spindle speed as a value from 0 to 255.
     */
    public static final int SPINDLE_FORWARD_OUTPUT = 0;
    public static final int SPINDLE_REVERSE_OUTPUT = 1;
    public static final int COOLANT_OUTPUT = 2;
    public static final int SPEED_ANALOG_OUTPUT = 0;
    /**
     * Values of MachParam.MOTOR_CONTROLLER that the constructor maps to the two motor controller
     * implementations.
     */
    public static final int MOTOR_CONTROLLER_TOAD4 = 1;
    public static final int MOTOR_CONTROLLER_TOAD4_PLUS = 2;
    /**
     * Receives one entry for each move queued to the motor controller: the spindle-on flag as 1 or
     * 0, the display tool radius and the axis end position.
     */
    public ProgressQueue m_ProgressQueue = new ProgressQueue();
    /**
     * Snapshot taken by push and restored by pop. While m_Pushed is true the fields below hold the
     * outer program's position, and m_PushedStopped records that the machine was STOPPED at push
     * time, so reaching the end of the inner program stops rather than pauses.
     */
    private volatile boolean m_Pushed = false;
    private volatile Machcode m_PushedCurrentMachCode;
    private volatile Machcode m_PushedFirstMachCode;
    private volatile int m_PushedPausedAtMachCodeID;
    private volatile double[] m_PushedPausedAtPosition;
    private volatile boolean m_PushedStopped = false;
    private volatile boolean m_PushedMachiningAtStart;
    private volatile boolean m_PushedMachiningAtEnd;
    /**
     * Set by each startCycle (null from the overload without a callback) and called with m_Error
     * each time PAUSING or STOPPING completes, until another startCycle replaces it.
     */
    private volatile CompletionCallback m_CompletionCallback;
    /**
     * Wall-clock time in milliseconds at which the current or last DWELL ends.
     */
    private volatile long m_DwellUntil;
    /**
     * The only thread that runs backgroundRun2. pauseCycle, stopCycle and setSingleStepMode
     * interrupt it so that sleeps in dwell, homing or motor tests end promptly and the new state
     * is read.
     */
    public volatile Thread m_RealTimeThread2;
    /**
     * Receives operator messages from OPERATOR_MSG codes; it is passed null at the start of each
     * run and on stop.
     */
    private volatile StatusDisplay m_StatusDisplay;
    public int HISTOGRAM_SIZE = 100;
    public static final int HISTOGRAM_BUCKETS = 1000;
    private volatile int[] m_Histogram = new int[HISTOGRAM_BUCKETS];
    // axis motor remapping
    /**
     * motor number for each axis
     */
    private volatile int[] m_MotorFromAxis;
    /**
     * axis number for each motor
     */
    private volatile int[] m_AxisFromMotor;
    /**
     * Set from outside through setCompiling; checkStartCyclePrerequisites refuses to run while it
     * is true.
     */
    private volatile boolean m_Compiling;
    private volatile MachiningState m_PreviousState = null;
    private volatile double[] m_GetPlannerPosition;
    /**
     * the machine's state
     */
    public MachState m_MachState;
    /**
     * used internall to this module to store what state the machine should enter
     * after an in progress load G-code operation is done
     */
    private volatile MachiningState m_PostLoadMachiningState;
    /**
     * true when already loaded G-code is being loaded again
     */
    private volatile boolean m_Reloading;
    /**
     * the machcode.m_MachCodeID that the machine was paused on
     */
    private volatile int m_PausedAtMachCodeID;
    /**
     * the machine's last known position when paused
     */
    private volatile double[] m_PausedAtPosition;// start with NULL
    /**
     * has the toolpath gone outside the limits
     */
    private volatile boolean m_OutOfLimits;
    /**
     * Last error from setError. It is kept after getError clears the message so it can be handed
     * to the completion callback, and only clearError resets it.
     */
    private volatile String m_Error;
    /**
     * Message that getError returns once. setError fills it, and stopStopWatch fills it with a
     * run-time summary only when it is empty, so a pending error is never replaced by the summary.
     */
    private volatile String m_ErrorMessage2;
    /**
     * File position for the error message; null for errors not tied to a line.
     */
    private volatile FilePos m_ErrorFilePos2;
    private volatile long T0;
    private volatile long m_Average;
    private volatile long m_Maximum;
    /**
     * Index of the motor under test, or -1 when no test is running. startTest sets it, and it is
     * reset after motorTest returns.
     */
    private volatile int m_MotorTestMotor = -1;
    /**
     * Distance in axis units that queueMotionTest adds to the axis position at the tested motor's
     * index.
     */
    private volatile double m_MotorTestRunLength = 0;
    /**
     * True when MOTOR_HOME_POLARITY_OFFSET for the tested motor is zero or more. It decides
     * whether the test homes before and after the run.
     */
    private volatile boolean m_MotorTestHasHomeSwitch;
    /**
     * Motor step positions read after the first homing. The tested motor's step count after the
     * second homing is compared with them.
     */
    private volatile int[] m_MotorTestHomePosition;
    /**
     * the first loaded machine code
     */
    private volatile Machcode m_FirstMachCode;// null if no G-code loaded
    /**
     * the next machine code to be processed
     */
    private volatile Machcode m_CurrentMachCode;
    /**
     * Set by processMachCode before each code runs. When the list runs out, its ID becomes the
     * resume point.
     */
    private volatile Machcode m_LastProcessedMachCode;// last MachCode that was processed
    /**
     * Advanced by one code per loadMachCode call. A STOP code or the end of the list sets it to
     * null, which ends the LOADING loop.
     */
    private volatile Machcode m_LoadingMachCode;// the next MachCode to load into the display planner
    /**
     * When true, processMachCode follows m_Prev links and runs moves backwards. It can only be
     * changed while paused or stopped.
     */
    private volatile boolean m_RunReverseMode;// run the G-code backwards
    /**
     * When true, processMachCode pauses before each code whose FilePos object differs from the
     * current one.
     */
    private volatile boolean m_SingleStepMode;
    /**
     * machining has reached the start of the program
     */
    private volatile boolean m_MachiningAtStart;
    /**
     * machining state is at end of program
     */
    private volatile boolean m_MachiningAtEnd;
    private double m_Odometer = 0;
    @SuppressWarnings("unused")
    private double[] m_Move0;
    /**
     * Estimated program time in seconds, returned by the display planner. Only loads started from
     * STOPPED update it, and getElapseRunTimeString uses it to show the time left.
     */
    private double m_EstimatedRunTime;//estimated based upon plan of the planner
    /**
     * Stopwatch state in seconds from getTime. A start time of 0 means not started since the last
     * reset; the lap start is taken on each start and the stop time on each stop.
     */
    private boolean m_StopWatchOn = false;
    private double m_StopWatchStartTime = 0;//when resets set to time 0
    private double m_StopWatchStopTime = 0;
    private double m_StopWatchLapStartTime;
    private double m_StopWatchLapTime = 0;
    private double m_TotalRunTime = 0;
    /**
     * Makes checkSpindleOn warn only once per pause; pauseCycle and stopCycle clear it.
     */
    private boolean m_WarningGiven;

    /**
     * @return the m_OutputOverrideOn
     */
    public SimpleVariable getOutputOverrideOn() {
        return m_OutputOverrideOn;
    }
    /**
     * When true, updateSpindle and updateCoolant drive the outputs from the override variables
     * below instead of from MachState.
     */
    private SimpleVariable m_OutputOverrideOn = new SimpleVariable(false);

    /**
     * @return the m_SpindleSpeedOverride
     */
    public SimpleVariable getSpindleSpeedOverride() {
        return m_SpindleSpeedOverride;
    }
    /**
     * Spindle speed override as a percentage limited to 0 to 100; updateSpindle scales it to the 0
     * to 255 analog output.
     */
    private SimpleVariable m_SpindleSpeedOverride = new NumericVariable(0d, 0, 100);

    /**
     * @return the m_SpindleForwardOverride
     */
    public SimpleVariable getSpindleForwardOverride() {
        return m_SpindleForwardOverride;
    }
    private SimpleVariable m_SpindleForwardOverride = new SimpleVariable(false);

    /**
     * @return the m_SpindleReverseOverride
     */
    public SimpleVariable getSpindleReverseOverride() {
        return m_SpindleReverseOverride;
    }
    private SimpleVariable m_SpindleReverseOverride = new SimpleVariable(false);

    /**
     * @return the m_CoolantOverride
     */
    public SimpleVariable getCoolantOverride() {
        return m_CoolantOverride;
    }
    private SimpleVariable m_CoolantOverride = new SimpleVariable(false);

    /**
     * Current step of the motor test sequence run by motorTest; TEST_START sets it to HOME0.
     */
    private volatile MotorTestState m_MotorTestState;

    /**
     * cache of the file position of the machine code paused at
     */
    private int m_CachedPausedAtMachCodeID;
    /**
     * Refreshed by getCurrentMachCodeFilePos only when m_PausedAtMachCodeID differs from
     * m_CachedPausedAtMachCodeID, so repeated UI queries while paused do not walk the list each
     * time.
     */
    private FilePos m_CachedPauseAtMachCodeFilePos;

    final boolean debug = false;
    MotorTestState state0;
    private Machcode debugCurrentMachCode;
    MachiningState m_State0;

    /**
     * @param m_PairXA the m_PairXA to set
     */
    public void setPairXA(boolean m_PairXA) {
        // Stored first, so isPairXA matches the value the motor controller was given.
        this.m_PairXA = m_PairXA;
        m_MotorController.setPairXA(m_PairXA);
    }

    /**
     * @return the m_PairXA
     */
    public boolean isPairXA() {
        return m_PairXA;
    }

    /**
     * Writes the machine state as UTF-8 JSON to stateFile, replacing any existing file. It throws
     * unless the machine is PAUSED or STOPPED; passing null means the error text never says
     * already.
     */
    public synchronized void saveState(String stateFile) throws Exception {

        ensurePausedOrStopped(null);
        String json = m_MachState.getStateAsJSON();
        Files.write(Paths.get(stateFile), json.getBytes(StandardCharsets.UTF_8));

    }

    /**
     * return true when machining has reached the end of the program
     * in the current run direction
     */
    public boolean machiningIsAtEnd() {
        // In reverse the program start is where the run ends, so m_MachiningAtStart is reported
        // instead of m_MachiningAtEnd.
        return m_RunReverseMode ? m_MachiningAtStart : m_MachiningAtEnd;
    }

    /**
     * currently always returns false
     */
    public synchronized boolean checkIfLoadedMachCodeIsStale() {
        return false;
    }

    /**
     * Compares the first loaded code's position with the current axis position, reading the motors
     * through getAxisPos first. Any exact difference counts as stale, and it returns false when
     * nothing is loaded.
     */
    private synchronized boolean checkIfLoadedMachCodeIsStale_() {
        if (m_FirstMachCode == null) {
            return false;
        } else {
            double[] loadedAtPos = m_FirstMachCode.getPosition();
            double[] posNow = getAxisPos();
            // Only the axes present in both arrays are compared.
            int minSize = Math.min(loadedAtPos.length, posNow.length);
            for (int ii = 0; ii < minSize; ii++) {
                if (loadedAtPos[ii] != posNow[ii]) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Reloads the program through the display planner with a capture callback, then shows the
     * collected trajectory data. It does nothing when no program is loaded; any exception is
     * printed and no plot is shown.
     */
    public void showPlanPlotter() {

        try {
            if (m_FirstMachCode == null) {
                return;
            }
            PlotDataObject pdo = new PlotDataObject();
            PlotDataDouble pdd = new PlotDataDouble();
            // Single-element arrays let the capture lambda update these values, since a lambda
            // cannot assign to the method's locals.
            int[] lenth = {0};
            double[] maxVelocity = {0};
            m_DisplayPlanner.setCapture((object, velocity, data) -> {
                pdo.add(object);
                int lenth1 = data.length;
                // The first capture fixes the number of values per sample, and every later sample
                // must match it, so the flat list in pdd can be split back into rows of lenth[0]
                // values.
                if (lenth[0] == 0) {
                    lenth[0] = lenth1;
                } else if (lenth[0] != lenth1) {
                    throw new IllegalArgumentException("BUG, inconsistent capture data lengths " + lenth[0] + " != " + lenth1);
                }

                for (int ii = 0; ii < data.length; ii++) {
                    pdd.add(data[ii]);
                }
                if (velocity > maxVelocity[0]) {
                    maxVelocity[0] = velocity;
                }
            });
            // Passing true (reload) leaves m_PausedAtMachCodeID unchanged, and load blocks until
            // the background thread has fed the whole program through the capturing planner.
            load(m_FirstMachCode, true);
            // Later loads would otherwise keep adding samples to these lists.
            m_DisplayPlanner.setCapture(null);// turn it off 
            double acceleration = m_MachState.getParamDouble(MachParam.CYCLE_TIME);
            double junctionDeviation = m_MachState.getParamDouble(MachParam.MAX_ACCELERATION);
            TrajectoryPathPlotter.showTrajectoryData(pdo, pdd, lenth[0], acceleration, maxVelocity[0], junctionDeviation,
                    m_MachState.getParamDouble(MachParam.MAX_JERK));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Acts only when STOPPED. It reads the motors, then for each of six axes flagged with
     * MOTOR_AUTO_ZERO_OFFSET whose local position is not 0, calls setWorkOffsetFromLocal with 0.
     * If any axis changed, it throws, which aborts startCycle; the next RUN finds those positions
     * at 0 and goes ahead.
     */
    private void checkAutoZero() {
        if (getMachiningState() == MachiningState.STOPPED) {
            syncMachStateWithMotorPositions();
            LinkedList<String> zeroed = new LinkedList<>();
            for (int axisNo = 0; axisNo < 6; axisNo++) {
                if (m_MachState.getParamBoolean(MachParam.MOTOR_AUTO_ZERO_OFFSET, axisNo)) {
                    if (m_MachState.getLocalPos(axisNo) != 0) {
                        m_MachState.setWorkOffsetFromLocal(axisNo, 0);
                        zeroed.add(getAxisLetterFromMotor(motorFromAxis(axisNo)));
                    }

                }
            }
            // Builds the axis list for the message. One axis gives "X axis has"; X, Y and Z give
            // "X,Y and Z axes have", because the last name is joined with "and" and the others
            // with a comma.
            if (!zeroed.isEmpty()) {
                String axisZeroed = "";
                if (zeroed.size() == 1) {
                    axisZeroed = zeroed.getFirst() + " axis has";
                } else {
                    for (String axis : zeroed) {
                        if (!axisZeroed.isEmpty()) {
                            if (axis == zeroed.getLast()) {
                                axisZeroed += " and ";
                            } else {
                                axisZeroed += ",";
                            }
                        }
                        axisZeroed += axis;
                    }
                    axisZeroed += " axes have";
                }
                throw new IllegalArgumentException(axisZeroed + " been auto ZEROed, press RUN again to start machining.");
            }
        }
    }

    /**
     * Applies only when resuming from PAUSED with SPINDLE_ON false. The first attempt throws a
     * warning and sets m_WarningGiven; the next RUN in the same pause goes ahead.
     */
    private void checkSpindleOn() {
        if (getMachiningState() == MachiningState.PAUSED) {
            if (!m_MachState.getParamBoolean(MachParam.SPINDLE_ON)) {
                if (!m_WarningGiven) {
                    m_WarningGiven = true;
                    throw new IllegalArgumentException("Warning Spindle not ON!!!  Press RUN again to start machining.");
                }
            }
        }
    }

    /**
     * Throws at the first failed check, in this order: motor parameters; PAUSED or STOPPED and
     * connected; a non-manual jog mode; no compile in progress; a loaded program; not already at
     * the end for the current direction.
     */
    public synchronized void checkStartCyclePrerequisites() {
        ParameterValidators.validateMotorParameters(this);
        ensurePausedOrStoppedAndConnected(MachiningState.RUNNING);
        if (m_MachState.getParamInt(MachParam.JOG_MODE) == MachParam.JogModeManual) {
            throw new IllegalArgumentException("In MANUAL Jog mode, select non-manual jog mode to be able to RUN");
        }
        if (m_Compiling) {
            throw new IllegalArgumentException("G-code processing in progress");
        }
        if (m_FirstMachCode == null) {
            throw new IllegalArgumentException("No G-code loaded");
        }
        if (!m_RunReverseMode && m_MachiningAtEnd) {
            throw new IllegalArgumentException("Already at the end of program, press STOP to rewind");
        }
        if (m_RunReverseMode && m_MachiningAtStart) {
            throw new IllegalArgumentException("Already at the start of program, toggle REVERSE to run forward");
        }
    }

    /**
     * request that the system starts running
     */
    public synchronized void startCycle(MachController.CompletionCallback callback) {
        // Starts without auto-zeroing, using the given callback.
        startCycle(false, callback);
    }

    /**
     * Starts with no completion callback, replacing any earlier one.
     */
    public synchronized void startCycle(boolean autoZeroing) {
        startCycle(autoZeroing, null);
    }

    /**
     * request that the system starts running
     */
    public synchronized void startCycle(boolean autoZeroing, MachController.CompletionCallback callback) {
        // Errors from the previous run are cleared first, so they do not reach the new callback or
        // block the stop summary message.
        clearError();
        checkStartCyclePrerequisites();
        if (autoZeroing) {
            checkAutoZero();
        }
        checkSpindleOn();
        // The run leaves the end it starts from: running forward clears at-start, and running
        // backward clears at-end.
        if (m_RunReverseMode) {
            m_MachiningAtEnd = false;
        } else {
            m_MachiningAtStart = false;
        }

        m_StatusDisplay.setOperatorMessage(null);
        syncMachStateWithMotorPositions();
        // A fresh run begins at the first code, with no return move and a reset stopwatch. From
        // PAUSED, the saved resume code and position are kept so that startRunning returns to
        // them.
        if (getMachiningState() == MachiningState.STOPPED) {
            // start a brand new
            m_PausedAtMachCodeID = m_FirstMachCode.m_MachCodeID;
            m_PausedAtPosition = null;
            m_ToolpathDisplayPanel.clearMachinedPath();//if start a new plot clear the old one out
            resetStopWatch();
        }
        m_CompletionCallback = callback;
        // The background thread carries out the start; this method returns without waiting for it.
        setMachiningState(MachiningState.START_RUNNING);
    }

    /**
     * request that the system transitions from the running state to the pausing state,
     * and then finally the paused state
     */
    public synchronized void pauseCycle() {
        // Returns quietly when already PAUSED. Pausing is only possible from RUNNING or STEP_WAIT,
        // and a pause or stop already in progress throws.
        MachiningState machiningState = getMachiningState();
        ensureNotPausingNorStopping(machiningState);
        if (machiningState == MachiningState.PAUSED || machiningState == MachiningState.PAUSING) {
            return;
        }
        if (machiningState != MachiningState.RUNNING && machiningState != MachiningState.STEP_WAIT) {
            throw new IllegalArgumentException("Machining not in progress");
        }
        setMachiningState(MachiningState.PAUSING);
        // The interrupt wakes the background thread from a dwell, homing poll or planner wait, so
        // it reads PAUSING.
        m_RealTimeThread2.interrupt();//nudge it, it might be sleeping
        m_WarningGiven = false;
    }

    /**
     * request that the system transitions from the running state to the stopping state,
     * and then finally to the stopped state
     */
    public synchronized void stopCycle() {
        // Both end flags are cleared even when already STOPPED, so STOP rewinds a program that ran
        // to its end. Only RUNNING or PAUSED can move to STOPPING.
        ensureNotPausingNorStopping(getMachiningState());
        m_MachiningAtStart = false;
        m_MachiningAtEnd = false;
        if (getMachiningState() == MachiningState.STOPPED) {
            return;
        }
        if (getMachiningState() != MachiningState.RUNNING && getMachiningState() != MachiningState.PAUSED) {
            throw new IllegalArgumentException("Machining not in progress");
        } 
        m_ToolpathDisplayPanel.clearMachinedPath();
        setMachiningState(MachiningState.STOPPING);
        m_RealTimeThread2.interrupt();//nudge it, it might be sleeping
        m_WarningGiven = false;
    }

    /**
     * Aborts all motor activity, but only while STOPPED or PAUSED; in any other state it does
     * nothing.
     */
    public synchronized void stopEverything() {
        if (getMachiningState() == MachiningState.STOPPED || getMachiningState() == MachiningState.PAUSED) {
            m_MotorController.abortAll();
        }
    }

    /**
     * Sets the resume point to the first code on line_no of filename whose ID is not -1, records
     * the current local position as the paused position and enters PAUSED, so the next RUN
     * continues from there. When no code matches, only the end flags change.
     */
    public synchronized void gotoLine(String filename, int line_no) {
        ensurePausedOrStopped(MachiningState.PAUSED);
        m_MachiningAtEnd = false;
        m_MachiningAtStart = false;
        Machcode machCode = m_FirstMachCode;
        while (machCode != null) {
            if (machCode.m_FilePos != null && machCode.m_FilePos.getLineNo() == line_no
                    && filename.equals(machCode.m_FilePos.getFileName())
                    && machCode.m_MachCodeID != -1) {
                m_PausedAtPosition = m_MachState.axisToLocal(getAxisPos());
                m_PausedAtMachCodeID = machCode.m_MachCodeID;
                m_CurrentMachCode = machCode;
                setMachiningState(MachiningState.PAUSED);
                break;
            }
            machCode = machCode.m_Next;
        }
    }

    /**
     * Prints up to 102 codes from machCode onward. The count is checked after each print, and
     * printing stops once the count passes 100.
     */
    public static void dumpMachCode(Machcode machCode) {
        int nn = 0;
        System.out.println("MachController.dumpMachCode()");
        while (machCode != null) {
            System.out.println(machCode);
            machCode = machCode.m_Next;
            if (nn++ > 100) {
                break;
            }
        }
    }

    /**
     * Setting the start time to 0 makes the next startStopWatch begin a new total.
     */
    private void resetStopWatch() {
        m_StopWatchStartTime = 0;
        m_StopWatchStopTime = 0;
        m_StopWatchOn = false;
        m_StopWatchLapStartTime = 0;
        m_StopWatchLapTime = 0;
    }

    /**
     * Does nothing if the stopwatch is already on. Each start opens a new lap, and the first start
     * after a reset also records the run start and sets the total to zero.
     */
    private void startStopWatch() {
        if (m_StopWatchOn) {
            return;
        }
        m_StopWatchOn = true;
        double currentTime = getTime();
        m_StopWatchLapStartTime = currentTime;
        if (m_StopWatchStartTime == 0) {
            m_StopWatchStartTime = currentTime;
            m_TotalRunTime = 0;
        }
    }

    /**
     * Does nothing if the stopwatch is off. Otherwise it adds the lap time, records the stop time
     * and builds a summary such as "Machining paused total run time 2 min 0 sec". The background
     * thread calls it after setting PAUSED but before setting STOPPED, so the state read here
     * gives "paused" or "stopped" correctly.
     */
    private void stopStopWatch() {
        if (!m_StopWatchOn) {
            return;
        }
        double currentTime = getTime();
        m_StopWatchLapTime += (currentTime - m_StopWatchLapStartTime);
        m_StopWatchStopTime = currentTime;
        m_TotalRunTime += m_StopWatchLapTime;
        String error = "Machining " + (getMachiningState() == MachiningState.PAUSED ? "paused" : "stopped");
        error += " total " + getElapseRunTimeString();
        if (m_ErrorMessage2 == null) {
            this.m_ErrorMessage2 = error;
            this.m_ErrorFilePos2 = null;
        }
        m_StopWatchOn = false;

    }

    /**
     * Truncates to whole seconds and leaves out leading zero units, with a trailing space on each
     * result. 3725.9 gives "1 hr 2 min 5 sec", 125 gives "2 min 5 sec" and 42.7 gives "42 sec".
     */
    public static String formatTime(double seconds) {
        long secondsLong = (long) seconds;
        long hours = secondsLong / 3600;
        long minutes = (secondsLong % 3600) / 60;
        long remainingSeconds = secondsLong % 60;

        if (hours > 0) {
            return String.format("%d hr %d min %d sec ", hours, minutes, remainingSeconds);
        } else if (minutes > 0) {
            return String.format("%d min %d sec ", minutes, remainingSeconds);
        } else {
            return String.format("%d sec ", remainingSeconds);
        }
    }

    /**
     * Returns null when no program is loaded, and also while push has set the program aside.
     */
    public synchronized Machcode getLoadedMachCode() {
        return m_FirstMachCode;
    }

    /**
     * loads machine code into the display planner on the background thread
     * and waits until loading is done
     */
    public synchronized boolean load(Machcode machCode, boolean reloading) {
        // Refuses while PAUSING or STOPPING. It sets the program and START_LOADING, then waits in
        // 100 ms steps until the background thread leaves the three loading states. wait releases
        // this monitor, which the background thread needs for its synchronized setMachiningState
        // calls; STOP_LOADING restores the state recorded here, which ends the wait.
        ensureNotPausingNorStopping(getMachiningState());
        MachiningState originalState = getMachiningState();
        try {
            // set up things for the display planner on the background thread
            m_FirstMachCode = machCode;
            m_PostLoadMachiningState = originalState;
            m_Reloading = reloading;
            setMachiningState(MachiningState.START_LOADING);
            while (getMachiningState() == MachiningState.START_LOADING
                    || getMachiningState() == MachiningState.LOADING
                    || getMachiningState() == MachiningState.STOP_LOADING) {
                wait(100);
            }
            // A first load resets the resume point to the first code; a reload keeps the current
            // one.
            if (!reloading) { // only move the index if loading
                m_PausedAtMachCodeID = m_FirstMachCode.m_MachCodeID;
            }
            return true;
        } catch (Exception e) {// make sure that the state machine unwinds
            setMachiningState(originalState);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * sets the run direction, only allowed while paused or stopped
     */
    public synchronized void setRunReverse(boolean runReverse) {
        // Changing direction is refused while anything is running or when the controller is not
        // connected.
        ensurePausedOrStoppedAndConnected(null);
        m_RunReverseMode = runReverse;
    }

    /**
     * Needs a connection but not a stopped machine. If turned on during a run, it moves to
     * STEP_WAIT: the background thread stops the planner, takes the planner's current code as the
     * resume point and starts running again from it, now pausing at each new line.
     */
    public synchronized void setSingleStepMode(boolean singleStepMode) {
        ensureConnected();
        m_SingleStepMode = singleStepMode;
        if (m_SingleStepMode && getMachiningState() == MachiningState.RUNNING) {
            setMachiningState(MachiningState.STEP_WAIT);
            m_RealTimeThread2.interrupt();
        }
    }

    public MotorController getMotorController() {
        return m_MotorController;
    }

    //**************************** implementation of exposed methods ************************
    /**
     * returns the name of the motor that is currently under test, null if no motors are under test
     */
    public String getMotorUnderTest() {
        // Returns the axis letter mapped to the tested motor, or null when no test is running.
        if (m_MotorTestMotor < 0) {
            return null;
        }
        return getAxisLetterFromMotor(m_MotorTestMotor);
    }

    /*
     * @return Axis letter associated with motor or null
     */
    public String getAxisLetterFromMotor(int motor) {
        // Looks up the axis currently mapped to the motor and returns that axis's letter.
        return Interpreter.getAxisLetter(m_AxisFromMotor[motor]);
    }

    public String getAxisLetter(int axis) {
        return Interpreter.getAxisLetter(axis);
    }

    /**
     * A negative axis returns -1 without indexing the array. Otherwise the result is the axis's
     * master motor, which is itself negative when no motor is assigned.
     */
    public int motorFromAxis(int axis) {
        if (axis < 0) {
            return -1;
        }
        return m_MotorFromAxis[axis];
    }

    /**
     * returns the current machining state
     */
    public MachiningState getMachiningState() {
        // The state lives in m_MachState, so every thread reads it from there.
        return m_MachState.getMachiningState();
    }

    public MachState getMachState() {
        return m_MachState;
    }

    /**
     * True between push and pop, while a pushed program runs instead of the loaded one.
     */
    public synchronized boolean isMacro() {
        return m_Pushed;
    }

    public void setCompiling(boolean isIt) {
        m_Compiling = isIt;
    }

    public boolean isCompiling() {
        return m_Compiling;
    }

    public boolean getRunReverse() {
        return m_RunReverseMode;
    }

    public boolean getSingleStepMode() {
        return m_SingleStepMode;
    }

    /**
     * remaps the motor position on sync with machine axis
     */
    public double[] axisPositionFromMotorPosition(int[] motorPosition) {
        // Always returns six entries. Each index is treated as an axis: its master motor comes
        // from m_MotorFromAxis, and that motor's step count divided by the axis's
        // MOTOR_STEP_RATIO_OFFSET is the position. For example, 4000 steps at a ratio of 2000
        // gives 2.0; axes without a motor stay at 0.
        double[] pos = new double[6];
        for (int ii = 0; ii < motorPosition.length; ii++) {
            int axisNo = m_MotorFromAxis[ii];
            // note that each motor can only control one axis
            if (axisNo >= 0) {
                pos[ii] = motorPosition[axisNo] / m_MachState.getParamDouble(MachParam.MOTOR_STEP_RATIO_OFFSET, ii);
            }
        }
        return pos;
    }

    /**
     * Reverses axisPositionFromMotorPosition, rounding to the nearest step. For example, 1.23456
     * units at a ratio of 2000 gives 2469.12, stored as 2469 at the axis's master motor; motors
     * with no axis stay at step 0.
     */
    private int[] motorPositionFromAxisPosition(double[] position) {
        int[] motor_position = new int[6];
        double[] axisScale = m_MachState.m_DoubleValues;
        for (int ii = 0; ii < position.length; ii++) {
            int axisNo = m_MotorFromAxis[ii];
            // note that each motor can only control one axis
            if (axisNo >= 0) {
                motor_position[axisNo] = (int) Math.round(position[ii] * m_MachState.getParamDouble(MachParam.MOTOR_STEP_RATIO_OFFSET, ii));
            }
        }
        return motor_position;
    }

    /**
     * Clears all three error fields; called at the start of each cycle.
     */
    private void clearError() {
        m_Error = null;
        m_ErrorMessage2 = null;
        m_ErrorFilePos2 = null;
    }

    /**
     * returns the error message and clears it
     */
    public String getError() {
        // Each message is returned only once; m_Error and the file position remain.
        String tempMessage = m_ErrorMessage2;
        m_ErrorMessage2 = null;
        return tempMessage;
    }

    /**
     * Logs to standard output and fills all three error fields. m_Error keeps the text for the
     * completion callback after getError has cleared the message.
     */
    private void setError(FilePos filePos, String create) {
        System.out.println("ERROR LOG: " + create + ",on " + filePos);
        this.m_ErrorMessage2 = create;
        this.m_ErrorFilePos2 = filePos;
        this.m_Error = create;
    }

    public FilePos getErrorFilePos() {
        return m_ErrorFilePos2;
    }

    /**
     * While PAUSED, returns the file position of the resume code. It looks this up only when the
     * resume ID changes and keeps the previous value when the lookup finds nothing. Otherwise it
     * prefers the code the move planner reports as current, falls back to the next code to
     * process, and returns null when both are null.
     */
    public FilePos getCurrentMachCodeFilePos() {
        if (m_MachState.getMachiningState() == MachiningState.PAUSED) {
            if (m_CachedPausedAtMachCodeID != m_PausedAtMachCodeID) {
                m_CachedPausedAtMachCodeID = m_PausedAtMachCodeID;
                Machcode machCode = findMachCode(m_PausedAtMachCodeID);
                if (machCode != null) {
                    m_CachedPauseAtMachCodeFilePos = machCode.m_FilePos;
                }
            }
            return m_CachedPauseAtMachCodeFilePos;
        } else {
            Machcode planningMachCode = m_MovePlanner.getCurrentMachCode();
            Machcode machCode;
            if (planningMachCode == null) {
                machCode = m_CurrentMachCode;
            } else {
                machCode = planningMachCode;
            }
            if (machCode != null) {
                return machCode.m_FilePos;
            }
            return null;
        }
    }

    //**************************** implementation of exposed methods ************************
    public void setConnectionState(ConnectionState newState) {
        m_MotorController.setConnectionState(newState);
    }

    public int getNumberOfMotors() {
        return m_MotorController.getNumberOfMotors();
    }

    public int[] getMotorPosition() {
        return m_MotorController.getMotorPosition();
    }

    /**
     * @return the m_IsBrivaTro
     */
    public boolean isBrivaTro() {
        return m_IsBrivaTro;
    }

    /**
     * Chooses the motor controller, registers observers for axis mapping, spindle and coolant, and
     * builds both planners with their pipelines. It starts backgroundRun2 last, after the planners
     * and maps exist.
     */
    public MachController(MachState appState, int numberOfMotors,
            BrivaTroMotorController.ToadPlusCommInterface tpci, StatusDisplay statusDisplay,
            ToolpathDisplayPanel toolpathDisplayPanel, PluginMethods pluginMethods) {
        this.m_MachState = appState;
        m_PluginMethods = pluginMethods;
        // The controller type is read only here, so changing MachParam.MOTOR_CONTROLLER later has
        // no effect on this instance.
        m_IsBrivaTro = MOTOR_CONTROLLER_TOAD4_PLUS == m_MachState.getParamInt(MachParam.MOTOR_CONTROLLER);
        if (m_IsBrivaTro) {
            m_MotorController = new BrivaTroMotorController(numberOfMotors, tpci, m_MachState, pluginMethods, Main.m_ToadCommLogger);
        } else if (MOTOR_CONTROLLER_TOAD4 == m_MachState.getParamInt(MachParam.MOTOR_CONTROLLER)) {
            m_MotorController = new Toad4MotorController(numberOfMotors, new ToadCommSerial(), m_MachState, pluginMethods);
        }
        m_ToolpathDisplayPanel = toolpathDisplayPanel;
        m_MotorFromAxis = new int[numberOfMotors];
        m_AxisFromMotor = new int[numberOfMotors];
        // One observer per axis index runs whenever that axis's master or slave parameter changes.
        // It recomputes the axis's master motor, and the reverse map entry when that motor is not
        // negative. Both parameters trigger the same update, which reads only the master
        // parameter.
        for (int axisNo = 0; axisNo < numberOfMotors; axisNo++) {
            final int f_AxisNo = axisNo;
            Observer updateMotorAxis = (Observable source) -> {
                int motorNo = m_MachState.getParamInt(MachParam.MOTOR_MASTER_MOTOR_OFFSET, f_AxisNo);
                m_MotorFromAxis[f_AxisNo] = motorNo;
                if (motorNo >= 0) {
                    m_AxisFromMotor[motorNo] = f_AxisNo;
                }
            };
            m_MachState.getVariable(MachParam.MOTOR_MASTER_MOTOR_OFFSET, f_AxisNo).addObserver(updateMotorAxis);
            m_MachState.getVariable(MachParam.MOTOR_SLAVE_MOTOR_OFFSET, f_AxisNo).addObserver(updateMotorAxis);
        }

        // Any change to a spindle parameter or spindle override recomputes all the spindle outputs
        // at once.
        Observer updateSpindle = (Observable source) -> {
            updateSpindle();
        };
        m_MachState.getVariable(MachParam.SPINDLE_ON).addObserver(updateSpindle);
        m_MachState.getVariable(MachParam.SPINDLE_DIRECTION).addObserver(updateSpindle);
        m_MachState.getVariable(MachParam.SPINDLE_OVERRIDE_ON).addObserver(updateSpindle);
        m_MachState.getVariable(MachParam.SPINDLE_SPEED).addObserver(updateSpindle);
        m_MachState.getVariable(MachParam.MIN_SPINDLE_SPEED).addObserver(updateSpindle);
        m_MachState.getVariable(MachParam.MAX_SPINDLE_SPEED).addObserver(updateSpindle);
        m_OutputOverrideOn.addObserver(updateSpindle);
        m_SpindleSpeedOverride.addObserver(updateSpindle);
        m_SpindleForwardOverride.addObserver(updateSpindle);
        m_SpindleReverseOverride.addObserver(updateSpindle);
        // The coolant output follows COOLANT_ON and the coolant override in the same way.
        Observer updateCoolant = (Observable source) -> {
            updateCoolant();
        };

        m_MachState.getVariable(MachParam.COOLANT_ON).addObserver(updateCoolant);
        m_OutputOverrideOn.addObserver(updateCoolant);
        m_CoolantOverride.addObserver(updateCoolant);
        m_StatusDisplay = statusDisplay;

        m_GetPlannerPosition = new double[numberOfMotors];
        // Called by the move planner for each planned end position, in axis units. After the first
        // limit violation, every later move is dropped until startRunning or startLoading clears
        // m_OutOfLimits.
        MovePipeline movePipeline = new MovePipeline() {
            @Override
            public void queueMove(Object object, double[] endPosition) throws InterruptedException {
                try {
                    if (m_OutOfLimits) {
                        return;
                    }
                    int axisNo = -1;
                    if (m_MoveLimitChecker != null) {
                        axisNo = m_MoveLimitChecker.checkLimits(endPosition);
                    }
                    // checkLimits returns a negative value when the position is within limits, or
                    // otherwise the index of the axis that is out of limits.
                    if (axisNo < 0) {
                        int[] motorPosition = motorPositionFromAxisPosition(endPosition);
                        m_ProgressQueue.put(m_MachState.getParamBoolean(MachParam.SPINDLE_ON) ? 1 : 0, getToolRadiusForDisplay(m_MachState), endPosition);
                        m_MotorController.queueMove(motorPosition);
                    } else {
                        // The flag is set before STOPPING so that moves still coming from the
                        // planner are dropped, and the error points at the file position of the
                        // Machcode behind this move.
                        m_OutOfLimits = true;
                        setMachiningState(MachiningState.STOPPING);
                        setError(((Machcode) object).m_FilePos, "Toolpath out of limits on " + getAxisLetter(axisNo) + " axis");
                    }
                } catch (Exception ex) {
                    // Exceptions are printed and not passed on, so the planner carries on with the
                    // next move.
                    ex.printStackTrace();
                    System.err.println("FIXME for some reason queueing a move was aborted");
                }
            }

            @Override
            public void flush() throws InterruptedException {
                m_MotorController.flush();
            }
        };
        // The move planner is sized by the controller's motor count, so the motor controller must
        // already exist at this point.
        m_MovePlanner = new QuinticToolPathPlanner("MOVE", getNumberOfMotors(), movePipeline, Main.m_DebugLogsDir);

        // Called by the display planner while loading. Out-of-limit positions are still drawn, but
        // only the first violation in a load sets an error.
        MovePipeline displayPlannerMovePipeline = new MovePipeline() {
            @Override
            public void queueMove(Object object, double[] endPosition) throws InterruptedException {
                try {
                    int axisNo = -1;
                    if (m_MoveLimitChecker != null) {
                        axisNo = m_MoveLimitChecker.checkLimits(endPosition);
                    }
                    if (axisNo >= 0) {
                        if (!m_OutOfLimits) {
                            setError(((Machcode) object).m_FilePos, "Toolpath out of limits on " + getAxisLetter(axisNo) + " axis");
                        }
                        m_OutOfLimits = true;
                    }
                    boolean spindleOn = m_DisplayMachState.getParamBoolean(MachParam.SPINDLE_ON);
                    double toolRadius = getToolRadiusForDisplay(m_DisplayMachState);
                    // Moves with the spindle on are drawn at the tool radius; moves with the
                    // spindle off use a fixed width of 0.2.
                    m_ToolpathDisplayPanel.m_PlannedToolPath.concatToolMove(false, spindleOn, (spindleOn ? toolRadius : 0.2), endPosition);
                } catch (OutOfMemoryError err) {
                    // Running out of memory clears all drawn toolpaths instead of ending the load.
                    m_ToolpathDisplayPanel.clearAllToolpaths();
                }
            }

            // Nothing is buffered in the display pipeline, so flushing it has nothing to do.
            @Override
            public void flush() throws InterruptedException {
            }
        };

        // Built from m_MachState, so the display run starts from the live parameters.
        m_DisplayMachState = new MachState("DISPLAY", m_MachState);

        // Because this constant is true, the display uses the same planner class as the move
        // planner.
        final boolean USE_JSON_DISPLAY = true;
        if (USE_JSON_DISPLAY) {
            m_DisplayPlanner = new QuinticToolPathPlanner("DISPLAY", getNumberOfMotors(), displayPlannerMovePipeline, Main.m_DebugLogsDir);
        } else {
            m_DisplayPlanner = new ToolPathPlanner("DISPLAY", getNumberOfMotors(), m_DisplayMachState, displayPlannerMovePipeline);
        }

        // The thread runs at the highest priority; uncaught errors are only printed.
        m_RealTimeThread2 = new Thread(new Runnable() {
            @Override
            public void run() {
                backgroundRun2();
            }
        }, "MachController");
        //set top priority thread
        m_RealTimeThread2.setPriority(Thread.MAX_PRIORITY);
        m_RealTimeThread2.setUncaughtExceptionHandler((Thread t, Throwable e) -> {
            e.printStackTrace();
        });
        m_RealTimeThread2.start();
    }

    /**
     * Computes and sends the spindle outputs; the observers call it on any spindle-related change.
     */
    private void updateSpindle() {
        // With overrides on, the outputs come straight from the override variables and the plug-in
        // is not consulted. A speed override of 50 gives 50 * 255 / 100 = 127 in integer
        // arithmetic.
        if (m_OutputOverrideOn.getValue().equals(true)) {
            m_MotorController.setDigitalOutput(SPINDLE_FORWARD_OUTPUT, m_SpindleForwardOverride.getValue().equals(true));
            m_MotorController.setDigitalOutput(SPINDLE_REVERSE_OUTPUT, m_SpindleReverseOverride.getValue().equals(true));
            m_MotorController.setAnalogOutput(SPEED_ANALOG_OUTPUT, ((int) (double) (Double) m_SpindleSpeedOverride.getValue()) * 255 / 100);
            return;
        }

        boolean spindleOn = m_MachState.getParamBoolean(MachParam.SPINDLE_ON);
        int spindleMode = m_MachState.getParamInt(MachParam.SPINDLE_DIRECTION);
        // The speed comes from SPINDLE_OVERRIDE_SPEED when SPINDLE_OVERRIDE_ON is set, and
        // otherwise from the programmed SPINDLE_SPEED.
        double speed = m_MachState.getParamBoolean(MachParam.SPINDLE_OVERRIDE_ON)
                ? m_MachState.getParamDouble(MachParam.SPINDLE_OVERRIDE_SPEED) : m_MachState.getParamDouble(MachParam.SPINDLE_SPEED);
        // a plug-in that drives its own spindle takes the change over
        if (m_PluginMethods.onUpdateSpindle(spindleOn, MachParam.M3_SpindleClockwise == spindleMode, (int) speed)) {
            return;
        }
        // If the spindle is on and the direction is neither M3 nor M4, the direction outputs keep
        // their previous values.
        if (spindleOn) {
            if (MachParam.M3_SpindleClockwise == spindleMode) {
                m_MotorController.setDigitalOutput(SPINDLE_FORWARD_OUTPUT, true);
                m_MotorController.setDigitalOutput(SPINDLE_REVERSE_OUTPUT, false);
            }
            if (MachParam.M4_SpindleCounterClockwise == spindleMode) {
                m_MotorController.setDigitalOutput(SPINDLE_FORWARD_OUTPUT, false);
                m_MotorController.setDigitalOutput(SPINDLE_REVERSE_OUTPUT, true);
            }
        } else {
            m_MotorController.setDigitalOutput(SPINDLE_FORWARD_OUTPUT, false);
            m_MotorController.setDigitalOutput(SPINDLE_REVERSE_OUTPUT, false);
            speed = 0;
        }
        // Maps the speed linearly from the MIN_SPINDLE_SPEED..MAX_SPINDLE_SPEED range onto 0..255
        // and clamps it. With limits 0 and 24000, 12000 gives 127.5, truncated to 127, and 30000
        // gives 255. A spindle that is off has speed 0, which maps to 0 or to a negative value
        // that is clamped to 0.
        double spindleValueScaledTo255Off = m_MachState.getParamDouble(MachParam.MIN_SPINDLE_SPEED);
        double spindleValueScaledTo255Max = m_MachState.getParamDouble(MachParam.MAX_SPINDLE_SPEED);
        int iSpeed = (int) ((speed - spindleValueScaledTo255Off) / (spindleValueScaledTo255Max - spindleValueScaledTo255Off) * 255);
        if (iSpeed > 255) {
            iSpeed = 255;
        }
        if (iSpeed < 0) {
            iSpeed = 0;
        }
        m_MotorController.setAnalogOutput(SPEED_ANALOG_OUTPUT, iSpeed);
    }

    /**
     * Drives the coolant output; with overrides on, it follows m_CoolantOverride only.
     */
    private void updateCoolant() {
        if (m_OutputOverrideOn.getValue().equals(true)) {
            m_MotorController.setDigitalOutput(COOLANT_OUTPUT, m_CoolantOverride.getValue().equals(true));
            return;
        }
        // M8 sets coolant type 1 (flood), M7 type 0 (mist); a plug-in that drives its own coolant
        // takes the change over
        boolean coolantOn = m_MachState.getParamBoolean(MachParam.COOLANT_ON);
        boolean flood = coolantOn && MachParam.M8_FloodCooling == m_MachState.getParamInt(MachParam.COOLANT_TYPE);
        if (m_PluginMethods.onUpdateCoolant(flood, coolantOn && !flood)) {
            return;
        }
        // Unless a plug-in has taken over, the single coolant output is on for both mist and
        // flood.
        if (m_MachState.getParamBoolean(MachParam.COOLANT_ON)) {
            m_MotorController.setDigitalOutput(COOLANT_OUTPUT, true);
        } else {
            m_MotorController.setDigitalOutput(COOLANT_OUTPUT, false);
        }
    }

    private boolean probeTriggeredOrPlannerIsStarvedAndAllMotorsAreReady() {
        return false;
    }

    /**
     * Copies the current planning limits and per-axis velocity scalers into a planner at the start
     * of every load or run, so parameter edits take effect from the next one.
     */
    private void initPlanner(ToolPathPlannerInterface planner) {
        planner.setParameters(
                m_MachState.getParamDouble(MachParam.ARC_TOLERANCE),
                m_MachState.getParamDouble(MachParam.CYCLE_TIME),
                m_MachState.getParamDouble(MachParam.MAX_VELOCITY),
                m_MachState.getParamDouble(MachParam.MAX_ACCELERATION),
                m_MachState.getParamDouble(MachParam.MAX_JERK));
        // Six axes are read regardless of the motor count.
        double[] axisScale = new double[6];
        for (int ii = 0; ii < 6; ii++) {
            axisScale[ii] = m_MachState.getParamDouble(MachParam.MOTOR_VELOCITY_SCALER, ii);
        }
        planner.setScalers(axisScale);
    }

    /**
     * Prepares a load on the background thread: clears the out-of-limits flag, creates a fresh
     * limit checker so the extents start over, and primes the display planner.
     */
    private void startLoading(boolean reloading) throws InterruptedException {
        m_OutOfLimits = false;
        m_MoveLimitChecker = new LimitChecker(m_MachState);
        initPlanner(m_DisplayPlanner);
        m_LoadingMachCode = m_FirstMachCode;
        // A reload starts drawing at the position of the first code after the first one that has a
        // position, so the toolpath is drawn from the program's own start. A first load, or a
        // reload with no such code, starts from the current axis position.
        if (reloading) {
            Machcode loadingMachCodeJustAhead = m_LoadingMachCode.m_Next;
            while (loadingMachCodeJustAhead != null && loadingMachCodeJustAhead.getPosition() == null) {
                loadingMachCodeJustAhead = loadingMachCodeJustAhead.m_Next;
            }
            if (loadingMachCodeJustAhead != null) {
                m_DisplayPlanner.startPlanner(true, loadingMachCodeJustAhead.getPosition());
                return;
            }
        }
        m_DisplayPlanner.startPlanner(true, getAxisPos());
    }

    /**
     * Prepares a run on the background thread: resets the limit flag and odometer, configures the
     * planner, finds the resume code by ID, and starts the controller and planner from the actual
     * axis position.
     */
    private void startRunning() throws InterruptedException {
        m_OutOfLimits = false;
        m_Odometer = 0;
        m_Move0 = null;
        initPlanner(m_MovePlanner);
        m_CurrentMachCode = findMachCode(m_PausedAtMachCodeID);
        m_MotorController.startRunning();
        m_MovePlanner.startPlanner(false, getAxisPos());
        // When a pause position was saved, a straight move at MAX_VELOCITY back to it is queued
        // ahead of the program. The three zeros sit in the plane, tool compensation and tolerance
        // slots, as in the other LinearMove call.
        if (m_PausedAtPosition != null) {
            // move back to the position where machining was paused
            Machcode machCode = new Machcode.LinearMove((FilePos) null, 0, 0, 0,
                    m_MachState.getParamDouble(MachParam.MAX_VELOCITY), m_PausedAtPosition);
            m_MovePlanner.queueSegment(machCode.getVelocity(), machCode);
        }
        // The resume point is used up here; later pause handling sets a new one.
        m_PausedAtMachCodeID = 0;
        m_PausedAtPosition = null;
    }

    /**
     * Walks the list from the first code and returns the first code with the given ID, or null
     * when none matches or nothing is loaded.
     */
    private Machcode findMachCode(int machCodeID) {
        Machcode machCode = m_FirstMachCode;
        while (machCode != null) {
            if (machCode.m_MachCodeID == machCodeID) {
                break;
            }
            machCode = machCode.m_Next;
        }
        return machCode;
    }

    /**
     * the tool radius to use for drawing the motion on the screen
     */
    private static double getToolRadiusForDisplay(MachState state) {
        // Uses the absolute radius compensation. When that is 0 and the current tool is 1 to 255,
        // it halves the diameter at table index toolNo - 1, so tool 3 with diameter 6 gives 3;
        // otherwise the radius is 0.
        double toolRadius = Math.abs(state.getParamDouble(MachParam.RADIUS_COMPENSATION));
        if (toolRadius == 0) {// fall back to the selected tool's table entry
            int toolNo = state.getParamInt(MachParam.CURRENT_TOOL);
            if (toolNo > 0 && toolNo <= 255) {
                toolRadius = state.getParamDouble(MachParam.TOOL_CONFIG_DIAMETER_OFFSET, toolNo - 1) / 2;
            }
        }
        return toolRadius;
    }

    //************* Real time Thread Method (run only by one thread) ****************************    
    /**
     * syncs the machine state with the motor positions and returns the axis positions
     */
    private double[] getAxisPos() {
        // Reads the motors into the machine state first, so the returned position matches the
        // hardware.
        syncMachStateWithMotorPositions();
        return m_MachState.getAxisPos();
    }

    /**
     * Prints the message to standard error, replacing each # followed by digits with that
     * parameter's value. "X=#100 done" prints "X=", then parameter 100's value, then " done"; a #
     * with no digits after it is dropped.
     */
    private void printMessageToConsole(String message) {
        String output = "";
        while (message.length() > 0) {
            // Each pass copies the text before the next #, then continues with the rest of the
            // message after any digits.
            int indexOfParameterReplacementMarker = message.indexOf("#");
            if (indexOfParameterReplacementMarker >= 0) {
                output += message.substring(0, indexOfParameterReplacementMarker);
                int parameterNo = 0;
                indexOfParameterReplacementMarker++;
                boolean isParameterReplacement = false;
                // only allows for printing out the numerical values
                while (indexOfParameterReplacementMarker < message.length()) {
                    char ii = message.charAt(indexOfParameterReplacementMarker);
                    if (ii < '0' || ii > '9') {
                        break;
                    }
                    parameterNo = parameterNo * 10 + ii - '0';
                    indexOfParameterReplacementMarker++;
                    isParameterReplacement = true;
                }
                if (isParameterReplacement) {
                    output += m_MachState.getParam(parameterNo);
                }
            } else {
                // no more markers, keep the rest of the text as is
                output += message;
                indexOfParameterReplacementMarker = message.length();
            }
            message = message.substring(indexOfParameterReplacementMarker);
        }
        System.err.println(output);
    }

    /*
     * feeds the next machine code to the display planner
     */
    private void loadMachCode() throws InterruptedException {
        // Handles one code per call for the display planner and then moves m_LoadingMachCode on.
        // Exceptions are printed, and loading continues with the next code.
        Machcode machCode = m_LoadingMachCode;
        MachState machState = m_DisplayMachState;
        try {
            switch (machCode.m_Type) {
                // Returns before advancing, so the LOADING loop ends at the first STOP even when
                // more codes follow it.
                case STOP:
                    m_LoadingMachCode = null;//time to stop
                    return;
                // Queued segments are flushed first, so they are planned with the parameters in
                // force when they were read; then the change is applied to the display state.
                case SET_PARAMETER:
                    m_DisplayPlanner.flush();
                    Machcode.SetParameter machCodeSet = (Machcode.SetParameter) machCode;
                    machState.setParam(machCodeSet.m_Parameter, machCodeSet.m_Value);
                    break;
                // A move with no feed rate is drawn at MAX_VELOCITY.
                case MOVE_LINEAR:
                case MOVE_ARC_CCW:
                case MOVE_ARC_CW:
                    double velocity = machCode.getVelocity();
                    if (velocity == 0) {
                        velocity = machState.getParamDouble(MachParam.MAX_VELOCITY);
                    }
                    m_DisplayPlanner.queueSegment(velocity, machCode);
                    break;
                // Every other code type only flushes the display planner.
                default:
                    m_DisplayPlanner.flush();
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        m_LoadingMachCode = m_LoadingMachCode.m_Next;
    }

    /**
     * Steps of the motor test: home, wait for homing, run out and back, home again and report.
     */
    private enum MotorTestState {
        HOME0, WAIT_HOME0, RUN, WAIT_HOME
    };

    /**
     * Runs the motor test within the TEST_START state, advancing one step every 100 ms until it
     * ends with STOPPING. With a home switch, variability is the difference between the step
     * counts after the two homings: 1000 after the first and 1003 after the second reports 3 step
     * variability. An interrupt during the sleep ends the test by propagating out.
     */
    private void motorTest() throws Exception {
        while (true) {
            Thread.sleep(100);
            state0 = m_MotorTestState;
            switch (m_MotorTestState) {
                case HOME0:
                    // A polarity of zero or more means the motor has a home switch.
                    m_MotorTestHasHomeSwitch = m_MachState.getParamInt(MachParam.MOTOR_HOME_POLARITY_OFFSET, m_MotorTestMotor) >= 0;
                    if (m_MotorTestHasHomeSwitch) {
                        m_MotorController.startHoming(m_MotorTestMotor, Integer.MIN_VALUE);
                    }
                    m_MotorTestState = MotorTestState.WAIT_HOME0;
                    break;
                case WAIT_HOME0:
                    // if doing auto homing must be at the switch to start the test with
                    if (m_MotorTestHasHomeSwitch) {
                        MotorController.MotorState state = m_MotorController.getMotorState(m_MotorTestMotor);
                        // Keeps polling while the motor is homing; any state other than READY
                        // afterwards ends the test with an error.
                        if (m_MotorController.isHoming(m_MotorTestMotor)) {
                            break;
                        }
                        if (state != MotorController.MotorState.READY) {
                            setError(null, "Homing timed out or aborted abnormally");
                            m_MotorTestState = null;
                            setMachiningState(MachiningState.STOPPING);//done
                            return;
                        }
                    }
                    //set up the starting position as home position
                    m_MotorTestHomePosition = m_MotorController.getMotorPosition();
                    // Queues the out-and-back moves from the position just recorded.
                    queueMotionTest();
                    m_MotorTestState = MotorTestState.RUN;
                    break;
                case RUN:
                    // The planned test moves are flushed to the controller before it stops running
                    // and homing starts again.
                    m_MovePlanner.flush();
                    m_MotorController.stopRunning();
                    if (m_MotorTestHasHomeSwitch) {
                        m_MotorController.startHoming(m_MotorTestMotor, Integer.MIN_VALUE);
                    }
                    m_MotorTestState = MotorTestState.WAIT_HOME;
                    break;
                case WAIT_HOME:
                    if (m_MotorTestHasHomeSwitch) {
                        MotorController.MotorState state = m_MotorController.getMotorState(m_MotorTestMotor);
                        if (m_MotorController.isHoming(m_MotorTestMotor)) {
                            break;
                        }
                        if (state != MotorController.MotorState.READY) {
                            setError(null, "Homing timed out or aborted abnormally");
                        } else {
                            int[] position = m_MotorController.getMotorPosition();
                            // The report is the difference between the tested motor's step counts
                            // after the two homings.
                            int steps = position[m_MotorTestMotor] - m_MotorTestHomePosition[m_MotorTestMotor];
                            setError(null, "Motion test run completed with " + steps + " step variability");
                        }
                    } else {
                        setError(null, "Motion test run completed, measure variability manually.");
                    }
                    // Reset to HOME0 for the next test; the report is delivered through the error
                    // message.
                    m_MotorTestState = MotorTestState.HOME0;
                    setMachiningState(MachiningState.STOPPING);//done
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Runs a SEEK_HOME code. It drains and stops motion, starts homing on each requested, enabled
     * axis, polls every 100 ms until none is still homing, then restarts the controller and
     * planner from the new position.
     */
    private void performSeekHomeMachCode(Machcode.SeekHome machCode) throws InterruptedException {
        //start homing 
        m_MovePlanner.flush();
        m_MovePlanner.stopPlanner();
        m_MotorController.stopRunning();
        boolean[] axis = machCode.m_Axis;

        for (int ii = 0; ii < axis.length; ii++) {
            if (axis[ii] && m_MachState.isAxisEnabled(ii)) {
                // The axis index goes to the motor controller without the axis-to-motor mapping
                // that startHoming(int, int) below applies.
                m_MotorController.startHoming(ii, 0);
            }
        }
        loop:
        while (true) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                // An interrupt while RUNNING or STEP_WAIT, such as one from turning on
                // single-step, lets homing continue. For a pause or stop, the homing axes are
                // stopped and the interrupt is rethrown to the state loop.
                if (getMachiningState() == MachiningState.RUNNING || getMachiningState() == MachiningState.STEP_WAIT) {
                    continue;
                }
                //stop all the axis that are homing
                for (int ii = 0; ii < axis.length; ii++) {
                    if (axis[ii] && m_MachState.isAxisEnabled(ii)) {
                        if (m_MotorController.isHoming(ii)) {
                            m_MotorController.stopHoming(ii);
                        }
                    }
                }
                throw ex;//paused or stopping
            }
            // Loops again while any requested axis is still homing.
            for (int ii = 0; ii < axis.length; ii++) {
                if (axis[ii] && m_MachState.isAxisEnabled(ii) && m_MotorController.isHoming(ii)) {
                    continue loop;
                }
            }
            break;
        }
        m_MotorController.startRunning();
        m_MovePlanner.startPlanner(false, getAxisPos());
    }

    /**
     * Runs m_CurrentMachCode on the move planner and advances in the run direction, or enters
     * PAUSING for a pause or a single step. It is called once per RUNNING pass, so UI state
     * changes are seen between codes.
     */
    private void processMachCode() throws InterruptedException {
        // The next code is chosen before the switch, because the reverse-move case may set it to
        // null and single-step mode pauses on it.
        Machcode nextMachCode = m_RunReverseMode ? m_CurrentMachCode.m_Prev : m_CurrentMachCode.m_Next;
        m_LastProcessedMachCode = m_CurrentMachCode;
        Machcode machCode = m_CurrentMachCode;
        MachState machState = m_MachState;
        switch (machCode.m_Type) {
            // The flush lets all planned moves reach the controller before stopping.
            case STOP:
                m_MovePlanner.flush();
                setMachiningState(MachiningState.STOPPING);
                break;
            case SET_PARAMETER:
                Machcode.SetParameter machCodeSet = (Machcode.SetParameter) machCode;
                // The planner is drained before any parameter change except a MOTION_MODE change
                // to a mode other than G0. Feed moves therefore keep blending across G1, G2 and G3
                // mode codes, while other changes take effect only after the moves before them.
                if (machCodeSet.m_Parameter != MachParam.MOTION_MODE || ((Number) machCodeSet.m_Value).intValue() == MachParam.G0_RapidPositioning) {
                    m_MovePlanner.flush();
                }
                machState.setParam(machCodeSet.m_Parameter, machCodeSet.m_Value);
                break;
            case MOVE_LINEAR:
            case MOVE_ARC_CCW:
            case MOVE_ARC_CW:
                double velocity;
                // Skips SET_PARAMETER codes to find the next real code; if that code reports zero
                // velocity, the moves already planned are flushed before this one is queued. The
                // look-ahead follows m_Next in both run directions.
                Machcode lookAheadMachCode = machCode.m_Next;
                while (lookAheadMachCode != null && lookAheadMachCode.m_Type == Machcode.SegmentType.SET_PARAMETER) {
                    lookAheadMachCode = lookAheadMachCode.m_Next;
                }
                if (lookAheadMachCode != null && lookAheadMachCode.getVelocity() == 0) {
                    m_MovePlanner.flush();
                }
                velocity = machCode.getVelocity();
                // Zero velocity means no feed rate was set, so MAX_VELOCITY is used with no
                // override. Otherwise, when the feed override is on, FEED_OVERRIDE scales the
                // velocity: 600 with a factor of 0.5 gives 300.
                if (velocity == 0) {// if feed has not been set, use the default feed rate
                    velocity = m_MachState.getParamDouble(MachParam.MAX_VELOCITY);
                } else {
                    velocity *= (m_MachState.getParamBoolean(MachParam.FEED_OVERRIDE_ON) ?
                    m_MachState.getParamDouble(MachParam.FEED_OVERRIDE) : 1);
                }
                // In reverse, each move runs from its end back to the last earlier code that has a
                // position, which is where this move started.
                if (!m_RunReverseMode) {
                    m_MovePlanner.queueSegment(velocity, machCode);
                } else {
                    Machcode prevMachCode = m_CurrentMachCode;
                    do {
                        prevMachCode = prevMachCode.m_Prev;// go till find a finish point
                    } while (null == prevMachCode.getPosition());
                    // when can't go back further then the nextMachCode should be null
                    if (prevMachCode.m_Type != Machcode.SegmentType.START && prevMachCode.m_FilePos != null) {
                        // Arcs keep their centre and swap CW and CCW, so the path is retraced.
                        Machcode reverseMachCode;
                        if (machCode.m_Type == Machcode.SegmentType.MOVE_ARC_CCW || machCode.m_Type == Machcode.SegmentType.MOVE_ARC_CW) {
                            // arcs are run backwards by swapping the direction
                            Machcode.SegmentType reverseType = (machCode.m_Type == Machcode.SegmentType.MOVE_ARC_CW)
                                    ? Machcode.SegmentType.MOVE_ARC_CCW : Machcode.SegmentType.MOVE_ARC_CW;
                            reverseMachCode = new Machcode.ArcMove(machCode.m_FilePos, machCode.getPlane(), machCode.getToolCompensation(),
                                    machCode.getTolerance(), machCode.getVelocity(), prevMachCode.getPosition(), machCode.getCenter(),
                                    reverseType);
                        } else {
                            reverseMachCode = new Machcode.LinearMove(machCode.m_FilePos, machCode.getPlane(), machCode.getToolCompensation(),
                                    machCode.getTolerance(), machCode.getVelocity(), prevMachCode.getPosition());
                        }
                        // The copy carries the original ID, so the planner's current code still
                        // maps back to a program line for pausing and display.
                        reverseMachCode.m_MachCodeID = m_CurrentMachCode.m_MachCodeID;
                        m_MovePlanner.queueSegment(velocity, reverseMachCode);
                    } else {
                        // If the previous point is a START code or has no file position, the
                        // program start has been reached; the next RUNNING pass then records
                        // at-start.
                        nextMachCode = null;// reached the start of the program
                    }
                }
                break;
            // Resets work offsets from the values in the code. Motion is drained and the motors
            // are read, then each enabled axis that has a value gets setWorkOffsetFromLocal for
            // the code's offset number; finally the controller and planner restart from the
            // re-read position.
            case RESET_WORK_OFFSETS:
                m_MovePlanner.flush();
                Main.m_Main.m_MachController.syncMachStateWithMotorPositions();
                // offset by the difference between the current position and the requested position
                Double[] droValues = ((Machcode.ResetWorkOffset) machCode).m_DroValues;
                int offsetId = ((Machcode.ResetWorkOffset) machCode).m_WorkOffsetNo;
                for (int axisNo = 0; axisNo < 6; axisNo++) {
                    if (droValues[axisNo] != null && m_MachState.isAxisEnabled(axisNo)) {
                        m_MachState.setWorkOffsetFromLocal(offsetId, axisNo, droValues[axisNo]);
                    }
                }
                m_MotorController.startRunning();
                m_MovePlanner.startPlanner(false, getAxisPos());
                break;
            case SEEK_HOME:
                performSeekHomeMachCode((Machcode.SeekHome) machCode);
                break;
            // The probe is armed only after the preceding moves have been flushed.
            case ARM_PROBE:
                m_MovePlanner.flush();
                m_MotorController.armProbe(true);
                break;
            // The flush is given a condition that reports whether the probe has tripped. On a
            // trip, the probed position is stored, the probe is disarmed, and the loop waits in 10
            // ms steps for the trigger to clear before restarting the planner from the current
            // position. Otherwise the run stops with an error.
            case WAIT_PROBE:
                m_MovePlanner.flush(() -> {
                    return m_MotorController.getProbeTriggered();
                });
                if (m_MotorController.getProbeTriggered()) {
                    updateProbedPostion();
                    m_MotorController.armProbe(false);
                    while (m_MotorController.getProbeTriggered()) {
                        Thread.sleep(10);
                    }
                    m_MovePlanner.startPlanner(false, getAxisPos());
                } else {
                    setError(machCode.m_FilePos, "Probe failed to trip");
                    setMachiningState(MachiningState.STOPPING);
                    m_MotorController.armProbe(false);
                }
                break;
            // MESSAGE goes to the status display and PRINT goes to standard error with parameter
            // substitution; other message types do nothing.
            case OPERATOR_MSG:
                Machcode.OperatorMessage machCodeMessage = (Machcode.OperatorMessage) machCode;
                if (machCodeMessage.m_MessageType == Machcode.OperatorMessageType.MESSAGE) {
                    m_StatusDisplay.setOperatorMessage(machCodeMessage.m_Message);
                }
                if (machCodeMessage.m_MessageType == Machcode.OperatorMessageType.PRINT) {
                    printMessageToConsole(machCodeMessage.m_Message);
                }
                break;
            case PAUSE:
            case COND_PAUSE:
                // PAUSE always pauses. COND_PAUSE pauses only when PAUSE_AT_M1 is set and is
                // otherwise skipped.
                if (machCode.m_Type != Machcode.SegmentType.PAUSE
                        && (machCode.m_Type != Machcode.SegmentType.COND_PAUSE
                        || !m_MachState.getParamBoolean(MachParam.PAUSE_AT_M1))) {
                    break;
                }
                m_MovePlanner.flush();
                // The resume point is the code after this one in the run direction, so RUN
                // continues past the pause. If there is no such code it stays 0, and PAUSING picks
                // one from the planner.
                m_PausedAtMachCodeID = 0;
                if (m_CurrentMachCode != null) {
                    Machcode last = (m_RunReverseMode ? m_CurrentMachCode.m_Prev : m_CurrentMachCode.m_Next);
                    if (last != null) {
                        m_PausedAtMachCodeID = last.m_MachCodeID;//set pause ID to next one;
                    }
                }
                setMachiningState(MachiningState.PAUSING);
                break;
            // Motion is drained, then the thread sleeps for the dwell time given in seconds, so
            // 1.5 sleeps 1500 ms. A pause or stop interrupts the sleep.
            case DWELL:
                m_MovePlanner.flush();
                m_DwellUntil = System.currentTimeMillis() + (long) (((Machcode.Dwell) machCode).m_DwellTime * 1000d);
                Thread.sleep((int) (((Machcode.Dwell) machCode).m_DwellTime * 1000d));
                break;
            case CALLBACK:
                // The planned moves are drained first, so the callback runs when the machine
                // reaches its line.
                m_MovePlanner.flush();
                ((Machcode.Callback) machCode).m_Callback.run();
                break;
            default:
                break;
        }
        // In single-step mode, the machine pauses before the next code whenever its FilePos object
        // differs from the current one. The comparison is by reference, so codes sharing one
        // FilePos run as a single step. Otherwise the next code, possibly null at the end, becomes
        // current for RUNNING to handle.
        if (m_SingleStepMode && nextMachCode != null && m_CurrentMachCode.m_FilePos != nextMachCode.m_FilePos) {
            m_MovePlanner.flush();
            m_PausedAtMachCodeID = nextMachCode.m_MachCodeID;
            setMachiningState(MachiningState.PAUSING);
        } else {
            m_CurrentMachCode = nextMachCode;
        }
    }

    /**
     * uses an interrupt instead of polling to detect stop condition
     */
    private void backgroundRun2() {
        // Each pass reads the state once and performs one step. An interrupt only ends the current
        // step; any other Throwable forces STOPPED without the STOPPING cleanup.
        while (true) {
            try {
                MachiningState State = getMachiningState();
                switch (State) {
                    case START_LOADING:
                        startLoading(m_Reloading);
                        // A pushed program is loaded without clearing the drawn toolpath of the
                        // outer program.
                        if (!m_Pushed) {
                            m_ToolpathDisplayPanel.clearPlannedPath();
                        }
                        setMachiningState(MachiningState.LOADING);
                        break;
                    // Feeds the whole program in one step, so state requests are not seen until it
                    // finishes.
                    case LOADING:
                        while (m_LoadingMachCode != null) {
                            loadMachCode();
                        }
                        m_DisplayPlanner.flush();
                        setMachiningState(MachiningState.STOP_LOADING);
                        break;
                    case STOP_LOADING:
                        // Stopping the display planner returns its time estimate; only a load
                        // started from STOPPED updates m_EstimatedRunTime.
                        double estimatedTime = m_DisplayPlanner.stopPlanner();
                        // only update the estimate when loaded while stopped
                        if (m_PostLoadMachiningState == MachiningState.STOPPED) {
                            m_EstimatedRunTime = estimatedTime;
                        }
                        Main.m_Main.m_ToolpathDisplayPanel.setToolPathExtents(m_MoveLimitChecker.getToolpathMin(), m_MoveLimitChecker.getToolpathMax());
                        // Returns to the state that load recorded, which ends load's wait.
                        setMachiningState(m_PostLoadMachiningState);
                        break;
                    // Transitional state: calls startRunning, then sets RUNNING and starts the
                    // stopwatch.
                    case START_RUNNING://transient state can't stop here
                        startRunning();
                        setMachiningState(MachiningState.RUNNING);
                        startStopWatch();
                        break;
                    // When the list runs out, the program has ended in the run direction. The last
                    // processed code becomes the resume point and the end flags follow the
                    // direction. The machine then pauses, or stops when a pushed program was
                    // started from STOPPED.
                    case RUNNING:
                        if (m_CurrentMachCode != null) {
                            processMachCode();
                            m_MachiningAtStart = false;
                            m_MachiningAtEnd = false;
                        } else {
                            m_MovePlanner.flush();
                            m_PausedAtMachCodeID = m_LastProcessedMachCode.m_MachCodeID;
                            m_MachiningAtStart = m_RunReverseMode;
                            m_MachiningAtEnd = !m_RunReverseMode;
                            if (m_PushedStopped) {
                                setMachiningState(MachiningState.STOPPING);
                            } else {
                                setMachiningState(MachiningState.PAUSING);
                            }
                        }
                        break;
                    // Re-plans from where the planner is: the resume point is the planner's
                    // current code, otherwise the next code, otherwise 0, and running restarts at
                    // once so single-step pauses apply from there.
                    case STEP_WAIT:
                        stopRunning();
                        Machcode plannedMachCode = m_MovePlanner.getCurrentMachCode();
                        if (plannedMachCode != null) {
                            m_PausedAtMachCodeID = plannedMachCode.m_MachCodeID;
                        } else {
                            m_PausedAtMachCodeID = m_CurrentMachCode != null ? m_CurrentMachCode.m_MachCodeID : 0;
                        }
                        startRunning();
                        setMachiningState(MachiningState.RUNNING);
                        break;
                    // Stops motion, picks a resume point if none was set, records the position and
                    // enters PAUSED before pop, so a pushed program's pause restores the outer
                    // program's resume point and position. The stopwatch stops after PAUSED is
                    // set, so its summary reads "paused".
                    case PAUSING:
                        stopRunning();
                        if (m_PausedAtMachCodeID == 0) {
                            Machcode plannedMachCode2 = m_MovePlanner.getCurrentMachCode();
                            if (plannedMachCode2 != null) {
                                m_PausedAtMachCodeID = plannedMachCode2.m_MachCodeID;
                            } else {
                                m_PausedAtMachCodeID = m_CurrentMachCode != null ? m_CurrentMachCode.m_MachCodeID : 0;
                            }
                        }
                        syncMachStateWithMotorPositions();
                        m_PausedAtPosition = getAxisPos();
                        setMachiningState(MachiningState.PAUSED);
                        pop();
                        stopStopWatch();
                        if (m_CompletionCallback != null) {
                            m_CompletionCallback.onComplete(m_Error);
                        }
                        break;
                    // Stops motion and clears the program position, restoring any pushed program
                    // first and then clearing the resume point. The stopwatch stops before STOPPED
                    // is set, and the completion callback receives m_Error.
                    case STOPPING:
                        stopRunning();
                        m_CurrentMachCode = null;
                        pop();
                        m_PausedAtMachCodeID = 0;
                        m_PausedAtPosition = null;
                        m_StatusDisplay.setOperatorMessage(null);
                        stopStopWatch();
                        setMachiningState(MachiningState.STOPPED);
                        if (m_CompletionCallback != null) {
                            m_CompletionCallback.onComplete(m_Error);
                        }
                        break;
                    // motorTest runs to its end within this step and sets STOPPING itself.
                    case TEST_START:
                        m_MotorTestState = MotorTestState.HOME0;
                        motorTest();
                        m_MotorTestMotor = -1;
                        break;
                    // Idle states wait on this monitor for up to 100 ms; the notifyAll in
                    // setMachiningState wakes them early.
                    case STOPPED:
                    case PAUSED:
                        synchronized (this) {
                            wait(100);//not infinite so the state is polled regularly
                        }
                        break;
                    // Any other state is logged and checked again after 100 ms.
                    default:
                        System.err.println("unhandled state in MachControl background thread " + State);
                        Thread.sleep(100);
                        break;
                }
            } catch (InterruptedException ex) {
                // interrupted to react to a state change
            } catch (Throwable ex) {
                setMachiningState(MachiningState.STOPPED);
                ex.printStackTrace();
            }
        }
    }

    private void ASSERT(boolean val) {
        if (!val) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * stores the probed position, in local coordinates, in parameters 2000 and up
     */
    private void updateProbedPostion() {
        // Converts the controller's probe step position to local coordinates and stores each
        // enabled axis at PARAM_2000_G31_PROBE plus its index, divided by UNIT_SIZE. A position of
        // 25.4 with a UNIT_SIZE of 25.4 stores 1.0. Nothing is stored when the controller has no
        // probe position.
        int probeConstant = MachParam.PARAM_2000_G31_PROBE;
        int[] pos = m_MotorController.getProbePosition();
        if (pos != null) {
            double[] probedPosition = axisPositionFromMotorPosition(pos);
            double[] probedPositionLocal = m_MachState.axisToLocal(probedPosition);
            System.err.println("PROBE TRIGGERED AT " + probedPositionLocal[0] + " " + probedPositionLocal[1] + " " + probedPositionLocal[2]);
            for (int ii = 0; ii < 6; ii++) {
                if (m_MachState.isAxisEnabled(ii)) {
                    m_MachState.setParameterNoUpdate(probeConstant + ii, probedPositionLocal[ii] / m_MachState.getParamDouble(MachParam.UNIT_SIZE));
                }
            }
        }
    }

    /**
     * @return true when connected or in simulation
     */
    public boolean isConnected() {
        // Simulation counts as connected, so requests work without hardware.
        ConnectionState connectionState = getConnectionState();
        return connectionState == ConnectionState.CONNECTED || connectionState == ConnectionState.SIMULATION;
    }

    private void ensureConnected() {
        if (!isConnected()) {
            throw new IllegalArgumentException("Motor controller not connected");
        }
    }

    /**
     * The state checks come before the connection check, so a busy machine reports its state.
     */
    private void ensurePausedOrStoppedAndConnected(MachiningState state) {
        ensurePausedOrStopped(state);
        ensureConnected();
    }

    /**
     * Passes only for PAUSED or STOPPED. The state argument only adds "already" to the message
     * when it matches the current state, so startCycle while running gives "System is already
     * RUNing". Other states, such as loading or a motor test, report that motors are busy.
     */
    public void ensurePausedOrStopped(MachiningState state) {
        MachiningState machiningState = getMachiningState();
        String alr = machiningState == state ? " already" : "";
        if (machiningState == MachiningState.RUNNING) {
            throw new IllegalArgumentException("System is" + alr + " RUNing");
        }
        if (machiningState == MachiningState.PAUSING) {
            throw new IllegalArgumentException("System is" + alr + " PAUSEing");
        }
        if (machiningState == MachiningState.STOPPING) {
            throw new IllegalArgumentException("System is" + alr + " STOPing");
        }
        if (machiningState != MachiningState.PAUSED && machiningState != MachiningState.STOPPED) {
            throw new IllegalArgumentException("One or more motors busy (" + machiningState + ")");
        }
    }

    /**
     * sets the machining state and wakes up threads waiting on this controller
     */
    private synchronized void setMachiningState(MachiningState newState) {
        // notifyAll wakes both a load waiting for loading to finish and the background thread
        // idling in PAUSED or STOPPED.
        m_MachState.setMachinginState(newState);
        notifyAll();
    }

    /**
     * @return the motor controller's velocity factor
     */
    public double getVelocityUnit() {
        return m_MotorController.getVelocityFactor();
    }

    /**
     * Throws while the background thread is still carrying out a pause or stop.
     */
    private void ensureNotPausingNorStopping(MachiningState machState) {
        if (machState == MachiningState.STOPPING) {
            throw new IllegalArgumentException("Stopping in proress");
        }
        if (machState == MachiningState.PAUSING) {
            throw new IllegalArgumentException("Pausing in proress");

        }
    }

    /**
     * Restores the program position saved by push and clears the snapshot; does nothing when
     * nothing has been pushed.
     */
    private void pop() {
        if (m_Pushed) {
            m_Pushed = false;
            m_CurrentMachCode = m_PushedCurrentMachCode;
            m_FirstMachCode = m_PushedFirstMachCode;
            m_PausedAtMachCodeID = m_PushedPausedAtMachCodeID;
            m_PausedAtPosition = m_PushedPausedAtPosition;
            m_PushedCurrentMachCode = null;
            m_PushedFirstMachCode = null;
            m_PushedPausedAtMachCodeID = -1;
            m_PushedPausedAtPosition = null;
            m_PushedStopped = false;
            m_MachiningAtStart = m_PushedMachiningAtStart;
            m_MachiningAtEnd = m_PushedMachiningAtEnd;
        }
    }

    /**
     * saves the current program position so that other machine code can be run,
     * pop restores it
     */
    public void push() {
        // Saves only one level: a second push without a pop prints a warning and overwrites the
        // first snapshot. The current program is cleared so another one can be loaded and run;
        // pausing or stopping later calls pop.
        if (m_Pushed) {
            System.err.println("PUSH stack overflow");
        }
        m_PushedStopped = getMachiningState() == MachiningState.STOPPED;
        m_Pushed = true;
        m_PushedCurrentMachCode = m_CurrentMachCode;
        m_PushedFirstMachCode = m_FirstMachCode;
        m_PushedPausedAtMachCodeID = m_PausedAtMachCodeID;
        m_PushedPausedAtPosition = m_PausedAtPosition;
        m_PushedMachiningAtStart = m_MachiningAtStart;
        m_PushedMachiningAtEnd = m_MachiningAtEnd;
        m_PushedMachiningAtStart = true;
        m_PushedMachiningAtEnd = false;

        m_CurrentMachCode = null;
        m_FirstMachCode = null;
        m_PausedAtMachCodeID = 0;
        m_PausedAtPosition = null;

    }

    public ConnectionState getConnectionState() {
        return m_MotorController.getConnectionState();
    }

    public String getVersion() {
        return m_MotorController.getVersion();
    }

    /**
     * Checks that the machine is idle and connected and that the motor is READY, then hands the
     * test to the background thread through TEST_START. The distance is in axis units.
     */
    public synchronized void startTest(int motorToTest, double distance) throws Exception {
        ensurePausedOrStoppedAndConnected(null);
        MotorController.MotorState state = m_MotorController.getMotorState(motorToTest);
        if (state != MotorController.MotorState.READY) {
            throw new IllegalArgumentException("Motor " + motorToTest + " busy with: " + state);
        }
        m_MotorTestMotor = motorToTest;
        m_MotorTestRunLength = distance;
        setMachiningState(MachiningState.TEST_START);
    }

    /**
     * Maps an axis to its master motor, throwing when none is assigned.
     */
    private int getMasterMotor(int axis) throws Exception {
        int motor = m_MotorFromAxis[axis];
        if (motor < 0) {
            throw new IllegalArgumentException("No master motor assigned for " + getAxisLetter(axis) + "-axis");
        }
        return motor;
    }

    private int getSlaveMotor(int axis) throws Exception {
        int motor = m_MotorFromAxis[axis];
        if (motor < 0) {
            throw new IllegalArgumentException("No master motor assigned for " + getAxisLetter(axis) + "-axis");
        }
        return motor;
    }

    /**
     * @returns true if able to start jog
     */
    public synchronized boolean startJog(int axis, boolean polarity) throws Exception {
        // Jogging is addressed by axis and mapped to the master motor; the result is whatever the
        // controller returns when asked to start jogging.
        int motor = getMasterMotor(axis);
        return m_MotorController.startJogging(motor, polarity);
    }

    public synchronized void startHoming(int axis, int direction) throws Exception {
        // Homing by axis, like the other axis methods here, acts only on the axis's master motor.
        int motor = getMasterMotor(axis);
        m_MotorController.startHoming(motor, direction);

    }

    public synchronized boolean isHoming(int axis) throws Exception {
        int motor = getMasterMotor(axis);
        return m_MotorController.isHoming(motor);
    }

    public synchronized void stopHoming(int axis) throws Exception {
        int motor = getMasterMotor(axis);
        m_MotorController.stopHoming(motor);
    }

    public synchronized void stopJog(int axis) throws Exception {
        int motor = getMasterMotor(axis);
        m_MotorController.stopJogging(motor);
    }

    public synchronized void resetPosition(int motor, int position) throws Exception {
        // The first argument goes through getMasterMotor, so it is an axis number.
        motor = getMasterMotor(motor);
        m_MotorController.setPosition(motor, position);
    }

    /**
     * Throws unless connected or in simulation.
     */
    public synchronized void abortAll() {
        if (!isConnected()) {
            throw new IllegalArgumentException("Motor controller not connected");
        }
        m_MotorController.abortAll();
    }

    //******************************* PUBLIC CONVIENCE METHODS *************************    
    /*
     * a convenence method for keeping tracking of the machine state
     *
     */
    public synchronized void syncMachStateWithMotorPositions() {
        // Reads the motor steps, converts them with axisPositionFromMotorPosition and writes the
        // resulting axis position into the machine state.
        m_MachState.setPositionFromAxisPos(axisPositionFromMotorPosition(m_MotorController.getMotorPosition()));
    }
    //******************************* PRIVATE CONVIENCE METHODS *************************

    private double[] clone(double[] position) {
        double[] clone = new double[position.length];
        System.arraycopy(position, 0, clone, 0, position.length);
        return clone;
    }

    private void queueMotionTest() throws Exception {
        // Builds an out-and-back test from the current position: out by the run length along the
        // tested motor's index at MOTOR_TEST_TOP_VELOCITY, then back at velocity 5. Starting at 10
        // with a run length of 50, the moves go to 60 and back to 10.
        double[] axisPos = getAxisPos();
        double[] axisPos2 = clone(axisPos);
        double[] axisPos3 = clone(axisPos);
        axisPos2[m_MotorTestMotor] += m_MotorTestRunLength;
        Machcode linearMove = new Machcode.LinearMove((FilePos) null, 0, 0, 0,
                m_MachState.getParamDouble(MachParam.MOTOR_TEST_TOP_VELOCITY), axisPos2);
        Machcode linearMove2 = new Machcode.LinearMove((FilePos) null, 0, 0, 0,
                5, axisPos3);
        // The planner starts from the current position and then takes the motor test velocity,
        // acceleration and jerk in place of the program values; the next startRunning's
        // initPlanner sets the program values again.
        m_MotorController.startRunning();
        m_MovePlanner.startPlanner(false, axisPos);
        m_MovePlanner.setParameters(
                m_MachState.getParamDouble(MachParam.ARC_TOLERANCE),
                m_MachState.getParamDouble(MachParam.CYCLE_TIME),
                m_MachState.getParamDouble(MachParam.MOTOR_TEST_TOP_VELOCITY),
                m_MachState.getParamDouble(MachParam.MOTOR_TEST_ACCELERATION),
                m_MachState.getParamDouble(MachParam.MOTOR_TEST_JERK));
        m_MovePlanner.queueSegment(linearMove.getVelocity(), linearMove);
        m_MovePlanner.queueSegment(linearMove2.getVelocity(), linearMove2);
    }

    /**
     * Ends motion: stops the planner, flushes it with a condition that is always true, stops the
     * motor controller, then calls retrigCompile on the machine state.
     */
    private void stopRunning() throws InterruptedException {
        m_MovePlanner.stopPlanner();
        m_MovePlanner.flush(() -> {
            return true;
        });
        m_MotorController.stopRunning();
        m_MachState.retrigCompile();
    }

    private static String toString(double[] pos) {
        if (pos == null) {
            return "null";
        }
        String str = "";
        for (double pos1 : pos) {
            str += String.format("%1.6f  ", pos1);
        }
        return str;
    }

    public String getElapseRunTimeString() {
        // Time left is the estimate minus completed run time, less the current lap while running,
        // and is omitted when not positive. With an estimate of 600 s and a 120 s lap since the
        // start, the result reads run time 2 min 0 sec, then time left 8 min 0 sec.
        double currentTime = Math.round(getTime());
        double eta = Math.round(m_EstimatedRunTime - m_TotalRunTime);
        double elapsed;

        if (m_StopWatchOn) {
            eta -= Math.round(currentTime - m_StopWatchLapStartTime);
            elapsed = Math.round(currentTime - m_StopWatchStartTime);
        } else {
            elapsed = m_StopWatchStopTime - m_StopWatchStartTime;
        }
        String str = String.format("run time %s ", formatTime(elapsed));
        if (eta > 0) {
            str += String.format("(time left %s)", formatTime(eta));
        }
        return str;
    }

    private double getTime() {
        // System.nanoTime has an arbitrary origin, so only differences between values are
        // meaningful.
        return System.nanoTime() / 1000000000d;
    }

    /**
     * Receives operator messages; setOperatorMessage is called with null at the start of each run
     * and on stop.
     */
    public static interface StatusDisplay {

        public void setOperatorMessage(String message);

        public void setMacroMessage(String message);
    }

    /**
     * Called on the background thread when a run reaches PAUSED or STOPPED, with m_Error as the
     * data.
     */
    public static interface CompletionCallback {

        public void onComplete(Object data);
    }
}
