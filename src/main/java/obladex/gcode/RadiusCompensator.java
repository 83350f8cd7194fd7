package obladex.gcode;

import obladex.planner.VecMath;

import static obladex.planner.VecMath.*;

import java.awt.Color;

/**
 * Offsets a linked list of G-code moves sideways by the tool radius. Positive compensation puts
 * the tool on the left, negative on the right, and zero leaves a segment unchanged.
 */
public class RadiusCompensator {
	public interface Debug {
		public void showVector(double[] a, double[] b, Color color);
	}
	/**
	 * Returns false when the move is not linear or arc, or when the projected exit direction has
	 * zero length. The arc tangent is taken from the end point as seen from the center, rotated by
	 * 90 degrees in the arc's turning sense.
	 */
	private static boolean getExitVector(int usedAxis, double[] exitVector, double[] prevPosition, Machcode cseg, double[] v1, double v2[]) {
		boolean valid = true;
		switch(cseg.m_Type) {
		case MOVE_LINEAR: 
			getXY(usedAxis, v1, cseg.getPosition()); 
			getXY(usedAxis, v2, prevPosition);
			sub(exitVector, v1, v2); 
			valid = !isNull(exitVector);
			break;
		case MOVE_ARC_CCW:
			getXY(usedAxis, v1, cseg.getPosition()); 
			getXY(usedAxis, v2, cseg.getCenter());
			sub(exitVector, v1, v2); 
			flipl(exitVector, exitVector);
			valid = !isNull(exitVector);
			break;
		case MOVE_ARC_CW:
			getXY(usedAxis, v1, cseg.getPosition()); 
			getXY(usedAxis, v2, cseg.getCenter());
			sub(exitVector, v1, v2); 
			flipr(exitVector, exitVector);
			valid = !isNull(exitVector);
			break;
		default:
			valid = false;
		}
		return valid;
	}
	
	/**
	 * This is the throwing variant of the method above. It also reads the plane from cseg instead
	 * of taking it as a parameter, and it performs no zero-length check.
	 */
	private static void getExitVector(double[] exitVector, Machcode cseg, double[] prevPosition, double[] v1, double v2[]) {
		int usedAxis = cseg.getPlane();
		switch(cseg.m_Type) {
		case MOVE_LINEAR: getXY(usedAxis, v1, cseg.getPosition()); getXY(usedAxis, v2, prevPosition);
						  sub(exitVector, v1, v2); break;
		case MOVE_ARC_CCW:	
			          		 getXY(usedAxis, v1, cseg.getPosition()); getXY(usedAxis, v2, cseg.getCenter());
			                 sub(exitVector, v1, v2); flipl(exitVector, exitVector);break;
		case MOVE_ARC_CW:  getXY(usedAxis, v1, cseg.getPosition()); getXY(usedAxis, v2, cseg.getCenter());
                           sub(exitVector, v1, v2); flipr(exitVector, exitVector);break;
		default:
				throw new IllegalArgumentException("cseg.m_Type == " + cseg.m_Type);
		}
	}
		
	/**
	 * The entry direction into nseg is tangent at cseg's end point, which is nseg's start point.
	 * For an arc, the tangent is rotated from the radius vector running from nseg's center to that
	 * point.
	 */
	private static boolean getEntryVector(int usedAxis, double[] entryVector, Machcode cseg, Machcode nseg, double[] v1, double[] v2) {
		boolean valid = true;
		switch(nseg.m_Type) {
		case MOVE_LINEAR:
			getXY(usedAxis, v1, nseg.getPosition());
			getXY(usedAxis, v2, cseg.getPosition());
			sub(entryVector, v1, v2); 
			valid = !isNull(entryVector);
			break;
		case MOVE_ARC_CCW:	
			getXY(usedAxis, v1, cseg.getPosition());
			getXY(usedAxis, v2, nseg.getCenter());
			sub(entryVector, v1, v2); 
			flipl(entryVector, entryVector);
			valid = !isNull(entryVector);
			break;
		case MOVE_ARC_CW:  
			getXY(usedAxis, v1, cseg.getPosition());
			getXY(usedAxis, v2, nseg.getCenter());
			sub(entryVector, v1, v2); 
			flipr(entryVector, entryVector);
			valid = !isNull(entryVector);
			break;
		default:
			valid = false;
		}
		return valid;
	}
	
