/*
 * Driver for a USB HID jog pendant with a handwheel, button scancodes and a small axis display.
 * onInputReport takes each raw report, refreshes the link and axis-off flags, queues a copy for
 * handleWheel, and turns scancodes into press and long-press shortcut events. handleWheel takes
 * one queued report per call, reads the step-mode and axis knobs, and moves the chosen axis toward
 * a motor-step target at a ramped speed. runOnBackgroundUpdateDros runs an endless loop that packs
 * positions, feed and spindle into feature reports every 50 ms. The callback and the loops share
 * state through volatile fields and a concurrent queue.
 */
package jalrelor;

import com.obladex.plugin.ConnectionState;
import com.obladex.uwk.UWKit;

import obladex.Main;
import obladex.ShortcutManager;
import obladex.gcode.MachParam;
import obladex.pendant.Pendant;

import java.util.concurrent.ConcurrentLinkedQueue;

import printf.Printf;

import io.github.jna4usb.purejavahidapi.HidDevice;
import io.github.jna4usb.purejavahidapi.HidDeviceInfo;

public class WHB04B extends Pendant {
    
    /**
     * Both tables are indexed by m_StepMultiplier, 0 to 3, and give units per wheel detent. Index
     * 3 gives 1.0 for metric but 0.1 for imperial.
     */
    private static final double[] m_TickSizeMetric   = { 0.001, 0.01, 0.1, 1.0 };
    private static final double[] m_TickSizeImperial = { 0.001, 0.01, 0.1, 0.1 };

    /**
     * m_MpgTargetSpeed is set from how fast the wheel turns, and m_MpgActualSpeed is ramped toward
     * it. Integer.MIN_VALUE in m_MpgTargetPos means no target is pending.
     */
    private volatile int m_MpgTargetSpeed;
    private volatile int m_MpgActualSpeed;
    private int m_MpgTargetPos = Integer.MIN_VALUE;
    
    /**
     * Byte offsets within an input report.
     */
    private static final int DATA_OFFSET_STEP_MODE  = 4;
    private static final int DATA_OFFSET_WHEEL_MODE = 5;
    private static final int DATA_OFFSET_WHEEL_DELTA = 6;
    
    /**
     * The switch compares signed bytes, so a negative constant matches a report byte above 127.
     */
    private static final int STEP_MODE_2P   = 13;
    private static final int STEP_MODE_5P   = 14;
    private static final int STEP_MODE_10P  = 15;
    private static final int STEP_MODE_30P  = 16;
    private static final int STEP_MODE_60P  = 26;
    private static final int STEP_MODE_100P = 27;
    private static final int STEP_MODE_LEAD =-101;

    /**
     * WHEEL_MODE_OFF is also tested as a raw 6 in onInputReport.
     */
    private static final int WHEEL_MODE_OFF = 6;
    private static final int WHEEL_MODE_X   = 17;
    private static final int WHEEL_MODE_Y   = 18;
    private static final int WHEEL_MODE_Z   = 19;
    private static final int WHEEL_MODE_A   = 20;
    private static final int WHEEL_MODE_B   = 21;
    private static final int WHEEL_MODE_C   = 22;
    
    /**
     * Axis picked by the knob, or -1 for off. It only becomes m_Axis when the current axis is not
     * moving under MPG control.
     */
    private volatile int m_Switch2Axis = -1;

    /**
     * Time of the previous input report, used to work out the wheel speed.
     */
    private volatile long       m_T0;

    static enum DispMode {
        XYZ,
        ABC,
    };
    /**
     * Chooses whether positions 0-2 or 3-5 are shown. Until the knob is first read it is null, and
     * all three shown values are zero.
     */
    private volatile DispMode m_DispMode;

    /**
     * Function-key combinations become FUNCTION plus byte 3. For example, byte 3 = 4 gives 68,
     * which is FEED_PLUS_KEY and maps to "Feed+" at 0x44.
     */
    private final int FUNCTION          = 64;
    private final int FUNCTION_KEY      = 12;
    private final int SPIDLE_PLUS_KEY   = 70;
    private final int SPIDLE_MINUS_KEY  = 71;
    private final int FEED_PLUS_KEY     = 68;
    private final int FEED_MINUS_KEY    = 69;

    static enum PendantMode {
        DISP_SPINDLE,
        DISP_FEED,
        DISP_KNOB,
    };

    /**
     * Countdown of display frames sent with mode 2 before getMode's value. Each reset to 5 gives
     * about 250 ms at the 50 ms frame rate.
     */
    private volatile int m_PendantModeChanged = 5;
    private volatile boolean m_LinkOk = false;
    private volatile boolean m_AxisOff = true;
    private volatile PendantMode m_PendantMode = PendantMode.DISP_KNOB;

