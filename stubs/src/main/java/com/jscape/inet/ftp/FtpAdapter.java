/*
 * Stand-in for the commercial jscape file transfer library (com.jscape.*), which cannot be had.
 * Written from the calls this program makes; FTP/FTPS work is handed on to Apache commons-net,
 * SFTP work to JSch.
 */
package com.jscape.inet.ftp;

/**
 * Base class for FTP event handlers; subclasses override the events they want.
 */
public class FtpAdapter {

	public void connected(FtpConnectedEvent event) {
	}

	public void disconnected(FtpDisconnectedEvent event) {
	}

	public void responseReceived(FtpResponseEvent event) {
	}
}
