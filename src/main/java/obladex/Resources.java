/*
 * Declares a class whose main method has an empty body, so running it does nothing.
 */
package obladex;

public class Resources {
	
	
    public static void main(String[] args) {
    }
}
