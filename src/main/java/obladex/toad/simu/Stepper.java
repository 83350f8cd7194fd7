/*
 * Holds the state of one stepper motor: step-signal and acceleration fields, probe, seek, ramp and
 * jog parameters, and integer codes for its states, commands and motor indices.
 */
package obladex.toad.simu;

public class Stepper {

byte state, home, forwardDir; //	for stepping signal generation
/**
 * Both are shorts and so wrap past 32767.
 */
short accelNCO, speedNCO;
/**
 * The position starts at zero, with no reference until home is found.
 */
int position = 0;
int stepCounter;
short motorSpeed;
byte forward, accelerate; //for acceleration calculation
short jogFlag;
byte probeArmed;
short acceleration;
int probePosition;
short probeStopSpeed, probeDeceleration;
/**
 * Volatile makes writes from one thread visible to other threads that read these fields.
 */
volatile byte pop, rear, front, size, cmd, syncMask;

int seekTimeout;
short seekLoSpeed, seekHiSpeed, seekAcceleration;
byte rampForward, rampAccelerate;
short rampDistance, rampAcceleration;
byte jogForward;
short jogPorch, jogCrawl;
short jogAcceleration;
/**
 * Jog speed has a low and a high bound.
 */
short jogLoSpeed, jogHiSpeed;
int jogTimeout;

// state machine states
static final int
	STATE_STOP = 0,
	STATE_TIMEOUT = 1,
	STATE_PROCESS_QUEUE = 2,
	STATE_RUN = 3,
	STATE_SEEK_HOME_RAMP_UP = 4,
	STATE_SEEK_HOME_RUN = 5,
	STATE_SEEK_HOME_RAMP_DOWN = 6,
	STATE_SEEK_NOT_HOME_RAMP_UP = 7,
	STATE_SEEK_NOT_HOME_RUN = 8,
	STATE_SEEK_NOT_HOME_RAMP_DOWN = 9, 
	STATE_SEEK_CRAWL_HOME = 10,
	STATE_SEEK_CRAWL_NOT_HOME = 11,
	STATE_JOG_PORCH = 12,
	STATE_JOG_CRAWL = 13,
	STATE_JOG_RUN = 14,
	STATE_PROBE_DECELERATION = 15,
	STATE_COMMAND_PENDING = 16,
	STATE_PROBE_TRIGGERED = 17;

//	Commands
static final int
	CMD_NONE = 0,
	CMD_RAMP = 1,
	CMD_MOVE = 2,
	CMD_SEEK = 3,
	CMD_JOG = 4;

//	Motor Map and Number of Motors
static final int
	MOTOR_X = 0,
	MOTOR_Y = 1,
	MOTOR_Z = 2,
	MOTOR_R = 3,
	NUM_OF_MOTORS = 4; 

}
