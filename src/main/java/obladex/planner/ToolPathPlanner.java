/*
 * Turns queued machine-code segments into a stream of per-cycle positions. Callers add segments
 * with queueSegment to an input queue that blocks at two entries. backgroundRun, looping forever,
 * moves each segment into one of two SegmentState slots and advances the current slot by one cycle
 * under velocity and acceleration limits. It blends into the next slot when a tolerance allows,
 * then queues the result on the MovePipeline. setParameters must supply a nonzero cycle time
 * before motion, and startPlanner resets queue, slots and position.
 */
package obladex.planner;

import com.obladex.gcode.MachParam;
import com.obladex.gcode.MachState;

import zenraren.Signal;

import obladex.gcode.Machcode;
import obladex.gcode.Machcode.SegmentType;

import java.util.ArrayDeque;

public class ToolPathPlanner implements ToolPathPlannerInterface {

	/**
	 * Read only outside simulation mode, for the feed override switch and factor.
	 */
	private MachState m_MachState;

	private final static int debug = 0;

	private Thread m_RealTimeThread;
	private MovePipeline m_Output;

	/**
	 * Duration of one planning step; advancePosition divides by it.
	 */
	private volatile double m_CycleTime;
	/**
	 * Position emitted each cycle.
	 */
	private volatile double[] m_PosXYZ;
	/**
	 * End point of the most recently activated segment, which becomes the start point of the next
	 * activation.
	 */
	private volatile double[] m_LastPos;
	private volatile double m_MaxAcceleration;
	private volatile double m_MaxVelocity;

	/**
	 * Scratch vectors: pp0/pp1 are current-segment positions before and after a step and pdp their
	 * difference; sp0/sp1/sdp are the same for the next segment; v1/v2 hold directions for the
	 * blend angle.
	 */
	private volatile double[] pdp;
	private volatile double[] pp0;
	private volatile double[] pp1;
	private volatile double[] sdp;
	private volatile double[] sp0;
	private volatile double[] sp1;
	private volatile double[] v1;
	private volatile double[] v2;
	/**
	 * Two slots swapped when the current one completes, so activation of the following segment can
	 * happen ahead of time.
	 */
	private volatile SegmentState m_CurSegState;
	private volatile SegmentState m_NxtSegState;

	private int m_NumberOfMotors;
	private double m_ZScaler = 1.0;

	// Signals for blocking notification
	private boolean m_SimulationMode = true;
	private Signal m_HasStoppedSignal = new Signal("HAS-STOPPED", false);
	private Signal m_BrakeOnSignal = new Signal("BRAKE-ON", false);
	private Signal m_StarvedSignal = new Signal("HAS-STOPPED", true);
	private double m_FeedOverride = 1.0;

	// Queue of segments waiting to be activated
	private ArrayDeque<Machcode> m_InputQueue = new ArrayDeque<>();

	@Override
	public synchronized Machcode getCurrentMachCode() {
		if (m_CurSegState.m_Progress >= m_CurSegState.m_Length) {
			return null;
		} else {
			return m_CurSegState.m_Segment;
		}
	}

	public MachState getMachState() {
		return m_MachState;
	}

	public ToolPathPlanner(String name, int numberOfMotors, MachState machState, MovePipeline output) {
		throw new IllegalArgumentException("ToolPathPlanner is obsolete");
	}

	private void reportUncaught(Thread thread, Throwable exception) {
		System.err.println("class " + getClass().getSimpleName() + ": uncaught exception");
		exception.printStackTrace();
	}

	@Override
	public synchronized void setParameters(double pauseVelocity, double cycleTime,
			double maxVelocity, double maxAcceleration, double zScaler) {
		m_CycleTime = cycleTime;
		m_MaxVelocity = maxVelocity;
		m_MaxAcceleration = maxAcceleration;
		m_ZScaler = 1.0;
	}

