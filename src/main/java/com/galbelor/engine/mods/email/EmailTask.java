package com.galbelor.engine.mods.email;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Sends one e-mail through an e-mail server profile. Result codes are those of EmailCode; 100 when
 * the task data cannot be read or the profile has no host.
 */
public class EmailTask extends Thread {

	String header;
	String taskTitle;
	String profile;
	String toText;
	String ccText;
	String bccText;
	String subject;
	String message;
	String attachmentsText;
	File taskLogFile;
	String[] par;

	public int exitCode = 0;

	public void run() {
		emailTask(par);
	}

	public EmailTask(String[] par) {
		this.par = par;
	}

	int emailTask(String[] par) {
		exitCode = 0;
		taskTitle = par[0];
		header = Messages.getString("TaskTypes.EMAIL") + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
		if ((exitCode = loadTaskData(par)) == 100)
			return exitCode;

		ArrayList recipients = new ArrayList();
		ArrayList types = new ArrayList();
		addRecipients(toText, "To", recipients, types);
		addRecipients(ccText, "Cc", recipients, types);
		addRecipients(bccText, "Bcc", recipients, types);
		ArrayList attachments = new ArrayList();
		for (StringTokenizer st = new StringTokenizer(attachmentsText, ";"); st.hasMoreTokens();) {
			String a = st.nextToken().trim();
			if (!a.equals(""))
				attachments.add(a);
		}
		logResponseData(Messages.getString("EmailTask.senMsg") + profile);
		exitCode = EmailCode.emailProfile(profile, recipients, types, subject, message, attachments, taskLogFile);
		return exitCode;
	}

	// par: [1] profile, [2] to, [3] cc, [4] bcc, [5] subject, [6] message, [7] attachments
	int loadTaskData(String[] par) {
		try {
			profile = par[1];
			toText = GetVariables.parseVariables(par[2]);
			ccText = GetVariables.parseVariables(par[3]);
			bccText = GetVariables.parseVariables(par[4]);
			subject = GetVariables.parseVariables(par[5]);
			message = getMessage(par[6], taskLogFile);
			attachmentsText = GetVariables.parseVariables(par[7]);
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.toString());
			return 100;
		}
		return 0;
	}

	static void addRecipients(String list, String type, ArrayList recipients, ArrayList types) {
		ArrayList addresses = EmailCode.getAddresses(list);
		for (int i = 0; i < addresses.size(); i++) {
			recipients.add(addresses.get(i));
			types.add(type);
		}
	}

	/**
	 * A message text as tasks keep it: variables, "*EOL*" line breaks and "$$$<file>".
	 */
	static String getMessage(String text, File taskLogFile) {
		String message = GetVariables.parseVariables(text);
		message = UtilityMethods.replaceString(message, "*EOL*", Paths.line);
		if (message.startsWith("$$$"))
			message = parseMessageFile(message, taskLogFile);
		return message;
	}

	/**
	 * "$$$<path>" stands for the text of the file at path, with its variables replaced. When the
	 * file cannot be read, the message stays as it is and the failure is logged.
	 */
	public static String parseMessageFile(String message, File taskLogFile) {
		String path = message.substring(3).trim();
		try {
			return GetVariables.parseVariables(new String(Files.readAllBytes(new File(path).toPath())));
		} catch (Exception e) {
			Log.debug(e);
			EmailCode.logResponseData(Messages.getString("EmailTask.faiReaMsgFilMsg") + path, taskLogFile);
		}
		return message;
	}

	void logResponseData(String message) {
		message = header + message;
		Log.log(Log.out, message);
		Log.log(taskLogFile, message);
	}
}
