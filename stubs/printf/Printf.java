package printf;

/**
 * Stand-in for the outside printf library, which no registry serves: only the call this project
 * makes, printing the line to standard output.
 */
public class Printf {

	public static void println(String line) {
		System.out.println(line);
	}
}
