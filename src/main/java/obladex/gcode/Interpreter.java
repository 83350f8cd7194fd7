/*
 * Turns G-code, one line at a time, into a linked chain of Machcode records while keeping a
 * MachState's parameters and local position current. The Parser passes each word to processWord. G
 * and M numbers go into two lists as tenths, and every other letter goes into a map. endLine then
 * runs the extension hooks and a fixed sequence of handlers, each of which removes the codes and
 * words it consumes; anything still left afterwards is reported as unrecognized. Parameter changes
 * are both appended as SetParameter records and applied to the MachState at once, so later
 * handlers on the same line read the new values. initInterpreter and reset must come before the
 * first line, because errors are built by the parser and reset supplies the state and the start
 * node.
 */
package obladex.gcode;

import com.obladex.gcode.GCodeCompiler;
import com.obladex.gcode.GCodeCompilerExtension;

import obladex.planner.VecMath;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * This interpreter interprets G-code modal groups. The sequence of calls
 * is as follows:
 * <pre>
 * initInterpreter(parser)
 * reset(machstate)
 * repeat for each line:
 * 		startLine(filepos)
 * 		repeat for each word [processWord(letter, value)]
 *      endLine()
 * </pre>
 */
public class Interpreter implements GCodeCompiler {

    /**
     * Dialect switches. Mach3 and Fanuc select the word letters for G68, and Mach3, Mach4 and
     * Fanuc select how M98 reads its repeat count. Fadal makes M17 a subroutine return. With these
     * defaults, G68 reads X/Y and M98 uses the Fanuc packing of count and program number in P.
     */
    boolean Mach3 = false, Mach4 = false, Fanuc = true, Fadal = true;

    /** axis index  for X,Y,Z,A,B C */

    public static final int AXIS_X = 0;
    public static final int AXIS_Y = 1;
    public static final int AXIS_Z = 2;
    public static final int AXIS_A = 3;
    public static final int AXIS_B = 4;
    public static final int AXIS_C = 5;

    /**
     * Gates all trace output. trace() checks it again, so callers that test it first only save
     * building the message string.
     */
    boolean m_Trace = false;

    /**
     * Used as an inclusive upper bound by the T, D and H range checks, so tool numbers 0..255 are
     * accepted.
     */
    public static final int NUMBER_OF_TOOLS = 255;
    /**
     * G10 L2/L20 accept part numbers 1..255, while a G59 P-word is accepted only for 1..254,
     * because it rejects p >= NUMBER_OF_PARTS.
     */
    public static final int NUMBER_OF_PARTS = 255;
    /**
     * Sizes m_AxisWords and m_Center and bounds every loop over m_AxisLetter, so it must match the
     * length of that array.
     */
    public static final int NUMBER_OF_AXIS = 6;

    /**
     * Ordered like the AXIS_ constants, so m_AxisLetter[i] is the word letter that programs axis
     * i; the handlers loop over it to read X..C.
     */
    private static final Character m_AxisLetter[] = { 'X', 'Y', 'Z', 'A', 'B', 'C' };
    private Parser  m_Parser;                   // parser we read from
    /**
     * Indexed directly by character code. Entries of -1 mark letters that are not X/Y/Z or I/J/K.
     */
    private int[]   m_IndexFromAxis;            // maps axis letters XYZ and IJK to an axis index

    /**
     * Holds at most one value per letter for the current line, because processWord rejects a
     * repeated letter. Handlers take values out with getWordValue, and whatever remains at the end
     * of endLine is an error.
     */
    private HashMap<Character,Double> m_WordValues;
                                                // holds pushed word values
    private LinkedList<Integer> m_Gcodes;       // holds pushed gcodes
                                                // holds pushed mcodes
    private LinkedList<Integer> m_Mcodes;

    /**
     * Head of the record chain. It is null only between its clearing in reset and the start node
     * that reset appends right after, so the start node is always the head.
     */
    private Machcode m_CCodes;                  // list of CCodes produced
    /**
     * Set by startLine and attached to every record created while the line is handled.
     */
    private FilePos   m_FilePos;                // current position in the file we're compiling

    /**
     * Last programmed value of each axis, after unit and scale factors. It is kept across lines so
     * that incremental words add to it and omitted words keep it. In polar mode the two in-plane
     * entries hold radius and angle rather than coordinates.
     */
    private double[] m_AxisWords;               // postion given by G-codes of XYZABC
    /**
     * Set only by handlePerformMotion when a motion G-code appears on the line. Canned cycles use
     * it to check their words and to record the initial level only on the line that starts the
     * cycle.
     */
    private boolean m_ExplicitMovement;		// true if the motion mode was given explicitly on this line

    /**
     * Modal between lines. reset does not touch it, and it is changed only by G98/G99 in
     * handleRetractionMode.
     */
    private boolean m_G98 = true;               // true: canned cycles retract to the initial level, false: to the R plane
    
    /**
     * May be null, in which case endLine runs no hooks.
     */
    private List<GCodeCompilerExtension>  m_Extensions; 

	// arc center

    private double m_Center[];
	/**
	 * reset sets this to 1, so the start node always gets id 1 and later records count up in the
	 * order they are appended.
	 */
	private int m_NextMachCodeID;				// unique id for next CCode
    /**
     * Receives every parameter change at once and holds the local, previous and offset positions
     * that the motion handlers read and write.
     */
    private MachState  m_State;                  // machine state object we are contributing to

    /**
     * Marks which parameters below 5000 have been given a double value since reset. Only the
     * double overload of setParameter marks them, and getDouble refuses unmarked ones.
     */
    private boolean[]  m_ParamIsSet = new boolean[5000];


    /**
     * Builds empty per-line buffers and the letter-to-axis table, with X/I mapped to 0, Y/J to 1
     * and Z/K to 2. The interpreter still needs initInterpreter and reset before the first line.
     */
    public Interpreter() {

       	m_WordValues = new HashMap<Character,Double>();
       	m_Gcodes = new LinkedList<Integer>();
       	m_Mcodes = new LinkedList<Integer>();
       	m_Center = new double[NUMBER_OF_AXIS];
       	m_AxisWords = new double[NUMBER_OF_AXIS];
       	// 'Z' + 1 entries, so any uppercase letter can index the table without an offset.
       	m_IndexFromAxis = new int[(int)'Z' + 1];
		
       	// Every letter starts as "not an axis" before the six axis letters are filled in below.
       	for(int i= 0; i < m_IndexFromAxis.length; i++)
            m_IndexFromAxis[i] = -1;

        m_IndexFromAxis['X'] = AXIS_X;
        m_IndexFromAxis['Y'] = AXIS_Y;
        m_IndexFromAxis['Z'] = AXIS_Z;

        m_IndexFromAxis['I'] = AXIS_X;
        m_IndexFromAxis['J'] = AXIS_Y;
        m_IndexFromAxis['K'] = AXIS_Z;
    }


    /** set list of G-code compier extensions */
    public void setExtensions(List<GCodeCompilerExtension> extensions) {
        // The list is stored as given and iterated on every endLine, so later changes to it take
        // effect on the next line.
        m_Extensions = extensions;
    }



    /**
     * i must be 0..5; any other index throws ArrayIndexOutOfBoundsException.
     */
    public static String getAxisLetter(int i) {
        return m_AxisLetter[i].toString();
    }


    /*************************************************************************
     ** Interpreter interface
     *************************************************************************/


    /****
     * Code that operates on parameters
     ****/

    /** set parameter to a certain integer value */
    public void setParameter(int p, int value) {
        // Appends a SetParameter record and writes the value to the state right away. Handlers
        // later on the same line therefore see it, and the runtime sees the change at this point
        // in the record chain. Unlike the double overload, this one does not mark the parameter as
        // set for getDouble.
        if (m_Trace)
            trace("set parameter " + p + " to " + value);
        addMachCode(new Machcode.SetParameter(m_FilePos,p,Integer.valueOf(value)));
        m_State.setParam(p,Integer.valueOf(value));     // set param immediately
    }

    /** set parameter to a certain boolean value */
    public void setParameter(int p, boolean value) {
        // Same as the integer overload: a record plus an immediate state update, without marking
        // the parameter for getDouble.
        if (m_Trace)
            trace("set parameter " + p + " to " + value);
        addMachCode(new Machcode.SetParameter(m_FilePos,p,Boolean.valueOf(value)));
        m_State.setParam(p,Boolean.valueOf(value));     // set param immediately
    }

    /** set parameter to a certain double value */
    public void setParameter(int p, double value) {
        // The only overload that marks m_ParamIsSet. This makes the parameter readable through
        // getDouble, and endLine's parameter assignments go through it.
        if (m_Trace)
            trace("set parameter " + p + " to " + value);
        addMachCode(new Machcode.SetParameter(m_FilePos,p,Double.valueOf(value)));
        m_State.setParam(p,Double.valueOf(value));     // set param immediately
        // The bound keeps numbers of 5000 and above from indexing past the array; such parameters
        // are never marked and never checked.
        if (p < m_ParamIsSet.length)
            m_ParamIsSet[p] = true;
     }


    /** get value of parameter interpreted as a double */
    public double getDouble(int p) {
        // Throws only for a parameter below 5000 that has not been marked since reset; reset
        // pre-marks parameter 0 and 2000..2005. The boolean and integer getters below read the
        // state without this check.
        if (p < m_ParamIsSet.length && !m_ParamIsSet[p])
            throw newParseException("Parameter " + p + " value has not been set");
        return m_State.getParamDouble(p);
    }

    /** get value of parameter interpreted as a boolean */
    public boolean getBoolean(int p) {
        return m_State.getParamBoolean(p);
    }

    /** get value of parameter interpreted as an int */
    public int getInteger(int p) {
        return m_State.getParamInt(p);
    }


    /** throw exception id value is not integer */
    public int expectInteger(double a) {
        // Rounds to the nearest integer and accepts it only if the input is within
        // VecMath.ZERO_TOLERANCE of it and the result fits in an int. For example, 3.0 gives 3,
        // but 2.5 rounds to 2.0, is off by 0.5 and is rejected.
        double b = Math.rint(a);
        if (Math.abs(b -a) > VecMath.ZERO_TOLERANCE || b < Integer.MIN_VALUE || b > Integer.MAX_VALUE)
            throw newParseException("Expected integer value but got " + a);
        return (int)b;
    }



    /****
     * Code that processes compiled segments
     ****/


    /** add an machine code to the list */
    private void addMachCode(Machcode c) {

        // set compiled sequence number
        c.validate();
        // validate runs before the id is taken. Ids rise by one per record in append order,
        // starting from the value reset set.
        c.m_MachCodeID = m_NextMachCodeID++;
        // The first record becomes the head; every later one is handed to the head's append.
        if (m_CCodes == null)
            m_CCodes = c;
        else
            m_CCodes.append(c);
    }



