package com.galbelor.engine.mods.var;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.io.FileWriter;
import java.util.Vector;

/**
 * Runs one Variables Output task on its own thread: writes chosen variables to a text file, one
 * "name=value" line each. par[2] lists the names, separated by commas: user variables, plain
 * dynamic variables or task variables "<title>::<name>". Result codes: 0 written, 1 the file
 * could not be written, 100 task data could not be loaded.
 */
public class VariablesOutputTask extends Thread {
	String header;
	String taskTitle;
	String taskType;
	String outputFile;
	String variableNames;
	boolean appendFile;
	File taskLogFile;
	String[] par;

	public int exitCode = 0;

	public void run() {
		variablesOutputTask(par);
	}

	public VariablesOutputTask(String[] par) {
		this.par = par;
	}

	int variablesOutputTask(String[] par) {
		exitCode = 0;
		taskType = "TaskTypes.VARIABLES_OUTPUT";
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

		if ((exitCode = loadTaskData(par)) == 100)
			return exitCode;

		exitCode = writeVariables();
		return exitCode;
	}

	int loadTaskData(String[] par) {
		try {
			outputFile = GetVariables.parseVariables(par[1]);
			variableNames = par[2];
			appendFile = par[3].equals("true");
			if (outputFile.equals(""))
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

	int writeVariables() {
		try {
			Vector names = UtilityMethods.getNonEmptyTokens(variableNames, ",");
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < names.size(); i++) {
				String name = names.get(i).toString().trim();
				if (name.equals(""))
					continue;
				sb.append(name).append("=").append(GetVariables.getValue(name)).append(Paths.line);
			}
			File f = new File(outputFile).getAbsoluteFile();
			f.getParentFile().mkdirs();
			FileWriter fw = new FileWriter(f, appendFile);
			try {
				fw.write(sb.toString());
			} finally {
				fw.close();
			}
			logResponseData(Messages.getString("VariablesOutputTask.writMsg") + f.getPath() + Paths.line + sb);
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
			return 1;
		}
		return 0;
	}
}
