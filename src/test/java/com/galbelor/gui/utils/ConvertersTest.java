/*
 * Drives the chain-to-visual-script converter and Convert7 on the event thread and checks the
 * files they write under the data folders. Clicks that show a modal dialog are queued with
 * invokeLater, so the test thread stays free. The test thread then polls Window.getWindows every
 * 100 ms for the dialog and closes it afterwards.
 */
package com.galbelor.gui.utils;

import com.galbelor.TestSupport;
import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.utils.UtilityMethods;
import org.junit.jupiter.api.Test;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The two data converters (need a display: Xvfb).
 */
class ConvertersTest {

	@Test
	void chainTaskAndItsScheduleAreConvertedToAVisualScript() throws Exception {
		// Fields are separated by "|#|" and rows by "|@|". The checks below show that the 7
		// becomes cvA_terminateTime, the ">" becomes cvA_skipToStepExitCodeCriteria, and cvA ends
		// up disabled. The second row carries only a number and the title cvB.
		String row = "1|#|cvA|#|7|#|true|#|>|#|2|#|1|#|false|#|=|#|0|#|1|#|1|#|false|#|false";
		TestSupport.writeTask("cv chain", "CHAIN", "2", row + "|@|2|#|cvB|@|", "false", "", "true");
		Properties sched = new Properties();
		sched.setProperty(Task.TASK_TYPE, "TaskTypes.CHAIN");
		sched.setProperty(Task.TASK_TITLE, "cv chain");
		sched.setProperty("Schedule.RUN", "true");
		// The chain's schedule is saved as running. Its converted copy must not run.
		UtilityMethods.saveProperties(sched, Paths.SCHEDULES_FOLDER + File.separator + "cv chain", "test");
		SwingUtilities.invokeAndWait(() -> {
			ConvertChainToVisualScript c = new ConvertChainToVisualScript();
			c.convert();
			c.dispose();
		});
		// The converted task and schedule are stored under the chain title plus "_vs", and that
		// name is also written as their title.
		Properties vs = UtilityMethods.loadProperties(Paths.TASKS_FOLDER + File.separator + "cv chain_vs");
		assertEquals("TaskTypes.VISUAL_SCRIPT", vs.getProperty(Task.TASK_TYPE));
		assertEquals("cv chain_vs", vs.getProperty(Task.PARAMETERS[0]));
		assertEquals("cvA,cvB", vs.getProperty(Task.PARAMETERS[2]));
		assertEquals("7", vs.getProperty("cvA_terminateTime"));
		assertEquals(">", vs.getProperty("cvA_skipToStepExitCodeCriteria"));
		assertEquals("false", vs.getProperty("cvA_enabled"));
		Properties vsSched = UtilityMethods.loadProperties(Paths.SCHEDULES_FOLDER + File.separator + "cv chain_vs");
		assertEquals("TaskTypes.VISUAL_SCRIPT", vsSched.getProperty(Task.TASK_TYPE));
		assertEquals("cv chain_vs", vsSched.getProperty(Task.TASK_TITLE));
		assertEquals("false", vsSched.getProperty("Schedule.RUN"));
	}

	@Test
	void aScheduleThatCannotBeReadIsReportedAsAnError() throws Exception {
		TestSupport.writeTask("cv broken", "CHAIN", "1", "1|#|cvA|@|", "false", "", "true");
		File sched = new File(Paths.SCHEDULES_FOLDER, "cv broken");
		// a malformed unicode escape makes the properties file unreadable
		Files.writeString(sched.toPath(), "Task.TASK_TITLE=cv broken\nbad=\\u00zz\n");
		try {
			ConvertChainToVisualScript[] c = new ConvertChainToVisualScript[1];
			SwingUtilities.invokeAndWait(() -> c[0] = new ConvertChainToVisualScript());
			// Queued with invokeLater so that the modal error dialog blocks only the event thread.
			SwingUtilities.invokeLater(() -> c[0].convertButton.doClick());
			JOptionPane pane = null;
			for (int i = 0; i < 100 && pane == null; i++) {
				Thread.sleep(100);
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing())
						pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
			}
			assertNotNull(pane);
			// The dialog's message is passed as the assertion text, so a failure shows what was
			// reported.
			assertEquals(JOptionPane.ERROR_MESSAGE, pane.getMessageType(), pane.getMessage().toString());
			JOptionPane shown = pane;
			SwingUtilities.invokeAndWait(() -> {
				SwingUtilities.getWindowAncestor(shown).dispose();
				c[0].dispose();
			});
		} finally {
			// Deletes the unreadable schedule even on failure, so later conversions that read the
			// schedules folder do not meet it.
			sched.delete();
		}
	}

	@Test
	void convert7CopiesAnOldDataFolderIntoTheDataFolder() throws Exception {
		// A new temporary folder, with a space in its name, laid out as an old data folder with
		// settings, tasks and schedules subfolders.
		File old = Files.createTempDirectory("old data").toFile();
		for (String dir : new String[] {"settings", "tasks", "schedules"})
			new File(old, dir).mkdirs();
		Files.writeString(new File(old, "tasks/c7 task").toPath(), "Task.TASK_TITLE=c7 task\n");
		Convert7[] c7 = new Convert7[1];
		SwingUtilities.invokeAndWait(() -> {
			c7[0] = new Convert7();
			// The first JTextField found in the content pane is taken to be the source folder
			// field.
			findTextField(c7[0].getContentPane()).setText(old.getPath());
		});
		// import asks whether to shut down after copying; the dialog is closed (not Yes) below
		SwingUtilities.invokeLater(() -> c7[0].importButton.doClick());
		JDialog ask = null;
		// Polls up to 200 times at 100 ms intervals, about 20 s, because the copy runs before the
		// question appears.
		for (int i = 0; i < 200 && ask == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					ask = (JDialog) w;
		}
		assertNotNull(ask);
		// The copy is already finished when the question dialog shows, so the task file is in
		// place.
		assertTrue(new File(Paths.TASKS_FOLDER, "c7 task").isFile());
		// The status area must end with the copied-count message followed by 1, the one task file.
		assertTrue(Convert7.statusArea.getText().endsWith(Messages.getString("CopyTask.numCopMsg") + "1"), Convert7.statusArea.getText());
		JDialog d = ask;
		SwingUtilities.invokeAndWait(() -> {
			d.dispose();
			c7[0].dispose();
		});
	}

	/**
	 * Searches depth-first in component order and returns the first JTextField found, or null when
	 * the tree has none.
	 */
	private static JTextField findTextField(java.awt.Container c) {
		for (java.awt.Component child : c.getComponents()) {
			if (child instanceof JTextField)
				return (JTextField) child;
			if (child instanceof java.awt.Container) {
				JTextField f = findTextField((java.awt.Container) child);
				if (f != null)
					return f;
			}
		}
		return null;
	}
}
