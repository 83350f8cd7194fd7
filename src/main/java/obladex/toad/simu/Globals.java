/*
 * Empty public class with no fields or methods.
 */
package obladex.toad.simu;

public class Globals {
}
