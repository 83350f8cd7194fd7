package obladex.gcode;

import obladex.planner.VecMath;

import java.io.Serializable;

/**
 * Machine Code Object.<br>
 * This class represents an object in a doubly linked list representing machine codes to execute and motions to do.<br>
 *  For motions it hold references to where the moves comes from in the file. 
 */
public class Machcode implements Cloneable, Serializable {

	/**
	 * Types of segments in the Machine Code.<br>
	 * There is one segment per motion and one segment per non-motion action.
	 *          
	 */
    public enum SegmentType { 
        /** must be first                               */ START, 
                                                          /** a line to move to                               */ MOVE_LINEAR, 
                                                          /** arc going CW                                    */ MOVE_ARC_CW, 
                                                          /** arc going CCW                                   */ MOVE_ARC_CCW, 
                                                          /** Exchange palette before	producing more machcodes. */ EXCHANGE_PALETTE, 
                                                          /** finish everything and end execution             */ STOP, 
                                                          /** funish everything and pause execution           */ PAUSE, 
                                                          /**  finish everything and pause if cond execution. */ COND_PAUSE,
                                                          /** pauses time for a user specified period         */ DWELL, 
                                                          /** do a digital i/o                                */ SET_OUTPUT, 
                                                          /** run a user callback instantaneously             */ CALLBACK, 
                                                          /** give message to operator                        */ OPERATOR_MSG,
                                                          /** set a machine parameter                         */ SET_PARAMETER, 
                                                          /** arm the probe input                             */ ARM_PROBE, 
                                                          /** wait for the probe input                        */ WAIT_PROBE, 
                                                          /** seek axes to mechanical limits                  */ SEEK_HOME, 
                                                          /** reset work offsets                              */ RESET_WORK_OFFSETS
    };

    /**
     * Types of messages that can come to the operator.
     */
    public enum OperatorMessageType {
                                     /** message to the operator */ MESSAGE, 
                                                                    /** message to trace */ PRINT
    } 

                                     
    /**
     * Formats each value with six decimals between square brackets, e.g. {1, 2.5} gives "[1.000000
     * 2.500000]"; a null array gives "null".
     */
    public static String toString(double[] v) {
        if (v == null) {
            return "null";
        }

        String res = "";
        for (int i = 0; i < v.length; i++) {
            res = res + String.format(" %1.6f", v[i]);
        }
        // substring(1) drops the leading space of the first entry, so v needs at least one
        // element; an empty array makes substring(1) throw StringIndexOutOfBoundsException.
        return "[" + res.substring(1) + "]";
    }

    public SegmentType m_Type;
    public int          m_MachCodeID = 0;
    public FilePos      m_FilePos;
    /**
     * Doubly linked chain; the start node keeps m_Prev null.
     */
    public Machcode           m_Next;
    public Machcode           m_Prev;


    /**
     * Non-move codes report zero tolerance and velocity, but tool compensation and plane throw;
     * MoveCode overrides all four.
     */
    public double getTolerance() { return 0.0; }
    public double getVelocity() { return 0.0; } 
    public double getToolCompensation() { throw new IllegalArgumentException("can't call getToolCompensation() on instance of " + getClass().getSimpleName()); }
    public int    getPlane() { throw new IllegalArgumentException("can't call getPlane() on instance of " + getClass().getSimpleName()); }
    
    /**
     * Get Positions for a move code.
     * @return array of position or <code>null</code> if there are no position
     */
    public double[] getPosition() { return null; }

    /**
     * Get Center for a arc move code.
     * @return array of center point or <code>null</code> if it's not an arc.
     */
    public double[] getCenter() { return null; }

    /**
     * The type is required. filePos may be null: the start node passes null, and toString prints
     * an empty line field for it.
     */
    public Machcode(SegmentType type, FilePos filePos) {
        if (type == null) {
            throw new IllegalArgumentException("type cannot be null");
        }
        this.m_Type = type;
        this.m_FilePos = filePos;
    }
    
    /**
     * Only MachCodeStartNode can append, because only it keeps a pointer to the tail.
     */
    public void append(Machcode node) {
        throw new IllegalArgumentException("Can only 'append' to by using the first node");
    }

    /**
     * Hook run by insert before any link changes; subclasses may override it to reject a node.
     */
    public void validate() {
    }

