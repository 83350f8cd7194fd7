/*
 * Turns a stream of tool moves into vertex data and draws it with OpenGL vertex buffer objects.
 * concatToolMove passes each move to putCut, which widens cutting moves into triangle-strip
 * ribbons, or to putPlan, which adds points to a line strip. Collinear points are merged by
 * rewriting the last vertices written. Vertices go into large direct float buffers that
 * consecutive segments share, and a new segment starts when the mode, spindle state, tool radius
 * or buffer changes. renderToolPath creates GL buffers on demand, uploads only each segment's
 * dirty float range and draws it; the public methods are synchronized so writes and rendering do
 * not interleave.
 */
package obladex;

import com.obladex.opengl.GL;
import com.obladex.toolpathrenderer.ToolpathRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.vecmath.Color3f;
import javax.vecmath.Vector3f;

public class ToolPath implements ToolpathRenderer
{
    /**
     * Last point written; it is the start of the next move and the reference for the collinearity
     * test.
     */
    private float 										m_X;
    private float 										m_Y;
    private float										m_Z;
    /**
     * Unit XY direction of the last non-merged step; zero after a stroke's first point.
     */
    private float 										m_dX;
    private float 										m_dY;
    /**
     * Points tested by canCombine since the segment or stroke began; the value 2 marks the point
     * whose write replaces the first point's placeholder geometry.
     */
    private int                                         m_PutCount;
    private ToolPathSegment                             m_CurrentSegment;
    /**
     * Buffer being filled; its position is the write cursor, and several segments may share it.
     */
    private VBODataStore                                m_CurrentVBODataStore;
    /**
     * Stores of discarded segments, whose GL buffers are deleted at the next render because only
     * renderToolPath has a GL object.
     */
    private LinkedList<VBODataStore>                    m_FreeVBOs			  = new LinkedList<VBODataStore>();
    private double                                      m_Radius			  = 2.0d;
    private ArrayList<ToolPathSegment>                  m_Segments			  = new ArrayList<ToolPathSegment>();
    /**
     * Counted in bytes: a store holds 262144 floats, and glBufferData reserves the same byte
     * count.
     */
    private int											VBO_SIZE			  = 1024*1024;
    
    @Override
    public synchronized void resetToolPath()
    {
    	// Stores are queued here instead of deleted; clearing the current store makes the next put
    	// allocate a fresh one.
    	for (ToolPathSegment segment:m_Segments) {
    		m_FreeVBOs.add(segment.m_VBO);
    	}
    	m_Segments.clear();
        m_CurrentSegment 		= null;
        m_CurrentVBODataStore	= null;
    }
    
    /**
     * Return true if these points are on the same line
     */
    private boolean canCombine(float x, float y, float z) {
    	m_PutCount++;
		float dX 		 	= x - m_X;
		float dY 		 	= y - m_Y;
		float dZ 		 	= z - m_Z;
		// Only XY is normalised and Z is checked separately through dZ; a zero-length step leaves
		// dX and dY at zero with a dot product of 1.
		float len			= (float)Math.sqrt(dX*dX + dY*dY);
		float dotProduct	= 1.0f;
		if (len > 0.0f) {
			float recip	= 1.0f/len;
			dX *= recip;
			dY *= recip;
			dotProduct 	= (dX*m_dX + dY*m_dY);
		}
		m_X				= x;
		m_Y				= y;
		m_Z				= z;
		// Example: (0,0), (1,0), (2,0) at one Z give counts 1, 2 and 3; the third has a dot
		// product of 1 and merges, while turning to (2,1) instead gives 0.
		if (m_PutCount > 2 && dZ == 0 &&
			dotProduct > 0.999 && dotProduct < 1.001) {
			return true;
		}
		// Only start being colinear on third point
		m_dX = dX;
		m_dY = dY;
		return false;            	
    }
    
