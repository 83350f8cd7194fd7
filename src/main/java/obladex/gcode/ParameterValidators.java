/*
 * Checks machine parameters against limits derived from the motor controller's integer max
 * velocity and max travel and from other values stored in the controller's MachState, throwing
 * InvalidValueException with a message that states the allowed maximum. The per-parameter validate
 * methods read the current stored values and compare them with the candidate value.
 * validateMotorParameters and validateJogParameters run groups of these checks over values that
 * are already stored. initValidators attaches lambdas to MachState variables, so each later write
 * is checked against the other parameters as they stand at that moment. Because cross-checks read
 * the other value's current setting, related values must sometimes be changed in a particular
 * order: jog crawl velocity cannot be raised above jog velocity until jog velocity itself has been
 * raised.
 */
package obladex.gcode;

import com.obladex.uwk.InvalidValueException;

import motorcontrol.MachController;

public class ParameterValidators {

    /**
     * Any Number subclass is accepted through doubleValue, so Integer 5 becomes 5.0. Anything else
     * throws InvalidValueException, including null, since instanceof is false for null and the
     * message then reads "Value null is not a number".
     */
    private static double asDouble(Object value) {
        if (value instanceof Number) {
            return ((Number)value).doubleValue();
        }
        throw new InvalidValueException("Value " + value + " is not a number");
    }
    
    /**
     * Check if max Velocty and CycleTime leave room for given Step Ratio value to be sent to the motor controller.
     * @throws InvalidValueException if invalid value
     */
    public static void validateStepRatio(MachController controller, int axis, double value) throws InvalidValueException {
           
        // Both controller limits are ints, but each division below has a double denominator, so
        // the quotients are floating point and are not truncated.
        int maxVelo = controller.getMotorController().getMaxVelo();
        int maxTravel = controller.getMotorController().getMaxTravel();

        MachState template = controller.getMachState();
        
        String axisLetter = Interpreter.getAxisLetter(axis);
        
        double stepRatio_Steps_per_unit = template.getParamDouble(MachParam.MOTOR_STEP_RATIO_OFFSET, axis); 
        double MaxVelo_units_per_tick = template.getParamDouble(MachParam.MAX_VELOCITY);
        double cycleTimeInSec = template.getParamDouble(MachParam.CYCLE_TIME);
        
        // Upper bound from the controller velocity limit. For example, maxVelo 1000 with max
        // velocity 2 and velocity unit 50 gives 1000 / (2 * 50) = 10, so a step ratio of 12 is
        // rejected. If the denominator is zero, a positive numerator gives positive infinity and
        // this check never trips. The checks run in order, and only the first bound that is
        // exceeded is reported.
        double stepRatioCheckMaxVelo = maxVelo / (MaxVelo_units_per_tick * controller.getVelocityUnit());
        if (value > stepRatioCheckMaxVelo) {
            String userStr = template.formatToUserUnits(stepRatioCheckMaxVelo);
            String msg = "Step Ratio for axis " + axisLetter + " too high, with current Max Velocity max value is " + userStr;
            throw new InvalidValueException(msg);        
        
        }
        
        // Second bound, using the update period in seconds times max velocity. For example,
        // maxTravel 500 with cycle time 0.001 and max velocity 2 gives 500 / 0.002 = 250000.
        double stepRatioCheckCycle = maxTravel / (cycleTimeInSec * MaxVelo_units_per_tick);
        if (value > stepRatioCheckCycle) {
            String userStr = template.formatToUserUnits(stepRatioCheckCycle);
            String msg = "Step Ratio for axis " + axisLetter + " too high, with current Update Period max value is " + userStr;
            throw new InvalidValueException(msg);        
        
        }

        // calculate jog velocity validator here as on the same param
        double velocityUnit = controller.getVelocityUnit();
        double jogVelo = template.getParamDouble(MachParam.JOG_HI_VELOCITY_OFFSET, axis);

        // Unlike the two checks above, the jog bounds use the fixed numerator 65535.0 rather than
        // a value read from the controller. For example, jog velocity 10 with velocity unit 50
        // gives 65535 / 500 = 131.07.
        double stepRatioCheckJogVelo = 65535.0 / (jogVelo * controller.getVelocityUnit());
        if (value > stepRatioCheckJogVelo) {
            String userStr = template.formatToUserUnits(stepRatioCheckJogVelo);
            String msg = "Step Ratio for axis " + axisLetter + " too high, with current Jog Velocity max value is " + userStr;
            throw new InvalidValueException(msg);        
        }
         
        // calculate jog acceleration validator here as on the same param
        double jogAcc = template.getParamDouble(MachParam.JOG_ACCELERATION_OFFSET, axis);

        // The acceleration bound divides by the velocity unit squared and a factor of 0.25. For
        // example, jog acceleration 4 with velocity unit 10 gives 65535 / (4 * 100 * 0.25) =
        // 655.35.
        double stepRatioCheckJogAcc = 65535.0 / (jogAcc * velocityUnit * velocityUnit * 0.25);
        if (value > stepRatioCheckJogAcc) {
            String userStr = template.formatToUserUnits(stepRatioCheckJogAcc);
            String msg = "Step Ratio for axis " + axisLetter + " too high, with current Jog Acceleration max value is " + userStr;
            throw new InvalidValueException(msg);        
        }
  
    }

