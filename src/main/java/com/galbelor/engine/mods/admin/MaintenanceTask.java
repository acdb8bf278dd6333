package com.galbelor.engine.mods.admin;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.ShutdownEngine;
import com.galbelor.engine.utils.Log;

import java.io.File;

/**
 * Runs one Restart task on its own thread: restarts the engine through
 * ShutdownEngine.restartEngine, which returns at once and shuts down a little later, so this task
 * ends (and leaves the running tasks that a waiting shutdown counts) first. Result code: 0.
 */
public class MaintenanceTask extends Thread {
	String header;
	String taskTitle;
	String taskType;
	File taskLogFile;
	String[] par;

	public int exitCode = 0;

	public void run() {
		maintenanceTask(par);
	}

	public MaintenanceTask(String[] par) {
		this.par = par;
	}

	int maintenanceTask(String[] par) {
		exitCode = 0;
		taskType = "TaskTypes.RESTART";
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

		logResponseData(Messages.getString("MaintananceTask.restartMsg"));
		ShutdownEngine.restartEngine();
		return exitCode;
	}

	void logResponseData(String message) {
		message = header + message;
		Log.log(Log.out, message);
		Log.log(taskLogFile, message);
	}
}