    // set the value for a given word
    // return old value to allow checking for duplicates
    public Double pushWordValue(char w, double v) {
        // HashMap.put returns the previous value or null. handleCannedDrilling uses this method to
        // put the hole coordinates back for each repetition.
        return m_WordValues.put(w,v);
    }


    /** get value for a given word or return null if not defined */
    @Override
    public Double getWordValue(char w) {
        // Consumes the word. A handler that reads a word through this method takes it out of the
        // end-of-line check for extra words.
        return m_WordValues.remove(w);
    }

    /** peek value for a given word or return null if not defined */
    @Override
    public Double peekWordValue(char w) {
        // Leaves the word in place, so another handler can still consume it and the extra-words
        // check still sees it if nobody does.
        return m_WordValues.get(w);
    }


	/**
	 * Remove g-code from list if present
	 * @param g number of the g-code, e.g. 92.1
	 */
	@Override
    public boolean getGCode(double g) {
        // Codes are kept as tenths, so G92.1 is looked up as 921 and G54 as 540. processGcode
        // prevents duplicates, so at most one entry matches and is removed.
        int indexOf = m_Gcodes.indexOf((int) (g * 10));
        if (indexOf >= 0) { m_Gcodes.remove(indexOf); return true;} else return false;
	}


    private boolean getGCodeObsolete(int tt, int dd) {
        int indexOf = m_Gcodes.indexOf(tt * 10 + dd);
        if (indexOf >= 0) { m_Gcodes.remove(indexOf); return true;} else return false;
    }


    /** remove m-code from list if present */
    @Override
    public boolean getMCode(double m) {

        // Same tenths encoding as getGCode, so M98 is looked up as 980. Removing the entry is what
        // marks the M-code as recognized.
        int indexOf = m_Mcodes.indexOf((int) (m * 10));
        if (indexOf >= 0) { m_Mcodes.remove(indexOf); return true;} else return false;

    }

    /*************************************************************************
     ** Internal utility functions
     *************************************************************************/


    /** get axis index for X/Y/Z or I/J/K, throw exception for any other letter */
    public int indexFromAxis(char axis) {
        // The range test runs before indexing, so characters outside A..Z throw the parse
        // exception rather than an array error. Only X/Y/Z and I/J/K return an index.
        int r;
        if (axis >= 'A' && axis <= 'Z' && (r = m_IndexFromAxis[axis]) >= 0)
            return r;
        else
            throw newParseException("BUG - bad axis word: " + axis);

    }


    /** count number of true input args */
    private int count(Boolean... bb) {
        // Used to enforce that at most one code of a mutually exclusive group appears. Primitive
        // booleans are boxed, and this overload is chosen over Object... because it is more
        // specific.
        int n = 0;
        for (int i = 0; i < bb.length; ++i)
            if (bb[i])
                ++n;
        return n;
    }

    private int count(Object... input) {
        int n = 0;
        for (int i = 0; i < input.length; ++i)
            if (input[i] != null)
                ++n;
        return n;
    }


    /** get integer word value, blow-up if it is not an int otherwise return null or word value */
    private Integer getIntegerWordValue(Character word) {
        // Consumes the word. It returns null when the word is absent and throws through
        // expectInteger when the value is not integral, so L2.5 fails while L2 gives 2.
        Double vv = getWordValue(word);
        if (vv == null)
            return null;
        return expectInteger(vv);
    }


    private void trace(String msg) {
        if (m_Trace)
            System.out.println("Trace: " + msg);
    }


    @Override
    public void warning(String msg) {
        // Prints and returns; compilation continues.
        System.out.println("Warning: " + msg);
    }

    
    public void notSupported(String msg) {
        // Prints and returns; the code it reports has already been consumed, so it is not flagged
        // as unrecognized.
        System.out.println("Not supported: "  + msg);
    }

    
    /*************************************************************************
     ** Internal functions for setup and time-stamping errors
     *************************************************************************/


    /** reset the interpreter to start compiling into the given machine state */

    void reset(MachState state) {
        // Binds the state that every later line reads and writes. reset must run before startLine,
        // because the handlers dereference m_State.
        m_State = state;
        // Clears all set-marks, then treats parameter 0 and 2000..2005 as set from the start so
        // getDouble can read them without an earlier assignment.
        for(int i = 0; i < m_ParamIsSet.length; ++i)
            m_ParamIsSet[i] = false; 
        m_ParamIsSet[0] = true;
        for(int i = 2000; i < 2006; ++i)
            m_ParamIsSet[i] = true;

        // The axis words start from the state's current local position. The first incremental word
        // then adds to where the machine is, and omitted words keep that position.
        double[] p = m_State.getLocalPos();

        // set axis words to the current local position in millimeters
        for(int i = 0; i < NUMBER_OF_AXIS; ++i)
            m_AxisWords[i] = p[i];
        // start with empty set of compiled segments
        m_NextMachCodeID = 1;
        // Clearing the head makes the start node appended below the first record of the new chain.
        m_CCodes = null;
        // we start in motion mode 0 (G0)
        m_State.setParam(MachParam.MOTION_MODE,Integer.valueOf(MachParam.G0_RapidPositioning));
        
        // every compiled set of records must start with a start-node
        addMachCode(new Machcode.MachCodeStartNode(getAxisPos()));
    }


    /**
     * Must be called before any line is processed, because newParseException and the subroutine
     * and comment calls all use this parser.
     */
    public void initInterpreter(Parser parser) {
        m_Parser = parser;
    }

    
	/** create exceptionw/ file position */
	private Parser.ParseException newParseException(String m) {
		// The parser builds the exception, so the message carries the parser's current file
		// position.
		return m_Parser.newParseException(m);
	}


	/*************************************************************************
	 ** Code that processes G- and M- codes and parameter settings
	 *************************************************************************/
	private String format(double g) {
		// Drops a trailing ".0" so whole codes print as "54" while fractional ones keep their
		// decimal, as in "92.1".
		String gs = Double.toString(g);
		if (gs.endsWith(".0"))
			gs = gs.substring(0, gs.length()-2);
		return gs;
	}

	/* ============== Processing G/M Codes ============== */

	private void processGcode(double g) {
		// Scales to tenths and rounds. For G92.1, gf is about 921 and gi is 921. For G1.25, gf is
		// 12.5 and gi is 13; the 0.5 difference exceeds 0.001, so the code is rejected.
		double gf = g*10;
		int gi = (int) Math.round(gf);
		if (Math.abs(gf - gi) > 0.001)
	    	throw newParseException("Bad G-code number '" + format(g) + "'");
		// The same G number twice on one line is an error; different numbers may share a line and
		// are sorted out by the handlers.
		if (m_Gcodes.contains(gi))
	    	throw newParseException("G-code '" + format(g) + "' used twice on the same line");
		m_Gcodes.add(gi);
	}


	/**
	 * Same tenths encoding and checks as processGcode, applied to M numbers.
	 */
	private void processMcode(double m) {
		double mf = m*10;
		int mi = (int) Math.round(mf);
		if (Math.abs(mf - mi) > 0.001)
	    	throw newParseException("Bad M-code number '" + format(m) + "'");
		if (m_Mcodes.contains(mi))
	    	throw newParseException("M-code '" + format(m) + "' used twice on the same line");
        m_Mcodes.add(mi);
    }


    /****
     * Code that reads input (Gcodes/M-Codes)
     ****/


    /** push a W-word onto the stack */
    void processWord(Character w, double v) {
        // G and M may appear several times per line with different numbers; any other letter may
        // appear only once, and a repeat throws.
        switch (w) {
        case 'G': processGcode(v);
            break;
        case 'M': processMcode(v);
            break;
        default:
            if (m_WordValues.containsKey(w))
                throw newParseException("Word '" + w   + "' used twice on the same line");
            pushWordValue(w,v);
            break;
        }
    }


    /** called before a line is processed; clears the words of the previous line */
    void startLine(FilePos filePos) {
        // Clears only per-line data. m_AxisWords, m_G98 and the state carry over to the next line.
        m_ExplicitMovement = false;
        m_WordValues.clear();
        m_Gcodes.clear();
        m_Mcodes.clear();
        m_FilePos = filePos;
    }


    /****
     * Code that implements G-codes
     ****/

    /* ============== Set Feedrate Mode ============== */

    private void handleSetFeedRateMode() {
        // All three codes are consumed first so the exclusivity check sees them together. Only G94
        // changes the mode; G93 and G95 are refused.
        boolean g93 = getGCode(93.0);
        boolean g94 = getGCode(94.0);
        boolean g95 = getGCode(95.0);
        if (count(g93, g94, g95) > 1)
            throw newParseException("More than one of G93,G94 or G95 on the same line");
        if (g93)
            throw newParseException("G93 code (inverse time mode) not supported");
        if (g95)
            throw newParseException("G95 code (rev per minute mode) not supported");
        if (g94)
            setParameter(MachParam.FEED_RATE_MODE,MachParam.G94_FeedPerMinute);
    }


    /**
     * The F value is stored as given; handlePerformMotion later multiplies it by UNIT_SIZE and
     * divides by 60 for each move.
     */
    private void handleSetFeedRate() {
        Double f = getWordValue('F');
        if (f != null) {
            if (f <= 0.0)
                throw newParseException("F-word (Feed Rate) must be positive");
             setParameter(MachParam.FEED_RATE,f.doubleValue());
        }
    }



    /* ============== Set Spindle Speed ============== */

    private void handleSetSpindleSpeed() {
        // Zero is allowed, so S0 sets a speed of zero.
        Double s = getWordValue('S');
        if (s != null) {
            if (s < 0.0)
                throw newParseException("S-word must be postive or zero");
             setParameter(MachParam.SPINDLE_SPEED,s.doubleValue());
        }
    }



    /* ============== Select Tool ============== */

    private void handleSelectTool() {
        // Consumed and checked as an integer. T0..T255 are accepted and stored as the current
        // tool, which G41/G42 use when no D or P is given.
        Integer t = getIntegerWordValue('T');
        if (t != null) {
            if (t < 0 || t > NUMBER_OF_TOOLS)
                throw newParseException("T-word (tool number) " + t + " out of range 0.." + (NUMBER_OF_TOOLS-1));
            setParameter(MachParam.CURRENT_TOOL,t.intValue());
        }
    }


    /* ============== Change Tool ============== */

    private void handleChangeTool() {
        // Consuming M6 keeps it out of the unrecognized-code error; the only effect is the printed
        // notice.
        if (getMCode(6.0)) {
            if (m_Trace)
                trace("Tool change: ");
            notSupported("M6-code (tool change)");
        }
    }



