/*
 * Drives the script editors on the event thread, then checks from the test thread the task files
 * they wrote and what the engine does when it runs them. The visual script test builds three
 * script tasks that each append their name and a semicolon to one trace file, so the trace shows
 * which steps ran and in what order. Tests whose save shows a modal message start messageCloser
 * first. That thread captures and closes the message, which lets the blocked invokeAndWait return.
 */
package com.galbelor.gui.mods.script;

import com.galbelor.TestSupport;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.ReadData;
import com.galbelor.engine.core.Task;
import com.galbelor.gui.MessagesGui;
import org.junit.jupiter.api.Test;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The script editors save tasks that the engine runs (needs a display: Xvfb).
 */
class ScriptEditorsTest {

	@Test
	void visualScriptEditorSavesStepsInTableOrder() throws Exception {
		File trace = new File("script-traces", "vs editor");
		trace.getParentFile().mkdirs();
		// The scripts open the trace with FileWriter in append mode, so an older trace would
		// otherwise prefix the expected text.
		trace.delete();
		// Forward slashes let the path sit inside the script's string literal without backslash
		// escapes.
		String path = trace.getAbsolutePath().replace('\\', '/');
		for (String step : new String[] {"vse one", "vse two", "vse three"}) {
			TestSupport.writeTask(step, "SCRIPT", "true");
			Files.writeString(Path.of(Paths.SCRIPTS_FOLDER, step), "w = new java.io.FileWriter(\"" + path
					+ "\", true);\nw.write(\"" + step + ";\");\nw.close();\n");
		}
		VisualScript[] vs = new VisualScript[1];
		SwingUtilities.invokeAndWait(() -> {
			vs[0] = new VisualScript(null, "");
			vs[0].titleText.setText("vse script");
			vs[0].addNewStepToScript("vse two");
			vs[0].addNewStepToScript("vse one");
			vs[0].addNewStepToScript("vse three");
			// The steps were added as two, one, three. Row 1 holds "vse one", and moving it up
			// gives the order one, two, three that the saved step list must show.
			vs[0].stepTable.setRowSelectionInterval(1, 1);
			vs[0].upButton.doClick();
			assertTrue(vs[0].save(false));
			// a step with no _enabled key shows as enabled; the button disables it
			vs[0].stepTable.setRowSelectionInterval(2, 2);
			assertEquals(Boolean.TRUE, vs[0].stepTable.getValueAt(2, 0));
			vs[0].enableButton.doClick();
			assertEquals(Boolean.FALSE, vs[0].stepTable.getValueAt(2, 0));
			vs[0].close();
		});
		String file = ReadData.getTaskFilepath("vse script");
		assertEquals("TaskTypes.VISUAL_SCRIPT", ReadData.getPar(file, Task.TASK_TYPE));
		// PARAMETERS[1] holds the step count and PARAMETERS[2] the comma-joined step titles, in
		// table order.
		assertEquals("3", ReadData.getPar(file, Task.PARAMETERS[1]));
		assertEquals("vse one,vse two,vse three", ReadData.getPar(file, Task.PARAMETERS[2]));
		assertEquals(0, Task.launchTask("vse script"));
		// Only the first two steps appear. The third, disabled after the save, is left out of the
		// run.
		assertEquals("vse one;vse two;", Files.readString(trace.toPath()));
	}

	@Test
	void scriptsEditorSavesAScriptTaskThatRuns() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			Scripts s = new Scripts(null, "");
			s.titleText.setText("se script");
			s.scriptText.setText("print(\"hello from the editor\");\nexitCode = 4;\n");
			s.save();
			s.close();
		});
		assertEquals("TaskTypes.SCRIPT", ReadData.getPar(ReadData.getTaskFilepath("se script"), Task.TASK_TYPE));
		// The script's exitCode variable becomes launchTask's return value, and its print output
		// lands in the task log named after the title.
		assertEquals(4, Task.launchTask("se script"));
		assertTrue(Files.readString(Path.of(Paths.TASKLOGS_FOLDER, "se script")).contains("hello from the editor"));
	}

	@Test
	void scriptsEditorRefusesTheTitleOfAnotherTask() throws Exception {
		// The title belongs to an existing ECHO task. The save must leave that file unchanged,
		// write no script file, and keep the editor open.
		Path victim = Path.of(TestSupport.writeTask("se victim", "ECHO", "keep"));
		String before = Files.readString(victim);
		// The captured message is not checked here; the closer only has to dismiss the refusal.
		Thread closer = messageCloser(new Object[1]);
		Scripts[] s = new Scripts[1];
		SwingUtilities.invokeAndWait(() -> {
			s[0] = new Scripts(null, "");
			s[0].titleText.setText("se victim");
			s[0].scriptText.setText("exitCode = 4;\n");
			s[0].save();
		});
		// join returns once the dialog was closed, or after the closer's roughly 10 s of polling.
		closer.join();
		assertEquals(before, Files.readString(victim));
		assertFalse(new File(Paths.SCRIPTS_FOLDER, "se victim").exists());
		assertTrue(s[0].isShowing());
		SwingUtilities.invokeAndWait(() -> s[0].close());
	}

	@Test
	void scriptsEditorTellsWhenTheScriptFileCannotBeWritten() throws Exception {
		// a folder in the script file's place cannot be written as a file
		new File(Paths.SCRIPTS_FOLDER, "se unwritable").mkdirs();
		Object[] message = new Object[1];
		Thread closer = messageCloser(message);
		SwingUtilities.invokeAndWait(() -> {
			Scripts s = new Scripts(null, "");
			s.titleText.setText("se unwritable");
			s.save();
			s.close();
		});
		closer.join();
		// The message stays null if no dialog showed up before the closer gave up.
		assertNotNull(message[0]);
		assertTrue(message[0].toString().startsWith(MessagesGui.getString("Scripts.notSavedMsg")), message[0].toString());
	}

	/** Starts a thread that closes the first message dialog shown within 10 s and keeps its message. */
	private static Thread messageCloser(Object[] message) {
		Thread closer = new Thread(() -> {
			// Polls up to 100 times at 100 ms intervals.
			for (int i = 0; i < 100; i++) {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing()
							&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
						// A dialog counts as a message only when its content pane's first
						// component is a JOptionPane.
						message[0] = ((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage();
						// Disposal is queued to the event thread because this thread is not it.
						// Closing the modal lets the save, and so invokeAndWait, finish.
						SwingUtilities.invokeLater(w::dispose);
						return;
					}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		closer.start();
		return closer;
	}
}
