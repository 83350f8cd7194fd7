/*
 * Declares an empty public class with no fields or methods.
 */
package obladex.gcode;

public class TestRadiusCompensator {
}