    /* ============== Spindle Start/Stop ============== */

    private void handleSpindleStartStop() {
        // M3 and M4 set the direction before switching on. M5 only switches off and leaves the
        // last direction stored.
        boolean m3 = getMCode(3.0);
        boolean m4 = getMCode(4.0);
        boolean m5 = getMCode(5.0);
        if (count(m3, m4, m5) > 1)
            throw newParseException("More than one of M3,M4 or M5 on the same line");
        if (m3) {
            setParameter(MachParam.SPINDLE_DIRECTION, MachParam.M3_SpindleClockwise);
            setParameter(MachParam.SPINDLE_ON, true);
        }
        if (m4) {
            setParameter(MachParam.SPINDLE_DIRECTION, MachParam.M4_SpindleCounterClockwise);
            setParameter(MachParam.SPINDLE_ON, true);
        }
        if (m5)
            setParameter(MachParam.SPINDLE_ON, false);
    }



    /* ============== Coolant On/off ============== */

    private void handleCoolantOnOff() {
        // M7 and M8 set the coolant type before switching on. M9 only switches off and keeps the
        // type.
        boolean m7 = getMCode(7.0);
        boolean m8 = getMCode(8.0);
        boolean m9 = getMCode(9.0);
        if (count(m7, m8, m9) > 1)
            throw newParseException("More than one of M7,M8 or M9 on the same line");
        if (m7) {
            setParameter(MachParam.COOLANT_TYPE, MachParam.M7_MistCooling);
            setParameter(MachParam.COOLANT_ON, true);
        }
        if (m8) {
            setParameter(MachParam.COOLANT_TYPE, MachParam.M8_FloodCooling);
            setParameter(MachParam.COOLANT_ON, true);
        }
        if (m9)
            setParameter(MachParam.COOLANT_ON, false);
    }



    /* ============== Set Overrides ============== */

    private void handleSetOverride() {
        // M48 and M49 switch both the feed and spindle override flags together.
        boolean m48 = getMCode(48.0);
        boolean m49 = getMCode(49.0);
        if (m48 && m49)
            throw newParseException("Both M48 and M49 on the same line");
        if (m48) {
            setParameter(MachParam.FEED_OVERRIDE_ON,true);
            setParameter(MachParam.SPINDLE_OVERRIDE_ON,true);
        }
        if (m49) {
            setParameter(MachParam.FEED_OVERRIDE_ON,false);
            setParameter(MachParam.SPINDLE_OVERRIDE_ON,false);
        }
    }



    /* ============== Dwell ============== */

    private double getWordPAsDwellTime() {
        // Consumes P. When P_WORD_IN_MSEC is true the value is divided by 1000, so P500 gives 0.5;
        // otherwise it is returned unchanged.
        Double dd = getWordValue('P');
        if (dd == null)
            throw newParseException("P-word (dwell) required");
        if (dd < 0.0)
            throw newParseException("P-word (dwell) " +  dd  + " cannot be negative");
        if (getBoolean(MachParam.P_WORD_IN_MSEC))
            dd /= 1000.0;
        return dd;
    }
    
    
    /**
     * Appends a Dwell record at this line's position. P is required only when G4 is present.
     */
    private void handleDwell() {
        if (getGCode(4.0)) {
            Double dwell = getWordPAsDwellTime();
            addMachCode(new Machcode.Dwell(m_FilePos,dwell.doubleValue()));
            if (m_Trace)
                trace("G4 (dwell) P=" + dwell);
        }
    }

    
    /* ============== Polar mode ============== */

    
    private void handlePolarMode() {
        // G16 records the current local X and Y as the polar origin, which getXYZABC adds to every
        // converted point until G15 clears the mode.
        boolean g15 = getGCode(15.0);
        boolean g16 = getGCode(16.0);
        if (g15 & g16)
            throw newParseException("Both G15 and G16 on the same line");
        if (g15)
            setParameter(MachParam.POLAR_MODE_ON,false);
        if (g16) {
        	setParameter(MachParam.POLAR_MODE_ON,true);
            setParameter(MachParam.POLAR_ORIGIN_X,m_State.m_LocalPosition[0]);
            setParameter(MachParam.POLAR_ORIGIN_Y,m_State.m_LocalPosition[1]);
        }
     }
    
    /* ============== Set Active Plane ("Machining Plane") ============== */

	private void handleSetActivePlane() {
		// Runs before handleSetRotation in endLine, so the rotation test reads ROTATION_ON as left
		// by earlier lines. G18 together with G68 on one line sets the plane first, and then G68
		// throws because the plane is no longer XY.
		boolean g17 = getGCode(17.0);
		boolean g18 = getGCode(18.0);
		boolean g19 = getGCode(19.0);
		if (count(g17, g18, g19) > 1)
	    	throw newParseException("More than one of G17,G18 or G19 on the same line");
		if (g17)
	    	setParameter(MachParam.ACTIVE_PLANE,MachParam.G17_XYPlane);
		if (g18) {
			if (getBoolean(MachParam.ROTATION_ON))
		    	throw newParseException("Cannot select XZ plane with rotation (G68) on");
	    	setParameter(MachParam.ACTIVE_PLANE,MachParam.G18_XZPlane);
		}
		if (g19) {
			if (getBoolean(MachParam.ROTATION_ON))
		    	throw newParseException("Cannot select YZ plane with rotation (G68) on");
	    	setParameter(MachParam.ACTIVE_PLANE,MachParam.G19_YZPlane);
		}
	}
	
	
    /* ============== Set Length Units ============== */

    private void handleSetLengthUnits() {
        // UNIT_SIZE is the millimetres-per-unit factor multiplied into every length read later, so
        // X1 under G20 becomes 25.4.
        boolean g20 = getGCode(20.0);
        boolean g21 = getGCode(21.0);
        if (g20 && g21)
            throw newParseException("Both G20 and G21 on the same line");
        if (g20)
            setParameter(MachParam.UNIT_SIZE,25.4);
        if (g21)
            setParameter(MachParam.UNIT_SIZE,1.0);
        if (m_Trace && (g20 || g21))
            trace("set units mode: " + (g20 ? "inch" : "mm"));
    }

 

    
    /* ============== Radius Compensation ============== */

	private void handleSetRadiusCompensation() {
		// Radius compensation is stored as a signed radius: 0 means off, G41 stores it negated and
		// G42 stores it as is. G40 alone skips all of the checks.
		boolean g40 = getGCode(40.0);
		boolean g41 = getGCode(41.0);
		boolean g42 = getGCode(42.0);
		int n = count(g40, g41, g42);
		if (n > 1)
	    	throw newParseException("More than one of G40, G41 or G42 on the same line");
		if (m_Trace && n > 0)
	    	trace("set radius compensation mode: " + (g41 || g42));
		if (g40)
	    	setParameter(MachParam.RADIUS_COMPENSATION, 0.0);
		else
	    	if (g41 || g42) {
				// Reads the stored value from earlier lines, so switching between G41 and G42
				// needs a G40 in between.
				if (getDouble(MachParam.RADIUS_COMPENSATION) != 0.0)
		    		throw newParseException("radius compensation already on");
				if (getInteger(MachParam.ACTIVE_PLANE) != MachParam.G17_XYPlane)
		    		throw newParseException("radius compensation only allowed when active plane is XY");
				// D or P, but not both. P gives the radius directly in program units; D, or the
				// current tool when D is absent, indexes the tool table.
				Integer d = getIntegerWordValue('D');
				Double p = getWordValue('P');
		 		if (d != null && p != null)
		    		throw newParseException("Both P and D word with G41 or G42");
		 		double r;
		 		if (p == null) {
		    		// Tool 0 gives radius 0. Tool t reads table entry t-1, so tool 3 with diameter
		    		// 6.0 gives r = 3.0, and G41 then stores -3.0.
		    		int t = (d != null ? d.intValue() : getInteger(MachParam.CURRENT_TOOL) );
		    		if (t < 0 || t > NUMBER_OF_TOOLS)
		    			throw newParseException("D-word (tool number) " + t + " out of range 0.." + NUMBER_OF_TOOLS);
		     		else
						if (t == 0)
			    			r = 0.0;
						else
			    			r = m_State.getParamDouble(MachParam.TOOL_CONFIG_DIAMETER_OFFSET, t - 1) / 2.0;
		    	}
		 		else
		    		r = p * getDouble(MachParam.UNIT_SIZE);
		 		if (g41)
		    		setParameter(MachParam.RADIUS_COMPENSATION, -r);
		  		if (g42)
		    		setParameter(MachParam.RADIUS_COMPENSATION,  r);
		    }
	}


	/* ============== Set Tool Length Compensation ============== */

	private void handleSetLengthCompensation() {
		// The length compensation value stored is the H number itself, not a length; a missing H
		// gives 0, and G49 also stores 0.
		boolean g43 = getGCode(43.0);
		boolean g44 = getGCode(44.0);
		boolean g49 = getGCode(49.0);
		if (count(g43, g44, g49) > 1)
	    	throw newParseException("More than one of G43, G44 or G49 on the same line");
		if (g49)
	    	setParameter(MachParam.LENGTH_COMPENSATION, 0);
		if (g43 || g44) {
	    	Integer h = getIntegerWordValue('H');
	    	if (h == null)
	    		h = 0;
	    	if (h < 0 || h > NUMBER_OF_TOOLS)
	    		throw newParseException("H-word (tool number) " + h + " out of range 0.." + NUMBER_OF_TOOLS);
	    	if (g44)
	    		throw newParseException("G44 is not supported");
	    	setParameter(MachParam.LENGTH_COMPENSATION,h.intValue());
		}
	}



	/* ============== Set Offset and Coordinate System ============== */

