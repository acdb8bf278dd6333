/*
 * Fetches the listing of one remote directory through an already connected JSCAPE FileTransfer
 * when the object is constructed, and wraps each entry in a CustomFileTransferRemoteFile.
 * FULL_LISTING keeps the library's parsed entries. Any other style requests names only and pairs
 * each name with an empty remote-file object. getFileList returns the result, which stays null if
 * the connection is closed or the listing fails.
 */
package com.galbelor.engine.mods.ftp.jscape;

import com.galbelor.engine.utils.Log;
import com.jscape.filetransfer.FileTransfer;
import com.jscape.filetransfer.FileTransferRemoteFile;

import java.util.ArrayList;
import java.util.Enumeration;

public class FtpDirectoryListParser_jscape {

	CustomFileTransferRemoteFile[] fileList = null;

	String dir;

	public static String FULL_LISTING = "FtpDirectoryListParser.FULL_LISTING";

	public static String NAMES_ONLY_LISTING = "FtpDirectoryListParser.NAMES_ONLY_LISTING";

	/**
	 * setDir changes the server's working directory, which remains at dir after the constructor
	 * returns.
	 */
	public FtpDirectoryListParser_jscape(FileTransfer fileTransfer, String dir, String listStyle) {
		this.dir = dir;

		// Whenever we obtain directory listing, we set the current working directory as dir
		// and get the listing in the current directory.
		if (listStyle.equals(FULL_LISTING)) {
			try {
				try {
					// Only the full-listing path checks the connection first; a closed or null
					// transfer returns early with a log line.
					if (fileTransfer != null && fileTransfer.isConnected()) {

					} else {
						Log.log(Log.out, "Connection closed. Cannot obtain directory listing");
						Log.log(Log.debug, "Connection closed. Cannot obtain directory listing");
						return;
					}
				} catch (Exception e) {
					Log.log(Log.out, "Connection closed. Cannot obtain directory listing");
					Log.debug(e);
					return;
				}

				fileTransfer.setDir(dir);
				ArrayList ar = new ArrayList();
				Enumeration e = fileTransfer.getDirListing();
				while (e.hasMoreElements()) {
					ar.add(e.nextElement());
				}

				fileList = new CustomFileTransferRemoteFile[ar.size()];
				for (int i = 0; i < ar.size(); i++) {
					FileTransferRemoteFile file = (FileTransferRemoteFile) ar.get(i);
					fileList[i] = new CustomFileTransferRemoteFile(file, "", FULL_LISTING);
				}
			} catch (Exception e) {
				Log.debug(e);
				Log.log(Log.out, "Failed to parse directory listing. Reason: " + e.getMessage());
			}
		} else {
			try {
				// Names-only path: a null or closed transfer throws here, and the exception is
				// caught and logged.
				fileTransfer.setDir(dir);
				ArrayList ar = new ArrayList();
				Enumeration e = fileTransfer.getNameListing();
				while (e.hasMoreElements()) {
					ar.add(e.nextElement());
				}

				fileList = new CustomFileTransferRemoteFile[ar.size()];
				for (int i = 0; i < ar.size(); i++) {
					fileList[i] = new CustomFileTransferRemoteFile(new FileTransferRemoteFile(), ar.get(i).toString(), NAMES_ONLY_LISTING);
				}
			} catch (Exception e) {
				Log.debug(e);
				Log.log(Log.out, "Failed to parse directory listing. Reason: " + e.getMessage());
			}
		}

	}

	/**
	 * Returns null after a failed listing, or an empty array when the directory has no entries.
	 */
	public CustomFileTransferRemoteFile[] getFileList() {
		return fileList;
	}

}