	/**
	 * Any move type other than linear or arc throws. A zero-length result is not checked here and
	 * is caught later in processCorner.
	 */
	private static void getEntryVector(double[] entryVector, Machcode cseg, Machcode nseg, double[] v1, double[] v2) {
		int usedAxis = cseg.getPlane();
		switch(nseg.m_Type) {
		case MOVE_LINEAR:  
			getXY(usedAxis, v1, nseg.getPosition());
			getXY(usedAxis, v2, cseg.getPosition());
			sub(entryVector, v1, v2); 
			break;
		case MOVE_ARC_CCW:	
			getXY(usedAxis, v1, cseg.getPosition());
			getXY(usedAxis, v2, nseg.getCenter());
			sub(entryVector, v1, v2); flipl(entryVector, entryVector);
			break;
		case MOVE_ARC_CW:  
			getXY(usedAxis, v1, cseg.getPosition());
			getXY(usedAxis, v2, nseg.getCenter());
			sub(entryVector, v1, v2); flipr(entryVector, entryVector);
			break;
		default:
				throw new IllegalArgumentException("nseg.m_Type == " + nseg.m_Type);
		}
	}

	
	public static void process(Machcode head, double blendMax, double tolerance) {
		process(head, blendMax, tolerance, null);
	}
	

	/**
	 * Walks every segment after head and processes the corner at each compensated segment's end.
	 * Segments are changed in place, and new segments may be inserted after cseg.
	 */
	public static void process(Machcode head, double blendMax, double tolerance, Debug debug) {
		Machcode cseg, pseg;
		Machcode nseg;
		pseg = head;
		if (pseg.getPosition() == null)
			System.out.println("BUG");
		double prevPosition[] = null, currentPosition[] = null;
		// The scratch vectors take their dimension from head, so every position is assumed to have
		// the same length.
		prevPosition = new double[head.getPosition().length];
		currentPosition = new double[head.getPosition().length];
		// nseg is captured before processCorner runs, so segments inserted after cseg are skipped
		// by the loop rather than processed again.
		for (cseg = head.m_Next; cseg != null; cseg = nseg) {
			nseg = cseg.m_Next;
			if (cseg.getPosition() == null)
				continue;
			set(currentPosition, cseg.getPosition());
			// Uncompensated segments, and segments that do not move within the plane, produce no
			// corner. They only advance the previous point.
			if (cseg.getToolCompensation() == 0 || (cseg != null && equalInXY(cseg, pseg))) {
				pseg = cseg;
				if (pseg.getPosition() == null)
					System.out.println("BUG");
				set(prevPosition, currentPosition);
				continue;
			}
			// Skips segments that have no position, and compensated segments that stay at the same
			// in-plane point, so the corner is computed against the next real move.
			while(nseg != null && (nseg.getPosition() == null || (equalInXY(cseg,  nseg) && nseg.getToolCompensation() != 0)))
				nseg = nseg.m_Next;
			processCorner(pseg, cseg, nseg, prevPosition, tolerance, blendMax);
			
			pseg = cseg;
			if (pseg.getPosition() == null)
				System.out.println("BUG");
			set(prevPosition, currentPosition);
		}
	}
	
