package obladex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import brivatro.BrivaTroComm;
import obladex.gcode.MachState;

/**
 * Keys and pendant buttons as Main joins them: the shortcut table read from the settings, a key
 * name dispatched to its named action, and the table saved into the settings and read back.
 */
class ShortcutManagerTest {

	@TempDir
	File m_Home;

	private String m_SavedHome;

	/**
	 * user.home is JVM-wide, so it points at the temp folder for each test and is put back
	 * afterwards. Main then reads and writes its settings there, not in the real home.
	 */
	@BeforeEach
	void setHome() {
		m_SavedHome = System.getProperty("user.home");
		System.setProperty("user.home", m_Home.getPath());
	}

	@AfterEach
	void restoreHome() {
		System.setProperty("user.home", m_SavedHome);
	}

	@Test
	void keyNamesDispatchTheirActionsAndSurviveSaving() throws Exception {
		MachState state = new MachState("TEST", true);
		Main main = new Main(state, false, new Joystick(), m_Home.getPath(),
				m_Home.getPath() + "/OblaDex-Mach-Config.ecnc2", new BrivaTroComm());

		// the WHB04 pendant's Spindle button, under the name the default table gives it
		assertTrue(Main.m_ShortCutManager.dispatchShortcutEvent(null, ShortcutManager.Press.PRESSED, "HB04:Spindle"));
		assertEquals(true, state.getParam(15126));
		// a key with no shortcut is left to the rest of the window
		assertFalse(Main.m_ShortCutManager.dispatchShortcutEvent(null, ShortcutManager.Press.PRESSED, "CTRL F9"));

		// Save writes the table into the settings; a restart reads it back from the file
		Main.m_ShortCutManager.storeShortcuts(state);
		MachState restarted = new MachState("TEST", false);
		// The JSON round trip carries only what storeShortcuts wrote into the settings.
		restarted.loadStateFromJSON(state.getStateAsJSON());
		// The reloaded manager is built on main, so its action toggles the live state. The second
		// press therefore flips 15126 back to false. A shortcut lost in saving would make dispatch
		// return false.
		ShortcutManager reloaded = new ShortcutManager(main);
		reloaded.loadShortcuts(restarted);
		assertTrue(reloaded.dispatchShortcutEvent(null, ShortcutManager.Press.PRESSED, "HB04:Spindle"));
		assertEquals(false, state.getParam(15126));
	}
}
