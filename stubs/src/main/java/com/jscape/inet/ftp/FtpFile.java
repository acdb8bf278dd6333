/*
 * Stand-in for the commercial jscape file transfer library (com.jscape.*), which cannot be had.
 * Written from the calls this program makes; FTP/FTPS work is handed on to Apache commons-net,
 * SFTP work to JSch.
 */
package com.jscape.inet.ftp;

/**
 * One remote file as returned by Ftp.getMachineFileListing.
 */
public abstract class FtpFile {

	protected FtpFile() {
	}

	/**
	 * Unix permission string such as "rw-r--r--", or null when the server gives none.
	 */
	public abstract String getPermission();

	/**
	 * Changes the file's permissions on the server (SITE CHMOD); takes "rw-r--r--" or "644".
	 */
	public abstract void setPermission(String permission) throws FtpException;
}
