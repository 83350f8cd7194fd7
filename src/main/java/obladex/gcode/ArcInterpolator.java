/*
 * Replaces every clockwise or counter-clockwise arc move in a Machcode linked list with a run of
 * linear moves. process walks the list after the given node, with pos0 holding the previous end
 * point as the next move's start. Each arc is unlinked and cloned into 17 linear points over 16
 * equal angle steps in the ACTIVE_PLANE plane, with radius and out-of-plane coordinate
 * interpolated linearly from start to end.
 */
package obladex.gcode;

import obladex.planner.VecMath;

/**
 *	Arc interpolation into linear segments.
 */

public class ArcInterpolator {

	public ArcInterpolator() {
	}

	public static void process(MachState mach_state, Machcode first){
		double[] pos = VecMath.vec( first.getPosition() );
		double[] pos0 = VecMath.vec( first.getPosition());
		double[] xy0 = VecMath.vec(2);
		double[] xy = VecMath.vec(2);

		double[] s = VecMath.vec(2);
		double[] e = VecMath.vec(2);
		double[] su = VecMath.vec(2);
		double[] eu = VecMath.vec(2);
		double[] tmp = VecMath.vec(2);
		double[] stmp = VecMath.vec(2);
		double[] rx = VecMath.vec(2);
		double[] c = VecMath.vec(2);


		Machcode mc_next = first.m_Next;
		Machcode last = first;

		while( mc_next != null){
			if ( mc_next.m_Type == Machcode.SegmentType.MOVE_LINEAR) VecMath.set(pos, mc_next.getPosition());

			if ( mc_next.m_Type == Machcode.SegmentType.MOVE_ARC_CW  || mc_next.m_Type == Machcode.SegmentType.MOVE_ARC_CCW) {
				VecMath.set(pos, mc_next.getPosition());


				int plane = mach_state.getParamInt(MachParam.ACTIVE_PLANE);
				double za = VecMath.getXY_Z(plane, c, mc_next.getCenter());	// arc-center
				double zs = VecMath.getXY_Z(plane, xy0, pos0);				// start position
				double ze = VecMath.getXY_Z(plane, xy, pos);				// end position

				VecMath.sub(s, xy0, c); // vector from center to start
				double ls= VecMath.length(s); // radius
				VecMath.scale(su, s, 1/ls);

				VecMath.sub(e, xy, c);
				double le = VecMath.length(e);
				VecMath.scale(eu, e, 1/le);

				// rx holds the dot and cross products of the unit start and end vectors, so atan2
				// gives the signed sweep; e.g. start (1,0) and end (0,1) give rx (0,1) and angle
				// pi/2, which a CW arc turns into -3pi/2.
				rx[0] =  eu[0] * su[0] + eu[1] * su[1] ;
				rx[1] = -eu[0] * su[1] + eu[1] * su[0] ;
				double angle = Math.atan2(rx[1],rx[0] );

				// CW sweeps are forced negative and CCW positive; an equal start and end gives
				// angle 0, which is taken as a full circle.
				if ( mc_next.m_Type == Machcode.SegmentType.MOVE_ARC_CW) { if( angle >= 0) angle -= 2* Math.PI; }
				else { if( angle <= 0) angle += 2* Math.PI; }

				last.m_Next = mc_next.m_Next; // remove arc

				mc_next.m_Type = Machcode.SegmentType.MOVE_LINEAR;
				((Machcode.ArcMove)mc_next).m_Center = null; // Release the center.
				int nsegs = 16;
				double cs = Math.cos( angle /nsegs);
				double ss = Math.sin( angle /nsegs);
				double dz = ( ze - zs) / nsegs;
				za = zs;

				// ii=0 uses su before its first rotation, giving the start point at radius ls and
				// height zs; ii=16 lands at radius le and height ze.
				for ( int ii = 0; ii <= nsegs; ii++) {
					// linear segments
					VecMath.addscale(tmp, c, su, ( le - ls)* ii/nsegs + ls);

					// rotate s
					stmp[0] = ( su[0] * cs - su[1] * ss);
					stmp[1] = ( su[0] * ss + su[1] * cs);
					VecMath.set(su, stmp);

					Machcode expanded = mc_next.clone();
					VecMath.setXY_Z(plane,  expanded.getPosition(), tmp, za);
					za += dz;

					expanded.m_Next = last.m_Next;
					last.m_Next = expanded;
					last = expanded;
				}
				// Resuming from the last clone makes the advance below skip the inserted points
				// and go on with the node that followed the arc.
				mc_next = last; // continue from here

			}
			VecMath.set(pos0, pos);
			last = mc_next;
			mc_next = mc_next.m_Next;
		}
	}

}
