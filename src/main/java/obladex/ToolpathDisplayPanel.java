/*
 * Draws a 3D OpenGL view of a machine's planned and machined toolpaths, with a reference grid, the
 * machine limit box, the current tool and a corner axis indicator, and builds the panel whose
 * buttons and gestures steer the camera. createDisplayPanel must run first: it wires in the
 * machine state and the toolpath renderers, and installs a render callback whose onDrawFrame calls
 * renderAll and then schedules the next repaint. On each frame renderAll rebuilds the view and
 * projection matrices from the camera fields, which the listeners and gesture handler change, then
 * draws grid, limits, paths, tool and indicators in that order. Grid line buffers are cached
 * between frames.
 */
package obladex;

import com.obladex.opengl.GL;
import com.obladex.opengl.GLShape;
import com.obladex.opengl.GLU;
import com.obladex.toolpathrenderer.ToolRenderer;
import com.obladex.toolpathrenderer.ToolpathRenderer;
import com.obladex.uwk.SimpleVariable;
import com.obladex.uwk.UWKit;
import com.obladex.uwk.Variable;
import com.obladex.uwk.widgets.ActionListener;
import com.obladex.uwk.widgets.Button;
import com.obladex.uwk.widgets.Layout;
import com.obladex.uwk.widgets.OpenGLCanvas;