    private boolean m_FunctionOn;
    
    /**
     * Queued snapshot of one report. The bytes are copied, so later writes to the caller's array
     * do not change it.
     */
    private class InputReportData {
        byte[] m_Data;
        double m_DeltaT;
        
        InputReportData(byte[] data, double deltaT) {
            m_Data = new byte[data.length];
            System.arraycopy(data, 0, m_Data, 0, data.length);
            m_DeltaT = deltaT;
        }
    }

    /**
     * Carries reports from onInputReport to handleWheel, oldest first.
     */
    private ConcurrentLinkedQueue<InputReportData> m_InputQueue;

    int seed;

    /**
     * Registers each button name with its scancode. Names sit at both plain and 0x40-offset codes,
     * such as RESET at 0x01 and 0x41. 0x0c is skipped because it is FUNCTION_KEY itself.
     */
    public WHB04B(Main main, HidDeviceInfo devinfo) throws Exception {
        
        super(main, devinfo);
        
        init("RESET"    ,  0x41);
        init("Stop"     ,  0x42);
        init("Start/Pause", 0x43);
        init("RESET"    ,  0x01);
        init("Stop"     ,  0x02);
        init("Start/Pause", 0x03);
        init("Feed+"    ,  0x44);
        init("Feed-"    ,  0x45);
        init("Spindle+" ,  0x46);
        init("Spindle-" ,  0x47);
        init("Goto M Origin", 0x48);
        init("Safe-Z"   ,  0x49);
        init("Goto Origin",0x4a);
        init("Spindle"  ,  0x4b);
        init("Probe-Z"  ,  0x4d);
        init("Cont-Jog" ,  0x0e);
        init("Step-Jog" ,  0x0f);
        init("Cont-Jog" ,  0x4e);
        init("Step-Jog" ,  0x4f);
        
        init("Macro-1"  ,  0x04);
        init("Macro-2"  ,  0x05);
        init("Macro-3"  ,  0x06);
        init("Macro-4"  ,  0x07);
        init("Macro-5"  ,  0x08);
        init("Macro-6"  ,  0x09);
        init("Macro-7"  ,  0x0a);
        init("Macro-8"  ,  0x0b);
        init("Macro-9"  ,  0x0d);
        init("Macro-10" ,  0x10);

        m_InputQueue = new ConcurrentLinkedQueue<InputReportData>();

        seed = 0;
    }
    
