/*
 * Stand-in for the commercial jscape file transfer library (com.jscape.*), which cannot be had.
 * Written from the calls this program makes; FTP/FTPS work is handed on to Apache commons-net,
 * SFTP work to JSch.
 */
package com.jscape.filetransfer;

/**
 * Event handed to FileTransferListener.commandSent: a protocol command was sent.
 */
public class FileTransferCommandEvent {
	private final String command;

	FileTransferCommandEvent(String command) {
		this.command = command;
	}

	public String getCommand() {
		return command;
	}
}