	private void handleSetOffset() {
		// All five codes are consumed before the count, so two of them on one line fail. Each
		// branch below runs only for its own code.
		boolean g52 = getGCode(52.0);
		boolean g92 = getGCode(92.0);
		boolean g92_1 = getGCode(92.1);
		boolean g92_2 = getGCode(92.2);
		boolean g92_3 = getGCode(92.3);
		int n = count(g52, g92, g92_1, g92_2, g92_3);
		if (n > 0) {
	    	if (n > 1)
	    		throw newParseException("More than one of G52, G92, G92.1, G92.2 or G92.3 on the same line");
	    	// G52 writes each given axis word as an offset: linear axes are multiplied by
	    	// UNIT_SIZE and, when scaling is on, by that axis's scale factor. Axes without a word
	    	// keep their offset.
	    	if (g52) {
	    		boolean uses = getBoolean(MachParam.AXIS_SCALING_ON);
	    		for(int i = 0; i < NUMBER_OF_AXIS; ++i) {
	    			Double v = getWordValue(m_AxisLetter[i]);
	    			if (v != null) {
	    				double m = (i < 3 ? getDouble(MachParam.UNIT_SIZE) : 1.0);
	    				// Offset parameters are consecutive from PARAM_5211_G92_OFFSET, one per
	    				// axis in X..C order.
	    				setParameter(MachParam.PARAM_5211_G92_OFFSET + i, v * m * (uses ? getDouble(MachParam.PARAM_5191_SCALE+i) : 1.0));	    			
	    			}
	    		}
	    	}
	     	// For G92, the state computes the offset that makes the current local position read as
	     	// the given value. The axis word is then synced to the state's new local position.
	     	if (g92) {
	    		for(int i = 0; i < NUMBER_OF_AXIS; ++i) {
	    			Double v = getWordValue(m_AxisLetter[i]);
	    			if (v != null) {
	    				// The raw word value is passed on without unit or scale factors.
	    				m_State.setOffsetFromLocal(i,  v);
	    				// the programmed position follows, or the next move puts the axis back
	    				m_AxisWords[i] = m_State.m_LocalPosition[i];
	    			}
	    		}
	    		// the state that runs the program takes the offset too
	    		for(int i = 0; i < NUMBER_OF_AXIS; ++i)
	    			setParameter(MachParam.PARAM_5211_G92_OFFSET + i, getDouble(MachParam.PARAM_5211_G92_OFFSET + i));
	    	}
	    	// G92.1 zeroes all six offsets; G92.2 copies them into the saved block, and G92.3
	    	// copies the saved block back.
	    	if (g92_1) {
	    		for(int i = 0; i < NUMBER_OF_AXIS; ++i)
	    			setParameter(MachParam.PARAM_5211_G92_OFFSET + i,0.0);	    			
	    	}
	    	if (g92_2)
	    		for(int i = 0; i < NUMBER_OF_AXIS; ++i)
	    			setParameter(MachParam.G92_SAVED_OFFSETS + i, getDouble(MachParam.PARAM_5211_G92_OFFSET + i));	    			
	    	if (g92_3)
	    		for(int i = 0; i < NUMBER_OF_AXIS; ++i)
	    			setParameter(MachParam.PARAM_5211_G92_OFFSET + i, getDouble(MachParam.G92_SAVED_OFFSETS + i));	    			
		}
	}



    /* ============== Set Scaling ============== */

	private void handleSetScaling() {
		// G51 turns scaling on and replaces the factor only for axes that have a word; other axes
		// keep their factor. G50 turns scaling off and resets every factor to 1.0.
		boolean g50 = getGCode(50.0);
		boolean g51 = getGCode(51.0);
		if (g50 && g51)
	    	throw newParseException("Both G50 & G51 on the same line");
		if (g51) {
	    	setParameter(MachParam.AXIS_SCALING_ON, true);
	    	for(int i = 0; i < NUMBER_OF_AXIS; ++i) {
	    		Double f = getWordValue(m_AxisLetter[i]);
	    		if (f != null)
	    			setParameter(MachParam.PARAM_5191_SCALE+i,f.doubleValue());
	    	}
	    }
		if (g50) {
	    	setParameter(MachParam.AXIS_SCALING_ON,false);
	    	for(int i = 0; i < NUMBER_OF_AXIS; ++i)
	    		setParameter(MachParam.PARAM_5191_SCALE+i,1.0);
		}
	}

	
    /* ============== Set Rotation ============== */
	
	private void handleSetRotation() {
		// Rotation is only allowed in the XY plane. The center comes from A/B under Mach3 or from
		// X/Y under Fanuc, and R is the angle in degrees.
		boolean g68 = getGCode(68.0);
		boolean g69 = getGCode(69.0);
		if (g68 && g69)
	    	throw newParseException("Both G68 & G69 on the same line");
		if (g68) {
	    	setParameter(MachParam.ROTATION_ON,true);
	    	if (getInteger(MachParam.ACTIVE_PLANE) != MachParam.G17_XYPlane)
	    		throw newParseException("Rotation only allowed when active plane is XY");
	    	Double x = null, y = null;
	    	boolean incremental= false;
	    	if (Mach3) {
	    		x = getWordValue('A');
	    		if (x == null)
	    			throw newParseException("A word (rotation center x) missing");
	    		y = getWordValue('B');
	    		if (y == null)
	    		    throw newParseException("B word (rotation center y) missing");
	    		incremental = (getWordValue('I') != null);
	    	}
	    	if (Fanuc) {
	    		x = getWordValue('X');
	    		if (x == null)
	    		    throw newParseException("X word (rotation center x) missing");
	    		y = getWordValue('Y');
	    		if (y == null)
	    		    throw newParseException("Y word (rotation center y) missing");
	    		// Under Fanuc, whether the angle is incremental follows G90/G91.
	    		incremental = getBoolean(MachParam.INCREMENTAL_XYZ_MODE);
	    	}
	    	Double angle = getWordValue('R');
	    	if (angle == null)
	    		throw newParseException("R word (rotation angle) missing");
	    	// The stored angle is in radians, so it is converted back to degrees before adding. A
	    	// stored 30 degrees plus R15 gives 45 degrees, which is stored as about 0.785.
	    	if (incremental)
	    		angle = Math.toDegrees(getDouble(MachParam.ROT_ANGLE)) + angle;
	    	setParameter(MachParam.ROT_ANGLE, Math.toRadians(angle));
	    	// The center is multiplied by UNIT_SIZE but not by the scale factors.
	    	setParameter(MachParam.ROT_CENTER_X,x * getDouble(MachParam.UNIT_SIZE));
	    	setParameter(MachParam.ROT_CENTER_Y,y * getDouble(MachParam.UNIT_SIZE));
	    }
		if (g69)
	    	setParameter(MachParam.ROTATION_ON,false);
		if (m_Trace && g69)
	    	trace("clear rotation: ");
	}


    /* ============== Select Coordinate System ============== */


    private void handleSelectCoordinateSystem() {

        // Coordinate systems are numbered 1..9: G54 to G58 give 1..5, G59 gives 6, and G59.1 to
        // G59.3 give 7..9.
        boolean g54 = getGCode(54.0);
        boolean g55 = getGCode(55.0);
        boolean g56 = getGCode(56.0);
        boolean g57 = getGCode(57.0);
        boolean g58 = getGCode(58.0);
        boolean g59 = getGCode(59.0);
        boolean g59_1 = getGCode(59.1);
        boolean g59_2 = getGCode(59.2);
        boolean g59_3 = getGCode(59.3);

        int n = count(g54, g55, g56, g57, g58, g59, g59_1, g59_2, g59_3);

        if (n > 1)
            throw newParseException("More than one of G54, G55, G56, G57, G58, G59, G59.1, G59.2 or G59.3 on the same line");
        if (n > 0) {
            int c = 0;
            if (g54)
                c = 1;
            if (g55)
                c = 2;
            if (g56)
                c = 3;
            if (g57)
                c = 4;
            if (g58)
                c = 5;
            if (g59_1)
                c = 7;
            if (g59_2)
                c = 8;
            if (g59_3)
                c = 9;
            // At most one flag is true at this point, so the order of these assignments does not
            // change the result.
            if (g59)
                c = 6;

            // G59 may select any coordinate system with a P-word
            if (g59) {

                // With G59, an integer P of 1..254 selects that system directly, so G59 P12 stores
                // 12.
                Integer p = getIntegerWordValue('P');
                if (p != null) {
                    if (p < 1 || p >= NUMBER_OF_PARTS)
                        throw newParseException("P-word (coordinate system number) " + p + " out of range 1.." + (NUMBER_OF_PARTS-1));
                    c = p;
                }
             }
            // Only the system number is stored; resolving it to offsets is left to the state.
            setParameter(MachParam.PARAM_5220_WORK_OFFSET_NO,c);
        }
    }


    /* ============== Set Path Control Mode ============== */

    private void handleSetPathControlMode() {
        // G64 may carry a P tolerance. getPathTolerance passes it into moves only while G64 is the
        // active mode, so the tolerance set here has no effect under G61 or G61.1.
        boolean g61 = getGCode(61.0);
        boolean g61_1 = getGCode(61.1);
        boolean g64 = getGCode(64.0);
        if (count(g61, g61_1, g64) > 1)
            throw newParseException("More than one of G61, G61_1 or G64 on the same line");
        if (g61)
            setParameter(MachParam.PATH_CONTROL_MODE, MachParam.G61_ExactPathMode);
        if (g61_1)
            setParameter(MachParam.PATH_CONTROL_MODE, MachParam.G61_1_ExactStopMode);
        if (g64) {
            setParameter(MachParam.PATH_CONTROL_MODE, MachParam.G64_BestSpeedMode);
            Double p = getWordValue('P');
            if (p != null)
                setParameter(MachParam.PATH_TOLERANCE, p.doubleValue());
        }
    }

    

    /* ============== Distance mode ============== */

    private void handleSetDistanceMode() {
        // Runs early in endLine, so G91 on a line already makes that line's axis words
        // incremental.
        boolean g90 = getGCode(90.0);
        boolean g91 = getGCode(91.0);
        if (g90 && g91)
            throw newParseException("Both G90 and G91 on the same line");
        if (g90)
            setParameter(MachParam.INCREMENTAL_XYZ_MODE,false);
        if (g91)
            setParameter(MachParam.INCREMENTAL_XYZ_MODE,true);
    }



    /* ============== Arc center mode ============== */

    private void handleSetArcCenterMode() {
        // Controls whether I/J/K are absolute or relative to the arc's start point in
        // handleArcInterpolation.
        boolean g90_1 = getGCode(90.1);
        boolean g91_1 = getGCode(91.1);
        if (g90_1 && g91_1)
            throw newParseException("Both G90.1 and G91.1 on the same line");
        if (g90_1)
            setParameter(MachParam.INCREMENTAL_IJK_MODE,false);
        if (g91_1)
            setParameter(MachParam.INCREMENTAL_IJK_MODE,true);
    }


    /*  ============== Retract mode ============== */

    private void handleRetractionMode() {
    	

        // Retract mode is kept only in m_G98 and produces no record. It takes effect when
        // handleCannedDrilling picks the final retract height.
        boolean g98 = getGCode(98.0);
        boolean g99 = getGCode(99.0);
        if (g98 && g99)
            throw newParseException("Both G98 and G99 on the same line");
        if (g98)
            m_G98 = true;
        if (g99)
            m_G98 = false;
    }

    
    /*  ============== Retract mode ============== */

    
    private void handleRetractionMode2() {
        boolean g98 = getGCode(98.0);
        boolean g99 = getGCode(99.0);
        if (g98 && g99)
            throw newParseException("Both G98 and G99 on the same line");
        if (g98 && g99)
            notSupported("G98, G99-code (retract mode)");
        if (m_Trace && (g98 || g99))
            trace("set retract mode (not supported)");
     }

    
    /*  ============== Set Part or Tool Offsets ============== */