    @Override
    protected void onInputReport(HidDevice hidDevice, byte reportID, byte[] data, int length) {
        // On the first report m_T0 is 0, so deltaT is huge. handleWheel clamps it to 0.5 s.
        long t1 = System.nanoTime();
        double deltaT = (t1 - m_T0)/1e9D;
        m_T0 = t1;

        // Bytes 4 and 5 both zero means the link is down. The countdown is reset so the display
        // restarts in mode 2.
        if (data[5] == 0 && data[4] == 0) {
            m_PendantModeChanged = 5;
            m_LinkOk = false;
            m_AxisOff = true;
        } else {
            m_LinkOk = true;
        }
        
        // A wheel-mode byte of 6 (off) marks the axis off and forces mode 2 frames.
        if (m_LinkOk && data[5] == 6) {
            m_PendantModeChanged = 5;
            m_AxisOff = true;
        } else {
            m_AxisOff = false;
        }

        // Every report is queued, including ones the mode-switch code below returns early on.
        m_InputQueue.add(new InputReportData(data, deltaT));

        int down = 0;
        int scancode = data[2] & 0xff;
        
        // function key: the actual key is reported in byte 3
        if (scancode == FUNCTION_KEY) {
            int subCode = data[3] & 0xff;
            if (subCode != 0) {
                scancode = FUNCTION + subCode;
            } else {
                scancode = 0;
            }
        }

        // When a feed or spindle key is pressed while another display mode is shown, the press
        // only switches the display and returns without dispatching. Any other key pressed in feed
        // or spindle display returns it to knob display. m_KeyPressed stays 0 in all three cases.
        if (m_KeyPressed == 0 && scancode != 0) {
            // newly pressed
            
            switch (scancode) {
                case FEED_MINUS_KEY:
                case FEED_PLUS_KEY:
                    if (m_PendantMode != PendantMode.DISP_FEED) {
                        m_PendantModeChanged = 5;
                        m_PendantMode = PendantMode.DISP_FEED;
                        return;
                    }
                    break;

                case SPIDLE_MINUS_KEY:
                case SPIDLE_PLUS_KEY:
                    if (m_PendantMode != PendantMode.DISP_SPINDLE) {
                        m_PendantModeChanged = 5;
                        m_PendantMode = PendantMode.DISP_SPINDLE;
                        return;
                    }
                    break;

                default:
                    if (m_PendantMode == PendantMode.DISP_FEED || m_PendantMode == PendantMode.DISP_SPINDLE) {
                        m_PendantModeChanged = 5;
                        m_PendantMode = PendantMode.DISP_KNOB;
                        return;
                    }
            }
        }

        String mnemonic;
        int action = 0;
        
        if (m_KeyPressed == 0 && scancode != 0) {
            // newly pressed
            if (scancode != FUNCTION_KEY) {
                down = 1;
            }

            action = scancode;
            
            m_KeyPressed = scancode;

            UWKit.blip();

            // The press count lets the delayed check tell this press apart from a later one.
            m_KeyPressCount++;
            
            // volatile
            final int pressCount = m_KeyPressCount;
            
            // After 1000 ms, a long press is dispatched only if a key is still held and no new
            // press has happened. A release clears m_KeyPressed, so releasing after 400 ms
            // dispatches nothing.
            UWKit.scheduleInEDT(1000, 0, ()->{
                if (m_KeyPressed > 0 && pressCount == m_KeyPressCount) {
                    String mnemonic2 = m_ButtonMapping.get(m_KeyPressed);
                    
                    Printf.println("long press: m_KeyPressed "+m_KeyPressed);
                    
                    if (mnemonic2 != null) {
                        m_ShortcutManager.dispatchShortcutEvent(WHB04B.this, ShortcutManager.Press.PRESSED_LONG, "HB04B:"+mnemonic2);
                    }
                }
            });
            
        } else if (m_KeyPressed != 0 && scancode == 0) {
            // released

            Printf.println("released: m_KeyPressed "+m_KeyPressed);            

            // A release only clears the held key. No shortcut event is dispatched for it.
            action = 0;
            m_KeyPressed = 0;
        }

        // action is nonzero only for a new press. Its mnemonic is sent with the "HB04B:" prefix.
        if (action != 0) {
            mnemonic = m_ButtonMapping.get(action);
            
            Printf.println("key pressed: m_KeyPressed "+m_KeyPressed);
        
            if (mnemonic != null) {
                m_ShortcutManager.dispatchShortcutEvent(this, down!=0?ShortcutManager.Press.PRESSED:ShortcutManager.Press.RELEASED, "HB04B:"+mnemonic);
            }
        }        
    }
    
    /**
     * Mode byte for the normal display, used when neither the axis-off flag nor the countdown
     * forces mode 2.
     */
    int getMode() {
        return 3;
    }

    /**
     * Fills bytes 0-19: a header, the mode byte, three axes of four bytes each, then feed and
     * spindle. All values are little-endian 16-bit. The pos argument is replaced by the current
     * local positions.
     */
    private void fillInDroData(byte[] buffer, double[] pos) {
        
        buffer[0] = (byte)0xfe;
        buffer[1] = (byte)0xfd;
        buffer[2] = (byte)0xfe;

        int value;
        int mode;

        if (m_AxisOff) {
            mode = 2;
        } else {
            // Each frame sent uses up one count, so a mode change shows mode 2 for five frames.
            if (m_PendantModeChanged > 0) {
                m_PendantModeChanged--;
                mode = 2;
            } else {
                mode = getMode();
            }
        }

        buffer[3] = (byte)mode;

        double[] axpos = m_MachController.axisPositionFromMotorPosition(m_MachController.getMotorPosition());
        pos = m_MachController.getMachState().axisToLocal(axpos);
        
        int offset = 4;
        for (int i = 0; i < 3; i ++) {
            double val = 0;
            
            if (m_DispMode == DispMode.XYZ) {
                val = pos[i];
            }
            
            if (m_DispMode == DispMode.ABC) {
                val = pos[i+3];
            }
            
            boolean sign = val < 0;
            int cents = 0, microns = 0;
            
            // The absolute value is formatted, then split at the point. The fraction is padded
            // right to four digits, so "12.5" gives integer 12 and fraction 5000. If there is no
            // point, both stay 0.
            String s = m_DroFormatter.format(Math.abs(val));
            
            int k = s.indexOf(".");
            if (k >= 0) {
                String intPart = s.substring(0,k);
                String fracPart = s.substring(k+1);
                while (fracPart.length() < 4) {
                    fracPart += "0";
                }

                cents = Integer.parseInt(intPart);
                microns = Integer.parseInt(fracPart);
            }
            
            // The sign goes in bit 15 of the fraction word, so -12.5 sends fraction 5000 | 0x8000.
            if (sign) {
                microns |= 0x8000;
            }
            
            buffer[offset++] = (byte)cents;
            buffer[offset++] = (byte)(cents >> 8);

            buffer[offset++] = (byte)microns;
            buffer[offset++] = (byte)(microns >> 8);            
        }
        
        double fo = m_MachState.getParamDouble(MachParam.UNIT_SIZE);
        // Feed is divided by UNIT_SIZE and scaled by the override when it is on. Spindle shows the
        // override speed when that is on. Both are truncated to int and sent as their low 16 bits.
        double fi = m_MachState.getParamDouble(MachParam.FEED_RATE) / fo * (m_MachState.getParamBoolean(MachParam.FEED_OVERRIDE_ON) ? m_MachState.getParamDouble(MachParam.FEED_OVERRIDE) : 1.0);
        double vs = m_MachState.getParamBoolean(MachParam.SPINDLE_OVERRIDE_ON) ? m_MachState.getParamDouble(MachParam.SPINDLE_OVERRIDE_SPEED) : m_MachState.getParamDouble(MachParam.SPINDLE_SPEED);
        
        value = (int)(fi);
        buffer[offset++] = (byte)value;
        buffer[offset++] = (byte)(value >> 8);

        value = (int)(vs);
        buffer[offset++] = (byte)value;
        buffer[offset++] = (byte)(value >> 8);        
    }

