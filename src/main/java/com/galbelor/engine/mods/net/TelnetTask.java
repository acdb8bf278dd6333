package com.galbelor.engine.mods.net;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.PasswordEncDec;
import com.galbelor.engine.utils.UtilityMethods;

import org.apache.commons.net.telnet.TelnetClient;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;

/**
 * Connects to a telnet server, sends command lines one after another and logs the replies that
 * come after each. Result codes: 0 done, 2 connection failed or lost, 100 task data not usable.
 */
public class TelnetTask extends Thread {

	String header;
	String taskTitle;
	File taskLogFile;
	String[] par;
	StringBuffer replies = new StringBuffer();

	public int exitCode = 0;

	public void run() {
		telnetTask(par);
	}

	public TelnetTask(String[] par) {
		this.par = par;
	}

	// par: [1] host, [2] port (default 23), [3] command lines, [4] seconds of silence that end a
	// reply (default 2), [5] output file for the replies
	int telnetTask(String[] par) {
		exitCode = 0;
		taskTitle = par[0];
		header = Messages.getString("TaskTypes.TELNET") + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
		String host;
		int port;
		String commands;
		long wait;
		String outputFile;
		try {
			host = GetVariables.parseVariables(par[1]).trim();
			port = par[2].trim().equals("") ? 23 : Integer.parseInt(par[2].trim());
			commands = UtilityMethods.replaceString(par[3], "*EOL*", "\n");
			wait = par[4].trim().equals("") ? 2000 : (long) (Double.parseDouble(par[4].trim()) * 1000);
			outputFile = GetVariables.parseVariables(par[5]).trim();
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.toString());
			return exitCode = 100;
		}
		TelnetClient tc = new TelnetClient();
		try {
			logResponseData(Messages.getString("TelnetTask.conMsg") + host + ":" + port);
			tc.setConnectTimeout(30000);
			tc.connect(host, port);
			InputStream in = tc.getInputStream();
			OutputStream out = tc.getOutputStream();
			read(in, replies, null, wait, wait + 30000);
			for (StringTokenizer st = new StringTokenizer(commands, "\r\n"); st.hasMoreTokens();) {
				String command = st.nextToken();
				logResponseData(Messages.getString("TelnetTask.senMsg") + command);
				send(out, GetVariables.parseVariables(command));
				read(in, replies, null, wait, wait + 30000);
			}
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(Messages.getString("TelnetTask.conFaiMsg") + e.toString());
			exitCode = 2;
		} finally {
			disconnect(tc);
		}
		saveReplies(replies.toString(), outputFile);
		return exitCode;
	}

	/**
	 * Sends a line; a "***" prefix marks an encoded password.
	 */
	static void send(OutputStream out, String line) throws Exception {
		if (line.startsWith("***"))
			line = PasswordEncDec.decodePassword(line);
		out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	/**
	 * Adds what the server sends to replies until the text read holds waitFor, or, when waitFor
	 * is null, until nothing came for quiet milliseconds. Gives up after timeout milliseconds.
	 * @return false when waitFor was not seen
	 */
	static boolean read(InputStream in, StringBuffer replies, String waitFor, long quiet, long timeout)
			throws Exception {
		StringBuffer sb = new StringBuffer();
		long start = System.currentTimeMillis();
		long last = start;
		byte[] buf = new byte[4096];
		try {
			while (true) {
				int n = in.available();
				long now = System.currentTimeMillis();
				if (n > 0) {
					n = in.read(buf, 0, Math.min(n, buf.length));
					if (n < 0)
						break;
					sb.append(new String(buf, 0, n, StandardCharsets.ISO_8859_1));
					last = now;
					if (waitFor != null && sb.indexOf(waitFor) > -1)
						return true;
				} else if (waitFor == null && now - last >= quiet) {
					break;
				} else if (now - start >= timeout) {
					break;
				} else {
					Thread.sleep(50);
				}
			}
		} finally {
			replies.append(sb);
		}
		return waitFor == null || sb.indexOf(waitFor) > -1;
	}

	static void disconnect(TelnetClient tc) {
		try {
			if (tc.isConnected())
				tc.disconnect();
		} catch (Exception e) {
			Log.debug(e);
		}
	}

	/**
	 * Logs the replies, keeps them in <title>::Reply and writes them to the output file.
	 */
	void saveReplies(String text, String outputFile) {
		VariableUtilities.setDynamicVariable(taskTitle + "::Reply", text);
		if (!text.trim().equals(""))
			logResponseData(Messages.getString("TelnetTask.repMsg") + Paths.line + text);
		if (outputFile.equals(""))
			return;
		try {
			FileWriter fw = new FileWriter(outputFile);
			fw.write(text);
			fw.close();
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.toString());
		}
	}

	void logResponseData(String message) {
		message = header + message;
		Log.log(Log.out, message);
		Log.log(taskLogFile, message);
	}
}
