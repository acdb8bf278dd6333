/*
 * Stand-in for the commercial jscape file transfer library (com.jscape.*), which cannot be had.
 * Written from the calls this program makes; FTP/FTPS work is handed on to Apache commons-net,
 * SFTP work to JSch.
 */
package com.jscape.filetransfer;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * ASCII-mode helper for SFTP: writes every line end (CR LF, LF or CR) as the given terminator.
 */
class EolOutputStream extends FilterOutputStream {

	private final byte[] eol;
	private boolean lastCr;

	EolOutputStream(OutputStream out, String eol) {
		super(out);
		this.eol = eol.getBytes();
	}

	public void write(int b) throws IOException {
		if (b == '\r') {
			out.write(eol);
			lastCr = true;
			return;
		}
		if (b == '\n') {
			if (!lastCr) {
				out.write(eol);
			}
			lastCr = false;
			return;
		}
		lastCr = false;
		out.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		for (int i = off; i < off + len; i++) {
			write(b[i]);
		}
	}
}
