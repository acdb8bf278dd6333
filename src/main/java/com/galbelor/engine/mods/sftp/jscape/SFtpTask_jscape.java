/*
 * Runs one SFTP task on its own thread. It reads a positional parameter array, connects through a
 * profile, and then downloads, uploads or deletes remote files, reporting the outcome as an exit
 * code. sFtpTask enforces the order loadTaskData, logonToServer, setupClient, then one action
 * chosen by the option at index 5; each setup step sets exitCode and returns false to end the run
 * early. Downloads and uploads are delegated to directory-walker objects whose counters are logged
 * and copied into dynamic variables named taskTitle::Name, while deletes are counted here over a
 * single remote listing. The fields filled by loadTaskData are shared state read by every later
 * step. Codes used are 0 (nothing done), -100 (work done without failures), 1 (failures), 10 (bad
 * local backup folder), 100 (unreadable parameters) and 99 (delete run stopped on request).
 */
package com.galbelor.engine.mods.sftp.jscape;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskStopper;
import com.galbelor.engine.mods.ftp.jscape.FtpTask_jscape;
import com.galbelor.engine.mods.ftp.jscape.MyFileTransferListener;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.AppendFilenameCode;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.Statistics;
import com.galbelor.engine.utils.UtilityMethods;
import com.jscape.filetransfer.FileTransfer;
import com.jscape.filetransfer.FileTransferRemoteFile;
import com.jscape.inet.sftp.Sftp;
import com.jscape.inet.sftp.SftpException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;

/**
 * A thread whose run method performs the whole task once; the result is read afterwards through
 * getExitCode.
 */
public class SFtpTask_jscape extends Thread {

	/**
	 * Keys compared with the trimmed value at index 28 in setupClient. EOL_CR, EOL_LF and
	 * EOL_CR_AND_LF each select a line terminator, while EOL_DEFAULT, like any unrecognised value,
	 * leaves the library's own terminator in place.
	 */
	public static final String EOL_DEFAULT = "SFtpTask.EOL_DEFAULT";

	public static final String EOL_CR_AND_LF = "SFtpTask.EOL_CR_AND_LF";

	public static final String EOL_CR = "SFtpTask.EOL_CR";

	public static final String EOL_LF = "SFtpTask.EOL_LF";

	/**
	 * header holds the prefix "type - title - " that begins most log messages; taskTitle also
	 * names the task log file and prefixes every dynamic variable.
	 */
	String header, taskType, taskTitle;

	String origFile = "";

	/**
	 * Filled from the parameter array by loadTaskData; detailedLogging is compared with the
	 * literal "true", and maintainTimestamp is passed unchanged to the walkers.
	 */
	private String remoteDir, remoteFile, remotePath, fileFilter, renameFileFilter,
			folderFilter, subdirectory, sftpType, ftpOption, dateValue, maintainTimestamp = "false",
			periodType, comparisonType, eol = "", detailedLogging = "false";

	String profile, localDir, localFile, localPath, appendToFilename = "None",
			tempExt = "", locBackDir = "", remBackDir = "", stagingDir = "";

	/**
	 * offset comes from index 29 and goes to both walkers; chmod comes from index 24 and is
	 * applied only to uploads.
	 */
	int totalLogs, offset, chmod;

	File taskLogFile;

	long size;

	Object logData[][], tempLogData[][], maxLogRows;

	Date modified;

	/**
	 * Flags parsed from the parameter array; debug also controls whether the transfer methods
	 * restore System.out in their finally blocks.
	 */
	boolean debug, transferNew, logTransfer, transferNewLog, dateBased, subDirs,
			delSource, backupLocal, backupRemote, useStaging, tempFile;

	ArrayList dirListArray;

	/**
	 * Positional parameters: index 0 is the task title and indices 1 to 33 are read by
	 * loadTaskData, so a shorter array ends the run during loading.
	 */
	String[] par;

	/**
	 * Result of the run; the transfer methods set it and also return it, and run stores the
	 * returned value here again.
	 */
	private int exitCode;

	/**
	 * The original console streams, saved before debug output is redirected into fileStream, so
	 * they can be put back at the end of the run.
	 */
	PrintStream orgStream = null, orgErrStream = null, fileStream = null;

	/**
	 * The SFTP implementation behind fileTransfer, taken from the same connection; directory
	 * checks, deletes and disconnect go through it.
	 */
	Sftp sftp;

	FileTransfer fileTransfer;

	/**
	 * May be null, in which case a run cannot be stopped early; when present it is polled in the
	 * delete loop and handed to both walkers.
	 */
	private TaskStopper taskStopper;

	/**
	 * The exit code is kept in the field so another thread can collect it after this thread ends.
	 */
	public void run() {
		exitCode = sFtpTask(par);
	}

	public SFtpTask_jscape(String[] par) {
		this(par, null);
	}

	/**
	 * The license registration is done here, before any connection is attempted in run, and is
	 * skipped when the utility class already reports it as registered.
	 */
	public SFtpTask_jscape(String[] par, TaskStopper stopper) {
		this.par = par;
		taskStopper = stopper;
		if(!SFtpUtilities_jscape.registeredLicense)
			SFtpUtilities_jscape.addMavSSHLicense();
	}

