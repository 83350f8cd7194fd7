/*
 * Simulates a stepper-motor controller board through the same 64-byte request and reply exchange
 * as the device. sendMessage parses each motor's command into an 8-entry ring queue, then
 * runSimulation advances every motor by the real time elapsed since tryToOpenDevice, and a status
 * reply is built. Each motor runs a 16-bit phase accumulator ticked NCO_FREQ times per second and
 * takes one step on each overflow. Segments are double-buffered in the m_Next fields, and motors
 * sharing a ready nibble start new segments only together. A simulated home switch from step
 * counts and a circular probe gauge from motors 0 and 1 feed the status flags.
 */
package brivatro;

import com.obladex.plugin.ConnectionState;
import com.obladex.uwk.Observable;
import com.obladex.uwk.Observer;

import obladex.gcode.MachParam;
import obladex.gcode.MachState;

public class BrivaTroSimulator2 implements BrivaTroMotorController.ToadPlusCommInterface {
  /**
   * Reply buffer reused on every sendMessage call, so each call overwrites the array returned by
   * the previous one.
   */
  byte m_DataIn[] = new byte[64];
  long m_SimuStartTime = 0;
  /**
   * NCO ticks already simulated since the time origin; each runSimulation call advances only the
   * difference to the new total.
   */
  int m_NCOInterruptCount = 0;
  private static int NCO_FREQ = 100000;

  int m_NumberOfMotors = 4;
  private StepperState m_StepperState[];

  static final int CMD_MOVE = 1;
  static final int CMD_RESET_POSITION = 2;
  static final int CMD_REINIT_MOTOR = 3;
  static final int CMD_RESET_MOTOR = 4;

  private class StepperState {
    static final int QUEUE_CAPACITY = 8;
    /**
     * Position committed when the current segment started; getPosition adds the progress within
     * the segment.
     */
    volatile int m_Position;
    volatile int m_Nco;
    /**
     * Phase increment per tick; at 100000 Hz, speed 32768 overflows every 2 ticks, giving 50000
     * steps per second.
     */
    volatile int m_Speed;
    volatile boolean m_Dir;
    /**
     * Signed count of every step taken, which neither reset method clears; sendMessage derives the
     * simulated home switch from it.
     */
    volatile int m_StepCount = 0;

    volatile int m_Steps;
    /**
     * Segment loaded by feedMore, waiting to start when m_Steps runs out.
     */
    volatile int m_NextSteps;
    volatile int m_NextSpeed;
    volatile boolean m_NextDir;
    /**
     * Segment most recently started, kept so updatePos can add it to m_Position once the next one
     * starts.
     */
    volatile int m_LastSteps;
    volatile boolean m_LastDir;

    /**
     * Bit mask of the motors in this motor's ready group; a new segment starts only when none of
     * them is still ready or busy.
     */
    volatile int m_ReadyMask;
    volatile boolean m_Update;      //message to event thread to update m_Position and restart motor

    volatile QueueElement m_Queue[] = new QueueElement[QUEUE_CAPACITY];
    volatile int m_QueueFront;
    volatile int m_QueueRear;
    volatile int m_QueueSize;

    /**
     * m_Ready means the motor wants its next segment from the queue, m_Busy marks a running
     * segment, and m_Empty stops repeated empty notifications.
     */
    volatile boolean m_Ready;
    volatile boolean m_Busy;
    volatile boolean m_Empty;
    
    boolean m_DirPolarity;
    boolean m_HomePolarity;
    boolean m_ProbePolarity;
    double m_StepSize;

    StepperState(MachState machState, int motor) {
      for (int i = 0; i < QUEUE_CAPACITY; i++) {
        m_Queue[i] = new QueueElement();
      }
      
      Observer obs = new Observer(){
        @Override
        public void valueChanged(Observable obs){
        }
      };
      machState.getVariable(MachParam.MOTOR_HOME_POLARITY_OFFSET, motor).addObserver(obs);
      machState.getVariable(MachParam.MOTOR_DIR_POLARITY_OFFSET, motor).addObserver(obs);
    }

    boolean queueEmpty() {
      return (m_QueueSize == 0);
    }

    boolean queueFull() {
      return (m_QueueSize >= m_Queue.length);
    }

    /**
     * The caller must write the element at m_QueueRear first; this commits it and wraps rear from
     * 7 back to 0.
     */
    void pushQueue() {
      if (m_QueueSize >= QUEUE_CAPACITY)
        System.err.println("StepperState:STACK OVERFLOW");

      m_QueueSize++;
      if (m_QueueRear < (QUEUE_CAPACITY - 1))
        m_QueueRear++;
      else
        m_QueueRear = 0;

    }