    /** 
     * Insert the specified node just after this node.
     * @param node new node to become the next node of this.
     */
    public void insert(Machcode node) {
        // Validation runs first, so a throwing validate leaves both neighbours unchanged.
        node.validate();

        node.m_Prev = this;
        node.m_Next = m_Next;
        // This node must have a successor, since m_Next is dereferenced; inserting after the last
        // node is done with append on the start node instead. The start node's m_Last is not
        // touched here.
        m_Next.m_Prev = node;
        m_Next = node;
    }
    
    
    /** 
     * Clones each node of a chain of nodes, starting at the given node.
     * The clones are not kept.
     * @return always <code>null</code>.
     */
    public static Machcode clonelist(Machcode node) {

        Machcode list = null;

        while (node != null) 
        {
            // The clone is discarded and the original chain is walked unchanged.
            node.clone();
                               
            node = node.m_Next;
        }
        
        return list;
    }

    @Override
    public Machcode clone() {
        try {
            // Shallow copy: position and center arrays and the m_Next/m_Prev links are shared with
            // the original. Machcode implements Cloneable, so super.clone() does not throw here.
            return (Machcode)super.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();

        String line, pos;

        if (m_FilePos != null) {
            line = String.format("line %d", m_FilePos.getLineNo());
        } else {
            line = "";
        }
        pos = String.format("(id %d)", m_MachCodeID);

        // Fixed-width columns (10, 10, 14) keep dumped rows aligned.
        sb.append(String.format("%-10s", line));
        sb.append(String.format("%-10s", pos));                
        sb.append(String.format(" %-14s", m_Type));

        return sb.toString();
    }
    
    public static class ControlCode extends Machcode {
        ControlCode(FilePos filePos, SegmentType cmd) { 
            super(cmd, filePos);
        }

        public String toString() {
            return super.toString() + String.format("");
        } 
    }
    
    /**
     * Represents putting a string to the operator or to trace.
     */
    public static class OperatorMessage extends Machcode {
        public String  m_Message;
        public OperatorMessageType m_MessageType;

        OperatorMessage(FilePos filePos, OperatorMessageType messageType, String message) { 
            super(SegmentType.OPERATOR_MSG, filePos);
            this.m_Message = message;
            m_MessageType = messageType;
        }

        @Override
        public String toString() {
            return super.toString() + String.format(" message =  '%s'", m_Message);
        } 
    }

    /**
     * Represents an instantaneous set of an digital output.
     */
    private static class SetOutput extends Machcode {
        public int m_Output;
        public int m_Value;

        SetOutput(FilePos filePos, int output, int value) { 
            super(SegmentType.SET_OUTPUT, filePos);
            m_Output = output;
            m_Value = value;
        }

        @Override
        public String toString() {
            return super.toString() + String.format("output[%d] = %d", m_Output, m_Value);
        } 
    }
    
    /**
     * Represents an instantaneous user defined callback.
     */
    public static class Callback extends Machcode {
        public Runnable m_Callback;

        Callback(FilePos filePos, Runnable callback) { 
            super(SegmentType.CALLBACK, filePos);
            m_Callback = callback;
        }

        @Override
        public String toString() {
            return super.toString() + m_Callback;
        } 
    }

    
    /**
     * Represents an instantaneous dwell.
     */
    public static class Dwell extends Machcode {
        public double  m_DwellTime;

        Dwell(FilePos filePos, double dwellTime) { 
            super(SegmentType.DWELL, filePos);
            m_DwellTime = dwellTime;
        }

        @Override
        public String toString() {
            return super.toString() + String.format(" dwellTime =  %1.3f", m_DwellTime);
        } 
    }
    
    /**
     * Object Holding parameters for set parameters.
     */
    public static class SetParameter extends Machcode {
    	public int m_Parameter;
    	public Object m_Value;

        SetParameter(FilePos filePos, int parameter, Object value) { 
            super(SegmentType.SET_PARAMETER, filePos);
    		m_Parameter = parameter;
    		m_Value = value;
        }

        @Override
        public String toString() {
            return super.toString() + String.format(" parameter[%d] =  %s", m_Parameter, m_Value);
        } 
    }
    
    /**
     *  Abstract for a move segment.
     */
    public static class MoveCode extends Machcode {
        public double m_ToolCompensation;
        public double m_Velocity;
        public double m_Tolerance;
        public double m_Position[];
        public int m_Plane;

        /**
         * The position array is copied, so later changes to the caller's array do not reach this
         * node; a null position throws NullPointerException.
         */
        MoveCode(SegmentType type, FilePos filePos, int plane, double toolCompensation, double tolerance, double velocity, double position[]) {
            super(type, filePos);
            m_Plane = plane;
            m_Tolerance = tolerance;
            m_Velocity = velocity;
            m_Position = new double[position.length];
            m_ToolCompensation = toolCompensation; 
            System.arraycopy(position, 0, m_Position, 0, position.length); 
        }
        public double getToolCompensation() { return m_ToolCompensation; }
        public int    getPlane() { return m_Plane; }
        public double getTolerance() { return m_Tolerance; }
        public double getVelocity() { return m_Velocity; } 
        public double[] getPosition() { return m_Position; } 

        @Override
        public String toString() {
            return super.toString() +
                    String.format(" comp  =  %6.1f", m_ToolCompensation) +
                    String.format(" velo  =  %6.1f", m_Velocity) +
                    String.format(" tole  =  %6.3f", m_Tolerance) +
                    String.format(" posi  =  %s", Machcode.toString(m_Position)) ;
        } 
    }

    /**
     * Linear Move Segment.
     */
    public static class LinearMove extends MoveCode {
        public LinearMove(FilePos filePos, int plane, double toolCompensation, double tolerance, double velocity, double position[]) {

            super(SegmentType.MOVE_LINEAR, filePos, plane, toolCompensation, tolerance,
                  velocity, position);
        }
    }
    
    /**
     * Arc Move Segment.
     */
    public static class ArcMove extends MoveCode {
        public double m_Center[];

        public ArcMove(FilePos filePos, int plane, double toolCompensation, double tolerance, double velocity, double position[], double center[], SegmentType type) {
            // Java requires the super call first, so the type check runs after the position copy.
            // A wrong type still throws before the object can be used.
            super(type, filePos, plane, toolCompensation, tolerance, velocity, position);
            if (type != SegmentType.MOVE_ARC_CW && type != SegmentType.MOVE_ARC_CCW) {
                throw new IllegalArgumentException("type must be ARC_CW or ARC_CCW");
            }
            
            // The center is copied for the same reason as the position.
            m_Center = new double[center.length];
            System.arraycopy(center, 0, m_Center, 0, center.length);
        }

        public double[] getCenter() { return m_Center; } 

        @Override
        public String toString() {
            return super.toString() +
                    String.format(" cntr = %s", Machcode.toString(m_Center)) ;
        } 


        /**
         * Get points for an arc
         * 
         * @param plane
         *            to use XY, Z plane
         * @param position
         *            start point
         * @param final_position
         *            end point
         * @param center
         *            center in XY_plane().
         * @param tolerance
         *            maximum deviance from true arc
         * @param clockwise
         *            which rotation to get to final_position.
         * 
         * @return points to do
         */
        public static double[][] getArcPoints(int plane, double position[], double final_position[], double center[], double tolerance, boolean clockwise) {

            // Extract the XY and perpendicular Z components.
            double tmp3[] = new double[2];
            // The center is reduced to its two in-plane coordinates; tmp3 is reused below for the
            // start and end points.
            double center2[] = new double[2];
            VecMath.getXY(plane, center2, center);

            double z1;
            double z2;
            double theta1, theta2, theta;
            double radius1, radius2;
            double deltaRadius;
            double deltaZ;
            int segments;
            int minSegments;
            double r;
            int quadSegs = 16;

            // z1 is the coordinate perpendicular to the plane. The start is made relative to the
            // center before the radius and angle are taken.
            z1 = VecMath.getXY_Z(plane, tmp3, position);
            VecMath.sub(tmp3, tmp3, center2);
            radius1 = VecMath.length(tmp3);
            // atan2 gives an angle in (-PI, PI].
            theta1 = Math.atan2(tmp3[1], tmp3[0]);

            z2 = VecMath.getXY_Z(plane, tmp3, final_position);
            VecMath.sub(tmp3, tmp3, center2);
            radius2 = VecMath.length(tmp3);
            theta2 = Math.atan2(tmp3[1], tmp3[0]);

            // Normalise the sweep: clockwise gives theta in [-2PI, 0), counter-clockwise gives (0,
            // 2PI]. Equal start and end angles mean a full circle. Example: theta1 = 0 and theta2
            // = PI/2 clockwise gives theta = -3PI/2.
            theta = theta2 - theta1;
            if (clockwise) {
                if (theta > 0)
                    theta -= Math.PI * 2;
                else if (theta == 0)
                    theta = -Math.PI * 2;
            } else {
                if (theta < 0)
                    theta += Math.PI * 2;
                else if (theta == 0)
                    theta = Math.PI * 2;
            }
            deltaRadius = radius2 - radius1;
            deltaZ = z2 - z1;

            // Baseline of 16 points per PI of sweep, rounded, with a floor of 3. A full circle
            // gives 32.
            segments = (int) (Math.abs(theta) * ((double) quadSegs) / Math.PI + .5);
            if (segments < 3) 
                segments = 3;
            // The baseline is kept as a floor, so the tolerance below can only raise the point
            // count, never lower it.
            minSegments = segments;

            // a check for when the arc lies more or less within the linear
            // tolerance.

            r = (radius1 + radius2) * .5;

            // flatten the arc out towards a chord as much as we can.

            if (tolerance > 0.0) {
                double maxErrorAngle;

                // Clamping to r keeps 1 - tolerance/r at or above 0, so acos stays defined.
                // tolerance == r gives a maximum angle of PI.
                if (tolerance > r) {
                    tolerance = r;
                }
                // A chord spanning angle a on radius r strays r(1 - cos(a/2)) from the arc;
                // solving for a gives this limit. Example: r = 10 and tolerance = 0.01 give about
                // 0.0894 rad, so a full circle needs about 70 points.
                maxErrorAngle = 2.0 * Math.acos(1.0 - tolerance / r);
                if (maxErrorAngle > 0.0)
                    segments = (int) (Math.abs(theta) / maxErrorAngle);
            }
            // A zero or non-positive tolerance skips the step above and leaves the baseline count.
            if (segments < minSegments)
                segments = minSegments;

            double savedPoints[][] = new double[segments][];
            for (int segnum = 0; segnum < segments; segnum++) {
                // segments counts points, not intervals: frac runs from 0 to 1 inclusive, so the
                // first point is the start and the last is the end. At least 3 points means
                // segments - 1 is never zero.
                double frac = (double) segnum / (double) (segments - 1); // [0..1]

                double thetaSegment = theta1 + frac * theta;
                // Radius and Z are interpolated linearly, so differing start and end radii or Z
                // give a spiral or helix instead of a flat arc.
                double radiusSegment = radius1 + deltaRadius * frac;
                double zSegment = z1 + deltaZ * frac;
                // Calculate a point on the arc in XY Plane.

                tmp3[0] = Math.cos(thetaSegment) * radiusSegment + center2[0];
                tmp3[1] = Math.sin(thetaSegment) * radiusSegment + center2[1];

                // Each point gets its own array the size of position.
                savedPoints[segnum] = new double[position.length];
                // Convert to machine axes for this move.
                VecMath.setXY_Z(plane, savedPoints[segnum], tmp3, zSegment);
            }
            return savedPoints;
        }

    }

    /**
     * Start Move Segment.
     */
    public static class MachCodeStartNode extends MoveCode {
        /**
         * The tail pointer starts at the start node itself, so the first append links start to
         * node.
         */
        Machcode m_Last = this;

        public MachCodeStartNode(double position[]) {
            // The start node has type START, plane -1, no file position and zero compensation,
            // tolerance and velocity.
            super(SegmentType.START, null, -1, 0.0, 0.0, 0.0, position); 
        }

        
        /**
         * {@inheritDoc}
         */
        public void append(Machcode node)
        {
            // Links the node after the current tail and makes it the new tail. node.m_Next is left
            // as it is, and validate is not called.
            Machcode      previous = m_Last;
            m_Last = node;
                
            // if the list had an previous node then update it 
            if (previous != null) {
                previous.m_Next = node;
            } 
            
            node.m_Prev = previous;
        }
        
        public double[] getPosition() { return super.getPosition(); }

    }
    
    /**
     * Move a home or auto an axis.
     */
    public static class SeekHome extends Machcode {
        public boolean m_Axis[];

        SeekHome(FilePos filePos, boolean axis[]) {
            super(SegmentType.SEEK_HOME, filePos);
            // The axis flags are cloned, so later changes to the caller's array do not alter this
            // node.
            m_Axis = axis.clone();
        }
    }
    
    /**
     * Reset work offsets.
     */
    public static class ResetWorkOffset extends Machcode {
        public int m_WorkOffsetNo; 
        public Double m_DroValues[];

        ResetWorkOffset(FilePos filePos, int workOffsetNo, Double droValues[]) {
            super(SegmentType.RESET_WORK_OFFSETS, filePos);
            m_WorkOffsetNo = workOffsetNo;
            // The array is cloned; the Double elements are shared, which is harmless since Double
            // is immutable.
            m_DroValues = droValues.clone();
        }
    }
}