	int sFtpTask(String[] par) {
		try {
			// Flags are reset before parsing so that a second call on the same object does not
			// inherit options from an earlier one.
			subDirs = false;
			exitCode = 0;
			dateBased = false;
			delSource = false;
			backupLocal = false;
			backupRemote = false;
			tempFile = false;
			transferNew = false;
			logTransfer = false;
			appendToFilename = "None";
			dateValue = "1000";

			taskType = Messages.getString("TaskTypes.SFTP-J");
			taskTitle = par[0];
			header = taskType + " - " + taskTitle + " - ";
			// Per-task log file under the task-log folder, named after the title; logResponseData
			// writes every status line to it as well as to the main log.
			taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

			// Every counter variable is reset to "0" up front, so a run that fails during setup
			// reports zeros instead of values left from a previous run.
			VariableUtilities.setDynamicVariable(taskTitle + "::TotalFiles", "0");
			VariableUtilities.setDynamicVariable(taskTitle + "::LocBackup", "0");
			VariableUtilities.setDynamicVariable(taskTitle + "::FailLocBackup", "0");
			VariableUtilities.setDynamicVariable(taskTitle + "::RemBackup", "0");
			VariableUtilities.setDynamicVariable(taskTitle + "::FailRemBackup", "0");
			VariableUtilities.setDynamicVariable(taskTitle + "::FilesDeleted", "0");
			VariableUtilities.setDynamicVariable(taskTitle + "::DeleteFailed", "0");
			VariableUtilities.setDynamicVariable(taskTitle + "::FailRename", "0");
			VariableUtilities.setDynamicVariable(taskTitle + "::PassFilename", "0");
			VariableUtilities.setDynamicVariable(taskTitle + "::PassDate", "0");
			VariableUtilities.setDynamicVariable(taskTitle + "::PassNew", "0");
			VariableUtilities.setDynamicVariable(taskTitle + "::FailedXfers", "0");
			VariableUtilities.setDynamicVariable(taskTitle + "::FilesXfered", "0");

			// Each step relies on fields set by the one before it: the profile is read during
			// loading, and setupClient needs the connection made by logonToServer.
			if (!loadTaskData(par))
				return exitCode;
			if (!logonToServer())
				return exitCode;
			if (!setupClient())
				return exitCode;

			// An option matching none of the three constants only logs a message, and the method
			// returns the exitCode still at 0.
			if (ftpOption.equals(FtpTask_jscape.GET_FILES))
				return ftpGetFiles();
			else if (ftpOption.equals(FtpTask_jscape.PUT_FILES))
				return ftpPutFiles();
			else if (ftpOption.equals(FtpTask_jscape.DELETE_FILES))
				return ftpDelFiles();
			else
				logResponseData(header + "put/get/delete are not set");
		} catch (Exception err) {
			// Unexpected errors are logged to both logs, but exitCode keeps whatever value it had
			// reached.
			Log.debug(err);
			String error = header + err.getLocalizedMessage();
			Log.log(Log.out, error);
			Log.log(taskLogFile, error);
		} finally {
			// The transfer methods disconnect themselves; this also covers a failed client setup
			// and an unknown option. The debug file is closed once the run is over.
			try {
				if (sftp != null) {
					sftp.disconnect();
				}
			} catch (java.lang.Exception ex) {
				Log.debug(ex);
			}
			if (fileStream != null) {
				System.setOut(orgStream);
				System.setErr(orgErrStream);
				fileStream.close();
			}
		}
		return exitCode;
	}

