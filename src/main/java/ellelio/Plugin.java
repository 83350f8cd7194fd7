/*
 * Subclass of the plugin base class whose init hook prints a greeting to standard output.
 */
package ellelio;

public class Plugin extends com.obladex.plugin.Plugin {

	@Override
	public void onInit() {
		System.out.println("Hello!");
	}
	
}
