package com.galbelor.engine.mods.misc;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskRunner;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.File;

/**
 * <p>
 * Description: Alarm Task. Beeps and shows its message in a dialog that closes after a set time;
 * the message is also logged. Without a display the message is only logged.
 * </p>
 * par: [1] message ("*EOL*" starts a new line), [2] seconds until the dialog closes (empty: 60),
 * [3] number of beeps (empty: 1). Sets <title>::Response as the Message Task does.
 */
public class AlarmTask extends TaskRunner {

	String taskTitle;

	String header;

	File taskLogFile;

	String[] par;

	int exitCode = 0;

	public AlarmTask(String[] par) {
		super("TaskTypes.ALARM", par[0], par);
		this.par = par;
	}

	public void run() {
		alarmTask(par);
	}

	public int getExitCode() {
		return exitCode;
	}

	/**
	 * Exit codes: 0 done, 100 invalid parameters, 1 error.
	 */
	int alarmTask(String[] par) {
		exitCode = 0;
		String taskType = "TaskTypes.ALARM";
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
		String message;
		int seconds;
		int beeps = 1;
		try {
			message = UtilityMethods.replaceString(GetVariables.parseVariables(par[1]), "*EOL*", Paths.line);
			seconds = MessageTask.getSeconds(GetVariables.parseVariables(par[2]));
			String b = GetVariables.parseVariables(par[3]).trim();
			if (!b.equals(""))
				beeps = Integer.parseInt(b);
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(Messages.getString("AlarmTask.invParMsg") + e.getLocalizedMessage());
			return exitCode = 100;
		}
		VariableUtilities.setDynamicVariable(taskTitle + "::Response", "");
		logResponseData(message);
		try {
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			for (int i = 0; i < beeps; i++) {
				toolkit.beep();
				Thread.sleep(500);
			}
			if (GraphicsEnvironment.isHeadless()) {
				logResponseData(Messages.getString("MessageTask.headlessMsg"));
				return exitCode;
			}
			String response = MessageTask.showMessage(Messages.getString(taskType) + " - " + taskTitle, message, seconds);
			VariableUtilities.setDynamicVariable(taskTitle + "::Response", response);
			logResponseData(Messages.getString("MessageTask.closedMsg") + response);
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
