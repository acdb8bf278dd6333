/*
 * Downloads files from an SFTP directory tree into a local directory and runs optional
 * post-transfer steps on each file. An SFtpFileWalker walks the remote tree and notifies this
 * observer, and update handles one entry at a time. For each file it looks up its attributes,
 * applies the name, date and newness filters, and downloads it, optionally through a temporary
 * name. It then logs the transfer, sets the local timestamp, makes local and remote backups, moves
 * the file to staging and may delete the remote source. Counters and a one-directory listing cache
 * are shared across these calls.
 */
package com.galbelor.engine.mods.sftp;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.archive.CopyFile;
import com.galbelor.engine.mods.ftp.FtpLogger;
import com.galbelor.engine.mods.ftp.FtpTask;
import com.galbelor.engine.utils.AppendFilenameCode;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;
import com.maverick.sftp.SftpFile;
import com.maverick.sftp.SftpFileAttributes;
import com.sshtools.sftp.SftpClient;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;

public class SFtpGetDirTree implements Observer {

	/**
	 * The string fields hold transfer options, set once by a constructor; transferMode is set only
	 * through setTransferMode.
	 */
	String localDir;
	String remoteDir;
	String locBackDir;
	String remBackDir;
	String stagingDir;
	String comparisonType;
	String periodType;
	String maintainTimestamp;
	String fileFilter;
	String appendToFilename;
	String dateValue;
	String tempExt;
	String transferMode;

	/**
	 * The flag fields switch each optional filter or post-transfer step on or off.
	 */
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
	
	SftpClient sftpClient;
	
	File taskLogFile;

	//cached listing of the last listed remote directory
	SftpFile[] cacheDirListing;
	/**
	 * Sentinel directory name that forces the first getftpFile call to list the directory unless a
	 * real directory has this exact name.
	 */
	String cacheDirName = "initialInvalidDirectoryName";

	String line = Paths.line;

	//counters
	int	exitCode, totalFiles, passName, passDate, passNew, filesXfered, failXfers, offset, locBackup, locFailBackup, remBackup, remFailBackup, 
	staged, stagedFail, sourceDeleted, sourceFailDeleted, tempFailRename; 

	/**
	 * Sets every option from its arguments and zeroes some counters; the remaining counters start
	 * at zero as int field defaults.
	 */
	SFtpGetDirTree(SftpClient sftpClient, String localDir, String remoteDir, 
			String fileFilter, String appendToFilename, boolean subDirs, 
			boolean backupLocal, String locBackDir, boolean backupRemote, String remBackDir, 
			boolean useStaging, String stagingDir, boolean tempFile, String tempExt, 
			boolean dateBased, String comparisonType, String dateValue, String periodType, 
			boolean logTransfer, boolean delSource, boolean transferNew, int offset, 
			boolean transferNewLog, String maintainTimestamp, boolean taskLog, File taskLogFile) {

		this.sftpClient = sftpClient;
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
		this.maintainTimestamp = maintainTimestamp;
		this.taskLog = taskLog;
		this.taskLogFile = taskLogFile;

		exitCode = 0;
		passNew = 0;
		passName = 0;
		passDate = 0;
		filesXfered = 0;
		totalFiles = 0;

	}

	/**
	 * Fills every option with a default. It recurses into subdirectories, downloads only files
	 * that are new against the local copy with zero offset, logs transfers, does not keep
	 * timestamps and has no task log file.
	 */
	public SFtpGetDirTree(SftpClient sftpClient, String localDir, String remoteDir) {

		this.sftpClient = sftpClient;
		this.localDir = localDir;
		this.remoteDir = remoteDir;
		this.fileFilter = "";
		appendToFilename = "";
		subDirs = true;
		backupLocal = false;
		locBackDir = "";
		backupRemote = false;
		remBackDir = "";
		useStaging = false;
		stagingDir = "";
		tempFile = false;
		tempExt = "";

		//date based parameters
		dateBased = false;
		comparisonType = "";
		dateValue = "";
		periodType = "";
		logTransfer = true;

		//Delete source parameter
		delSource = false;

		//Transfer new from local parameter
		transferNew = true;
		offset = 0;

		//Transfer new based on local log
		transferNewLog = false;

		//Maintain timestamp
		maintainTimestamp = "false";

		//Logging
		taskLog = false;
		taskLogFile = null;

		//counters
		exitCode = 0;

	}

