package com.galbelor.engine.mods.monitor;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.mods.var.VariablesTask;
import com.galbelor.engine.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.RandomAccessFile;
import java.io.StringReader;

/**
 * Runs one Log Monitor task on its own thread: reads the lines added to a log file since the last
 * run and looks for a text in them. The read position is kept in the variable
 * "<title>::LastFilePosition"; a file that shrank or changed its path is read from the start, and
 * a last line without its line end is left for the next run. On a match it runs the follow-up
 * task. Result codes: -100 text found, 0 not found, 1 exception, 3 log file not found, 100 task
 * data could not be loaded.
 */
public class LogMonitorTask extends Thread {
	String header;
	String taskTitle;
	String taskType;
	String taskToRun;
	String logFilePath;
	String searchText;
	boolean caseSensitive;
	File taskLogFile;
	String[] par;

	public int exitCode = 0;

	public void run() {
		logMonitorTask(par);
	}

	public LogMonitorTask(String[] par) {
		this.par = par;
	}

	int logMonitorTask(String[] par) {
		exitCode = 0;
		taskType = "TaskTypes.LOG_MONITOR";
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

		if ((exitCode = loadTaskData(par)) == 100)
			return exitCode;

		exitCode = monitorLog();

		if (exitCode == -100 && !taskToRun.equalsIgnoreCase("All.none")) {
			VariablesTask.monitoringTaskToRun(taskToRun, taskLogFile);
		}
		return exitCode;
	}

	int loadTaskData(String[] par) {
		try {
			logFilePath = GetVariables.parseVariables(par[1]);
			searchText = GetVariables.parseVariables(par[2]);
			caseSensitive = par[3].equals("true");
			taskToRun = par[4];
			if (searchText.equals(""))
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

	int monitorLog() {
		try {
			VariableUtilities.setDynamicVariable(taskTitle + "::LinesFound", "0");
			VariableUtilities.setDynamicVariable(taskTitle + "::FirstFoundLine", "");
			VariableUtilities.setDynamicVariable(taskTitle + "::LastFoundLine", "");

			File logFile = new File(logFilePath);
			if (!logFile.isFile()) {
				logResponseData(Messages.getString("LogMonitorTask.noFileMsg") + logFilePath);
				return 3;
			}
			long position = 0;
			try {
				if (logFilePath.equals(GetVariables.getValue(taskTitle + "::LastFilePath")))
					position = Long.parseLong(GetVariables.getValue(taskTitle + "::LastFilePosition"));
			} catch (NumberFormatException e) {
				position = 0;
			}
			long length = logFile.length();
			if (position > length)
				position = 0;

			byte[] data = new byte[(int) (length - position)];
			RandomAccessFile raf = new RandomAccessFile(logFile, "r");
			try {
				raf.seek(position);
				raf.readFully(data);
			} finally {
				raf.close();
			}
			// Only whole lines are read; the rest waits for the next run.
			int end = data.length;
			while (end > 0 && data[end - 1] != '\n')
				end--;
			String text = new String(data, 0, end);
			long newPosition = position + end;

			String find = caseSensitive ? searchText : searchText.toLowerCase();
			int linesFound = 0;
			BufferedReader in = new BufferedReader(new StringReader(text));
			String line;
			while ((line = in.readLine()) != null) {
				String test = caseSensitive ? line : line.toLowerCase();
				if (test.indexOf(find) < 0)
					continue;
				linesFound++;
				if (linesFound == 1)
					VariableUtilities.setDynamicVariable(taskTitle + "::FirstFoundLine", line);
				VariableUtilities.setDynamicVariable(taskTitle + "::LastFoundLine", line);
				logResponseData(Messages.getString("LogMonitorTask.foundMsg") + line);
			}
			VariableUtilities.setDynamicVariable(taskTitle + "::LinesFound", Integer.toString(linesFound));
			VariableUtilities.setDynamicVariable(taskTitle + "::LastFilePath", logFilePath);
			VariableUtilities.setDynamicVariable(taskTitle + "::LastFilePosition", Long.toString(newPosition));
			logResponseData(Messages.getString("LogMonitorTask.readMsg") + position + " - " + newPosition
					+ " , " + Messages.getString("LogMonitorTask.numFoundMsg") + " = " + linesFound);
			return linesFound > 0 ? -100 : 0;
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
			return 1;
		}
	}
}