	/**
	 * Parses the positional parameters into fields and runs variable substitution on paths,
	 * filters and the profile. It returns false with exitCode 100 when any index is missing or a
	 * number cannot be parsed, and with exitCode 10 when a local backup is requested but its
	 * folder does not exist.
	 */
	boolean loadTaskData(String[] par) {
		try {
			// remoteDir is trimmed before substitution, but localDir is not, so surrounding spaces
			// stay in the local path.
			remoteDir = GetVariables.parseVariables(par[1].trim());
			localDir = GetVariables.parseVariables(par[2]);
			File f1 = new File(localDir);
			// A missing local directory is created together with its parents; whether that worked
			// only becomes visible later, for example when an upload fails to list it.
			if (!f1.isDirectory()) {
				logResponseData("Local directory does not exist.  Creating directory : " + f1.getAbsolutePath());
				f1.mkdirs();
			}

			fileFilter = GetVariables.parseVariables(par[3]);

			subdirectory = GetVariables.parseVariables(par[4].trim());
			ftpOption = par[5].trim();
			appendToFilename = GetVariables.parseVariables(par[6].trim());

			// parseBoolean accepts "true" in any letter case, while the flags below use equals and
			// accept only the exact lowercase "true".
			logTransfer = Boolean.parseBoolean(par[7].trim());
			transferNew = Boolean.parseBoolean(par[8].trim());

			if (par[9].equals("true"))
				subDirs = true;
			else
				subDirs = false;
			profile = GetVariables.parseVariables(par[10]);
			if (par[11].equals("true"))
				dateBased = true;
			else
				dateBased = false;
			// Kept as text and interpreted by the date check and the walkers together with
			// comparisonType and periodType.
			dateValue = par[12];
			if (par[13].equals("true"))
				delSource = true;
			else
				delSource = false;
			if (par[14].equals("true"))
				tempFile = true;
			else
				tempFile = false;
			tempExt = par[15];
			if (par[16].equals("true"))
				backupLocal = true;
			else
				backupLocal = false;
			locBackDir = GetVariables.parseVariables(par[17]);

			// The backup folder is checked before the remaining indices are read, so a bad folder
			// returns exit code 10 even if later parameters would also fail.
			if (backupLocal) {
				File f = new File(locBackDir);
				if (!(f.isDirectory())) {
					logResponseData(Messages
							.getString("FtpTask.invBackDirErrMsg"));
					exitCode = 10;
					return false;
				}
			}
			if (par[18].equals("true"))
				backupRemote = true;
			else
				backupRemote = false;
			remBackDir = GetVariables.parseVariables(par[19]);

			maintainTimestamp = par[20];

			if (par[21].equals("true"))
				transferNewLog = true;
			else
				transferNewLog = false;
			comparisonType = par[22];
			periodType = par[23];
			// A blank or non-numeric value such as "" or "abc" falls back to 0 instead of failing
			// the load.
			try {
				this.chmod = Integer.parseInt(par[24]);
			} catch (Exception e2) {
				this.chmod = 0;
			}

			if (par[25].equals("true"))
				useStaging = true;
			else
				useStaging = false;
			stagingDir = GetVariables.parseVariables(par[26]);
			sftpType = par[27].trim();

			eol = par[28].trim();

			// An empty value becomes 0, so "" gives offset 0 and "-60" gives -60; any other
			// non-numeric text throws and makes the load fail with exit code 100.
			String soffset = par[29];
			if (soffset.equals(""))
				soffset = "0";

			this.offset = Integer.parseInt(soffset);

			this.folderFilter = GetVariables.parseVariables(par[30]);
			this.renameFileFilter = GetVariables.parseVariables(par[31]);
			this.detailedLogging = par[32];

			// When debug is on, System.out and System.err are both pointed at the debug log file,
			// which is opened in append mode, until sFtpTask's finally block restores them.
			if (par[33].equals("true")) {
				debug = true;

				// needed to redirect all output to the same file
				try {
					orgStream = System.out;
					orgErrStream = System.err;
					fileStream = new PrintStream(new FileOutputStream(
							Log.debug, true));
					System.setOut(fileStream);
					System.setErr(fileStream);
					// just to make sure that everything is working
					throw new Exception("Debug Test Exception");
				} catch (FileNotFoundException fnfEx) {
					System.out.println("Error in Debug IO Redirection");
					fnfEx.printStackTrace();
				} catch (Exception ex) {
					System.out
							.println("Redirecting Debug output & exceptions to file");
					ex.printStackTrace();
				}

			} else
				debug = false;

		} catch (Exception e) {

			// Any missing index, failed number parse or substitution error ends up here.
			exitCode = 100;

			Log.debug(e);
			logResponseData(header + Messages.getString("FtpTask.failLoadErrMsg"));
			return false;
		}
		return true;
	}

	/**
	 * Sends one line to the main log and to this task's log file.
	 */
	public void logResponseData(String res) {
		Log.log(Log.out, res);
		Log.log(taskLogFile, res);
	}

	/**
	 * Opens the connection for the stored profile and keeps both the generic FileTransfer and its
	 * Sftp implementation. A null connection or an exception sets exitCode to 1 and returns false.
	 */
	public boolean logonToServer() {
		try {
			SSH2Connect_jscape con = new SSH2Connect_jscape();

			// With detailed logging on, a transfer listener is attached that writes to the same
			// task log file and header.
			if (detailedLogging.equals("true")) {
				fileTransfer = con.connect(this.profile, this.taskLogFile,
						this.header, new MyFileTransferListener(
								this.taskLogFile, this.header), this.debug);

			} else {
				fileTransfer = con.connect(this.profile, this.taskLogFile,
						this.header, null, this.debug);
			}

			if (fileTransfer == null) {
				exitCode = 1;
				return false;
			}

			// The cast assumes the connect call returned an SFTP-backed transfer; a different
			// implementation would throw here and be reported as a logon failure.
			this.sftp = (Sftp) fileTransfer.getImplementation();

			return true;

		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
			exitCode = 1;
			return false;
		}

	}

	/**
	 * Resolves the remote directory, logs its permissions and sets the transfer mode and line
	 * terminator. Any exception, including one from reading the permissions of a missing path,
	 * sets exitCode to 1 and returns false.
	 */
	public boolean setupClient() {
		try {

			String defaultDir = fileTransfer.getDir();
			logResponseData(Messages.getString("SFtpTask.defDirMsg") + defaultDir);
			// An empty remote directory means the server's starting directory for this login.
			if (remoteDir.length() == 0)
				remoteDir = defaultDir;
			logResponseData(Messages.getString("SFtpTask.verPermMsg") + remoteDir);
			logResponseData(Messages.getString("SFtpTask.dirMsg") + remoteDir + Messages.getString("SFtpTask.permMsg") + sftp.getFilePermissions(remoteDir));

			// Any type other than BINARY or ASCII turns on automatic mode selection.
			if (sftpType.equals(FtpTask_jscape.BINARY))
				sftp.setBinary();
			else if (sftpType.equals(FtpTask_jscape.ASCII))
				sftp.setAscii();
			else
				sftp.setAuto(true);

			if (eol.equals(EOL_CR)) {
				sftp.setLineTerminator("\r");
			} else if (eol.equals(EOL_LF)) {
				sftp.setLineTerminator("\n");
			} else if (eol.equals(EOL_CR_AND_LF)) {
				sftp.setLineTerminator("\r\n");
			}

			return true;
		} catch (SftpException e) {
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
		}
		exitCode = 1;
		return false;
	}