	/**
	 * Derives path geometry from the previous end point (m_LastPos) to the segment's end point.
	 * Segments must therefore be activated in execution order. A zero-length line keeps a zero
	 * direction and length 0, and advancePosition then finishes it on the first step.
	 */
	private synchronized void activate(Machcode segment, SegmentState state, boolean brake) {
		state.m_Segment = segment;
		state.m_Active = true;
		state.m_Type = segment.m_Type;
		VecMath.getXYZ(state.m_PosXYZ, segment.getPosition());
		state.m_IsBlendable = false;
		state.m_Length = 0;
		double maxAcceleration = m_MaxAcceleration;
		double targetVelocity = segment.getVelocity();

		// account for Z axis scaler

		if (state.m_PosXYZ[2] != m_LastPos[2]) {
			maxAcceleration *= m_ZScaler;
			targetVelocity *= m_ZScaler;
		}

		if (segment.m_Type == SegmentType.MOVE_LINEAR) {
			VecMath.sub(state.m_Direction, state.m_PosXYZ, m_LastPos);
			state.m_Length = VecMath.length(state.m_Direction);
			if (state.m_Length > 0) {
				VecMath.scale(state.m_Direction, state.m_Direction, 1 / state.m_Length);
			}
			state.m_IsBlendable = true;
		} else if (segment.m_Type == SegmentType.MOVE_ARC_CW
				|| segment.m_Type == SegmentType.MOVE_ARC_CCW) {
			int plane = segment.getPlane();
			state.m_Plane = plane;
			VecMath.getXY(plane, state.m_Center, segment.getCenter());
			double startZ = VecMath.getXY_Z(plane, state.m_Temp, m_LastPos);
			VecMath.sub(state.m_Temp, state.m_Temp, state.m_Center);
			double startRadius = VecMath.length(state.m_Temp);
			double startAngle = Math.atan2(state.m_Temp[1], state.m_Temp[0]);
			double endZ = VecMath.getXY_Z(plane, state.m_Temp, state.m_PosXYZ);
			VecMath.sub(state.m_Temp, state.m_Temp, state.m_Center);
			double endRadius = VecMath.length(state.m_Temp);
			double endAngle = Math.atan2(state.m_Temp[1], state.m_Temp[0]);
			// atan2 gives angles in (-π, π], so the raw difference is wrapped to the arc's
			// direction, negative for CW and positive for CCW. Example: CCW from 2.97 to -2.97 rad
			// gives -5.94, plus 2π gives 0.34 rad. Equal angles mean a full circle.
			double deltaAngle = endAngle - startAngle;
			if (segment.m_Type == SegmentType.MOVE_ARC_CW) {
				if (deltaAngle > 0) {
					deltaAngle -= 2 * Math.PI;
				} else if (deltaAngle == 0) {
					deltaAngle = -2 * Math.PI;
				}
			} else {
				if (deltaAngle < 0) {
					deltaAngle += 2 * Math.PI;
				} else if (deltaAngle == 0) {
					deltaAngle = 2 * Math.PI;
				}
			}
			state.m_EndAngle = endAngle;
			state.m_EndRadius = endRadius;
			state.m_EndZ = endZ;
			state.m_DeltaAngle = deltaAngle;
			state.m_DeltaRadius = endRadius - startRadius;
			state.m_DeltaZ = endZ - startZ;
			VecMath.getXY(state.m_Plane, state.m_StartDir, m_LastPos);
			VecMath.sub(state.m_StartDir, state.m_StartDir, state.m_Center);
			// Radius vectors at start and end are passed through VecMath.fliplr with the CW flag
			// and normalized, giving the unit vectors used for the blend angle.
			VecMath.fliplr(state.m_StartDir, state.m_Type == SegmentType.MOVE_ARC_CW);
			VecMath.scale(state.m_StartDir, state.m_StartDir, 1.0 / VecMath.length(state.m_StartDir));
			VecMath.getXY(state.m_Plane, state.m_EndDir, state.m_PosXYZ);
			VecMath.sub(state.m_EndDir, state.m_EndDir, state.m_Center);
			VecMath.fliplr(state.m_EndDir, state.m_Type == SegmentType.MOVE_ARC_CW);
			VecMath.scale(state.m_EndDir, state.m_EndDir, 1.0 / VecMath.length(state.m_EndDir));
			// Arc length uses the mean radius: radius 10 at both ends and a sweep of π/2 give
			// 15.71.
			state.m_Length = Math.abs(deltaAngle * (startRadius + endRadius) * 0.5);
			state.m_IsBlendable = true;
		}
		state.m_Progress = 0;
		state.m_CurrentVelocity = 0;
		state.m_BlendVelocity = 0;
		state.m_BlendStartVelocity = 0;
		state.m_Blending = false;
		state.m_TargetVelocity = targetVelocity;
		if (state.m_IsBlendable) {
			state.m_Tolerance = segment.getTolerance();
			state.m_BlendWithNext = segment.getTolerance() > 0;
		} else {
			state.m_Tolerance = 0;
			state.m_BlendWithNext = false;
		}
		state.m_MaxAcceleration = maxAcceleration;

		// halve max acceleration when blending with the previous or the next segment
		if (brake || state.m_BlendWithNext) {
			state.m_MaxAcceleration /= 2;
		}
		// copy current position to last position
		VecMath.setXYZ(m_LastPos, state.m_PosXYZ);
	}

