/*
 * Holds the motion state of one segment, which the planner fills when it activates the segment and
 * updates every cycle. It keeps the end point, speed limits, progress and velocities, and for arcs
 * the geometry in the arc's plane. clone allocates new copies of every array, and set copies into
 * the receiver's existing arrays, so set needs arrays at least as long as the source's.
 */
package obladex.planner;

import obladex.gcode.Machcode;
import obladex.gcode.Machcode.SegmentType;

public class SegmentState implements Cloneable {

	// segment being executed
	Machcode m_Segment;
	/**
	 * End point of the segment in motor coordinates; calcPosition measures every position back
	 * from here.
	 */
	double[] m_PosXYZ;

	// parameter used to compute movement
	SegmentType m_Type;
	/**
	 * Requested feed velocity, already scaled for Z moves; the feed override multiplies it each
	 * cycle.
	 */
	double m_TargetVelocity;
	/**
	 * Blend tolerance; a value above zero lets the segment overlap the next one.
	 */
	double m_Tolerance;
	boolean m_BlendWithNext;

	// active state
	boolean m_IsBlendable;
	boolean m_Active;
	/**
	 * Path distance covered so far; the segment is finished once this reaches m_Length.
	 */
	public double m_Progress;
	public double m_Length;
	public double m_CurrentVelocity;
	/**
	 * Speed at which overlap with the next segment starts; zero means no overlap.
	 */
	double m_BlendVelocity;
	/**
	 * Velocity captured each cycle until blending begins, then frozen; the combined speed during
	 * blending is held at this value.
	 */
	double m_BlendStartVelocity;
	boolean m_Blending;
	/**
	 * Acceleration limit for this segment, halved when it blends on either side.
	 */
	double m_MaxAcceleration;

	// only for line feed
	double[] m_Direction;

	// only if type==circle
	double[] m_StartDir = VecMath.vec(2);
	double[] m_EndDir = VecMath.vec(2);
	double[] m_Temp = VecMath.vec(2);
	int m_Plane;
	double[] m_Center = VecMath.vec(2);
	double[] m_ArcPos = VecMath.vec(2);
	double m_EndAngle;
	double m_DeltaAngle;
	double m_EndRadius;
	double m_DeltaRadius;
	double m_EndZ;
	double m_DeltaZ;

	/**
	 * The 2-element arrays hold coordinates in the arc plane; the others match the motor count.
	 */
	public SegmentState(int numMotors) {
		m_PosXYZ = VecMath.vec(numMotors);
		m_Direction = VecMath.vec(numMotors);
	}

	@Override
	public SegmentState clone() {
		try {
			SegmentState cl = (SegmentState) super.clone();
			cl.m_PosXYZ = VecMath.copy(m_PosXYZ);
			cl.m_Direction = VecMath.copy(m_Direction);
			cl.m_StartDir = VecMath.copy(m_StartDir);
			cl.m_EndDir = VecMath.copy(m_EndDir);
			cl.m_Temp = VecMath.copy(m_Temp);
			cl.m_Center = VecMath.copy(m_Center);
			cl.m_ArcPos = VecMath.copy(m_ArcPos);
			return cl;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	/**
	 * m_Segment is not copied and stays as it was.
	 */
	public void set(SegmentState other) {
		System.arraycopy(other.m_PosXYZ, 0, m_PosXYZ, 0, other.m_PosXYZ.length);
		this.m_Type = other.m_Type;
		this.m_TargetVelocity = other.m_TargetVelocity;
		this.m_Tolerance = other.m_Tolerance;
		this.m_BlendWithNext = other.m_BlendWithNext;
		this.m_IsBlendable = other.m_IsBlendable;
		this.m_Active = other.m_Active;
		this.m_Progress = other.m_Progress;
		this.m_Length = other.m_Length;
		this.m_CurrentVelocity = other.m_CurrentVelocity;
		this.m_BlendVelocity = other.m_BlendVelocity;
		this.m_BlendStartVelocity = other.m_BlendStartVelocity;
		this.m_Blending = other.m_Blending;
		this.m_MaxAcceleration = other.m_MaxAcceleration;
		System.arraycopy(other.m_Direction, 0, m_Direction, 0, other.m_Direction.length);
		System.arraycopy(other.m_StartDir, 0, m_StartDir, 0, other.m_StartDir.length);
		System.arraycopy(other.m_EndDir, 0, m_EndDir, 0, other.m_EndDir.length);
		System.arraycopy(other.m_Temp, 0, m_Temp, 0, other.m_Temp.length);
		this.m_Plane = other.m_Plane;
		System.arraycopy(other.m_Center, 0, m_Center, 0, other.m_Center.length);
		System.arraycopy(other.m_ArcPos, 0, m_ArcPos, 0, other.m_ArcPos.length);
		this.m_EndAngle = other.m_EndAngle;
		this.m_DeltaAngle = other.m_DeltaAngle;
		this.m_EndRadius = other.m_EndRadius;
		this.m_DeltaRadius = other.m_DeltaRadius;
		this.m_EndZ = other.m_EndZ;
		this.m_DeltaZ = other.m_DeltaZ;
	}

}
