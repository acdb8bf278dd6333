package com.galbelor.engine.mods.ftp.commons;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;
import com.galbelor.gui.mods.ftp.commons.TransferProgress;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * FTP helpers over an Apache commons-net FTPClient: working directory, permissions, new-file
 * checks, the automatic transfer type and single file transfers. A transfer sends the file in
 * the type already set on the client (FTPClient.setFileType).
 */
public class FtpUtilities {

	/**
	 * Get the current dir on the remote server; "" when it cannot be read.
	 */
	public String getWorkingDirectory(FTPClient ftp) {
		String dir = "";
		try {
			synchronized (ftp) {
				dir = ftp.printWorkingDirectory();
			}
			if (dir == null) {
				dir = "";
			}
		} catch (Exception e) {
			Log.debug(e);
		}
		return dir;
	}

	/**
	 * The permission text of a listing entry, e.g. "drwxr-xr-x"; "-" for no entry.
	 */
	public String getPermissions(FTPFile file) {
		if (file == null) {
			return "-";
		}
		StringBuffer att = new StringBuffer();
		if (file.isDirectory()) {
			att.append("d");
		} else if (file.isSymbolicLink()) {
			att.append("l");
		} else {
			att.append("-");
		}
		int[] access = { FTPFile.USER_ACCESS, FTPFile.GROUP_ACCESS, FTPFile.WORLD_ACCESS };
		for (int i = 0; i < access.length; i++) {
			att.append(file.hasPermission(access[i], FTPFile.READ_PERMISSION) ? "r" : "-");
			att.append(file.hasPermission(access[i], FTPFile.WRITE_PERMISSION) ? "w" : "-");
			att.append(file.hasPermission(access[i], FTPFile.EXECUTE_PERMISSION) ? "x" : "-");
		}
		return att.toString();
	}

	/**
	 * True when the local file is missing or older than the remote date plus offset minutes (or
	 * on an error), i.e. when the file should be downloaded.
	 */
	public boolean newLocFile(Date remoteDate, String localPath, int offset, File taskLogFile) {
		try {
			DateFormat df = DateFormat.getDateTimeInstance();
			File f = new File(localPath);
			if (!f.exists()) {
				return true;
			}
			long targetDate = f.lastModified();
			String lMessage = Messages.getString("FtpUtilities.filenameMsg") + " = " + f.getName()
					+ Messages.getString("FtpUtilities.locTimestampMsg") + " = " + df.format(new Date(targetDate))
					+ Messages.getString("FtpUtilities.remTimestampMsg") + " = " + df.format(remoteDate)
					+ Messages.getString("FtpUtilities.offsetMsg") + " = " + Integer.toString(offset);
			log(lMessage, taskLogFile);
			long sourceDate = remoteDate.getTime() + (offset * 60 * 1000);
			if (sourceDate > targetDate) {
				return true;
			}
		} catch (Exception e) {
			Log.debug(e);
			return true;
		}
		return false;
	}

	/**
	 * False when remoteDir holds an entry of the same name that is newer than the local date
	 * (remote time plus offset minutes); true otherwise, i.e. when the file should be uploaded.
	 */
	public boolean newRemFile(FTPClient ftp, Date localDate, String remoteDir, String remotePath,
			String listStyle, int offset, File taskLogFile) {
		try {
			DateFormat df = DateFormat.getDateTimeInstance();
			String fileName = remotePath.substring(remotePath.lastIndexOf("/") + 1);
			FTPFile[] f = new FtpDirectoryListParser(ftp, remoteDir, listStyle).getFileList();
			if (f == null) {
				return true;
			}
			for (int i = 0; i < f.length; i++) {
				if (f[i].getName().equals(fileName) || f[i].getName().equals(remotePath)) {
					Date remoteDate = getRemoteDate(ftp, remotePath, f[i]);
					String lMessage = Messages.getString("FtpUtilities.filenameMsg") + " = " + fileName
							+ Messages.getString("FtpUtilities.locTimestampMsg") + " = " + df.format(localDate)
							+ Messages.getString("FtpUtilities.remTimestampMsg") + " = " + df.format(remoteDate)
							+ Messages.getString("FtpUtilities.offsetMsg") + " = " + Integer.toString(offset);
					log(lMessage, taskLogFile);
					Calendar remoteCal = Calendar.getInstance();
					remoteCal.setTime(remoteDate);
					remoteCal.add(Calendar.MINUTE, offset);
					if (remoteCal.getTime().after(localDate)) {
						return false;
					}
				}
			}
		} catch (Exception e) {
			Log.debug(e);
			return true;
		}
		return true;
	}

	/**
	 * The modification time the server gives for a path (MDTM), else the listing entry's time.
	 */
	Date getRemoteDate(FTPClient ftp, String remotePath, FTPFile entry) {
		try {
			Calendar c;
			synchronized (ftp) {
				c = ftp.mdtmCalendar(remotePath);
			}
			if (c != null) {
				return c.getTime();
			}
		} catch (Exception e) {
			Log.debug(e);
		}
		return entry.getTimestamp().getTime();
	}

