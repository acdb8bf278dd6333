package com.galbelor.engine.mods.misc;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.utils.Log;

import java.awt.GraphicsEnvironment;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.File;

/**
 * <p>
 * Description: Key Strokes Task. Types a text into the window that has the keyboard focus with
 * java.awt.Robot, as on a US keyboard layout.
 * </p>
 * par: [1] text to type ("*EOL*" presses Enter).
 */
public class KeyStrokeTask extends Thread {

	/** Characters typed with Shift, and the keys they are on. */
	static final String SHIFTED = "~!@#$%^&*()_+{}|:\"<>?";
	static final String UNSHIFTED = "`1234567890-=[]\\;',./";

	String taskTitle;

	String header;

	File taskLogFile;

	String[] par;

	public int exitCode = 0;

	public void run() {
		keyStrokeTask(par);
	}

	public KeyStrokeTask(String[] par) {
		this.par = par;
	}

	/**
	 * Exit codes: 0 typed, 100 no text, 1 no display, a character without a key, or the robot
	 * failed.
	 */
	int keyStrokeTask(String[] par) {
		exitCode = 0;
		String taskType = "TaskTypes.KEY_STROKES";
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
		String text = GetVariables.parseVariables(par[1]).replace("*EOL*", "\n");
		if (text.equals("")) {
			logResponseData(Messages.getString("KeyStrokeTask.noTextMsg"));
			return exitCode = 100;
		}
		if (GraphicsEnvironment.isHeadless()) {
			logResponseData(Messages.getString("WakeupTask.headlessErrMsg"));
			return exitCode = 1;
		}
		try {
			Robot robot = new Robot();
			robot.setAutoDelay(10);
			for (int i = 0; i < text.length(); i++)
				typeChar(robot, text.charAt(i));
			robot.waitForIdle();
			logResponseData(Messages.getString("KeyStrokeTask.typedMsg") + text.length());
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
			exitCode = 1;
		}
		return exitCode;
	}

	/**
	 * Presses and releases the key of a character, with Shift for capitals and the shifted
	 * symbols.
	 *
	 * @throws IllegalArgumentException when no key types the character
	 */
	static void typeChar(Robot robot, char c) {
		boolean shift = Character.isUpperCase(c);
		int index = SHIFTED.indexOf(c);
		if (index > -1) {
			shift = true;
			c = UNSHIFTED.charAt(index);
		}
		int code;
		if (c == '\n')
			code = KeyEvent.VK_ENTER;
		else if (c == '\t')
			code = KeyEvent.VK_TAB;
		else
			code = KeyEvent.getExtendedKeyCodeForChar(c);
		if (code == KeyEvent.VK_UNDEFINED)
			throw new IllegalArgumentException(Messages.getString("KeyStrokeTask.noKeyMsg") + c);
		if (shift)
			robot.keyPress(KeyEvent.VK_SHIFT);
		try {
			robot.keyPress(code);
			robot.keyRelease(code);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException(Messages.getString("KeyStrokeTask.noKeyMsg") + c);
		} finally {
			if (shift)
				robot.keyRelease(KeyEvent.VK_SHIFT);
		}
	}

	// log output to console and task log
	void logResponseData(String message) {
		message = header + message;
		Log.log(Log.out, message);
		Log.log(taskLogFile, message);
	}
}
