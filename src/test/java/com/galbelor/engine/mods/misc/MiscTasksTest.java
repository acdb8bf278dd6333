/*
 * Tests the ECHO, DELAY, MESSAGE, ALARM, WAKE_UP and KEY_STROKES tasks through Task.launchTask,
 * checking exit codes, task logs, variables and screen effects. Tasks that wait are started on a
 * background thread by launch; the test then polls for the running task's TaskStopper or its
 * dialog, stops or answers it, and joins the thread with a timeout. The GUI tests are skipped
 * through assumeFalse when there is no display.
 */
package com.galbelor.engine.mods.misc;

import com.galbelor.TestSupport;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.core.TaskStopper;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * ALARM, MESSAGE, ECHO, DELAY, WAKE_UP and KEY_STROKES. The GUI types need a display (Xvfb).
 */
class MiscTasksTest {

	/**
	 * Reads the log written for the task with this title, decoded with the platform's default
	 * charset.
	 */
	static String taskLog(String title) throws Exception {
		return new String(Files.readAllBytes(new File(Paths.TASKLOGS_FOLDER, title).toPath()));
	}

	/** Starts a task in a thread; its exit code is put into the result. */
	static Thread launch(String title, AtomicInteger result) {
		// The thread stores the exit code in result, where the test reads it after join.
		Thread t = new Thread(() -> result.set(Task.launchTask(title)));
		t.start();
		return t;
	}

	@Test
	void echoWritesTheTextToTheLogsAndAppendsItToAFile(@TempDir File dir) throws Exception {
		// Sets the value that "%echo vars::Name%" in the text expands to.
		VariableUtilities.setDynamicVariable("echo vars::Name", "world");
		File file = new File(dir, "echo.txt");
		TestSupport.writeTask("echo file", "ECHO", "hello %echo vars::Name%", file.getPath());
		assertEquals(0, Task.launchTask("echo file"));
		// Each run appends one line, so two runs leave two lines, each ended by the system line
		// separator.
		assertEquals(0, Task.launchTask("echo file"));
		String nl = System.lineSeparator();
		assertEquals("hello world" + nl + "hello world" + nl, new String(Files.readAllBytes(file.toPath())));
		assertTrue(taskLog("echo file").contains(" - hello world"));
		TestSupport.writeTask("echo no folder", "ECHO", "x", new File(dir, "none/echo.txt").getPath());
		// A target file whose folder does not exist gives exit code 1.
		assertEquals(1, Task.launchTask("echo no folder"));
	}

	@Test
	void delayWaitsItsSecondsAndStopsThroughItsTaskStopper() throws Exception {
		TestSupport.writeTask("delay short", "DELAY", "1");
		long start = System.currentTimeMillis();
		assertEquals(0, Task.launchTask("delay short"));
		assertTrue(System.currentTimeMillis() - start >= 1000);

		TestSupport.writeTask("delay stopped", "DELAY", "60");
		AtomicInteger exitCode = new AtomicInteger(-1);
		start = System.currentTimeMillis();
		Thread t = launch("delay stopped", exitCode);
		TaskStopper stopper = null;
		// Polls every 50 ms until the task registers a stopper or its thread ends; if the task
		// ends first, stopper stays null and the next assertion fails.
		while (stopper == null && t.isAlive()) {
			Thread.sleep(50);
			stopper = TaskStopper.getNewestTaskStopper("delay stopped");
		}
		assertNotNull(stopper);
		stopper.stopTask();
		t.join(5000);
		// A stopped task gives 99, long before its 60 seconds are up.
		assertEquals(99, exitCode.get());
		assertTrue(System.currentTimeMillis() - start < 5000);
		// The stopper is removed once the task ends.
		assertTrue(TaskStopper.getTaskStoppers("delay stopped").isEmpty());

		TestSupport.writeTask("delay invalid", "DELAY", "soon");
		// A delay that is not a number gives exit code 100.
		assertEquals(100, Task.launchTask("delay invalid"));
	}

