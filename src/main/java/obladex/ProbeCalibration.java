/*
 * Runs a probe calibration for one axis as a chain of steps. Each call of the private
 * executeCalibrationSequence performs the step held in the static step counter and advances it.
 * The next call is scheduled on the UI thread from a dialog callback or a G-code completion
 * callback. Operator dialogs for 0° and 180° alternate with negative and positive probing moves,
 * and each successful move stores one reading in probngs. After the fourth reading the effective
 * size and offset are printed. step, ri and probngs are static, so only one sequence can run at a
 * time.
 */
package obladex;

import com.obladex.uwk.DialogCallback;
import com.obladex.uwk.UWKit;

import obladex.gcode.MachParam;
import obladex.gcode.MachState;

/* Probes the selected axis in both directions with the probe at 0° and again at 180°,
 * then prints the effective probe size and the probe offset.
 */
public class ProbeCalibration {
	static final int SIM_GAUGE_CENTER = 1234-740;
	static final int SIM_GAUGE_SIZE = 10000;
	static final int SIM_PROBE_SIZE = 2000;
	static final int SIM_PROBE_OFFSET = 400;

	/**
	 * Readings in order: 0° negative, 0° positive, 180° negative, 180° positive.
	 */
	static double[] probngs = new double[4];

	static int ri;
	static int step;

	/**
	 * Resets the step and reading counters before asking for the axis. The NO option starts the
	 * sequence for axis 1 and CANCEL starts it for axis 0, each scheduled on the UI thread.
	 */
	public static void executeCalibrationSequence(final Main main) {
		step = 0;
		ri = 0;
		UWKit.showConfirmDialog("Calibration Axis","Select Calibration Axis ","Cancel","Y-Axis","X-Axis",new DialogCallback() {
			@Override
			public void onClose(DialogOptions option) {
				if (option == DialogOptions.YES) {
				}
				if (option == DialogOptions.NO) {
					UWKit.scheduleInEDT(() -> executeCalibrationSequence(main,1));
				}
				if (option == DialogOptions.CANCEL) {
					UWKit.scheduleInEDT(() -> executeCalibrationSequence(main,0));
				}
			}
		});
	}
	
	private static void executeCalibrationSequence(final Main main,int axis) {
		System.out.println("executeCalibrationSequence " + step);
		// Captured before the script runs because G91 switches to incremental mode; the completion
		// callback writes it back so the previous mode is restored.
		boolean wasSU = main.m_MachController.getMachState().getParamBoolean(MachParam.INCREMENTAL_XYZ_MODE);
		String script = null;
		final int m;
		final String M;
		
		if (axis == 0) {
			M = "X";
			m = 0;
		} else if (axis == 1) {
			M = "Y";
			m = 1;
		} else {
			Main.m_MainWindow.setButtonErrorAndBeep("BUG, wrong axis "+axis);
			return;
		}

		// Post-increment: the switch runs the current step while step already names the next one,
		// so the rescheduled call performs the following step. Step 6 and above return without
		// acting.
		switch (step++) {
			case 0: {
				UWKit.showConfirmDialog("Probe at 0°","Orient the probe at normal usage orientation, 0°.<br><br>Then press <b>RUN</b>. ","Cancel","RUN",null,new DialogCallback() {
					@Override
					public void onClose(DialogOptions option) {
						if (option == DialogOptions.NO) {
							// Only the NO option continues; any other close leaves step at 1 and
							// the sequence stops.
							UWKit.scheduleInEDT(() -> executeCalibrationSequence(main,axis));
						}
					}
				});
			}
			
			
			break;
			case 1: {
				// G31 probes up to 20 units in the negative direction at feed 60, then a 20-unit
				// rapid moves the other way.
				script = "G91 F60 G31 "+M+"-20 \n";
				script += "G91 G0 "+M+"20";
			}
			break;
			case 2: {
				script = "G91 F60 G31 "+M+"20 \n";
				script += "G91 G0 "+M+"-20";
			}
			break;
			case 3: {
				UWKit.showConfirmDialog("Probe at 180°","Rotate the probe to the <b>180°</b> orientation.<br><br>Then press <b>RUN</b>. ","Cancel","RUN",null,new DialogCallback() {
					@Override
					public void onClose(DialogOptions option) {
						if (option == DialogOptions.NO) {
							UWKit.scheduleInEDT(() -> executeCalibrationSequence(main,axis));
						}
					}
				});
			}
			break;
			case 4: {
				script = "G91 F60 G31 "+M+"-20 \n";
				script += "G91 G0 "+M+"20";
			}
			break;
			case 5: {
				script = "G91 F60 G31 "+M+"20 \n";
				script += "G91 G0 "+M+"-20";
			}
			break;
			default: {
			}
			return;
		}
		if (script != null) {
			System.out.println(script);
			Main.m_MainWindow.execute(script,(error) -> {
				MachState ourMachState = main.m_MachController.getMachState();
				ourMachState.setParam(MachParam.INCREMENTAL_XYZ_MODE,wasSU);
				if (error == null) {
					// Reads parameter 2000 + m, i.e. 2000 for X and 2001 for Y. On error no
					// reading is stored and nothing is rescheduled, so the sequence halts.
					probngs[ri++] = ourMachState.getParamDouble(SIM_PROBE_SIZE+m);
					if (ri>3) {
						System.out.println("probngs[0] "+probngs[0]);
						System.out.println("probngs[1] "+probngs[1]);
						System.out.println("probngs[2] "+probngs[2]);
						System.out.println("probngs[3] "+probngs[3]);
						double effectiveSize = ourMachState.getParamDouble(MachParam.CALIB_GAZE_SIZE);
						double deltaX0 = probngs[1] - probngs[0];
						// Gauge size minus the span between the two 0° contacts; e.g. gauge 10
						// with contacts at -4.0 and 4.0 gives 10 - 8 = 2.
						effectiveSize -= deltaX0;
						
						double dx1 = probngs[0]-probngs[2];
						dx1 /= 2;
						double dx2 = probngs[1]-probngs[3];
						dx2 /= 2;
						dx1 += dx2;
						dx1 /= 2;
						// Average of the half-shifts between 0° and 180° contacts on each side;
						// e.g. p0=-4.0, p2=-4.4 give 0.2 and p1=4.0, p3=3.6 give 0.2, so the
						// offset is 0.2.
						double onceOffset = dx1;
						
						System.out.println("probe effective size "+effectiveSize);
						System.out.println("probe offset         "+onceOffset);
						
					} else {
						UWKit.scheduleInEDT(() -> executeCalibrationSequence(main,axis));
					}
				}
			});
		}
	}
}