	/**
	 * Deletes the plain files directly inside remoteDir that pass the name filter and, if enabled,
	 * the date check; subfolders are neither entered nor deleted. It returns 1 if any delete
	 * failed, -100 if at least one file was deleted, otherwise 0, and 99 if a stop is requested.
	 */
	int ftpDelFiles() {

		try {

			if (!sftp.isDirectory(remoteDir)) {
				logResponseData(Messages
						.getString("SFtpSynchronizeTask.invRemDirMsg"));
				exitCode = 1;
				return 1;
			}

			// The listing is taken once; files that arrive on the server later in the run are not
			// seen.
			FileTransferRemoteFile[] fileList = SFtpUtilities_jscape
					.getRemoteDirList(fileTransfer, remoteDir);
			if (fileList == null) {
				logResponseData(Messages.getString("SFtpTask.failObtDirListMsg"));
				exitCode = 1;
				return 1;
			}

			if(Log.isDirListingDebug()){
				logResponseData(SFtpUtilities_jscape.outputRemoteDirList(
						fileList, remoteDir));
			}
			// For example, 5 entries with 1 folder, 3 names matching the filter and 2 of those
			// within the date range give totalFiles 4, passName 3 and passDate 2.
			int filesDeleted = 0, totalFiles = 0, passName = 0, passDate = 0, deleteFailed = 0;

			for (int i = 0; i < fileList.length; i++) {

				// -- Check to see if task stopped
				if (taskStopper != null
						&& taskStopper.checkPoint() == TaskStopper.SHOULD_STOP) {
					taskStopper.setTaskStopped(true);
					return 99; // cleanup and exit if we need to stop
				}

				remoteFile = fileList[i].getFilename();

				// Remote paths are always joined with "/", whatever the local platform's
				// separator.
				remotePath = remoteDir + "/" + fileList[i].getFilename();

				long modDate = fileList[i].getFileDate().getTime();
				size = fileList[i].getFilesize();

				modified = new Date(modDate);

				// Folders are skipped before counting, so totalFiles counts only files.
				if (fileList[i].isDirectory()) {
					continue;
				}

				totalFiles++;

				if (!FilenameFilter.accept(remoteFile, fileFilter)) {
					continue;
				} else {
					passName++;
				}

				if (dateBased) {
					if (!SFtpUtilities_jscape.daysVerify(modified, dateValue,
							comparisonType, periodType)) {
						continue;
					}
				}
				// When the date check is off, every name match is also counted as passing the date
				// criterion.
				passDate++;

				// A failed delete is logged and counted, and the loop moves on to the next file.
				try {
					String fileDelMsg = Messages.getString("FtpTask.delMsg") + remoteFile + Messages.getString("FtpTask.sizeMsg") + Long.toString(size);
					logResponseData(fileDelMsg);

					sftp.deleteFile(remotePath);

					filesDeleted++;

				} catch (Exception ex) {

					Log.debug(ex);

					String failDelMsg = Messages.getString("FtpTask.failDelMsg") + remotePath;
					logResponseData(failDelMsg);
					logResponseData(ex.getLocalizedMessage());
					deleteFailed++;
					exitCode = 1;
				}
			}

			logResponseData(Messages.getString("FtpTask.ftpSessSumm"));
			logResponseData(Messages.getString("FtpTask.totFilesMsg") + " = " + Integer.toString(totalFiles));
			logResponseData(Messages.getString("FtpTask.c1CritMsg") + " = " + Integer.toString(passName));
			logResponseData(Messages.getString("FtpTask.c2CritMsg") + " = " + Integer.toString(passDate));
			logResponseData(Messages.getString("FtpTask.totFilesNotDelMsg") + " = " + Integer.toString(deleteFailed));
			logResponseData(Messages.getString("FtpTask.totFileDelMsg") + " = " + Integer.toString(filesDeleted));

			VariableUtilities.setDynamicVariable(taskTitle + "::TotalFiles",
					Integer.toString(totalFiles));
			VariableUtilities.setDynamicVariable(taskTitle + "::PassFilename",
					Integer.toString(passName));
			VariableUtilities.setDynamicVariable(taskTitle + "::PassDate", Integer
					.toString(passDate));
			VariableUtilities.setDynamicVariable(taskTitle + "::DeleteFailed",
					Integer.toString(deleteFailed));
			VariableUtilities.setDynamicVariable(taskTitle + "::FilesDeleted", Integer
					.toString(filesDeleted));

			// The result is 1 when any delete failed, else -100 when at least one file was deleted,
			// otherwise 0.
			if (deleteFailed > 0)
				exitCode = 1;
			else if (filesDeleted > 0)
				exitCode = -100;
			else
				exitCode = 0;

			return exitCode;
		} catch (Exception ex) {
			Log.debug(ex);
			logResponseData(ex.getLocalizedMessage());
			exitCode = 1;
			return exitCode;
		} finally {

			// Only System.out is restored here; System.err and the debug file are handled by
			// sFtpTask's finally block.
			if (debug) {
				System.setOut(orgStream);
			}

			try {
				if (sftp != null) {
					sftp.disconnect();
				}
			} catch (java.lang.Exception ex) {
				Log.debug(ex);
			}
		}
	}

