/*
 * Stand-in for the commercial jscape file transfer library (com.jscape.*), which cannot be had.
 * Written from the calls this program makes; FTP/FTPS work is handed on to Apache commons-net,
 * SFTP work to JSch.
 */
package com.jscape.inet.ftps;

import com.jscape.inet.ftp.Ftp;
import com.jscape.inet.ftp.FtpException;

/**
 * The FTPS protocol view of an FtpsTransfer or FtpsImplicitTransfer, over an Apache commons-net
 * FTPSClient. The connection type and certificates must be set before connecting.
 */
public abstract class Ftps extends Ftp {

	/** Explicit FTPS, "AUTH TLS". */
	public static final int AUTH_TLS = 1;

	/** Explicit FTPS, "AUTH SSL". */
	public static final int AUTH_SSL = 2;

	/** Implicit FTPS (TLS from the first byte, usually port 990). */
	public static final int IMPLICIT_SSL = 3;

	protected Ftps() {
	}

	public abstract void setConnectionType(int type);

	/**
	 * Client certificate from a keystore file; type "jks" or "pkcs12".
	 */
	public abstract void setClientCertificates(String keystoreFile, String password, String type) throws FtpException;

	/**
	 * Trust only server certificates found in this keystore file.
	 */
	public abstract void setServerCertificates(String keystoreFile, String password, String type) throws FtpException;
}
