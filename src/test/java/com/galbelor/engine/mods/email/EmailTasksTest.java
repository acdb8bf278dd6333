/*
 * Exercises the email tasks against an in-process GreenMail server on dynamic SMTP, POP3 and IMAP
 * ports. Before each test, profiles writes three server profiles into the engine's profile file:
 * one that works, one aimed at a closed port and one with a wrong password. The tests send,
 * bulk-send, check mail and save attachments, mail logs and trigger notifications. They then read
 * what the server received, together with the variables and exit codes the tasks leave.
 */
package com.galbelor.engine.mods.email;

import com.galbelor.TestSupport;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class EmailTasksTest {

	@TempDir
	static File tmp;

	@RegisterExtension
	static GreenMailExtension mail = new GreenMailExtension(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3_IMAP));

	/**
	 * Loads the properties file, overwrites the given name/value pairs and saves it, so other keys
	 * stay in place.
	 */
	static void setSettings(String path, String... kv) {
		Properties props = UtilityMethods.loadProperties(path);
		for (int i = 0; i < kv.length; i += 2)
			props.setProperty(kv[i], kv[i + 1]);
		UtilityMethods.saveProperties(props, path, null);
	}

	@BeforeEach
	void profiles() throws Exception {
		mail.setUser("bob@localhost", "bob", "pw");
		int closed;
		// Binding port 0 picks a free port, and closing the socket leaves it with no listener, so
		// netbad cannot connect.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		// netauth asks for SMTP authentication with the wrong password and gives a POP port for
		// the check test.
		setSettings(Paths.EMAIL_SERVER_PROFILES_FILEPATH, "netmail_host", "127.0.0.1",
				"netmail_port", "" + mail.getSmtp().getPort(), "netmail_senderEmail", "engine@localhost",
				"netmail_senderName", "Engine", "netmail_popHostName", "127.0.0.1",
				"netmail_popPort", "" + mail.getImap().getPort(), "netmail_username", "bob",
				"netmail_password", "***cHc=", "netbad_host", "127.0.0.1", "netbad_port", "" + closed,
				"netbad_senderEmail", "engine@localhost", "netauth_host", "127.0.0.1",
				"netauth_port", "" + mail.getSmtp().getPort(), "netauth_senderEmail", "engine@localhost",
				"netauth_authenticateType", "EmailProfiles.SMTP_AUTH", "netauth_username", "bob",
				"netauth_password", "wrong", "netauth_popHostName", "127.0.0.1",
				"netauth_popPort", "" + mail.getPop3().getPort());
	}

	@Test
	void emailSendsMessageFileAndAttachment() throws Exception {
		File body = new File(tmp, "body.txt");
		// The body holds a variable reference that must be replaced before sending.
		Files.writeString(body.toPath(), "Body of %net email::Instance%");
		File att = new File(tmp, "att.txt");
		Files.writeString(att.toPath(), "attached");
		TestSupport.writeTask("net email", "EMAIL", "netmail", "bob@localhost", "carol@localhost", "", "Hello",
				"$$$" + body.getPath(), att.getPath());
		assertEquals(0, Task.launchTask("net email"));
		MimeMessage[] got = mail.getReceivedMessages();
		// One copy arrives for each recipient, the To and the Cc address, so two messages.
		assertEquals(2, got.length);
		assertEquals("Hello", got[0].getSubject());
		String text = GreenMailUtil.getBody(((MimeMultipart) got[0].getContent()).getBodyPart(0));
		assertTrue(text.startsWith("Body of ") && !text.contains("%"), text);
		// Part 0 is the text, and part 1 is the attachment named after the file.
		assertEquals(att.getName(), ((MimeMultipart) got[0].getContent()).getBodyPart(1).getFileName());
	}

	@Test
	void sendingRules() throws Exception {
		TestSupport.writeTask("net email noprofile", "EMAIL", "no such profile", "bob@localhost", "", "", "s", "m", "");
		// An unknown profile gives 100, a closed port 4, failed authentication 2 and a missing
		// attachment 3; none of these deliver mail.
		assertEquals(100, Task.launchTask("net email noprofile"));
		TestSupport.writeTask("net email closed", "EMAIL", "netbad", "bob@localhost", "", "", "s", "m", "");
		assertEquals(4, Task.launchTask("net email closed"));
		TestSupport.writeTask("net email auth", "EMAIL", "netauth", "bob@localhost", "", "", "s", "m", "");
		assertEquals(2, Task.launchTask("net email auth"));
		TestSupport.writeTask("net email noatt", "EMAIL", "netmail", "bob@localhost", "", "", "s", "m", "/no/such/file");
		assertEquals(3, Task.launchTask("net email noatt"));
		assertEquals(0, mail.getReceivedMessages().length);
	}

	@Test
	void bulkSendsOneMailPerListedAddress() throws Exception {
		File list = new File(tmp, "list.txt");
		// The comment line and the blank line are ignored, leaving two addresses.
		Files.writeString(list.toPath(), "# list\nann@localhost\n\nben@localhost\n");
		TestSupport.writeTask("net bulk", "EMAIL_BULK", "netmail", list.getPath(), "For %net bulk::CurrentRecipient%", "m", "");
		assertEquals(0, Task.launchTask("net bulk"));
		MimeMessage[] got = mail.getReceivedMessages();
		assertEquals(2, got.length);
		// The subject is expanded for each recipient, so the second mail names the second address.
		assertEquals("For ben@localhost", got[1].getSubject());
		assertEquals("2", GetVariables.getValue("net bulk::EmailsSent"));
		TestSupport.writeTask("net bulk empty", "EMAIL_BULK", "netmail", "/no/such/list", "s", "m", "");
		// A missing list gives 3.
		assertEquals(3, Task.launchTask("net bulk empty"));
	}

	@Test
	void checkFindsMessagesAndSavesAttachments() throws Exception {
		File att = new File(tmp, "report.csv");
		Files.writeString(att.toPath(), "a,b");
		TestSupport.writeTask("net check send", "EMAIL", "netmail", "bob@localhost", "", "", "Daily report", "see file", att.getPath());
		assertEquals(0, Task.launchTask("net check send"));
		File dir = new File(tmp, "saved");
		// Checks over IMAP, filtering on sender, subject and body text, saving attachments to dir
		// and deleting what matches. It returns -100 after finding a match and 0 once none is
		// left.
		TestSupport.writeTask("net check", "EMAIL_CHECK", "netmail", "IMAP", "", "engine", "report", "see", dir.getPath(), "true");
		assertEquals(-100, Task.launchTask("net check"));
		assertEquals("a,b", Files.readString(new File(dir, att.getName()).toPath()));
		assertEquals("1", GetVariables.getValue("net check::AttachmentsSaved"));
		// the message was deleted
		assertEquals(0, Task.launchTask("net check"));
		TestSupport.writeTask("net check auth", "EMAIL_CHECK", "netauth", "POP3", "", "", "", "", "", "");
		// POP3 with the wrong password gives 2.
		assertEquals(2, Task.launchTask("net check auth"));
	}

	@Test
	void logsAndNotificationsAreMailed() throws Exception {
		Log.log(Log.out, "net email logs");
		// The output log arrives as the second part of the message.
		TestSupport.writeTask("net logs", "EMAIL_LOGS", "netmail", "bob@localhost", "", "output.log");
		assertEquals(0, Task.launchTask("net logs"));
		// The notify profile covers tasks matching "net notified*" with exit code 1 or 2.
		setSettings(Paths.EMAIL_NOTIFY_PROFILES_FILEPATH, "profile_net", "netnotify", "netnotify_taskList", "net notified*",
				"netnotify_emailProfile", "netmail", "netnotify_recipients", "ops@localhost", "netnotify_exitCodes", "1,2");
		// Of these three notifications, only the last matches both the task pattern and a listed
		// code. So the log mail plus one notice make two messages.
		EmailNotifyCode.emailNotify("TaskTypes.PING", "net notified step", 0);
		EmailNotifyCode.emailNotify("TaskTypes.PING", "net other step", 2);
		EmailNotifyCode.emailNotify("TaskTypes.PING", "net notified step", 2);
		MimeMessage[] got = mail.getReceivedMessages();
		assertEquals(2, got.length);
		assertEquals("output.log", ((MimeMultipart) got[0].getContent()).getBodyPart(1).getFileName());
		assertTrue(got[1].getSubject().contains("net notified step"), got[1].getSubject());
		assertEquals("ops@localhost", got[1].getAllRecipients()[0].toString());
	}
}