	/**
	 * Uses exact floating-point equality, so points that differ only by rounding count as
	 * different.
	 */
	private static boolean equalInXY(Machcode a, Machcode b) {
		int usedAxis = a.getPlane();
		double v2[] = new double[2];
		double v1[] = new double[2];
		getXY(usedAxis, v2, b.getPosition());
		getXY(usedAxis, v1, a.getPosition());
		return v2[0] == v1[0] && v2[1] == v1[1]; 
	}
	
	
	/**
	 * Chooses between the internal and external corner treatment at cseg's end. When nseg is null
	 * or uncompensated, the entry direction equals the exit direction, which gives a straight
	 * offset of the end point.
	 */
	private static void processCorner(Machcode pseg, Machcode cseg, Machcode nseg, 
			double[] prevPosition, double tolerance, double blendMax) {

		double toolCompensation = cseg.getToolCompensation();
		double toolCompensationNext = nseg != null ? nseg.getToolCompensation(): 0;
		// Set when the next segment has no tool compensation
		boolean sameToolCompensation = toolCompensationNext == 0;

		double[] exitVector = vec(2), entryVector = vec(2);
		double[]exitNormal = vec(2), entryNormal = vec(2);
		double[] v1 = vec(2), v2 = vec(2), entry = vec(2);

		getExitVector(exitVector, cseg, prevPosition, v1, v2);

		if (!sameToolCompensation) {
			getEntryVector(entryVector, cseg, nseg, v1, v2);
		} else {
			set(entryVector, exitVector);
		}

		int compensateLeft = toolCompensation > 0 ? 1: -1;				// CCW > 0
		double compensateRadius = Math.abs(toolCompensation);
		double exitLength = length(exitVector);
		double entryLength = length(entryVector);
		if (exitLength <= 0 || entryLength <= 0)
			throw new Parser.ParseException("Radius compensation failure, zero length segment encountered",
					"Radius compensation failure, zero length segment encountered", cseg.m_FilePos);
		scale(exitVector, exitVector, 1d / exitLength);
		scale(entryVector, entryVector, 1d / entryLength);
		if (compensateLeft > 0) {
			// compensation left
			flipr(exitNormal, exitVector);
			flipr(entryNormal, entryVector);
		} else {
			flipl(exitNormal, exitVector);
			flipl(entryNormal, entryVector);
		}
		// Internal or external corner?
		int cornerSide = side(exitVector, entryVector); // -1: right, 0: collinear, +1: left
		if (cornerSide == 0) {
			if (dot(exitVector, entryVector) < 0) {
				double[] w = vec(2);
				add(w, exitVector, exitNormal);
				if (side(w, entryNormal) > 0)
					cornerSide = +compensateLeft;
				else
					cornerSide = -compensateLeft;
			}
			else
				cornerSide = +compensateLeft;
		}
		
		// The corner is internal when it turns toward the compensation side. There the offset
		// paths overlap and the corner point is pulled in. Otherwise they diverge and have to be
		// bridged.
		if (cornerSide == compensateLeft) {
			// Internal corner
			processInternalCorner(pseg, cseg, nseg, compensateLeft, sameToolCompensation, exitVector, entryVector, 
					exitNormal, entryNormal, tolerance);
		} else {
			processExternalCorner(pseg, cseg, nseg, compensateLeft, sameToolCompensation, exitVector, entryVector, 
					exitNormal, entryNormal, toolCompensation, toolCompensationNext, blendMax);
		}
	}

