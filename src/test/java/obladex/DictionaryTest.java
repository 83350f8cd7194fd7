/*
 * Checks lookup through stacked dictionary layers: bundled locales match keys with spaces and
 * non-ASCII text and give back the key when nothing matches. An untranslated key is written to a
 * capture stream as a properties line, and once that line is saved in the user's locale folder it
 * is used on the next load.
 */
package obladex;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loads the dictionary layers in the order of Main.loadDictionary, with a scratch folder standing
 * for Main.m_HomeDir.
 */
class DictionaryTest {

	@TempDir
	File m_Home;

	private Dictionary load(String dictionaryName) {
		String homeDir = m_Home.getPath() + File.separator;
		Dictionary dictionary = new Dictionary("Did not");
		dictionary.load(Main.class, "strings.properties");
		dictionary.load(new File(homeDir + File.separator + "strings.properties"));
		dictionary.load("obladex.locales." + dictionaryName + ".Locale", "strings.properties");
		dictionary.load(new File(homeDir + "locales" + File.separator + dictionaryName + File.separator + "strings.properties"));
		return dictionary;
	}

	@Test
	void bundledLocalesFindKeysWithSpacesAndNonAsciiText() {
		assertEquals("Positieweergave", load("Dutch").lookup("Position Display"));
		assertEquals("Щуп на 180°", load("Russian").lookup("Probe at 180°"));
		assertEquals("No such text", load("Russian").lookup("No such text"));
	}

	@Test
	void capturedLineOfAKeyWithAHintTranslatesItFromTheUsersOwnLocale() throws Exception {
		Dictionary untranslated = load("Swedish");
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		untranslated.m_CaptureTranslation = new PrintStream(captured, true, "UTF-8");
		// With no translation, the text before a key's º hint is returned, here Touch.
		assertEquals("Touch", untranslated.lookup("Touchºtool length"));

		String line = captured.toString("UTF-8").trim();
		// The captured key escapes º and the space as a properties file needs, with the
		// untranslated text as its value.
		assertEquals("Touch\\u00BAtool\\ length = Touch", line);

		File localeDir = new File(m_Home, "locales" + File.separator + "Swedish");
		localeDir.mkdirs();
		Files.writeString(new File(localeDir, "strings.properties").toPath(), line.replace("= Touch", "= Känn") + "\n", UTF_8);

		Dictionary swedish = load("Swedish");
		assertEquals("Känn", swedish.lookup("Touchºtool length"));
		// Only the exact key, hint included, is translated; the same word with another hint still
		// reads Touch.
		assertEquals("Touch", swedish.lookup("Touchºwork offset"));
	}
}
