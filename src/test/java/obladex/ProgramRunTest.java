package obladex;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obladex.plugin.ConnectionState;
import com.obladex.uwk.UWKit;

import brivatro.BrivaTroComm;
import motorcontrol.MachController;
import motorcontrol.MachiningState;
import obladex.gcode.MachState;
import swing.SwingWidgetFactory;

/**
 * A loaded program run as Main joins the parts: Main's constructor on the default board model
 * (TOAD4+), its main window built (shown only for the screen captures), Main.start() with its
 * 100 ms tick (the periodic tasks are run here by the test, so no timer outlives it), SIMU asked
 * for as its button does, and the buttons' actions pressed; the TOAD4+ simulator moves the axes.
 */
class ProgramRunTest {

	/** ends at X4 Y2 Z3; the X move takes about a second */
	static final String PROGRAM = "G21 G90\nG0 X0 Y0 Z1\nG1 X10 F600\nG1 Y5\nG0 X4 Y2 Z3\nM30\n";

	@TempDir
	static File m_Home;

	static String m_SavedHome;
	static Main m_Main;
	static MachController m_Mach;
	/**
	 * Repeating tasks that would have gone to timers. tick() runs them.
	 */
	static List<Runnable> m_Ticks = new ArrayList<>();

	@BeforeAll
	static void startAndLoad() throws Exception {
		m_SavedHome = System.getProperty("user.home");
		System.setProperty("user.home", m_Home.getPath());
		// a plug-in whose M177 queues code for the machine and whose panel replaces the tool path's
		File plugin = new File(m_Home, "OblaDex/plugins/queued/demo/Queued.java");
		plugin.getParentFile().mkdirs();
		Files.writeString(plugin.toPath(), "package demo;\n"
			+ "public class Queued extends com.obladex.plugin.Plugin {\n"
			+ "  @Override public com.obladex.gcode.GCodeCompilerExtension onCreateGCodeCompilerExtension() {\n"
			+ "    return compiler -> { if (compiler.getMCode(177)) { Double p = compiler.getWordValue('P');\n"
			+ "      compiler.addMachCode(() -> System.setProperty(\"demo.m177\", \"P\" + p)); } };\n"
			+ "  }\n"
			+ "  @Override public com.obladex.uwk.widgets.Layout onCreateToolpathPanel() {\n"
			+ "    com.obladex.uwk.widgets.Layout panel = com.obladex.uwk.UWKit.newLayout();\n"
			+ "    panel.add(com.obladex.uwk.UWKit.newLabel(\"plug-in path\"));\n"
			+ "    return panel;\n"
			+ "  }\n"
			+ "}\n");
		// user button 1 and F3 run a G-code file, user button 2 the built-in RefAllHome
		Files.writeString(new File(m_Home, "OblaDex/plugins/move.nc").toPath(), "; button=MOVE\n; key=F3\nG0 X6 Y7 Z8\n");
		SwingUtilities.invokeAndWait(() -> {
			m_Main = new Main(new MachState("MACHCONTROLLER", true), false, null, m_Home.getPath(),
					new File(m_Home, "OblaDex-Mach-Config.ecnc2").getPath(), new BrivaTroComm());
			UWKit.m_Factory = new SwingWidgetFactory(0, null) {
				// Repeating tasks (milis > 0) are kept for tick(), so no timer outlives the class.
				// One-shot tasks still go to Swing.
				@Override public void scheduleInEDT(int delay, int milis, Runnable runnable) {
					if (milis > 0)
						m_Ticks.add(runnable);
					else
						super.scheduleInEDT(delay, milis, runnable);
				}
			};
			m_Main.m_MachController.getMachState().setParam(16340, "move.nc");
			m_Main.m_MachController.getMachState().setParam(16341, "builtin/com/obladex/builtin/RefAllHome.java");
			new MainWindow(m_Main);
			m_Main.start();
		});
		m_Mach = m_Main.m_MachController;
		File program = new File(m_Home, "part.nc");
		Files.writeString(program.toPath(), PROGRAM);
		SwingUtilities.invokeAndWait(() -> {
			try {
				// invokeAndWait takes a Runnable, so load's checked exception is rethrown
				// unchecked.
				m_Main.load(program.getPath());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Loading compiles in the background. waitFor ticks while it waits, since the editor's
		// periodic tasks run only through tick().
		waitFor(() -> m_Mach.getLoadedMachCode() != null, 20);
	}

	@AfterAll
	static void stop() throws Exception {
		m_Main.requestConnectionStatus(ConnectionState.SHUTDOWN);
		// No timer runs the periodic tasks, so one tick lets them act on the request.
		tick();
		System.setProperty("user.home", m_SavedHome);
	}

	@BeforeEach
	void simuAndStopped() throws Exception {
		// Every test starts in SIMULATION, STOPPED, and with no compile running, whatever the
		// previous test left.
		m_Main.requestConnectionStatus(ConnectionState.SIMULATION);
		waitFor(() -> m_Mach.getConnectionState() == ConnectionState.SIMULATION
				&& m_Mach.getMachiningState() == MachiningState.STOPPED && !m_Main.m_Compiler.isCompiling(), 20);
		// STOP rewinds a program that an earlier test ran to its end; 5 ticks after it, or after a
		// change an earlier test made, the editor compiles and loads the program again, and each
		// test starts once that is done, as a user's next press would
		press(m_Main.m_Actions.m_Action_STOP);
		// Six ticks cover the five after which the editor reloads the program.
		for (int i = 0; i < 6; i++)
			tick();
		waitFor(() -> m_Mach.getMachiningState() == MachiningState.STOPPED && !m_Main.m_Compiler.isCompiling(), 10);
	}

	/** one pass of the 100 ms ticks (Main's, the editor's), on the event thread as the timers run them */
	static void tick() throws Exception {
		// Runs the tasks in the order they were registered, each waiting on the event thread.
		for (Runnable tick : m_Ticks)
			SwingUtilities.invokeAndWait(tick);
	}

	/**
	 * Ticks between checks, because work that waits on the periodic tasks stalls otherwise. Fails
	 * with "timed out" once the time is up.
	 */
	static void waitFor(BooleanSupplier condition, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			tick();
			Thread.sleep(20);
		}
	}

	/**
	 * Lets a BooleanSupplier sleep, since it cannot throw InterruptedException.
	 */
	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void press(UserActions.Action action) throws Exception {
		SwingUtilities.invokeAndWait(() -> action.onAction());
	}

	/** the position the DRO shows: local (program) coordinates */
	static double[] local() {
		// Motor positions to axis positions to local coordinates.
		return m_Mach.getMachState().axisToLocal(m_Mach.axisPositionFromMotorPosition(m_Mach.getMotorPosition()));
	}

	static boolean at(double x, double y, double z) {
		double[] p = local();
		// Within 0.001 on each of X, Y and Z.
		return Math.abs(p[0] - x) < 1e-3 && Math.abs(p[1] - y) < 1e-3 && Math.abs(p[2] - z) < 1e-3;
	}

	/** the status line that takes a typed MDI line */
	static JTextField statusLine() throws Exception {
		// The field is private, so it is read by reflection; the same goes for m_DRO below.
		Field f = StatusPanel.class.getDeclaredField("m_SwingTextField");
		f.setAccessible(true);
		return (JTextField)f.get(m_Main.m_StatusPanel);
	}

	static JTextField dro(int axis) throws Exception {
		Field f = MainWindow.class.getDeclaredField("m_DRO");
		f.setAccessible(true);
		// Index 0 is X, 1 is Y, 2 is Z.
		return (JTextField)((Object[])f.get(Main.m_MainWindow))[axis];
	}

	@Test
	void runTakesTheLoadedProgramToItsEndAndTheDroFollows() throws Exception {
		press(m_Main.m_Actions.m_Action_RUN);
		// Waiting for RUNNING first keeps the STOPPED state from before the run from passing the
		// next wait.
		waitFor(() -> m_Mach.getMachiningState() == MachiningState.RUNNING, 10);
		waitFor(() -> m_Mach.getMachiningState() == MachiningState.STOPPED, 20);
		assertTrue(at(4, 2, 3));
		// The DRO text is refreshed by a tick and shows three decimals.
		tick();
		assertEquals("4.000", dro(0).getText());
		assertEquals("2.000", dro(1).getText());
		assertEquals("3.000", dro(2).getText());
	}

	@Test
	void holdAsksAgainBeforeResumingToTheSameEndAndStopRewinds() throws Exception {
		press(m_Main.m_Actions.m_Action_RUN);
		// X past 3 is partway along G1 X10, which takes about a second.
		waitFor(() -> local()[0] > 3, 10);
		press(m_Main.m_Actions.m_Action_HOLD);
		waitFor(() -> m_Mach.getMachiningState() == MachiningState.PAUSED, 10);
		double heldAt = local()[0];
		assertTrue(heldAt < 10);
		// with the spindle off the first RUN only warns
		press(m_Main.m_Actions.m_Action_RUN);
		assertEquals(MachiningState.PAUSED, m_Mach.getMachiningState());
		// The refused RUN does not move the machine.
		assertEquals(heldAt, local()[0], 1e-9);
		press(m_Main.m_Actions.m_Action_RUN);
		waitFor(() -> m_Mach.getMachiningState() == MachiningState.STOPPED, 20);
		assertTrue(at(4, 2, 3));

		// STOP mid-run, and the next RUN starts the program from its first line (back to X0)
		waitFor(() -> !m_Main.m_Compiler.isCompiling(), 10);
		press(m_Main.m_Actions.m_Action_RUN);
		waitFor(() -> local()[0] > 3 && local()[2] < 1.5, 10);   // on the G1 lines, at Z1
		press(m_Main.m_Actions.m_Action_STOP);
		waitFor(() -> m_Mach.getMachiningState() == MachiningState.STOPPED, 10);
		// STOP before the end leaves the machine away from X4 Y2 Z3.
		assertFalse(at(4, 2, 3));
		waitFor(() -> !m_Main.m_Compiler.isCompiling(), 10);
		press(m_Main.m_Actions.m_Action_RUN);
		// Back at X0 means the run started again from the first line.
		waitFor(() -> local()[0] < 1e-3, 10);
		waitFor(() -> m_Mach.getMachiningState() == MachiningState.STOPPED, 20);
		assertTrue(at(4, 2, 3));
	}

	@Test
	void spindleReverseKeyTurnsTheDirectionEachPress() throws Exception {
		MachState state = m_Mach.getMachState();
		int direction = state.getParamInt(15128);
		press(m_Main.m_Actions.m_Action_SPINDLE_REVERSE);
		// 3 - direction swaps 1 and 2, so two presses give the first value back.
		assertEquals(3 - direction, state.getParamInt(15128));
		press(m_Main.m_Actions.m_Action_SPINDLE_REVERSE);
		assertEquals(direction, state.getParamInt(15128));
	}

	@Test
	void typedMdiLinesRunAndUpRecallsThemNewestFirst() throws Exception {
		JTextField line = statusLine();
		String[] commands = { "G0 X1 Y1 Z1", "G0 X2 Y3 Z4" };
		double[][] ends = { { 1, 1, 1 }, { 2, 3, 4 } };
		for (int i = 0; i < commands.length; i++) {
			String command = commands[i];
			double[] end = ends[i];
			SwingUtilities.invokeAndWait(() -> {
				m_Main.m_StatusPanel.activateCommandLineEntry();   // a click on the status line
				line.setText(command);
				line.postActionEvent();   // Enter
			});
			// Each line must finish at its end point before the next is typed, so both reach the
			// history.
			waitFor(() -> m_Mach.getMachiningState() == MachiningState.STOPPED && !m_Mach.isMacro()
					&& !m_Main.m_Compiler.isCompiling() && at(end[0], end[1], end[2]), 20);
		}
		SwingUtilities.invokeAndWait(() -> {
			m_Main.m_StatusPanel.activateCommandLineEntry();
			// This action recalls the history, newest first.
			line.getActionMap().get("pophistoryu").actionPerformed(null);
		});
		assertEquals("G0 X2 Y3 Z4", line.getText());
		SwingUtilities.invokeAndWait(() -> line.getActionMap().get("pophistoryu").actionPerformed(null));
		assertEquals("G0 X1 Y1 Z1", line.getText());
		// the loaded program is still there to run after the typed lines
		assertNotNull(m_Mach.getLoadedMachCode());
	}

	@Test
	void jogMovesWhileHeldAndATypedDroValueSetsTheWorkOffset() throws Exception {
		double x0 = local()[0];
		// The jog runs for as long as the key is held: 500 ms here.
		SwingUtilities.invokeAndWait(() -> m_Main.m_Actions.m_Action_JOG_X_PLUS.callOnPressed(null));
		Thread.sleep(500);
		SwingUtilities.invokeAndWait(() -> m_Main.m_Actions.m_Action_JOG_X_PLUS.callOnReleased(null));
		// stopped once the position read back stays put
		double[][] last = { null };
		// Two reads 200 ms apart that are equal mean the jog has stopped. The sleep inside the
		// supplier spaces the reads.
		waitFor(() -> {
			double[] p = m_Mach.axisPositionFromMotorPosition(m_Mach.getMotorPosition());
			boolean still = Arrays.equals(p, last[0]);
			last[0] = p;
			sleep(200);
			return still;
		}, 10);
		double[] machine = last[0];
		assertTrue(local()[0] > x0);

		// Refresh the DRO before typing into it.
		tick();
		JTextField x = dro(0);
		SwingUtilities.invokeAndWait(() -> {
			x.setText("7.5");
			x.postActionEvent();
		});
		// the machine stays where it is; the offset makes it read 7.5
		assertArrayEquals(machine, m_Mach.axisPositionFromMotorPosition(m_Mach.getMotorPosition()));
		assertEquals(7.5, local()[0], 1e-9);
		MachState state = m_Mach.getMachState();
		// Offset is machine X minus the typed value: machine X 12 gives 4.5.
		assertEquals(machine[0] - 7.5, state.getParamDouble(state.getWorkOffsetBaseIndex()), 1e-9);
		SwingUtilities.invokeAndWait(() -> Main.m_MainWindow.tryToZeroAxis(0));
		assertEquals(0, local()[0], 1e-9);
	}

	/** the label or button in the window that shows this text */
	static Component find(Component component, String text) {
		// && binds tighter than ||: a label or a button, either with this text.
		if (component instanceof JLabel && text.equals(((JLabel)component).getText())
				|| component instanceof AbstractButton && text.equals(((AbstractButton)component).getText()))
			return component;
		if (component instanceof Container)
			for (Component child : ((Container)component).getComponents()) {
				Component found = find(child, text);
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	void codeThatAPluginQueuesForItsMCodeRunsOnTheMachineAndItsPanelIsShown() throws Exception {
		assertNotNull(find((Component)Main.m_MainWindow.getLayout(), "plug-in path"));
		// Cleared so the wait below sees only this run's value.
		System.clearProperty("demo.m177");
		JTextField line = statusLine();
		SwingUtilities.invokeAndWait(() -> {
			m_Main.m_StatusPanel.activateCommandLineEntry();
			line.setText("M177 P7");
			line.postActionEvent();
		});
		waitFor(() -> System.getProperty("demo.m177") != null, 20);
		waitFor(() -> m_Mach.getMachiningState() == MachiningState.STOPPED && !m_Mach.isMacro()
				&& !m_Main.m_Compiler.isCompiling(), 20);
		// P arrives as a Double, so 7 prints as "7.0".
		assertEquals("P7.0", System.getProperty("demo.m177"));
	}

	@Test
	void userKeyRunsItsGCodeFileAndUserButtonRunsItsPlugin() throws Exception {
		// Returns true only when F3 is bound to a user button.
		SwingUtilities.invokeAndWait(() -> assertTrue(UserButtons.executeUserButtonFromKey(true, "F3")));
		waitFor(() -> m_Mach.getMachiningState() == MachiningState.STOPPED && !m_Mach.isMacro()
				&& !m_Main.m_Compiler.isCompiling() && at(6, 7, 8), 20);

		// RefAllHome: with no home switches every axis is set to its home position, 0
		SwingUtilities.invokeAndWait(() -> ((AbstractButton)find((Component)Main.m_MainWindow.getLayout(), "<html><center>REF ALL<br>HOME</center></html>")).doClick());
		// Only X, Y and Z are compared.
		waitFor(() -> Arrays.equals(new double[] { 0, 0, 0 },
				Arrays.copyOf(m_Mach.axisPositionFromMotorPosition(m_Mach.getMotorPosition()), 3)), 10);
	}

	@Test
	void ctrlAltF10WritesAnImageOfTheWindowForEveryViewIntoScreencaps() throws Exception {
		File folder = new File("screencaps");
		// Only a folder that this test created is removed afterwards.
		boolean existed = folder.exists();
		LinkedList<ScreenCapture.VariableValue> views = new LinkedList<>();
		Main.m_ScreenCap.formFlatList(views);
		// Each view's image is named after its path with the slashes removed.
		Function<ScreenCapture.VariableValue, File> capture = view -> new File(folder, view.m_Path.replace("/", "") + ".png");
		JFrame window = SwingWidgetFactory.m_Window;
		// setupShortcutListeners is private and static, so it is invoked by reflection on null.
		Method listen = Main.class.getDeclaredMethod("setupShortcutListeners");
		listen.setAccessible(true);
		try {
			SwingUtilities.invokeAndWait(() -> {
				UWKit.m_Factory.setRootWidget(Main.m_MainWindow.getLayout());
				UWKit.m_Factory.realize();
				try {
					listen.invoke(null);
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException(e);
				}
			});
			// Ctrl+Alt+F10 is posted to the event queue as a typed key would be.
			Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new KeyEvent(window, KeyEvent.KEY_PRESSED,
					System.currentTimeMillis(), KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK, KeyEvent.VK_F10, KeyEvent.CHAR_UNDEFINED));
			waitFor(() -> views.stream().allMatch(view -> capture.apply(view).exists()), 20);
			SwingUtilities.invokeAndWait(() -> {});   // the last one written
			// the first at the window's full size, twice its pixels, the rest half as high
			BufferedImage first = ImageIO.read(capture.apply(views.getFirst()));
			assertEquals(2 * window.getWidth(), first.getWidth());
			assertEquals(2 * window.getHeight(), first.getHeight());
			// More than two colours across the middle row, so the image is not blank.
			assertTrue(IntStream.range(0, first.getWidth()).map(x -> first.getRGB(x, first.getHeight() / 2)).distinct().count() > 2);
			BufferedImage last = ImageIO.read(capture.apply(views.getLast()));
			assertEquals(window.getHeight(), last.getHeight());
		} finally {
			// The window is hidden again; the rest of the class never shows it.
			SwingUtilities.invokeAndWait(() -> window.setVisible(false));
			if (!existed) {
				for (File file : folder.listFiles())
					file.delete();
				folder.delete();
			}
		}
	}

	@Test
	void machWithNoBoardFailsCleanlyThenOffAndSimuConnect() throws Exception {
		// No board is attached, so the connection attempt must fail.
		m_Main.requestConnectionStatus(ConnectionState.CONNECTED);
		waitFor(() -> m_Mach.getConnectionState() != ConnectionState.SIMULATION
				&& m_Mach.getConnectionState() != ConnectionState.SHUTDOWN, 10);
		Thread.sleep(1000);   // a few more tries to open the board
		tick();
		assertFalse(m_Mach.isConnected());
		// RUN does nothing while not connected.
		press(m_Main.m_Actions.m_Action_RUN);
		assertEquals(MachiningState.STOPPED, m_Mach.getMachiningState());

		// Back through SHUTDOWN to SIMULATION, so the simulator connects again after the failure.
		m_Main.requestConnectionStatus(ConnectionState.SHUTDOWN);
		waitFor(() -> m_Mach.getConnectionState() == ConnectionState.SHUTDOWN, 10);
		m_Main.requestConnectionStatus(ConnectionState.SIMULATION);
		waitFor(() -> m_Mach.getConnectionState() == ConnectionState.SIMULATION, 10);
	}
}
