package com.galbelor.engine.mods.net;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import org.apache.commons.net.telnet.TelnetClient;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Telnet session driven by wait-for/send pairs: for each pair it waits until the server has sent
 * the text to wait for (an empty one does not wait), then sends the line (an empty one sends
 * nothing; a "***" prefix marks an encoded password). Result codes: 0 every pair done, 3 a text
 * to wait for did not come within the timeout, 2 connection failed or lost, 100 task data not
 * usable.
 */
public class TelnetAdvTask extends TelnetTask {

	public TelnetAdvTask(String[] par) {
		super(par);
	}

	public void run() {
		telnetAdvTask(par);
	}

	// par: [1] host, [2] port (default 23), [3] pairs: rows "wait for|#|send" joined by "|@|",
	// [4] seconds to wait for each text (default 30), [5] output file for the replies
	int telnetAdvTask(String[] par) {
		exitCode = 0;
		taskTitle = par[0];
		header = Messages.getString("TaskTypes.TELNET_ADVANCED") + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
		String host;
		int port;
		ArrayList rows;
		long timeout;
		String outputFile;
		try {
			host = GetVariables.parseVariables(par[1]).trim();
			port = par[2].trim().equals("") ? 23 : Integer.parseInt(par[2].trim());
			rows = UtilityMethods.getTokens(par[3], "|@|");
			timeout = par[4].trim().equals("") ? 30000 : (long) (Double.parseDouble(par[4].trim()) * 1000);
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
			for (int i = 0; i < rows.size(); i++) {
				String row = rows.get(i).toString();
				if (row.equals(""))
					continue;
				ArrayList cols = UtilityMethods.getTokens(row, "|#|");
				String waitFor = GetVariables.parseVariables(cols.get(0).toString());
				String send = cols.size() > 1 ? GetVariables.parseVariables(cols.get(1).toString()) : "";
				if (!waitFor.equals("")) {
					if (!read(in, replies, waitFor, 0, timeout)) {
						logResponseData(Messages.getString("TelnetAdvTask.notRecMsg") + waitFor);
						exitCode = 3;
						break;
					}
				}
				if (!send.equals("")) {
					logResponseData(Messages.getString("TelnetTask.senMsg") + send);
					send(out, send);
				}
			}
			// what the server answers to the last line
			if (exitCode == 0)
				read(in, replies, null, 1000, timeout);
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
}
