package com.galbelor.engine.mods.misc;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskStopper;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.utils.Log;

import java.io.File;

/**
 * <p>
 * Description: Delay Task. Waits a number of seconds. The run registers a TaskStopper, so the web
 * interface can stop (or pause) it; the stop is seen within a second.
 * </p>
 * par: [1] seconds to wait.
 */
public class DelayTask extends Thread {

	String taskTitle;

	String header;

	File taskLogFile;

	String[] par;

	public int exitCode = 0;

	public void run() {
		delayTask(par);
	}

	public DelayTask(String[] par) {
		this.par = par;
	}

	/**
	 * Exit codes: 0 waited, 99 stopped, 100 invalid number of seconds.
	 */
	int delayTask(String[] par) {
		exitCode = 0;
		String taskType = "TaskTypes.DELAY";
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
		int seconds;
		try {
			seconds = Integer.parseInt(GetVariables.parseVariables(par[1]).trim());
			if (seconds < 0)
				throw new NumberFormatException(par[1]);
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(Messages.getString("DelayTask.invSecMsg") + par[1]);
			return exitCode = 100;
		}
		// Task.launchTask has stored this run's instance number before starting the task.
		int instance = 1;
		try {
			instance = Integer.parseInt(GetVariables.getValue(taskTitle + "::Instance"));
		} catch (NumberFormatException e) {
			Log.debug(e);
		}
		TaskStopper stopper = new TaskStopper(taskTitle, instance);
		try {
			logResponseData(Messages.getString("DelayTask.waitMsg") + seconds);
			for (int i = 0; i < seconds; i++) {
				if (stopper.checkPoint() == TaskStopper.SHOULD_STOP) {
					logResponseData(Messages.getString("DelayTask.stoppedMsg") + i);
					return exitCode = 99;
				}
				Thread.sleep(1000);
			}
			logResponseData(Messages.getString("DelayTask.doneMsg"));
		} catch (InterruptedException e) {
			Log.debug(e);
			logResponseData(Messages.getString("DelayTask.stoppedMsg"));
			exitCode = 99;
		} finally {
			stopper.setTaskStopped(true);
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
