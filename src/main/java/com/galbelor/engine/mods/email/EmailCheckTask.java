/*
 * Checks a mailbox for matching messages, saves their attachments and can delete them, running
 * once per thread start. The run method calls emailCheckTask, which must call loadTaskData first
 * because that method fills the protocol, host, port, login and criteria fields used by the later
 * steps. emailCheckTask then scans every message, testing it with contains and getText and passing
 * each match to saveAttachments. The counters found, saved and savedPaths are shared across these
 * methods and become task variables at the end.
 */
package com.galbelor.engine.mods.email;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.PasswordEncDec;
import com.galbelor.gui.mods.email.EmailProfiles;

import jakarta.mail.Address;
import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.internet.MimeBodyPart;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Properties;

/**
 * Checks a POP3 or IMAP mailbox of an e-mail profile for messages that meet every given
 * criterion (sender, subject and text contain the given words, ignoring case; an empty criterion
 * passes all), saves their attachments and optionally deletes them. Result codes: -100 messages
 * found, 0 none found, 1 mailbox error, 2 login failed, 4 server not reached, 100 task data or
 * profile not usable.
 */
public class EmailCheckTask extends Thread {

	String header;
	String taskTitle;
	String profile;
	String protocol;
	String folderName;
	String fromCrit;
	String subjectCrit;
	String textCrit;
	String attachDir;
	boolean delete;
	String host;
	int port;
	String username;
	String password;
	File taskLogFile;
	String[] par;

	/**
	 * Match and attachment counters, reset before each connect. They are published after the try
	 * block, so a run that fails midway still reports what it did before the error.
	 */
	int found;
	int saved;
	String savedPaths;

	public int exitCode = 0;

	public void run() {
		emailCheckTask(par);
	}

	public EmailCheckTask(String[] par) {
		this.par = par;
	}

	int emailCheckTask(String[] par) {
		exitCode = 0;
		taskTitle = par[0];
		header = Messages.getString("TaskTypes.EMAIL_CHECK") + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
		if ((exitCode = loadTaskData(par)) == 100)
			return exitCode;
		found = 0;
		saved = 0;
		savedPaths = "";
		Store store = null;
		// Filled only when e-mail debug is on. It is written to the debug log in the finally
		// block, so the session transcript is kept even when the login or connection fails.
		ByteArrayOutputStream debugOut = new ByteArrayOutputStream();
		try {
			Properties props = new Properties();
			// Both timeouts are 60 s. The keys follow the protocol, for example
			// "mail.imap.timeout" or "mail.pop3.connectiontimeout".
			props.put("mail." + protocol + ".connectiontimeout", "60000");
			props.put("mail." + protocol + ".timeout", "60000");
			Session session = Session.getInstance(props);
			if (Log.isEmailDebug()) {
				session.setDebug(true);
				session.setDebugOut(new PrintStream(debugOut, true));
			}
			store = session.getStore(protocol);
			logResponseData(Messages.getString("EmailCheckTask.conMsg") + protocol + "://" + host + ":" + port);
			store.connect(host, port, username, password);
			// POP3 offers only INBOX, so the configured folder name is used only for IMAP.
			Folder folder = store.getFolder(protocol.equals("imap") ? folderName : "INBOX");
			// Write access is needed only to set the DELETED flag. Flagged messages are removed
			// when close(true) expunges the folder.
			folder.open(delete ? Folder.READ_WRITE : Folder.READ_ONLY);
			Message[] messages = folder.getMessages();
			for (int i = 0; i < messages.length; i++) {
				Message m = messages[i];
				String from = addresses(m.getFrom());
				String subject = m.getSubject() == null ? "" : m.getSubject();
				// Sender and subject are checked first. The body is read only when a text
				// criterion is set, so messages without one are not downloaded.
				if (!contains(from, fromCrit) || !contains(subject, subjectCrit))
					continue;
				if (!textCrit.equals("") && !contains(getText(m), textCrit))
					continue;
				found++;
				logResponseData(Messages.getString("EmailCheckTask.fouMsg") + from + " : " + subject);
				// These variables are overwritten on each match, so they end up holding the last
				// message found.
				VariableUtilities.setDynamicVariable(taskTitle + "::EmailFrom", from);
				VariableUtilities.setDynamicVariable(taskTitle + "::EmailSubject", subject);
				if (!attachDir.equals(""))
					saveAttachments(m);
				if (delete)
					m.setFlag(Flags.Flag.DELETED, true);
			}
			folder.close(delete);
			exitCode = found > 0 ? -100 : 0;
			if (found == 0)
				logResponseData(Messages.getString("EmailCheckTask.noneMsg"));
		} catch (AuthenticationFailedException e) {
			Log.debug(e);
			logResponseData(Messages.getString("EmailCode.autFaiMsg") + e.getMessage());
			exitCode = 2;
		} catch (Exception e) {
			Log.debug(e);
			exitCode = 1;
			// The cause chain is walked, so a connection failure wrapped inside a
			// MessagingException still yields 4 rather than 1.
			for (Throwable t = e; t != null; t = t.getCause()) {
				if (t instanceof java.io.IOException) {
					exitCode = 4;
					break;
				}
			}
			logResponseData((exitCode == 4 ? Messages.getString("EmailCode.conFaiMsg") + host + " : " : "") + e.toString());
		} finally {
			try {
				if (store != null)
					store.close();
			} catch (Exception e) {
				Log.debug(e);
			}
			if (debugOut.size() > 0)
				Log.log(Log.debug, debugOut.toString());
		}
		VariableUtilities.setDynamicVariable(taskTitle + "::EmailsFound", Integer.toString(found));
		VariableUtilities.setDynamicVariable(taskTitle + "::AttachmentsSaved", Integer.toString(saved));
		VariableUtilities.setDynamicVariable(taskTitle + "::AttachmentPaths", savedPaths);
		return exitCode;
	}