    /**
     * Sizes are in floats: putCut asks for 36 (at most 12 vertices), putPlan for 3. Returns true
     * only when a new store was made while a segment existed, so the caller replays the last
     * point.
     */
    private boolean ensureSize(int verticieCount)
    {		
		if (m_CurrentVBODataStore == null ||
		    m_CurrentVBODataStore.m_Data.capacity() <= (m_CurrentVBODataStore.m_Data.position() + verticieCount)) {
			// Create new VBO
			FloatBuffer b 	= ByteBuffer.allocateDirect(VBO_SIZE).order(ByteOrder.nativeOrder()).asFloatBuffer();
			m_CurrentVBODataStore = new VBODataStore(b);
			// On the very first put no segment exists, so false is returned and the caller's own
			// check creates the segment.
			if (m_CurrentSegment != null) {
				// Create segment with same state off previous segment.
				boolean spindleOn 	= m_CurrentSegment.m_SpindleOn;
				boolean isPlan		= m_CurrentSegment.m_Plan;
				// The new segment starts at position 0 with m_PutCount 0, so the replayed point
				// becomes a stroke start.
				newSegment();
				m_CurrentSegment.m_Plan		= isPlan;
				m_CurrentSegment.m_SpindleOn = spindleOn;
				return true;
			}
		}
		return false;
    }
    
    /**
     * Records the store's write position as the segment start; callers set m_Plan and m_SpindleOn
     * afterwards.
     */
    private void newSegment() {
		m_CurrentSegment 		= new ToolPathSegment();
		m_CurrentSegment.m_VBO 	= m_CurrentVBODataStore;
		m_CurrentSegment.m_DataStart = m_CurrentVBODataStore.m_Data.position();
		m_Segments.add(m_CurrentSegment);
		m_PutCount				= 0;
    }
    
    @Override
    public synchronized void concatToolMove(boolean isCut, boolean spindleOn, double toolRadius, double[] xyz)
    {
    	float x 		= (float)xyz[0];
    	float y 		= (float)xyz[1];
    	float z 		= (float)xyz[2];
    	if (isCut) {
    		putCut(spindleOn,toolRadius,x,y,z);
    	} else {
    		putPlan(spindleOn,x,y,z);
    	}
    }
    
