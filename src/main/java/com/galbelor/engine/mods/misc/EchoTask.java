package com.galbelor.engine.mods.misc;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * <p>
 * Description: Echo Task. Writes a text, its variables filled in, to the logs and, when a file is
 * given, appends it to that file as one line.
 * </p>
 * par: [1] text ("*EOL*" starts a new line), [2] file to append the text to (empty: logs only).
 */
public class EchoTask extends Thread {

	String taskTitle;

	String header;

	File taskLogFile;

	String[] par;

	public int exitCode = 0;

	public void run() {
		echoTask(par);
	}

	public EchoTask(String[] par) {
		this.par = par;
	}

	/**
	 * Exit codes: 0 done, 1 the file could not be written.
	 */
	int echoTask(String[] par) {
		exitCode = 0;
		String taskType = "TaskTypes.ECHO";
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
		String text = UtilityMethods.replaceString(GetVariables.parseVariables(par[1]), "*EOL*", Paths.line);
		String file = GetVariables.parseVariables(par[2]).trim();
		logResponseData(text);
		if (file.equals(""))
			return exitCode;
		try {
			FileWriter fw = new FileWriter(file, true);
			fw.write(text + Paths.line);
			fw.close();
			logResponseData(Messages.getString("EchoTask.appendMsg") + file);
		} catch (IOException e) {
			Log.debug(e);
			logResponseData(Messages.getString("EchoTask.writeErrMsg") + e.getLocalizedMessage());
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