	@Override
	public synchronized double stopPlanner() {
		m_BrakeOnSignal.setCondition(true);
		m_HasStoppedSignal.setCondition(isStopped());
		// wake waiting threads
		notifyAll();
		return 0;
	}

	@Override
	public synchronized void startPlanner(boolean simulation, double[] startPos) {
		m_SimulationMode = simulation;
		m_InputQueue.clear();
		m_CurSegState.m_Active = false;
		m_NxtSegState.m_Active = false;
		setCurrentPosition(startPos);
		m_BrakeOnSignal.setCondition(false);
		m_HasStoppedSignal.setCondition(isStopped());
		notifyAll();
	}

	@Override
	public synchronized void queueSegment(double maxVelocity, Machcode segment)
			throws InterruptedException {
		// keep at most two segments pending in the queue
		while (m_InputQueue.size() >= 2) {
			wait(100);
		}
		m_InputQueue.addLast(segment);
		m_StarvedSignal.setCondition(false);
		m_HasStoppedSignal.setCondition(isStopped());

		// wake threads waiting to be notified from within takeSegment
		notifyAll();
	}

	/**
	 * Returns once the loop has taken every queued segment, not when their motion has finished.
	 */
	public synchronized void waitQueueEmpty() throws InterruptedException {
		while (m_InputQueue.size() > 0) {
			wait(100);
		}
	}

	/**
	 * Blocking mode raises the starved signal before waiting; queueSegment clears it. The
	 * notifyAll wakes callers in queueSegment waiting for room.
	 */
	private synchronized Machcode takeSegment(boolean blocking) throws InterruptedException {
		if (blocking && m_InputQueue.isEmpty()) {
			m_StarvedSignal.setCondition(true);
		}
		while (m_InputQueue.isEmpty()) {
			if (!blocking) {
				return null;
			}
			wait(100);
		}
		notifyAll();
		return m_InputQueue.removeFirst();
	}

	@Override
	public boolean isStarved() {
		return m_StarvedSignal.getCondition();
	}

	public synchronized double[] getCurrentPosition() {
		// return a copy of the current position
		double[] xyz = new double[m_PosXYZ.length];
		System.arraycopy(m_PosXYZ, 0, xyz, 0, m_PosXYZ.length);
		return xyz;
	}

	/**
	 * Stopped needs the brake on plus either zero velocity or an empty input.
	 */
	private boolean isStopped() {
		return m_BrakeOnSignal.getCondition()
				&& (m_CurSegState.m_CurrentVelocity == 0 || m_StarvedSignal
						.getCondition());
	}

	private void setCurrentPosition(double[] xyz) {
		System.arraycopy(xyz, 0, m_LastPos, 0, m_LastPos.length);
		System.arraycopy(xyz, 0, m_PosXYZ, 0, m_PosXYZ.length);
	}

	/**
	 * Only the first three axes are copied; further entries stay zero.
	 */
	private double[] getPos() {
		double[] pos = new double[m_NumberOfMotors];
		pos[0] = m_PosXYZ[0];
		pos[1] = m_PosXYZ[1];
		pos[2] = m_PosXYZ[2];
		return pos;
	}

