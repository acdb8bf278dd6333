package com.galbelor.engine.mods.email;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Sends one e-mail to each address of a list file (one address a line; empty lines and lines
 * starting with '#' are skipped). Before each mail the variable <title>::CurrentRecipient holds
 * the address, so the subject and message may name it. Result codes: 0 all sent, 1 none sent,
 * 2 some failed, 3 list file missing or empty, 100 task data or profile not usable.
 */
public class EmailBulkTask extends Thread {

	String header;
	String taskTitle;
	String profile;
	String listFile;
	File taskLogFile;
	String[] par;

	public int exitCode = 0;

	public void run() {
		emailBulkTask(par);
	}

	public EmailBulkTask(String[] par) {
		this.par = par;
	}

	// par: [1] profile, [2] list file, [3] subject, [4] message, [5] attachments
	int emailBulkTask(String[] par) {
		exitCode = 0;
		taskTitle = par[0];
		header = Messages.getString("TaskTypes.EMAIL_BULK") + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
		int sent = 0;
		int failed = 0;
		try {
			profile = par[1];
			listFile = GetVariables.parseVariables(par[2]).trim();
			VariableUtilities.setDynamicVariable(taskTitle + "::EmailsSent", "0");
			VariableUtilities.setDynamicVariable(taskTitle + "::EmailsFailed", "0");
			File f = new File(listFile);
			List lines = f.isFile() ? Files.readAllLines(f.toPath()) : new ArrayList();
			ArrayList addresses = new ArrayList();
			for (int i = 0; i < lines.size(); i++) {
				String a = lines.get(i).toString().trim();
				if (!a.equals("") && !a.startsWith("#"))
					addresses.add(a);
			}
			if (addresses.isEmpty()) {
				logResponseData(Messages.getString("EmailBulkTask.noLisMsg") + listFile);
				return exitCode = 3;
			}
			ArrayList attachments = new ArrayList();
			for (StringTokenizer st = new StringTokenizer(GetVariables.parseVariables(par[5]), ";"); st.hasMoreTokens();) {
				String a = st.nextToken().trim();
				if (!a.equals(""))
					attachments.add(a);
			}
			for (int i = 0; i < addresses.size(); i++) {
				VariableUtilities.setDynamicVariable(taskTitle + "::CurrentRecipient", addresses.get(i).toString());
				ArrayList recipients = new ArrayList();
				recipients.add(addresses.get(i));
				int rc = EmailCode.emailProfile(profile, recipients, new ArrayList(), GetVariables.parseVariables(par[3]),
						EmailTask.getMessage(par[4], taskLogFile), attachments, taskLogFile);
				// A profile without a host fails every mail alike.
				if (rc == 100)
					return exitCode = 100;
				if (rc == 0)
					sent++;
				else
					failed++;
			}
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.toString());
			return exitCode = 100;
		} finally {
			VariableUtilities.setDynamicVariable(taskTitle + "::EmailsSent", Integer.toString(sent));
			VariableUtilities.setDynamicVariable(taskTitle + "::EmailsFailed", Integer.toString(failed));
		}
		logResponseData(Messages.getString("EmailBulkTask.sumMsg") + sent + " / " + (sent + failed));
		if (failed == 0)
			exitCode = 0;
		else if (sent == 0)
			exitCode = 1;
		else
			exitCode = 2;
		return exitCode;
	}

	void logResponseData(String message) {
		message = header + message;
		Log.log(Log.out, message);
		Log.log(taskLogFile, message);
	}
}
