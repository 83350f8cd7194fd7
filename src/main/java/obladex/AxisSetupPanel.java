/*
 * Builds the axis setup screen: a row of toggle buttons shares one selection variable whose value
 * names the card that a card layout shows, with one card per axis. Each card binds its text
 * fields, check boxes and combo boxes to variables taken from the controller's MachState. Touch
 * and Set buttons copy the live axis position into a parameter, and validators keep master and
 * slave motor numbers from clashing across axes. The TEST button runs a fixed-distance move
 * through testMotor after a one-time confirmation, and home-switch LEDs keep repainting themselves
 * through AnimationScheduler.
 */
package obladex;

import com.obladex.uwk.DialogCallback;
import com.obladex.uwk.InvalidValueException;
import com.obladex.uwk.NumericVariable;
import com.obladex.uwk.SimpleVariable;
import com.obladex.uwk.UWKit;
import com.obladex.uwk.Validator;
import com.obladex.uwk.Variable;
import com.obladex.uwk.VariableObserver;
import com.obladex.uwk.widgets.ActionListener;
import com.obladex.uwk.widgets.Button;
import com.obladex.uwk.widgets.Canvas;
import com.obladex.uwk.widgets.CardLayout;
import com.obladex.uwk.widgets.Image;
import com.obladex.uwk.widgets.Layout;
import com.obladex.uwk.widgets.Widget;

import obladex.gcode.Interpreter;
import obladex.gcode.MachParam;
import obladex.gcode.MachState;

import motorcontrol.MachController;

import toad4.Toad4MotorController;

public class AxisSetupPanel {


	/**
	 * Starts a test move on the given axis; callers pass 25 times the test direction, so steps is
	 * 25 or -25. Any exception from the controller is shown as a button error with a beep instead
	 * of escaping into the UI action handler.
	 */
	private static void testMotor(Main main, int axis, double steps) {
		try {
			main.m_MachController.startTest(axis, steps);

		}
		catch (Exception e) {
			Main.m_MainWindow.setButtonErrorAndBeep(e.getMessage());
		}
		
	}




	/**
	 * Returns a titled layout with the axis selector row on top and the card stack below it, which
	 * grows to fill the space.
	 */
	public static Layout newAxisSetupPenel(Main main) {
		
		Layout axisCards = UWKit.newLayout("flowx,filly");
		axisCards.add(UWKit.newLabel("Selected Setup:"));

		final CardLayout cards = UWKit.newCardLayout();
		// Holds the name of the card to show, of the form "axis-" plus the axis letter.
		Variable selectedAxis = new SimpleVariable("");
		
		// Controllers for which isBrivaTro is true get six axis cards; any other controller gets
		// four.
		int numberOfAxes = main.m_MachController.isBrivaTro() ? 6 : 4; 
		
		// The push and pop bracket the addValue calls that register each card name with
		// m_ScreenCap, so they must stay paired around the loop.
		Main.m_ScreenCap.push(selectedAxis);
		for (int axis=0; axis<numberOfAxes; axis++) {
			String axisLetter = Interpreter.getAxisLetter(axis);
			String cardName = "axis-" + axisLetter;
			// Axis 0's card name is the initial value, so the first axis is the selected setup
			// before any button is pressed.
			if (axis == 0) selectedAxis.setValue(cardName);
			cards.addCard(cardName, newOneAxisSetup(main, axis));
			
			// Each toggle is bound to selectedAxis with its own card name as the value, so all
			// toggles act as one group through the shared variable.
			axisCards.add(UWKit.newToggleButton(selectedAxis, axisLetter + "-Axis", cardName, "growx"));
			Main.m_ScreenCap.addValue(cardName);
		}
		Main.m_ScreenCap.pop();
		
		// This observer is what actually switches cards. Without it the toggles would change
		// selectedAxis but the visible card would stay the same.
		selectedAxis.addObserver(new VariableObserver() {
			@Override
			public void valueChanged(Variable v) {
				String selected = v.getValue().toString();
				cards.selectCard(selected);
			}
		});
		
		Layout mainLayout = UWKit.newTitledLayout("Axis Setup", "flowy,fill");
		mainLayout.add(axisCards);
		mainLayout.add(cards, "growx,growy");
		
		return mainLayout;
	}
	
	
	/**
	 * The LED canvas looks up which motor the given parameter assigns to this axis each time it
	 * paints. A negative number (None) draws gray; otherwise it draws green while that motor's
	 * home input is active. The one-element array lets the paint lambda refer to the canvas it is
	 * being passed to create, and both images are loaded once per LED rather than on every paint.
	 */
	private static Widget newIndicatorLed(MachController mctrl, int param, int axis) {
		Canvas[] myLed = {null};
		Image[] img = { UWKit.loadImage("led-gray.png"), UWKit.loadImage("led-green.png") };
		myLed[0] = UWKit.newCanvas((g, w, h) -> {
			int motor = mctrl.m_MachState.getParamInt(param, axis);
			if (motor < 0) {
				g.drawImage(img[0], 0, 0, 16, 16);
			}
			else {
				boolean home = mctrl.getMotorController().getHomeInput(motor);	
				if (home) {
					g.drawImage(img[1], 0, 0, 16, 16);
				}
				else {
					g.drawImage(img[0], 0, 0, 16, 16);
				}
			}
			
			// Each paint queues the next one, so the LED keeps polling the home input at the
			// animation rate. Removing this call freezes the LED at its first drawn state.
			AnimationScheduler.scheduleRepaint(myLed[0]);
		});
		return myLed[0];
	}

	
	
