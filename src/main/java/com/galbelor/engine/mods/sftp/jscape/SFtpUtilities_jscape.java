package com.galbelor.engine.mods.sftp.jscape;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.ftp.jscape.FtpUtilities_jscape;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;
import com.jscape.filetransfer.FileTransfer;
import com.jscape.filetransfer.FileTransferRemoteFile;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Helpers of the SFTP tasks: remote listings, the directory-change snapshot of the SFTP monitor,
 * and the date and "transfer new" tests (the date tests are FtpUtilities_jscape's).
 */
public class SFtpUtilities_jscape {

	/** Set once addMavSSHLicense has run. */
	public static boolean registeredLicense = false;

	static final String MONITOR_FILE = Paths.SETTINGS_FOLDER + File.separator + "remMonitors.jsd";

	/**
	 * Registers the licence of the third-party SSH library the SFTP code was once written for.
	 * The SFTP library used now (JSch) needs no licence, so this only sets the flag. This is not
	 * the program's own licence check.
	 */
	public static void addMavSSHLicense() {
		registeredLicense = true;
	}

	/**
	 * The entries of dir, which also becomes the remote working directory; null when it cannot be
	 * listed.
	 */
	public static FileTransferRemoteFile[] getRemoteDirList(FileTransfer fileTransfer, String dir) {
		try {
			fileTransfer.setDir(dir);
			ArrayList list = new ArrayList();
			Enumeration e = fileTransfer.getDirListing();
			while (e.hasMoreElements()) {
				list.add(e.nextElement());
			}
			return (FileTransferRemoteFile[]) list.toArray(new FileTransferRemoteFile[list.size()]);
		} catch (Exception e) {
			Log.debug(e);
			Log.log(Log.out, "Failed to obtain directory listing of " + dir + ". Reason: " + e.getMessage());
			return null;
		}
	}

	/**
	 * A printable listing (at most 50 entries) for the directory-listing debug option.
	 */
	public static String outputRemoteDirList(FileTransferRemoteFile[] fileList, String dir) {
		if (fileList == null || fileList.length == 0) {
			return Messages.getString("FtpTask.noFilesMsg") + dir;
		}
		DateFormat df = DateFormat.getDateTimeInstance();
		int shown = Math.min(fileList.length, 50);
		StringBuffer listing = new StringBuffer(Messages.getString(fileList.length > 50 ? "FtpTask.list50Msg" : "FtpTask.dirListMsg") + dir);
		for (int i = 0; i < shown; i++) {
			listing.append(Paths.line).append(df.format(fileList[i].getFileDate())).append("         ")
					.append(fileList[i].getFilename());
			if (fileList[i].isDirectory()) {
				listing.append("   [DIR]");
			}
		}
		return listing.toString();
	}

	/**
	 * True when the names, sizes and times of the listing differ from the snapshot stored for dir
	 * by the last run (and on the first run); the new snapshot replaces the stored one.
	 */
	public static boolean checkIfModified(FileTransferRemoteFile[] fileList, String dir) {
		try {
			String key = "sftp" + UtilityMethods.replaceString(dir, "/", "");
			StringBuffer value = new StringBuffer();
			for (int i = 0; i < fileList.length; i++) {
				value.append(fileList[i].getFilename()).append(fileList[i].getFilesize())
						.append(fileList[i].getFileDate().getTime());
			}
			synchronized (SFtpUtilities_jscape.class) {
				Properties prop = UtilityMethods.loadProperties(MONITOR_FILE, null);
				String stored = prop.getProperty(key);
				prop.setProperty(key, value.toString());
				UtilityMethods.saveProperties(prop, MONITOR_FILE, "Remote Dir Monitor");
				return stored == null || !stored.equals(value.toString());
			}
		} catch (Exception e) {
			Log.debug(e);
			return false;
		}
	}

	public static boolean daysVerify(Date modified, String value, String comparisonType, String periodType) {
		return new FtpUtilities_jscape().daysVerify(modified, value, comparisonType, periodType, null);
	}

	/**
	 * True when the local file is missing or the remote one (moved by offset minutes) is newer.
	 */
	public static boolean newLocFile(Date remoteDate, String localPath, int offset, File taskLogFile) {
		return new FtpUtilities_jscape().newLocFile(remoteDate, localPath, offset, taskLogFile);
	}

	/**
	 * True when the remote file is missing or older than the local one: the local time, to the
	 * second (SFTP keeps seconds), must be after the remote time moved by offset minutes.
	 */
	public static boolean newRemFile(FileTransfer fileTransfer, Date localDate, String remotePath, int offset, File taskLogFile) {
		Date remoteDate;
		try {
			remoteDate = fileTransfer.getFileTimestamp(remotePath);
		} catch (Exception e) {
			return true;
		}
		DateFormat df = DateFormat.getDateTimeInstance();
		String msg = Messages.getString("FtpUtilities.filenameMsg") + " = " + remotePath
				+ Messages.getString("FtpUtilities.locTimestampMsg") + " = " + df.format(localDate)
				+ Messages.getString("FtpUtilities.remTimestampMsg") + " = " + df.format(remoteDate)
				+ Messages.getString("FtpUtilities.offsetMsg") + " = " + Integer.toString(offset);
		Log.log(Log.out, msg);
		if (taskLogFile != null) {
			Log.log(taskLogFile, msg);
		}
		long remote = remoteDate.getTime() / 1000L + offset * 60L;
		return localDate.getTime() / 1000L > remote;
	}
}
