package com.galbelor.engine.mods.var;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.utils.Log;

import java.io.File;

/**
 * Runs one Variables Manipulate task on its own thread: applies one string operation to the value
 * of a variable and stores the result in "<title>::Result" and in a variable (by default the same
 * one). Result codes: 0 finished, 2 an argument does not fit the value (the error is in
 * "<title>::ErrorMsg"), 100 task data could not be loaded or the operation is unknown.
 */
public class VariablesManipulateTask extends Thread {

	public static final String UPPER_CASE = "VariablesManipulateTask.UPPER_CASE";
	public static final String LOWER_CASE = "VariablesManipulateTask.LOWER_CASE";
	public static final String TRIM = "VariablesManipulateTask.TRIM";
	/** argument 1 the first index (from 0), argument 2 the index after the last (empty = to the end) */
	public static final String SUBSTRING = "VariablesManipulateTask.SUBSTRING";
	/** every argument 1 (plain text) becomes argument 2 */
	public static final String REPLACE = "VariablesManipulateTask.REPLACE";
	/** argument 1 is added at the end */
	public static final String APPEND = "VariablesManipulateTask.APPEND";
	public static final String LENGTH = "VariablesManipulateTask.LENGTH";

	String header;
	String taskTitle;
	String taskType;
	String variableName;
	String operation;
	String argument1;
	String argument2;
	String resultVariable;
	File taskLogFile;
	String[] par;

	public int exitCode = 0;

	public void run() {
		variablesManipulateTask(par);
	}

	public VariablesManipulateTask(String[] par) {
		this.par = par;
	}

	int variablesManipulateTask(String[] par) {
		exitCode = 0;
		taskType = "TaskTypes.VARIABLES_MANIPULATE";
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

		if ((exitCode = loadTaskData(par)) == 100)
			return exitCode;

		exitCode = manipulate();
		return exitCode;
	}

	int loadTaskData(String[] par) {
		try {
			variableName = GetVariables.parseVariables(par[1]).trim();
			operation = par[2];
			argument1 = GetVariables.parseVariables(par[3]);
			argument2 = GetVariables.parseVariables(par[4]);
			resultVariable = GetVariables.parseVariables(par[5]).trim();
			if (resultVariable.equals(""))
				resultVariable = variableName;
			if (variableName.equals(""))
				return 100;
		} catch (Exception e) {
			Log.debug(e);
			return 100;
		}
		return 0;
	}

	void logResponseData(String message) {
		message = header + message;
		Log.log(Log.out, message);
		Log.log(taskLogFile, message);
	}

	int manipulate() {
		String value = GetVariables.getValue(variableName);
		String result;
		VariableUtilities.setDynamicVariable(taskTitle + "::ErrorMsg", "");
		try {
			if (operation.equals(UPPER_CASE)) {
				result = value.toUpperCase();
			} else if (operation.equals(LOWER_CASE)) {
				result = value.toLowerCase();
			} else if (operation.equals(TRIM)) {
				result = value.trim();
			} else if (operation.equals(SUBSTRING)) {
				int begin = Integer.parseInt(argument1.trim());
				result = argument2.trim().equals("") ? value.substring(begin)
						: value.substring(begin, Integer.parseInt(argument2.trim()));
			} else if (operation.equals(REPLACE)) {
				result = argument1.equals("") ? value : value.replace(argument1, argument2);
			} else if (operation.equals(APPEND)) {
				result = value + argument1;
			} else if (operation.equals(LENGTH)) {
				result = Integer.toString(value.length());
			} else {
				logResponseData(Messages.getString("VariablesManipulateTask.invOpMsg") + operation);
				return 100;
			}
		} catch (RuntimeException e) {
			// A number that is not one, or an index outside the value
			Log.debug(e);
			String error = Messages.getString("VariablesManipulateTask.invArgMsg") + e.getLocalizedMessage();
			VariableUtilities.setDynamicVariable(taskTitle + "::ErrorMsg", error);
			logResponseData(error);
			return 2;
		}
		VariableUtilities.setDynamicVariable(taskTitle + "::Result", result);
		VariablesTask.setVariable(resultVariable, result);
		logResponseData(resultVariable + " = " + result);
		return 0;
	}
}
