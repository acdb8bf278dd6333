/*
 * Stand-in for the commercial jscape file transfer library (com.jscape.*), which cannot be had.
 * Written from the calls this program makes; FTP/FTPS work is handed on to Apache commons-net,
 * SFTP work to JSch.
 */
package com.jscape.inet.ftp;

/**
 * The FTP protocol view of an FtpTransfer (FileTransfer.getImplementation()). The work is done by
 * the transfer it belongs to, over an Apache commons-net FTPClient.
 */
public abstract class Ftp {

	protected Ftp() {
	}

	/**
	 * Opens the control connection; with login false no USER/PASS is sent, so the caller can log
	 * in through issueCommand (firewall logins).
	 */
	public abstract void connect(boolean login) throws FtpException;

	/**
	 * Sends one raw command and returns the server's reply; a 4xx/5xx reply throws.
	 */
	public abstract String issueCommand(String command) throws FtpException;

	/**
	 * Local ports used for active-mode data connections.
	 */
	public abstract void setDataPortRange(int startPort, int endPort);

	/**
	 * Address announced in active mode (PORT) instead of the local one.
	 */
	public abstract void setNATAddress(String address);

	public abstract void setDir(String dir) throws FtpException;

	public abstract void setDebug(boolean debug);

	/**
	 * Facts of one file through MLST.
	 */
	public abstract FtpFile getMachineFileListing(String name) throws FtpException;
}