	/**
	 * Each entry the walker reports comes back through update, so all transfers happen inside this
	 * call; any exception is logged to the console and the task log file.
	 */
	public void startFileWalker() {

		try {

			SFtpFileWalker fw = new SFtpFileWalker();
			fw.addObserver(this);
			fw.walk(remoteDir, subDirs, sftpClient);

		} catch (Exception e) {
			Log.debug(e);
			String error = e.getLocalizedMessage();
			Log.log(Log.out, error);
			Log.log(taskLogFile, error);
		} 

	}

	@Override
	public void update(Observable o, Object arg) { 

		FtpLogger logger;

		try {

			//parse root dir and filename
			StringTokenizer st = new StringTokenizer(arg.toString(), ",");
			// The argument's string form is read as a directory, then a file name, separated by
			// commas.
			String dir = st.nextToken();
			String fileName = st.nextToken();
			// a filename containing "," arrives split; its parts are joined back
			while (st.hasMoreTokens()) {
				fileName = fileName + "," + st.nextToken();
			}

			//create fully qualified filename to send to get file
			String remotePath = dir + "/" + fileName;
			// Collapses the doubled slash produced when dir already ends in "/", e.g. "/data/" and
			// "a.txt" give "/data/a.txt".
			remotePath = UtilityMethods.replaceString(remotePath, "//", "/");

			//get file attributes
			SftpFile sftpFile = getftpFile(dir, fileName);

			// Entries with no listing, such as directories or failed lookups, are skipped before
			// any counter changes.
			if (sftpFile == null) {
				return;
			} else if (!sftpFile.isFile()) {
				//don't do anything if it is not a file
				return;
			}

			totalFiles++;

			//verify filename filter
			if (FilenameFilter.accept(fileName, fileFilter)){

				passName++;

				String localPath = localDir; //used to define local filename for get

				//create local directory structure if FTP sub directory is used to create 
				//sub directory locally.
				if (subDirs == true) {
					// Rebuilds the remote path below remoteDir under localDir. For example,
					// remoteDir "/data" and remotePath "/data/sub/a.txt" give relName "/sub/a.txt"
					// and a local path of localDir, sub, a.txt.
					int len = remoteDir.length();
					int len1 = remotePath.length();
					String relName = "";

					// relName stays empty when remotePath is not longer than remoteDir.
					if(len > -1 && len < len1) {
						relName = remotePath.substring(len);
					}

					//substitute local pathname separator
					relName = UtilityMethods.replaceString(relName, "/", File.separator);

					localPath = localDir + File.separator + relName;
					localPath = UtilityMethods.replaceString(localPath, "//", "/");
					String doubleSeparator = File.separator + File.separator;
					localPath = UtilityMethods.replaceString(localPath, doubleSeparator, File.separator);
					// Checked before mkdirs so that no directory is created outside localDir.
					checkInsideLocalDir(localPath);
					File child = new File(localPath);
					File parent = child.getParentFile();

					// Creates the local subdirectories that mirror the remote ones; a false result
					// from mkdirs is ignored.
					parent.mkdirs();

					//set local filename
					fileName = child.getName();
					fileName = AppendFilenameCode.appendToFilename(fileName,appendToFilename);

					localPath = parent.getPath() + File.separator + fileName;

				} else {

					fileName = AppendFilenameCode.appendToFilename(fileName,appendToFilename);
					localPath = localPath + File.separator + fileName;
				}

				// Checked again because the appended filename code changes the final name.
				checkInsideLocalDir(localPath);

				SftpFileAttributes fa = sftpFile.getAttributes();

				long fileSize = fa.getSize().longValue();
				// The SFTP modified time is in seconds and Date needs milliseconds, so 1700
				// seconds becomes 1700000 ms.
				long modDate = fa.getModifiedTime().longValue() * Long.valueOf(1000);
				
				Date modified = new Date(modDate);
				DateFormat df = DateFormat.getDateTimeInstance();

				//check date criteria
				if (dateBased == true) {
					// parseInt throws on an empty or non-numeric dateValue, so the outer catch
					// logs the error and the file is skipped.
					if(SFtpUtilities.daysVerify(modified, Integer.parseInt(dateValue), comparisonType, periodType) == false) {
						return;
					}
				}

				// passName, passDate and passNew count the files that cleared each filter in turn.
				passDate++;

				//verify file not present and new
				if(transferNew == true) {
					// Skips the file when the existing local copy is not older, using the offset.
					if(SFtpUtilities.newLocFile(modified, localPath, offset, taskLogFile) == false) {
						outputData(localPath + Messages.getString ("FtpGetDirTree.newFileExistMsg"));
						return;
					}
				} 

				//verify file is newer based on log
				if (taskLogFile != null && transferNewLog == true) {
					logger = new FtpLogger(taskLogFile.getName());
					if (logger.sourceModified(remotePath, modified) == false) {
						outputData(remotePath + Messages.getString ("FtpGetDirTree.remNotModMsg") + df.format(modified));
						return;
					} else {
						outputData(remotePath + Messages.getString ("FtpGetDirTree.remModMsg") + df.format(modified));
					}
				} 

				passNew++;

				//initialize the old local path 
				String origPath = "";

				// A failed rename, backup or staging below keeps the remote original of this file only.
				boolean deleteSource = delSource;

				if (tempFile == true) {
					//file must be post processed
					origPath = localPath;
					localPath += tempExt;
				}
				
				// transferMode is set through setTransferMode before the walk. In auto mode it is
				// chosen per file name; unset, the client's current mode is used.
				if(FtpTask.AUTO_MODE.equals(transferMode)) {
					// The mode is chosen from the local file name, which already includes any
					// appended code.
					sftpClient.setTransferMode(SFtpUtilities.getAutoTransferMode(fileName));
				}

				//get the file
				boolean goodTransfer = new SFtpUtilities().getFile(sftpClient, localPath, remotePath, taskLogFile, null);
				
				// attempt to gc since file could be large
		        System.gc();

				// On a failed download no post-processing runs and the remote source is never
				// deleted.
				if(goodTransfer == false) { //transfer failed
					failXfers++;
					return;
				}

				//rename the temporary file to its final name
				if (tempFile == true) {

					File tmp = new File(localPath);   
					File org = new File(origPath);

					// Removes any existing file at the final name first, because File.renameTo can
					// fail on some platforms when the target exists.
					if (org.exists()) {
						org.delete();
					}

					if(tmp.renameTo(new File(origPath))){
						outputData( Messages.getString("FtpGetDirTree.renamedMsg")  +
								localPath + Messages.getString("FtpGetDirTree.toMsg") + origPath);
						// Later steps work on the final name; if the rename fails they work on the
						// temporary file.
						localPath =  origPath;
					} else {
						outputData( Messages.getString("FtpGetDirTree.failRenErrMsg") + 
								localPath + Messages.getString("FtpGetDirTree.toMsg") + origPath);
						// Any failed rename, backup or staging clears deleteSource so the remote
						// original is kept.
						deleteSource = false;
						tempFailRename++;
					}
				}

				//Increment
				filesXfered++;

				//log the transfer
				if (taskLogFile != null && logTransfer == true) {
					// Fields are separated by "|*|": operation, remote path, local path, remote
					// modified time, transfer time, size in bytes.
					String line = "Get|*|" + remotePath + "|*|" + localPath 
							+ "|*|" + df.format(modified) + "|*|" + df.format(new Date()) + "|*|" 
							+ new Long(fileSize).toString();
					logger = new FtpLogger(taskLogFile.getName());
					logger.appendFtpLog(line);
				}

				if (maintainTimestamp.equals("true")){
					File f = new File(localPath);

					if(f.setLastModified(modified.getTime())) {
						outputData(Messages.getString("SFtpGetDirTree.modTimestampMsg") + localPath 
								+ Messages.getString("SFtpGetDirTree.timestampEqMsg") + df.format(modified));
					} else {
						outputData(Messages.getString("SFtpGetDirTree.failModTimestampMsg")+ 
								localPath + Messages.getString("SFtpGetDirTree.timestampEqMsg") + 
								df.format(modified));
					}

				}

				if (backupLocal == true) {

					// The backup path uses only the file name with its appended code, so files
					// with equal names from different subdirectories go to the same backup path.
					String backupPath = locBackDir + File.separator + fileName;

					if (CopyFile.copyFile(localPath, backupPath) == true) {
						outputData(Messages.getString("FtpGetDirTree.locFileBackupMsg") + backupPath);
						locBackup++;
					} else {
						outputData(Messages.getString("FtpGetDirTree.failBackLocFileMsg"));
						deleteSource = false;
						locFailBackup++;
					}

				}

				if (backupRemote == true) {

					// Uploads the local copy back to the server under remBackDir.
					String backupPath = remBackDir + "/" +  fileName;

					goodTransfer = new SFtpUtilities().putFile(sftpClient, localPath, backupPath, taskLogFile, null);
					
					// attempt to gc since file could be large
			        System.gc();
					
					if (goodTransfer == true) {
						remBackup++;
					} else {
						remFailBackup++;
						deleteSource = false;
					}

				} 

				// Staging runs after both backups because a successful copy deletes the local file
				// they read.
				if (useStaging == true) {

					String stagingPath = stagingDir + File.separator + fileName;

					if (CopyFile.copyFile(localPath, stagingPath) == true) {
						new File(localPath).delete();
						outputData(Messages.getString("FtpGetDirTree.stagingMsg") + stagingPath);
						staged++;

					} else {
						outputData(Messages.getString("FtpGetDirTree.stagingFailMsg") + stagingPath);
						deleteSource = false;
						stagedFail++;
					}

				} 

				// Deleting the source comes last, so it only happens when every enabled step
				// before it left deleteSource set.
				if (deleteSource == true) {

					if (SFtpUtilities.removeFile(sftpClient, remotePath) == true) {
						outputData(Messages.getString("FtpGetDirTree.remFileDelMsg") + remotePath);
						sourceDeleted++;
					} else {
						outputData(Messages.getString("FtpTask.failDelMsg") + remotePath);
						sourceFailDeleted++;
					}
				}

			}

		} catch(Exception e)  {
			Log.debug(e);
			String error = e.getLocalizedMessage();
			Log.log(Log.out, error);
			Log.log(taskLogFile, error);
		} 
	}