    /**
     * Add a cut move to the tool path.
     */
    public synchronized void putCut(boolean spindleOn,double toolRadius,float x,float y,float z) {
    	// The cut is drawn as a triangle strip of width 2*radius with pointed end caps.
    	// Each point adds 6 verticies (18 floats); a start point that is not collinear
    	// with the previous move adds another 6 verticies for the start cap.
    	
        if (ensureSize(6*6) ) {
        	// Allocated new segment reposition
        	putCut(spindleOn,toolRadius,m_X,m_Y,m_Z);
        }
        
        // The radius is compared before the spindle-off override below, so m_Radius keeps the
        // requested radius.
        if (m_CurrentSegment == null ||
        	m_CurrentSegment.m_Plan ||
        	m_CurrentSegment.m_SpindleOn != spindleOn ||
        	toolRadius != m_Radius) {
        	newSegment();
        	
        	m_CurrentSegment.m_Plan = false;
        	m_CurrentSegment.m_SpindleOn = spindleOn;
        	m_Radius = toolRadius;
        }
       
        // A point at the same Z continues the stroke from the last point; otherwise it becomes its
        // own start, drawn as a small cap until the next point gives it a direction.
        if (m_PutCount != 0 &&
        	z == m_Z) {
        	// Concat path
        } else {
        	// First point
	        m_PutCount=0;
	        m_X=x;
	        m_Y=y;
	        m_Z=z;
        }

        // With the spindle off the ribbon is 0.4 wide whatever the tool radius.
        if (!spindleOn) {
        	toolRadius = 0.2;
        }
        
        float startX 		= m_X;
        float startY		= m_Y;
        float startZ 		= m_Z;
        
        // The start is captured first because canCombine overwrites m_X, m_Y and m_Z with the new
        // point.
        boolean collinear 	= canCombine(x,y,z);
        float ux 			= m_dX;
        float uy 			= m_dY;
        float px;
        float py;
        // A zero direction occurs at a stroke's first point; the +Y fallback keeps that cap well
        // formed.
        if (ux == 0.0f && uy == 0.0f) {
        	ux 				= 0.0f;
        	uy 				= 1.0f;
        	px 				= 1.0f;
        	py				= 0.0f;
        } else {
        	px 				= -uy;
        	py 				= ux;
        }
        // fwd is both the half-width and the cap length; (px,py) is (ux,uy) turned 90 degrees
        // counterclockwise, and diag is 1/sqrt(2) for the cap corners.
        float fwd			= (float)((toolRadius>0) ? toolRadius : 0.1f);
        float diag			= 0.70710677f;
        float sideX			= fwd*px;
        float sideY			= fwd*py;
        float forX			= fwd*ux;
        float forY			= fwd*uy;

        int startPos		= m_CurrentVBODataStore.m_Data.position();
        // At a stroke's second point, the first point's 12 placeholder vertices (36 floats) are
        // rewritten with the real direction; a collinear point replaces only the previous end cap
        // (18 floats), so the ribbon grows without a new start cap.
        if (m_PutCount == 2) {
        	// Moving back over 2
        	startPos 		= startPos - 6*(3*2);
        } else if (collinear) {
        	// Moving back over 1
        	startPos 		= startPos - (6*3);
        }
        FloatBuffer buf		= m_CurrentVBODataStore.m_Data;
        buf.position(startPos);
		// Each cap begins or ends with a repeated vertex, so the triangles that join separate
		// strokes inside one GL_TRIANGLE_STRIP have zero area.
		if (!collinear) {								
	        // Insert ends    
			buf.put(startX-forX); buf.put(startY-forY); buf.put(startZ);    
			buf.put(startX-forX); buf.put(startY-forY); buf.put(startZ);   					
			buf.put(startX-diag*forX-diag*sideX); buf.put(startY-diag*forY-diag*sideY); buf.put(startZ);    
			buf.put(startX-diag*forX+diag*sideX); buf.put(startY-diag*forY+diag*sideY); buf.put(startZ);    
			buf.put(startX-sideX); buf.put(startY-sideY); buf.put(startZ);   					
			buf.put(startX+sideX); buf.put(startY+sideY); buf.put(startZ);   					
		}
		// Insert first side
		buf.put(x-sideX); buf.put(y-sideY); buf.put(z);   					
		buf.put(x+sideX); buf.put(y+sideY); buf.put(z);   					
		// Insert second side
		buf.put(x+diag*forX-diag*sideX); buf.put(y+diag*forY-diag*sideY); buf.put(z);    
		buf.put(x+diag*forX+diag*sideX); buf.put(y+diag*forY+diag*sideY); buf.put(z);    
		buf.put(x+forX); buf.put(y+forY); buf.put(z);   					
		buf.put(x+forX); buf.put(y+forY); buf.put(z);   					
		
		// The dirty range is in floats; renderToolPath multiplies it by 4 to get bytes.
		int tillPos			= buf.position();
		m_CurrentSegment.m_DataEnd 	= tillPos;
		m_CurrentSegment.updateDirty(startPos,tillPos);
    }
    	
    
    public synchronized void putPlan(boolean spindleOn,float x,float y,float z)
    {
        // With a new store, the last point is replayed as the first vertex of the new segment so
        // the line stays connected.
        if ( ensureSize(3) ) {
        	// Allocated new segment reposition
        	putPlan(spindleOn,m_X,m_Y,m_Z);
        }
        
        // The radius is not compared here because plan moves are drawn as lines.
        if (m_CurrentSegment == null ||
            !m_CurrentSegment.m_Plan ||
            m_CurrentSegment.m_SpindleOn != spindleOn) {
        	newSegment();
        	
        	m_CurrentSegment.m_Plan 	= true;
        	m_CurrentSegment.m_SpindleOn = spindleOn;
        }
        FloatBuffer buf 	= m_CurrentVBODataStore.m_Data;
        int startPos		= buf.position();
        // A merge overwrites the last vertex, so (0,0), (1,0), (2,0) are stored as (0,0), (2,0).
        if (canCombine(x,y,z) ) {
        	// Back up and replace point
        	startPos = startPos - 3;
        }
        buf.position(startPos);
        buf.put(x);
        buf.put(y);
        buf.put(z);
        int tillPos			= buf.position();
        m_CurrentSegment.m_DataEnd 	= tillPos;
        m_CurrentSegment.updateDirty(startPos,tillPos);
    }
    
    /**
     * Vertex Buffer Objects are invalid, recreate them in next render call.
     */
    @Override
    public synchronized void onOpenGlSurfaceChanged()
    {
    	// The next render generates a new GL buffer and uploads each whole store again.
    	for (ToolPathSegment segment:m_Segments) {
    		segment.m_VBO.m_VBOValid = false;
    	}
    }
    
