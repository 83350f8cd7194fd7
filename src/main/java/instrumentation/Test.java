/*
 * Declares an empty public class with no fields or methods.
 */
package instrumentation;

public class Test {}