    void popQueue() {
      if (m_QueueSize <= 0)
        System.err.println("StepperState:STACK UNDERFLOW");

      if (m_QueueFront < (QUEUE_CAPACITY - 1))
        m_QueueFront++;
      else
        m_QueueFront = 0;
      m_QueueSize--;
    }

    void clearQueue() {
      m_QueueSize = 0;
      m_QueueFront = 0;
      m_QueueRear = 0;
    }

    /**
     * Advances this motor by nco_steps ticks at once. speed stays below 0x10000, so one add can
     * carry only into bit 16. runSimulation sizes nco_steps so that at most one overflow happens.
     * busyMask and readyMask are snapshots taken before this pass.
     */
    void doNcoInterruptProcessing(int nco_steps, int busyMask, int readyMask) {
      m_Nco += m_Speed * nco_steps;
      // Example: m_Nco 0xF000 plus 0x2000 gives 0x11000, so a step is taken and 0x1000 carries
      // over.
      int step = m_Nco & 0x10000;
      m_Nco = m_Nco & 0xffff;
      if (m_Steps > 0) {
        if (step != 0) {
          m_Steps--;
          if (m_Dir) m_StepCount++;
          else m_StepCount--;
        }
      } else {
        m_Busy = false;
        // Motors that finish in the same pass are still busy in the snapshot, so the whole group
        // starts together on a later pass. A member still waiting for data holds the group back.
        if (((readyMask & m_ReadyMask) | (busyMask & m_ReadyMask)) == 0) {
          // Starts the prefetched segment and requests another: m_Ready lets feedMore pop the next
          // one, and m_Update makes updatePos commit the finished one.
          m_SWI = true;
          m_Update = true;
          m_Busy = true;
          m_Ready = true;

          m_Steps = m_NextSteps;
          m_Speed = m_NextSpeed;
          m_Dir = m_NextDir;
        }
      }
    }

    /**
     * Example: a committed position of 100 and a 50-step forward segment with 20 steps left give
     * 100 + 30 = 130.
     */
    int getPosition() {
      int diff = m_LastSteps - m_Steps;
      if (m_LastDir) 
        return m_Position + diff;
      else 
        return m_Position - diff;
    }

    /**
     * Speed is masked back to 0 to 65535 because the message carries it as a signed short; the
     * sign of move selects the direction.
     */
    void feedMore(BrivaTroSimulator2 sim) {
      if (m_Ready) {
        if (queueEmpty()) {
          // An empty queue is signalled only once per run of emptiness, as a zero-length next
          // segment.
          if (!m_Empty) {
            m_Empty = true;
            m_NextSteps = 0;
            m_Update = true;
            m_SWI = true;
          }
        } else {
          int speed = m_Queue[m_QueueFront].speed & 0xffff ;
          int dist = m_Queue[m_QueueFront].move;
          popQueue();
          if (dist < 0) {
            dist = -dist;
            m_NextDir = false;
          } else {
            m_NextDir = true;
          }
          m_NextSteps = dist;
          m_NextSpeed = speed;
          m_Ready = false;
          m_Empty = false;
        }
      }
    }

    /**
     * runSimulation calls this before feedMore in every pass, so a segment is committed before its
     * successor is fetched.
     */
    void updatePos(BrivaTroSimulator2 sim) {
      if (m_Update) {
        m_Update = false;
        if (m_LastDir) m_Position += m_LastSteps;
        else m_Position -= m_LastSteps;
        m_LastSteps = m_NextSteps;
        m_LastDir = m_NextDir;
      }
    }

    /**
     * Clears the position and all pending motion, puts the motor alone in its group waiting for
     * data, and empties the queue.
     */
    void reinitMotor(int motor) {
      m_Position = 0;
      m_NextDir = false;
      m_LastDir = false;
      m_LastSteps = 0;
      m_NextSteps = 0;
      m_Steps = 0;
      m_Speed = 0;
      m_Position = 0;
      m_ReadyMask = 1 << motor;
      m_Ready = true;
      clearQueue();
    }

    void resetMotor(int motor) {
      m_NextDir = false;
      m_LastDir = false;
      m_LastSteps = 0;
      m_NextSteps = 0;
      m_Steps = 0;
      m_Speed = 0;
      m_ReadyMask = 1 << motor;
      m_Ready = true;
      clearQueue();
    }