	/**
	 * Each pass is one cycle: fill the slots, compute speed limits, advance, emit a position, and
	 * swap slots when the current one is done.
	 */
	final void backgroundRun() {
		while (true) {
			try {
				while (true) {
					// activate next element from input queue
					if (!m_CurSegState.m_Active) {
						// Blocks until a segment arrives, so the loop idles here when input runs
						// out.
						Machcode seg = takeSegment(true);
						activate(seg, m_CurSegState, false);
					}

					// preactivate the next segment if one is already queued
					if (!m_NxtSegState.m_Active) {
						// Non-blocking; if nothing is queued the next slot stays empty and no
						// blending is computed this pass.
						Machcode seg = takeSegment(false);
						if (seg != null) {
							activate(seg, m_NxtSegState, m_CurSegState.m_BlendWithNext);
						}
					}

					// feed override factor, zero while braking
					double modifier = 1;
					// Only outside simulation mode are the feed override and brake applied;
					// braking sets the factor to zero, so the segment decelerates toward a stop.
					if (!m_SimulationMode) {
						modifier = (m_MachState.getParamBoolean(MachParam.FEED_OVERRIDE_ON)) ? m_MachState
								.getParamDouble(MachParam.FEED_OVERRIDE) : 1;
						if (m_BrakeOnSignal.getCondition()) {
							modifier = 0;
						}
					}

					// compute blend velocity of current segment
					if (m_NxtSegState.m_Active &&
							m_CurSegState.m_BlendWithNext &&
							m_NxtSegState.m_IsBlendable) {

						// compute max reachable speed in limited distance
						m_CurSegState.m_BlendVelocity = (m_NxtSegState.m_MaxAcceleration * Math
								.sqrt(m_NxtSegState.m_Length / m_NxtSegState.m_MaxAcceleration));

						double tmpVelocity = m_NxtSegState.m_TargetVelocity * modifier;
						if (m_CurSegState.m_BlendVelocity > tmpVelocity) {
							m_CurSegState.m_BlendVelocity = tmpVelocity;
						}

						// account for maxacceleration drop
						if (m_CurSegState.m_MaxAcceleration < m_NxtSegState.m_MaxAcceleration) {
							// Example: acceleration 250 against 500 halves the blend velocity.
							m_CurSegState.m_BlendVelocity *= m_CurSegState.m_MaxAcceleration /
									m_NxtSegState.m_MaxAcceleration;
						}
						// limit blend velocity according to blend tolerance
						if (m_CurSegState.m_Tolerance > 0) {

							// compute unused speed component due to direction change
							getEndVector(v1, m_CurSegState);
							getStartVector(v2, m_NxtSegState);
							// A straight continuation gives dot 1, angle π and cosine of half 0,
							// so the tolerance limit is skipped. A 90° turn gives 0.707; with
							// acceleration 500 and tolerance 0.01 the limit is 2·sqrt(5/0.707) ≈
							// 5.32.
							double blendAngle = Math.acos(-VecMath.dot(v1, v2));
							double sina2 = Math.cos(blendAngle / 2);
							if (sina2 > 0.001) {
								tmpVelocity = 2 * Math
										.sqrt(m_CurSegState.m_MaxAcceleration *
												m_CurSegState.m_Tolerance / sina2);
								if (tmpVelocity < m_CurSegState.m_BlendVelocity) {
									m_CurSegState.m_BlendVelocity = tmpVelocity;
								}
							}
						} else {
							m_CurSegState.m_BlendVelocity = 0;
						}
					}

					// Position before this cycle's advance, so the step can be taken as a delta.
					calcPosition(pp0, m_CurSegState, m_CurSegState.m_Progress);

					// update distance moved by current segment
					boolean cut = advancePosition(m_CurSegState, modifier);

					// compute position delta for current segment
					calcPosition(pp1, m_CurSegState, m_CurSegState.m_Progress);
					VecMath.sub(pdp, pp1, pp0);

					// if blend velocity reached combine with next segment
					if (m_CurSegState.m_Blending ||
							(cut && m_CurSegState.m_CurrentVelocity < m_CurSegState
									.m_BlendVelocity)) {
						// Once set, blending continues until the slots swap, even if the condition
						// no longer holds.
						m_CurSegState.m_Blending = true;
						double savedVelocity = m_NxtSegState.m_TargetVelocity;

						// modify target velocity so current speed reaches required speed after
						// correction delta have been added
						m_NxtSegState.m_TargetVelocity =
								(modifier > 0) ? ((m_CurSegState.m_BlendStartVelocity - m_CurSegState.m_CurrentVelocity) /
										modifier) : 0;
						calcPosition(sp0, m_NxtSegState, m_NxtSegState.m_Progress);
						advancePosition(m_NxtSegState, modifier);
						calcPosition(sp1, m_NxtSegState, m_NxtSegState.m_Progress);
						m_NxtSegState.m_TargetVelocity = savedVelocity;

						// compute position delta for next segment
						VecMath.sub(sdp, sp1, sp0);

						// compute total delta = current seg delta + next seg delta
						VecMath.add(m_PosXYZ, m_PosXYZ, pdp);
						// While blending, both segments' deltas are added to the running position
						// instead of setting it absolutely.
						VecMath.add(m_PosXYZ, m_PosXYZ, sdp);
					} else {
						// Without blending the output is the absolute point on the current
						// segment.
						VecMath.set(m_PosXYZ, pp1);
					}

					// Freeing the current slot makes the next pass wait in takeSegment for new
					// work.
					if (isStopped()) {
						m_CurSegState.m_Active = false;
						m_HasStoppedSignal.setCondition(true);
					} else {
						m_HasStoppedSignal.setCondition(false);
						try {
							m_Output.queueMove(null, getPos());
						} catch (NullPointerException ex) {
							ex.printStackTrace();
						} 
					}
					// advance to next state if current state completely traversed
					if (m_CurSegState.m_Progress >= m_CurSegState.m_Length) {

						// swap segment state pointers
						SegmentState tmp = m_CurSegState;
						// If the next slot was empty, the new current slot is inactive and is
						// refilled from the queue on the next pass. A blended next segment keeps
						// the progress and velocity it gained while overlapping.
						m_CurSegState = m_NxtSegState;
						m_NxtSegState = tmp;
						m_NxtSegState.m_Blending = false;
						m_NxtSegState.m_Active = false;
					}
				}
			} catch (Exception e) {
				// The outer loop restarts without resetting any state.
				e.printStackTrace();
			}
		}
	}

