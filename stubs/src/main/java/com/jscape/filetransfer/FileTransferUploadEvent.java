/*
 * Stand-in for the commercial jscape file transfer library (com.jscape.*), which cannot be had.
 * Written from the calls this program makes; FTP/FTPS work is handed on to Apache commons-net,
 * SFTP work to JSch.
 */
package com.jscape.filetransfer;

/**
 * Event handed to FileTransferListener.upload: a file was uploaded (path = remote path).
 */
public class FileTransferUploadEvent {
	private final String path;

	FileTransferUploadEvent(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
