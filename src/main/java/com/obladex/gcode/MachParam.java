package com.obladex.gcode;

/**
 * Parameter ids for MachState, with option values listed under each mode id.
 */
public interface MachParam {
    /**
     * The top six bits select a parameter group, so MASK_ALL is the OR of the six group masks.
     */
    int
        MASK_PROBE_CALIB         = 0x04000000,
        MASK_JOYSTICK            = 0x08000000,
        MASK_SHORTCUT            = 0x10000000,
        MASK_JOG                 = 0x20000000,
        MASK_TOOL                = 0x40000000,
        MASK_MOTOR               = 0x80000000,
        MASK_ALL                 = 0xfc000000,

        ACTIVE_PLANE             = 0x3afd,      // Current plane G17 (X/Y), G18 (X/Z), G19 (Y/Z)
        G17_XYPlane              = 0x00000000,
        G18_XZPlane              = 0x00000001,
        G19_YZPlane              = 0x00000002,

        PATH_CONTROL_MODE        = 0x3afe,      // G61, G61.1, G64
        G61_ExactPathMode        = 0x00000000,
        G61_1_ExactStopMode      = 0x00000001,
        G64_BestSpeedMode        = 0x00000002,

        MOTION_MODE              = 0x3b12,      // G0, G1, G2, G3, G73, G81, G82, G83, G85
        G0_RapidPositioning      = 0x00000000,
        G1_LinearInterpolation   = 0x00000001,
        G2_ClockwiseArcInterpolation = 0x00000002,
        G3_CounterClockwiseArcInterpolation = 0x00000003,
        FIRST_CANNED_MODE        = 0x00000004,
        G73_HighSpeedPeckDrilling = 0x00000004,
        G81_Drilling             = 0x00000005,
        G82_SpotFacing           = 0x00000006,
        G83_PeckDrilling         = 0x00000007,
        G85_Boring               = 0x00000008,

        FEED_RATE_MODE           = 0x3b13,      // G93, G94
        G93_InverseTime          = 0x00000000,
        G94_FeedPerMinute        = 0x00000001,

        COOLANT_ON               = 0x3b14,      // Coolant on (TRUE or FALSE)
        COOLANT_TYPE             = 0x3b15,      // M7 (Mist), M8 (Flood)
        M7_MistCooling           = 0x00000000,
        M8_FloodCooling          = 0x00000001,

        SPINDLE_ON               = 0x3b16,      // Spindle on (TRUE, FALSE)
        SPINDLE_SPEED            = 0x3b17,      // Spindle speed
        SPINDLE_DIRECTION        = 0x3b18,      // M3 (Clockwise), M4 (Counterclockwise)
        M3_SpindleClockwise      = 0x00000001,
        M4_SpindleCounterClockwise = 0x00000002,

        POLAR_MODE_ON            = 0x3b19,      // (TRUE, FALSE)  
        ROTATION_ON              = 0x3b1a,      // (TRUE, FALSE)  
        FEED_OVERRIDE_ON         = 0x3b1b,      // (TRUE, FALSE)  
        FEED_OVERRIDE            = 0x3b1c,      // 0 .. 100 %
        INCREMENTAL_XYZ_MODE     = 0x3b1d,     // (TRUE, FALSE)
        INCREMENTAL_IJK_MODE     = 0x3b1e,     // (TRUE, FALSE)
        AXIS_SCALING_ON          = 0x3b1f,     // (TRUE, FALSE)
        RADIUS_COMPENSATION      = 0x3b20,     // Left: G41, Right: G42, Off: G40
        LENGTH_COMPENSATION      = 0x3b21,     // G43, G44, Off: G49
        ROT_ANGLE                = 0x3b22,     // double, degrees
        ROT_CENTER_X             = 0x3b23,     // double
        ROT_CENTER_Y             = 0x3b24,     // double
		UNIT_SIZE				 = 0x3b25,     // 1: inch, 25.4: mm
		POLAR_ORIGIN_X 			 = 0x3b26,
		POLAR_ORIGIN_Y 			 = 0x3b27,
        PATH_TOLERANCE           = 0x3b28,     // double, in unit size
        FEED_RATE                = 0x3b29,     // Neg. means G93
        MOTION_RATE              = 0x3b2a,     // double, velocity to run all axes on
        CURRENT_TOOL             = 0x3b2b,     // int, current tool number, ex. T<int>
        MAX_ACCELERATION         = 0x3b2c,     // double, 
        MAX_VELOCITY             = 0x3b2d,     // double
        CYCLE_TIME               = 0x3b2e,     // long, milliseconds
        PROBE_DIAMETER           = 0x3b2f,     // double, in unit size
        Z_GAGE_HEIGHT            = 0x3b30,     // double, in unit size
        TOOL_GAGE_HEIGHT         = 0x3b31,     // double, in unit size
        DISTANCE_OBSOLETE        = 0x3b32,     // Obsolete
        ANGLE_OBSOLETE           = 0x3b33,     // Obsolete
        MIN_SPINDLE_SPEED        = 0x3b34,
        MAX_SPINDLE_SPEED        = 0x3b35,
        SPINDLE_SPEED_STEP       = 0x3b36,
        P_WORD_IN_MSEC           = 0x3b37,     // TRUE if time is in milliseconds, FALSE if time in seconds
        SPINDLE_OVERRIDE_SPEED   = 0x3b39,
        SPINDLE_OVERRIDE_ON      = 0x3b3a,
        FEED_IN_UNITS_PER_MINUTE = 0x3b3B,     // degrees, unit, mm or inch, depending on unit size
        Z_SPEED_SCALER           = 0x3b3C,
        X_PAIRED_WITH_A          = 0x3b3D,
        PAUSE_AT_M1              = 0x3b3E,
        JOG_KEYS_MODE            = 0x3b3F,
            JogKeysModeXYZ           = 0x00000001,
            JogKeysModeABC           = 0x00000002,