	private static double sqr(double x) {
		return x * x;
	}

	/**
	 * Finds the velocity after one cycle such that this cycle's travel plus braking distance
	 * v²/(2a) equals the remaining distance. It then caps that velocity by target×modifier, the
	 * global maximum and ±a per cycle. Example: T 0.01, a 100, v0 0, remaining 1 gives 13.65,
	 * capped by target 10, then by acceleration to 1, so progress grows by 0.005. It returns true
	 * when the result equals the braking limit, meaning deceleration must start.
	 */
	private boolean advancePosition(SegmentState seg, double modifier) {

		double maxVelocity = 0;
		double acceleratedVelocity = 0;
		double acceleration = 0;

		if (!seg.m_Blending) {
			seg.m_BlendStartVelocity = seg.m_CurrentVelocity;
		}

		double remainingDistance = seg.m_Length - seg.m_Progress;
		double cycleTime = m_CycleTime;

		double decelerationDistance = 0.5 * cycleTime * seg.m_CurrentVelocity - remainingDistance;
		// A non-negative value means half a cycle at the current speed already covers the
		// remaining distance.
		if (decelerationDistance < 0) {
			// velocity that still allows stopping within the remaining distance
			double discriminant = sqr(0.5 * cycleTime) - (2 / seg.m_MaxAcceleration * decelerationDistance);

			acceleratedVelocity = -0.5 * seg.m_MaxAcceleration * cycleTime +
					seg.m_MaxAcceleration * Math.sqrt(discriminant);
			maxVelocity = acceleratedVelocity;

		}

		// no distance left to travel
		if (acceleratedVelocity <= 0) {
			acceleratedVelocity = 0;
			maxVelocity = 0;
			acceleration = 0;
			// Velocity is forced to zero and the segment is finished; with both speeds at 0, the
			// method returns true.
			seg.m_Progress = seg.m_Length; // force segment to finish
		} else {
			// limit following speed to target velocity that applies now
			if (acceleratedVelocity > seg.m_TargetVelocity * modifier) {
				acceleratedVelocity = seg.m_TargetVelocity * modifier;
			}
			// limit velocity to global max
			if (acceleratedVelocity > m_MaxVelocity) {
				acceleratedVelocity = m_MaxVelocity;
			}
			// clamp velocity to max acceleration
			acceleration = (acceleratedVelocity - seg.m_CurrentVelocity) / cycleTime;
			// Only the limit that matches the sign of the change applies.
			if (acceleration > 0 && acceleration > seg.m_MaxAcceleration) {
				acceleration = seg.m_MaxAcceleration;
				acceleratedVelocity = seg.m_CurrentVelocity + (acceleration * cycleTime);
			}
			// clamp deceleration to -max acceleration
			if (acceleration < 0 && acceleration < -seg.m_MaxAcceleration) {
				acceleration = -seg.m_MaxAcceleration;
				acceleratedVelocity = seg.m_CurrentVelocity + (acceleration * cycleTime);
			}

			// compute travelled distance after cycle duration assuming the
			// computed acceleration is used for the whole cycle duration
			seg.m_Progress += (acceleratedVelocity + seg.m_CurrentVelocity)
					* 0.5
					* cycleTime;
		}
		// if final velocity is near zero round to zero
		if (acceleratedVelocity < 0.001) {
			// Velocities under 0.001 are treated as standstill.
			acceleratedVelocity = 0;
		}
		seg.m_CurrentVelocity = acceleratedVelocity;

		// return true when new velocity is near the current velocity, i.e. near top of triangle
		double veldiff = Math.abs(maxVelocity - acceleratedVelocity);
		if (veldiff < 0.001) {
			seg.m_CurrentVelocity = maxVelocity;
			return true;
		}
		return false;
	}

