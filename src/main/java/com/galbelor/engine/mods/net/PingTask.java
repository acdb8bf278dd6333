/*
 * pingTask parses the host and timeout, resolves the host and stores its address in
 * "<title>::HostAddress". It then times a reachability check and stores the elapsed milliseconds
 * in "<title>::ResponseTime". Each outcome goes to the console and the task log through
 * logResponseData.
 */
package com.galbelor.engine.mods.net;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Checks whether a host answers (InetAddress.isReachable: ICMP echo where allowed, otherwise a
 * TCP connection to port 7). Result codes: 0 reachable, 1 not reachable within the timeout,
 * 2 unknown host, 100 task data not usable.
 */
public class PingTask extends Thread {

	String header;
	String taskTitle;
	File taskLogFile;
	String[] par;

	public int exitCode = 0;

	public void run() {
		pingTask(par);
	}

	public PingTask(String[] par) {
		this.par = par;
	}

	// par: [1] host, [2] timeout in seconds (default 5)
	int pingTask(String[] par) {
		exitCode = 0;
		taskTitle = par[0];
		header = Messages.getString("TaskTypes.PING") + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
		// The host is declared before the try so the unknown-host message can name it.
		String host = "";
		try {
			host = GetVariables.parseVariables(par[1]).trim();
			// The timeout is parsed before the empty-host check, so a timeout that is not a number
			// yields 100 through the general catch even when the host is empty.
			int timeout = par[2].trim().equals("") ? 5 : Integer.parseInt(par[2].trim());
			if (host.equals("")) {
				logResponseData(Messages.getString("PingTask.noHosMsg"));
				return exitCode = 100;
			}
			InetAddress address = InetAddress.getByName(host);
			// The address is stored before the check, so it is set even when the host does not
			// answer.
			VariableUtilities.setDynamicVariable(taskTitle + "::HostAddress", address.getHostAddress());
			long start = System.currentTimeMillis();
			// A negative timeout makes isReachable throw IllegalArgumentException, which ends in
			// result 100.
			boolean reachable = address.isReachable(timeout * 1000);
			long time = System.currentTimeMillis() - start;
			// The response time is wall-clock time around the call, and it is left empty when
			// there is no answer.
			VariableUtilities.setDynamicVariable(taskTitle + "::ResponseTime", reachable ? Long.toString(time) : "");
			if (reachable) {
				logResponseData(Messages.getString("PingTask.reaMsg") + host + " (" + address.getHostAddress() + ") "
						+ time + " ms");
				exitCode = 0;
			} else {
				logResponseData(Messages.getString("PingTask.notReaMsg") + host + " (" + address.getHostAddress() + ")");
				exitCode = 1;
			}
		} catch (UnknownHostException e) {
			Log.debug(e);
			logResponseData(Messages.getString("PingTask.unkHosMsg") + host);
			exitCode = 2;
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
