/*
 * Stand-in for the commercial jscape file transfer library (com.jscape.*), which cannot be had.
 * Written from the calls this program makes; FTP/FTPS work is handed on to Apache commons-net,
 * SFTP work to JSch.
 */
package com.jscape.filetransfer;

/**
 * Event handed to FileTransferListener.responseReceived: a server reply arrived.
 */
public class FileTransferResponseEvent {
	private final String response;

	FileTransferResponseEvent(String response) {
		this.response = response;
	}

	public String getResponse() {
		return response;
	}
}
