/*
 * Uploads each file that a FileWalker walk of a local tree hands to update, one call per entry.
 * Each file passes the folder, name, date and newness checks in turn, and only a file that passes
 * all of them is uploaded and gets the follow-up steps. Counters and failed-name buffers build up
 * across the whole walk in package-visible fields. Before each entry the TaskStopper is checked,
 * then the connection, and either can stop the walk. When a task log is set, the shared transfer
 * log both decides whether a local file counts as changed and records each successful upload.
 */
package com.galbelor.engine.mods.ftp.jscape;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.TaskStopper;
import com.galbelor.engine.mods.archive.CopyFile;
import com.galbelor.engine.utils.AppendFilenameCode;
import com.galbelor.engine.utils.FileWalker;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.RenameCode;
import com.galbelor.engine.utils.UtilityMethods;
import com.jscape.filetransfer.FileTransfer;
import com.jscape.filetransfer.FileTransferException;
import com.jscape.inet.ftp.Ftp;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * Uploads a local directory tree over FTP for FtpTask_jscape: per file the folder and name
 * filters, rename, append code, remote directories per level, date and remote-new checks, the
 * transfer log check, upload (under a temp name first if asked), permissions, remote timestamp,
 * local timestamp reset, local and remote backup, remote staging and source delete.
 * setTransferMode must be called before startFileWalker.
 */
public class FtpPutDirTree_jscape implements Observer {

	String localDir;
	String remoteDir;
	String locBackDir;
	String remBackDir;
	String stagingDir;
	String comparisonType;
	String periodType;
	String listStyle;
	String maintainTimestamp;
	String resetTimestamp;
	String permissions;
	String fileFilter;
	String renameFileFilter;
	String folderFilter;
	String appendToFilename;
	String dateValue;
	String tempExt;
	String transferMode;

	boolean subDirs;
	boolean backupLocal;
	boolean backupRemote;
	boolean useStaging;
	boolean dateBased;
	boolean tempFile;
	boolean logTransfer;
	boolean delSource;
	boolean transferNew;
	boolean transferNewLog;
	boolean taskLog;

	FileTransfer fileTransfer;

	File taskLogFile;

	/**
	 * Each counter counts the files that got past one step, in the order update runs them:
	 * totalFiles, then passFolderFilter, passName, passDate and passNew, and after a successful
	 * upload filesXfered.
	 */
	int totalFiles;
	int passName;
	int passFolderFilter = 0;
	int passDate;
	int passNew;
	int filesXfered;
	int failXfers;
	int offset;
	int locBackup;
	int locFailBackup;
	int remBackup;
	int remFailBackup;
	int staged;
	int stagedFail;
	int sourceDeleted;
	int sourceFailDeleted;
	int tempFailRename;

	/**
	 * Each buffer holds bare local file names: a "#" before each name and "^" between names, e.g.
	 * "#a.txt^#b.txt". Files with the same name in different subdirectories appear as repeated
	 * entries.
	 */
	StringBuffer failedFilenames = new StringBuffer();
	StringBuffer failedLocalBackupFilenames = new StringBuffer();
	StringBuffer failedRemoteBackupFilenames = new StringBuffer();
	StringBuffer failedDeleteSourceFilenames = new StringBuffer();
	StringBuffer failedStagingFilenames = new StringBuffer();

	private TaskStopper taskStopper;

	private FileWalker fw;

