/*
 * Runs an automatic probe calibration without operator dialogs, chaining steps through G-code
 * completion callbacks scheduled on the UI thread. For one axis it probes six times, alternating
 * negative and positive 20-unit G31 moves, and stores each contact in probngs. It then prints the
 * mean of the six readings and repeats the pass for the other axis. Within the class,
 * circleThrough3points is called only by mainx.
 */
package obladex;

import com.obladex.uwk.UWKit;

import obladex.gcode.MachParam;
import obladex.gcode.MachState;

import brivatro.BrivaTroSimulator2;

public class ProbeCalibration2 {

	static double[] probngs = new double[6];

	static int ri;
	static int step;
	static int m_Axis;
	static int count;

	/**
	 * Starting m_Axis at 0 means the toggle in step 0 makes the first pass probe axis 1 and the
	 * second pass axis 0.
	 */
	public static void executeCalibrationSequence(Main main) {
		m_Axis = 0;
		count = 0;
		step = 0;
		ri = 0;
		executeCalibrationSequenceStep(main);
	}
	public static void executeCalibrationSequenceStep(Main main) {
		final double over = 5;
		final double area = 20;
		// step is reset by the entry point and set back to 0 after step 6, so a second
		// call starts again.
		switch (step++) {
			case 0: {
				ri = 0;
				m_Axis ^= 1;
				setUpSimulatedProbeGauge(1);
				probe(main,m_Axis,-area,0);
			}
			
			break;
			
			case 1: {
				probe(main,m_Axis,+area,0);
			}
			break;
			case 2: {
				probe(main,m_Axis,-area,0);
			}
			break;
			case 3: {
				probe(main,m_Axis,+area,0);
			}
			break;
			case 4: {
				probe(main,m_Axis,-area,0);
			}
			break;
			case 5: {
				probe(main,m_Axis,+area,0);
				
			}
			break;
			case 6: {
				// Mean of the six contacts; e.g. three pairs at -10.2 and 9.8 sum to -1.2, giving
				// -0.2.
				double deltaX0 =
						(probngs[1]+ probngs[0]) +
						(probngs[3]+ probngs[2]) +
						(probngs[5]+ probngs[4]);
				deltaX0 /= 6;
				System.err.println(">>>>>>>>>>>>>>>> MAIN AXIS "+m_Axis+" offset "+deltaX0);
				step = 0;
				ri = 0;
				// one pass per axis
				if (++count == 2)
					return;
				// A zero-depth call only makes a side move, stores nothing and schedules the next
				// step. After the reset above, that step is step 0 for the other axis.
				probe(main,m_Axis,0,0);
			}
			break;
			default:
				return;
		}
	}

	/**
	 * Returns {centerX, centerY, radius} of the circle through three points, or null when they are
	 * collinear or a result is not finite. det is half the cross product of the edge vectors from
	 * ps1. The centre is ps1 plus (a22·|e1|² − a12·|e2|², a11·|e2|² − a21·|e1|²) divided by 4·det.
	 * For (1,0), (0,1), (2,3): det = -2, centre (1.5, 1.5), radius √2.5 ≈ 1.58.
	 */
	private static double[] circleThrough3points(double[] ps1, double[] ps2, double[] ps3) {
		double a11 = ps2[0]-ps1[0];
		double a12 = ps2[1]-ps1[1];
		
		double a21 = ps3[0]-ps1[0];
		double a22 = ps3[1]-ps1[1];

		double det = a11*a22 - a21*a12;
		det *= 0.5;

		if (det == 0) {// points are in straight line
			return null;
		}
		double s1 = Math.sqrt(a11*a11 + a12*a12);
		double s2 = Math.sqrt(a21*a21 + a22*a22);
		
		double x = ps1[0] + (1.0/(4*det)) * (a22*s1*s1 - a12*s2*s2);
		
		if (Double.isNaN(x) || Double.isInfinite(x)) {
			return null;
		}
		double y = ps1[1] + (1.0/(4*det)) * (a11*s2*s2 - a21*s1*s1);
		
		if (Double.isNaN(y) || Double.isInfinite(y)) {
			return null;
		}
		s1 = x - ps1[0];
		s2 = y - ps1[1];
		double rr = s1*s1 + s2*s2;
		if (rr < 0) {
			return null;
		}
		double radius = Math.sqrt(rr);
		if (Double.isNaN(radius) || Double.isInfinite(radius)) {
			return null;
		}
		return new double[] {x,y,radius};
	}

	public static void mainx(String ... args) {
	    var x = new double[] {1,0};
	    var y = new double[] {0,1};
	    var z = new double[] {2,3};
        
	    circleThrough3points(x,y,z);
	}
	
	/**
	 * Builds a relative-mode script: a side move on the other axis, a G31 probe by depth on the
	 * probed axis, a retract by -depth and a side move back. With depth 0 only the side move is
	 * sent and no reading is taken. On error nothing is rescheduled, so the sequence stops.
	 */
	private static void probe(Main main,int axis,double depth,double side) {
		int m;
		System.out.println("probe axis "+axis);
		char M;
		char P;
		if (axis == 0) {// probe X, facing Y
			M = 'X';
			P = 'Y';
			m = 0;
		} else if (axis == 1) {// probe Y, facing X
			M = 'Y';
			P = 'X';
			m = 1;
		} else {
			return;
		}
		String script;
		if (depth != 0) {
			script = "G91 G0 "+P+side+" \n";
			script += "G91 F60 G31 "+M+depth+" \n";
			script += "G91 G0 "+M+-depth+" \n";
			script += "G91 G0 "+P+-side+" \n";
		} else {
			script = "G91 G0 "+P+side+" \n";
		}

		System.out.println("script\n"+script);
		MachState ourMachState = main.m_MachController.getMachState();
		// Saved before the G91 script and restored in the callback so the previous incremental
		// mode survives.
		boolean wasSU = ourMachState.getParamBoolean(MachParam.INCREMENTAL_XYZ_MODE);
		Main.m_MainWindow.execute(script,(error) -> {
			main.m_MachController.getMachState().setParam(MachParam.INCREMENTAL_XYZ_MODE,wasSU);
			if (error == null) {
				if (depth != 0) {
					probngs[ri++] = ourMachState.getParamDouble(MachParam.PARAM_2000_G31_PROBE+m);
				}
				UWKit.scheduleInEDT(() -> executeCalibrationSequenceStep(main));
			}
		});
	}
	static void setUpSimulatedProbeGauge(int over) {
		BrivaTroSimulator2.setSimulatedProbe(5.0,5.0,25.0,0*over,0*over,5.0);
	}
}
