/*
 * Stand-in for the commercial jscape file transfer library (com.jscape.*), which cannot be had.
 * Written from the calls this program makes; FTP/FTPS work is handed on to Apache commons-net,
 * SFTP work to JSch.
 */
package com.jscape.inet.sftp;

/**
 * The SFTP protocol view of an SftpTransfer (FileTransfer.getImplementation()), over a JSch
 * ChannelSftp.
 */
public abstract class Sftp {

	protected Sftp() {
	}

	/**
	 * Permission string such as "drwxr-xr-x".
	 */
	public abstract String getFilePermissions(String path) throws SftpException;

	/**
	 * The digits of permissions are read as octal: 644 gives rw-r--r--.
	 */
	public abstract void setFilePermissions(String path, int permissions) throws SftpException;

	public abstract void setBinary();

	public abstract void setAscii();

	public abstract void setAuto(boolean auto);

	/**
	 * Line end written on the server by ASCII uploads ("\n" until set).
	 */
	public abstract void setLineTerminator(String terminator);

	/**
	 * False also when the path does not exist.
	 */
	public abstract boolean isDirectory(String path);

	public abstract void deleteFile(String path) throws SftpException;

	/**
	 * Creates the directory and any missing parents.
	 */
	public abstract void makeDirRecursive(String path) throws SftpException;

	public abstract void disconnect();
}
