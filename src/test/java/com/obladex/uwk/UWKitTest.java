package com.obladex.uwk;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import swing.SwingWidgetFactory;

/**
 * A number field bound to a variable through UWKit on the Swing widget kit, in a window of its
 * own, as the DRO and setup fields are.
 */
class UWKitTest {

	static void waitFor(BooleanSupplier condition) throws Exception {
		// Polls every 20 ms and fails after 5 seconds.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(20);
		}
	}

	@Test
	void aFieldThatOnlyHadFocusWritesNothingWhenItLosesIt() throws Exception {
		// The factory is static and may already be set by another test.
		if (UWKit.m_Factory == null)
			UWKit.m_Factory = new SwingWidgetFactory(0, null);
		NumericVariable variable = new NumericVariable(1.5);
		JTextField[] field = { null };
		JButton elsewhere = new JButton("elsewhere");
		JFrame frame = new JFrame();
		try {
			SwingUtilities.invokeAndWait(() -> {
				field[0] = (JTextField)UWKit.newTextField(variable, 20, 8);
				frame.add(field[0], BorderLayout.NORTH);
				frame.add(elsewhere, BorderLayout.SOUTH);
				frame.pack();
				frame.setVisible(true);
				// a click into the field, no typing
				field[0].dispatchEvent(new MouseEvent(field[0], MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false));
			});
			waitFor(() -> field[0].hasFocus());
			// A change while the field has focus must not overwrite its text.
			SwingUtilities.invokeAndWait(() -> variable.setValue(4.25));
			assertEquals("1.5", field[0].getText());   // left alone while it has focus

			SwingUtilities.invokeAndWait(() -> elsewhere.requestFocusInWindow());
			waitFor(() -> elsewhere.hasFocus());
			// An empty task on the event thread lets the queued focus-lost handling finish before
			// the checks.
			SwingUtilities.invokeAndWait(() -> {});
			// The unedited field wrote no stale "1.5" back; the variable keeps 4.25 and the field
			// now shows it.
			assertEquals(4.25, variable.getValue());
			assertEquals("4.25", field[0].getText());
		} finally {
			frame.dispose();
		}
	}
}
