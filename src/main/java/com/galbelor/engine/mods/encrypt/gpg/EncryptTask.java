package com.galbelor.engine.mods.encrypt.gpg;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.util.Properties;

/**
 * Runs gpg on one file with an encryption profile (EncryptDecrypt); the profile says what gpg
 * does. The result is gpg's exit code; otherwise 1 gpg could not run, 3 the source file is
 * missing, 100 task data or profile not usable.
 */
public class EncryptTask extends Thread {

	String header;
	String taskTitle;
	String taskType = "TaskTypes.ENCRYPT";
	File taskLogFile;
	String[] par;

	public int exitCode = 0;

	public void run() {
		gpgTask(par);
	}

	public EncryptTask(String[] par) {
		this.par = par;
	}

	// par: [1] encryption profile, [2] source file, [3] target file (default: see getTarget)
	int gpgTask(String[] par) {
		exitCode = 0;
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
		try {
			String profile = par[1];
			String source = GetVariables.parseVariables(par[2]).trim();
			String target = GetVariables.parseVariables(par[3]).trim();
			Properties props = UtilityMethods.loadProperties(Paths.ENCRYPTION_PROFILES_FILEPATH);
			if (props == null || props.getProperty(profile + "_encryptionMethod", "").equals("")) {
				logResponseData(Messages.getString("EncryptTask.invProMsg") + profile);
				return exitCode = 100;
			}
			if (!new File(source).isFile()) {
				logResponseData(Messages.getString("EncryptTask.noFilMsg") + source);
				return exitCode = 3;
			}
			if (target.equals(""))
				target = getTarget(source);
			logResponseData(props.getProperty(profile + "_encryptionMethod") + ": " + source + " -> " + target);
			EncryptDecrypt ed = new EncryptDecrypt(profile, source, target, taskLogFile);
			exitCode = ed.exitCode;
			VariableUtilities.setDynamicVariable(taskTitle + "::OutputFile", target);
			logResponseData(Messages.getString("EncryptTask.endMsg") + exitCode);
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.toString());
			exitCode = 100;
		}
		return exitCode;
	}

	/**
	 * @return the source path with ".gpg" added
	 */
	String getTarget(String source) {
		return source + ".gpg";
	}

	void logResponseData(String message) {
		message = header + message;
		Log.log(Log.out, message);
		Log.log(taskLogFile, message);
	}
}
