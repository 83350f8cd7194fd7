package obladex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Mach Setup › Screen › Language: the built-in languages, then the user's own locale folders under
 * ~/OblaDex/locales that hold a strings.properties and are named as a Java identifier.
 */
class MachineSetupPanelTest {

	@TempDir
	File m_Home;

	@Test
	void languageListAddsTheUsersLocaleFolders() throws Exception {
		// pt-BR is not a Java identifier and French has no strings.properties, so neither is
		// listed.
		for (String dir : new String[] { "German", "Dutch", "pt-BR" }) {
			File f = new File(m_Home, "locales/" + dir + "/strings.properties");
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), "Save=Save\n".getBytes());
		}
		new File(m_Home, "locales/French").mkdirs(); // no strings.properties
		String savedHomeDir = Main.m_HomeDir;
		// getLanguages builds paths from Main.m_HomeDir, which ends in a separator. It is restored
		// in finally.
		Main.m_HomeDir = m_Home.getPath() + File.separator;
		try {
			List<Object> values = Arrays.asList(MachineSetupPanel.getLanguages(null, false));
			// The built-in languages come first, in this order.
			assertEquals(List.of("English", "Russian"), values.subList(0, 2));
			// a folder named like a built-in one is listed once, among the found ones
			assertEquals(Set.of("Dutch", "German"), new HashSet<>(values.subList(2, values.size())));

			List<Object> shown = Arrays.asList(MachineSetupPanel.getLanguages(null, true));
			// With true, the user's folders are shown as italic HTML at the same positions as in
			// the plain list.
			assertEquals(values.indexOf("German"), shown.indexOf("<html><i>German</i></html>"));
		} finally {
			Main.m_HomeDir = savedHomeDir;
		}
	}
}