    /**
     * Each motor owns 8 message bytes: byte 0 is the command and the low nibble of byte 1 the
     * group. Bytes 2-3 hold the signed distance and bytes 4-5 the speed, or bytes 4-7 a new
     * position. getShort scales the index, so motor 1's distance, getShort(buf, 5), is bytes
     * 10-11.
     */
    void processMotorCommands(byte[] buf, int motor, int[] motorCountOf) {
      // parse commands and store in event queue
      byte func = buf[motor * 8 + 0];
      m_ReadyMask = motorCountOf[buf[(motor * 8) + 1] & 0x0f];

      if (func == CMD_MOVE) {
        short dist = getShort(buf, motor * 4 + 1);
        short speed = getShort(buf, motor * 4 + 2);
        m_Queue[m_QueueRear].move = dist;
        m_Queue[m_QueueRear].speed = speed;
        if (speed > 17000) System.out.println("speed > 17000");
        pushQueue();
        // Wakes the event pass so feedMore can take the new segment.
        m_SWI = true;
      } else if (func == CMD_RESET_POSITION) {
        m_Position = getInt(buf, motor * 2 + 1);
      } else if (func == CMD_REINIT_MOTOR) {
        reinitMotor(motor);
      } else if (func == CMD_RESET_MOTOR) {
        resetMotor(motor);
      } 

    }
  } //StepperState

  /**
   * Raised by motors when updatePos or feedMore has work; runSimulation repeats its event pass
   * until the flag stays false.
   */
  boolean m_SWI;
  long m_LastTime;

  boolean m_ProbePolarity;

  private static class QueueElement {
    int move;
    int speed;
  }

  public BrivaTroSimulator2(MachState machState) {
    m_StepperState = new StepperState[m_NumberOfMotors];
    for (int m = 0; m < m_NumberOfMotors; m++) m_StepperState[m] = new StepperState(machState, m);
  }