	/**
	 * Returns the listing entry for one file, or null when the listing fails or the name is
	 * absent. Consecutive files from the same directory reuse one ls call.
	 */
	SftpFile getftpFile(String dir, String filename) {

		try {

			SftpFile[] dirContent;

			//reuse the cached listing when the directory is unchanged
			if (dir.equals(cacheDirName)) {
				dirContent = cacheDirListing;
			} else {
				dirContent = sftpClient.ls(dir);
				cacheDirListing = dirContent;
				cacheDirName = dir;
			}

			// Names are compared exactly, so case matters.
			for (int i = 0; i < dirContent.length; i++) {
				if (dirContent[i].getFilename().equals(filename)) {
					return dirContent[i];
				}
			}

		}  catch(Exception e) {
			Log.debug(e);
			String error = e.getLocalizedMessage();
			Log.log(Log.out, error);
			Log.log(taskLogFile, error);
		} 

		Log.log(Log.out, Messages.getString("FtpGetDirTree.noFileInfoMsg") + filename);
		return null;

	}

	/**
	 * Throws when the canonical form of path, with "..", "." and links resolved, does not lie
	 * below the canonical localDir.
	 */
	private void checkInsideLocalDir(String path) throws IOException {
		String base = new File(localDir + File.separator).getCanonicalPath();
		// The trailing separator stops a sibling such as "/data2" from matching base "/data".
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		String target = new File(path).getCanonicalPath();
		if (!target.startsWith(prefix)) {
			throw new IOException("Local path is outside of " + localDir + ": " + path);
		}
	}

	/**
	 * Writes a message to the console, and to the task log when one is set; errors while logging
	 * are only sent to debug.
	 */
	void outputData(String out) {

		try {
			Log.log(Log.out, out );

			if (taskLogFile != null) {
				Log.log(taskLogFile, out );
			}

		} catch(Exception e) {
			Log.debug(e);
		} 

	}

	public final String getTransferMode() {
		return transferMode;
	}

	/**
	 * Must be called before startFileWalker to take effect, since update reads it for each file.
	 */
	public final void setTransferMode(String transferMode) {
		this.transferMode = transferMode;
	}

}