    private void handleSetPartOrToolOffsets() {
        // G10 needs integer L and P words, and L chooses what P indexes.
        if (getGCode(10.0)) {
            Integer l = getIntegerWordValue('L');
            if (l == null)
                throw newParseException("Missing L word");
            Integer p = getIntegerWordValue('P');
            if (p == null)
                throw newParseException("Missing P word");
            switch (l) {
            case 1:
                if (p < 1 || p > NUMBER_OF_TOOLS)
                    throw newParseException("P word (tool number)" + p + " out of range 1.." + NUMBER_OF_TOOLS);
                // Under L1 an A word is consumed and ignored, so it does not trip the extra-words
                // check.
                getWordValue('A');
                Double z = getWordValue('Z');
                Double d = getWordValue('X');
                // Tool table values are written straight to the state with no record. A radius X3
                // under G21 becomes diameter 6.0, which a later G41 D halves back to 3.0.
                if (z != null)
                    m_State.setParam(MachParam.TOOL_CONFIG_LENGTH_OFFSET,  p-1, Double.valueOf(z * getDouble(MachParam.UNIT_SIZE)));
                if (d != null)
                    m_State.setParam(MachParam.TOOL_CONFIG_DIAMETER_OFFSET,  p-1, Double.valueOf(2 * d * getDouble(MachParam.UNIT_SIZE)));
                break;
            case 2:
                if (p < 1 || p > NUMBER_OF_PARTS)
                    throw newParseException("P word (part offset number) " + p + " out of range 1.." + NUMBER_OF_PARTS);
                // Each work offset occupies a block of 20 parameters, so P2 starts 20 past
                // PARAM_5221_WORK_OFFSET_1. All six axes are multiplied by UNIT_SIZE and, when
                // scaling is on, by their scale factor.
                int n = MachParam.PARAM_5221_WORK_OFFSET_1 + (p-1)*20;
                {
                    boolean uses = getBoolean(MachParam.AXIS_SCALING_ON);
                    for(int i = 0; i < NUMBER_OF_AXIS; ++i) {
                        Double v = getWordValue(m_AxisLetter[i]);
                        if (v != null)
                            setParameter(n+i, v * getDouble(MachParam.UNIT_SIZE)  * (uses ? getDouble(MachParam.PARAM_5191_SCALE+i) : 1.0));
                    }
                }
                break;
                
                
                
            // L20 shifts the work offset so that the current local position reads as the given
            // value. Linear words are converted by UNIT_SIZE; rotary ones are not.
            case 20:
                if (p < 1 || p > NUMBER_OF_PARTS)
                    throw newParseException("P word (part offset number) " + p + " out of range 1.." + NUMBER_OF_PARTS);

                Double v[] = new Double[NUMBER_OF_AXIS];
                
                for(int i = 0; i < NUMBER_OF_AXIS; ++i) {
                    v[i] = getWordValue(m_AxisLetter[i]);
                    if (null != v[i])
                          v[i] *= (i < 3 ? getDouble(MachParam.UNIT_SIZE) : 1.0);
                }
                
                for(int i = 0; i < NUMBER_OF_AXIS; ++i) {
                	if (null != v[i]) {
                		final double d0 = v[i].doubleValue();
                		// Example: local X is 10 and the word is X4, so d1 = 6 and the offset
                		// grows by 6 while local X becomes 4.
                		final double d1 = m_State.m_LocalPosition[i] - d0;
                		// The block start comes from MachState here, not from the 20-parameter
                		// stride used for L2.
                		final int base = MachState.getWorkOffsetBaseIndex(p);
                		setParameter(base+i, (m_State.getParamDouble(base+i)+d1));  
                		
                		// set Local position - otherwise MachState will put back again!!!!
                		m_State.m_LocalPosition[i] = d0;
                		// The axis word must follow too, or the next move without an X word would
                		// take the old value.
                		m_AxisWords[i] = d0;
                	}	
                }
                break;
            case 999920: 
                if (p < 1 || p > NUMBER_OF_PARTS)
                    throw newParseException("P word (part offset number) " + p + " out of range 1.." + NUMBER_OF_PARTS);

                final boolean uses1 = getBoolean(MachParam.AXIS_SCALING_ON);
                Double v1[] = new Double[NUMBER_OF_AXIS];
                
                for(int i = 0; i < NUMBER_OF_AXIS; ++i) {
                    v1[i] = getWordValue(m_AxisLetter[i]);
                    if (null != v1[i])
                      if (uses1)
                          v1[i] *= getDouble(MachParam.UNIT_SIZE);
                }
                
                addMachCode(new Machcode.ResetWorkOffset(m_FilePos, p.intValue(), v1));
                break;

            default:
                // Any L other than the cases above is refused.
                throw newParseException("L word " + l + " not 1, 2 or 20");
            }
        }
    }


	/*  ============== Goto Reference Locations ============== */

	private void handleGotoReferenceLocation() {
		// G28 and G30 together are refused. Then G28, G30 and G30.1 each throw before anything
		// happens, so only G28.1 can produce a record.
		boolean g28 = getGCode(28.0);
		boolean g30 = getGCode(30.0);
		boolean g28_1 = getGCode(28.1);
		boolean g30_1 = getGCode(30.1);
		if (g28 && g30)
	    	throw newParseException("Both G28 and G30 on the same line");
		if (g28 || g30 || g28_1 || g30_1) {
	    	if (g28) {
	    		int n = MachParam.PARAM_5161_G28_HOME;
	    		throw newParseException("G28 not supported");
	    	} else if (g30) {
				int n = MachParam.PARAM_5181_G30_HOME;
		    	throw newParseException("G30 not supported");
	        } else if (g30_1) {
		    	throw newParseException("G30.1 not supported");
	      } else {
	        if (g28_1) {
	        	// For G28.1, only the presence of each axis word counts; the values are consumed
	        	// and discarded, and SeekHome gets one flag per axis.
	        	boolean set[]  = new boolean[NUMBER_OF_AXIS];
	        	for(int i = 0; i < NUMBER_OF_AXIS; ++i) 
	        		set[i] = getWordValue(m_AxisLetter[i]) != null;
				addMachCode(new Machcode.SeekHome(m_FilePos, set));
	    	}
	      }
	    }
	}



    /* ============== Linear and Arc Movement ============== */

    private boolean getXYZABC(boolean polar) {

    	// Reads and consumes X..C and updates m_AxisWords, then copies the result into the state's
    	// local position. It returns false, leaving everything unchanged, when no axis word is
    	// present.
    	int n = 0;
    	boolean useScale = getBoolean(MachParam.AXIS_SCALING_ON);
    	for(int i = 0; i < NUMBER_OF_AXIS; ++i) {

    		Double xyz = getWordValue(m_AxisLetter[i]);
    		if (xyz != null) {
    			// Only X, Y and Z get the unit factor. Example: G20, G91, scaling off, axis word
    			// 10 and X0.5 gives 10 + 12.7 = 22.7.
    			double m = (i < 3 ? getDouble(MachParam.UNIT_SIZE) : 1.0);
    			double v = xyz.doubleValue() * (useScale ? getDouble(MachParam.PARAM_5191_SCALE+i) : 1.0) * m;
    			if (getBoolean(MachParam.INCREMENTAL_XYZ_MODE))
    				m_AxisWords[i] += v;
    			else
    				m_AxisWords[i] = v;
    			++n;
    		}
    	}

    	// The state's local position changes only when at least one axis word was given; an axis
    	// without a word takes its value from m_AxisWords.
    	if (n > 0) {
    		if (polar) {
    			int a0, a1;
    			// The first axis of the plane pair holds the radius and the second holds the angle
    			// in degrees.
    			switch (getInteger(MachParam.ACTIVE_PLANE)) {
    			case MachParam.G17_XYPlane: a0 = AXIS_X; a1 = AXIS_Y; break;
    			case MachParam.G18_XZPlane: a0 = AXIS_Z; a1 = AXIS_X; break;
    			case MachParam.G19_YZPlane: a0 = AXIS_Y; a1= AXIS_Z; break;
    			default:
    				throw newParseException("BUG, bad ACTIVE_PLANE: " + getInteger(MachParam.ACTIVE_PLANE));
    			}
    			// axes outside the polar pair follow their words directly
    			for(int i = 0; i < NUMBER_OF_AXIS; ++i)
    				if (i != a0 && i != a1)
    					m_State.m_LocalPosition[i] = m_AxisWords[i];
    			// transform polar radius and angle into XY coordinates
    			m_State.m_LocalPosition[0] = m_AxisWords[a0]*Math.cos(Math.toRadians(m_AxisWords[a1])) + getDouble(MachParam.POLAR_ORIGIN_X);
    			// Example: in G17 with origin (0,0), X10 Y90 gives local X of about 0 and Y of 10.
    			m_State.m_LocalPosition[1] = m_AxisWords[a0]*Math.sin(Math.toRadians(m_AxisWords[a1])) + getDouble(MachParam.POLAR_ORIGIN_Y);
    		} else {	
    			for(int i = 0; i < NUMBER_OF_AXIS; ++i)
    				m_State.m_LocalPosition[i] = m_AxisWords[i];
    		}
    		if (m_Trace && n > 0)
    			trace("get xyz: " + m_State.m_LocalPosition[0] + " " + m_State.m_LocalPosition[1] + " " + m_State.m_LocalPosition[2]);
    		return true;
    	} else
    		return false;
    }




    /**
     * Converts the current local position through the state into axis coordinates for a record.
     */
    private double[] getAxisPos() {
        // and translate into global coordinates
        return m_State.localToAxis(m_State.m_LocalPosition);
    }


	/**
	 * Prints the active motion mode for tracing; any mode other than G0..G3 throws.
	 */
	private void traceMotionMode() {

		String m = (m_ExplicitMovement ? "explicit " : "");
	    double mode = getDouble(MachParam.MOTION_MODE);

		if (mode == MachParam.G0_RapidPositioning) {
			trace(m + "linear move at max velocity");
		} else if (mode == MachParam.G1_LinearInterpolation) {
				trace(m + "linear move at feed rate");
		} else if (mode == MachParam.G2_ClockwiseArcInterpolation) {
			trace(m + "cw arc at feed rate");
		} else if (mode == MachParam.G3_CounterClockwiseArcInterpolation) {
			trace(m + "ccw arc at feed rate");
		} else
			throw newParseException("BUG - unimplemented motion mode: " + mode);
	}