	/**
	 * Builds one axis card from titled sections (motor, jogging, auto zero, homing, limits, Safe Z
	 * on axis 2 only, and a test section except on Android) and stacks them in a root layout. Most
	 * fields take the axis index, while some parameters carry no axis index and are shared by
	 * every card.
	 */
	private static Widget newOneAxisSetup(Main main, final int axis) {
		// Holds the test distance the user has already confirmed for this card, with 0 meaning not
		// yet confirmed. An array is used because the anonymous listener and the dialog callback
		// must change it.
		double[] m_AskConfirmation = { 0 };
		MachState state = main.m_MachController.getMachState();
		Variable isMM = state.getLengthUnit();
		// Axes 3 and up get a fixed "deg" unit label instead of the machine's length-unit
		// variable. All the unit labels below derive from isMM.
		if (axis >= 3) { // rotational axis ?
			isMM = new SimpleVariable("deg");
		}
		
		
		
		Layout motorLayout = UWKit.newTitledLayout("Motor Config");

		Layout limitsLayout = UWKit.newTitledLayout("Axis Limits");
		
		Layout safezLayout = null;
		
		
		Layout autozroLayout = UWKit.newTitledLayout("Auto Zero");
		autozroLayout.add(UWKit.newCheckBox(state.getVariable(MachParam.MOTOR_AUTO_ZERO_OFFSET, axis), "Zero DRO on start of RUN", true, false),
							"wrap");
		
				
		
		Widget motorOnCheckbox = UWKit.newCheckBox(state.getVariable(MachParam.MOTOR_MACH_ENABLED_OFFSET, axis), "Axis ON", true, false);
		
		
		motorLayout.add(UWKit.newLabel(""), "sgy,align right");
		motorLayout.add(motorOnCheckbox, "");
		
		
		// Text fields in the jogging, homing and test sections use 6 columns in the compact UI and
		// 7 otherwise.
		int fieldCols = Main.compactUI() ? 6 : 7;

		// The Safe Z section exists only on axis 2's card. Its Set button stores the current
		// position of axis index 2 into SAFE_Z, and does so only when checkConnected succeeds.
		if (axis == 2) {
			safezLayout = UWKit.newTitledLayout("Safe Z");
			
			Button setSafeZButton;
			safezLayout.add(UWKit.newLabel("Safe Z"), "sgy,align right");
			safezLayout.add(UWKit.newTextField(state.getScaledVariable(MachParam.SAFE_Z), 16, 7, state.getDroFormatVariable(),null),
								"");
			safezLayout.add(UWKit.newLabel(isMM), "align left");
			safezLayout.add(setSafeZButton = UWKit.newButton("Set"), "wrap 0");
			setSafeZButton.addActionListener(new ActionListener() {
				@Override
				public void onAction() {
					if (main.checkConnected()) {
						// Raw motor positions are converted to axis positions before use, so
						// SAFE_Z receives an axis coordinate rather than a motor count.
						int[] motorPos = main.m_MachController.getMotorPosition();
						double[] axisPos = main.m_MachController.axisPositionFromMotorPosition(motorPos);
						state.getVariable(MachParam.SAFE_Z).setValue(axisPos[2]);
					}
				}
			});
		}
		
		// The label is built from variables, so it follows unit changes; for a rotational axis it
		// reads "Steps/deg:".
		motorLayout.add(UWKit.newLabel(UWKit.concat(UWKit.concat("Steps/", isMM), ":")), "sgy,align right");
		// The field shows the step ratio multiplied by UNIT_SIZE rather than the raw value; for
		// example, a ratio of 100 shows as 100 with UNIT_SIZE 1 and as 200 with UNIT_SIZE 2.
		motorLayout.add(axis < 3 
				? UWKit.newTextField(UWKit.multiply(state.getNumericVariable(MachParam.MOTOR_STEP_RATIO_OFFSET, axis),
						                            state.getNumericVariable(MachParam.UNIT_SIZE)), 
									 16, 7, state.getDroFormatVariable(), null)
				: UWKit.newTextField(UWKit.multiply(state.getNumericVariable(MachParam.MOTOR_STEP_RATIO_OFFSET, axis), 
						                            state.getNumericVariable(MachParam.UNIT_SIZE)), 
        							 16, 7, state.getDroFormatVariable(), null),
				"wrap");
		
		
		motorLayout.add(UWKit.newLabel("Scaler:"), "sgy,align right,skip 2");
		motorLayout.add(UWKit.newTextField(state.getNumericVariable(MachParam.MOTOR_VELOCITY_SCALER, axis), 16, 7, state.getDroFormatVariable(), null), "split 2,wrap");
		
		
		motorLayout.add(UWKit.newLabel("Current:"), "sgy,align right,skip 2");
		motorLayout.add(UWKit.newComboBox(state.getVariable(Integer.MIN_VALUE, axis), "Low", 0, "High", 1, "Auto Hold", 2, "Auto Off", 3), "wrap");

		motorLayout.add(UWKit.newLabel("Forward:"), "sgy,align right,skip 2");
		motorLayout.add(UWKit.newComboBox(state.getVariable(MachParam.MOTOR_DIR_POLARITY_OFFSET, axis), "Output=1", 1, "Output=0", 0), "wrap");

		motorLayout.add(UWKit.newLabel("Home polarity:"), "sgy,align right,skip 2");
		// Choosing "None" stores -1 as the home polarity.
		motorLayout.add(UWKit.newComboBox(state.getVariable(MachParam.MOTOR_HOME_POLARITY_OFFSET, axis), "Input=1", 1, "Input=0", 0, "None", -1), "wrap");
		
		boolean isToad4 = (main.m_MachController.getMotorController() instanceof Toad4MotorController);
		
		// The home offset is displayed as the stored value divided by UNIT_SIZE. The cast assumes
		// this axis variable is a NumericVariable.
		NumericVariable homeOffset = UWKit.divide((NumericVariable)state.getVariable(MachParam.MOTOR_HOME_POSITION_OFFSET, axis), state.getNumericVariable(MachParam.UNIT_SIZE));
		motorLayout.add(UWKit.newLabel(UWKit.concat("Home offset:")), "align right,skip 2");
		motorLayout.add(UWKit.newTextField(homeOffset, 16, 7, state.getDroFormatVariable(), null), "sgx g1,split 2");
		motorLayout.add(UWKit.newLabel(isMM), "align left,wrap");
		
		// On these controllers each axis picks a master and a slave motor from 0..5 or None (-1).
		// Each picker has an LED for the chosen motor's home switch.
		if (main.m_MachController.isBrivaTro()) {
			// The entries alternate between the displayed label and the stored value.
			Object[] choices = { "Motor 0",0, "Motor 1",1, "Motor 2",2, "Motor 3",3, "Motor 4",4, "Motor 5",5, "None", -1 };
			motorLayout.add(UWKit.newLabel("Master Motor:"), "sgy,align right,skip 2");
			motorLayout.add(UWKit.newComboBox(state.getVariable(MachParam.MOTOR_MASTER_MOTOR_OFFSET, axis), choices), "wrap");
			motorLayout.add(UWKit.newLabel(""), "sgy,align right,skip 2");
			motorLayout.add(newIndicatorLed(main.m_MachController, MachParam.MOTOR_MASTER_MOTOR_OFFSET, axis), "w 16:16:16,h 16:16:16, split 2");
			motorLayout.add(UWKit.newLabel("Home switch"), "sgy,align left,wrap,skip");
			
			motorLayout.add(UWKit.newLabel("Slave Motor:"), "sgy,align right,skip 2");
			motorLayout.add(UWKit.newComboBox(state.getVariable(MachParam.MOTOR_SLAVE_MOTOR_OFFSET, axis), choices), "wrap");
			motorLayout.add(UWKit.newLabel(""), "sgy,align right,skip 2");
			motorLayout.add(newIndicatorLed(main.m_MachController, MachParam.MOTOR_SLAVE_MOTOR_OFFSET, axis), "w 16:16:16,h 16:16:16,split 2");
			motorLayout.add(UWKit.newLabel("Home switch"), "sgy,align left,wrap");
			
			// Rejects a master motor that is already another axis's master, or that is any axis's
			// slave, including this axis's own slave. For example, picking 2 as master here while
			// axis 0 has slave 2 throws "Motor 2 is used by axis " followed by axis 0's letter.
			// The loop checks all six axes.
			Validator masterValidator = (Object masterMotor) -> {
				int master = (int)masterMotor;
				if (master < 0) return; // -1 None used without limitation
				
				for (int ax=0; ax<6; ax++) {
					String msg = "Motor " + master + " is used by axis " + Interpreter.getAxisLetter(ax);
					// This axis's own master is skipped so that re-entering its current value
					// passes. The slave check below has no such exclusion, which stops one motor
					// from being both master and slave of the same axis.
					if (ax != axis && state.getParamInt(MachParam.MOTOR_MASTER_MOTOR_OFFSET, ax) == master) {
						throw new InvalidValueException(msg);
					}
					if (state.getParamInt(MachParam.MOTOR_SLAVE_MOTOR_OFFSET, ax) == master) {
						throw new InvalidValueException(msg);
					}
				}
			};
			
			
			// This mirrors masterValidator: a slave may not be any axis's master, including this
			// axis's own, nor another axis's slave. The -1 value is never checked.
			Validator slaveValidator = (Object slaveMotor) -> {
				int slave = (int)slaveMotor;
				if (slave < 0) return; // -1 None used without limitation
				
				for (int ax=0; ax<6; ax++) {
					String msg = "Motor " + slave + " is used by axis " + Interpreter.getAxisLetter(ax);
					if (state.getParamInt(MachParam.MOTOR_MASTER_MOTOR_OFFSET, ax) == slave) {
						throw new InvalidValueException(msg);
					}
					if (ax != axis && state.getParamInt(MachParam.MOTOR_SLAVE_MOTOR_OFFSET, ax) == slave) {
						throw new InvalidValueException(msg);
					}
				}
			};
			
			// The validators read the current values of all axes from state at check time, so they
			// see changes made on other cards.
			state.getVariable(MachParam.MOTOR_MASTER_MOTOR_OFFSET, axis).setValidator(masterValidator);
			state.getVariable(MachParam.MOTOR_SLAVE_MOTOR_OFFSET, axis).setValidator(slaveValidator); 
		}
		else if (axis == 0) {
			motorLayout.add(UWKit.newLabel(""), "sgy,align right");
			motorLayout.add(UWKit.newCheckBox(state.getVariable(MachParam.X_PAIRED_WITH_A), "Pair X and A"), "wrap");
		}
		
				
		/*
		 *   LIMITS
		 */
		
		
		limitsLayout.add(UWKit.newLabel(""), "sgy");
		limitsLayout.add(UWKit.newCheckBox(state.getVariable(MachParam.MOTOR_LIMIT_ENABLED_OFFSET, axis), "Limits enabled", true, false), "wrap,span 3");

		
		limitsLayout.add(UWKit.newLabel(UWKit.concat("Min:")), "sgy,align right");
		// Limits, like the home offset, are shown as the stored value divided by UNIT_SIZE.
		limitsLayout.add(UWKit.newTextField(UWKit.divide((NumericVariable)state.getVariable(MachParam.MOTOR_LIMIT_MIN_OFFSET, axis), 
				                                     	 state.getNumericVariable(MachParam.UNIT_SIZE)), 
									  16, 7, state.getDroFormatVariable(), null),
				"sgx g1");
		limitsLayout.add(UWKit.newLabel(isMM), "align left");
		Button touchMinButton;
		limitsLayout.add(touchMinButton = UWKit.newButton("Touch"), "wrap 0");
		
		
		
		final int AXIS = axis;
		
		// Touch stores this axis's current position as its minimum limit, and only when connected.
		// The value is written to the stored variable directly, not through the divided display
		// field.
		touchMinButton.addActionListener(new ActionListener() {
			@Override
			public void onAction() {
				if (main.checkConnected()) {
					int[] motorPos = main.m_MachController.getMotorPosition();
					double[] axisPos = main.m_MachController.axisPositionFromMotorPosition(motorPos);
					state.getVariable(MachParam.MOTOR_LIMIT_MIN_OFFSET, AXIS).setValue(axisPos[AXIS]);
				}
			}
		});
		
		
		
		limitsLayout.add(UWKit.newLabel(UWKit.concat("Max:")), "align right");
		limitsLayout.add(UWKit.newTextField(UWKit.divide((NumericVariable)state.getVariable(MachParam.MOTOR_LIMIT_MAX_OFFSET, axis), 
												         state.getNumericVariable(MachParam.UNIT_SIZE)), 
													     16, 7,state.getDroFormatVariable(), null),
					 "sgx g1");
		limitsLayout.add(UWKit.newLabel(isMM), "align left");
		Button touchMaxButton;
		limitsLayout.add(touchMaxButton = UWKit.newButton("Touch"), "wrap 0");
		
		// This is the same as the Min Touch button, but it sets the maximum limit.
		touchMaxButton.addActionListener(new ActionListener() {
			@Override
			public void onAction() {
				if (main.checkConnected()) {
					int[] motorPos = main.m_MachController.getMotorPosition();
					double[] axisPos = main.m_MachController.axisPositionFromMotorPosition(motorPos);
					state.getVariable(MachParam.MOTOR_LIMIT_MAX_OFFSET, AXIS).setValue(axisPos[AXIS]);
				}
			}
		});
		
		/*
		 *   JOGGING
		 */
		Variable distUnits = UWKit.concat(isMM, "/s");
		Variable accelUnits = UWKit.concat(isMM, "/s^2");
		Variable jerkUnits  = UWKit.concat(isMM, "/s^3");
		
		Variable units = isMM;
		
		Layout jogLayout = UWKit.newTitledLayout("Jogging");
		
		jogLayout.add(UWKit.newLabel("Crawl veloc.:"), "align right");
		jogLayout.add(UWKit.newTextField(state.getScaledVariable(MachParam.JOG_LO_VELOCITY_OFFSET, axis), 16, fieldCols, state.getDroFormatVariable(), null));
		jogLayout.add(UWKit.newLabel(distUnits), "align left,wrap");
		
		jogLayout.add(UWKit.newLabel("Crawl len.:"), "align right");
		jogLayout.add(UWKit.newTextField(state.getScaledVariable(MachParam.JOG_CRAWL_OFFSET, axis), 16, fieldCols, state.getDroFormatVariable(), null));
		jogLayout.add(UWKit.newLabel(units), "align left,wrap");
		
		jogLayout.add(UWKit.newLabel("Min. crawl:"), "align right");
		jogLayout.add(UWKit.newTextField(state.getScaledVariable(MachParam.JOG_MIN_CRAWL_OFFSET, axis), 16, fieldCols, state.getDroFormatVariable(), null));
		jogLayout.add(UWKit.newLabel(units), "align left,wrap");
		
		jogLayout.add(UWKit.newLabel("Acceleration:"), "align right");
		jogLayout.add(UWKit.newTextField(state.getScaledVariable(MachParam.JOG_ACCELERATION_OFFSET, axis), 16, fieldCols, state.getDroFormatVariable(), null));
		jogLayout.add(UWKit.newLabel(accelUnits), "align left,wrap");
		
		jogLayout.add(UWKit.newLabel("Jog veloc.:"), "align right");
		jogLayout.add(UWKit.newTextField(state.getScaledVariable(MachParam.JOG_HI_VELOCITY_OFFSET, axis), 16, fieldCols, state.getDroFormatVariable(), null));
		jogLayout.add(UWKit.newLabel(distUnits), "align left,wrap");

		
		
		/*
		 *   MOTION
		 */
		
		Layout motionLayout = UWKit.newTitledLayout("Motion Limits");
		
		motionLayout.add(UWKit.newLabel("Velocity:"), "align right");
		// MAX_VELOCITY and MAX_ACCELERATION take no axis index, so every axis card edits the same
		// two values.
		motionLayout.add(UWKit.newTextField(state.getScaledVariable(MachParam.MAX_VELOCITY), 16, 7, state.getDroFormatVariable(), null));
		motionLayout.add(UWKit.newLabel(distUnits), "wrap");
		
		motionLayout.add(UWKit.newLabel("Acceleration:"), "align right");
		motionLayout.add(UWKit.newTextField(state.getScaledVariable(MachParam.MAX_ACCELERATION), 16, 7, state.getDroFormatVariable(), null));
		motionLayout.add(UWKit.newLabel(accelUnits), "wrap");
		
		/*
		 *   Home
		 */
		
		Layout homeLayout = UWKit.newTitledLayout("Homing");
		
		homeLayout.add(UWKit.newLabel("Crawl veloc.:"), "align right");
		homeLayout.add(UWKit.newTextField(state.getScaledVariable(MachParam.MOTOR_HOMING_CRAWL_SPEED_OFFSET, axis), 16, fieldCols, state.getDroFormatVariable(), null));
		homeLayout.add(UWKit.newLabel(distUnits), "align left,wrap");

		homeLayout.add(UWKit.newLabel("Homing veloc.:"), "align right");
		homeLayout.add(UWKit.newTextField(state.getScaledVariable(MachParam.MOTOR_HOMING_MAX_SPEED_OFFSET, axis), 16, fieldCols, state.getDroFormatVariable(), null));
		homeLayout.add(UWKit.newLabel(distUnits), "align left,wrap");
		
		homeLayout.add(UWKit.newLabel("Acceleration:"), "align right");
		homeLayout.add(UWKit.newTextField(state.getScaledVariable(MachParam.MOTOR_HOMING_ACCELERATION_OFFSET, axis), 16, fieldCols, state.getDroFormatVariable(), null));
		homeLayout.add(UWKit.newLabel(accelUnits), "align left,wrap");
		
		
		
		
		/*
		 *   TEST
		 */
		
		Layout testLayout = UWKit.newTitledLayout("Test");

		testLayout.add(UWKit.newLabel("Top veloc.:"), "align right");
		// The test parameters, like SAFE_Z, are not per axis, so all cards share one set of test
		// settings.
		testLayout.add(UWKit.newTextField(state.getScaledVariable(MachParam.MOTOR_TEST_TOP_VELOCITY), 16, fieldCols, state.getDroFormatVariable(), null));
		testLayout.add(UWKit.newLabel(distUnits), "align left,wrap");

		testLayout.add(UWKit.newLabel("Accel.:"), "align right");
		testLayout.add(UWKit.newTextField(state.getScaledVariable(MachParam.MOTOR_TEST_ACCELERATION), 16, fieldCols, state.getDroFormatVariable(), null));
		testLayout.add(UWKit.newLabel(accelUnits), "align left,wrap");
		
		testLayout.add(UWKit.newLabel("Jerk:"), "align right");
		testLayout.add(UWKit.newTextField(state.getScaledVariable(MachParam.MOTOR_TEST_JERK), 16, fieldCols, state.getDroFormatVariable(), null));
		testLayout.add(UWKit.newLabel(jerkUnits), "align left,wrap");

		testLayout.add(UWKit.newLabel("Direction:"), "align right");
		testLayout.add(UWKit.newComboBox(state.getVariable(MachParam.MOTOR_TEST_DIRECTION), "Positive", 1, "Negative", -1), "wrap");
		
		
		Button testButton = UWKit.newButton(" TEST ");
		testButton.addActionListener(new ActionListener() {
			@Override
			public void onAction() {
				// The step ratio used for the velocity check is the one for the motor that this
				// axis maps to.
				int motor = main.m_MachController.motorFromAxis(AXIS);
				
				double localStepRatio = state.getParamDouble(MachParam.MOTOR_STEP_RATIO_OFFSET, motor);
				double mmRatio = main.m_MachController.getVelocityUnit();
				
				// The largest test velocity is 65535 divided by the step ratio times the velocity
				// unit; for example, a ratio of 200 with a unit of 0.5 gives 65535 / 100 = 655.35.
				// A top velocity above this aborts the test with the limit formatted in user
				// units.
				double maxTopVel = 65535.0 / (localStepRatio * mmRatio);
				double maxAcel = 65535.0 / (localStepRatio * mmRatio*mmRatio * 0.25);
				
				if (state.getParamDouble(MachParam.MOTOR_TEST_TOP_VELOCITY) > maxTopVel) {
					String maxVel = state.formatToUserUnits(maxTopVel);
					Main.m_MainWindow.setButtonErrorAndBeep("Test Top Velocity too high, with current motor Step Ratio maximum is " + maxVel);
					return;
				}
				
				// Every test runs a fixed distance of 25. The confirmation dialog appears until
				// the user has once accepted this distance on this card.
				double SIZE_MM = 25;
				String AXIS_NAME = Interpreter.getAxisLetter(AXIS);
				
				if (m_AskConfirmation[0] != SIZE_MM) {
					// The size shown in the dialog is 25 divided by UNIT_SIZE, truncated; with
					// UNIT_SIZE 1 the text reads "25 mm", and any other unit size is labelled
					// inch.
					int size = (int) (SIZE_MM / state.getParamDouble(MachParam.UNIT_SIZE)); 
					String mmOrInch = " mm";
					if (state.getParamDouble(MachParam.UNIT_SIZE) != 1) {
						mmOrInch = " inch";
					}
					String txt = size + mmOrInch;
					UWKit.showConfirmDialog("Confirm Test Run", "<b>Are you sure you want to test " + AXIS_NAME + "-axis ?</b><br><br>" +
												   "This may cause the motor to run unpredictably for " + txt + ".<br><br>" +
												   "You will not be warned again!<br>", "Yes", null, "Cancel", new DialogCallback() {
						@Override
						public void onClose(DialogOptions option) {
							if (option == DialogOptions.YES) {
								// The confirmation is recorded before the move starts, so later
								// presses run directly. Cancel leaves the value at 0, and the next
								// press asks again.
								m_AskConfirmation[0] = SIZE_MM; 
								// The direction parameter is 1 or -1, so the signed distance is 25
								// or -25.
								testMotor(main, AXIS, SIZE_MM * state.getParamInt(MachParam.MOTOR_TEST_DIRECTION));
							}
						}
					});
				}
				else {
					testMotor(main, AXIS, SIZE_MM * state.getParamInt(MachParam.MOTOR_TEST_DIRECTION));
				}
			}
		});
		testLayout.add(testButton, "skip 1,align left,wrap");


		/*
		 *   ROOT
		 */
		
		Layout rootLayout = UWKit.newLayout("flowy,fillx");

		// The root layout stacks the motor section alone, then jogging beside auto zero, then
		// homing beside limits.
		rootLayout.add(motorLayout, "growy,wrap");
		rootLayout.add(jogLayout, "grow,split");
		rootLayout.add(autozroLayout, "grow,wrap");
		
		rootLayout.add(homeLayout, "grow,split");
		// The limits section ends its row unless the Safe Z section follows on the same row, which
		// only happens on axis 2.
		rootLayout.add(limitsLayout, "grow" + (safezLayout == null ? ",wrap" : ",split"));
		if (safezLayout != null) {
			rootLayout.add(safezLayout, "grow,wrap");
		}

		// The test section is left out entirely on Android.
		if (!Main.isAndroid()) {
			rootLayout.add(testLayout, "growy,wrap");
		}
		
		return rootLayout;
	}
	
}
