/*
 * Parses G-code files line by line and passes the result to an Interpreter. parseFile reads each
 * line through a FileReader, optionally passes it through a Preprocessor, and scans it with a
 * one-character lookahead lexer (m_Char, m_Index, m_Line). The lexer turns each line into letter
 * words, comments and parameter assignments. For each parsed line the Interpreter gets startLine,
 * then one processWord per word, then endLine; when endLine returns true, parsing stops. Bracketed
 * expressions are evaluated with a small operator-precedence stack. Subroutine calls move the
 * FileReader to a matching O-number line.
 */
package obladex.gcode;

import java.io.FileNotFoundException;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Parser {
    /**
     * Current lookahead character, upper-cased, and 0 at end of line; after nextChar it is never a
     * space or tab.
     */
    private char m_Char;
    private String m_Line;
    /**
     * Index of the next unread character in m_Line; newParseException also uses it to place the
     * caret.
     */
    private int m_Index;
    /**
     * When true, parseLine skips lines starting with '/'; when false it steps over the slash and
     * parses the rest.
     */
    private boolean m_BlockDelete;                           // Default block delete
    /**
     * Assignments found on the current line; cleared at the start of every parseLine, so read them
     * through getSetParameters before the next line is parsed.
     */
    private List<ParamSetting> m_SetParameters = new LinkedList<>();
    private Interpreter m_Interpreter;
    private FileReader m_FileReader;
    /**
     * Text of the last parenthesised comment on the current line; parse resets it to null.
     */
    private String m_LastComment;
    /**
     * Number of lines parseFile handled without a stop request; reset to 0 for each file.
     */
    private int m_LineOrdinal;

    public String getLine() {return m_Line;}

    /**
     * The interpreter gets a back-reference through initInterpreter(this) so it can call into this
     * parser, for example callSubroutine.
     */
    public Parser(Interpreter interpreter)
    {
        m_Interpreter = interpreter;
        m_Interpreter.initInterpreter(this);
    }

    private char peekNextChar()
    {
        if(m_Index < m_Line.length())
            return Character.toUpperCase(m_Line.charAt(m_Index));
        return 0;
    }

    /**
     * Skips spaces and tabs, so "G 0 1" lexes like "G01"; at end of line m_Char becomes 0, which
     * ends the loop because 0 is not blank.
     */
    private void nextChar()
    {
        while(true)
        {
            if(m_Index < m_Line.length())
                m_Char = Character.toUpperCase(m_Line.charAt(m_Index++));
            else
                m_Char = 0;
            if(m_Char != ' ' && m_Char != '\t')
                break;
        }
    }

    /**
     * Keeps case and whitespace; only comment text is read this way.
     */
    private char nextRawChar()
    {
        if(m_Index < m_Line.length())
            return m_Line.charAt(m_Index++);
        return 0;
    }

    /**
     * Does not load m_Char, so callers must call nextChar before testing the lookahead.
     */
    private void parse(String line)
    {
        m_Line = line;
        m_Index = 0;
        m_LastComment = null;
    }

    public String getCurrentFileName()
    {
        return m_FileReader.getFileName();
    }

    public String getLastComment()
    {
        return m_LastComment;
    }

    /**
     * The indent is one space shorter than "line: ", so the caret lands under the character at
     * m_Index-1, which is the current m_Char when no blanks were skipped; tabs are copied so the
     * caret stays aligned.
     */
    ParseException newParseException(String lex)
    {
        StringBuffer buf = new StringBuffer();
        buf.append("\n");
        buf.append("ERROR: ");
        if(lex != null)
            buf.append(lex);
        else
            buf.append("null");
        buf.append("\n");
        buf.append("line: ");
        buf.append(m_Line);
        buf.append("\n");
        buf.append("     ");
        for(int i = 0; i < m_Index; ++i)
        {
            if(m_Line.charAt(i) == '\t')
                buf.append('\t');
            else
                buf.append(' ');
        }
        buf.append("^\n");
        // Takes its position from m_FileReader, so parseFile must have created the reader before
        // any error is raised.
        FilePos filePos = m_FileReader.getFilePos();
        return new ParseException(buf.toString(), lex, filePos);
    }

    public List<ParamSetting> getSetParameters()
    {
        return m_SetParameters;
    }

    /**
     * Returns true only when the interpreter's endLine asks to stop reading the file.
     */
    private boolean parseLine(FilePos filePos, String line) throws Exception
    {
        // Clearing first keeps the previous line's assignments from being applied again.
        m_SetParameters.clear();
        parse(line);
        // A skipped line returns false so the file continues, and the interpreter never sees it.
        if(line.startsWith("/") && m_BlockDelete) {
            return false;
        }
        // A line starting with "//" keeps index 0; its first '/' then fails every segment test and
        // parseEndOfLine accepts it as a comment.
        if(line.startsWith("/") && !line.startsWith("//")) {
            m_Index = 1;
        }
        if(line.startsWith("%")) {
            return false;
        }

        // startLine comes before any processWord so that the words of this line are reported after
        // the line's file position.
        m_Interpreter.startLine(filePos);
        nextChar();

        parseLineNumber();

        // Segments may come in any order and are consumed until none matches.
        while(parseSegment())
            ;

        parseEndOfLine();
        return m_Interpreter.endLine();
    }

    /**
     * Accepts end of line or a "//" trailing comment, leaving everything after the second slash
     * unread; a lone '/' or any other character is an error.
     */
    private void parseEndOfLine()
    {
        if(m_Char == 0)
            return;
        if(m_Char == '/') {
            nextChar();
            if(m_Char == '/') return;
        }

        throw newParseException("Expected end of line, found '" + m_Char + "'");
    }

    /**
     * Reads up to five digits after N; 48 is the code of '0'. k also counts the failing test, so k
     * == 1 means no digit at all. In "N123456" the sixth digit stays as lookahead and then fails
     * the end-of-line check. The number is only printed when tracing.
     */
    private boolean parseLineNumber()
    {
        if(m_Char != 'N')
            return false;
        nextChar();
        int nr = 0;
        int k = 0;
        while(k++ < 5 && Character.isDigit(m_Char))
        {
            nr = nr * 10 + m_Char - 48;
            nextChar();
        }
        if(k == 1)
            throw newParseException("Expted a line number of after word 'N'");
        if(m_Interpreter.m_Trace)
            System.out.print("line no: " + nr + " ");
        return true;
    }

    /**
     * Short-circuit order: a letter is always taken as a word, so '(' , ';' and '#' are only tried
     * when the lookahead is not a letter.
     */
    private boolean parseSegment()
    {
        return parseMidLineWord() || parseComment() || parseParameterSetting();
    }

    /**
     * For example "X-1.5" calls processWord('X', -1.5).
     */
    private boolean parseMidLineWord()
    {
        Character letter = parseMidLineLetter();
        if(letter == null)
            return false;
        Double value = parseRealValue();
        if(value == null)
            throw newParseException("Real value expected after word '" + letter + "'");
        m_Interpreter.processWord(letter.charValue(), value.doubleValue());
        return true;
    }

    private boolean isLetter(char c)
    {
        // Because m_Char is upper-cased, lower-case input letters also pass this A to Z test.
        return c >= 65 && c <= 90;
    }

    private Character parseMidLineLetter()
    {
        char ch = m_Char;
        if(!isLetter(ch))
        {
            return null;
        } else
        {
            nextChar();
            return ch;
        }
    }

    /**
     * Applies an optional sign to a plain number, a bracketed expression, a parameter reference or
     * a function, tried in that order; "-[2*3]" gives -6. A sign that is followed by none of these
     * has already been consumed when null is returned.
     */
    private Double parseRealValue()
    {
        Double d = null;

        // 0 means no sign was seen; it becomes +1 below.
        int multiplier = 0;
        if(m_Char == '+')
            multiplier = +1;
        else
        if(m_Char == '-')
            multiplier = -1;
        if(multiplier != 0)
            nextChar();
        else
            multiplier = +1;

        d = parseRealNumber();
        if(d != null)
            return d.doubleValue() * multiplier;
        d = parseExpression();
        if(d != null)
            return d.doubleValue() * multiplier;
        d = parseParameterValue();
        if(d != null)
            return d.doubleValue() * multiplier;
        d = parseUnaryCombo();
        if(d != null)
            return d.doubleValue() * multiplier;
        return null;
    }

    /**
     * Accepts ".5", "12", "12." and "12.5". Blanks are skipped between digits, so "1 2.5" reads as
     * 12.5.
     */
    private Double parseRealNumber()
    {
        StringBuffer buf = null;

        try {
            if (m_Char == '.') {
                buf = new StringBuffer();
                buf.append(m_Char);
                nextChar();
                if (!Character.isDigit(m_Char))
                    throw newParseException("Digit expected after a decimal point, found '" + m_Char + "'");
                while (Character.isDigit(m_Char)) {
                    buf.append(m_Char);
                    nextChar();
                }
                return Double.parseDouble(buf.toString());
            }
            if (!Character.isDigit(m_Char))
                return null;

            buf = new StringBuffer();
            while (Character.isDigit(m_Char)) {
                buf.append(m_Char);
                nextChar();
            }
            if (m_Char == '.') {
                buf.append(m_Char);
                nextChar();
                while (Character.isDigit(m_Char)) {
                    buf.append(m_Char);
                    nextChar();
                }
            }
            return Double.parseDouble(buf.toString());
        } catch (NumberFormatException e) {
            throw newParseException("Bad real number '" + buf + "'");
        }
    }

    /**
     * Functions that take one bracketed argument; the trigonometric ones work in degrees.
     */
    enum UnaryOp
    {
        ABS, ACOS, ASIN, COS, EXP, FIX, FUP, LN, ROUND, SIN, SQRT, TAN
    }

    /**
     * toString returns the source spelling from the reverse map, so error messages show "*" rather
     * than TIMES.
     */
    enum BinaryOp
    {
        PLUS, MINUS, TIMES, DIVIDED_BY, MODULO, POWER, XOR, AND, OR;

        public String toString()
        {
            return m_ReverseBinaryOpLookup.get(this);
        }
    }

    /**
     * Keys are upper-case names, matching the upper-cased lexer output.
     */
    private static Map<String, UnaryOp> m_UnaryOpLookup = new Hashtable<String, UnaryOp>();
    private static Map<String, BinaryOp> m_BinaryOpLookup;
    private static Map<BinaryOp, String> m_ReverseBinaryOpLookup;

    static {
        m_UnaryOpLookup.put("ABS", UnaryOp.ABS);
        m_UnaryOpLookup.put("ACOS", UnaryOp.ACOS);
        m_UnaryOpLookup.put("ASIN", UnaryOp.ASIN);
        m_UnaryOpLookup.put("COS", UnaryOp.COS);
        m_UnaryOpLookup.put("EXP", UnaryOp.EXP);
        m_UnaryOpLookup.put("FIX", UnaryOp.FIX);
        m_UnaryOpLookup.put("FUP", UnaryOp.FUP);
        m_UnaryOpLookup.put("LN", UnaryOp.LN);
        m_UnaryOpLookup.put("ROUND", UnaryOp.ROUND);
        m_UnaryOpLookup.put("SIN", UnaryOp.SIN);
        m_UnaryOpLookup.put("SQRT", UnaryOp.SQRT);
        m_UnaryOpLookup.put("TAN", UnaryOp.TAN);
        m_BinaryOpLookup = new Hashtable<String, BinaryOp>();
        m_BinaryOpLookup.put("*", BinaryOp.TIMES);
        m_BinaryOpLookup.put("/", BinaryOp.DIVIDED_BY);
        m_BinaryOpLookup.put("+", BinaryOp.PLUS);
        m_BinaryOpLookup.put("-", BinaryOp.MINUS);
        m_BinaryOpLookup.put("MOD", BinaryOp.MODULO);
        m_BinaryOpLookup.put("**", BinaryOp.POWER);
        m_BinaryOpLookup.put("XOR", BinaryOp.XOR);
        m_BinaryOpLookup.put("AND", BinaryOp.AND);
        m_BinaryOpLookup.put("OR", BinaryOp.OR);
        // The reverse map is exact because each BinaryOp has exactly one spelling in the forward
        // map.
        m_ReverseBinaryOpLookup = new Hashtable<BinaryOp, String>();
        for(String s : m_BinaryOpLookup.keySet())
            m_ReverseBinaryOpLookup.put(m_BinaryOpLookup.get(s), s);
    }


    /**
     * Word operators such as MOD and AND are read as a letter run; an unknown run returns null
     * with its letters already consumed. At ']' it returns null without consuming anything.
     */
    private BinaryOp parseBinaryOperation()
    {
        BinaryOp op = null;
        String name = parseOperationName();
        if(name != null)
        {
            op = m_BinaryOpLookup.get(name);
        } else
        {
            String s = Character.toString(m_Char);
            // The first '*' is consumed to look at the next character. For "**" the second star is
            // consumed below; for a single '*' nothing more is consumed.
            if(m_Char == '*')
            {
                nextChar();
                if(m_Char == '*')
                    s = "**";
            }
            op = m_BinaryOpLookup.get(s);
            if(op != null && !"*".equals(s))
                nextChar();
        }
        return op;
    }

    /**
     * A null operator, meaning the expression has ended, gets the lowest level 1 and so forces
     * every pending operation to reduce. The logical operators share the level of + and -.
     */
    private int precedence(BinaryOp op)
    {
        if(op == null)
            return 1;
        switch(op)
        {
            case PLUS:
            case MINUS:
            case AND:
            case OR:
            case XOR:
                return 2;
            case TIMES:
            case DIVIDED_BY:
            case MODULO:
                return 3;
            case POWER:
                return 4;
        }
        throw new IllegalArgumentException("Unimplemented BinaryOp bug");
    }

    /**
     * AND, OR and XOR treat any nonzero value as true and return 1.0 or 0.0.
     */
    private double calculate(double x, BinaryOp op, double y)
    {
        switch(op)
        {
            case PLUS:
                return x + y;
            case MINUS:
                return x - y;
            case TIMES:
                return x * y;
            case DIVIDED_BY:
                if(y == 0.0)
                    throw newParseException("Divide " + x + " by zero");
                return x / y;
            // Shifts a negative remainder by |y| so that the result lies in [0, |y|): -7 MOD 3
            // gives -1 + 3 = 2.
            case MODULO:
                double d = x % y;
                if(d < 0.0D)
                    d += Math.abs(y);
                return d;
            case POWER:
                // A negative base with a fractional exponent, such as -8 ** 0.5, is rejected here
                // instead of yielding NaN from Math.pow.
                if(x < 0.0D && y != Math.floor(y))
                    throw newParseException("Raise negative value '" + x + "' value to a non integer '" + y + "'power");
                else
                    return Math.pow(x, y);
            case XOR:
                boolean x1 = x != 0.0D;
                boolean y1 = y != 0.0D;
                boolean z = x1 ^ y1;
                return !z ? 0.0D : 1.0D;
            case AND:
                x1 = x != 0.0D;
                y1 = y != 0.0D;
                z = x1 && y1;
                return !z ? 0.0D : 1.0D;
            case OR:
                x1 = x != 0.0D;
                y1 = y != 0.0D;
                z = x1 || y1;
                return !z ? 0.0D : 1.0D;
        }
        throw new IllegalArgumentException("Unimplemented BinaryOp bug");
    }

    /**
     * value[i] and op[i] form a stack whose operator precedences strictly increase, which keeps
     * the index small. Trace of [1+2*3]: * outranks + and is pushed; ']' gives a null op, which
     * reduces 2*3 to 6 and then 1+6 to 7. Equal precedence reduces at once, so [8-2-1] is 5 and **
     * also groups from the left.
     */
    private Double parseExpression()
    {
        if(m_Char != '[')
            return null;
        nextChar();
        Double[] value = new Double[5];
        BinaryOp[] op = new BinaryOp[5];
        value[0] = parseRealValue();
        op[0] = parseBinaryOperation();
        if(value[0] == null)
            throw newParseException("Expected a real value after the '[' in expression");

        int stackTop = 1;
        // The loop ends once everything has been folded into value[0] and op[0] is null.
        while(op[0] != null)
        {
            value[stackTop] = parseRealValue();
            op[stackTop] = parseBinaryOperation();
            if(value[stackTop] == null)
                throw newParseException("Expected a real value after the binary operator '" + op[stackTop - 1] + "'");
            if(precedence(op[stackTop]) > precedence(op[stackTop - 1]))
            {
                stackTop++;
                continue;
            }
            // reduce the stack while the new operator does not bind tighter
            for(; precedence(op[stackTop]) <= precedence(op[stackTop - 1]); stackTop--)
            {
                value[stackTop - 1] = calculate(value[stackTop - 1].doubleValue(), op[stackTop - 1], value[stackTop].doubleValue());
                op[stackTop - 1] = op[stackTop];
                if(stackTop <= 1 || precedence(op[stackTop - 1]) > precedence(op[stackTop - 2]))
                    break;
            }

        }
        // An unknown operator name also ends up here, because it returned null before the ']'.
        if(m_Char != ']')
            throw newParseException("Expected ']' at the end of an expression");
        nextChar();
        return value[0];
    }

    /**
     * Rounds with rint and accepts the value only if it is unchanged: 3.0 gives 3, while 3.5 is an
     * error.
     */
    private int integerValue(Double value)
    {
        if(value == null)
            throw newParseException("Expected a number, found '" + m_Char + "'");
        double id = Math .rint(value.doubleValue());
        if(!(value.doubleValue() == id))
            throw newParseException("Expected an integer, found '" + value + "'");
        else
            return (int)id;
    }

    /**
     * The index may itself be an expression or a reference, so "#[2+3]" addresses parameter 5 and
     * "##1" uses parameter 1's value as the index.
     */
    private Integer parseParameterIndex()
    {
        Double value = parseRealValue();
        if(value == null)
            return null;
        double id = Math.rint(value.doubleValue());
        if(!(value.doubleValue() == id))
            throw newParseException("Expected an integer, found '" + value + "'");
        else
            return (int)id;
    }

    /**
     * #0 always reads as 0 without asking the interpreter; other indices must lie within
     * 1..MAX_ACCESSIBLE_PARAMETER_NUMBER.
     */
    private Double parseParameterValue()
    {
        if(m_Char != '#')
            return null;
        nextChar();
        Integer index = parseParameterIndex();
        if(index == null)
            throw newParseException("Expected a parameter index, found '" + m_Char + "'");
        if(index < 0 || index > MachParam.MAX_ACCESSIBLE_PARAMETER_NUMBER)
            throw newParseException("Parameter number " + index + " out of range.");
        if(index == 0)
            return 0.0D;
        else
            return m_Interpreter.getDouble(index);
    }

    /**
     * If the letter run is neither a known function nor ATAN, the letters are consumed and null is
     * returned, which the caller then reports as a missing value.
     */
    private Double parseUnaryCombo()
    {
        String op = parseOperationName();
        if(op == null)
            return null;
        Double result = parseOrdinaryUnaryCombo(op);
        if(result != null)
            return result;
        result = parseArctangetCombo(op);
        if(result != null)
            return result;
        return null;
    }

    private String parseOperationName()
    {
        if(isLetter(m_Char))
        {
            StringBuffer buf = new StringBuffer();
            while(isLetter(m_Char))
            {
                buf.append(m_Char);
                nextChar();
            }
            return buf.toString();
        } else
        {
            return null;
        }
    }

    private UnaryOp parseOrdinaryUnaryOperation(String op)
    {
        return m_UnaryOpLookup.get(op);
    }

    /**
     * The argument must be bracketed, as in SIN[30], which gives 0.5. Domain errors throw
     * IllegalArgumentException, which carries no caret or file position.
     */
    private Double parseOrdinaryUnaryCombo(String op)
    {
        UnaryOp unaryOp = parseOrdinaryUnaryOperation(op);
        if(unaryOp == null)
            return null;
        Double value = parseExpression();
        if(value == null)
            throw newParseException("Expression expected after op '" + op + "'");
        switch(unaryOp)
        {
            case ABS:
                return Math.abs(value.doubleValue());
            case ACOS:
                if(Math.abs(value.doubleValue()) > 1.0D)
                    throw new IllegalArgumentException("Argument to ACOS out of range -1..1 '" + value + "'");
                else
                    return Math.toDegrees(Math.acos(value.doubleValue()));
            case ASIN:
                if(Math.abs(value.doubleValue()) > 1.0D)
                    throw new IllegalArgumentException("Argument to ASIN out of range -1..1  '" + value + "'");
                else
                    return Math.toDegrees(Math.asin(value.doubleValue()));
            case COS:
                return Math.cos(Math.toRadians(value.doubleValue()));
            case EXP:
                return Math.exp(value.doubleValue());
            // FIX floors and FUP ceils, so FIX[-2.5] is -3 and FUP[-2.5] is -2.
            case FIX:
                return Math.floor(value.doubleValue());
            case FUP:
                return Math.ceil(value.doubleValue());
            case LN:
                if(value.doubleValue() <= 0.0D)
                    throw new IllegalArgumentException("Argument to LN negative or zero '" + value + "'");
                else
                    return Math.log(value.doubleValue());
            case ROUND:
                // Rounds half away from zero: 2.5 gives floor(3.0) = 3 and -2.5 gives
                // ceil(-3.0) = -3.
                double d = value.doubleValue() >= 0.0D ? 0.5D : -0.5D;
                value = Double.valueOf(value.doubleValue() + d);
                return d > 0.0D ? Math.floor(value.doubleValue()) : Math.ceil(value.doubleValue());
            case SIN:
                return Math.sin(Math.toRadians(value.doubleValue()));
            case SQRT:
                if(value.doubleValue() < 0.0D)
                    throw new IllegalArgumentException("Argument to SQRT negative '" + value + "'");
                else
                    return Math.sqrt(value.doubleValue());
            case TAN:
                return Math.tan(Math.toRadians(value.doubleValue()));
        }
        throw new IllegalArgumentException("Bug, unimplementd unary operation '" + unaryOp + "'");
    }

    /**
     * Handles ATAN[y]/[x] and returns atan2 in degrees: ATAN[1]/[-1] gives 135. The '/' is
     * consumed here and is not taken as division.
     */
    private Double parseArctangetCombo(String op)
    {
        if(!"ATAN".equals(op))
            return null;
        Double yvalue = parseExpression();
        if(yvalue == null)
            throw newParseException("Expected expression for 'y' expected in ATAN[y]/[x]");
        if(m_Char != '/')
            throw newParseException("Expected '/' in ATAN[y]/[x]");
        nextChar();
        Double xvalue = parseExpression();
        if(xvalue == null)
            throw newParseException("Expected expression for 'x' expected in ATAN[y]/[x]");
        return Math.toDegrees(Math.atan2(yvalue.doubleValue(), xvalue.doubleValue()));
    }

    /**
     * ';' discards the rest of the line. '(' collects raw characters up to the first ')', so a
     * nested '(' does not need a matching ')'. Only the last comment on a line is kept.
     */
    private boolean parseComment()
    {
        if(m_Char == ';')
        {
            while(m_Char != 0) nextChar();
            return true;
        }
        if(m_Char != '(')
            return false;
        StringBuffer buf = new StringBuffer();
        for(char ch = nextRawChar(); ch != ')'; ch = nextRawChar())
            if(ch == 0)
                throw newParseException("Unexpected end of line in a comment");
            else
                buf.append(ch);
        // Reloads the lookahead after the closing parenthesis.
        nextChar();
        m_LastComment = buf.toString();
        return true;
    }

    /**
     * For "#5=[1+2]" it records (5, 3.0). The value is only queued in m_SetParameters and is not
     * passed to the interpreter here.
     */
    private boolean parseParameterSetting()
    {
        if(m_Char != '#')
            return false;
        nextChar();
        Integer paramIdx = parseParameterIndex();
        if(paramIdx == null)
            throw newParseException("Expected a parameter index, found '" + m_Char + "'");
        if(m_Char != '=')
            throw newParseException("Expected '=', found '" + m_Char + "'");
        nextChar();
        // The range checks run after '=' has been consumed, so their caret sits past the '='.
        if(paramIdx == 0)
            throw newParseException("Parameter number 0 cannot be assigned.");
        if(paramIdx < 0 || paramIdx > MachParam.MAX_ACCESSIBLE_PARAMETER_NUMBER)
            throw newParseException("Parameter number " + paramIdx + " out of range.");
        Double value = parseRealValue();
        if(value == null)
            throw newParseException("Expected a real value, found '" + m_Char + "'");
        m_SetParameters.add(new ParamSetting(paramIdx, value));
        return true;
    }

    void returnFromSubroutine()
    {
        boolean retval = m_FileReader.popCallStack();
        if(!retval)
            throw newParseException("Return from subroutine without a matching call");
    }

    /**
     * Opens fileName and scans forward with peekLine for a line "O<number>" whose number equals
     * subroutineId exactly (O100 matches 100.0). Calling parse here overwrites m_Line and m_Index,
     * so the calling line's remaining text is no longer available to the lexer.
     */
    void callSubroutine(String fileName, double subroutineId, int counter) throws Exception
    {
        String line;
        try {
            m_FileReader.readFromFile(fileName);
        } catch (FileNotFoundException e) {
            throw newParseException("File not found: "+fileName);
        }
        while(null != (line = m_FileReader.peekLine())) {
            parse(line);
            nextChar();
            if (m_Char == 'O') {
                nextChar();
                Double n = parseRealNumber();
                if(n != null && n.doubleValue() == subroutineId) {
                    // exit the loop with m_Line pointing to the subroutine name
                    m_FileReader.nextLine();
                    break;
                }
            }
            m_FileReader.nextLine();
        }
        // A null line means the file ran out without a match; %.0f prints 100.0 as "100".
        if(line == null) {
            throw newParseException(String.format("%s%.0f%s%s","Could not find subroutine '",subroutineId,"' in file ",fileName));
        }
        // Pushes counter-1 extra entries, so a counter of 3 pushes 2 and a counter of 1 or less
        // pushes none.
        for(int i = 1; i < counter; ++i)
            m_FileReader.pushCallStack();
    }

    /**
     * Unchecked, so it propagates out of the parse methods without throws clauses. getError gives
     * the short message and getMessage gives the full caret text.
     */
    public static class ParseException extends RuntimeException
    {

        public String getError()
        {
            return m_Error;
        }

        public FilePos getFilePos()
        {
            return m_FilePos;
        }

        private FilePos m_FilePos;
        private String m_Error;

        public ParseException(String s, String error, FilePos filePos)
        {
            // Falls back to the short message when no full text is given.
            super(s != null ? s : error);
            this.m_FilePos = filePos;
            this.m_Error = error;
        }
    }

    public Machcode getMachCode() {
        return m_Interpreter.getCCodes();
    }

    public Machcode parseFile(MachState machState, FileReader.FileAccessor contentAccesor, String filename) throws Exception {
        return parseFile(machState, contentAccesor, filename, null);
    }

    /**
     * Creates a new FileReader for each call and resets the interpreter with machState. The
     * preprocessor sees the raw line before the block-delete and '%' checks. The loop ends at end
     * of file or when endLine asks to stop, and the interpreter's accumulated codes are returned.
     */
    public Machcode parseFile(MachState machState, FileReader.FileAccessor contentAccesor, String filename, Preprocessor preprocessor) throws Exception {
        m_LineOrdinal = 0;
        m_FileReader = new FileReader(contentAccesor);
        m_FileReader.readFromFile(filename);
        m_Interpreter.reset(machState);
        String line;
        boolean stop;
        while (null != (line = m_FileReader.nextLine())) {
            if(preprocessor != null) {
                line = preprocessor.process(line);
            }
            stop = parseLine(m_FileReader.getFilePos(), line);
            if(stop)
            {
                break;
            }
            // The line that requested the stop is not counted.
            ++m_LineOrdinal;
        }
        return m_Interpreter.getCCodes();
    }

    public FileReader getFileReader(){return m_FileReader;}

    /**
     * This nested type, with method process, is the one parseFile takes; inside this class it
     * shadows the package-level Preprocessor, whose method is preprocess.
     */
    public interface Preprocessor {
        String process(String line);
    }

    /**
     * Pairs a parameter index with the value assigned to it on the current line.
     */
    static class ParamSetting
    {

        Integer m_Param;
        Double m_Value;

        public ParamSetting(Integer param, Double value)
        {
            this.m_Param = param;
            this.m_Value = value;
        }
    }

}
