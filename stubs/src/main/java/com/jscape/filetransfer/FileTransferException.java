/*
 * Stand-in for the commercial jscape file transfer library (com.jscape.*), which cannot be had.
 * Written from the calls this program makes; FTP/FTPS work is handed on to Apache commons-net,
 * SFTP work to JSch.
 */
package com.jscape.filetransfer;

/**
 * Thrown by FileTransfer operations that fail (refused login, missing file, lost connection...).
 */
public class FileTransferException extends Exception {

	private static final long serialVersionUID = 1L;

	FileTransferException(String message) {
		super(message);
	}

	FileTransferException(String message, Throwable cause) {
		super(message, cause);
	}
}