        JOG_MODE                 = 0x3b40,
            JogModeFast              = 0x00000000,
            JogModeSlow              = 0x00000001,
            JogModeX1000             = 0x00000002,
            JogModeX100              = 0x00000003,
            JogModeX10               = 0x00000004,
            JogModeX1                = 0x00000005,
            JogModeX0                = 0x00000006,
            JogModeManual            = 0x00000007,

        MAX_JERK                = 0x3b41,
        RADIUS_COMPENSATION_MITER_JOIN  = 0x3b42,
        RADIUS_COMPENSATION_MITER_JOIN_LIMIT_PERCENTAGE  = 0x3b43,
		ARC_TOLERANCE  = 0x3b44,
		RADIUS_COMPENSATION_SMALL_ARC_LIMIT_PERCENTAGE	= 0x3b45,
		
		AUTO_SPINDLE_OFF       = 0x3b46,
		AUTO_COOLANT_OFF       = 0x3b47,
		
		PROBE_POLARITY         = 0x3b48,
		
		
		
        CANNED_CYCLE_RETRACT_LEVEL  = 0x3b49,
        CANNED_CYCLE_PECK_DISTANCE  = 0x3b4a,
        CANNED_CYCLE_HOLE_BOTTOM    = 0x3b4b,
        CANNED_CYCLE_INITIAL_LEVEL  = 0x3b4c,
		CANNED_CYCLE_DRILL_DWELL    = 0x3b4d,
		CANNED_CYCLE_RECTRACT_DISTANCE = 0x3b4e,
		
		USE_PROBE_TO_TOUCH     = 0x3b56,
		USE_AUTO_TOOL_SETTER_TO_TOUCH = 0x3b57,
		SAFE_Z = 0x3b58,
		CALIB_GAZE_SIZE = 0x3b59,

        // Probe calibration coefficients
        PROBE_CALIB_NEG_OFFSET   = 0x04000000,
        PROBE_CALIB_POS_OFFSET   = 0x04000001,

        // Motor parameters
        MOTOR_CURRENT_MODE_OFFSET   = MASK_MOTOR | 0x0,   // boolean
        MOTOR_STEP_MODE_OFFSET      = MASK_MOTOR | 0x10,  // int
        MOTOR_HOME_POSITION_OFFSET  = MASK_MOTOR | 0x1,   // double
        MOTOR_STEP_RATIO_OFFSET     = MASK_MOTOR | 0x2,   // double
        MOTOR_MACH_ENABLED_OFFSET   = MASK_MOTOR | 0x3,   // boolean
        MOTOR_HOME_POLARITY_OFFSET  = MASK_MOTOR | 0x4,   // boolean
        MOTOR_DIR_POLARITY_OFFSET   = MASK_MOTOR | 0x5,   // boolean
        MOTOR_LIMIT_MIN_OFFSET      = MASK_MOTOR | 0x6,   // double
        MOTOR_LIMIT_MAX_OFFSET      = MASK_MOTOR | 0x7,   // double
        MOTOR_LIMIT_ENABLED_OFFSET  = MASK_MOTOR | 0x8,   // boolean
        MOTOR_AUTO_ZERO_OFFSET      = MASK_MOTOR | 0x9,   // boolean
        MOTOR_MASTER_MOTOR_OFFSET   = MASK_MOTOR | 0xa,   // boolean
        MOTOR_SLAVE_MOTOR_OFFSET    = MASK_MOTOR | 0xb,   // boolean
        MOTOR_HOMING_CRAWL_SPEED_OFFSET  = MASK_MOTOR | 0xc,
        MOTOR_HOMING_MAX_SPEED_OFFSET    = MASK_MOTOR | 0xd,
        MOTOR_HOMING_ACCELERATION_OFFSET = MASK_MOTOR | 0xe,
        MOTOR_VELOCITY_SCALER            = MASK_MOTOR | 0xf,

        // Tool configuration
        TOOL_CONFIG_DIAMETER_OFFSET   = MASK_TOOL | 0x0,
        TOOL_CONFIG_LENGTH_OFFSET     = MASK_TOOL | 0x1,

        // Jogging parameters
        JOG_LO_VELOCITY_OFFSET   = MASK_JOG | 0x0,
        JOG_HI_VELOCITY_OFFSET   = MASK_JOG | 0x1,
        JOG_ACCELERATION_OFFSET  = MASK_JOG | 0x2,
        JOG_CRAWL_OFFSET         = MASK_JOG | 0x3,
        JOG_MIN_CRAWL_OFFSET     = MASK_JOG | 0x4;
}