import obladex.gcode.FilePos;
import obladex.gcode.MachParam;
import obladex.gcode.MachState;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class ToolpathDisplayPanel {
	/**
	 * Selected view; MODE_FREEROTATE is the only mode that uses m_Rotation and m_Tilt and the only
	 * one in which a swipe rotates instead of pans.
	 */
	private Variable m_DisplayMode=new SimpleVariable(DispMode.MODE_FREEROTATE);
	private Variable m_TrackMode=new SimpleVariable(false);

	/**
	 * Camera angles in radians: the eye offset is tilted about X by m_Tilt, then turned about Z by
	 * m_Rotation.
	 */
	private double m_Rotation=Math.toRadians(70), m_Tilt=Math.toRadians(-45);
	private double m_Distance=10.0;
	/**
	 * Half the height of the orthographic view volume in world units, so a larger value shows more
	 * of the scene; the zoom buttons and pinches divide or multiply it by m_ZoomFactor.
	 */
	private float m_Zoom=1000.0f;
	private float m_ZoomFactor=1.1f;
	/**
	 * Viewport and 16-element matrices written by setupViewMatrixes and loaded with glLoadMatrixf
	 * and gluProject/gluUnProject on later steps of the same frame and by the gesture handler.
	 */
	int [] m_ViewPort=new int [4];
	float [] m_ViewMat=new float[16];
	float [] m_ProjectionMat=new float[16];
	private FilePos m_FilePos;
	private Main m_Main;
	private MachState m_State;
	/**
	 * Volatile so that a flag raised in onSurfaceChanged is seen when renderAll reads and clears
	 * it.
	 */
	private volatile boolean m_SurfaceChanged;
	
	/**
	 * Copies only the first three entries, so both arrays need a length of at least three;
	 * automatic grid sizing later uses these as the display grid bounds.
	 */
	public void setToolPathExtents(double [] min, double [] max){
		for(int i=0; i<3; i++){
			m_ExtentsMin[i]=min[i];
			m_ExtentsMax[i]=max[i];
		}
	}
	public void setFilePos(FilePos filePos){
		m_FilePos=filePos;
	}
	/**
	 * A null position adds nothing; backward moves pass a fixed 0.2 to the renderer in place of
	 * the given distance.
	 */
	public void updatePath(boolean rapid, boolean forwards, double distance, double [] pos){
		if(pos!=null)
			m_MachinedToolPath.concatToolMove(rapid, forwards, forwards ? distance : 0.2, pos);
	}
	private int m_Width;
	private int m_Height;
	private int m_SurfaceWidth, m_SurfaceHeight;
	private int m_LimitsChanged=0;
	/**
	 * Reads the canvas size and the current tool position, moves the camera along with the tool
	 * when tracking is on, and stores the resulting view and projection as float arrays for the
	 * rest of the frame.
	 */
	private void setupViewMatrixes(){
		m_Width=m_OpenGLView.getWidth();
		m_Height=m_OpenGLView.getHeight();
		
		m_ViewPort[0]=0;
		m_ViewPort[1]=0;
		m_ViewPort[2]=m_Width;
		m_ViewPort[3]=m_Height;
		
		// Refreshed every frame from the motor positions, so the tool and the tracking point
		// follow the machine even when no path data changes.
		m_ToolPos=m_Main.m_MachController.axisPositionFromMotorPosition(m_Main.m_MachController.getMotorPosition());
		if(m_DebugPath!=null)
			m_DebugPath.concatToolMove(true, true, 0.1, m_ToolPos);
		// Tracking shifts look-at and eye by the same delta, which puts the look-at point on the
		// tool while keeping the view direction.
		if(m_TrackMode.getValue()==Boolean.TRUE){
			Point3f delta=new Point3f((float)m_ToolPos[0], (float)m_ToolPos[1], (float)m_ToolPos[2]);
			delta.sub(m_LookAt);
			m_LookAt.add(delta);
			m_LookFrom.add(delta);
		}
		Matrix4d viewMatrix=new Matrix4d();
		Point3f eye=new Point3f(m_LookFrom);
		
		Vector3f up=new Vector3f(m_Up);
		switch((DispMode)m_DisplayMode.getValue()){
		case MODE_FREEROTATE:
			eye.sub(m_LookAt);
			Matrix4d tilt=new Matrix4d();
			tilt.rotX(m_Tilt);
			tilt.transform(eye, eye);
			Matrix4d rotation=new Matrix4d();
			rotation.rotZ(m_Rotation);
			rotation.transform(eye, eye);
			break;
		case MODE_XY:
			// The fixed modes ignore m_LookFrom and use a unit eye offset along the axis normal to
			// the chosen plane, e.g. +Z for XY, so the ortho projection shows that plane face on.
			up.set(0.0f,1.0f,0.0f);
			eye.set(0.0f,0.0f,1.0f);
			break;
		case MODE_ZX:
			up.set(0f,0f,1f);
			eye.set(0f,-1f,0f);
			break;
		case MODE_YZ:
			up.set(0f,0f,1f);
			eye.set(1f,0f,0f);
			break;
		}
		eye.add(m_LookAt);

		Vecmat2JOGL.lookAt(viewMatrix,eye, m_LookAt,up);
		Matrix4d projection=new Matrix4d();
		// Example: a 600x400 canvas with m_Zoom 1000 gives aspect 1.5, a horizontal bound of
		// magnitude 1500 and vertical bounds of -1000 and 1000; depth is fixed at -1000 to 1000.
		double aspect=(double)m_Width/m_Height;
		Vecmat2JOGL.glOrtho(projection, 
			1.0*aspect*m_Zoom, -1.0*aspect*m_Zoom, -1.0*m_Zoom,  1.0*m_Zoom, -1000, 1000);
		Vecmat2JOGL.setOpenGlMatrixFromMatrix4d(m_ViewMat, viewMatrix);
		Vecmat2JOGL.setOpenGlMatrixFromMatrix4d(m_ProjectionMat, projection);
	}
	Point3f m_LookFrom=new Point3f(0, -1, 0);
	Vector3f m_Up=new Vector3f(0f, 0f, 1f);
	Point3f m_LookAt=new Point3f(0f, 0f, 0f);
	private OpenGLCanvas m_OpenGLView;
	private static GLU m_GLU;
	private boolean m_FirstRendering=true; // did the first rendering
	private boolean m_FirstZoomSet=false;
	private boolean m_GridSet=false;
	private double m_RenderingTime;
	private boolean m_SpindleOn;


	public ToolpathRenderer m_PlannedToolPath;
	public ToolpathRenderer m_MachinedToolPath;
	public ToolpathRenderer m_DebugPath; // Used for debugging tool path positions
	private double [] m_ExtentsMin=new double[3];
	private double [] m_ExtentsMax=new double[3];
	private double[] m_DispGridMin=new double [3];
	private double[] m_DispGridMax=new double [3];
	private double[] m_GridMin=new double [3];
	private double[] m_GridMax=new double [3];
	double m_GridSpacing;
	private double[] m_AxesMinOld=new double[3];
	private double[] m_AxesMaxOld=new double[3];
	private Color3f [] m_AxisColor=new Color3f[3];
	private float [] m_Origin=new float[3];
	private IntBuffer mToolPath;
	private int mToolPathSize;
	float m_ToolRadius=0.0f;
	float m_ToolTop=0.0f;

	/**
	 * Fills layer 'layer' of the given buffer arrays with one line per grid step along 'dir', each
	 * running across the grid in direction dir1 and placed on the grid boundary in direction dir2.
	 * Each line is two vertices of three floats and two RGBA colours.
	 */
	void createGridLines(GL gl, float [] origin, double size, int dir, int dir1, int dir2, FloatBuffer [] gridVertexes, FloatBuffer [] gridColors, int layer){
		if(size<=0.0)
			size=1; // Just to prevent divide by zero
		double [] displayGridMin=new double[3];
		double [] displayGridMax=new double[3];
		// Must use the same origin that is drawn by renderGrid, minus its extra offset
		for(int i=0; i<3; i++){
			// Bounds are made relative to the origin so grid indices count outward from it and
			// index 0 falls on the origin itself.
			displayGridMin[i]=m_DispGridMin[i]-origin[i];
			displayGridMax[i]=m_DispGridMax[i]-origin[i];
		}
		// Example: bounds -3..7 along dir with size 2 give minInd floor(-1.5)=-2 and maxInd
		// ceil(3.5)=4, so seven lines, 14 vertices and 42 floats.
		int minInd=(int)Math.floor(displayGridMin[dir]/size);
		int maxInd=(int)Math.ceil(displayGridMax[dir]/size);
		int indCount=maxInd-minInd+1;
		if(indCount<=0){
			gridVertexes[layer]=null;
			gridColors[layer]=null;
			return;
		}
		// Within 3D space, find offset vectors 
		int vc1=indCount*2*3;
		int cc1=indCount*2*4;
		ByteBuffer vb1=ByteBuffer.allocateDirect(vc1*4); // element has 4 bytes (float)
		vb1.order(ByteOrder.nativeOrder());
		FloatBuffer vertices1=vb1.asFloatBuffer();
		gridVertexes[layer]=vertices1;

		ByteBuffer cb1=ByteBuffer.allocateDirect(cc1*4); // element has 4 bytes (float)
		cb1.order(ByteOrder.nativeOrder());
		FloatBuffer colors1=cb1.asFloatBuffer();
		gridColors[layer]=colors1;
		
		Vector3f m1=new Vector3f();
		Vector3f m2=new Vector3f();
		Vector3f pt=new Vector3f();
		Vector3f offset2=new Vector3f();
		offset2.set(m_AxisVector[dir2]);
		// For dir2 Y the plane sits at the rounded-up maximum, for X and Z at the rounded-down
		// minimum, so each layer is drawn on one boundary face of the grid box.
		if(dir2==1)
			offset2.scale((float)(Math.ceil(displayGridMax[dir2]/size)*size)+origin[dir2]);
		else // x and z floor
			offset2.scale((float)(Math.floor(displayGridMin[dir2]/size)*size)+origin[dir2]);
		// m1 and m2 are the two line ends along dir1, snapped outward to whole grid steps and
		// shifted back by the origin.
		m1.set(m_AxisVector[dir1]);
		m1.scale((float)(Math.floor(displayGridMin[dir1]/size)*size)+origin[dir1]);
		m2.set(m_AxisVector[dir1]);
		m2.scale((float)(Math.ceil(displayGridMax[dir1]/size)*size)+origin[dir1]);
		int vdp=0, cdp=0;
		float [] verts=new float[vc1];
		float [] cols=new float[cc1];
		for(int i=minInd; i<=maxInd; i++){
			float marker=(float)(i*size+origin[dir]);
			pt.set(m_AxisVector[dir]);
			pt.scale(marker);
			pt.add(m1);
			pt.add(offset2);
			verts[vdp++]=pt.x;
			verts[vdp++]=pt.y;
			verts[vdp++]=pt.z;
			pt.set(m_AxisVector[dir]);
			pt.scale(marker);
			pt.add(m2);
			pt.add(offset2);
			verts[vdp++]=pt.x;
			verts[vdp++]=pt.y;
			verts[vdp++]=pt.z;
			float r, g, b;
			// The line through the origin is white; every other line uses half the brightness of
			// the colour configured for axis dir2.
			if(i!=0){
				r=m_AxisColor[dir2].x*0.5f;
				g=m_AxisColor[dir2].y*0.5f;
				b=m_AxisColor[dir2].z*0.5f;
			} else {
				r=1; g=1; b=1;
			}
			cols[cdp++]=r;
			cols[cdp++]=g;
			cols[cdp++]=b;
			cols[cdp++]=1.0f;
			cols[cdp++]=r;
			cols[cdp++]=g;
			cols[cdp++]=b;
			cols[cdp++]=1.0f;
		}
		// Filling plain arrays first and copying them in with one bulk put each leaves the buffer
		// positions at the end, which is why renderGrid rewinds them to 0 before drawing.
		vertices1.put(verts);
		colors1.put(cols);
	}
	float m_CharWidth=0.02f;
	float m_CharHeight=0.04f;
	/**
	 * Letter glyphs as line pairs around their centre, sized in normalized device coordinates
	 * because renderAxisIndicators draws them with identity matrices.
	 */
	GLShape m_XLetter=GLShape.createLines(new float [] {
		-m_CharWidth, -m_CharHeight, 0,
		+m_CharWidth, +m_CharHeight, 0,
		-m_CharWidth, +m_CharHeight, 0,
		+m_CharWidth, -m_CharHeight, 0
	});
	GLShape m_YLetter=GLShape.createLines(new float [] {
		0, 0, 0,
		-m_CharWidth, +m_CharHeight, 0,
		0, 0, 0,
		+m_CharWidth, +m_CharHeight, 0,
		0, 0, 0,
		0, -m_CharHeight, 0
	});
	GLShape m_ZLetter=GLShape.createLines(new float [] {
		-m_CharWidth, +m_CharHeight, 0,
		+m_CharWidth, +m_CharHeight, 0,
		
		+m_CharWidth, +m_CharHeight, 0,
		-m_CharWidth, -m_CharHeight, 0,
		
		-m_CharWidth, -m_CharHeight, 0,
		+m_CharWidth, -m_CharHeight, 0
	});
	private double [] m_ToolPos=new double[4];
	/**
	 * Six cached layers: index c holds lines stepping along axis c placed on a dir2 face, and
	 * index c+3 the same steps on the other face.
	 */
	private FloatBuffer [] m_GridVertexes=new FloatBuffer [3*2];
	private FloatBuffer [] m_GridColors=new FloatBuffer [3*2];
	/**
	 * Recomputes the origin, spacing and display grid bounds each frame, rebuilds the six grid
	 * line layers only if any of these changed, then draws the layers and a sphere at the origin.
	 */
	public void renderGrid(GL gl){
		
		int gridChanged=0;
		
		// Generate offset in case machine 0 (or origin) is not at corner
		double originOffset[]=m_State.localToAxisWithoutOffsets(new double [] {0, 0, 0});
		float[] origin=new float[] {(float)originOffset[0],(float)originOffset[1],(float)originOffset[2]};
		
		for(int c=0; c<3; c++){
			if(m_Origin[c]!=origin[c]){
				gridChanged=1;
				m_Origin[c]=origin[c];
			}
		}
		double gridSpacing=m_GridSpacing;
		m_GridSpacing=m_State.getParamDouble(MachParam.AXIS_GRID_SPACING);
		if(m_GridSpacing!=gridSpacing)
			gridChanged=1;
		
		// Calculate display grid limits here since they are used by many functions
		if(m_Main.m_MachController.getMachState().getParamInt(MachParam.AXIS_GRID_SIZE_MODE)==MachParam.AXIS_GRID_SIZE_MODE_AUTOMATIC){
			for(int i=0; i<3; i++){
				m_DispGridMin[i]=m_ExtentsMin[i];
				m_DispGridMax[i]=m_ExtentsMax[i];
			}
		} else {
			MachState state=m_Main.m_MachController.getMachState();
			m_GridMin[0]=state.getParamDouble(MachParam.AXIS_GRID_X_MIN);
			m_GridMin[1]=state.getParamDouble(MachParam.AXIS_GRID_Y_MIN);
			m_GridMin[2]=state.getParamDouble(MachParam.AXIS_GRID_Z_MIN);
			m_GridMax[0]=state.getParamDouble(MachParam.AXIS_GRID_X_MAX);
			m_GridMax[1]=state.getParamDouble(MachParam.AXIS_GRID_Y_MAX);
			m_GridMax[2]=state.getParamDouble(MachParam.AXIS_GRID_Z_MAX);
			for(int i=0; i<3; i++){
				m_DispGridMin[i]=m_GridMin[i]+m_Origin[i];
				m_DispGridMax[i]=m_GridMax[i]+m_Origin[i];
			}
		}
		
		// Signals renderAll that grid bounds exist, which lets the first automatic zoom run on the
		// next frame.
		m_GridSet=true;

		// Don't generate grid lines if extents haven't changed
		// Note, the min dimensions must be tested here, since resizing moves them
		int axesChanged=0;
		for(int i=0; i<3; i++){
			if(m_DispGridMin[i]!=m_AxesMinOld[i]){
				m_AxesMinOld[i]=m_DispGridMin[i];
				axesChanged=1;
			}
			if(m_DispGridMax[i]!=m_AxesMaxOld[i]){
				m_AxesMaxOld[i]=m_DispGridMax[i];
				axesChanged=1;
			}
		}
		
		// Don't call createGridLines unless extents have changed
		if(axesChanged!=0 || gridChanged!=0 ){
			// Axis colours are read only when a rebuild is due, so a colour change alone does not
			// show until the origin, spacing or bounds change.
			m_AxisColor[0]=m_State.stringAsColor3f(m_State.getParamString(MachParam.COLOR_X_AXIS));
			m_AxisColor[1]=m_State.stringAsColor3f(m_State.getParamString(MachParam.COLOR_Y_AXIS));
			m_AxisColor[2]=m_State.stringAsColor3f(m_State.getParamString(MachParam.COLOR_Z_AXIS));
			
			// Example: c0=0 gives lines stepping along X running in Y on a Z face for layer 0, and
			// lines stepping along X running in Z on a Y face for layer 3.
			for(int c0=0; c0<3; c0++){ // Must have separate indexes to maintain correct colors and orientation
				int c1=(c0+1)%3;
				int c2=(c0+2)%3;

				createGridLines(gl, origin, m_GridSpacing, c0, c1, c2, m_GridVertexes, m_GridColors, c0); // grid at front and back
				createGridLines(gl, origin, m_GridSpacing, c0, c2, c1, m_GridVertexes, m_GridColors, c0+3); // grid at left and right edges
			}
		}
		gl.glLineWidth((float)m_State.getParamDouble(MachParam.AXIS_GRID_LINE_WIDTH));
		// Draws layers 0..2 first and 3..5 after them; a null layer (no grid steps) is skipped.
		for(int order=0; order<6; order+=3){ // Render order 0=main order 3=backplanes
			for(int c0=0; c0<3; c0++){
				FloatBuffer vertices=m_GridVertexes[c0+order];
				FloatBuffer colors=m_GridColors[c0+order];
				if(vertices!=null){
					vertices.position(0);
					colors.position(0);
					gl.glEnableClientState(GL.GL_VERTEX_ARRAY); //Enable vertex arrays
					gl.glVertexPointer(3,GL.GL_FLOAT, 0, vertices); //Specify the vertices to be used
					gl.glEnableClientState(GL.GL_COLOR_ARRAY); //Enable color arrays
					gl.glColorPointer(4,GL.GL_FLOAT, 0, colors); //Specify the color to be used
					// Each vertex has three floats, so limit()/3 is the vertex count that
					// glDrawArrays needs.
					gl.glDrawArrays(GL.GL_LINES,0, vertices.limit()/3);
					gl.glDisableClientState(GL.GL_VERTEX_ARRAY); //Disable vertex arrays
					gl.glDisableClientState(GL.GL_COLOR_ARRAY); //Disable color arrays
				}
			}
		}
		// Render origin sphere
		m_OriginSphere=GLShape.createSphere(0.4f, 16, 16);
		gl.glPushMatrix();
		gl.glTranslatef(origin[0], origin[1], origin[2]);
		gl.glColor3f(1, 1, 1);
		m_OriginSphere.render(gl);
		gl.glPopMatrix();
	}
	GLShape m_OriginSphere;
	/** Render min and max machine limits in white. Limits that aren't set stay at zero.
	 * 
	 * @param gl
	 */
	public void renderLimits(GL gl){
		// Builds a wireframe box from the enabled motor limits and draws its edges grouped by
		// direction, 8 vertices (4 lines) per group.
		gl.glLineWidth(1);
		
		// Layout is min/max pairs per axis, so x uses entries 0 and 1, y 2 and 3, z 4 and 5;
		// disabled axes keep 0 for both.
		float [] limits=new float[6];
		// Fill array with only valid limits
		for(int i=0; i<3; i++){
			if(m_State.getParamBoolean(MachParam.MOTOR_LIMIT_ENABLED_OFFSET,  i)){
				limits[i*2+0]=(float)m_State.getParamDouble(MachParam.MOTOR_LIMIT_MIN_OFFSET, i);
				limits[i*2+1]=(float)m_State.getParamDouble(MachParam.MOTOR_LIMIT_MAX_OFFSET, i);
			}
		}
		// Box edges: 4 lines (8 vertices) along each of the 3 axes
		ByteBuffer vb1=ByteBuffer.allocateDirect(2*12*3*4); // element has 4 bytes (float)
		vb1.order(ByteOrder.nativeOrder());
		FloatBuffer vertices1=vb1.asFloatBuffer();
		for(int order=0; order<3; order++){
			for(int f=0; f<8; f++){
				// Pick low or high limit per axis from the bits of 'f' rotated by 'order'
				int n1=(f<<3)+f>>order;
				int n0=(n1>>2)&1; // bit 2
				int n1bit=(n1>>1)&1; // bit 1
				int n2bit=(n1)&1; // bit 0
				vertices1.put(limits[0+n0]);
				vertices1.put(limits[2+n1bit]);
				vertices1.put(limits[4+n2bit]);
			} // f
		} // order
		gl.glColor3f(1, 1, 1); // Machine limits in white
		vertices1.position(0);
		gl.glEnableClientState(GL.GL_VERTEX_ARRAY); //Enable vertex arrays
		gl.glVertexPointer(3,GL.GL_FLOAT, 0, vertices1); //Specify the vertices to be used
		for(int a=0; a<3; a++){
			// Axis limits are in terms of axes, but to associate position with motor, need to know motor number
			// Show the limits if the motor position has been reset, otherwise let them blink
			int m=Main.m_Main.m_MachController.motorFromAxis(a);
			// With the position not reset, System.currentTimeMillis()%1000 below 500 draws the
			// group for half of each second, so it blinks.
			if(Main.m_Main.m_MachController.m_MotorController.isPositionReset(m) ||
				(System.currentTimeMillis()%1000)<500)				
				gl.glDrawArrays(GL.GL_LINES, a*8, 8);
		}
		gl.glDisableClientState(GL.GL_VERTEX_ARRAY); //Disable vertex arrays		
	}
	private static double sqr(double a){
		return a*a;
	}
	private ToolRenderer m_ToolRenderer;
	GLShape m_ToolShaft;
	GLShape m_ToolEnd;
	
	/**
	 * Works out a radius from the machine state, rebuilds the shaft and end disk when it changes,
	 * and draws them at toolPos in the configured tool colour.
	 */
	public void renderTool(GL gl, double [] toolPos){
		
		float toolRadius=(float)Math.abs(m_State.getParamDouble(MachParam.RADIUS_COMPENSATION));
		int tool=m_State.getParamInt(MachParam.CURRENT_TOOL);
		
		// Example: with no radius compensation and CURRENT_TOOL 3, the radius is half the diameter
		// stored at tool index 2; tool 0 or below skips this lookup.
		if(toolRadius==0 && tool>0){
			toolRadius=(float)(m_State.getParamDouble(MachParam.TOOL_CONFIG_DIAMETER_OFFSET, tool-1)/2.0);
		}

		// Ensure tool is big enough for user to see, if zoom is small
		if(toolRadius<0.1f)
			toolRadius=0.1f;
		
		// A nonzero display override replaces every earlier choice, including the 0.1 minimum.
		float simToolRadius=(float)(m_State.getParamDouble(MachParam.TOOL_WIDTH_DISPLAY_OVERRIDE)/2.0);
		if(simToolRadius!=0)
			toolRadius=simToolRadius;
		
		// Ensure tool doesn't get too small to see at display zoom levels
		if(m_Height/m_Zoom*toolRadius<2)
			toolRadius=4.0f/(2*m_Height/m_Zoom); // make it about two pixels thick at least
		
		// If tool radius has changed, then regenerate
		if(m_ToolShaft==null || m_ToolRadius!=toolRadius){
			m_ToolShaft=null;
			m_ToolEnd=null;
			// The shaft spans the display grid's Z range, falling back to the manual grid's Z
			// range; with neither positive no shape is built and this is tried again on the next
			// call.
			float toolLength=(float)(m_DispGridMax[2]-m_DispGridMin[2]);
			if(toolLength<=0f)
				toolLength=(float)(m_GridMax[2]-m_GridMin[2]);
			if(toolLength>0 && toolRadius>0){
				m_ToolShaft=GLShape.createCylinder(toolRadius, toolRadius, toolLength, 16, 1);
				m_ToolEnd=GLShape.createDisk(toolRadius, 16);
			}
		}
		m_ToolRadius=toolRadius;
		if(m_ToolShaft!=null){
			gl.glPushMatrix();
			gl.glEnable(GL.GL_COLOR_MATERIAL);
			// Set tool to correct color
			Color3f toolColor=m_State.stringAsColor3f(m_State.getParamString(MachParam.COLOR_TOOL));
			gl.glColor3f(toolColor.x, toolColor.y, toolColor.z);
			gl.glTranslatef((float)toolPos[0], (float)toolPos[1], (float)toolPos[2]);
			m_ToolShaft.render(gl);
			gl.glTranslatef(0, 0, 0);
			m_ToolEnd.render(gl);
			gl.glTranslatef(0, 0, 0+3);
			m_ToolEnd.render(gl);
			gl.glPopMatrix();
		}
	}
	/**
	 * Axis unit vectors indexed 0=X, 1=Y, 2=Z, used by createGridLines to place grid lines.
	 */
	GLShape m_Sphere=GLShape.createSphere(0.2f, 16,16);
	Vector3f [] m_AxisVector=new Vector3f[]{new Vector3f(1,0,0), new Vector3f(0,1,0), new Vector3f(0,0,1)};
	GLShape[] m_AxisShaft;
	GLShape[] m_AxisCone;
	float m_IndicatorSize=0.1f;
	GLShape m_Xindicator=GLShape.createLines(new float[]{0,0,0, m_IndicatorSize, 0,0});
	GLShape m_Yindicator=GLShape.createLines(new float[]{0,0,0, 0, m_IndicatorSize,0});
	GLShape m_Zindicator=GLShape.createLines(new float[]{0,0,0, 0,0, m_IndicatorSize});
	/**
	 * Draws a small XYZ gizmo pinned near the top-right of the view that turns with the camera,
	 * then labels each arm with a letter drawn flat in screen space.
	 */
	public void renderAxisIndicators(GL gl){
		
		gl.glMatrixMode(GL.GL_PROJECTION);
		gl.glLoadMatrixf(m_ProjectionMat, 0);
		// With m_IndicatorSize 0.1 this is 0.8, moving the gizmo 80% of the way from the centre to
		// the right and top edges of the ortho volume.
		float trans=1-2*m_IndicatorSize;
		gl.glTranslatef(trans*m_Zoom*m_Width/m_Height, trans*m_Zoom, 0);
		gl.glMatrixMode(GL.GL_MODELVIEW);
		gl.glLoadMatrixf(m_ViewMat, 0);
		gl.glTranslatef(m_LookAt.x, m_LookAt.y, m_LookAt.z);
		// Scaling by m_Zoom cancels the zoom so the gizmo keeps the same on-screen size at any
		// zoom level.
		gl.glScalef(m_Zoom, m_Zoom, m_Zoom);
		gl.glColor3f(1,0,0);
		m_Xindicator.render(gl);
		gl.glColor3f(0,1,0);
		m_Yindicator.render(gl);
		gl.glColor3f(0,0,1);
		m_Zindicator.render(gl);
		
		float [] projected=new float[3];
		// With a viewport of origin -1 and size 2, gluProject returns normalized device
		// coordinates, matching the identity matrices the letters are drawn with.
		int [] viewPort=new int[]{-1,-1,2,2}; // normalized viewport
		float [] projtemp=new float[16];
		// The projection and model-view sent to GL above are rebuilt here as copies so gluProject
		// sees the same transforms without changing the stored matrices.
		System.arraycopy(m_ProjectionMat, 0, projtemp, 0, 16);
		Vecmat2JOGL.glTranslate(projtemp, trans*m_Zoom*m_Width/m_Height, trans*m_Zoom, 0.0);
		float [] modviewtemp=new float[16];
		System.arraycopy(m_ViewMat, 0, modviewtemp, 0, 16);
		Vecmat2JOGL.glTranslate(modviewtemp, m_LookAt.x, m_LookAt.y, m_LookAt.z);
		Vecmat2JOGL.glScale(modviewtemp, m_Zoom, m_Zoom, m_Zoom);
		
		// Display Letters
		gl.glMatrixMode(GL.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glMatrixMode(GL.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glPushMatrix();
		// Each letter goes at twice the arm length along its axis, just beyond the arm tip.
		m_GLU.gluProject(m_IndicatorSize*2, 0, 0, modviewtemp, 0, projtemp, 0, viewPort, 0, projected, 0);
		gl.glTranslatef(projected[0],  projected[1], 0);
		gl.glColor3f(1,0,0);
		m_XLetter.render(gl);
		gl.glPopMatrix();
		
		gl.glPushMatrix();
		m_GLU.gluProject(0, m_IndicatorSize*2, 0, modviewtemp, 0, projtemp, 0, viewPort, 0, projected, 0);
		gl.glTranslatef(projected[0],  projected[1], 0);
		gl.glColor3f(0,1,0);
		m_YLetter.render(gl);
		gl.glPopMatrix();
		
		gl.glPushMatrix();
		m_GLU.gluProject(0,0, m_IndicatorSize*2, modviewtemp, 0, projtemp, 0, viewPort, 0, projected, 0);
		gl.glTranslatef(projected[0],  projected[1], 0);
		gl.glColor3f(0,0,1);
		m_ZLetter.render(gl);
		gl.glPopMatrix();
		
	}
	/**
	 * Fits the view to the manual grid bounds (axesOnly) or the toolpath extents: the largest span
	 * times 0.6 becomes m_Zoom, e.g. spans 100, 50 and 20 give 60, and the camera centres on the
	 * middle of the box at a fixed default angle.
	 */
	public void resetZoom(boolean axesOnly){
		double[] minVals=axesOnly ? m_GridMin : m_ExtentsMin;
		double[] maxVals=axesOnly ? m_GridMax : m_ExtentsMax;
		m_Zoom=0;
		for(int c=0; c<3; c++)
			m_Zoom=(float)Math.max(maxVals[c]-minVals[c], m_Zoom);
		m_Zoom*=0.75/1.25; // Zoom a little smaller than max extent
		m_LookAt.x=(float)(maxVals[0]+minVals[0])/2;
		m_LookAt.y=(float)(maxVals[1]+minVals[1])/2;
		m_LookAt.z=(float)(maxVals[2]+minVals[2])/2;
		// The eye sits one unit towards -Y of the look-at point; only the direction matters for
		// the ortho view.
		m_LookFrom.x=m_LookAt.x+0;
		m_LookFrom.y=m_LookAt.y-1;
		m_LookFrom.z=m_LookAt.z+0;
		m_Rotation=Math.toRadians(30);
		m_Tilt=Math.toRadians(-45);
	}
	/**
	 * Draws one full frame. Any Throwable is printed to standard error rather than let out of the
	 * render callback.
	 */
	private void renderAll(GL gl){
		try {
		long startTime=System.nanoTime();
		// Driver vendor, renderer and version strings are read once on the GL thread and handed to
		// the main window on the UI thread.
		if(m_FirstRendering){
			m_FirstRendering=false;
			
			int [] vendor=new int[1];
			final String vendor1=gl.glGetString(gl.GL_VENDOR);
			final String vendor2=gl.glGetString(gl.GL_RENDERER);
			final String vendor3=gl.glGetString(gl.GL_VERSION);
			UWKit.scheduleInEDT(new Runnable(){
				@Override
				public void run() {
					Main.m_MainWindow.setGlInfo(vendor1, vendor2, vendor3);
				}
			});
		}
		// Runs once, on the first frame after renderGrid has set the grid bounds, so the initial
		// fit uses real grid values.
		if(!m_FirstZoomSet && m_GridSet){
			m_FirstZoomSet=true;
			resetZoom(true);
		}
		setupViewMatrixes();
		gl.glClear(GL.GL_COLOR_BUFFER_BIT);
		gl.glClear(GL.GL_DEPTH_BUFFER_BIT);
        gl.glDisable(GL.GL_DEPTH_TEST);
        gl.glEnable(GL.GL_LINE_SMOOTH);
        gl.glLineWidth(2);
		gl.glViewport(0,0,m_SurfaceWidth,m_SurfaceHeight);
        
        gl.glMatrixMode(GL.GL_PROJECTION);
		gl.glLoadMatrixf(m_ProjectionMat, 0);
        gl.glMatrixMode(GL.GL_MODELVIEW); // This needs to be here for proper transforms
        gl.glLoadMatrixf(m_ViewMat, 0);
		float[] lNormal = { 1f, 1f, 1f , 1f };
		float[] white4 = { 1f, 1f, 1f , 1f };
		float[] lvector = {1f, 1f, 1f, 0.0f}; 
        gl.glBlendFunc(gl.GL_SRC_ALPHA, gl.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnable( GL.GL_BLEND );
        gl.glEnable( GL.GL_LINE_SMOOTH );
        gl.glLineWidth(1);
		gl.glLightfv(gl.GL_LIGHT0, gl.GL_DIFFUSE, white4, 0);
		gl.glLightfv(gl.GL_LIGHT0, gl.GL_AMBIENT, lNormal, 0);
        gl.glEnable(gl.GL_LIGHT0);
        gl.glEnable(gl.GL_LIGHTING);
	    gl.glLightfv(gl.GL_LIGHT0, gl.GL_POSITION, lvector, 0);
	    gl.glEnable( GL.GL_COLOR_MATERIAL );
		float [] v1=new float[4];
		float [] v2=new float[4];
		// Unprojecting window point (0,0) at depth 0 and 1 gives two points on one viewing ray;
		// their difference is the view direction.
		m_GLU.gluUnProject(0, 0, 0, m_ViewMat,  0, m_ProjectionMat, 0, m_ViewPort, 0, v1, 0);
		m_GLU.gluUnProject(0, 0, 1, m_ViewMat,  0, m_ProjectionMat, 0, m_ViewPort, 0, v2, 0);
		float x=v2[0]-v1[0];
		float y=v2[1]-v1[1];
		float z=v2[2]-v1[2];
		float d=x*x+y*y+z*z;
		// Dividing by minus ten times the length turns the direction into a vector of length 0.1
		// pointing back towards the viewer, which the path renderers receive.
		d=-(float)Math.sqrt(d)*10.0f;
		Vector3f viewVector=new Vector3f(x/d, y/d, z/d);
	    
		
			gl.glEnable(GL.GL_DEPTH_TEST);

		
		// Grid and limits are drawn with depth testing; paths and tool are drawn after it is
		// turned off so they are never hidden by the grid.
		renderGrid(gl);
		renderLimits(gl);
		gl.glDisable(GL.GL_DEPTH_TEST);
		gl.glLineWidth(10.0f); // This has to be done inside the rendering callback thread
		// Surface changes are passed to the renderers here, on the drawing thread, and the flag is
		// cleared first so a change arriving during this frame is handled on the next one.
		if(m_SurfaceChanged){
			m_SurfaceChanged=false;
			if(m_ToolRenderer!=null)
				m_ToolRenderer.onOpenGlSurfaceChanged();
			m_PlannedToolPath.onOpenGlSurfaceChanged();
			m_MachinedToolPath.onOpenGlSurfaceChanged();
		}
		// Order the renderers receive: machined spindle on and off, then planned spindle on and
		// off.
		Color3f [] colors=new Color3f[4];
		colors[0]=m_State.stringAsColor3f(m_State.getParamString(MachParam.COLOR_PATH_MACHINED_SPINDLE_ON));
		colors[1]=m_State.stringAsColor3f(m_State.getParamString(MachParam.COLOR_PATH_MACHINED_SPINDLE_OFF));
		colors[2]=m_State.stringAsColor3f(m_State.getParamString(MachParam.COLOR_PATH_PLANNED_SPINDLE_ON));
		colors[3]=m_State.stringAsColor3f(m_State.getParamString(MachParam.COLOR_PATH_PLANNED_SPINDLE_OFF));
		float width=(float)m_State.getParamDouble(MachParam.PLANNED_TOOLPATH_WIDTH);
		m_PlannedToolPath.renderToolPath(true, gl, viewVector, colors, width);
		width=(float)m_State.getParamDouble(MachParam.MACHINED_TOOLPATH_WIDTH);
		// A machined width of 0 is replaced by 1; the planned width is passed as configured.
		if(width==0)
			width=1;
		m_MachinedToolPath.renderToolPath(false, gl, viewVector, colors, width);
		Color3f [] colors1={
				new Color3f(0,0,1),
				new Color3f(0,0,1),
				new Color3f(0,0,1),
		};
		if(m_DebugPath!=null)
			m_DebugPath.renderToolPath(true, gl, viewVector, colors1, 0.1f);
		
		// The tool is drawn only while the controller is connected; a plugin tool renderer, if
		// present, replaces renderTool.
		if(m_Main.m_MachController.isConnected()){
			if(m_ToolRenderer!=null)
				m_ToolRenderer.renderTool(gl, m_ToolPos);
			else
				renderTool(gl, m_ToolPos);
		}
        gl.glLineWidth(2);
        
        gl.glEnable(GL.GL_DEPTH_TEST);
        renderAxisIndicators(gl);
        long endTime=System.nanoTime();
        // Exponential moving average of frame time in seconds: each frame moves it a tenth of the
        // way toward the latest measurement.
        double diff=(double)(endTime-startTime)/1e9-m_RenderingTime;
        m_RenderingTime+=diff/10.0;
		}catch(Throwable catchall){
			catchall.printStackTrace(System.err);
		}
	}
	/**
	 * Must be called before rendering or any public method that uses the toolpath renderers, since
	 * it sets m_Main, m_State and the renderers. Plugins may supply renderers; a null from the
	 * plugin falls back to ToolPath.
	 */
	public Layout createDisplayPanel(final Main app){
		m_Main=app;
		m_State=m_Main.m_MachController.getMachState();
		m_ToolRenderer=m_Main.m_PluginMethods.onCreateToolRenderer();
		m_MachinedToolPath=m_Main.m_PluginMethods.onCreateToolpathRenderer();
		if(m_MachinedToolPath==null)
			m_MachinedToolPath=new ToolPath();
		m_PlannedToolPath=m_Main.m_PluginMethods.onCreateToolpathRenderer();
		if(m_PlannedToolPath==null)
			m_PlannedToolPath=new ToolPath();

		m_OpenGLView = UWKit.newOpenGLView();
		m_GLU = m_OpenGLView.getGLU();
		Layout rv = UWKit.newTitledLayout("Tool Path", "fill");
		if(Main.isAndroid())
			rv.add(m_OpenGLView, "push,grow,wmin 250, hmin 150");
		else
			rv.add(m_OpenGLView, "push,grow,wmin 300, hmin 300");

		Layout controlArea = UWKit.newLayout("flowy,fillx");
		rv.add(controlArea, "east,gapright 2,gapleft 4,gaptop 0,growx");

		m_OpenGLView.setRendererCallback(new OpenGLCanvas.RenderCallback() {
			@Override
			public void onSurfaceCreate(GL gl) {
				gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
			}
			@Override
			public void onSurfaceChanged(GL gl, int width, int height) {
				// Stores the sizes read by setupViewMatrixes and the viewport call and raises
				// m_SurfaceChanged so renderAll notifies the renderers.
				m_Width=width;
				m_Height=height;
				m_SurfaceHeight=m_OpenGLView.getSurfaceHeight();
				m_SurfaceWidth=m_OpenGLView.getSurfaceWidth();
				m_SurfaceChanged=true;
			}
			@Override
			public void onDrawFrame(GL gl) {
				int bits=0;
				bits|=GL.GL_DEPTH_BUFFER_BIT;
				bits|=GL.GL_COLOR_BUFFER_BIT;
				if(bits!=0)
					gl.glClear(bits);
				renderAll(gl);
				// Requesting the next repaint after every frame keeps the view redrawing so the
				// tool and blinking limits stay current.
				AnimationScheduler.scheduleRepaint(m_OpenGLView);
			}
		});
		
		controlArea.add(UWKit.newToggleButton(m_TrackMode, "Track", true, false), "growx");
		
		Button zoomIn = UWKit.newButton("+");
		controlArea.add(zoomIn, "growx");
		Button zoomOut = UWKit.newButton("-");
		controlArea.add(zoomOut, "growx");
		
		controlArea.add(UWKit.newToggleButton(m_DisplayMode, "XY", DispMode.MODE_XY, DispMode.MODE_FREEROTATE), "growx");
		controlArea.add(UWKit.newToggleButton(m_DisplayMode, "YZ", DispMode.MODE_YZ, DispMode.MODE_FREEROTATE), "growx");
		controlArea.add(UWKit.newToggleButton(m_DisplayMode, "ZX", DispMode.MODE_ZX, DispMode.MODE_FREEROTATE), "growx");

		zoomIn.addActionListener(new ActionListener(){
			@Override
			public void onAction() {
				// Dividing shrinks the ortho volume and so enlarges the picture, e.g. 1000 becomes
				// about 909.
				m_Zoom=m_Zoom/m_ZoomFactor;
				m_OpenGLView.repaint();
			}
		});
		zoomOut.addActionListener(new ActionListener(){
			@Override
			public void onAction() {
				m_Zoom=m_Zoom*m_ZoomFactor;
				m_OpenGLView.repaint();
			}
		});
		m_OpenGLView.setGestureHandler(new OpenGLCanvas.GestureHandler() {
			// Last pointer position, reset at the start of each swipe so the first move produces
			// no jump.
			int m_PrevX, m_PrevY;
			@Override
			public void onSwipe(boolean start, int x, int y, boolean down) {
				if(start){
					m_PrevX=x; m_PrevY=y;
				}
				// In free-rotate mode a pressed swipe turns the camera: 200 pixels across change
				// rotation by one radian and 100 pixels down change tilt by one radian.
				if(down && (DispMode)(m_DisplayMode.getValue())==DispMode.MODE_FREEROTATE){
					// Rotate around translation center
					float a=0;
					float b=0;
					a=(float)x-(float)m_PrevX;
					b=(float)y-(float)m_PrevY;
					m_Rotation-=a/200.0;
					m_Tilt-=b/100.0;
					// Tilt is clamped to plus or minus 89.9 degrees so the eye offset never lines
					// up with the up vector, which would leave lookAt without a defined side
					// direction.
					if(m_Tilt>(float)Math.toRadians(89.9))
						m_Tilt=(float)Math.toRadians(89.9);
					if(m_Tilt<(float)Math.toRadians(-89.9))
						m_Tilt=(float)Math.toRadians(-89.9);
				} else {
					// Translate
					float [] v1=new float[4];
					float [] v2=new float[4];
					// Window y grows downward while GL y grows upward, hence m_ViewPort[3]-1-y.
					// Both points use the same depth, so their difference is a pure pan in the
					// view plane.
					m_GLU.gluUnProject(m_PrevX, m_ViewPort[3]-1-m_PrevY, -0.5f, m_ViewMat,  0, m_ProjectionMat, 0, m_ViewPort, 0, v1, 0);
					Vector3f center1=new Vector3f(v1);
					m_GLU.gluUnProject(x, m_ViewPort[3]-1-y, -0.5f, m_ViewMat,  0, m_ProjectionMat, 0, m_ViewPort, 0, v2, 0);
					Vector3f center2=new Vector3f(v2);
					center1.sub(center2);
					// Moving look-at and eye by the same vector pans the scene with the pointer
					// and leaves the view direction unchanged.
					m_LookAt.add(center1);
					m_LookFrom.add(center1);
				}
				m_PrevX=x; m_PrevY=y;
				m_OpenGLView.repaint();
			}
			@Override
			public void onPinch(int w) {
				float sensitivity=0.1f;
				// A positive pinch value enlarges m_Zoom (shows more), a negative one reduces it,
				// and zero changes nothing.
				if(w>0)
					m_Zoom=m_Zoom*m_ZoomFactor;
				if(w<0)
					m_Zoom=m_Zoom/m_ZoomFactor;
				m_OpenGLView.repaint();
			}});
		
		return rv;
	}
	/**
	 * Synchronized on this panel, as are the two methods it calls.
	 */
	public synchronized void clearAllToolpaths(){
		clearPlannedPath();
		clearMachinedPath();
	}
	public synchronized void clearPlannedPath(){
		m_PlannedToolPath.resetToolPath();
	}
	public synchronized void clearMachinedPath(){
		// Clearing the machined path also clears the debug path when one exists.
		m_MachinedToolPath.resetToolPath();
		if(m_DebugPath!=null)
			m_DebugPath.resetToolPath();
	}
	private boolean withInLimits(double[] d) {
		return false;
	}
	/**
	 * View modes: three fixed plane views and the mouse-driven free rotation.
	 */
	enum DispMode{
		MODE_XY, MODE_YZ, MODE_ZX, MODE_FREEROTATE}
}