    /**
     * Finds the smallest allowed update period over all motors and rejects a cycle time above it.
     * If there are no motors, cycleMax stays at Double.MAX_VALUE and every value passes.
     */
    public static void validateCycleTime(MachController controller, double cycleTimeInSec) throws InvalidValueException {

        int maxVelo = controller.getMotorController().getMaxVelo();
        int maxTravel = controller.getMotorController().getMaxTravel();

        MachState template = controller.getMachState();
        int badAxis = 0;
        double cycleMax = Double.MAX_VALUE;
        // find the axis with the lowest update period limit
        for (int axis = 0; axis < controller.getNumberOfMotors(); axis++) {
            double stepRatio_Steps_per_unit = template.getParamDouble(MachParam.MOTOR_STEP_RATIO_OFFSET, axis);
            double MaxVelo_units_per_tick = template.getParamDouble(MachParam.MAX_VELOCITY);
            // Per-axis maximum period. For example, maxTravel 100 with step ratio 200 and max
            // velocity 0.5 gives 100 / 100 = 1.0 second.
            double cycleTimeCheckMaxVelo = maxTravel / (stepRatio_Steps_per_unit * MaxVelo_units_per_tick);
            // The strict less-than keeps the first axis when two axes give the same limit, so that
            // axis is the one named in the message.
            if (cycleTimeCheckMaxVelo < cycleMax) {
                cycleMax = cycleTimeCheckMaxVelo;
                badAxis = axis;
            }
        }

        if (cycleTimeInSec > cycleMax) {
            String axisLetter = controller.getAxisLetterFromMotor(badAxis);
           // Unlike the other messages, this one does not use formatToUserUnits. It scales seconds
           // by 1000 and prints one decimal, so 0.0025 is shown as 2.5.
           String userStr = String.format("%1.1f", cycleMax * 1000.0); 
            String msg = "Update Period too high, with current Max Velocity and " + axisLetter + "-axis Step Ratio max value is " + userStr;
            throw new InvalidValueException(msg);
        }

    }

    /**
     * For each motor, takes the tighter of a velocity-unit bound and an update-period bound. It
     * then keeps the smallest result over all motors and remembers the axis that produced it.
     */
    public static void validateMaxVelocity(MachController controller, double maxVel) throws InvalidValueException {

        int maxVelo = controller.getMotorController().getMaxVelo();
        int maxTravel = controller.getMotorController().getMaxTravel();

        MachState template = controller.getMachState();
        int badAxis = 0;
        double maxVeloMax = Double.MAX_VALUE;
        // find the axis with the lowest max velocity limit
        for (int axis = 0; axis < controller.getNumberOfMotors(); axis++) {
            double stepRatio_Steps_per_unit = template.getParamDouble(MachParam.MOTOR_STEP_RATIO_OFFSET, axis);

            double cycleTime = template.getParamDouble(MachParam.CYCLE_TIME);

            double maxVeloCheckMaxVelo = maxVelo / (stepRatio_Steps_per_unit * controller.getVelocityUnit());
            double maxVeloCheckMaxCycleTime = maxTravel / (stepRatio_Steps_per_unit * cycleTime);
            double usedValue = Math.min(maxVeloCheckMaxVelo, maxVeloCheckMaxCycleTime);
            if (usedValue < maxVeloMax) {
                maxVeloMax = usedValue;
                badAxis = axis;
            }
        }

        if (maxVel > maxVeloMax) {
            String axisLetter = controller.getAxisLetterFromMotor(badAxis);
            String userStr = template.formatToUserUnits(maxVeloMax);
            String msg = "Max Velocity too high, with current Update Period or " + axisLetter + "-axis Step Ratio max value is "
                    + userStr;
            throw new InvalidValueException(msg);
        }

    }
    