    @Override
    protected void runOnBackgroundUpdateDros() {
        
        // fillInDroData reads the positions itself, so these values are never shown.
        double[] pos = {1.2,2.3,3.4,4.5,5.6,6.7};
        
        while (true) {
            byte[] buffer = new byte[64];
            
            fillInDroData(buffer, pos);
            
            byte[] report = null;
            
            int k = 0;
            // Sends bytes 0-27 of the 64-byte buffer as four feature reports with ID 6, seven
            // payload bytes each (k = 0, 7, 14, 21).
            while (k < 4*7) {
                report = new byte[8];
                System.arraycopy(buffer, k, report, 1, 7);
                report[0] = 6;
                k += 7;

                if (m_Device != null) {
                    m_Device.setFeatureReport((byte)6, report, 8);
                }
            }
            
            // If the sleep is interrupted, the device reference is dropped. Frames are still built
            // but no longer sent.
            try {
                Thread.sleep(50);
            } catch (Exception e) {
                m_Device = null;
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void handleWheel() {
        // Takes one report per call. With an empty queue, neither the knobs nor the MPG ramp are
        // updated.
        InputReportData inputData = m_InputQueue.poll();
        
        if (inputData == null) {
            return;
        }
            
        byte [] data = inputData.m_Data;
        double deltaT = inputData.m_DeltaT;

        // 2P-30P select table index 0-3. LEAD, 60P and 100P leave the multiplier unchanged. Any
        // other value gives -1, which means one motor step per detent.
        switch (data[DATA_OFFSET_STEP_MODE]) {
            case STEP_MODE_LEAD:
                break;

            case STEP_MODE_2P:
                m_StepMultiplier = 0;
                break;

            case STEP_MODE_5P:
                m_StepMultiplier = 1;
                break;

            case STEP_MODE_10P:
                m_StepMultiplier = 2;
                break;
                
            case STEP_MODE_30P:
                m_StepMultiplier = 3;
                break;

            case STEP_MODE_60P:
                break;

            case STEP_MODE_100P:
                break;

            default:
                m_StepMultiplier = -1;
                break;
        }
        
        // Unlisted values leave the axis and display mode unchanged.
        switch (data[DATA_OFFSET_WHEEL_MODE]) {
            case WHEEL_MODE_A:
                m_Switch2Axis = 3;
                m_DispMode = DispMode.ABC;
                break;

            case WHEEL_MODE_B:
                m_Switch2Axis = 4;
                m_DispMode = DispMode.ABC;
                break;

            case WHEEL_MODE_C:
                m_Switch2Axis = 5;
                m_DispMode = DispMode.ABC;
                break;

            case WHEEL_MODE_OFF:
                m_Switch2Axis = -1;
                m_PendantMode = PendantMode.DISP_KNOB;
                break;

            case WHEEL_MODE_X:
                m_Switch2Axis = 0;
                m_DispMode = DispMode.XYZ;
                break;

            case WHEEL_MODE_Y:
                m_Switch2Axis = 1;
                m_DispMode = DispMode.XYZ;
                break;

            case WHEEL_MODE_Z:
                m_Switch2Axis = 2;
                m_DispMode = DispMode.XYZ;
                break;

        }
        
        ConnectionState conState = m_MotorController.getConnectionState();

        if (conState == ConnectionState.CONNECTED || conState == ConnectionState.SIMULATION) {
            int wheelDelta = data[DATA_OFFSET_WHEEL_DELTA];

            if (wheelDelta != 0) {
                if (m_Axis >= 0) {
                    // While the axis is idle, the target is resynced to the real position so an
                    // old target is not carried over.
                    if (m_MotorController.isIdle(m_Axis)) {
                        m_MpgTargetPos = m_MotorController.getMotorPosition()[m_Axis];
                    }

                    int actPos = m_MotorController.getMotorPosition()[m_Axis];
                    
                    double invStep = m_MachState.getParamDouble(MachParam.MOTOR_STEP_RATIO_OFFSET, m_Axis);
                    
                    double stepSize = 1.0;

                    if (m_StepMultiplier >= 0) {
                        double mult;

                        if (m_MachState.getParamDouble(MachParam.UNIT_SIZE) != 1.0) {
                            mult = m_TickSizeImperial[m_StepMultiplier];
                        } else {
                            mult = m_TickSizeMetric[m_StepMultiplier];
                        }

                        if (mult > 3) {
                            mult = 1.0;
                        }

                        // Converts units per detent to motor steps. For example, 0.01 × 800 gives
                        // 8 steps, with a floor of one step.
                        stepSize = mult * invStep;

                        if (stepSize < 1.0) {
                            stepSize = 1.0;
                        }
                    }

                    double step       = wheelDelta * stepSize;

                    if (deltaT > 0.5D) {
                        deltaT = 0.5D;
                    }

                    double vfactor = m_MotorController.getVelocityFactor();
                    // Speed comes from steps moved over time since the previous report, capped by
                    // the jog high velocity. Clamping deltaT at 0.5 s keeps slow turns from giving
                    // near-zero speed. For example, 8 steps in 0.1 s with vfactor 1 gives 80.
                    double vel        = Math.abs(step)*(vfactor/deltaT);
                    double maxVel     = m_MachState.getParamDouble(MachParam.JOG_HI_VELOCITY_OFFSET, m_Axis) * invStep * vfactor;

                    if (vel > maxVel) {
                        vel = maxVel;
                    }

                    // At most ten detents per report. With stepSize 8, det is 80, so wheelDelta 15
                    // (120 steps) is cut to 80.
                    int det = (int)(stepSize*10.0);

                    // Steps are capped at det counts in either direction.
                    if (step > det) {
                        step = det;
                    } else if (step < -det) {
                        step = -det;
                    }

                    // If the target is already more than det steps from the axis, new detents are
                    // dropped so the target cannot run far ahead.
                    if (Math.abs(m_MpgTargetPos - actPos) > det) {
                        step = 0;
                    }

                    m_MpgTargetPos += step;
                    m_MpgTargetSpeed = (int)vel;
                }
            }
        }
        
        // The axis only switches when no axis is selected or the current one is not in MPG motion.
        // Switching clears the target and the speed.
        if ((m_Axis < 0 || !m_MotorController.isInMpgMode(m_Axis)) && m_Axis != m_Switch2Axis) {
            m_Axis = m_Switch2Axis;
            m_MpgTargetPos = Integer.MIN_VALUE;
            m_MpgActualSpeed = 0;
        }

        if (m_Axis >= 0) {
            if (m_MpgTargetPos != Integer.MIN_VALUE) {
                if (m_MpgTargetPos != m_MotorController.getMotorPosition()[m_Axis]) {
                    // Speed moves 10% of the gap per call, at least ±1. Target 100 from 0 gives
                    // 10, then 19. The int field truncates each sum.
                    double acc = 0.1 * (m_MpgTargetSpeed - m_MpgActualSpeed);

                    if (Math.abs(acc) < 1.0) {
                        acc = Math.signum(acc);
                    }

                    m_MpgActualSpeed += acc;

                    m_MotorController.setMpgTarget(m_Axis, m_MpgTargetPos, m_MpgActualSpeed);
                } else {
                    // Once the axis reaches the target, it is cleared so no more MPG targets are
                    // sent.
                    m_MpgTargetPos = Integer.MIN_VALUE;
                }
            }
        }
    }
}