	/**
	 * Writes the in-plane part of delta, as an absolute point rather than an offset, into first
	 * and into every positioned segment up to but not including last. Those zero-length moves are
	 * kept at the same point.
	 */
	private static void adjustPath(int usedAxis, Machcode first, Machcode last, double[] delta) {

		setXY(usedAxis, first.getPosition(), delta);
		for (Machcode cseg = first.m_Next; cseg != last; cseg = cseg.m_Next)
			 if (cseg.getPosition() != null)
				 setXY(usedAxis, cseg.getPosition(), delta);
	}
	
	
	private static void processInternalCorner(Machcode pseg, Machcode cseg, Machcode nseg, int compensateLeft, 
			boolean sameToolCompensation, double[] exitVector, double[] entryVector, double[] exitNormal, double[] entryNormal, 
			double tolerance) {
		double[] ps = vec(2);
		double[] entry = vec(2);
		double[] delta = vec(2);
		double[] p1 = vec(2);
		double[] p = vec(2);
		double[]dir = vec(2);
		double[] pc = vec(2);
		double[] c1 = vec(2);
		double[] c2 = vec(2);
		double[] npos = vec(2);
		double[] psi = vec(2);
		double[] normal = vec(2);
		double[] p2 = vec(2);
		double[] bisector = vec(2);
		
	    double[][]s = new double[][] {vec(2), vec(2)};
		double[] poc = vec(2);
		
		double d1;
		int usedAxis = cseg.getPlane();
		getXY(usedAxis, npos, cseg.getPosition());

		int sides = 0;
		double entryRadius = Math.abs(cseg.getToolCompensation());
		
		// at this point steepest normal vectors are known
		// if exit and entry vector are identical, just move 
		// the end point
		if (!sameToolCompensation && !(cseg == null || nseg == null) && !(cseg.m_Type == Machcode.SegmentType.MOVE_LINEAR && nseg.m_Type == Machcode.SegmentType.MOVE_LINEAR)) {
			int cnt;
			
			if (cseg.m_Type == Machcode.SegmentType.MOVE_LINEAR) {
				addscale(p1, npos, exitNormal, entryRadius);
				getXY(usedAxis, pc, nseg.getCenter());
				d1 = distance(pc, npos);
				// Offsetting an arc changes its radius by plus or minus the tool radius. The sign
				// depends on the arc's direction and the compensation side. For example, a CCW arc
				// of R 10 with left compensation and tool radius 2 gives 12.
				double r = d1 + (nseg.m_Type == Machcode.SegmentType.MOVE_ARC_CW ? -entryRadius: entryRadius) * compensateLeft;
				
				cnt = lineCircleIntersection(s, p1, exitVector, pc, r, poc);
				if (cnt == 0) {
					System.err.printf("line   x %f  y %f  dx %f  dy %f \n", p1[0], p1[1], entryVector[0], entryVector[1]);
					System.err.printf("circle x %f  y %f  r %f \n", pc[0], pc[1], r);
				}
				if (cnt == 0)
					throw new Parser.ParseException("Radius compensation failure, line/circle intersection failed/1", 
							"Radius compensation failure, line/circle intersection failed/1", cseg.m_FilePos);


				set(p, pc);
				set(dir, exitNormal);
				// Records which side of the normal line through the center the original corner
				// lies on. This is used to pick the matching root among the intersection points.
				sides = side(p, dir, npos);
				

			} else if (nseg.m_Type == Machcode.SegmentType.MOVE_LINEAR) {
				addscale(p2, npos, entryNormal, entryRadius);
				getXY(usedAxis, pc, cseg.getCenter());
				d1 = distance(pc, npos); 
				double r = d1 + (cseg.m_Type == Machcode.SegmentType.MOVE_ARC_CW ? -entryRadius: entryRadius) * compensateLeft;
				
				// The absolute value guards against an offset radius that went negative because
				// the tool is larger than the arc.
				cnt = lineCircleIntersection(s, p2, entryVector, pc, Math.abs(r), poc);
				if (cnt == 0) {
					System.err.printf("line   x %f  y %f  dx %f  dy %f \n", p2[0], p2[1], entryVector[0], entryVector[1]);
					System.err.printf("circle x %f  y %f  r %f \n", pc[0], pc[1], r);
				}
				if (cnt == 0)
					throw new Parser.ParseException("Radius compensation failure, line/circle intersection failed/2", 
							"Radius compensation failure, line/circle intersection failed/2", cseg.m_FilePos);
				
				set(p, pc);
				set(dir, entryNormal);
				sides = side(p, dir, npos);
			} else {
				// Arc to arc: intersect both offset circles
				getXY(usedAxis, c1, cseg.getCenter());
				double r1 = distance(c1, npos);
				getXY(usedAxis, c2, nseg.getCenter());
				double r2 = distance(c2, npos);
				
				double r3 = r1 + (cseg.m_Type == Machcode.SegmentType.MOVE_ARC_CW ? -entryRadius: entryRadius) * compensateLeft;
				double r = r2 + (nseg.m_Type == Machcode.SegmentType.MOVE_ARC_CW ? -entryRadius: entryRadius) * compensateLeft;

				set(entry, npos);
				// If the offset circles do not meet, the fallback projects the corner radially
				// onto cseg's offset circle.
				cnt = circleCircleIntersection(s, c1, Math.abs(r3), c2, Math.abs(r), psi, normal, p2);
				if (cnt <= 0) {
					cnt = 1;
					sides = 0;
					sub(delta, npos, c1);
					// r3 is signed here, so a negative offset radius reflects the point through
					// the center.
					addscale(s[0], c1, delta, r3 / length(delta));
				}
				else {
					set(p, c1);
					sub(dir, c2, c1);
					sides = side(p, dir, npos);
					if (sides == 0) {
						add(ps, c1, entryVector);
						sides = side(p, dir, ps);
					}
				}
			}
			
			if (cnt == 0) 
				throw new IllegalArgumentException("tool compensation failed on file '" + cseg.m_FilePos);

			int js = 0;
			// Chooses the intersection on the same side as the original corner. If none matches,
			// s[0] is used.
			for (int j = 1; j < cnt; j++) {
				if (sides == side(p, dir, s[j])) {
					js = j;
				}
			}

			set(entry, s[js]);
			
			// Only the in-plane coordinates move. The height along the third axis is kept.
			setXY_Z(usedAxis, cseg.getPosition(), entry, getZ(usedAxis, cseg.getPosition()));
			adjustPath(usedAxis, cseg, nseg, entry);
			if (cseg.m_Type != Machcode.SegmentType.MOVE_LINEAR) {
				// If the offset arc has shrunk to less than 2*tolerance*radius in chord length, it
				// is replaced by a straight move.
				if (distance(cseg.getPosition(), pseg.getPosition()) < tolerance * 2 * entryRadius) {
					cseg.m_Type = Machcode.SegmentType.MOVE_LINEAR;
				}
			}
		} else {
			// Move the corner point along the bisector of both normals
			add(bisector, exitNormal, entryNormal);
			double len = length(bisector);
			// Opposite normals cancel out, which means the path folds back and no corner point
			// exists.
			if (len <= 0)
				throw new Parser.ParseException(null, "Radius compensation failure, internal corner too tight (case 1)", cseg.m_FilePos);
			scale(bisector, bisector, 1d / len);
			// Dividing by the cosine keeps the point at the tool radius from both offset lines.
			// For example, at a 90 degree corner with radius 1 the point moves sqrt(2) along the
			// bisector.
			addscale(entry, npos, bisector, entryRadius / dot(exitNormal, bisector));
			adjustPath(usedAxis, cseg, nseg, entry);
		}

	}
	
