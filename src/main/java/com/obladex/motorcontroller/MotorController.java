/*
 * Controls a set of motors addressed by int index: queued moves and run start and stop, jogging,
 * homing, probing, digital and analog I/O, MPG targets and connection state.
 */
package com.obladex.motorcontroller;

import com.obladex.plugin.ConnectionState;

public interface MotorController {
    /**
     * Per-motor status values that getMotorState returns for a given index.
     */
    enum MotorState { OFFLINE, READY, BUSY, TIMEOUT, RUNNING, HOMING, JOGGING };
    int getNumberOfMotors();
    boolean isHoming( int motor );
    MotorState getMotorState( int motor );
    String getVersion();
    ConnectionState getConnectionState();
    void setConnectionState(ConnectionState connectionState);
    /**
     * Takes steps as an int array and is declared to throw Exception, as are startJogging and
     * stopJogging, so callers must catch or rethrow.
     */
    void queueMove(int[] steps) throws Exception;
    void startRunning();
    void stopRunning();
    boolean startJogging( int motor, boolean direction ) throws Exception;
    void stopJogging( int motor ) throws Exception;
    void startHoming( int motor, int action );
    void stopHoming( int motor );
    void abortAll();
    void setPosition(int motor, int position);
    int[] getMotorPosition();
    void armProbe(boolean arm);
    int[] getProbePosition();
    double getVelocityFactor();
    void emergencyStop();
    boolean getProbeTriggered();
    /**
     * Declares InterruptedException, so callers must handle interruption of the calling thread.
     */
    void flush() throws InterruptedException;
    void setPairXA( boolean pairXA );
    boolean getProbeInput();
    boolean getHomeInput( int i );
    boolean getDigitalInput( int i );
    void setDigitalOutput( int i, boolean v );
    boolean getDigitalOutput( int i );
    int getAnalogInput( int i );
    void setAnalogOutput( int i, int v );
    int getAnalogOutput( int i );
    boolean isPositionReset( int motor );
    int getMaxVelo();
    int getMaxTravel();
    void setMpgTarget(int motor, int value, int velo);
    void setMpgTargetSpeed(int motor, int velo);
    boolean isInMpgMode(int motor);
    boolean isIdle(int motor);
}