    /**
     * Validate the motor parameters stored in the MachState.
     * @param controller
     */
    public static void validateMotorParameters(MachController controller) {

        // Runs the checks over stored values: max velocity first, then cycle time, then step ratio
        // on enabled axes only. Nothing is caught, so the first failure ends the run. The first
        // two checks loop over every motor, including disabled ones.
        MachState template = controller.getMachState();

        // valid parameters
        validateMaxVelocity(controller, template.getParamDouble(MachParam.MAX_VELOCITY));
        validateCycleTime(controller, template.getParamDouble(MachParam.CYCLE_TIME));

        // validate the step ratio of all enabled axes
        for (int i = 0; i < controller.getNumberOfMotors(); i++) {
            
            if (template.isAxisEnabled(i)) {
                validateStepRatio(controller, i, controller.getMachState().getParamDouble(MachParam.MOTOR_STEP_RATIO_OFFSET, i));
            }

        }
    }

    public static void validateJogAcceleration(MachController controller, int axis, double value) throws InvalidValueException {

        MachState template = controller.getMachState();
        String axisLetter = Interpreter.getAxisLetter(axis);

        // Zero is accepted here, while both jog velocities must be strictly positive.
        if (value < 0) {
            String msg = "Jog Acceleration for axis " + axisLetter + " negative, only positive or zero allowed.";
            throw new InvalidValueException(msg);        
        }
        
        double stepRatio_Steps_per_unit = template.getParamDouble(MachParam.MOTOR_STEP_RATIO_OFFSET, axis); 
        double velocityUnit = controller.getVelocityUnit();
        // Same formula as the jog acceleration check in validateStepRatio, rearranged to solve for
        // acceleration from the stored step ratio.
        double jogAccMax = 65535.0 / (stepRatio_Steps_per_unit * velocityUnit * velocityUnit * 0.25);
        if (value > jogAccMax) {
            String userStr = template.formatToUserUnits(jogAccMax);
            String msg = "Jog Acceleration for axis " + axisLetter + " too high, with current Step Ratio max value is " + userStr;
            throw new InvalidValueException(msg);        
        }
        
    }

    
    public static void validateJogLowVelocity(MachController controller, int axis, double value) throws InvalidValueException {

        MachState template = controller.getMachState();
        String axisLetter = Interpreter.getAxisLetter(axis);

        // Crawl velocity must be strictly positive and at most the stored jog velocity of the same
        // axis. Equal values pass.
        if (value <= 0) {
            String msg = "Jog Crawl Velocity for axis " + axisLetter + " negative or zero, only positive values allowed.";
            throw new InvalidValueException(msg);        
        }
        
        // compare with the jog velocity of the axis
        if (value > template.getParamDouble(MachParam.JOG_HI_VELOCITY_OFFSET, axis)) {
            String msg = "Jog Crawl Velocity higher than Jog Velocity.";
            throw new InvalidValueException(msg);        
        }

        
        double stepRatio_Steps_per_unit = template.getParamDouble(MachParam.MOTOR_STEP_RATIO_OFFSET, axis);
        double velocityUnit = controller.getVelocityUnit();
        double int_accel = controller.getMotorController().getMaxVelo();
        // The bound is the controller max velocity divided by step ratio times velocity unit, the
        // same formula used in validateMaxVelocity and validateJogHighVelocity.
        double jogVelMax = int_accel / (stepRatio_Steps_per_unit * velocityUnit);
        if (value > jogVelMax) {
            String userStr = template.formatToUserUnits(jogVelMax);
            String msg = "Jog Crawl Velocity for axis " + axisLetter + " too high, with current Step Ratio max value is " + userStr;
            throw new InvalidValueException(msg);        
        }
        
    }

    public static void validateJogHighVelocity(MachController controller, int axis, double value) throws InvalidValueException {

        MachState template = controller.getMachState();

        String axisLetter = Interpreter.getAxisLetter(axis);

        if (value <= 0) {
            String msg = "Jog Velocity for axis " + axisLetter + " negative or zero, only positive values allowed.";
            throw new InvalidValueException(msg);        
        }

        // compare with the jog crawl velocity of the axis
        if (value < template.getParamDouble(MachParam.JOG_LO_VELOCITY_OFFSET, axis)) {
            String msg = "Jog Velocity for axis " + axisLetter + " lower than Jog Crawl Velocity.";
            throw new InvalidValueException(msg);        
        }

        
        double stepRatio_Steps_per_unit = template.getParamDouble(MachParam.MOTOR_STEP_RATIO_OFFSET, axis);
        double velocityUnit = controller.getVelocityUnit();
        double int_accel = controller.getMotorController().getMaxVelo();
        double stepRatioCheckMaxVelo = int_accel / (stepRatio_Steps_per_unit * velocityUnit);
        if (value > stepRatioCheckMaxVelo) {
            String userStr = template.formatToUserUnits(stepRatioCheckMaxVelo);
            String msg = "Jog Velocity for axis " + axisLetter + " too high, with current Step Ratio max value is " + userStr;
            throw new InvalidValueException(msg);        
        }
        
    }

