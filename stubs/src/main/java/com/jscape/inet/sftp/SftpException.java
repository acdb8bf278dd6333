/*
 * Stand-in for the commercial jscape file transfer library (com.jscape.*), which cannot be had.
 * Written from the calls this program makes; FTP/FTPS work is handed on to Apache commons-net,
 * SFTP work to JSch.
 */
package com.jscape.inet.sftp;

/**
 * A failed SFTP operation.
 */
public class SftpException extends Exception {

	private static final long serialVersionUID = 1L;

	public SftpException(String message) {
		super(message);
	}
}
