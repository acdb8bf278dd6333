/*
 * Stand-in for the commercial jscape file transfer library (com.jscape.*), which cannot be had.
 * Written from the calls this program makes; FTP/FTPS work is handed on to Apache commons-net,
 * SFTP work to JSch.
 */
package com.jscape.filetransfer;

/**
 * Event handed to FileTransferListener.changeDir: the remote working directory changed.
 */
public class FileTransferChangeDirEvent {
	private final String directory;

	FileTransferChangeDirEvent(String directory) {
		this.directory = directory;
	}

	public String getDirectory() {
		return directory;
	}
}
