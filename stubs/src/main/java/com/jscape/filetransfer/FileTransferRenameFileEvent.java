/*
 * Stand-in for the commercial jscape file transfer library (com.jscape.*), which cannot be had.
 * Written from the calls this program makes; FTP/FTPS work is handed on to Apache commons-net,
 * SFTP work to JSch.
 */
package com.jscape.filetransfer;

/**
 * Event handed to FileTransferListener.renameFile: a remote file was renamed.
 */
public class FileTransferRenameFileEvent {
	private final String oldFile;
	private final String newFile;

	FileTransferRenameFileEvent(String oldFile, String newFile) {
		this.oldFile = oldFile;
		this.newFile = newFile;
	}

	public String getOldFile() {
		return oldFile;
	}

	public String getNewFile() {
		return newFile;
	}
}
