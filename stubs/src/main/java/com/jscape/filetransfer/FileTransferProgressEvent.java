/*
 * Stand-in for the commercial jscape file transfer library (com.jscape.*), which cannot be had.
 * Written from the calls this program makes; FTP/FTPS work is handed on to Apache commons-net,
 * SFTP work to JSch.
 */
package com.jscape.filetransfer;

/**
 * Event handed to FileTransferListener.progress: bytes moved so far for one file.
 */
public class FileTransferProgressEvent {
	private final String filename;
	private final long bytes;
	private final long totalBytes;

	FileTransferProgressEvent(String filename, long bytes, long totalBytes) {
		this.filename = filename;
		this.bytes = bytes;
		this.totalBytes = totalBytes;
	}

	public String getFilename() {
		return filename;
	}

	public long getBytes() {
		return bytes;
	}

	public long getTotalBytes() {
		return totalBytes;
	}
}