	/**
	 * Downloads from remoteDir into localDir, optionally into a new local subdirectory, by running
	 * the download walker. It then logs and publishes the walker's counters and derives the exit
	 * code from them. An unexpected exception gives exit code 1, and the connection is closed
	 * before returning.
	 */
	int ftpGetFiles() {

		try {
			if (!sftp.isDirectory(remoteDir)) {
				logResponseData(Messages
						.getString("SFtpSynchronizeTask.invRemDirMsg"));
				this.exitCode = 1;
				return 1;
			}

			FileTransferRemoteFile[] fileList = SFtpUtilities_jscape
					.getRemoteDirList(fileTransfer, remoteDir);
			if (fileList == null) {
				logResponseData(Messages
						.getString("FtpTask.failObtDirListMsg"));
				this.exitCode = 1;
				return this.exitCode;
			}

			if (Log.isDirListingDebug()) {
				logResponseData(SFtpUtilities_jscape.outputRemoteDirList(
						fileList, remoteDir));
			}

			// Make a new directory under the local directory if specified
			if (!(this.subdirectory
					.equals("AppendFilenameCode.APPEND_NONE"))
					&& !(this.subdirectory.equalsIgnoreCase(""))
					&& !(this.subdirectory.equalsIgnoreCase("none"))
					&& !(this.subdirectory.equalsIgnoreCase("no"))) {
				// Runs unless the subdirectory value is empty, "none" or "no" in any case, or the
				// literal marker string; on success localDir is replaced before the walker is
				// built.
				makeLocalSubdirectory();
			}

			// Arguments are positional and must follow the walker constructor's order exactly;
			// swapping two booleans would compile but change the behaviour.
			SFtpGetDirTree_jscape fgdt = new SFtpGetDirTree_jscape(
					fileTransfer, localDir, remoteDir, fileFilter,
					appendToFilename,
					subDirs, backupLocal, locBackDir, backupRemote, remBackDir,
					useStaging, stagingDir, tempFile, tempExt, dateBased,
					comparisonType, dateValue, periodType,
					logTransfer, delSource, transferNew,
					offset, transferNewLog, maintainTimestamp, true, taskLogFile);

			// These setters must run before startFileWalker, which reads them while walking.
			fgdt.setTaskStopper(this.taskStopper);
			fgdt.setTransferMode(sftpType);
			fgdt.setFolderFilter(folderFilter);
			fgdt.setRenameFileFilter(this.renameFileFilter);

			// Start walking remoteDir and download matching files...
			fgdt.startFileWalker();

			// The summary lines and the dynamic variables below come from the same walker
			// counters, so the log and the variables always agree.
			logResponseData(Messages.getString("FtpTask.ftpSessSumm"));
			logResponseData(Messages.getString("FtpTask.totFilesMsg") + " = " + Integer.toString(fgdt.totalFiles));
			logResponseData(Messages.getString("FtpTask.totLocBackMsg") + " = " + Integer.toString(fgdt.locBackup));
			logResponseData(Messages.getString("FtpTask.totLocFailBackMsg") + " = " + Integer.toString(fgdt.locFailBackup));
			logResponseData(Messages.getString("FtpTask.totRemBackMsg") + " = " + Integer.toString(fgdt.remBackup));
			logResponseData(Messages.getString("FtpTask.totRemFailBackMsg") + " = " + Integer.toString(fgdt.remFailBackup));
			logResponseData(Messages.getString("FtpTask.totStagingMsg") + " = " + Integer.toString(fgdt.staged));
			logResponseData(Messages.getString("FtpTask.totFailStagingMsg") + " = " + Integer.toString(fgdt.stagedFail));
			logResponseData(Messages.getString("FtpTask.totSouDelMsg") + " = " + Integer.toString(fgdt.sourceDeleted));
			logResponseData(Messages.getString("FtpTask.totSouFailDelMsg") + " = " + Integer.toString(fgdt.sourceFailDeleted));
			logResponseData(Messages.getString("FtpTask.totFailRenMsg") + " = " + Integer.toString(fgdt.tempFailRename));
			logResponseData(Messages.getString("CopyTask.numFilesPassFolderFilterMsg") + " = " + Integer.toString(fgdt.passFolderFilter));
			logResponseData(Messages.getString("FtpTask.c1CritMsg") + " = " + Integer.toString(fgdt.passName));
			logResponseData(Messages.getString("FtpTask.c2CritMsg") + " = " + Integer.toString(fgdt.passDate));
			logResponseData(Messages.getString("FtpTask.c3CritMsg") + " = " + Integer.toString(fgdt.passNew));
			logResponseData(Messages.getString("FtpTask.totFailTransMsg") + " = " + Integer.toString(fgdt.failXfers));
			logResponseData(Messages.getString("FtpTask.totFilDownMsg") + " = " + Integer.toString(fgdt.filesXfered));

			VariableUtilities.setDynamicVariable(taskTitle + "::TotalFiles",
					Integer.toString(fgdt.totalFiles));
			VariableUtilities.setDynamicVariable(taskTitle + "::LocBackup",
					Integer.toString(fgdt.locBackup));
			VariableUtilities.setDynamicVariable(taskTitle + "::FailLocBackup", Integer.toString(fgdt.locFailBackup));
			VariableUtilities.setDynamicVariable(taskTitle + "::RemBackup",
					Integer.toString(fgdt.remBackup));
			VariableUtilities.setDynamicVariable(taskTitle + "::FailRemBackup", Integer.toString(fgdt.remFailBackup));
			VariableUtilities.setDynamicVariable(taskTitle + "::FilesDeleted",
					Integer.toString(fgdt.sourceDeleted));
			VariableUtilities.setDynamicVariable(taskTitle + "::DeleteFailed",
					Integer.toString(fgdt.sourceFailDeleted));
			VariableUtilities.setDynamicVariable(taskTitle + "::FailRename",
					Integer.toString(fgdt.tempFailRename));
			VariableUtilities.setDynamicVariable(taskTitle + "::PassFilename", Integer
					.toString(fgdt.passName));
			VariableUtilities.setDynamicVariable(taskTitle + "::PassDate", Integer
					.toString(fgdt.passDate));
			VariableUtilities.setDynamicVariable(taskTitle + "::PassNew", Integer
					.toString(fgdt.passNew));
			VariableUtilities.setDynamicVariable(taskTitle + "::FailedXfers",
					Integer.toString(fgdt.failXfers));
			VariableUtilities.setDynamicVariable(taskTitle + "::FilesXfered",
					Integer.toString(fgdt.filesXfered));

			// An empty list is published as "NO_FAILED_FILENAMES" instead of an empty string, so a
			// variable that was never filled can be told apart from one that was filled.
			if (fgdt.failedFilenames.length() > 0) {
				VariableUtilities.setDynamicVariable(taskTitle + "::FailedFilenames", fgdt.failedFilenames.toString());
			} else {
				VariableUtilities.setDynamicVariable(taskTitle + "::FailedFilenames", "NO_FAILED_FILENAMES");
			}
			if (fgdt.failedLocalBackupFilenames.length() > 0) {
				VariableUtilities
						.setDynamicVariable(
								taskTitle + "::FailedLocalBackupFilenames",
								fgdt.failedLocalBackupFilenames.toString());
			} else {
				VariableUtilities
						.setDynamicVariable(
								taskTitle + "::FailedLocalBackupFilenames",
								"NO_FAILED_FILENAMES");
			}
			if (fgdt.failedRemoteBackupFilenames.length() > 0) {
				VariableUtilities
						.setDynamicVariable(
								taskTitle + "::FailedRemoteBackupFilenames",
								fgdt.failedRemoteBackupFilenames.toString());
			} else {
				VariableUtilities
						.setDynamicVariable(
								taskTitle + "::FailedRemoteBackupFilenames",
								"NO_FAILED_FILENAMES");
			}
			if (fgdt.failedStagingFilenames.length() > 0) {
				VariableUtilities.setDynamicVariable(taskTitle + "::FailedStagingFilenames", fgdt.failedStagingFilenames.toString());
			} else {
				VariableUtilities.setDynamicVariable(taskTitle + "::FailedStagingFilenames", "NO_FAILED_FILENAMES");
			}
			if (fgdt.failedDeleteSourceFilenames.length() > 0) {
				VariableUtilities
						.setDynamicVariable(
								taskTitle + "::FailedDeleteSourceFilenames",
								fgdt.failedDeleteSourceFilenames.toString());
			} else {
				VariableUtilities
						.setDynamicVariable(
								taskTitle + "::FailedDeleteSourceFilenames",
								"NO_FAILED_FILENAMES");
			}

			// Adds this run's downloaded files to the application-wide transfer total.
			Statistics.addValue("TOTAL_FILES_TRANSFERRED",
					fgdt.filesXfered);

			// Failures override success: for example, 3 files transferred with no failures give
			// -100, while 3 transferred plus 1 failed local backup give 1; staging failures do not
			// affect the code.
			this.exitCode = 0;

			if (fgdt.filesXfered > 0)
				this.exitCode = -100;
			if (fgdt.failXfers > 0 || fgdt.tempFailRename > 0
					|| fgdt.sourceFailDeleted > 0 || fgdt.remFailBackup > 0
					|| fgdt.locFailBackup > 0)
				this.exitCode = 1;

			return this.exitCode;
		} catch (java.lang.Exception ex) {
			Log.debug(ex);
			logResponseData(ex.getLocalizedMessage());
			this.exitCode = 1;
			return this.exitCode;
		} finally {

			if (debug) {
				System.setOut(orgStream);
			}

			try {
				if (sftp != null) {
					sftp.disconnect();
				}
			} catch (java.lang.Exception ex) {
				Log.debug(ex);
			}

		}
	}

