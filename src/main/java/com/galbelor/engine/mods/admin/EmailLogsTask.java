/*
 * Sends the log files of the logs folder by e-mail as a task thread. run calls emailLogsTask,
 * which builds the recipients, subject, filter and attachment list from par, then hands them to
 * EmailCode.emailProfile and takes its result as the task result. Each step is reported through
 * logResponseData to the shared log and to the task's own log file.
 */
package com.galbelor.engine.mods.admin;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.email.EmailCode;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Mails the log files of the logs folder, as attachments, through an e-mail profile. Result
 * codes are those of EmailCode; 3 when no log file matches the filter, 100 when the task data or
 * profile is not usable.
 */
public class EmailLogsTask extends Thread {

	String header;
	String taskTitle;
	File taskLogFile;
	String[] par;

	public int exitCode = 0;

	public void run() {
		emailLogsTask(par);
	}

	public EmailLogsTask(String[] par) {
		this.par = par;
	}

	// par: [1] profile, [2] recipients, [3] subject, [4] log file filter (default *.log)
	int emailLogsTask(String[] par) {
		exitCode = 0;
		String taskType = "TaskTypes.EMAIL_LOGS";
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
		try {
			String profile = par[1];
			// The recipient text has its variables resolved and is then split into addresses by
			// EmailCode.getAddresses.
			ArrayList recipients = EmailCode.getAddresses(GetVariables.parseVariables(par[2]));
			String subject = GetVariables.parseVariables(par[3]);
			if (subject.equals(""))
				subject = header + new File(Paths.LOGS_FOLDER).getAbsolutePath();
			// The blank check looks at the raw par[4], so "  " becomes "*.log". A value that only
			// resolves to empty after variable parsing reaches FilenameFilter as "".
			String filter = par[4].trim().equals("") ? "*.log" : GetVariables.parseVariables(par[4]);
			File[] files = new File(Paths.LOGS_FOLDER).listFiles();
			if (files != null)
				Arrays.sort(files);
			ArrayList attachments = new ArrayList();
			String message = "";
			for (int i = 0; files != null && i < files.length; i++) {
				if (files[i].isFile() && FilenameFilter.accept(files[i].getName(), filter)) {
					attachments.add(files[i].getPath());
					// The body lists each attached file with its size in bytes, one per line, for
					// example "app.log (2048)".
					message = message + files[i].getName() + " (" + files[i].length() + ")" + Paths.line;
				}
			}
			if (attachments.isEmpty()) {
				logResponseData(Messages.getString("EmailLogsTask.noLogMsg") + filter);
				// No mail is sent when nothing matches.
				return exitCode = 3;
			}
			logResponseData(Messages.getString("EmailTask.senMsg") + profile);
			exitCode = EmailCode.emailProfile(profile, recipients, new ArrayList(), subject, message, attachments,
					taskLogFile);
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.toString());
			exitCode = 100;
		}
		return exitCode;
	}

	void logResponseData(String message) {
		message = header + message;
		Log.log(Log.out, message);
		Log.log(taskLogFile, message);
	}
}
