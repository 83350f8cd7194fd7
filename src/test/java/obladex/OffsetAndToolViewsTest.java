package obladex;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obladex.plugin.ConnectionState;
import com.obladex.uwk.UWKit;
import com.obladex.uwk.widgets.FileDialogCallback;
import com.obladex.uwk.widgets.Layout;

import brivatro.BrivaTroComm;
import brivatro.BrivaTroSimulator2;
import obladex.gcode.MachState;
import swing.SwingWidgetFactory;

/**
 * The Coordinates, Work Offsets and Tool Setup views as a user drives them: the program and its
 * main window are built as Main builds them (the window is never shown), connected to the TOAD4+
 * simulator, and the views' buttons are clicked.
 */
class OffsetAndToolViewsTest {

	/**
	 * Static, so one scratch home serves the single Main that all tests share.
	 */
	@TempDir
	static File m_Home;

	static String m_SavedHome;
	static File m_ChosenFile;
	static Main m_Main;
	static MachState m_State;

	@BeforeAll
	static void startOnTheSimulator() throws Exception {
		m_SavedHome = System.getProperty("user.home");
		// Main keeps its files under user.home. stop() restores it.
		System.setProperty("user.home", m_Home.getPath());
		m_State = new MachState("MACHCONTROLLER", true);
		SwingUtilities.invokeAndWait(() -> {
			m_Main = new Main(m_State, false, null, m_Home.getPath(), new File(m_Home, "config.ecnc2").getPath(), new BrivaTroComm());
			// the file dialog answers with the file the test chose
			UWKit.m_Factory = new SwingWidgetFactory(0, null) {
				@Override public void showFileDialog(String dir, boolean save, FileDialogCallback callback) {
					callback.onFileSelected(m_ChosenFile.getPath());
				}
			};
			new MainWindow(m_Main);
		});
		m_Main.m_MachController.setConnectionState(ConnectionState.SIMULATION);
		// No timeout here; a simulator that never connects hangs the class.
		while (m_Main.m_MachController.getConnectionState() != ConnectionState.SIMULATION)
			Thread.sleep(10);
	}

	@AfterAll
	static void stop() {
		// Shut the simulator down before restoring user.home.
		m_Main.m_MachController.setConnectionState(ConnectionState.SHUTDOWN);
		System.setProperty("user.home", m_SavedHome);
	}

	/**
	 * Runs G-code through the main window and waits up to 30 s. The callback gets null on success,
	 * or else the error, which then shows in the failed assertion.
	 */
	private static void run(String gcode) throws Exception {
		CompletableFuture<Object> done = new CompletableFuture<>();
		Main.m_MainWindow.execute(gcode, error -> done.complete(error == null ? "done" : error));
		assertEquals("done", done.get(30, TimeUnit.SECONDS));
	}

	private static void click(Layout view, String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> find((Container)view, text).doClick());
	}

	/**
	 * Only visible buttons match, so a hidden button with the same text is passed over.
	 */
	private static AbstractButton find(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton)child).getText()) && child.isVisible())
				return (AbstractButton)child;
			AbstractButton b = child instanceof Container ? find((Container)child, text) : null;
			if (b != null)
				return b;
		}
		return null;
	}

	@Test
	void coordinatesViewShowsWhatRunningGCodeSetsAndClearClearsIt() throws Exception {
		Layout[] view = new Layout[1];
		SwingUtilities.invokeAndWait(() -> view[0] = CoordinatesPanel.newOffsetsPanel(m_Main, m_State));
		run("G92 X10 Y20\nG51 X2 Y3\n");
		// the view's fields are bound to these parameters of the running machine state
		assertEquals(-10.0, m_State.getParamDouble(5211), 1e-9);
		assertEquals(-20.0, m_State.getParamDouble(5212), 1e-9);
		assertEquals(3.0, m_State.getParamDouble(5192), 0.0);
		assertTrue(m_State.getParamBoolean(15135));

		click(view[0], "Clear (G92.1)");
		click(view[0], "Clear (G50)");
		assertEquals(0.0, m_State.getParamDouble(5212), 0.0);
		assertEquals(1.0, m_State.getParamDouble(5192), 0.0);
		assertFalse(m_State.getParamBoolean(15135));
	}

	@Test
	void probeTouchPutsTheTouchedEdgeAtHalfTheProbeDiameter() throws Exception {
		Layout[] view = new Layout[1];
		SwingUtilities.invokeAndWait(() -> view[0] = WorkOffsetPanel.newWorkOffsetPanel(m_Main, m_State));
		m_State.setParam(15190, true);   // Use PROBE to Touch
		m_State.setParam(15151, 2.0);    // probe diameter
		// a 4 mm ring around the machine origin with a 2 mm probe in it: touches at X 1
		BrivaTroSimulator2.setSimulatedProbe(0, 0, 4, 0, 0, 2);
		int offsetX = MachState.getWorkOffsetBaseIndex(m_State.getParamInt(5220));
		double before = m_State.getParamDouble(offsetX);

		click(view[0], "Touch -X");
		// Probing runs in the background. Poll up to 30 s until the X offset changes.
		for (int i = 0; i < 300 && m_State.getParamDouble(offsetX) == before; ++i)
			Thread.sleep(100);
		// parameter 2000 holds the local X where the probe tripped
		double touchedMachineX = m_State.getParamDouble(2000) + before;
		// 0.02 allows for where the simulated probe trips.
		assertEquals(1.0, touchedMachineX, 0.02);
		// The touched edge reads -1 in local X: half of the 2 mm probe diameter.
		assertEquals(-1.0, touchedMachineX - m_State.getParamDouble(offsetX), 1e-9);
	}

	@Test
	void toolTableSavesAndLoadsBackAndTouchTakesTheLengthWhereZIs() throws Exception {
		Layout[] view = new Layout[1];
		SwingUtilities.invokeAndWait(() -> view[0] = ToolSetupPanel.newToolOffsetPanel(m_Main, m_State));
		m_State.setParam(15352, ";");   // list item separator: decimals take a comma
		m_State.getVariable(1073741824, 0).setValue(6.35);
		m_State.getVariable(1073741825, 0).setValue(12.7);
		// The stubbed dialog answers with this path, and Save adds ".csv" to it.
		m_ChosenFile = new File(m_Home, "tools");

		click(view[0], "Save\u2026");
		List<String> lines = Files.readAllLines(new File(m_Home, "tools.csv").toPath());
		assertEquals(256, lines.size());
		assertEquals("1; 6,3500; 12,7000", lines.get(1));

		m_ChosenFile = new File(m_Home, "tools.csv");
		m_State.getVariable(1073741824, 0).setValue(1.0);
		click(view[0], "Load\u2026");
		assertEquals(6.35, m_State.getParamDouble(1073741824, 0), 1e-9);

		// one bad line and nothing of the file is taken
		Files.write(m_ChosenFile.toPath(), List.of("#tool; diameter; length", "2; 3,0; 4,0", "256; 1,0"));
		click(view[0], "Load\u2026");
		// Tool 2's values from the good line are not taken either.
		assertEquals(0.0, m_State.getParamDouble(1073741824, 1), 0.0);

		// manual Touch at Z 20 over a 5 mm gage: length 15 for the current tool
		m_State.setParam(15147, 2);
		m_State.setParam(15153, 5.0);
		run("G90 G49 G0 Z20\n");
		click(view[0], "Touch");
		// Z 20 less the 5 mm gage: 15.
		assertEquals(15.0, m_State.getParamDouble(1073741825, 1), 1e-9);
	}
}