	/**
	 * Uploads from localDir into remoteDir, optionally into a new remote subdirectory, by running
	 * the upload walker with the chmod value. Counters are published as for downloads. If the
	 * local listing fails, the method returns 1 before its try block, so sFtpTask's finally block
	 * does the disconnect.
	 */
	int ftpPutFiles() {

		File f = new File(localDir);

		// listFiles returns null when localDir is not a directory or cannot be read.
		File[] fileList = f.listFiles();
		if (fileList == null) {
			logResponseData(Messages.getString("FtpTask.failObtLocDirMsg"));
			exitCode = 1;
			return exitCode;
		}
		if (Log.isDirListingDebug()) {
			logResponseData(UtilityMethods.outputLocalDirList(fileList,
					localDir));
		}

		// Make a new directory under the remote directory if specified
		if (!(this.subdirectory
				.equals("AppendFilenameCode.APPEND_NONE"))
				&& !(this.subdirectory.equalsIgnoreCase(""))
				&& !(this.subdirectory.equalsIgnoreCase("none"))
				&& !(this.subdirectory.equalsIgnoreCase("no"))) {
			// Runs outside the try block because makeRemoteSubdirectory catches its own errors; if
			// the folder cannot be made, uploads go to remoteDir itself.
			makeRemoteSubdirectory();
		}

		try {
			SFtpPutDirTree_jscape fpdt = new SFtpPutDirTree_jscape(
					fileTransfer, localDir, remoteDir, fileFilter,
					appendToFilename,
					subDirs, backupLocal, locBackDir, backupRemote, remBackDir,
					useStaging, stagingDir, tempFile, tempExt, dateBased,
					comparisonType, dateValue, periodType,
					logTransfer, delSource, transferNew,
					offset, transferNewLog, maintainTimestamp, true, taskLogFile);

			fpdt.setTaskStopper(this.taskStopper);
			fpdt.setTransferMode(sftpType);
			fpdt.setFolderFilter(folderFilter);
			fpdt.setRenameFileFilter(this.renameFileFilter);
			// The chmod value is set only for uploads; 0 is what a blank or unreadable parameter
			// becomes.
			fpdt.setChmod(this.chmod);

			// Start walking localDir and add files for sending...
			fpdt.startFileWalker();

			logResponseData(Messages.getString("FtpTask.ftpSessSumm"));
			logResponseData(Messages.getString("FtpTask.totFilesMsg") + " = " + Integer.toString(fpdt.totalFiles));
			logResponseData(Messages.getString("FtpTask.totLocBackMsg") + " = " + Integer.toString(fpdt.locBackup));
			logResponseData(Messages.getString("FtpTask.totLocFailBackMsg") + " = " + Integer.toString(fpdt.locFailBackup));
			logResponseData(Messages.getString("FtpTask.totRemBackMsg") + " = " + Integer.toString(fpdt.remBackup));
			logResponseData(Messages.getString("FtpTask.totRemFailBackMsg") + " = " + Integer.toString(fpdt.remFailBackup));
			logResponseData(Messages.getString("FtpTask.totStagingMsg") + " = " + Integer.toString(fpdt.staged));
			logResponseData(Messages.getString("FtpTask.totFailStagingMsg") + " = " + Integer.toString(fpdt.stagedFail));
			logResponseData(Messages.getString("FtpTask.totSouDelMsg") + " = " + Integer.toString(fpdt.sourceDeleted));
			logResponseData(Messages.getString("FtpTask.totSouFailDelMsg") + " = " + Integer.toString(fpdt.sourceFailDeleted));
			logResponseData(Messages.getString("FtpTask.totFailRenMsg") + " = " + Integer.toString(fpdt.tempFailRename));
			logResponseData(Messages.getString("CopyTask.numFilesPassFolderFilterMsg") + " = " + Integer.toString(fpdt.passFolderFilter));
			logResponseData(Messages.getString("FtpTask.c1CritMsg") + " = " + Integer.toString(fpdt.passName));
			logResponseData(Messages.getString("FtpTask.c2CritMsg") + " = " + Integer.toString(fpdt.passDate));
			logResponseData(Messages.getString("FtpTask.c3CritMsg") + " = " + Integer.toString(fpdt.passNew));
			logResponseData(Messages.getString("FtpTask.totFailTransMsg") + " = " + Integer.toString(fpdt.failXfers));
			logResponseData(Messages.getString("FtpTask.totFileUpMsg") + " = " + Integer.toString(fpdt.filesXfered));

			VariableUtilities.setDynamicVariable(taskTitle + "::TotalFiles",
					Integer.toString(fpdt.totalFiles));
			VariableUtilities.setDynamicVariable(taskTitle + "::LocBackup",
					Integer.toString(fpdt.locBackup));
			VariableUtilities.setDynamicVariable(taskTitle + "::FailLocBackup", Integer.toString(fpdt.locFailBackup));
			VariableUtilities.setDynamicVariable(taskTitle + "::RemBackup",
					Integer.toString(fpdt.remBackup));
			VariableUtilities.setDynamicVariable(taskTitle + "::FailRemBackup", Integer.toString(fpdt.remFailBackup));
			VariableUtilities.setDynamicVariable(taskTitle + "::FilesDeleted",
					Integer.toString(fpdt.sourceDeleted));
			VariableUtilities.setDynamicVariable(taskTitle + "::DeleteFailed",
					Integer.toString(fpdt.sourceFailDeleted));
			VariableUtilities.setDynamicVariable(taskTitle + "::FailRename",
					Integer.toString(fpdt.tempFailRename));
			VariableUtilities.setDynamicVariable(taskTitle + "::PassFilename", Integer
					.toString(fpdt.passName));
			VariableUtilities.setDynamicVariable(taskTitle + "::PassDate", Integer
					.toString(fpdt.passDate));
			VariableUtilities.setDynamicVariable(taskTitle + "::PassNew", Integer
					.toString(fpdt.passNew));
			VariableUtilities.setDynamicVariable(taskTitle + "::FailedXfers",
					Integer.toString(fpdt.failXfers));
			VariableUtilities.setDynamicVariable(taskTitle + "::FilesXfered",
					Integer.toString(fpdt.filesXfered));

			if (fpdt.failedFilenames.length() > 0) {
				VariableUtilities.setDynamicVariable(taskTitle + "::FailedFilenames", fpdt.failedFilenames.toString());
			} else {
				VariableUtilities.setDynamicVariable(taskTitle + "::FailedFilenames", "NO_FAILED_FILENAMES");
			}
			if (fpdt.failedLocalBackupFilenames.length() > 0) {
				VariableUtilities
						.setDynamicVariable(
								taskTitle + "::FailedLocalBackupFilenames",
								fpdt.failedLocalBackupFilenames.toString());
			} else {
				VariableUtilities
						.setDynamicVariable(
								taskTitle + "::FailedLocalBackupFilenames",
								"NO_FAILED_FILENAMES");
			}
			if (fpdt.failedRemoteBackupFilenames.length() > 0) {
				VariableUtilities
						.setDynamicVariable(
								taskTitle + "::FailedRemoteBackupFilenames",
								fpdt.failedRemoteBackupFilenames.toString());
			} else {
				VariableUtilities
						.setDynamicVariable(
								taskTitle + "::FailedRemoteBackupFilenames",
								"NO_FAILED_FILENAMES");
			}
			if (fpdt.failedStagingFilenames.length() > 0) {
				VariableUtilities.setDynamicVariable(taskTitle + "::FailedStagingFilenames", fpdt.failedStagingFilenames.toString());
			} else {
				VariableUtilities.setDynamicVariable(taskTitle + "::FailedStagingFilenames", "NO_FAILED_FILENAMES");
			}
			if (fpdt.failedDeleteSourceFilenames.length() > 0) {
				VariableUtilities
						.setDynamicVariable(
								taskTitle + "::FailedDeleteSourceFilenames",
								fpdt.failedDeleteSourceFilenames.toString());
			} else {
				VariableUtilities
						.setDynamicVariable(
								taskTitle + "::FailedDeleteSourceFilenames",
								"NO_FAILED_FILENAMES");
			}

			Statistics.addValue("TOTAL_FILES_TRANSFERRED",
					fpdt.filesXfered);

			// Uses the same rule as for downloads: -100 for any upload with no counted failure, 1
			// as soon as any transfer, rename, source delete or backup failed.
			this.exitCode = 0;

			if (fpdt.filesXfered > 0)
				this.exitCode = -100;
			if (fpdt.failXfers > 0 || fpdt.tempFailRename > 0
					|| fpdt.sourceFailDeleted > 0 || fpdt.remFailBackup > 0
					|| fpdt.locFailBackup > 0)
				this.exitCode = 1;

			return this.exitCode;

		} catch (java.lang.Exception ex) {
			Log.debug(ex);
			logResponseData(ex.getLocalizedMessage());
			this.exitCode = 1;
			return this.exitCode;
		} finally {

			if (debug) {
				System.setOut(orgStream);
			}

			try {
				if (sftp != null) {
					sftp.disconnect();
				}
			} catch (java.lang.Exception ex) {
				Log.debug(ex);
			}
		}
	}

