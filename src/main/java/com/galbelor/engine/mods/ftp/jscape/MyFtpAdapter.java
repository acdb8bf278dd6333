package com.galbelor.engine.mods.ftp.jscape;

import com.galbelor.engine.utils.Log;
import com.jscape.inet.ftp.FtpAdapter;
import com.jscape.inet.ftp.FtpConnectedEvent;
import com.jscape.inet.ftp.FtpDisconnectedEvent;
import com.jscape.inet.ftp.FtpResponseEvent;

import java.io.File;

/**
 * This class represents an adapter for the 'jscape' FTP API.
 */
public class MyFtpAdapter extends FtpAdapter {

	/**
	 * When null, messages go to the console only.
	 */
	File taskLogFile;
	/**
	 * Prepended with no separator, so it should carry its own spacing.
	 */
	String header;
	
	/**
	 * Creates an adapter that logs FTP events.
	 * @param taskLogFile a task log file.
	 * @param header a header extra info to be displayed in logs. 
	 */
	public MyFtpAdapter(File taskLogFile, String header) {
		this.taskLogFile = taskLogFile;
		this.header = header;
	}

	/**
	 * Called when a connection has been established.
	 * @param evt connected event
	 */
	public void connected(FtpConnectedEvent evt) {
		logResponseData("Connected to server: " + evt.getHostname());
	}

	/**
	 * Called when a connection has been closed.
	 * @param evt disconnected event
	 */
	public void disconnected(FtpDisconnectedEvent evt) {
		logResponseData("Disconnected from server: " + evt.getHostname());
	}

	/**
	 * Logs a response returned from the server.
	 * @param evt - response event 
	 */
	public void responseReceived(FtpResponseEvent evt) {
		logResponseData("Response from server: " + evt.getResponse());
	}

	void logResponseData(String message) {
		if (header != null) {
			// The header comes first in both the console and the task log.
			message = header + message;
		}
		Log.log(Log.out, message);
		if (taskLogFile != null) {
			Log.log(taskLogFile, message);
		}
	  }
}
