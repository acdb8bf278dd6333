/*
 * Reads host, port, user, password, key file and known hosts file for one profile from the SSH
 * profiles properties file, opens a JSch session, and hands each command line in turn to
 * runCommand on that session. runCommand polls the exec channel's standard output and error until
 * the channel closes, adds standard output to a buffer shared by all commands, and returns the
 * remote status, which ssh2Task keeps in exitCode. After the session is closed, the collected
 * output goes into the task's ::Output dynamic variable and, when a path is given, into the output
 * file. ssh2Task sets header and taskLogFile, and logResponseData relies on them being set first.
 */
package com.galbelor.engine.mods.sftp;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.PasswordEncDec;
import com.galbelor.engine.utils.UtilityMethods;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Runs command lines on an SSH server of an SSH profile, each in its own exec channel, and stops
 * at the first one that ends with a non-zero status. The result is the remote status of the last
 * command run; otherwise 100 task data or profile not usable, 101 connection failed, 102
 * authentication failed.
 */
public class SSH2Task extends Thread {

	String header;
	String taskTitle;
	File taskLogFile;
	String[] par;

	public int exitCode = 0;

	public void run() {
		ssh2Task(par);
	}

	public SSH2Task(String[] par) {
		this.par = par;
	}

	// par: [1] SSH profile, [2] command lines, [3] output file
	int ssh2Task(String[] par) {
		// Reset so that a task with no non-blank command lines, or a second call, starts from 0.
		exitCode = 0;
		taskTitle = par[0];
		header = Messages.getString("TaskTypes.SSH2") + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
		String profile = par[1];
		// Each *EOL* marker becomes a line end, so "ls*EOL*pwd" gives the two commands "ls" and
		// "pwd".
		String commands = UtilityMethods.replaceString(par[2], "*EOL*", "\n");
		String outputFile = GetVariables.parseVariables(par[3]).trim();
		Properties props = UtilityMethods.loadProperties(Paths.SSH_PROFILES_FILEPATH);
		// A missing profiles file and a profile without _host both end with 100 here, before any
		// connection is tried.
		String host = props == null ? "" : props.getProperty(profile + "_host", "").trim();
		if (host.equals("")) {
			logResponseData(Messages.getString("SSH2Task.invProMsg") + profile);
			return exitCode = 100;
		}
		StringBuffer output = new StringBuffer();
		Session session = null;
		try {
			// A port that is not a number throws into the outer catch and gives 101, not 100.
			int port = Integer.parseInt(props.getProperty(profile + "_port", "22").trim());
			String password = props.getProperty(profile + "_password", "");
			if (password.startsWith("***"))
				password = PasswordEncDec.decodePassword(password);
			String privateKey = props.getProperty(profile + "_privateKey", "").trim();
			String knownHosts = props.getProperty(profile + "_knownHosts", "").trim();
			JSch jsch = new JSch();
			if (!privateKey.equals(""))
				jsch.addIdentity(privateKey);
			// With a known hosts file the server's key must be listed in it; without one any key is
			// taken, and its fingerprint is logged.
			if (!knownHosts.equals(""))
				jsch.setKnownHosts(knownHosts);
			session = jsch.getSession(props.getProperty(profile + "_username", ""), host, port);
			session.setPassword(password);
			session.setConfig("StrictHostKeyChecking", knownHosts.equals("") ? "no" : "yes");
			logResponseData(Messages.getString("SSH2Task.conMsg") + host + ":" + port);
			try {
				session.connect(30000);
			} catch (JSchException e) {
				Log.debug(e);
				// A JSchException with no cause whose message starts with "Auth" counts as a
				// refused login (102); any other failure, such as one wrapping a socket error as
				// its cause, gives 101.
				boolean auth = e.getCause() == null && e.getMessage() != null && e.getMessage().startsWith("Auth");
				logResponseData((auth ? Messages.getString("SSH2Task.autFaiMsg") : Messages.getString("SSH2Task.conFaiMsg"))
						+ e.getMessage());
				return exitCode = auth ? 102 : 101;
			}
			logResponseData(Messages.getString("SSH2Task.hosKeyMsg") + session.getHostKey().getFingerPrint(jsch));
			// The tokenizer treats \r and \n as separators and drops empty lines; the check below
			// also skips lines of blanks.
			for (StringTokenizer st = new StringTokenizer(commands, "\r\n"); st.hasMoreTokens();) {
				String command = GetVariables.parseVariables(st.nextToken());
				if (command.trim().equals(""))
					continue;
				logResponseData(Messages.getString("SSH2Task.runMsg") + command);
				exitCode = runCommand(session, command, output);
				logResponseData(Messages.getString("SSH2Task.staMsg") + exitCode);
				if (exitCode != 0)
					break;
			}
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(Messages.getString("SSH2Task.conFaiMsg") + e.toString());
			// Any other failure after the session is created, including one inside runCommand,
			// ends the loop with 101.
			exitCode = 101;
		} finally {
			if (session != null)
				session.disconnect();
		}
		// Set even after a failure; it holds the standard output of the commands that ran before
		// it.
		VariableUtilities.setDynamicVariable(taskTitle + "::Output", output.toString());
		if (!outputFile.equals("")) {
			try {
				FileWriter fw = new FileWriter(outputFile);
				fw.write(output.toString());
				fw.close();
			} catch (Exception e) {
				Log.debug(e);
				logResponseData(e.toString());
			}
		}
		return exitCode;
	}

	/**
	 * Runs one command; its standard output is added to output and both streams are logged.
	 * @return the remote exit status
	 */
	int runCommand(Session session, String command, StringBuffer output) throws Exception {
		ChannelExec channel = (ChannelExec) session.openChannel("exec");
		channel.setCommand(command);
		// No standard input is supplied to the remote command.
		channel.setInputStream(null);
		InputStream out = channel.getInputStream();
		InputStream err = channel.getErrStream();
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
		ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
		channel.connect(30000);
		byte[] buf = new byte[4096];
		// Both streams are drained in each round so that neither one fills up and stalls the
		// command; the loop ends only after the channel has closed and nothing is left to read.
		while (true) {
			boolean read = false;
			while (out.available() > 0) {
				outBytes.write(buf, 0, out.read(buf));
				read = true;
			}
			while (err.available() > 0) {
				errBytes.write(buf, 0, err.read(buf));
				read = true;
			}
			if (channel.isClosed() && out.available() == 0 && err.available() == 0)
				break;
			// Sleeps 50 ms only in a round where nothing was read, so a steady flow of output is
			// read without pauses.
			if (!read)
				Thread.sleep(50);
		}
		// Read after the loop, which means the channel has already closed.
		int status = channel.getExitStatus();
		channel.disconnect();
		// Only standard output is kept for ::Output and the file; standard error only goes to the
		// log.
		output.append(outBytes.toString());
		if (outBytes.size() > 0)
			logResponseData(outBytes.toString());
		if (errBytes.size() > 0)
			logResponseData(errBytes.toString());
		return status;
	}

	void logResponseData(String message) {
		message = header + message;
		Log.log(Log.out, message);
		Log.log(taskLogFile, message);
	}
}