    public static void validateMinCrawlLength(MachController controller, int axis, double value) throws InvalidValueException {

        MachState template = controller.getMachState();

        String axisLetter = Interpreter.getAxisLetter(axis);

        // Minimum crawl length must be greater than zero, while crawl length at 768 may be zero.
        if (value <= 0) {
            String msg = "Minimum Crawl Length for axis " + axisLetter + " negative or zero, only positive values allowed.";
            throw new InvalidValueException(msg);        
        }

        double stepRatio_Steps_per_unit = template.getParamDouble(MachParam.MOTOR_STEP_RATIO_OFFSET, axis);
        
        double velocityUnit = controller.getVelocityUnit();
        double maxLengthLimit = controller.getMotorController().getMaxTravel();
        
        // The longest length allowed is controller max travel converted from steps to units. For
        // example, 10000 steps with step ratio 400 gives 25 units.
        double maxLength = maxLengthLimit / stepRatio_Steps_per_unit;

        if (value > maxLength) {
            String userStr = template.formatToUserUnits(maxLength);
            String msg = "Minimum Crawl Length for axis " + axisLetter + " too high, with current Step Ratio max value is " + userStr;
            throw new InvalidValueException(msg);        
        }

    }


    public static void validateCrawlLength(MachController controller, int axis, double value) throws InvalidValueException {

        MachState template = controller.getMachState();

        String axisLetter = Interpreter.getAxisLetter(axis);

        if (value < 0) {
            String msg = "Crawl Length for axis " + axisLetter + " negative , only positive values allowed or zero.";
            throw new InvalidValueException(msg);        
        }
        
        double stepRatio_Steps_per_unit = template.getParamDouble(MachParam.MOTOR_STEP_RATIO_OFFSET, axis);
        
        double velocityUnit = controller.getVelocityUnit();
        double maxLengthLimit = controller.getMotorController().getMaxTravel();
        
        // Same upper bound as the minimum crawl length check, derived from max travel and the axis
        // step ratio.
        double maxLength = maxLengthLimit / stepRatio_Steps_per_unit;

        if (value > maxLength) {
            String userStr = template.formatToUserUnits(maxLength);
            String msg = "Craw Length for axis " + axisLetter + " too high, with current Step Ratio max value is " + userStr;
            throw new InvalidValueException(msg);        
        }

    }

    
    
    /**
     * Valid jogvalues for this axis. 
     * 
     * @param controller
     * @param axis
     */
    public static void validateJogParameters(MachController controller, int axis) throws InvalidValueException {

        // Runs the five jog checks on the stored values in a fixed order: acceleration, crawl
        // velocity, jog velocity, minimum crawl, crawl. The first exception propagates.
        MachState template = controller.getMachState();

        validateJogAcceleration(controller, axis, template.getParamDouble(MachParam.JOG_ACCELERATION_OFFSET, axis));
        validateJogLowVelocity(controller, axis, template.getParamDouble(MachParam.JOG_LO_VELOCITY_OFFSET, axis));
        validateJogHighVelocity(controller, axis, template.getParamDouble(MachParam.JOG_HI_VELOCITY_OFFSET, axis));
        validateMinCrawlLength(controller, axis, template.getParamDouble(MachParam.JOG_MIN_CRAWL_OFFSET, axis));
        validateCrawlLength(controller, axis, template.getParamDouble(MachParam.JOG_CRAWL_OFFSET, axis));

    }

    
    
