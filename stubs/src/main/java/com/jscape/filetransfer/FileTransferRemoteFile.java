/*
 * Stand-in for the commercial jscape file transfer library (com.jscape.*), which cannot be had.
 * Written from the calls this program makes; FTP/FTPS work is handed on to Apache commons-net,
 * SFTP work to JSch.
 */
package com.jscape.filetransfer;

import java.util.Date;

/**
 * One entry of a remote directory listing. A names-only entry (and one made with the public
 * constructor) carries just its name: size 0, the time of creation as date, not a directory.
 * toString gives the name.
 */
public class FileTransferRemoteFile {

	private String filename = "";
	private long filesize;
	private Date fileDate = new Date();
	private boolean directory;
	private boolean link;
	private String linkTarget = "";

	public FileTransferRemoteFile() {
	}

	FileTransferRemoteFile(String filename, long filesize, Date fileDate, boolean directory,
			boolean link, String linkTarget) {
		this.filename = filename;
		this.filesize = filesize;
		if (fileDate != null) {
			this.fileDate = fileDate;
		}
		this.directory = directory;
		this.link = link;
		if (linkTarget != null) {
			this.linkTarget = linkTarget;
		}
	}

	public String getFilename() {
		return filename;
	}

	public long getFilesize() {
		return filesize;
	}

	public Date getFileDate() {
		return fileDate;
	}

	public String getLinkTarget() {
		return linkTarget;
	}

	public boolean isDirectory() {
		return directory;
	}

	/**
	 * A name starting with "." counts as hidden, as on the Unix servers FTP and SFTP mostly run on.
	 */
	public boolean isHidden() {
		return filename.startsWith(".");
	}

	public boolean isLink() {
		return link;
	}

	public String toString() {
		return filename;
	}
}