  void runSimulation() {
    try {
      long now = System.nanoTime();
      double nanotime = 1e-9;
      // Example: 2.5 ms after opening, count is 0.0025 * 100000 = 250 ticks.
      int count = (int) (((now - m_SimuStartTime) * nanotime) * NCO_FREQ);
      int nco_steps = (count - m_NCOInterruptCount);
      m_NCOInterruptCount = count;
      m_LastTime = now;

      while (nco_steps > 0) {
        int busyMask = 0;
        int readyMask = 0;
        for (int m = 0; m < m_NumberOfMotors; m++) {
          if (m_StepperState[m].m_Busy) busyMask |= 1 << m;
          if (m_StepperState[m].m_Ready) readyMask |= 1 << m;
        }

        // advance straight to the next NCO overflow of any motor
        int stepsToSpeed = Integer.MAX_VALUE;
        // Floored ticks until each accumulator reaches 0x10000; m_Nco 0x8000 at speed 0x1000 gives
        // 8. Stopped motors impose no limit.
        for (int m = 0; m < m_NumberOfMotors; m++) {
          int speed = m_StepperState[m].m_Speed;
          int remainder = Integer.MAX_VALUE;
          if (speed > 0) remainder = (0x10000 - m_StepperState[m].m_Nco) / speed;
          if (remainder < stepsToSpeed) stepsToSpeed = remainder;
        }
        
        // A floored 0 means the overflow comes on the next tick; simulating at least one tick
        // keeps the loop progressing.
        if(stepsToSpeed < 1) stepsToSpeed = 1;
        
        if(stepsToSpeed > nco_steps) stepsToSpeed = nco_steps;
        
        for (int m = 0; m < m_NumberOfMotors; m++) m_StepperState[m].doNcoInterruptProcessing(stepsToSpeed, busyMask, readyMask);
        
        // feedMore may raise m_SWI again, so the pass repeats until no requests remain.
        while (m_SWI) { 
          m_SWI = false;
          for (int m = 0; m < m_NumberOfMotors; m++) m_StepperState[m].updatePos(this);
          for (int m = 0; m < m_NumberOfMotors; m++) m_StepperState[m].feedMore(this);
        }
        nco_steps -= stepsToSpeed;
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  /**
   * Sets the time origin and restarts the tick count used by runSimulation.
   */
  @Override public ConnectionState tryToOpenDevice() {
    System.out.println("SIMULATION STARTED");
    m_SimuStartTime = System.nanoTime();
    m_NCOInterruptCount = 0;
    return ConnectionState.SIMULATION;
  }

  @Override public ConnectionState tryToCloseDevice() {
    System.out.println("SIMULATION STOPPED");
    return ConnectionState.SHUTDOWN;
  }

  /**
   * Decodes the first three motors' commands but prints only an empty line when any of them is a
   * move.
   */
  void dumpCommands(byte buf[]) {
    boolean doprint = false;
    for (int motor = 0; motor < 3; motor++) {
      byte func = buf[motor * 8 + 0];
      int ready = buf[(motor * 8) + 1] & 0xf;
      if (func == CMD_MOVE) {
        int dist = getShort(buf, motor * 4 + 1);
        int speed = getShort(buf, motor * 4 + 2);
        doprint = true;
      }
    }
    if (doprint) System.out.println();
  }

  @Override public byte[] sendMessage(byte[] dataOut) {
    // Maps each ready nibble to the motors that sent it. If motors 0 and 1 send nibble 1 and
    // motors 2 and 3 send 0, entry 1 is 0b0011 and entry 0 is 0b1100.
    int[] motorCountOf = new int[m_NumberOfMotors + 1];

    // find motor commands that are ready
    for (int m = 0; m < m_NumberOfMotors; m++) {
      int ready = dataOut[(m * 8) + 1] & 0xf;
      motorCountOf[ready] |= (1 << m);
    }

    for (int m = 0; m < m_NumberOfMotors; m++) {
      m_StepperState[m].processMotorCommands(dataOut, m, motorCountOf);
    }

    // Commands are applied first, so a queued move can start within this same call.
    runSimulation();

    // Identification request; setInt with index 1 writes the tick rate into bytes 4 to 7.
    if (dataOut[0] == (byte) 0xfe) {
      m_DataIn[0] = (byte) 2;        //vMidFirmware
      m_DataIn[1] = (byte) 0;        //vLowFirmware
      m_DataIn[2] = (byte) 1;        //vHardware
      m_DataIn[3] = (byte) m_NumberOfMotors;
      m_DataIn[62] = (byte) 0xff;
      setInt(m_DataIn, 1, NCO_FREQ);
    } else {
      m_ProbeActive = true;

      // send status
      for (int m = 0; m < m_NumberOfMotors; m++) {
        int position = m_StepperState[m].getPosition();
        // While the probe latch is set, reported positions stay at their last values.
        if (!m_ProbeTriggered) setInt(m_DataIn, m * 2, position);
        int queueSize = m_StepperState[m].m_QueueSize;
        // A running segment counts as one queue entry, and 128 is added to the reported count.
        if (m_StepperState[m].m_Busy) queueSize++;
        setByte(m_DataIn, m * 8 + 4, (byte) (queueSize + 128));
        int flags = 0;
        
        // The home flag trips past 1000 + 100 * m steps, so 1100 for motor 1, on the negative side
        // when m_DirPolarity is set. Bit 0 is set when this state equals m_HomePolarity.
        int limit = 1000 + 100 * m;        
        boolean homing;
        if(m_StepperState[m].m_DirPolarity)
          homing = (m_StepperState[m].m_StepCount < -limit);
        else
          homing = (m_StepperState[m].m_StepCount > limit);

        if(homing == m_StepperState[m].m_HomePolarity) 
          flags |= (1 << 0);   // home
        setByte(m_DataIn, m * 8 + 5, (byte) flags);
      }
      // Request byte 49 latches the trigger on active (bit 0) or inactive (bit 1), and neither
      // clears it. The reply carries active in bit 0 and latched in bit 1.
      m_ProbeTrigOn1 = (dataOut[49] & 1) != 0;
      m_ProbeTrigOn0 = (dataOut[49] & 2) != 0;
      
      m_ProbeActive = testProbe();
      if(m_ProbeActive & m_ProbeTrigOn1) m_ProbeTriggered = true;
      if(!m_ProbeActive & m_ProbeTrigOn0) m_ProbeTriggered = true;
      if(!m_ProbeTrigOn1 & !m_ProbeTrigOn0) m_ProbeTriggered = false;
      
      setByte(m_DataIn, 49, (byte) ((m_ProbeActive ? 1 : 0) + (m_ProbeTriggered ? 2 : 0)));
    }
    m_DataIn[63] = dataOut[63];

    return m_DataIn;
  }

  private static int getByte(byte[] buf, int index) {
    return buf[index];
  }

  private static void setByte(byte[] buf, int index, int data) {
    buf[index] = (byte) data;
  }

  /**
   * index counts 4-byte little-endian words, not bytes.
   */
  private static int getInt(byte[] buf, int index) {
    int ptr = index * 4;
    return (buf[ptr++] & 0xff) | ((buf[ptr++] & 0xff) << 8) | ((buf[ptr++] & 0xff) << 16) | ((buf[ptr++] & 0xff) << 24);
  }

  private static void setInt(byte[] buf, int index, int data) {
    int ptr = index * 4;
    buf[ptr++] = (byte) (data & 0xff);
    buf[ptr++] = (byte) ((data >> 8) & 0xff);
    buf[ptr++] = (byte) ((data >> 16) & 0xff);
    buf[ptr++] = (byte) ((data >> 24) & 0xff);
  }

  /**
   * Reads a signed little-endian short at byte index*2; 60000 written by setShort reads back as
   * -5536.
   */
  private static short getShort(byte[] buf, int index) {
    int ptr = index * 2;
    return (short) ((buf[ptr++] & 0xff) | ((buf[ptr++] & 0xff) << 8));
  }

  private static void setShort(byte[] buf, int index, int data) {
    int ptr = index * 2;
    buf[ptr++] = (byte) (data & 0xff);
    buf[ptr++] = (byte) ((data >> 8) & 0xff);
  }

  /**
   * Puts motors 0 and 1 in ready group 1 with 266-step moves at speeds 60000 and 30000. The move
   * is sent twice to queue two segments, then 100 empty messages let them run.
   */
  public static void mainx(String... args) {
    try {
      BrivaTroSimulator2 sim = new BrivaTroSimulator2(null);
      sim.tryToOpenDevice();
      byte[] buf = new byte[64];
      byte[] din = new byte[64];

      setByte(buf, 0, 1);
      setByte(buf, 0 * 2 + 1, 1);
      setShort(buf, 0 * 4 + 1, 266);
      setShort(buf, 0 * 4 + 2, 60000);

      setByte(buf, 8, 1);
      setByte(buf, 8 + 1, 1);
      setShort(buf, 1 * 4 + 1, 266);
      setShort(buf, 1 * 4 + 2, 30000);

      int nsi = 0;
      sim.sendMessage(buf);
      sim.sendMessage(buf);
      while (nsi++ < 100) {
        setByte(buf, 0, 0);
        setByte(buf, 8, 0);
        sim.sendMessage(buf);

      }
      sim.tryToCloseDevice();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void setPolarities(int motor, boolean home, boolean dir) {
    if(motor >= 0 & motor < m_StepperState.length) {
      m_StepperState[motor].m_DirPolarity = dir;
      m_StepperState[motor].m_HomePolarity = home;
    }
  }

  public void setStepSize(int motor, double stepSize) {
    if(motor >= 0 & motor < m_StepperState.length) {
      m_StepperState[motor].m_StepSize = stepSize;
    }
  }

  /**
   * X and Y come from the positions of motors 0 and 1 divided by step size, negated when dir
   * polarity is false. The probe is active when its shifted circle reaches past the gauge radius,
   * with the result inverted when m_ProbePolarity is false.
   */
  private boolean testProbe() {
      double probeLocX = (double) m_StepperState[0].getPosition() / m_StepperState[0].m_StepSize *
              (m_StepperState[0].m_DirPolarity ? 1 : -1);
      double probeLocY = (double) m_StepperState[1].getPosition() / m_StepperState[1].m_StepSize *
              (m_StepperState[1].m_DirPolarity ? 1 : -1);
      double gdx = (probeLocX + m_ProbeOffsetX) - m_ProbeGaugeCenterX;
      double gdy = (probeLocY + m_ProbeOffsetY) - m_ProbeGaugeCenterY;
      double d = Math.sqrt(gdx * gdx + gdy * gdy);
      // center of probe plus the radius.
      return (d + m_ProbeDiameter / 2.0 > m_ProbeGaugeDiameter / 2.0) == m_ProbePolarity;
  }


  /**
   * These static fields make setSimulatedProbe apply to every simulator instance.
   */
  private static double m_ProbeGaugeDiameter;
  private static double m_ProbeGaugeCenterX;
  private static double m_ProbeGaugeCenterY;
  private static double m_ProbeDiameter;
  private static double m_ProbeOffsetX;
  private static double m_ProbeOffsetY;

  int m_DebugOldPos[] = new int[6];
  int m_DebugCount = 0;
  boolean m_ProbeActive;
  boolean m_ProbeTrigOn1;
  boolean m_ProbeTrigOn0;
  boolean m_ProbeTriggered;
  int m_TotalX;

  public static void setSimulatedProbe(double centerX, double centerY, double gaugeDiameter, double offsetX, double offsetY, double probeDiameter) {
      m_ProbeGaugeCenterX = centerX;
      m_ProbeGaugeCenterY = centerY;
      m_ProbeGaugeDiameter = gaugeDiameter;
      m_ProbeOffsetX = offsetX;
      m_ProbeOffsetY = offsetY;
      m_ProbeDiameter = probeDiameter;
  }

  public void setProbePolarity(boolean value) {
    m_ProbePolarity = value;
  }
  
} //BrivaTroSimulator2
