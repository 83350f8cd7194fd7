/*
 * Simulates a G-code program on a virtual stock in a background thread and shows the cut surface
 * in an OpenGL window. simulate starts the thread, and runInBackground parses the program, during
 * which preprocess handles "%!SIMU" lines and creates the stock from a STOCK line. The parsed
 * codes then pass through radius compensation and a quintic tool path planner. The planner feeds
 * the MovePipeline, which buffers grid positions in m_Moves, and processMoves cuts that batch into
 * the stock and redraws it. A STOCK line must come before the first move, since m_Stock and m_Tool
 * are created only there.
 */
package allalio;

import obladex.gcode.FilePos;
import obladex.gcode.FileReader;
import obladex.gcode.Interpreter;
import obladex.gcode.MachParam;
import obladex.gcode.MachState;
import obladex.gcode.Machcode;
import obladex.gcode.Parser;
import obladex.gcode.Preprocessor;
import obladex.gcode.RadiusCompensator;
import obladex.planner.MovePipeline;
import obladex.planner.QuinticToolPathPlanner;
import obladex.planner.ToolPathPlannerInterface;

public class MachSimulator implements Preprocessor
   {
 
    private OpenGLWindow m_OpenGLWindow;
    private MachState m_State;

    private VirtualStock m_Stock;
    private VirtualTool m_Tool;
    /**
     * -1 makes the first queued point set up a tool, unless CURRENT_TOOL is itself -1.
     */
    private int m_ToolNo=-1;
    private long m_t0;
    private int m_MoveIndex;
    /**
     * Flat buffer of x, y, z grid coordinates, three ints per point, so m_MoveIndex/3 is the point
     * count; 0x600000 ints hold 2,097,152 points.
     */
    private int[] m_Moves=new int[ 0x600000 ];
    /**
     * Grid cell size in program units; every position and diameter is divided by it, and a STOCK
     * line replaces the default.
     */
    private double m_Reso=0.1;
    private double m_SizeX,m_SizeY,m_SizeZ,m_OriginX,m_OriginY,m_OriginZ;

    private MachSimulator()
    {
    }

    
   
    /**
     * Cuts every buffered point as one batch, resets the buffer and then opens the window on the
     * first call or sends the new height map later; filepos is null when called for a tool change,
     * a full buffer or a flush.
     */
    private void processMoves( FilePos filepos )
    {
        if (m_MoveIndex==0) return;
        m_t0=System.nanoTime();
        m_Stock.queueCut( m_Moves, 0, 3, m_MoveIndex/3 );
        m_Stock.finalizeCut();
        long t1=System.nanoTime();       
        long kv= ( (long) (m_MoveIndex/3) ) * m_Tool.getSize() * m_Tool.getSize();
        long deltat=t1-m_t0;
        m_MoveIndex=0;          
        if (m_OpenGLWindow==null)
            {
              m_OpenGLWindow=AuxStuff.showHeightmapAs3D( m_Stock.getHeightMap(), m_Stock.getSizeX(), m_Stock.getSizeY() );   
              m_OpenGLWindow.run();
             }else{
              m_OpenGLWindow.updateHeightMap( GLShape.createHeightMap(m_Stock.getSizeX(), m_Stock.getSizeY(), 1.0f, 1.0f, m_Stock.getHeightMap()), filepos ); 
             } 
    }
        
    private void runInBackground( String text, FileReader.FileAccessor accessor, MachState state )
        {
         try 
         {
          m_State=state;
          Interpreter interpreter=new Interpreter(); 
          Machcode Root;   
          Parser parser=new Parser(interpreter);
          // preprocess runs during parsing, so STOCK lines build the stock before any move is
          // planned.
          Root=parser.parseFile(state, accessor, text, (txt)->{ return preprocess(txt); } );

          double cutterrad;
          // A miter join limit of 150 percent gives 1.5, and 0.0 when miter join is off; the small
          // arc limit is scaled the same way.
          cutterrad=state.getParamDouble(MachParam.RADIUS_COMPENSATION_MITER_JOIN_LIMIT_PERCENTAGE)/100.0;
          if (!state.getParamBoolean( MachParam.RADIUS_COMPENSATION_MITER_JOIN)) cutterrad=0.0;
          RadiusCompensator.process( Root, cutterrad, state.getParamDouble(MachParam.RADIUS_COMPENSATION_SMALL_ARC_LIMIT_PERCENTAGE)/100.0 );            
          MovePipeline target=new MovePipeline() {
             Object m_CurrentTag=null;
             @Override public void queueMove(Object tag, double[] vec) throws InterruptedException
               {             
               int toolno=m_State.getParamInt(MachParam.CURRENT_TOOL);
               // Tags are compared by identity, so points buffered for the previous code are cut
               // when the first point of a new code arrives, reported with the new code's file
               // position.
               if (tag!=m_CurrentTag)
                  {                  
                  m_CurrentTag=tag;
                  Machcode machcode=(Machcode) tag;
                  processMoves( machcode.m_FilePos );
                  }
               if (m_ToolNo!=toolno)
                {
                 // Points already buffered are cut with the old tool before it is replaced.
                 processMoves( null );  
                 m_ToolNo=toolno;
                 // Diameter in cells, truncated: at a cell size of 0.5, a diameter of 6 gives 12.
                 int tdiamiteri=(int)(m_State.getParamDouble(MachParam.TOOL_CONFIG_DIAMETER_OFFSET, m_ToolNo-1)/m_Reso);
                 m_Tool=new VirtualTool(tdiamiteri);
                 m_Stock.setTool( m_Tool );
                 System.out.println("TOOL CHANGE "+toolno);
                 return;
                } 
              // Cuts the batch first when fewer than four ints are free, so the three writes below
              // stay in bounds.
              if (m_MoveIndex+3>=m_Moves.length) processMoves( null );
              // rounded to the nearest cell: Z-3 at 0.1 is -29.999... and must cut 30 cells deep
              m_Moves[ m_MoveIndex++ ]= (int) Math.round(vec[0]/m_Reso);
              m_Moves[ m_MoveIndex++ ]= (int) Math.round(vec[1]/m_Reso);
              m_Moves[ m_MoveIndex++ ]= (int) Math.round(vec[2]/m_Reso); 
             }
             @Override public void flush() throws InterruptedException
              {
               processMoves( null );  
              } 
           };

              ToolPathPlannerInterface tppi;
            // Six axes, matching the six velocity scalers set below.
            tppi=new QuinticToolPathPlanner ("SIMULATION", 6, target, null );
            
            tppi.setParameters(state.getParamDouble( MachParam.ARC_TOLERANCE), state.getParamDouble(MachParam.CYCLE_TIME), state.getParamDouble(MachParam.MAX_VELOCITY), state.getParamDouble(MachParam.MAX_ACCELERATION), state.getParamDouble(MachParam.MAX_JERK));
            double[] scalers=new double[6];
            for (int i=0;i<6;i++) scalers[i]=state.getParamDouble( MachParam.MOTOR_VELOCITY_SCALER, i );
            tppi.setScalers(scalers);
            
            tppi.startPlanner( true, state.getAxisPos() );

            Machcode code=Root;

            while (code!=null)
            {
             try 
             {
              switch (code.m_Type) {
                  case SET_PARAMETER:
                      // queueMove reads CURRENT_TOOL from this same state, so moves planned so far
                      // are drained before a parameter changes.
                      tppi.flush();
                      Machcode.SetParameter setParameter=(Machcode.SetParameter) code;
                      state.setParam( setParameter.m_Parameter, setParameter.m_Value );          
                      break;

                  case MOVE_LINEAR:
                  case MOVE_ARC_CCW:
                  case MOVE_ARC_CW:                      
                  double velocity= code.getVelocity();
                  // A code with no feed rate runs at MAX_VELOCITY.
                  if (velocity==0.0) velocity= state.getParamDouble(MachParam.MAX_VELOCITY);                  
                  tppi.queueSegment( velocity, code);
                  break;
                  case STOP:
                  // Leaving through continue skips reading m_Next from the null code.
                  code=null;
                  continue;
              default:
                  tppi.flush();
                 }
              }  catch (Exception e)
                  {
                  // A failing code is printed and the walk goes on with the next one.
                  e.printStackTrace();
                 }
                code=code.m_Next;
             }

            tppi.flush();
            // The flush above has already shown the stock unless no move was cut.
            if (m_OpenGLWindow==null)
               {
                m_OpenGLWindow=AuxStuff.showHeightmapAs3D( m_Stock.getHeightMap(), m_Stock.getSizeX(), m_Stock.getSizeY() );   
                m_OpenGLWindow.run();
               }
         } catch (Parser.ParseException e) {
             e.printStackTrace();
          } catch (Exception e) {
             e.printStackTrace();
          }    
        }
     
     
     private static double parseNum( String text )
       {
        return Double.parseDouble(text);
       }
     
     /**
      * Lines without the "%!SIMU " prefix pass through unchanged, while any prefixed line, known
      * key or not, becomes empty. For "%!SIMU STOCK 0.5 100 50 20" the grid is 200 by 100 by 40
      * cells with origin (0, 0, 40), as origin Z defaults to the height. Each origin value is read
      * only if the one before it was given. A missing word or bad number is printed and the line
      * is returned unchanged.
      */
     @Override public String preprocess(String txt)
        {
         try
         {         
          if (!txt.startsWith("%!SIMU ")) return txt;
          String[] words=txt.split(" ");
          String key=words[1];
          int p=2;
          int l=words.length;
          if ("STOCK".equals(key))
             {             
             m_Reso=parseNum( words[p++] );
             m_SizeX=parseNum( words[p++] );
             m_SizeY=parseNum( words[p++] );
             m_SizeZ=parseNum( words[p++] );
             m_OriginX=0.0f;
             m_OriginY=0.0f;
             m_OriginZ=m_SizeZ;
             if (p<l)
             {
              m_OriginX=parseNum( words[p++] );
              if (p<l)  
                 {
                  m_OriginY=parseNum( words[p++] );
                  if (p<l) 
                    m_OriginZ=parseNum( words[p++] );   
                 }
             }
             System.out.printf("STOCK SIZE %f %f %f \n", m_SizeX, m_SizeY, m_SizeZ );
             m_Stock=new VirtualStock( 0 );
             m_Stock.createSquereStock((int)(m_OriginX/m_Reso), (int)(m_OriginY/m_Reso), (int)(m_OriginZ/m_Reso), (int)(m_SizeX/m_Reso), (int)(m_SizeY/m_Reso), (int)(m_SizeZ/m_Reso) );
             // Tool of 10 cells, used until queueMove sets up the current tool.
             m_Tool=new VirtualTool( 10 ); 
             m_Stock.setTool( m_Tool );
             }        
            return "";
           } catch (Exception e) {
               e.printStackTrace();
               return txt;
           }
        
        }

    /**
     * Each call makes a new simulator on its own thread and returns at once, while SET_PARAMETER
     * codes write into the caller's state object.
     */
    static public void simulate(String text, FileReader.FileAccessor accessor, MachState state)
      {       
       Thread thread=new Thread( ()->{ new MachSimulator().runInBackground(text, accessor, state); } );
       thread.start();
      }
     
   }
