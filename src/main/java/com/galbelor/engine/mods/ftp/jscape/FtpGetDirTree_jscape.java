/*
 * Downloads files from a remote FTP directory tree into a local directory, one file per
 * notification from a file walker that this object observes. startFileWalker registers the object
 * with FileWalkerFtp_jscape and walks remoteDir. Each notification runs update, which looks up the
 * entry's listing details and filters it by folder, name, age and newness. It then downloads the
 * file and, depending on options, renames a temporary download, logs it, resets its timestamp,
 * backs it up locally and remotely, stages it and deletes the remote source. Counters and failure
 * buffers accumulate in instance fields across the walk, and getFtpFile caches the last directory
 * listing. update reads transferMode, which neither constructor sets, so setTransferMode belongs
 * before startFileWalker.
 */
package com.galbelor.engine.mods.ftp.jscape;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskStopper;
import com.galbelor.engine.mods.archive.CopyFile;
import com.galbelor.engine.utils.AppendFilenameCode;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.RenameCode;
import com.galbelor.engine.utils.UtilityMethods;
import com.jscape.filetransfer.FileTransfer;
import com.jscape.filetransfer.FileTransferException;
import com.jscape.filetransfer.FileTransferRemoteFile;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class FtpGetDirTree_jscape implements Observer {
	String localDir;
	String remoteDir;
	String locBackDir;
	String remBackDir;
	String stagingDir;
	/**
	 * Together with dateValue and periodType, passed to daysVerify only when dateBased is true.
	 */
	String comparisonType;
	String periodType;
	/**
	 * NAMES_ONLY_LISTING makes update use the bare filename as remotePath and skip the local
	 * newness test.
	 */
	String listStyle;
	/**
	 * Compared with equals("true"), so only that exact lowercase string enables timestamp reset.
	 */
	String maintainTimestamp;
	String fileFilter;
	/**
	 * Empty means no rename; otherwise RenameCode maps the remote name through fileFilter to this
	 * pattern.
	 */
	String renameFileFilter;
	/**
	 * Matched against the remote directory part of each path, not the filename.
	 */
	String folderFilter;
	String appendToFilename;
	String dateValue;
	/**
	 * Appended to the local name during download, then stripped by rename when tempFile is set.
	 */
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
	/**
	 * Needs taskLogFile as well; it checks the task's transfer log for whether the remote file
	 * changed.
	 */
	boolean transferNewLog;
	boolean taskLog;
	boolean updateStatus;

	FileTransfer fileTransfer;

	File taskLogFile;

	CustomFileTransferRemoteFile[] cacheDirListing;

	/**
	 * Placeholder so the first getFtpFile call never matches and always lists the directory.
	 */
	String cacheDirName = "initialInvalidDirectoryName";
	String line = Paths.line;
	int exitCode;
	/**
	 * Counts non-directory entries whose details were found; the pass counters then count files
	 * surviving each successive filter.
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
	 * Each failure buffer holds names as "#a.txt^#b.txt": the first entry gets "#", later ones
	 * "^#".
	 */
	StringBuffer failedFilenames = new StringBuffer();
	StringBuffer failedLocalBackupFilenames = new StringBuffer();
	StringBuffer failedRemoteBackupFilenames = new StringBuffer();
	StringBuffer failedDeleteSourceFilenames = new StringBuffer();
	StringBuffer failedStagingFilenames = new StringBuffer();

	/**
	 * Created in startFileWalker; update calls stopWalking on it, so update depends on the walk
	 * having started.
	 */
	FileWalkerFtp_jscape fw;

	/**
	 * Optional; when null, update performs no stop check.
	 */
	private TaskStopper taskStopper;

	/**
	 * Full configuration constructor. folderFilter and renameFileFilter start empty, and
	 * transferMode is left for setTransferMode.
	 */
	FtpGetDirTree_jscape(FileTransfer client, String localDir,
			String remoteDir, String fileFilter, String appendToFilename,
			boolean subDirs, boolean backupLocal, String locBackDir,
			boolean backupRemote, String remBackDir, boolean useStaging,
			String stagingDir, boolean tempFile, String tempExt,
			boolean dateBased, String comparisonType, String dateValue,
			String periodType, boolean logTransfer, boolean delSource,
			boolean transferNew, int offset, boolean transferNewLog,
			String listStyle, String maintainTimestamp, boolean taskLog,
			File taskLogFile)

	{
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
		this.taskLog = taskLog;
		this.taskLogFile = taskLogFile;
		this.exitCode = 0;
		updateStatus = false;
		folderFilter = "";
		renameFileFilter = "";

		this.passNew = 0;
		this.passName = 0;
		this.passDate = 0;
		this.filesXfered = 0;
		this.totalFiles = 0;
	}

	/**
	 * Lightweight constructor with defaults: recursive, transferNew on, no backups, staging, temp
	 * files or source deletion. logTransfer is true but taskLogFile is null, so nothing is written
	 * to a task log.
	 */
	public FtpGetDirTree_jscape(FileTransfer client, String localDir,
			String remoteDir, boolean updateStatus, String listStyle)

	{
		this.fileTransfer = client;
		this.localDir = localDir;
		this.remoteDir = remoteDir;
		this.fileFilter = "";
		this.appendToFilename = "";
		this.subDirs = true;
		this.backupLocal = false;
		this.locBackDir = "";
		this.backupRemote = false;
		this.remBackDir = "";
		this.useStaging = false;
		this.stagingDir = "";
		this.tempFile = false;
		this.tempExt = "";
		this.dateBased = false;
		this.comparisonType = "";
		this.dateValue = "";
		this.periodType = "";
		this.logTransfer = true;
		this.delSource = false;
		this.transferNew = true;
		this.offset = 0;
		this.transferNewLog = false;
		this.updateStatus = updateStatus;
		this.listStyle = listStyle;
		this.maintainTimestamp = "false";
		this.taskLog = false;
		this.taskLogFile = null;
		this.exitCode = 0;
		folderFilter = "";
		renameFileFilter = "";
	}

	public void startFileWalker() {

		// Start traversal of file structure
		try {
			fw = new FileWalkerFtp_jscape();
			fw.addObserver(this);
			fw.walk(remoteDir, subDirs, fileTransfer, listStyle);
		} catch (Exception e) {
			Log.debug(e);
			String error = e.getLocalizedMessage();
			Log.log(Log.out, error);
			Log.log(taskLogFile, error);
		}
	}

	/**
	 * Handles one walker notification "dir/filename". Any exception is logged and only this file
	 * is skipped; the counters accumulate across the whole walk.
	 */
	public void update(Observable o, Object arg) {

		try {

			// Check for a stop
			if (taskStopper != null) {
				// Checked once per notification; the walker is told to stop and the task flagged
				// as stopped before this file is touched.
				if (taskStopper.checkPoint() == TaskStopper.SHOULD_STOP) {
					fw.stopWalking();
					taskStopper.setTaskStopped(true);
					return;
				}
			}

			// Determine if FTP connection is closed and if so, halt task
			try {
				// A null client, a disconnected one, or an exception from isConnected all end the
				// walk.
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

			// Split the message into directory and remote filename at its last "/"
			String path = arg.toString();
			// "/pub/data/a.txt" gives dir "/pub/data" and remoteFilename "a.txt". A path with no
			// "/" makes substring throw, which the outer catch logs, and the file is skipped.
			String dir = path.substring(0, path.lastIndexOf('/'));
			String remoteFilename = path.substring(path.lastIndexOf('/') + 1);
			String localFilename = remoteFilename;
			String remotePath = dir + "/" + remoteFilename;
			// With dir "/", the joined path "//a.txt" is collapsed to "/a.txt".
			remotePath = UtilityMethods.replaceString(remotePath, "//", "/");

			if (listStyle.equals(FtpDirectoryListParser_jscape.NAMES_ONLY_LISTING)) {
				outputData(Messages
						.getString("FtpGetDirTree.nameOnlyModeMsg")
						+ remoteFilename);
				// The bare name then feeds the relative-path calculation and the log entries.
				remotePath = remoteFilename;
			}

			// Obtain file information object
			FileTransferRemoteFile ftpFile = getFtpFile(dir, remoteFilename);
			// Null means the name was not in the listing or the listing failed.
			if (ftpFile == null) {
				outputData("Failed to obtain file information object for: "
						+ dir + "/" + remoteFilename);
				return;
			}

			// Directories are skipped; no action is taken on them.
			if (ftpFile.isDirectory()) {
				return;
			}

			totalFiles++;
			// Test for folder filter
			if (dir == null || FilenameFilter.accept(dir, folderFilter)) {
				passFolderFilter++;

			} else {
				return;
			}

			// Test for filename filter
			if (FilenameFilter.accept(remoteFilename, fileFilter)) {
				passName++;

			} else {
				return;
			}

			// Rename file
			if (renameFileFilter.length() > 0) {
				// The rename result replaces only the local name; the remote name is still used
				// for download and deletion.
				localFilename = (new RenameCode())
						.getRenameFilename(remoteFilename, fileFilter,
								renameFileFilter);
			}

			// Determine path to attempt local file creation
			String localPath = localDir;
			if (subDirs) {
				// find the corresponding relative dir
				int len = remoteDir.length();
				int len1 = remotePath.length();
				String relName = "";
				if (len > -1 && len < len1) {
					relName = remotePath.substring(len);
				}

				// build the correct local path substituting
				// remote path separators for local separators
				relName = UtilityMethods.replaceString(relName, "/",
						File.separator);
				// relName still ends in the remote filename, so the parent of this path is the
				// mirrored directory.
				localPath = localDir + File.separator + relName;
				localPath = UtilityMethods.replaceString(localPath, "//", "/");

				// try to mkdirs
				File child = new File(localPath);
				File parent = child.getParentFile();
				// Creates the mirrored local directories before the download writes into them.
				parent.mkdirs();

				// add suffix to filename
				localFilename = AppendFilenameCode.appendToFilename(
						localFilename, appendToFilename);

				// Keeps the mirrored directory but swaps in the renamed and suffixed filename.
				localPath = parent.getPath() + File.separator + localFilename;
			} else {

				// add suffix to filename
				localFilename = AppendFilenameCode.appendToFilename(
						localFilename, appendToFilename);

				localPath = localPath + File.separator + localFilename;
			}

			// resolve to an absolute local path
			localPath = (new File(localPath)).getAbsolutePath();
			File localParent = (new File(localPath)).getParentFile();

			// Keep the local target inside the local directory
			File localBase = new File(localDir + File.separator);
			// Canonical comparison catches names whose ".." segments resolve outside localDir.
			// Both the final path and parent plus filename are checked.
			if (!isInsideDir(localBase, new File(localPath))
					|| !isInsideDir(localBase, new File(localParent,
							localFilename))) {
				outputData("Skipping file outside local directory: " + dir
						+ "/" + remoteFilename);
				return;
			}

			// Test for file age, and skip the file if it does not qualify.
			Date modified = new Date();

			modified = ftpFile.getFileDate();
			// modified now holds the remote date, which is also used by the newness checks, the
			// log line and the timestamp reset.
			if (dateBased) {
				FtpUtilities_jscape utility = new FtpUtilities_jscape();
				if (!utility.daysVerify(modified, dateValue, comparisonType,
						periodType, taskLogFile)) {
					return;
				}
			}

			// Counts every file reaching this point, including when dateBased is off.
			passDate++;

			// Test for new local file if used
			if (!listStyle.equals(FtpDirectoryListParser_jscape.NAMES_ONLY_LISTING)
					&& transferNew) {
				FtpUtilities_jscape utility = new FtpUtilities_jscape();
				if (!utility.newLocFile(modified, localPath, offset,
						taskLogFile)) {
					outputData(localPath
							+ Messages.getString("FtpGetDirTree.newFileExistMsg"));
					return;
				}
			}

			// Test for new remote file if used
			if (taskLogFile != null && transferNewLog) {
				// The logger is opened by the log file's name, not its full path.
				if (!(new FtpLogger_jscape(taskLogFile.getName()))
						.sourceModified(remotePath, modified)) {
					outputData(remotePath
							+ Messages
									.getString("FtpGetDirTree.remNotModMsg"));
					return;
				}
			}

			passNew++;

			// A failed temp rename, backup or staging keeps only this file's source.
			boolean delThisSource = delSource;

			// Transfer phase

			// Determine if we're using temporary file downloads
			String origName = "";
			// Example: "a.txt" with tempExt ".tmp" downloads as "a.txt.tmp" and is renamed
			// afterwards.
			if (tempFile) {
				origName = localFilename;
				localFilename = localFilename + tempExt;
			}
			if (transferMode.equals(FtpTask_jscape.AUTO_MODE)) {
				// Only auto mode is set here; otherwise the client's current mode is left as it
				// is.
				fileTransfer.setAuto(true);
			}

			// Handle file transfer exceptions to record failed transfers
			try {
				// The client keeps a current local and remote directory, and remote backup changes
				// the remote one, so both are reset for every file.
				fileTransfer.setLocalDir(localParent);
				fileTransfer.setDir(dir);
				fileTransfer.download(localFilename, remoteFilename);

				outputData("File downloaded: " + dir + "/" + remoteFilename
						+ " , to: " + localParent.getAbsolutePath()
						+ File.separator + localFilename);

			} catch (FileTransferException fte) {
				outputData(fte.getMessage());
				outputData("Failed to download: " + dir + "/" + remoteFilename
						+ " , to: " + localParent.getAbsolutePath()
						+ File.separator + localFilename);
				// A failed download returns before logging, backups, staging or deletion.
				failXfers++;

				// To facilitate exception logging, adding line to failed
				// filename output StringBuffer
				if (failedFilenames.length() == 0) {
					failedFilenames.append("#" + remoteFilename);
				} else {
					failedFilenames.append("^#" + remoteFilename);
				}

				return;
			}

			// Rename file if temp extension was used
			if (tempFile) {
				File tmp = new File(localParent.getPath() + File.separator + localFilename);
				File org = new File(localParent.getPath() + File.separator + origName);
				// An existing target is deleted first because File.renameTo may fail when the
				// target exists on some platforms.
				if (org.exists()) {
					org.delete();
				}

				if (tmp.renameTo(org)) {
					outputData(Messages
							.getString("FtpGetDirTree.renamedMsg")
							+ tmp.getPath()
							+ Messages.getString("FtpGetDirTree.toMsg")
							+ org.getPath());
					localPath = org.getPath();
				} else {
					outputData(Messages
							.getString("FtpGetDirTree.failRenErrMsg")
							+ tmp.getPath()
							+ Messages.getString("FtpGetDirTree.toMsg")
							+ org.getPath());

					// Disallow deletion of source because renaming the
					// local temp file failed
					delThisSource = false;
					tempFailRename++;
				}
				// Restores the final name so backups and staging use it rather than the temporary
				// one.
				localFilename = origName;
			}

			// Counts the download even if the temp rename failed.
			filesXfered++;

			// Determine if transfer should be logged and fill ftpLog
			if (taskLogFile != null && logTransfer) {

				DateFormat df = DateFormat.getDateTimeInstance();

				// Fields separated by "|*|": operation, remote path, local path, remote
				// modification date, transfer time and size in bytes.
				String line = "Get" + "|*|" + remotePath + "|*|"
						+ localPath + "|*|"
						+ df.format(modified) + "|*|"
						+ df.format(new Date()) + "|*|"
						+ Long.toString(ftpFile.getFilesize());

				(new FtpLogger_jscape(taskLogFile.getName())).appendFtpLog(line);
			}

			// Reset local file timestamp
			if (maintainTimestamp.equals("true")) {
				File f = new File(localPath);
				// Sets the local file's modification time to the remote file's date.
				f.setLastModified(modified.getTime());
				outputData("Reset local file timestamp: " + localPath
						+ " to: " + modified.toString());
			}

			// BEGIN Backups

			if (backupLocal) {
				// Backups are flat: files of the same name from different subdirectories map to
				// the same backup path.
				String backupPath = locBackDir + File.separator
						+ localFilename;
				if ((new CopyFile()).copyFile(localPath, backupPath,
						taskLogFile)) {
					outputData(Messages
							.getString("FtpGetDirTree.locFileBackupMsg")
							+ backupPath);
					locBackup++;
				} else {
					outputData(Messages
							.getString("FtpGetDirTree.failBackLocFileMsg"));

					// Disallow deletion of source because local backup failed
					delThisSource = false;
					locFailBackup++;

					if (failedLocalBackupFilenames.length() == 0) {
						failedLocalBackupFilenames.append("#" + localFilename);
					} else {
						failedLocalBackupFilenames
								.append("^#" + localFilename);
					}
				}
			}

			if (backupRemote) {

				try {
					// Uploads the downloaded local copy into remBackDir under the remote name,
					// leaving the client's remote directory at remBackDir.
					fileTransfer.setLocalDir(localParent);
					fileTransfer.setDir(remBackDir);
					fileTransfer.upload(localFilename, remoteFilename);
					remBackup++;

					outputData("File remotely backed up : "
							+ localParent.getAbsolutePath() + File.separator
							+ localFilename + " , to: " + remBackDir + "/"
							+ remoteFilename);

				} catch (FileTransferException fte) {
					outputData(fte.getMessage());
					outputData("Failed to remotely backup: "
							+ localParent.getAbsolutePath() + File.separator
							+ localFilename + " , to: " + remBackDir + "/"
							+ remoteFilename);
					Log.debug(fte);
					remFailBackup++;

					// Disallow deletion of source because remote backup failed
					delThisSource = false;

					if (failedRemoteBackupFilenames.length() == 0) {
						failedRemoteBackupFilenames.append("#" + localFilename);
					} else {
						failedRemoteBackupFilenames
								.append("^#" + localFilename);
					}
				}
			}

			// END Backups

			// BEGIN Staging

			if (useStaging) {
				// Runs after the backups because those read the file at localPath, which staging
				// removes.
				String stagingPath = stagingDir + File.separator
						+ localFilename;
				if ((new CopyFile()).copyFile(localPath, stagingPath,
						taskLogFile)) {
					(new File(localPath)).delete();
					// A successful copy deletes the local file, so the file then exists only in
					// stagingDir.
					outputData(Messages.getString("FtpGetDirTree.stagingMsg")
							+ stagingPath);
					staged++;
				} else {
					outputData(Messages
							.getString("FtpGetDirTree.stagingFailMsg")
							+ stagingPath);

					// Disallow deletion of source because staging failed
					delThisSource = false;
					stagedFail++;

					if (failedStagingFilenames.length() == 0) {
						failedStagingFilenames.append("#" + localFilename);
					} else {
						failedStagingFilenames.append("^#" + localFilename);
					}
				}
			}
			// END Staging

			// Delete remote source
			if (delThisSource) {
				try {
					// Reset because the remote backup may have left the client in remBackDir.
					fileTransfer.setDir(dir);
					fileTransfer.deleteFile(remoteFilename);
					outputData(Messages
							.getString("FtpGetDirTree.remFileDelMsg")
							+ remoteFilename);
					sourceDeleted++;
				} catch (FileTransferException fte) {
					outputData(Messages.getString("FtpTask.failDelMsg")
							+ remotePath);
					// A failed delete is counted but does not stop later files.
					sourceFailDeleted++;
					if (failedDeleteSourceFilenames.length() == 0) {
						failedDeleteSourceFilenames.append("#" + remoteFilename);
					} else {
						failedDeleteSourceFilenames.append("^#"
								+ remoteFilename);
					}
				}
			}
		} catch (Exception e) {
			Log.debug(e);
			String error = e.getLocalizedMessage();
			Log.log(Log.out, error);
			Log.log(taskLogFile, error);
		}
	}

	// Get a FileTransferRemoteFile for the given directory and filename,
	// caching the listing of the last directory read.
	public FileTransferRemoteFile getFtpFile(String dir, String filename) {

		try {
			CustomFileTransferRemoteFile dirContent[];

			// A null dir throws, the catch logs it, and null is returned.
			if (dir.equals(cacheDirName)) {
				dirContent = cacheDirListing;
			} else {
				dirContent = (new FtpDirectoryListParser_jscape(fileTransfer,
						dir, listStyle)).getFileList();
				// The cache is replaced only after a listing succeeds, and it holds one directory
				// at a time.
				cacheDirListing = dirContent;
				cacheDirName = dir;
			}

			// Linear scan by exact, case-sensitive name; the first match wins.
			for (int i = 0; i < dirContent.length; i++) {

				if ((dirContent[i].getFilename()).equals(filename)) {
					return dirContent[i];
				}
			}
		} catch (Exception e) {
			Log.debug(e);
			String error = e.getLocalizedMessage();
			outputData(error);
		}
		return null;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. The appended separator stops base
	 * "/data/in" from matching "/data/inbox/x". IOException propagates to update's catch.
	 */
	private static boolean isInsideDir(File base, File target)
			throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Writes to the console log and, when set, the task log; logging errors are only debug-logged.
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
	 * Must be set before startFileWalker because update compares this value for each file.
	 */
	public final void setTransferMode(String transferMode) {
		this.transferMode = transferMode;
	}

	public final void setAppendToFilename(String appendToFilename) {
		this.appendToFilename = appendToFilename;
	}

	public final void setBackupLocal(boolean backupLocal) {
		this.backupLocal = backupLocal;
	}

	public final void setBackupRemote(boolean backupRemote) {
		this.backupRemote = backupRemote;
	}

	public final void setComparisonType(String comparisonType) {
		this.comparisonType = comparisonType;
	}

	public final void setDateBased(boolean dateBased) {
		this.dateBased = dateBased;
	}

	public final void setDateValue(String dateValue) {
		this.dateValue = dateValue;
	}

	public final void setDelSource(boolean delSource) {
		this.delSource = delSource;
	}

	
	public final void setListStyle(String listStyle) {
		this.listStyle = listStyle;
	}

	public final void setLocalDir(String localDir) {
		this.localDir = localDir;
	}

	public final void setLocBackDir(String locBackDir) {
		this.locBackDir = locBackDir;
	}

	/**
	 * Overwrites a running counter that update only increments, for example to reset it between
	 * walks.
	 */
	public final void setLocBackup(int locBackup) {
		this.locBackup = locBackup;
	}

	public final void setLocFailBackup(int locFailBackup) {
		this.locFailBackup = locFailBackup;
	}

	public final void setLogTransfer(boolean logTransfer) {
		this.logTransfer = logTransfer;
	}

	public final void setMaintainTimestamp(String maintainTimestamp) {
		this.maintainTimestamp = maintainTimestamp;
	}

	public final void setOffset(int offset) {
		this.offset = offset;
	}

	public final void setPassDate(int passDate) {
		this.passDate = passDate;
	}

	public final void setPeriodType(String periodType) {
		this.periodType = periodType;
	}

	public final void setRemBackDir(String remBackDir) {
		this.remBackDir = remBackDir;
	}

	public final void setRemoteDir(String remoteDir) {
		this.remoteDir = remoteDir;
	}

	public final void setStagingDir(String stagingDir) {
		this.stagingDir = stagingDir;
	}

	public final void setSubDirs(boolean subDirs) {
		this.subDirs = subDirs;
	}

	public final void setTaskLog(boolean taskLog) {
		this.taskLog = taskLog;
	}

	public final void setTaskLogFile(File taskLogFile) {
		this.taskLogFile = taskLogFile;
	}

	public final void setTempExt(String tempExt) {
		this.tempExt = tempExt;
	}

	public final void setTempFile(boolean tempFile) {
		this.tempFile = tempFile;
	}

	public final void setTransferNew(boolean transferNew) {
		this.transferNew = transferNew;
	}

	public final void setTransferNewLog(boolean transferNewLog) {
		this.transferNewLog = transferNewLog;
	}

	public final void setUpdateStatus(boolean updateStatus) {
		this.updateStatus = updateStatus;
	}

	public final void setUseStaging(boolean useStaging) {
		this.useStaging = useStaging;
	}

	public void setFolderFilter(String folderFilter) {
		this.folderFilter = folderFilter;

	}

	public void setRenameFileFilter(String renameFileFilter) {
		this.renameFileFilter = renameFileFilter;

	}

	/**
	 * Enables stop checks in update; without it the walk cannot be stopped through a stopper.
	 */
	public void setTaskStopper(TaskStopper taskStopper) {
		this.taskStopper = taskStopper;
	}

}
