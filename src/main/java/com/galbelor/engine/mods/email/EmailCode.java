package com.galbelor.engine.mods.email;

import com.galbelor.engine.Messages;
import com.galbelor.engine.utils.AppendFilenameCode;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.PasswordEncDec;
import com.galbelor.gui.mods.email.EmailProfiles;

import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Sends one e-mail through an SMTP server. Result codes: 0 sent, 1 the server refused the mail,
 * 2 authentication failed, 3 an attachment is missing, 4 the server could not be reached, 100 no
 * server host or no recipient.
 */
public class EmailCode {

	/** Values of the profile key "_authenticateType"; any other value sends without login. */
	static final String SMTP_AUTH = "EmailProfiles.SMTP_AUTH";
	static final String POP_BEFORE_SMTP = "EmailProfiles.POP_BEFORE_SMTP";

	/**
	 * @param recipients addresses (each may hold several, comma-separated)
	 * @param recipientTypes "To", "Cc" or "Bcc" for each recipient; missing entries mean "To"
	 * @param attachments file paths
	 * @param append AppendFilenameCode code applied to the attachment names
	 * @param headers extra headers "Name: value", separated by "^"
	 * @param taskLogFile task log for the result, or null
	 */
	public static int emailCode(ArrayList recipients, ArrayList recipientTypes, String subject, String message,
			ArrayList attachments, String append, String headers, String host, String port, String authenticateType,
			String popHost, String senderName, String senderEmail, String username, String password, File taskLogFile) {
		ByteArrayOutputStream debugOut = new ByteArrayOutputStream();
		try {
			if (host == null || host.trim().equals("")) {
				logResponseData(Messages.getString("EmailCode.noHosMsg"), taskLogFile);
				return 100;
			}
			if (recipients == null || recipients.isEmpty()) {
				logResponseData(Messages.getString("EmailCode.noRecMsg"), taskLogFile);
				return 100;
			}
			Properties props = new Properties();
			props.put("mail.smtp.host", host.trim());
			props.put("mail.smtp.port", port == null || port.trim().equals("") ? "25" : port.trim());
			props.put("mail.smtp.connectiontimeout", "60000");
			props.put("mail.smtp.timeout", "60000");
			props.put("mail.pop3.connectiontimeout", "60000");
			boolean smtpAuth = SMTP_AUTH.equals(authenticateType);
			if (smtpAuth)
				props.put("mail.smtp.auth", "true");
			Session session = Session.getInstance(props);
			if (Log.isEmailDebug()) {
				session.setDebug(true);
				session.setDebugOut(new PrintStream(debugOut, true));
			}
			// POP before SMTP: a login to the POP3 server opens the SMTP server for this client.
			if (POP_BEFORE_SMTP.equals(authenticateType)) {
				Store store = session.getStore("pop3");
				store.connect(popHost, username, password);
				store.close();
			}

			MimeMessage msg = new MimeMessage(session);
			if (senderName == null || senderName.equals(""))
				msg.setFrom(new InternetAddress(senderEmail));
			else
				msg.setFrom(new InternetAddress(senderEmail, senderName, "UTF-8"));
			for (int i = 0; i < recipients.size(); i++) {
				String type = i < recipientTypes.size() ? recipientTypes.get(i).toString() : "To";
				Message.RecipientType rt = Message.RecipientType.TO;
				if (type.equalsIgnoreCase("Cc"))
					rt = Message.RecipientType.CC;
				else if (type.equalsIgnoreCase("Bcc"))
					rt = Message.RecipientType.BCC;
				msg.addRecipients(rt, InternetAddress.parse(recipients.get(i).toString().trim()));
			}
			msg.setSubject(subject, "UTF-8");
			msg.setSentDate(new Date());
			if (headers != null) {
				for (StringTokenizer st = new StringTokenizer(headers, "^"); st.hasMoreTokens();) {
					String h = st.nextToken();
					int i = h.indexOf(':');
					if (i > 0)
						msg.addHeader(h.substring(0, i).trim(), h.substring(i + 1).trim());
				}
			}

			if (attachments == null || attachments.isEmpty()) {
				msg.setText(message, "UTF-8");
			} else {
				MimeMultipart mp = new MimeMultipart();
				MimeBodyPart text = new MimeBodyPart();
				text.setText(message, "UTF-8");
				mp.addBodyPart(text);
				for (int i = 0; i < attachments.size(); i++) {
					File f = new File(attachments.get(i).toString());
					if (!f.isFile()) {
						logResponseData(Messages.getString("EmailCode.attNotFouMsg") + f.getPath(), taskLogFile);
						return 3;
					}
					MimeBodyPart part = new MimeBodyPart();
					part.attachFile(f);
					if (append != null && !append.equals("") && !append.equals(AppendFilenameCode.APPEND_NONE))
						part.setFileName(AppendFilenameCode.appendToFilename(f.getName(), append));
					mp.addBodyPart(part);
				}
				msg.setContent(mp);
			}

			if (smtpAuth)
				Transport.send(msg, username, password);
			else
				Transport.send(msg);
			logResponseData(Messages.getString("EmailCode.senMsg") + recipients.toString(), taskLogFile);
			return 0;
		} catch (AuthenticationFailedException e) {
			Log.debug(e);
			logResponseData(Messages.getString("EmailCode.autFaiMsg") + e.getMessage(), taskLogFile);
			return 2;
		} catch (MessagingException e) {
			Log.debug(e);
			// A failed connection is wrapped in a MessagingException whose cause is an IOException.
			for (Throwable t = e; t != null; t = t.getCause()) {
				if (t instanceof IOException) {
					logResponseData(Messages.getString("EmailCode.conFaiMsg") + host + " : " + t.getMessage(), taskLogFile);
					return 4;
				}
			}
			logResponseData(Messages.getString("EmailCode.senFaiMsg") + e.getMessage(), taskLogFile);
			return 1;
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(Messages.getString("EmailCode.senFaiMsg") + e.getMessage(), taskLogFile);
			return 1;
		} finally {
			if (debugOut.size() > 0)
				Log.log(Log.debug, debugOut.toString());
		}
	}