    /**
     * Registers a validator on each parameter variable. Each lambda converts the candidate with
     * asDouble, so non-numeric input is refused before any limit check. The per-axis loops cover a
     * fixed count of 6 axes, independent of getNumberOfMotors.
     */
    public static void initValidators(MachController controller) {
        MachState template = controller.getMachState();

        // step ratio per axis
        for (int i = 0; i < 6; i++) {
            // A lambda can only capture effectively final locals, and the loop variable i is not
            // one, so each iteration copies it into its own variable.
            int axis = i;
            template.getVariable(MachParam.MOTOR_STEP_RATIO_OFFSET, axis).setValidator(o -> validateStepRatio(controller, axis, asDouble(o)));
        }

        template.getVariable(MachParam.CYCLE_TIME).setValidator(o -> validateCycleTime(controller, asDouble(o)));
       
        template.getVariable(MachParam.MAX_VELOCITY).setValidator(o -> validateMaxVelocity(controller, asDouble(o)));


        // Max acceleration and max jerk are only checked for being strictly positive, with no
        // upper limit.
        template.getVariable(MachParam.MAX_ACCELERATION).setValidator(o -> {
            final double maxAccel = asDouble(o);
            if (maxAccel <= 0.0) {
                throw new InvalidValueException("Max Acceleration negative or zero, only positive values allowed.");
            }
        });
        template.getVariable(MachParam.MAX_JERK).setValidator(o -> {
            final double maxAccel = asDouble(o);
            if (maxAccel <= 0.0) {
                throw new InvalidValueException("Max Jerk negative or zero, only positive values allowed.");
            }
        });
        
        // jog parameters per axis
        for (int i = 0; i < 6; i++) {
            int axis = i;
            
            template.getVariable(MachParam.JOG_ACCELERATION_OFFSET, axis).setValidator(o -> validateJogAcceleration(controller, axis, asDouble(o)));
            template.getVariable(MachParam.JOG_LO_VELOCITY_OFFSET, axis).setValidator(o -> validateJogLowVelocity(controller, axis, asDouble(o)));
            template.getVariable(MachParam.JOG_HI_VELOCITY_OFFSET, axis).setValidator(o -> validateJogHighVelocity(controller, axis, asDouble(o)));
            template.getVariable(MachParam.JOG_CRAWL_OFFSET, axis).setValidator(o -> validateCrawlLength(controller, axis, asDouble(o)));
            template.getVariable(MachParam.JOG_MIN_CRAWL_OFFSET, axis).setValidator(o -> validateMinCrawlLength(controller, axis, asDouble(o)));

        }
        
        template.getVariable(MachParam.MOTOR_TEST_START_VELOCITY).setValidator(o -> {
            final double veloStart = asDouble(o);
            if (veloStart <= 0.0) {
                throw new InvalidValueException("Test Start Velocity negative or zero, only positive values allowed.");
            }
            // The start velocity is compared with the top velocity currently stored. The top
            // velocity's own validator at 861 checks only that it is positive.
            double veloTop = template.getParamDouble(MachParam.MOTOR_TEST_TOP_VELOCITY);
            if (veloStart > veloTop) {
                throw new InvalidValueException("Test Start Velocity higher than Motor Test Top Velocity.");
            }
               
        });

        template.getVariable(MachParam.MOTOR_TEST_TOP_VELOCITY).setValidator(o -> {
            final double veloTop = asDouble(o);
            if (veloTop <= 0.0) {
                throw new InvalidValueException("Test Top Velocity negative or zero, only positive values allowed.");
            }
        });
        
        
        template.getVariable(MachParam.MOTOR_TEST_ACCELERATION).setValidator(o -> {
            final double maxAccel = asDouble(o);
            if (maxAccel <= 0.0) {
                throw new InvalidValueException("Motor Test Acceleration negative or zero, only positive values allowed.");
            }
        });

        template.getVariable(MachParam.MOTOR_TEST_JERK).setValidator(o -> {
            final double maxAccel = asDouble(o);
            if (maxAccel <= 0.0) {
                throw new InvalidValueException("Motor Test Jerk negative or zero, only positive values allowed.");
            }
        });

        for (int i = 0; i < 6; i++) {
            int axis = i;

            // max limit must not be less than min limit
            template.getVariable(MachParam.MOTOR_LIMIT_MAX_OFFSET, i).setValidator(
                    o -> {
                        // Each limit reads the other limit's stored value when it is validated,
                        // and equal min and max are allowed. To move both limits past each other,
                        // the one that would otherwise be crossed has to be changed first.
                        double lim = template.getParamDouble(MachParam.MOTOR_LIMIT_MIN_OFFSET, axis);
                        if (asDouble(o) < lim) {
                            throw new InvalidValueException("Max limit cannot be less thatn Min limit.");
                        }
                    }
            );

            // min limit must not be greater than max limit
            template.getVariable(MachParam.MOTOR_LIMIT_MIN_OFFSET, i).setValidator(
                    o -> {
                        double lim = template.getParamDouble(MachParam.MOTOR_LIMIT_MAX_OFFSET, axis);
                        if (asDouble(o) > lim) {
                            throw new InvalidValueException("Min limit cannot be greater than Max limit.");
                        }
                    }
            );

        }
        
    }
}
