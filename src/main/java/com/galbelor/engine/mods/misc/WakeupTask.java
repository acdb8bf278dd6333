package com.galbelor.engine.mods.misc;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.utils.Log;

import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.io.File;

/**
 * <p>
 * Description: Wake Up Task. Wakes the display (and ends a screen saver) by moving the mouse
 * pointer a pixel and back with java.awt.Robot.
 * </p>
 * par: none besides the title.
 */
public class WakeupTask extends Thread {

	String taskTitle;

	String header;

	File taskLogFile;

	String[] par;

	public int exitCode = 0;

	public void run() {
		wakeupTask(par);
	}

	public WakeupTask(String[] par) {
		this.par = par;
	}

	/**
	 * Exit codes: 0 done, 1 no display or the robot failed.
	 */
	int wakeupTask(String[] par) {
		exitCode = 0;
		String taskType = "TaskTypes.WAKE_UP";
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
		if (GraphicsEnvironment.isHeadless()) {
			logResponseData(Messages.getString("WakeupTask.headlessErrMsg"));
			return exitCode = 1;
		}
		try {
			Robot robot = new Robot();
			Point p = MouseInfo.getPointerInfo().getLocation();
			robot.mouseMove(p.x + 1, p.y + 1);
			robot.delay(100);
			robot.mouseMove(p.x, p.y);
			logResponseData(Messages.getString("WakeupTask.wokeMsg"));
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.toString());
			exitCode = 1;
		}
		return exitCode;
	}

	// log output to console and task log
	void logResponseData(String message) {
		message = header + message;
		Log.log(Log.out, message);
		Log.log(taskLogFile, message);
	}
}