	/**
	 * Sends one e-mail through the server of an e-mail profile. A profile without a host gives 100.
	 */
	public static int emailProfile(String profile, ArrayList recipients, ArrayList recipientTypes, String subject,
			String message, ArrayList attachments, File taskLogFile) {
		String host = EmailProfiles.getProfileParameter(profile, "_host");
		if (host.equals("")) {
			logResponseData(Messages.getString("EmailCode.invProMsg") + profile, taskLogFile);
			return 100;
		}
		String password = EmailProfiles.getProfileParameter(profile, "_password");
		if (password.startsWith("***"))
			password = PasswordEncDec.decodePassword(password);
		return emailCode(recipients, recipientTypes, subject, message, attachments, AppendFilenameCode.APPEND_NONE, "",
				host, EmailProfiles.getProfileParameter(profile, "_port"),
				EmailProfiles.getProfileParameter(profile, "_authenticateType"),
				EmailProfiles.getProfileParameter(profile, "_popHostName"),
				EmailProfiles.getProfileParameter(profile, "_senderName"),
				EmailProfiles.getProfileParameter(profile, "_senderEmail"),
				EmailProfiles.getProfileParameter(profile, "_username"), password, taskLogFile);
	}

	/**
	 * @return the comma-separated addresses of a list, trimmed, empty ones left out
	 */
	public static ArrayList getAddresses(String list) {
		ArrayList addresses = new ArrayList();
		for (StringTokenizer st = new StringTokenizer(list == null ? "" : list, ",;"); st.hasMoreTokens();) {
			String a = st.nextToken().trim();
			if (!a.equals(""))
				addresses.add(a);
		}
		return addresses;
	}

	static void logResponseData(String message, File taskLogFile) {
		Log.log(Log.out, message);
		if (taskLogFile != null)
			Log.log(taskLogFile, message);
	}
}
