/*
 * Stand-in for the commercial jscape file transfer library (com.jscape.*), which cannot be had.
 * Written from the calls this program makes; FTP/FTPS work is handed on to Apache commons-net,
 * SFTP work to JSch.
 */
package com.jscape.filetransfer;

/**
 * Event handed to FileTransferListener.download: a file was downloaded (path = local path).
 */
public class FileTransferDownloadEvent {
	private final String path;

	FileTransferDownloadEvent(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