	@Test
	void messageClosesAfterItsTimeOrWhenTheUserClosesIt() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// The message's lines are joined by "*EOL*"; the second value is the timeout in seconds.
		TestSupport.writeTask("message timeout", "MESSAGE", "first*EOL*second", "1");
		long start = System.currentTimeMillis();
		assertEquals(0, Task.launchTask("message timeout"));
		long took = System.currentTimeMillis() - start;
		assertTrue(took >= 1000 && took < 5000, "took " + took);
		// Closing on timeout stores TIMEOUT_RESPONSE in the task's Response variable.
		assertEquals(MessageTask.TIMEOUT_RESPONSE, GetVariables.getValue("message timeout::Response"));
		assertTrue(taskLog("message timeout").contains(" - first"));

		TestSupport.writeTask("message ok", "MESSAGE", "press OK", "60");
		AtomicInteger exitCode = new AtomicInteger(-1);
		Thread t = launch("message ok", exitCode);
		JOptionPane pane = null;
		// Finds the visible dialog whose title ends with the task title; the first component of
		// its content pane is taken as the JOptionPane.
		while (pane == null && t.isAlive()) {
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isVisible() && ((JDialog) w).getTitle().endsWith("message ok"))
					pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
		}
		// An effectively final copy, so the lambda can use it.
		JOptionPane okPane = pane;
		// Setting the value on the event thread has the same effect as pressing OK.
		SwingUtilities.invokeAndWait(() -> okPane.setValue(JOptionPane.OK_OPTION));
		t.join(5000);
		assertEquals(0, exitCode.get());
		assertEquals(MessageTask.OK_RESPONSE, GetVariables.getValue("message ok::Response"));

		// A negative timeout gives exit code 100.
		TestSupport.writeTask("message invalid", "MESSAGE", "x", "-1");
		assertEquals(100, Task.launchTask("message invalid"));
	}

	@Test
	void alarmBeepsAndShowsItsMessage() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		TestSupport.writeTask("alarm", "ALARM", "time to go", "1", "2");
		assertEquals(0, Task.launchTask("alarm"));
		assertTrue(taskLog("alarm").contains(" - time to go"));
		assertEquals(MessageTask.TIMEOUT_RESPONSE, GetVariables.getValue("alarm::Response"));
		// A non-numeric value gives exit code 100.
		TestSupport.writeTask("alarm invalid", "ALARM", "x", "", "many");
		assertEquals(100, Task.launchTask("alarm invalid"));
	}

	@Test
	void wakeUpMovesThePointerAndBack() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// Puts the pointer at a known place, where the task must leave it.
		new Robot().mouseMove(200, 200);
		TestSupport.writeTask("wake up", "WAKE_UP");
		assertEquals(0, Task.launchTask("wake up"));
		assertEquals(new Point(200, 200), MouseInfo.getPointerInfo().getLocation());
	}

	@Test
	void keyStrokesTypeTheTextIntoTheFocusedField() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		JTextField field = new JTextField(30);
		JFrame frame = new JFrame("key strokes");
		// The frame is built and shown on the event thread; invokeAndWait returns only once that
		// is done.
		SwingUtilities.invokeAndWait(() -> {
			frame.add(field);
			frame.pack();
			frame.setLocation(100, 100);
			frame.setVisible(true);
			field.requestFocus();
		});
		try {
			Robot robot = new Robot();
			// waitForIdle lets the frame appear and the focus settle before the field's screen
			// position is read.
			robot.waitForIdle();
			Point p = field.getLocationOnScreen();
			robot.mouseMove(p.x + 5, p.y + 5);
			robot.waitForIdle();
			// The text needs shifted characters and quotes, so typing it tests more than plain
			// letters.
			TestSupport.writeTask("key strokes", "KEY_STROKES", "Hello, World! (a+b)=\"42\"");
			assertEquals(0, Task.launchTask("key strokes"));
			robot.waitForIdle();
			// The extra pause lets the last key events reach the field before its text is read.
			Thread.sleep(200);
			assertEquals("Hello, World! (a+b)=\"42\"", field.getText());
		} finally {
			// Disposed on the event thread even when an assertion fails.
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}
}
