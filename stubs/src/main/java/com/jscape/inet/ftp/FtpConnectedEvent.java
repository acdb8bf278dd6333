/*
 * Stand-in for the commercial jscape file transfer library (com.jscape.*), which cannot be had.
 * Written from the calls this program makes; FTP/FTPS work is handed on to Apache commons-net,
 * SFTP work to JSch.
 */
package com.jscape.inet.ftp;

/**
 * Event handed to an FtpAdapter.
 */
public class FtpConnectedEvent {

	private final String hostname;

	public FtpConnectedEvent(String hostname) {
		this.hostname = hostname;
	}

	public String getHostname() {
		return hostname;
	}
}