	/**
	 * Builds the subdirectory name by passing the subdirectory code with an empty base name to
	 * AppendFilenameCode, then creates it under localDir. localDir changes only if the folder
	 * exists afterwards, so a creation failure quietly keeps the original target.
	 */
	void makeLocalSubdirectory() {
		try {

			String subdirname = AppendFilenameCode.appendToFilename("",
					subdirectory);
			String tempDir = localDir + File.separator + subdirname;
			File f = new File(tempDir);
			f.mkdirs();
			if (f.isDirectory()) {
				localDir = tempDir;
			}

		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
		}
	}

	/**
	 * Remote counterpart of makeLocalSubdirectory: it creates the folder under remoteDir with "/"
	 * as separator, and switches remoteDir only when the server confirms the folder exists.
	 */
	void makeRemoteSubdirectory() {
		try {

			String subdirname = AppendFilenameCode.appendToFilename("",
					subdirectory);
			String tempDir = remoteDir + "/" + subdirname;
			try {
				// Errors are ignored here, so a folder that already exists still counts as success
				// through the isDirectory check that follows.
				sftp.makeDirRecursive(tempDir);
			} catch (Exception e) {
			}
			if (sftp.isDirectory(tempDir)) {
				remoteDir = tempDir;
			}

		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
		}
	}

	/**
	 * The field changes as the run progresses, so callers on another thread should read it only
	 * after this thread has finished, for example after join.
	 */
	public int getExitCode() {
		return this.exitCode;
	}

}
