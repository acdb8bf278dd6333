package com.galbelor.engine.mods.ftp.commons;

import com.galbelor.engine.utils.Log;

import java.util.ArrayList;
import java.util.Calendar;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Fetches the listing of one remote directory in the constructor, without changing the working
 * directory. With NAMES_ONLY_LISTING the entries carry only a name (as files, dated now).
 * getFileList returns null when the connection is closed or the listing fails, and an empty
 * array for an empty directory. "." and ".." are left out.
 */
public class FtpDirectoryListParser {

	public static String FULL_LISTING = "FtpDirectoryListParser.FULL_LISTING";

	public static String NAMES_ONLY_LISTING = "FtpDirectoryListParser.NAMES_ONLY_LISTING";

	FTPFile[] fileList = null;

	String dir;

	public FtpDirectoryListParser(FTPClient ftp, String dir, String listStyle) {
		this.dir = dir;
		if (ftp == null || !ftp.isConnected()) {
			Log.log(Log.out, "Connection closed. Cannot obtain directory listing");
			return;
		}
		try {
			ArrayList<FTPFile> list = new ArrayList<FTPFile>();
			synchronized (ftp) {
				if (NAMES_ONLY_LISTING.equals(listStyle)) {
					String[] names = ftp.listNames(dir);
					if (names == null || !FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
						Log.log(Log.out, "Failed to obtain directory listing of " + dir + ": " + ftp.getReplyString());
						return;
					}
					for (int i = 0; i < names.length; i++) {
						FTPFile f = new FTPFile();
						f.setName(names[i].substring(names[i].lastIndexOf('/') + 1));
						f.setType(FTPFile.FILE_TYPE);
						f.setTimestamp(Calendar.getInstance());
						list.add(f);
					}
				} else {
					FTPFile[] files = ftp.listFiles(dir);
					if (files == null || !FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
						Log.log(Log.out, "Failed to obtain directory listing of " + dir + ": " + ftp.getReplyString());
						return;
					}
					for (int i = 0; i < files.length; i++) {
						if (files[i] == null) {
							continue;
						}
						if (files[i].getTimestamp() == null) {
							files[i].setTimestamp(Calendar.getInstance());
						}
						list.add(files[i]);
					}
				}
			}
			for (int i = list.size() - 1; i >= 0; i--) {
				String name = list.get(i).getName();
				if (name == null || name.equals("") || name.equals(".") || name.equals("..")) {
					list.remove(i);
				}
			}
			fileList = list.toArray(new FTPFile[list.size()]);
		} catch (Exception e) {
			Log.debug(e);
			Log.log(Log.out, "Failed to parse directory listing. Reason: " + e.getMessage());
		}
	}

	public FTPFile[] getFileList() {
		return fileList;
	}
}