	/**
	 * The file type for FTPClient.setFileType chosen by the file name: FTP.ASCII_FILE_TYPE when
	 * the name ends with one of the comma-separated ascii extensions of the profiles file (key
	 * "_asciiExtensions", edited with the Mode dialog), FTP.BINARY_FILE_TYPE otherwise.
	 */
	public static int getAutoTransferMode(String filename) {
		try {
			Properties props = UtilityMethods.loadProperties(Paths.FTP_PROFILES_FILEPATH, null);
			String asciiExtensions = props.getProperty(FtpConnect.asciiExtKey, "");
			StringTokenizer st = new StringTokenizer(asciiExtensions, ",");
			while (st.hasMoreTokens()) {
				String ext = st.nextToken().trim();
				if (ext.length() > 0 && (filename.endsWith(ext) || filename.endsWith(ext.toUpperCase()))) {
					return FTP.ASCII_FILE_TYPE;
				}
			}
		} catch (Exception e) {
			Log.debug(e);
		}
		return FTP.BINARY_FILE_TYPE;
	}

	/**
	 * Downloads remotePath to localPath. size is the remote size when known (0 = ask the server);
	 * progress (may be null) is told of the transfer and can cancel it. A failed or cancelled
	 * download leaves no local file.
	 * 
	 * @return true when the file was transferred
	 */
	public boolean getFile(FTPClient ftp, String localPath, String remotePath, TransferProgress progress,
			long size, File taskLogFile) {
		File local = new File(localPath);
		boolean ok = false;
		synchronized (ftp) {
			long total = size > 0 ? size : remoteSize(ftp, remotePath);
			if (progress != null) {
				progress.started(total, remotePath);
			}
			long done = 0;
			try {
				InputStream in = ftp.retrieveFileStream(remotePath);
				if (in == null) {
					log(ftp.getReplyString(), taskLogFile);
				} else {
					boolean cancelled;
					try (OutputStream out = new BufferedOutputStream(new FileOutputStream(local))) {
						done = copy(in, out, progress);
						cancelled = progress != null && progress.isCancelled();
					} finally {
						in.close();
					}
					ok = ftp.completePendingCommand() && !cancelled;
					log(ftp.getReplyString(), taskLogFile);
				}
			} catch (Exception e) {
				Log.debug(e);
				log(e.getMessage(), taskLogFile);
			}
			if (ok) {
				log("File downloaded: " + remotePath + " , to: " + local.getAbsolutePath()
						+ Messages.getString("FtpUtilities.fileSizeMsg") + " = " + done, taskLogFile);
			} else {
				local.delete();
				log("Failed to download: " + remotePath + " , to: " + local.getAbsolutePath(), taskLogFile);
			}
			if (progress != null) {
				progress.completed(ok, remotePath, done);
			}
		}
		return ok;
	}

	/**
	 * Uploads localPath to remotePath, as getFile downloads.
	 * 
	 * @return true when the file was transferred
	 */
	public boolean putFile(FTPClient ftp, String localPath, String remotePath, TransferProgress progress,
			long size, File taskLogFile) {
		File local = new File(localPath);
		boolean ok = false;
		synchronized (ftp) {
			if (progress != null) {
				progress.started(size > 0 ? size : local.length(), localPath);
			}
			long done = 0;
			try (InputStream in = new BufferedInputStream(new FileInputStream(local))) {
				OutputStream out = ftp.storeFileStream(remotePath);
				if (out == null) {
					log(ftp.getReplyString(), taskLogFile);
				} else {
					try {
						done = copy(in, out, progress);
					} finally {
						out.close();
					}
					ok = ftp.completePendingCommand() && !(progress != null && progress.isCancelled());
					log(ftp.getReplyString(), taskLogFile);
				}
			} catch (Exception e) {
				Log.debug(e);
				log(e.getMessage(), taskLogFile);
			}
			if (ok) {
				log("File uploaded: " + local.getAbsolutePath() + " , to: " + remotePath
						+ Messages.getString("FtpUtilities.fileSizeMsg") + " = " + done, taskLogFile);
			} else {
				log("Failed to upload: " + local.getAbsolutePath() + " , to: " + remotePath, taskLogFile);
			}
			if (progress != null) {
				progress.completed(ok, remotePath, done);
			}
		}
		return ok;
	}

	/**
	 * Uploads without a progress window (the engine's form).
	 */
	public boolean putFile(FTPClient ftp, String localPath, String remotePath, boolean updateStatus, long size,
			File taskLogFile) {
		return putFile(ftp, localPath, remotePath, (TransferProgress) null, size, taskLogFile);
	}

	/**
	 * Copies until the end of in or a cancel of progress.
	 */
	private long copy(InputStream in, OutputStream out, TransferProgress progress) throws java.io.IOException {
		byte[] buffer = new byte[32768];
		long done = 0;
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
			done += n;
			if (progress != null) {
				progress.progressed(done);
				if (progress.isCancelled()) {
					break;
				}
			}
		}
		out.flush();
		return done;
	}

	private long remoteSize(FTPClient ftp, String remotePath) {
		try {
			String s = ftp.getSize(remotePath);
			if (s != null) {
				return Long.parseLong(s.trim());
			}
		} catch (Exception e) {
			Log.debug(e);
		}
		return 0;
	}

	private void log(String message, File taskLogFile) {
		if (message == null || message.trim().length() == 0) {
			return;
		}
		Log.log(Log.out, message.trim());
		if (taskLogFile != null) {
			Log.log(taskLogFile, message.trim());
		}
	}
}