    /**
     * Emits nothing when the line has no axis words. The feed rate arrives already converted, and
     * it is 0 for G0.
     */
    private void handleLinearInterpolation(boolean isFastMove, double feedRate) {

        if (getXYZABC(getBoolean(MachParam.POLAR_MODE_ON)))  {
            if (m_Trace)
                traceMotionMode();
            double[] gs = new double[NUMBER_OF_AXIS];
            // G53 is consumed only when a move happens, so G53 on a line without axis words is
            // still in the list at the end and is reported as unrecognized.
            if (getGCode(53.0))     // G53: position is given in machine coordinates
            	VecMath.set(gs,m_State.m_LocalPosition);
            else
            	gs = m_State.localToAxis(m_State.m_LocalPosition);
            // Rapid moves always get path tolerance 0, whatever the G64 setting.
            addMachCode(new Machcode.LinearMove(m_FilePos, getInteger(MachParam.ACTIVE_PLANE), getToolCompensation(), (isFastMove ? 0.0 : getPathTolerance()), feedRate,gs));
        }
    }


    /** square x*/
    private static double sqr(double x) {
        return x*x;
    }

    
    /**
     * AXIS0/AXIS1 are the in-plane axes and I/J the matching center words. The start point is the
     * state's previous position and the end point is the new local position.
     */
    private void handleArcInterpolation(boolean cw, double feedRate, char AXIS0, char AXIS1, char I, char J) {


        // The words are peeked before getXYZABC consumes them, because the arc needs to know
        // whether either in-plane axis was programmed.
        boolean axismove0 = peekWordValue(AXIS0) != null;
        boolean axismove1 = peekWordValue(AXIS1) != null;
        if (getXYZABC(false)) {

            if (m_Trace)
                traceMotionMode();

            // The tolerance is 1/500 of a unit: 0.002 mm in G21 and 0.0508 mm in G20.
            double tolerance = getDouble(MachParam.UNIT_SIZE)/500.0;

            int i, j;
            i = indexFromAxis(AXIS0);
            j = indexFromAxis(AXIS1);

            int ti, tj;
            ti = indexFromAxis(I);
            tj = indexFromAxis(J);


            Double ii = getWordValue(I);
            Double jj = getWordValue(J);

            Double rr = getWordValue('R');
            if (rr != null)
                rr *= getDouble(MachParam.UNIT_SIZE);

            // At least one in-plane axis word is needed, and exactly one of the two center forms
            // (I/J or R).
            if (!axismove0 && !axismove1)
                throw newParseException("No " + AXIS0 + " or " + AXIS1 + "-word in " + AXIS0 + AXIS1 + "-plane arc interpolation");

            // One of I/J is enough for the offset form; the missing one counts as 0.
            boolean hasI = !(ii == null && jj == null);

            if (rr == null && !hasI)
                throw newParseException("No  " + I + "," + J + " or R -word in " + AXIS0 + AXIS1 + "-plane arc interpolation");
            if (rr != null && hasI)
                throw newParseException("Both R and  " + I + "or" + J + " used in " + AXIS0 + AXIS1 + "-plane arc interpolation");

            double x0, y0;
            Object w = null;

            // Get the Center from  I/J  or the radius

            boolean useScaling = getBoolean(MachParam.AXIS_SCALING_ON);

            // Center from I/J: multiplied by the unit factor and, when scaling is on, by the I/J
            // axis's scale factor. In G91.1 mode the start point is added.
            if (rr == null) {
                x0 = (ii != null ? ii : 0.0) * (useScaling ? getDouble(MachParam.PARAM_5191_SCALE+ti) : 1.0) * getDouble(MachParam.UNIT_SIZE);
                y0 = (jj != null ? jj : 0.0) * (useScaling ? getDouble(MachParam.PARAM_5191_SCALE+tj) : 1.0) * getDouble(MachParam.UNIT_SIZE);
                x0 += (getBoolean(MachParam.INCREMENTAL_IJK_MODE) ? m_State.m_PrevPos[i] : 0.0);
                y0 += (getBoolean(MachParam.INCREMENTAL_IJK_MODE) ? m_State.m_PrevPos[j] : 0.0);
            } else {
                if (rr == 0.0)
                    throw newParseException("R-word zero in arc interpolation");
                // Radius form: dx,dy is half the chord from start to end, d is half its length,
                // and the center lies cc away from the chord midpoint.
                double st0 = m_State.m_LocalPosition[i];
                double st1 = m_State.m_LocalPosition[j];
                double dx = 0.5*(st0 - m_State.m_PrevPos[i]);
                double dy = 0.5*(st1 - m_State.m_PrevPos[j]);
                double d = Math.sqrt(dx*dx + dy*dy);
                // A chord shorter than the tolerance leaves no defined center.
                if (2*d < tolerance)
                    throw newParseException(String.format("Start and end points too close (%1.3f < %f) in arc interpolation", 2*d,tolerance));
                // a negative R selects the arc longer than a half circle
                if (d > Math.abs(rr) + tolerance)
                    throw newParseException(String.format("Start and end points too far (%1.3f) for given the radius (%f) in arc interpolation", d,rr));

                // A d that exceeds |R| by less than the tolerance is clamped so the square root
                // below stays real.
                if (d > Math.abs(rr))
                    d = Math.abs(rr);

                // Example: start (0,0), end (10,0), R5 gives dx 5, dy 0, d 5 and cc 0, so the
                // center is (5,0).
                double cc = Math.sqrt(rr*rr - d*d);

                double s = 0.0;
                // The sign picks the side of the chord. With R ≈ 7.071 on the same chord, cc = 5,
                // and G3 puts the center at (5,5) while G2 puts it at (5,-5); a negative R swaps
                // the two.
                if (cw) {
                    s = -Math.signum(rr.doubleValue());
                    w = Machcode.SegmentType.MOVE_ARC_CW;
                } else {
                    s = Math.signum(rr.doubleValue());
                    w = Machcode.SegmentType.MOVE_ARC_CCW;
                }
                // Moves perpendicular to the chord by cc, scaled by s.
                double xx = -dy*cc/d*s, yy = dx*cc/d*s;
                // the center
                x0 = m_State.m_PrevPos[i] + dx + xx;
                y0 = m_State.m_PrevPos[j] + dy + yy;
            }

            // check we have a valid circle
            double e1 = Math.abs(Math.sqrt(sqr(m_State.m_PrevPos[i]-x0) + sqr(m_State.m_PrevPos[j]-y0)) -  Math.sqrt(sqr(m_State.m_LocalPosition[i]-x0) + sqr(m_State.m_LocalPosition[j]-y0)));
            // Rejects centers whose distances to the start and the end differ by more than the
            // tolerance; this mainly catches inconsistent I/J values.
            if (e1 > tolerance)
                throw newParseException("Difference ( " + e1 + ")  of start and end point distance from center too high (>" + tolerance + ")  in arc interpolation");

            // set-up center as global position in xyz


            m_Center[i] = x0;
            // Only the two in-plane entries of m_Center are written.
            m_Center[j] = y0;


            if (cw) {
                w = Machcode.SegmentType.MOVE_ARC_CW;
            } else {
                w = Machcode.SegmentType.MOVE_ARC_CCW;
            }
            // The end point is getAxisPos, which reads the local position getXYZABC has already
            // updated.
            addMachCode(new Machcode.ArcMove(m_FilePos, getInteger(MachParam.ACTIVE_PLANE), getToolCompensation(), getPathTolerance(), feedRate, getAxisPos(), m_State.localToAxis(m_Center), (Machcode.SegmentType) w));
        }
    }



    /**
     * Signed radius from G41/G42, or 0 when compensation is off.
     */
    private double getToolCompensation() {
        return getDouble(MachParam.RADIUS_COMPENSATION);
    }


    /**
     * Non-zero only in G64 mode, where it is the tolerance set by G64 P.
     */
    private double getPathTolerance() {
        return (MachParam.G64_BestSpeedMode ==m_State.getParamInt(MachParam.PATH_CONTROL_MODE)) ? m_State.getParamDouble(MachParam.PATH_TOLERANCE) : 0.0; 
    }


    /* ============== Canned Cycles ============== */

    // modes: 4 = G73, 5 = G81, 6 = G82, 7 = G83, 8 = G85