	FtpPutDirTree_jscape(FileTransfer client, String localDir,
			String remoteDir, String fileFilter, String appendToFilename,
			boolean subDirs, boolean backupLocal, String locBackDir,
			boolean backupRemote, String remBackDir, boolean useStaging,
			String stagingDir, boolean tempFile, String tempExt,
			boolean dateBased, String comparisonType, String dateValue,
			String periodType, boolean logTransfer, boolean delSource,
			boolean transferNew, int offset, boolean transferNewLog,
			String listStyle, String maintainTimestamp, String resetTimestamp,
			String permissions, boolean taskLog, File taskLogFile) {
		this.fileTransfer = client;
		this.localDir = localDir;
		this.remoteDir = remoteDir;
		this.fileFilter = fileFilter;
		this.appendToFilename = appendToFilename;
		this.subDirs = subDirs;
		this.backupLocal = backupLocal;
		this.locBackDir = locBackDir;
		this.backupRemote = backupRemote;
		this.remBackDir = remBackDir;
		this.useStaging = useStaging;
		this.stagingDir = stagingDir;
		this.tempFile = tempFile;
		this.tempExt = tempExt;
		this.dateBased = dateBased;
		this.comparisonType = comparisonType;
		this.dateValue = dateValue;
		this.periodType = periodType;
		this.logTransfer = logTransfer;
		this.delSource = delSource;
		this.transferNew = transferNew;
		this.offset = offset;
		this.transferNewLog = transferNewLog;
		this.listStyle = listStyle;
		this.maintainTimestamp = maintainTimestamp;
		this.resetTimestamp = resetTimestamp;
		this.permissions = permissions;
		this.taskLog = taskLog;
		this.taskLogFile = taskLogFile;
		// An empty renameFileFilter leaves remote names unchanged until setRenameFileFilter is
		// given a non-empty pattern.
		folderFilter = "";
		renameFileFilter = "";
	}

	/**
	 * Exceptions from the walk are logged, not rethrown.
	 */
	public void startFileWalker() {
		try {
			// fw is kept in a field so update can stop this walk from inside a callback.
			fw = new FileWalker();
			fw.addObserver(this);
			fw.walk(new File(localDir), new File(localDir), subDirs);
		} catch (Exception e) {
			Log.debug(e);
			outputData(e.getLocalizedMessage());
		}
	}

