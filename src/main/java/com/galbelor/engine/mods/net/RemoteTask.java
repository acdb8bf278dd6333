package com.galbelor.engine.mods.net;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.EngineServer;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.PasswordEncDec;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Asks the engine of another system to run one of its tasks and waits for it to end, sending
 * "<admin password>^RUN_TASK_CROSS_SYSTEM^<task title>" ("***" when that engine has no admin
 * password). The result is the remote task's exit code; otherwise 2 the engine could not be
 * reached or closed the connection, 3 the engine refused the request, 100 task data not usable.
 */
public class RemoteTask extends Thread {

	String header;
	String taskTitle;
	File taskLogFile;
	String[] par;

	public int exitCode = 0;

	public void run() {
		remoteTask(par);
	}

	public RemoteTask(String[] par) {
		this.par = par;
	}

	// par: [1] host, [2] engine port (default 1967), [3] admin password, [4] remote task title
	int remoteTask(String[] par) {
		exitCode = 0;
		taskTitle = par[0];
		header = Messages.getString("TaskTypes.REMOTE_TASK") + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
		String host;
		int port;
		String password;
		String remoteTitle;
		try {
			host = GetVariables.parseVariables(par[1]).trim();
			port = par[2].trim().equals("") ? 1967 : Integer.parseInt(par[2].trim());
			password = par[3];
			if (password.length() > 3 && password.startsWith("***"))
				password = PasswordEncDec.decodePassword(password);
			if (password.equals(""))
				password = "***";
			remoteTitle = GetVariables.parseVariables(par[4]).trim();
			if (host.equals("") || remoteTitle.equals("")) {
				logResponseData(Messages.getString("RemoteTask.invParMsg"));
				return exitCode = 100;
			}
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.toString());
			return exitCode = 100;
		}
		String reply = null;
		try {
			logResponseData(Messages.getString("RemoteTask.runMsg") + remoteTitle + " - " + host + ":" + port);
			Socket s = new Socket();
			s.connect(new InetSocketAddress(host, port), 30000);
			OutputStream os = s.getOutputStream();
			os.write((password + "^" + EngineServer.RUN_TASK_CROSS_SYSTEM + "^" + remoteTitle + "\r\n")
					.getBytes(StandardCharsets.UTF_8));
			os.flush();
			// the engine answers when the task has ended
			BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			reply = br.readLine();
			s.close();
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(Messages.getString("RemoteTask.conFaiMsg") + host + ":" + port + " - " + e.toString());
			return exitCode = 2;
		}
		if (reply == null) {
			logResponseData(Messages.getString("RemoteTask.conFaiMsg") + host + ":" + port);
			return exitCode = 2;
		}
		try {
			exitCode = Integer.parseInt(reply.trim());
			VariableUtilities.setDynamicVariable(taskTitle + "::RemoteExitCode", Integer.toString(exitCode));
			logResponseData(Messages.getString("RemoteTask.endMsg") + remoteTitle + " = " + exitCode);
		} catch (NumberFormatException e) {
			logResponseData(Messages.getString("RemoteTask.refMsg") + reply);
			exitCode = 3;
		}
		return exitCode;
	}

	void logResponseData(String message) {
		message = header + message;
		Log.log(Log.out, message);
		Log.log(taskLogFile, message);
	}
}