	private static void processExternalCorner(Machcode pseg, Machcode cseg, Machcode nseg, int compensateLeft, 
			boolean sameToolCompensation, double[] exitVector, double[] entryVector, 
			double[] exitNormal, double[] entryNormal, double toolCompensation, double toolCompensationNext, double blendMax) {
	    double[] delta = vec(2);
		double[] psi = vec(2);
		double[] start = vec(2);
		double[] mid = vec(2);
		double[] end = vec(2);
		double[] dirS = vec(2);
		double[] dirE = vec(2);
		double[] xs = vec(2);
		double[] xe = vec(2);
		double[] sec = vec(2);
		double[] exit2 = vec(2);
		double[] exit3 = vec(2);
		double[] entry2 = vec(2);
		double[] entry3 = vec(2);
		double[] vec5 = vec(2);
		double[] vec6 = vec(2);
		double[] vec7 = vec(2);
		

		// A corner around the tool centerline at position cpos, angle type positive or negative
		//   (left or right)  defines
		//   an arc segment between entry and exit vectors. Segements must be within tolerance!
		
		// External corner:
		// Insert arc segment: From A compute AB = exitV + entryV, |AB| = 2r. 
		// Arc center B. 
		// Intersect arc segment AB with segments: exitV shifted through AB and 
		// entryV shifted through AB.
		//     Entry/exit vectors are "flipped/rotated" around compensation angle, here (pi/2), i.e. (dy, -dx) or (-dy,dx)
		//     Position + compensation radius * flipped_normal = entry/exit normal line, flipped normal pointing left, right  
	
		
		double compensationRadius = Math.abs(toolCompensation);
		int usedAxis = cseg.getPlane();
		double[] cpos = vec(2);
		getXY(usedAxis, cpos, cseg.getPosition());

		// The last segment of the list keeps its unshifted end point.
		if (nseg != null) {
			// With no blending, a full rolling arc around the corner point is inserted. It runs
			// from the exit offset to the entry offset, with cpos as the center.
			if (blendMax == 0) {
				Machcode filletSeg = new Machcode.ArcMove(cseg.m_FilePos, usedAxis, toolCompensation, cseg.getTolerance(), cseg.getVelocity(), copy(cseg.getPosition()), copy(cseg.getPosition()), 
						compensateLeft  > 0 ? Machcode.SegmentType.MOVE_ARC_CCW : Machcode.SegmentType.MOVE_ARC_CW);
				addscale(delta, cpos, exitNormal, compensationRadius);

				setXY(usedAxis, cseg.getPosition(), delta);
				cseg.insert(filletSeg);
				addscale(delta, cpos, entryNormal, compensationRadius);
				adjustPath(usedAxis, filletSeg, nseg, delta);
				
			} else {

				scale(entry3, entryVector, -1);
				
				// These are the sine-like projections used to intersect the two offset lines. They
				// are clamped to a small positive value so that a near-straight or reversing
				// corner does not divide by zero or flip sign.
				double exlen = dot(exitVector, entryNormal);
				if (exlen < VecMath.ZERO_TOLERANCE)
					exlen = VecMath.ZERO_TOLERANCE;
				double enlen = dot(entry3, exitNormal);
				if (enlen < VecMath.ZERO_TOLERANCE)
					enlen = VecMath.ZERO_TOLERANCE;
				scale(exit2,  exitVector, compensationRadius / exlen);	
				scale(entry2, entry3, Math.abs(toolCompensationNext) / enlen);	
				add(exit3, entry2, exit2);
				add(end, cpos, exit3);
				set(start, end);
				
				int vidx = 1;
				double exlen2 = length(exit3);
				// If the sharp intersection lies further from the corner than blendMax*2*radius,
				// the corner is cut with a chamfer. The chamfer is perpendicular to the bisector
				// at distance radius from cpos, and its ends are intersected with both offset
				// lines.
				if (exlen2 > blendMax * 2 * compensationRadius) {
					
					vidx = 2;
					scale(exit3, compensationRadius / exlen2);
					flipr(dirS, exit3);
					add(mid, cpos, exit3);
					set(dirE, exitVector);
					addscale(xs, cpos, exitNormal, compensationRadius);
					// In the chamfer case, end receives the intersection with the exit offset line
					// and start the intersection with the entry offset line. Without a chamfer
					// both hold the sharp point.
					lineLineIntersection(end, mid, dirS, xs, dirE);
					set(sec, entryVector);
					addscale(xe, cpos, entryNormal, compensationRadius);
					lineLineIntersection(start, mid, dirS, xe, sec);
				}

				Machcode pnseg = cseg;
				// A line can be extended to the corner point. An arc must keep its offset end, so
				// a line is appended to bridge to that point.
				if (cseg.m_Type == Machcode.SegmentType.MOVE_LINEAR) {
					// Adjust this line segment's end
					setXY(usedAxis, cseg.getPosition(), end);
				} else {
					// Insert line segment
					addscale(delta, cpos, exitNormal, compensationRadius);
					setXY(usedAxis, cseg.getPosition(), delta);
					Machcode filletSeg = new Machcode.LinearMove(cseg.m_FilePos, usedAxis, toolCompensation, cseg.getTolerance(), cseg.getVelocity(), copy(cseg.getPosition()));
					pnseg.insert(filletSeg);
					setXY(usedAxis, filletSeg.getPosition(), end);
					pnseg = filletSeg;
				}
				
				if (vidx == 2) {
					Machcode filletSeg = new Machcode.LinearMove(cseg.m_FilePos, usedAxis, toolCompensation, cseg.getTolerance(), cseg.getVelocity(), copy(cseg.getPosition()));
					pnseg.insert(filletSeg);
					setXY(usedAxis, filletSeg.getPosition(), start);
					pnseg = filletSeg;
				}
				// An arc that follows needs its start at the entry offset point, so a link is
				// added from the corner or chamfer end to that point.
				if (nseg.m_Type != Machcode.SegmentType.MOVE_LINEAR) {
					addscale(delta, cpos, entryNormal, compensationRadius);
					Machcode filletSeg = new Machcode.LinearMove(cseg.m_FilePos, usedAxis, toolCompensation, cseg.getTolerance(), cseg.getVelocity(), copy(cseg.getPosition()));
					pnseg.insert(filletSeg);
					setXY(usedAxis, filletSeg.getPosition(), delta);
					pnseg = filletSeg;
				}
				// Moves any in-between zero-length segments to where the last inserted segment
				// ends.
				adjustPath(usedAxis, pnseg, nseg, pnseg.getPosition());
			}
		}
	 
	}
	
	
	/*
	
	This module provides a new segment list for a linear arc-segment contour and arc radius that
	corrects the contour that was programmed for a tool of zero diameter to a contour
	describing the center path of the cutter for a desired nominal tool diameter or a diameter
	corrected for tool wear. This feature permits the NC Programmer to write a part program
	only once for a particular part contour and the path of the cutter. The NC Programmer,
	therefore, is not required to know the diameter of the cutter that will be used to machine
	the part. Also, a slightly different layup contour can be generated from a slightly different
	designed contour by using a fixed cutter in conjunction with the radius compensation.
	To generate the appropriate cutter path, the cutter radius must be added to or
	subtracted from the surface of the part to get the offset path. The left compensation direction
	is defined as the Nigning direction of an offset line relative to the contour from which the
	offset line is determined. The contour IS A counterclockwise circle when the offset is left.
	The contour IS an i out curve when the offset is right.
	Left compensation is when the cutter IS to the Nigning of the programmed contour with
	respect to the machining direction. Right compensation is when the cutter IS to the right.
	The radius compensation is characterized as a plus value when left and minus when right.
	As an example, consider a radius compensation for a counterclockwise circle of radius R.
	In the left compensation case, where the offset value is plus, a new counterclockwise
	circle of radius R + R is generated. itT he center of the circle will be (Xcur,Ycur). When
	the compensation value is negative or right compensation, the radius of the new
	counterclockwise circle is R- R.
	*/

}
