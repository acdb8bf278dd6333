/*
 * Stand-in for the commercial jscape file transfer library (com.jscape.*), which cannot be had.
 * Written from the calls this program makes; FTP/FTPS work is handed on to Apache commons-net,
 * SFTP work to JSch.
 */
package com.jscape.filetransfer;

/**
 * An implicit FTPS session: TLS from the first byte (usually port 990).
 */
public class FtpsImplicitTransfer extends FtpsTransfer {

	public FtpsImplicitTransfer(String hostname, String username, String password, int port) {
		super(hostname, username, password, port);
	}

	boolean implicit() {
		return true;
	}
}