	/**
	 * Called by the FileWalker once per directory and file; only files are handled. Any exception
	 * is logged and only this file is skipped.
	 */
	public void update(Observable o, Object arg) {
		try {
			// A stop request is checked before the connection, so a stopped task also marks itself
			// stopped, which a dropped connection does not.
			if (taskStopper != null && taskStopper.checkPoint() == TaskStopper.SHOULD_STOP) {
				fw.stopWalking();
				taskStopper.setTaskStopped(true);
				return;
			}
			try {
				// Any exception from isConnected is treated the same as a closed connection.
				if (fileTransfer == null || !fileTransfer.isConnected()) {
					fw.stopWalking();
					outputData("Connection closed. Stopping task");
					return;
				}
			} catch (Exception e) {
				outputData("Connection closed. Stopping task");
				fw.stopWalking();
				return;
			}

			File f = (File) arg;
			// Directories reach update too but are not counted.
			if (!f.isFile()) {
				return;
			}
			totalFiles++;

			File parent = f.getParentFile();
			// The folder filter sees the parent's whole path, not its path relative to localDir.
			if (parent != null && !FilenameFilter.accept(parent.getPath(), folderFilter)) {
				return;
			}
			passFolderFilter++;

			if (!FilenameFilter.accept(f.getName(), fileFilter)) {
				return;
			}
			passName++;

			String localPath = f.getPath();
			String localFilename = f.getName();

			String remoteFilename = localFilename;
			if (renameFileFilter.length() > 0) {
				// The rename pattern is applied against fileFilter, and the append code is applied
				// after any rename.
				remoteFilename = (new RenameCode()).getRenameFilename(localFilename, fileFilter, renameFileFilter);
			}
			remoteFilename = AppendFilenameCode.appendToFilename(remoteFilename, appendToFilename);

			// The target directory mirrors the file's place below localDir; each missing remote
			// level is created, parents first, and a failure shows up later as a failed upload.
			String targetDir = remoteDir;
			if (subDirs) {
				String parentDir = f.getParent();
				String relDir = "";
				// Example: localDir "/data/in", parent "/data/in/a/b" and remoteDir "/up/" give
				// relDir "/a/b", and "/up//a/b" collapses to targetDir "/up/a/b".
				if (localDir.length() < parentDir.length()) {
					relDir = parentDir.substring(localDir.length());
				}
				relDir = UtilityMethods.replaceString(relDir, File.separator, "/");
				targetDir = UtilityMethods.replaceString(remoteDir + relDir, "//", "/");

				String tempDir = remoteDir;
				if (tempDir.endsWith("/")) {
					tempDir = tempDir.substring(0, tempDir.length() - 1);
				}
				// For relDir "/a/b" this calls makeDir("/up/a") and then makeDir("/up/a/b").
				// Errors, including a directory that already exists, are ignored.
				ArrayList dirs = UtilityMethods.getTokens(relDir, "/");
				for (int i = 0; i < dirs.size(); i++) {
					if (!dirs.get(i).equals("")) {
						tempDir = tempDir + "/" + (String) dirs.get(i);
						try {
							fileTransfer.makeDir(tempDir);
						} catch (Exception e) {
						}
					}
				}
			}
			String remotePath = UtilityMethods.replaceString(targetDir + "/" + remoteFilename, "//", "/");

			Date modified = new Date(f.lastModified());
			DateFormat df = DateFormat.getDateTimeInstance();
			FtpUtilities_jscape utility = new FtpUtilities_jscape();

			// daysVerify returns true on a malformed date value, so such a file passes this check.
			if (dateBased && !utility.daysVerify(modified, dateValue, comparisonType, periodType, taskLogFile)) {
				return;
			}
			passDate++;

			// newRemFile returns false only when a listed remote copy, shifted by offset minutes,
			// is strictly newer than the local file.
			if (transferNew && !utility.newRemFile(fileTransfer, modified, targetDir, remotePath, listStyle, offset, taskLogFile)) {
				outputData(remotePath + Messages.getString("FtpGetDirTree.newFileExistMsg"));
				return;
			}

			if (taskLogFile != null && transferNewLog) {
				// The lookup uses localPath, the same field that is written as the source in the
				// Put record. Both sides use the default date-time format, so they compare as
				// equal strings.
				if (!(new FtpLogger_jscape(taskLogFile.getName())).sourceModified(localPath, modified)) {
					outputData(localPath + Messages.getString("FtpPutDirTree.locFileNotModMsg") + df.format(modified));
					return;
				}
				outputData(localPath + Messages.getString("FtpPutDirTree.locFileModMsg") + df.format(modified));
			}
			// passNew also counts files when both newness checks are turned off.
			passNew++;

			// A failed temp rename, backup or staging keeps only this file's source.
			boolean delThisSource = delSource;

			String origName = "";
			// Example: "x.txt" with tempExt ".part" is uploaded as "x.txt.part" and renamed to
			// "x.txt" after a successful upload.
			if (tempFile) {
				origName = remoteFilename;
				remoteFilename = remoteFilename + tempExt;
			}

			// This turns auto mode on for the client, and nothing in this method turns it off
			// again.
			if (transferMode.equals(FtpTask_jscape.AUTO_MODE)) {
				fileTransfer.setAuto(true);
			}

			try {
				// Both directories are set for every file, since the backup step moves the remote one.
				fileTransfer.setLocalDir(parent);
				fileTransfer.setDir(targetDir);
				fileTransfer.upload(localFilename, remoteFilename);
				outputData("File uploaded: " + parent.getAbsolutePath() + File.separator + localFilename + " , to: " + targetDir + "/" + remoteFilename);
			} catch (FileTransferException fte) {
				outputData(fte.getMessage());
				outputData("Failed to upload: " + parent.getAbsolutePath() + File.separator + localFilename + " , to: " + targetDir + "/" + remoteFilename);
				failXfers++;
				if (failedFilenames.length() == 0) {
					failedFilenames.append("#" + localFilename);
				} else {
					failedFilenames.append("^#" + localFilename);
				}
				// A failed upload skips every later step, including deleting the source.
				return;
			}

			if (tempFile) {
				try {
					// Any file already under the final name is removed first so the rename can
					// take that name. A failure, such as no such file, is ignored.
					fileTransfer.deleteFile(origName);
				} catch (FileTransferException fte) {
				}
				try {
					fileTransfer.renameFile(remoteFilename, origName);
					outputData(Messages.getString("FtpGetDirTree.renamedMsg") + remoteFilename + Messages.getString("FtpGetDirTree.toMsg") + origName);
				} catch (FileTransferException fte) {
					outputData(fte.getMessage());
					outputData(Messages.getString("FtpGetDirTree.failRenErrMsg") + remoteFilename + Messages.getString("FtpGetDirTree.toMsg") + origName);
					delThisSource = false;
					tempFailRename++;
				}
				// The name is restored even when the rename failed, so the steps below address the
				// final name.
				remoteFilename = origName;
			}

			// Counted as transferred even when the temp rename failed.
			filesXfered++;

			if (taskLogFile != null && logTransfer) {
				// Fields 1 and 3 (localPath and the formatted modification time) are what
				// sourceModified reads on later runs.
				String record = "Put|*|" + localPath + "|*|" + remotePath + "|*|" + df.format(modified) + "|*|"
						+ df.format(new Date()) + "|*|" + Long.toString(f.length());
				(new FtpLogger_jscape(taskLogFile.getName())).appendFtpLog(record);
			}

			// par[28]: permissions for the uploaded file, e.g. "644" or "rw-r--r--"
			if (permissions != null && permissions.trim().length() > 0) {
				try {
					// An implementation that is not Ftp throws ClassCastException here, which is
					// reported as a failed permission change. The listing uses the bare name,
					// relative to targetDir.
					Ftp ftp = (Ftp) fileTransfer.getImplementation();
					if (utility.setPermissions(ftp.getMachineFileListing(remoteFilename), permissions.trim())) {
						outputData("Permissions of " + remotePath + " set to " + permissions.trim());
					} else {
						outputData("Failed to set permissions for: " + remotePath);
					}
				} catch (Exception e) {
					Log.debug(e);
					outputData("Failed to set permissions for: " + remotePath);
				}
			}

			// The remote copy gets the local file's modification time.
			if (maintainTimestamp.equals("true")) {
				try {
					// Like the permission step, this uses the bare name, so it must run while the
					// session is still in targetDir, before the remote backup changes directory.
					fileTransfer.setFileTimestamp(remoteFilename, modified);
					outputData(Messages.getString("SFtpPutDirTree.resetTimestampMsg") + remotePath + Messages.getString("SFtpGetDirTree.timestampEqMsg") + df.format(modified));
				} catch (FileTransferException fte) {
					outputData(Messages.getString("SFtpPutDirTree.failResetTimestampMsg") + remotePath + Messages.getString("SFtpGetDirTree.timestampEqMsg") + df.format(modified));
					outputData("Reason: " + fte.getMessage());
				}
			}

			// The local file takes the modification time the server gave the remote copy.
			if (resetTimestamp.equals("true")) {
				try {
					Date remoteDate = fileTransfer.getFileTimestamp(remoteFilename);
					f.setLastModified(remoteDate.getTime());
					outputData("Reset local file timestamp: " + localPath + " to: " + df.format(remoteDate));
				} catch (FileTransferException fte) {
					outputData("Failed to reset local file timestamp: " + localPath);
					outputData("Reason: " + fte.getMessage());
				}
			}

			if (backupLocal) {
				// The backup takes the remote name, including rename and append code, not the
				// local file name.
				String backupPath = locBackDir + File.separator + remoteFilename;
				if ((new CopyFile()).copyFile(localPath, backupPath, taskLogFile)) {
					outputData(Messages.getString("FtpGetDirTree.locFileBackupMsg") + backupPath);
					locBackup++;
				} else {
					outputData(Messages.getString("FtpGetDirTree.failBackLocFileMsg"));
					delThisSource = false;
					locFailBackup++;
					if (failedLocalBackupFilenames.length() == 0) {
						failedLocalBackupFilenames.append("#" + localFilename);
					} else {
						failedLocalBackupFilenames.append("^#" + localFilename);
					}
				}
			}

			// The remote backup is a second upload of the local file into remBackDir.
			if (backupRemote) {
				try {
					fileTransfer.setLocalDir(parent);
					fileTransfer.setDir(remBackDir);
					fileTransfer.upload(localFilename, remoteFilename);
					remBackup++;
					outputData("File remotely backed up : " + parent.getAbsolutePath() + File.separator + localFilename + " , to: " + remBackDir + "/" + remoteFilename);
				} catch (FileTransferException fte) {
					outputData(fte.getMessage());
					outputData("Failed to remotely backup: " + parent.getAbsolutePath() + File.separator + localFilename + " , to: " + remBackDir + "/" + remoteFilename);
					Log.debug(fte);
					remFailBackup++;
					delThisSource = false;
					if (failedRemoteBackupFilenames.length() == 0) {
						failedRemoteBackupFilenames.append("#" + localFilename);
					} else {
						failedRemoteBackupFilenames.append("^#" + localFilename);
					}
				}
			}

			// Staging moves the uploaded file on the server into stagingDir.
			if (useStaging) {
				// Example: stagingDir "/stage" gives "/stage/x.txt". The rename source is the full
				// remotePath, so the directory change made by the remote backup does not affect
				// it.
				String stagingPath = stagingDir + "/" + remoteFilename;
				try {
					fileTransfer.deleteFile(stagingPath);
				} catch (FileTransferException fte) {
				}
				try {
					fileTransfer.renameFile(remotePath, stagingPath);
					outputData(Messages.getString("FtpPutDirTree.stagingMsg") + stagingPath);
					staged++;
				} catch (FileTransferException fte) {
					outputData(fte.getMessage());
					outputData(Messages.getString("FtpPutDirTree.stagingFailMsg") + stagingPath);
					delThisSource = false;
					stagedFail++;
					if (failedStagingFilenames.length() == 0) {
						failedStagingFilenames.append("#" + localFilename);
					} else {
						failedStagingFilenames.append("^#" + localFilename);
					}
					Log.debug(fte);
				}
			}

			// The source is deleted only when delSource is set and none of the temp rename, local
			// backup, remote backup or staging steps failed. Permission and timestamp failures do
			// not keep it.
			if (delThisSource) {
				if (f.delete()) {
					outputData(Messages.getString("FtpPutDirTree.locFileDelMsg") + localPath);
					sourceDeleted++;
				} else {
					outputData(Messages.getString("FtpTask.failDelMsg") + localPath);
					sourceFailDeleted++;
					if (failedDeleteSourceFilenames.length() == 0) {
						failedDeleteSourceFilenames.append("#" + localFilename);
					} else {
						failedDeleteSourceFilenames.append("^#" + localFilename);
					}
				}
			}
		} catch (Exception e) {
			// Any other exception skips the rest of this file, but the walk goes on.
			Log.debug(e);
			outputData(e.getLocalizedMessage());
		}
	}

	/**
	 * Writes to the main log and, when set, the task log; logging errors are swallowed.
	 */
	public void outputData(String out) {
		try {
			Log.log(Log.out, out);
			if (taskLogFile != null) {
				Log.log(taskLogFile, out);
			}
		} catch (Exception e) {
			Log.debug(e);
		}
	}

	/**
	 * Must be set before the walk, since update compares the mode for every file.
	 */
	public final void setTransferMode(String transferMode) {
		this.transferMode = transferMode;
	}

	/**
	 * The pattern is tested against each file's parent path.
	 */
	public void setFolderFilter(String folderFilter) {
		this.folderFilter = folderFilter;
	}

	public void setRenameFileFilter(String renameFileFilter) {
		this.renameFileFilter = renameFileFilter;
	}

	/**
	 * With no stopper set, update never checks for a stop request.
	 */
	public void setTaskStopper(TaskStopper taskStopper) {
		this.taskStopper = taskStopper;
	}
}