    @Override
    public synchronized void renderToolPath(boolean separateCut,GL gl,Vector3f shapeOffset,Color3f[] colorTable,float lineWidth)
    {
        // Only stores that received a GL buffer have a name to delete.
        if (m_FreeVBOs.isEmpty() == false) {
        	for (VBODataStore vboStore:m_FreeVBOs) {
        		if (vboStore.m_VBOValid) {
        			gl.glDeleteBuffers(1, new int[]{vboStore.m_VBOBuffer}, 0);
        		}
        	}
        	m_FreeVBOs.clear();
        }

        gl.glLineWidth(lineWidth);
        for (ToolPathSegment segment:m_Segments) {
        	int colorTableIndex;
        	// colorTable needs four entries when separateCut is true (indices 2 and 3), otherwise
        	// two.
        	if (!separateCut) {
        		if (segment.m_SpindleOn) {
        			colorTableIndex 		= 0;
        		} else {
        			colorTableIndex			= 1;
        		}
        	} else {
        		if (segment.m_SpindleOn) {
        			colorTableIndex			= 2;
        		} else {
        			colorTableIndex			= 3;
        		}
        	}
        	Color3f color = colorTable[colorTableIndex];
        	gl.glColor3f(color.x,color.y,color.z);

        	// Segments that share a store create its GL buffer once; later segments find it valid.
        	if (!segment.m_VBO.m_VBOValid) {
	            int vboBuffers[] 			= new int[1];
	            gl.glGenBuffers(1, vboBuffers, 0);	    		
	            segment.m_VBO.m_VBOBuffer 	= vboBuffers[0];
	            segment.m_VBO.m_VBOValid  	= true;
	    		gl.glBindBuffer(GL.GL_ARRAY_BUFFER,segment.m_VBO.m_VBOBuffer);
	    		// Position is the write cursor, so it is saved and restored around the upload,
	    		// which reads from position 0.
	    		int position 				= segment.m_VBO.m_Data.position();
	    		segment.m_VBO.m_Data.position(0);
	            gl.glBufferData(GL.GL_ARRAY_BUFFER,VBO_SIZE, segment.m_VBO.m_Data, GL.GL_DYNAMIC_DRAW);
	    		segment.m_VBO.m_Data.position(position);            
	    		gl.glBindBuffer(GL.GL_ARRAY_BUFFER,0);
        	}
	    		
	    	// The dirty bounds are zeroed after the upload, so updateDirty starts a new range at
	    	// the next put.
	    	if (segment.m_DirtyStart < segment.m_DirtyEnd) {	    		
	    		// Upload the changed part of the segment.
	    		gl.glBindBuffer(GL.GL_ARRAY_BUFFER,segment.m_VBO.m_VBOBuffer);
	    		FloatBuffer data 		= segment.m_VBO.m_Data; 
	    		int position 			= data.position();
	    		data.position(segment.m_DirtyStart);
	    		gl.glBufferSubData(GL.GL_ARRAY_BUFFER,segment.m_DirtyStart*4,(segment.m_DirtyEnd-segment.m_DirtyStart)*4,data);
	    		segment.m_DirtyEnd		= 0;
	    		segment.m_DirtyStart 	= 0;
	    		data.position(position);
	    		gl.glBindBuffer(GL.GL_ARRAY_BUFFER,0);
	    	}
	    	
	    	// Display data
	    	gl.glBindBuffer(GL.GL_ARRAY_BUFFER,segment.m_VBO.m_VBOBuffer);
            gl.glEnableClientState(GL.GL_VERTEX_ARRAY);
            // Stride 0 means tightly packed xyz; the offset converts the float start index to
            // bytes, and the draw count is the float count divided by 3.
            gl.glVertexPointer(3, GL.GL_FLOAT, 0, segment.m_DataStart*4);
            int segmentSize = segment.m_DataEnd-segment.m_DataStart;
            gl.glDrawArrays(segment.m_Plan ? GL.GL_LINE_STRIP : GL.GL_TRIANGLE_STRIP, 0, segmentSize / 3);
            gl.glDisableClientState(GL.GL_VERTEX_ARRAY);
            gl.glBindBuffer(GL.GL_ARRAY_BUFFER,0);
        }
    }
}