	/**
	 * Only linear and arc segments have directions; only those are marked blendable, so blending
	 * never reaches the exception.
	 */
	private static void getEndVector(double[] vec, SegmentState seg) {
		switch (seg.m_Type) {
		case MOVE_LINEAR:
			VecMath.set(vec, seg.m_Direction);
			break;

		case MOVE_ARC_CW:
		case MOVE_ARC_CCW:
			VecMath.set(vec, seg.m_EndDir);
			break;

		default:
			throw new IllegalArgumentException("segment type " + seg.m_Type + " not allowed here");
		}
	}

	private static void getStartVector(double[] vec, SegmentState seg) {
		switch (seg.m_Type) {
		case MOVE_LINEAR:
			VecMath.set(vec, seg.m_Direction);
			break;

		case MOVE_ARC_CW:
		case MOVE_ARC_CCW:
			VecMath.set(vec, seg.m_StartDir);
			break;

		default:
			throw new IllegalArgumentException("segment type " + seg.m_Type + " not allowed here");
		}
	}

	/**
	 * Positions are measured back from the end point. For a line, progress 0 gives end minus
	 * length times direction. For an arc, t is the remaining fraction (1 at start, 0 at end) and
	 * interpolates angle, radius and out-of-plane coordinate linearly. Other types sit at the end
	 * point.
	 */
	private static void calcPosition(double[] pos, SegmentState seg, double progress) {
		if (seg.m_Type == SegmentType.MOVE_LINEAR) {
			VecMath.addscale(pos, seg.m_PosXYZ, seg.m_Direction, progress - seg.m_Length);
		} else if (seg.m_Type == SegmentType.MOVE_ARC_CW || seg.m_Type == SegmentType.MOVE_ARC_CCW) {
			double t = (seg.m_Length - progress) / seg.m_Length;
			double angle = seg.m_EndAngle - seg.m_DeltaAngle * t;
			double radius = seg.m_EndRadius - seg.m_DeltaRadius * t;
			double z = seg.m_EndZ - seg.m_DeltaZ * t;
			seg.m_ArcPos[0] = seg.m_Center[0] + Math.cos(angle) * radius;
			seg.m_ArcPos[1] = seg.m_Center[1] + Math.sin(angle) * radius;
			VecMath.setXY_Z(seg.m_Plane, pos, seg.m_ArcPos, z);
		} else {
			VecMath.set(pos, seg.m_PosXYZ);
		}
	}

	@Override
	public void flush() {
		while (!isStarved()) {
			Thread.yield();
		}

	}

	@Override
	public void setCapture(CaptureMove captureMove) {
	}

	@Override
	public void flush(InterruptFlush checkCancel) throws InterruptedException {
	}

	@Override
	public void setScalers(double[] zScaler) {
	}
}
