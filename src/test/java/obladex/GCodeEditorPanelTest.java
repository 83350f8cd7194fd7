package obladex;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obladex.uwk.UWKit;

import brivatro.BrivaTroComm;
import motorcontrol.MachiningState;
import obladex.gcode.MachState;
import swing.SourceCodeEditorImpl;
import swing.SwingWidgetFactory;

/**
 * The G-code view as a user drives it: the program and its main window are built as Main builds
 * them (the window is never shown), a file is loaded, the background compile marks the line it
 * fails on, and Goto sets the resume point to the line the caret is on.
 */
class GCodeEditorPanelTest {

	@TempDir
	File m_Home;

	private static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton)child).getText())))
				return type.cast(child);
			T found = child instanceof Container ? find((Container)child, type, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	void backgroundCompileMarksTheErrorLineAndGotoTakesTheCaretLine() throws Exception {
		String savedHome = System.getProperty("user.home");
		System.setProperty("user.home", m_Home.getPath());
		try {
			Main[] main = new Main[1];
			SwingUtilities.invokeAndWait(() -> {
				main[0] = new Main(new MachState("MACHCONTROLLER", true), false, null, m_Home.getPath(),
						new File(m_Home, "config.ecnc2").getPath(), new BrivaTroComm());
				UWKit.m_Factory = new SwingWidgetFactory(0, null);
				new MainWindow(main[0]);
			});
			File program = new File(m_Home, "part.nc");
			Files.writeString(program.toPath(), "G0 X1\nG0 X2\nQQQ 12\nM30\n");
			SwingUtilities.invokeAndWait(() -> main[0].m_GCodeEditor.tryToLoadFile(program.getPath()));

			SourceCodeEditorImpl[] editor = new SourceCodeEditorImpl[1];
			Container view = (Container)main[0].m_GCodeEditor.getLayout();
			SwingUtilities.invokeAndWait(() -> editor[0] = find(view, SourceCodeEditorImpl.class, null));
			Field errorLine = SourceCodeEditorImpl.class.getDeclaredField("m_ErrorLine");
			errorLine.setAccessible(true);
			for (int i = 0; i < 100 && errorLine.getInt(editor[0]) < 0; ++i)
				Thread.sleep(50);
			assertEquals(3, errorLine.getInt(editor[0]));

			// mend the line: the next compile clears the mark and loads the program
			JTextArea text = (JTextArea)editor[0].getViewport().getView();
			SwingUtilities.invokeAndWait(() -> text.replaceRange("G0 X3", 12, 18));
			for (int i = 0; i < 100 && main[0].m_MachController.getLoadedMachCode() == null; ++i)
				Thread.sleep(50);
			assertEquals(-1, errorLine.getInt(editor[0]));

			// the caret at the end of line 2, just before its newline, is still on line 2
			SwingUtilities.invokeAndWait(() -> {
				text.setCaretPosition(11);
				find(view, AbstractButton.class, "Goto").doClick();
			});
			assertEquals(MachiningState.PAUSED, main[0].m_MachController.getMachiningState());
			assertEquals(2, main[0].m_MachController.getCurrentMachCodeFilePos().getLineNo());

			// a failure other than a parse error is reported too, and the compile ends
			SwingUtilities.invokeAndWait(() -> text.replaceRange("G0 X[SQRT[-1]]", 6, 11));
			for (int i = 0; i < 100 && errorLine.getInt(editor[0]) < 0; ++i)
				Thread.sleep(50);
			assertEquals(0, errorLine.getInt(editor[0]));
			assertFalse(main[0].m_MachController.isCompiling());
		}
		finally {
			System.setProperty("user.home", savedHome);
		}
	}
}
