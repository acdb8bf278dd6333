package com.galbelor.engine.mods.var;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Runs one Variables task on its own thread: sets user variables. The rows of par[1] are
 * separated by "|@|" and hold "name|#|value"; values may use %variables%. A name holding "::" is
 * set as a task variable instead. Result codes: 0 finished, 100 task data could not be loaded.
 * Also runs the follow-up task of the monitor tasks.
 */
public class VariablesTask extends Thread {
	String header;
	String taskTitle;
	String taskType;
	String variableData;
	File taskLogFile;
	String[] par;

	public int exitCode = 0;

	public void run() {
		variablesTask(par);
	}

	public VariablesTask(String[] par) {
		this.par = par;
	}

	int variablesTask(String[] par) {
		exitCode = 0;
		taskType = "TaskTypes.VARIABLES";
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

		try {
			variableData = par[1];
		} catch (Exception e) {
			Log.debug(e);
			return exitCode = 100;
		}

		int count = 0;
		Vector rows = UtilityMethods.getNonEmptyTokens(variableData, "|@|");
		for (int i = 0; i < rows.size(); i++) {
			ArrayList cols = UtilityMethods.getTokens(rows.get(i).toString(), "|#|");
			String name = cols.get(0).toString().trim();
			if (name.equals(""))
				continue;
			String value = cols.size() > 1 ? GetVariables.parseVariables(cols.get(1).toString()) : "";
			setVariable(name, value);
			count++;
			logResponseData(Messages.getString("VariablesTask.varSetMsg") + name + " = " + value);
		}
		VariableUtilities.setDynamicVariable(taskTitle + "::VariablesSet", Integer.toString(count));
		return exitCode;
	}

	void logResponseData(String message) {
		message = header + message;
		Log.log(Log.out, message);
		Log.log(taskLogFile, message);
	}

	/**
	 * Sets a user variable, or a task variable when the name has the form "<title>::<name>".
	 */
	static void setVariable(String name, String value) {
		if (name.indexOf("::") > -1)
			VariableUtilities.setDynamicVariable(name, value);
		else
			UserVariable.setUserVariable(name, value);
	}

	/**
	 * Runs the follow-up task of a monitor task and waits for it.
	 * @return the exit code of the task run
	 */
	public static int monitoringTaskToRun(String taskToRun, File taskLogFile) {
		String message = Messages.getString("VariablesTask.runTaskMsg") + taskToRun;
		Log.log(Log.out, message);
		Log.log(taskLogFile, message);
		int exitValue = Task.launchTask(taskToRun);
		message = Messages.getString("VariablesTask.taskEndMsg") + taskToRun + " , "
				+ Messages.getString("Task.exiCodMsg") + " = " + exitValue;
		Log.log(Log.out, message);
		Log.log(taskLogFile, message);
		return exitValue;
	}
}