	// par: [1] profile, [2] POP3 or IMAP, [3] IMAP folder, [4] from, [5] subject, [6] text,
	// [7] attachments folder, [8] delete found messages
	int loadTaskData(String[] par) {
		try {
			profile = par[1];
			// Any value other than "IMAP", in any case and including an empty one, selects POP3.
			protocol = par[2].trim().equalsIgnoreCase("IMAP") ? "imap" : "pop3";
			folderName = par[3].trim().equals("") ? "INBOX" : GetVariables.parseVariables(par[3]).trim();
			fromCrit = GetVariables.parseVariables(par[4]);
			subjectCrit = GetVariables.parseVariables(par[5]);
			textCrit = GetVariables.parseVariables(par[6]);
			attachDir = GetVariables.parseVariables(par[7]).trim();
			delete = par[8].equals("true");
			host = EmailProfiles.getProfileParameter(profile, "_popHostName");
			String p = EmailProfiles.getProfileParameter(profile, "_popPort");
			// An empty port falls back to 143 for IMAP or 110 for POP3. A non-numeric port throws,
			// which is caught below and gives 100.
			port = p.equals("") ? (protocol.equals("imap") ? 143 : 110) : Integer.parseInt(p);
			username = EmailProfiles.getProfileParameter(profile, "_username");
			password = EmailProfiles.getProfileParameter(profile, "_password");
			// A stored password starting with "***" is in encoded form and is decoded before the
			// login.
			if (password.startsWith("***"))
				password = PasswordEncDec.decodePassword(password);
			if (host.equals("")) {
				logResponseData(Messages.getString("EmailCode.invProMsg") + profile);
				return 100;
			}
			// A missing attachments folder is created. If it cannot be created, the task stops
			// before connecting, so no message is flagged and then left without its files saved.
			if (!attachDir.equals("") && !new File(attachDir).isDirectory() && !new File(attachDir).mkdirs()) {
				logResponseData(Messages.getString("EmailCheckTask.invDirMsg") + attachDir);
				return 100;
			}
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.toString());
			return 100;
		}
		return 0;
	}

	static boolean contains(String text, String crit) {
		return crit.equals("") || text.toLowerCase().indexOf(crit.toLowerCase()) > -1;
	}

	/**
	 * Joins the addresses with ", ". A null array, meaning a message without a From header, yields
	 * "".
	 */
	static String addresses(Address[] addresses) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; addresses != null && i < addresses.length; i++)
			sb.append(i > 0 ? ", " : "").append(addresses[i].toString());
		return sb.toString();
	}

	/**
	 * @return the text parts of a message, attachments left out
	 */
	static String getText(Part p) throws Exception {
		// Recurses through nested multiparts and concatenates their text. Text parts whose
		// disposition is attachment are skipped, so attached files do not count toward the text
		// criterion.
		if (p.isMimeType("multipart/*")) {
			Multipart mp = (Multipart) p.getContent();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < mp.getCount(); i++)
				sb.append(getText(mp.getBodyPart(i)));
			return sb.toString();
		}
		if (p.isMimeType("text/*") && !Part.ATTACHMENT.equalsIgnoreCase(p.getDisposition()))
			return String.valueOf(p.getContent());
		return "";
	}

	void saveAttachments(Part p) throws Exception {
		if (p.isMimeType("multipart/*")) {
			Multipart mp = (Multipart) p.getContent();
			for (int i = 0; i < mp.getCount(); i++)
				saveAttachments(mp.getBodyPart(i));
			return;
		}
		// Only parts carrying a file name are saved. Nested multiparts are handled by the
		// recursion above.
		if (p.getFileName() == null || !(p instanceof MimeBodyPart))
			return;
		// Only the name is kept, so a name holding folders cannot write outside the folder.
		File f = new File(attachDir, new File(p.getFileName()).getName());
		((MimeBodyPart) p).saveFile(f);
		saved++;
		// Paths are joined as "#path" entries separated by "^"; for example, two files give
		// "#/in/a.pdf^#/in/b.txt".
		savedPaths = savedPaths + (savedPaths.equals("") ? "#" : "^#") + f.getPath();
		logResponseData(Messages.getString("EmailCheckTask.savAttMsg") + f.getPath());
	}

	/**
	 * Prefixes each message with the task header and writes it to both the console and the task
	 * log.
	 */
	void logResponseData(String message) {
		message = header + message;
		Log.log(Log.out, message);
		Log.log(taskLogFile, message);
	}
}
