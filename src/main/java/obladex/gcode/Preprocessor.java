/*
 * Single-method contract that maps one input line to a rewritten line.
 */
package obladex.gcode;

public interface Preprocessor {
    String preprocess(String line);
}