    private void handleCannedDrilling(double feedRate, final int cannedMode) {

        // Radius compensation must be off, so a G40 is needed before a cycle.
        if (getDouble(MachParam.RADIUS_COMPENSATION) != 0.0)
            throw newParseException("Radius compensation must be off when a canned cycle is used");

        // the hole is drilled along the axis perpendicular to the active plane
        final int HOLE;
        final char HOLEC;
        int plane = getInteger(MachParam.ACTIVE_PLANE);
        switch (plane) {
        // Plane value 0 drills along Z, 1 along Y and 2 along X.
        case 0: HOLE = AXIS_Z; HOLEC = 'Z'; break;
        case 1: HOLE = AXIS_Y; HOLEC = 'Y'; break;
        case 2: HOLE = AXIS_X; HOLEC = 'X'; break;
        default:
            throw newParseException("BUG - illegal active plane: " + plane);
        }


        // On the line that starts the cycle, the required words are checked only by peeking, so
        // the later code can still consume them.
        if (m_ExplicitMovement) {

            if (null == peekWordValue('R')) 
            	throw newParseException("Missing R-word");
            if (null == peekWordValue(HOLEC)) 
            	throw newParseException("Missing " +  HOLEC + "-word");
            // Q is required for G73 and G83 and refused for the other cycles; G82 also needs P.
            if (cannedMode != MachParam.G73_HighSpeedPeckDrilling && cannedMode != MachParam.G83_PeckDrilling) {
                if (null != peekWordValue('Q'))
                  	throw newParseException("Q-word not allowed with this canned cycle");
            }
            else if (null == peekWordValue('Q')) 
                throw newParseException("Missing Q-word");
            if (cannedMode == MachParam.G82_SpotFacing && null == peekWordValue('P'))
            	throw newParseException("Missing P-word");

            // remember the initial level for G98 retraction
            setParameter(MachParam.CANNED_CYCLE_INITIAL_LEVEL, m_State.m_LocalPosition[HOLE]);
        }

        // nothing to drill unless a hole position is given

        final String axisChars = "XYZ";
        // Counts X/Y/Z words without consuming them. A modal line with no hole position returns
        // here and drills nothing.
        int n = axisChars.length();
        int m = 0;
        for (int i= 0; i < n; ++i) {
        	if (null != peekWordValue(axisChars.charAt(i)))
        		++m;
        }
        if (m == 0)
            return;

        // peck depth and dwell time
        Double qq = getWordValue('Q');
        // The peck depth is multiplied by UNIT_SIZE and stored, so it persists for later holes of
        // the same cycle.
        if (qq != null) {
            if (qq <= 0.0)
                throw newParseException("Q-word (peck depth) must be positive");
            setParameter(MachParam.CANNED_CYCLE_PECK_DISTANCE,qq.doubleValue() * getDouble(MachParam.UNIT_SIZE));
        }
        // The P dwell for G82 is stored and used at the bottom of each hole.
        if (cannedMode == MachParam.G82_SpotFacing && null != peekWordValue('P'))
          setParameter(MachParam.CANNED_CYCLE_DRILL_DWELL,getWordPAsDwellTime());

        Integer l = getIntegerWordValue('L');
        // L is the repeat count; it defaults to 1.
        if (l == null)
            l = 1;
        if (l < 1)
            throw newParseException("L must be positive");

        // R plane
        Double rr = getWordValue('R');
        // The R level is multiplied by UNIT_SIZE only and stays modal for later holes.
        if (rr != null) 
          setParameter(MachParam.CANNED_CYCLE_RETRACT_LEVEL, rr.doubleValue() * getDouble(MachParam.UNIT_SIZE));

        // hole bottom
        Double phr = getWordValue(HOLEC);
        // In G91 the bottom is measured from the R level. With R2, Z-5, unit and scale 1, the
        // bottom is -3.
        if (phr != null) {
       		// The hole depth is multiplied by the scale factor even when scaling is off, and by
       		// the units factor.
       		phr *=getDouble(MachParam.PARAM_5191_SCALE+HOLE) * getDouble(MachParam.UNIT_SIZE);
          if (getBoolean(MachParam.INCREMENTAL_XYZ_MODE))
          	setParameter(MachParam.CANNED_CYCLE_HOLE_BOTTOM, getDouble(MachParam.CANNED_CYCLE_RETRACT_LEVEL)
                  + phr);
          else
          	setParameter(MachParam.CANNED_CYCLE_HOLE_BOTTOM, phr.doubleValue());
        }

        // The hole coordinates are consumed once here and pushed back before each repetition so
        // getXYZABC can read them again. In G91, L3 X10 therefore drills at +10, +20 and +30.
        Double[] ww = new Double[n];
        for (int i = 0; i < n; ++i) {
            ww[i] = getWordValue(axisChars.charAt(i));
        }

        // drill the hole L times
        for (int k = 0; k  < l; ++k) {


         	// set up drill word values
            for (int i= 0; i < n ; ++i) 
                if (ww[i] != null)
                    pushWordValue(axisChars.charAt(i),ww[i]);


            // Stops when there is no position to move to and the line did not start the cycle.
            if (!getXYZABC(getBoolean(MachParam.POLAR_MODE_ON)) && !m_ExplicitMovement)
                break;

            // c starts at the hole position at the current height. The two rapid moves that follow
            // go over the hole and then to the R level.
            double[] c = m_State.getLocalPos();


            // rapid move to the hole position, then to the R plane
            addMachCode(new Machcode.LinearMove(m_FilePos, plane, 0.0,  0.0, 0.0, m_State.localToAxis(c)));
            // From here on, c[HOLE] tracks the tool along the hole axis.
            c[HOLE] = getDouble(MachParam.CANNED_CYCLE_RETRACT_LEVEL);		
            addMachCode(new Machcode.LinearMove(m_FilePos, plane, 0.0,  0.0, 0.0, m_State.localToAxis(c)));
            
            double nextHole = c[HOLE];
  
            // -1 when the R level lies above the bottom. With R 2 and bottom -3, the tool steps
            // downward.
            int holeDir = getDouble(MachParam.CANNED_CYCLE_RETRACT_LEVEL) > getDouble(MachParam.CANNED_CYCLE_HOLE_BOTTOM) ? -1 : 1;
            double lastPeckPoint = 0;
            double traverseUp = 0;
            boolean finish = false;
            // Each pass feeds one peck, then retracts. With R 2, bottom -3 and Q 2, the targets
            // are 0, -2 and then -4, which is clamped to -3 and ends the loop.
            while (!finish) {
            	
                nextHole += holeDir * getDouble(MachParam.CANNED_CYCLE_PECK_DISTANCE);			// either beyond or onto drill dimension
                
           		// The first target at or beyond the bottom is replaced by the bottom and ends the
           		// loop.
           		if (holeDir*(nextHole - getDouble(MachParam.CANNED_CYCLE_HOLE_BOTTOM)) >= 0) {
                    nextHole = getDouble(MachParam.CANNED_CYCLE_HOLE_BOTTOM);
                    finish = true;
                }
                
                // These cycles do not peck: they feed once to the bottom.
                if (cannedMode == MachParam.G81_Drilling || cannedMode == MachParam.G82_SpotFacing || cannedMode == MachParam.G85_Boring) {
                	nextHole = getDouble(MachParam.CANNED_CYCLE_HOLE_BOTTOM);			// no pecking: straight to the bottom
                  finish = true;
                }                    


                // rapid back down to the depth reached by the previous peck
               	if (traverseUp - lastPeckPoint > 0) {
                		// After a retract, the tool rapids back to the depth of the previous peck
                		// so that only new material is fed. On the first pass both values are 0
                		// and this is skipped.
                		c[HOLE] = lastPeckPoint;
                		addMachCode(new Machcode.LinearMove(m_FilePos, plane, 0.0,  0.0, 0.0, m_State.localToAxis(c)));
                	}


                c[HOLE] = nextHole;
              	addMachCode(new Machcode.LinearMove(m_FilePos, plane, 0.0,  0.0, feedRate, m_State.localToAxis(c)));
             
            	lastPeckPoint = c[HOLE];

                // At the bottom, G82 dwells, and the final retract goes to the initial level under
                // G98 or to the R level under G99.
                if (finish) {
                     if (cannedMode == MachParam.G82_SpotFacing)
                        addMachCode(new Machcode.Dwell(m_FilePos, getDouble(MachParam.CANNED_CYCLE_DRILL_DWELL)));
                    if (m_G98)
                    		c[HOLE] = getDouble(MachParam.CANNED_CYCLE_INITIAL_LEVEL);
                    else
                    	c[HOLE] = getDouble(MachParam.CANNED_CYCLE_RETRACT_LEVEL);
                } else 
                	if (cannedMode == MachParam.G73_HighSpeedPeckDrilling)
                		c[HOLE] += -holeDir*getDouble(MachParam.CANNED_CYCLE_RECTRACT_DISTANCE);
                	else
                		c[HOLE] = getDouble(MachParam.CANNED_CYCLE_RETRACT_LEVEL);
                // G85 retracts at feed rate; the other cycles retract at rapid.
                if (cannedMode == MachParam.G85_Boring)
                  addMachCode(new Machcode.LinearMove(m_FilePos, plane, 0.0,  0.0, feedRate, m_State.localToAxis(c)));
                else
                	addMachCode(new Machcode.LinearMove(m_FilePos, plane, 0.0,  0.0, 0.0, m_State.localToAxis(c)));
                
                // Remembers the height after the retract for the rapid re-approach on the next
                // peck.
                traverseUp = c[HOLE];
                		
            }
            // The axis word and the local position take the retract height, so the next move
            // starts there.
            m_AxisWords[HOLE] = c[HOLE];
            m_State.m_LocalPosition[HOLE] = c[HOLE];
        }
    }



    /* ============== Cancel Modal Motion ============== */

    private void handleCancelCannedCycles() {
        // Runs before handlePerformMotion in endLine, so G80 followed by a new cycle on one line
        // passes setCannedMode's check.
        if (getGCode(80.0))
            setParameter(MachParam.MOTION_MODE,MachParam.G0_RapidPositioning);
    }


    /**
     * Picks the in-plane axis and center letters from the active plane: XY with IJ, XZ with IK, YZ
     * with JK.
     */
    private void handleArcInterpolation(boolean cw, double feedRate) {

        int i = getInteger(MachParam.ACTIVE_PLANE);

        switch (i) {
            case MachParam.G17_XYPlane: handleArcInterpolation(cw,feedRate,'X','Y','I','J'); break;
            case MachParam.G18_XZPlane: handleArcInterpolation(cw,feedRate,'X','Z','I','K');   break;
            case MachParam.G19_YZPlane: handleArcInterpolation(cw,feedRate,'Y','Z','J','K');    break;
            default:
                throw newParseException("BUG - illegal active plane: " + i);
        }
    }



    /**
     * A new canned cycle code is refused while the modal motion mode is still a canned mode. Two
     * G81 lines therefore need a G80 between them.
     */
    private int setCannedMode(int m) {
        if (getInteger(MachParam.MOTION_MODE) >= MachParam.FIRST_CANNED_MODE)
            throw newParseException("Missign G80 since last canned cycle");
        return m;
    }


    /**
     * Picks the motion mode for the line, either modal or from a motion code, stores it if it
     * changed, and runs the matching move or cycle.
     */
    private void handlePerformMotion() {

        boolean g0 = getGCode(0.0);
        boolean g1 = getGCode(1.0);
        boolean g2 = getGCode(2.0);
        boolean g3 = getGCode(3.0);
        boolean g31 = getGCode(31.0);
        boolean g73 = getGCode(73.0);
        boolean g81 = getGCode(81.0);
        boolean g82 = getGCode(82.0);
        boolean g83 = getGCode(83.0);
        boolean g85 = getGCode(85.0);

        int c;

        if (count(g0, g1, g2, g3, g31, g73, g81, g82, g83, g85) > 1)
            throw newParseException("More than one of G0,G1,G2,G3,G31,G73,G81,G82 or G83 on the same line");

        m_ExplicitMovement = false;
        
        // Converts per-minute feed in program units to millimetres per second. F600 in G21 gives
        // 10; F10 in G20 gives about 4.23.
        double f = getDouble(MachParam.FEED_RATE) * getDouble(MachParam.UNIT_SIZE)/60.0;
        if (f < 0.0)
            throw newParseException("Feed rate must be positive (missing F-word?)");
        
        // Without a motion code the modal mode repeats, so a line with only axis words moves the
        // same way as the last one.
        c = getInteger(MachParam.MOTION_MODE);
        
        if (g0) {
            m_ExplicitMovement = true;
            c = MachParam.G0_RapidPositioning;
        }

        // G31 moves like G1; the ARM_PROBE and WAIT_PROBE records put around the move below mark
        // it as a probe move.
        if (g1 || g31)  {
            m_ExplicitMovement = true;
            c = MachParam.G1_LinearInterpolation;
        }

        if (g2) {
            m_ExplicitMovement = true;
            c = MachParam.G2_ClockwiseArcInterpolation;
        }

        if (g3) {
            m_ExplicitMovement = true;
            c = MachParam.G3_CounterClockwiseArcInterpolation;
        }

        if (g73) {
            m_ExplicitMovement = true;
            c = setCannedMode(MachParam.G73_HighSpeedPeckDrilling);
        }

        if (g81) {
            m_ExplicitMovement = true;
            c = setCannedMode(MachParam.G81_Drilling);
        }

        if (g82) {
            m_ExplicitMovement = true;
            c = setCannedMode(MachParam.G82_SpotFacing);
        }

        if (g83) {
            m_ExplicitMovement = true;
            c = setCannedMode(MachParam.G83_PeckDrilling);
        }
        
        if (g85) {
            m_ExplicitMovement = true;
            c = setCannedMode(MachParam.G85_Boring);
        }
        
        
        // rapid moves carry no feed rate
        if (c == MachParam.G0_RapidPositioning)
        	f = 0.0;
        
        if (g31) {
            addMachCode(new Machcode(Machcode.SegmentType.ARM_PROBE,m_FilePos));
        }

        // Writing only on change avoids a SetParameter record on every line.
        if (getInteger(MachParam.MOTION_MODE) != c)
       	setParameter(MachParam.MOTION_MODE,c);

        // Any mode other than G0..G3 is treated as a canned cycle code.
        if (c == MachParam.G0_RapidPositioning)
            handleLinearInterpolation(true,f);
        else if (c == MachParam.G1_LinearInterpolation)
            handleLinearInterpolation(false,f);
        else if (c == MachParam.G2_ClockwiseArcInterpolation)
            handleArcInterpolation(true,f);
        else if (c == MachParam.G3_CounterClockwiseArcInterpolation)
            handleArcInterpolation(false,f);
        else
            handleCannedDrilling(f,c);
        if (g31)
            addMachCode(new Machcode(Machcode.SegmentType.WAIT_PROBE,m_FilePos));
    }


    /* ============== Stop compilation ============== */

    private boolean handleStop() {
        // M2 and M30 end the program, and their true result makes endLine tell the caller to stop.
        // M60 exchanges the pallet and then pauses.
        boolean m0 = getMCode(0.0);
        boolean m1 = getMCode(1.0);
        boolean m2 = getMCode(2.0);
        boolean m30 = getMCode(30.0);
        boolean m60 = getMCode(60.0);
        if (count(m0, m1, m2, m30, m60) > 1)
            throw newParseException("More than one of M0,M1,M30 or M60 on the same line");
        if (m0) {
            addMachCode(new Machcode.ControlCode(m_FilePos,Machcode.SegmentType.PAUSE));
            if (m_Trace)
                trace("pause");
        }

        if (m1) {
            addMachCode(new Machcode.ControlCode(m_FilePos,Machcode.SegmentType.COND_PAUSE));
            if (m_Trace)
                trace("pause conditionally");
        }

        if (m60) {
            addMachCode(new Machcode.ControlCode(m_FilePos,Machcode.SegmentType.EXCHANGE_PALETTE));
            addMachCode(new Machcode.ControlCode(m_FilePos,Machcode.SegmentType.PAUSE));
            if (m_Trace)
                trace("paletette change and pause");
        }

        if (m2) {
            addMachCode(new Machcode.ControlCode(m_FilePos,Machcode.SegmentType.STOP));
            if (m_Trace)
                trace("stop");
            return true;
        } else if (m30) {
            addMachCode(new Machcode.ControlCode(m_FilePos,Machcode.SegmentType.EXCHANGE_PALETTE));
            addMachCode(new Machcode.ControlCode(m_FilePos,Machcode.SegmentType.STOP));
            if (m_Trace)
                trace("paletette change and stop");
            return true;
        } else {
            return false;
        }
    }



    /**
     * Turns a tenths code back into text: 921 gives "92.1" and 540 gives "54".
     */
    private String  format(int n) {
    	String s = Integer.toString(n/10);
    	n = n % 10;
    	return (n == 0 ? s : s + "." + Integer.toString(n));
    }
    
    /* ============== Subroutines ============== */

    void handleSubroutine() throws Exception {
        // M98 calls a subroutine. M99, or M17 when Fadal is on, returns from one.
        boolean m98 = getMCode(98.0);
        boolean m99 = getMCode(99.0);
        boolean m17 = (Fadal ? getMCode(17.0) : false);
        if (m98 && m99)
            throw newParseException("Both M98 and M99 on the same line");
        if (m98 && m17)
           throw newParseException("Both M17 and M99 on the same line");
        if (m17 && m99)
            throw newParseException("Both M17 and M99 on the same line");
        if (m98) {
            // P is the program number, and it must be at least 1.
            Integer p = getIntegerWordValue('P');
            if (p == null)
                throw newParseException("P-word required for M98-code (call suboutine)");
            if (p < 1)
                throw newParseException("Repeat count P value " + p + " too small");
            
            int n = 1;
            if (Mach3) {
                final Integer l = getIntegerWordValue('L');
                final Integer q = getIntegerWordValue('Q');
                if (l != null && q != null)
                    throw newParseException("Both Q and L words speficied for M98-code (call suboutine)");
                if (l != null) {
                    if (l < 1)
                        throw newParseException("Repeat count L value " + l + " too small");
                    n = l;
                }   
                if (q != null) {
                    if (q < 1)
                        throw newParseException("Repeat count Q value " + q + " too small");
                    n = q;
                }
            }
            
            if (Mach4) {
                final Integer l = getIntegerWordValue('L');
                if (l != null) {
                    n = l;
                    if (p > 9999)
                        throw newParseException("P word value " + p + " must be 4 digits or less");
                }
            }
            
            
            // Under Fanuc, a P of five or more digits packs the count into its upper digits:
            // P30123 runs program 123 three times.
            if (Fanuc) {
                if (p >= 10000) {
                    n = p/10000;
                    p = p%10000;
                }
            }
            
            // The last comment names the subroutine file; without one, the subroutine is looked up
            // in the current file.
            String name = m_Parser.getLastComment();
            if (name == null || name.length() == 0)
            	name = m_Parser.getCurrentFileName();
            m_Parser.callSubroutine(name, p.intValue(), n);
            if (m_Trace)
                trace("M98 (call subroutine)");
        }
        if (m99 || m17) {
            if (m_Trace)
                trace("M99 (return from subroutine)");
            m_Parser.returnFromSubroutine();
        }
    }


    /**
     * Head of the record chain, starting with the start node that reset added.
     */
    public Machcode getCCodes() {
    	return m_CCodes;
    }

    
    /**
     * A comment beginning "MSG," or "PRINT," becomes an operator message. "MSG, hello" yields
     * MESSAGE "hello", because leading spaces are removed.
     */
    private void handleOperatorMsg() {
    	String s = m_Parser.getLastComment();
        if (s != null) {
        	String msg = null;
        	Machcode.OperatorMessageType type = null;
        	if (s.startsWith("MSG,")) {
        		msg = s.substring(4);
        		type = Machcode.OperatorMessageType.MESSAGE;
        	}
        	if (s.startsWith("PRINT,")) {
        		msg = s.substring(6);
        		type =Machcode.OperatorMessageType.PRINT;
        	}
        	if (msg != null) {
        		while (msg.startsWith(" "))
        			msg = msg.substring(1);
        		addMachCode(new Machcode.OperatorMessage(m_FilePos, type, msg));
        	}
        }
    }
	
	
  	/** process the G/M codes and words of this line and call all G-code extensions, return true if the program stops */
	

    boolean endLine() throws Exception {

        
        // Extensions run first, so any code or word they consume is no longer seen by the built-in
        // handlers.
        if (m_Extensions != null) {
            for (GCodeCompilerExtension e : m_Extensions)
                e.processGcodes(this);
        }
       
        
        // remember the position at the start of the line
        System.arraycopy(m_State.m_LocalPosition,0,m_State.m_PrevPos,0,m_State.m_PrevPos.length);
        
        // The handler order matters: distance mode, units and plane are set before motion so that
        // a move on the same line uses them, and G80 is handled before a new cycle.
        handleOperatorMsg();
        handleSetDistanceMode();
        handleRetractionMode();
       	handleSetFeedRateMode();
		handleSetFeedRate();
        handleSetSpindleSpeed();
        handleSelectTool();
        handleChangeTool();
        handleSpindleStartStop();
        handleCoolantOnOff();
        handleSetOverride();
        handleDwell();
        handlePolarMode();
        handleSetActivePlane();
        handleSetLengthUnits();
        handleSetRadiusCompensation();
        handleSetLengthCompensation();
        handleSetRotation();
        handleSetScaling();
        handleSetOffset();
        handleSelectCoordinateSystem();
        handleSetPathControlMode();
        handleSetArcCenterMode();
        handleGotoReferenceLocation();
        handleSetPartOrToolOffsets();
        handleCancelCannedCycles();
        handlePerformMotion();
        handleSubroutine();
        boolean b = handleStop();

        
        // apply the parameter assignments made on this line
        for (Parser.ParamSetting c: m_Parser.getSetParameters()) {
            // Parameter assignments are applied after the motion, so a move on this line still
            // uses the old values. They go through the double setter and are therefore marked as
            // set.
            setParameter(c.m_Param.intValue(), c.m_Value.doubleValue());
        }
        
        // Any G-code no handler consumed is an error and is listed as, for example, "G12,G13.1".
        if (! m_Gcodes.isEmpty()) {
            String s = null;
            for(Integer gi: m_Gcodes) {
                s = (s != null ? s + "," : "") + "G" + format(gi.intValue());
            }
            throw newParseException("Un-recognized G-code" + (m_Gcodes.size() > 1 ? "s" : "") + ": " + s);
        }

        
        if (! m_Mcodes.isEmpty()) {
            String s = null;
            for(Integer gi: m_Mcodes) {
                s = (s != null ? s + "," : "") + "m" + format(gi.intValue());
            }
            throw newParseException("Un-recognized M-code" + (m_Mcodes.size() > 1 ? "s" : "") + ": " + s);
        }

        
        // Any word letter no handler consumed is reported as an extra word.
        if (! m_WordValues.isEmpty()) {
            String s = null;
            for(Character c: m_WordValues.keySet())
                s = (s != null ? s + "," : "") + c;
            throw newParseException("Extra words: " + s);
        }

        // True only when handleStop saw M2 or M30.
        return b;
    }

	// used to add a control type segment
	@Override
	public void addMachCode(Runnable r) {
		 // Wraps the callback in a record at the current file position, so extensions can add
		 // actions to the chain.
		 addMachCode(new Machcode.Callback(m_FilePos, r));
	}
	

}
