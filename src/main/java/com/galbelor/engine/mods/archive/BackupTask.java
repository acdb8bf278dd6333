/*
 * Builds one zip archive from a list of files and folders, then can upload it by FTP and send it
 * as an email attachment. The settings array given to the constructor is read by position in
 * loadTaskData into fields. zipFiles then drives the rest: it checks the folder, names the
 * archive, keeps a copy of any earlier archive, writes each listed source through ZipDirTree, and
 * then calls ftpFile and emailFile. Each step logs through logResponseData to the console and to a
 * log file named after the task title, and the result is left in exitCode for whoever ran the
 * thread.
 */
package com.galbelor.engine.mods.archive;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.email.EmailCode;
import com.galbelor.engine.mods.email.EmailTask;
import com.galbelor.engine.mods.ftp.commons.FtpConnect;
import com.galbelor.engine.mods.ftp.commons.FtpUtilities;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.utils.AppendFilenameCode;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.PasswordEncDec;
import com.galbelor.engine.utils.UtilityMethods;
import com.galbelor.gui.mods.email.EmailProfiles;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.zip.ZipOutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * Runs one backup task on its own thread. It zips the listed paths into one archive, then can send
 * that archive by FTP and by email. Result codes: 0 finished, 1 exception while zipping or the old
 * archive could not be copied, 2 zip directory not a directory, 100 task data could not be loaded.
 */
public class BackupTask extends Thread {
	
	/**
	 * Possible values of par[5]. Only RENAME_OLD_ARCHIVE is tested, in renameOldArchive, so
	 * OVERWRITE_OLD_ARCHIVE or any other value lets the new archive simply replace the old one.
	 */
	public static final String OVERWRITE_OLD_ARCHIVE = "BackupTask.overwriteOldArchive";
	public static final String RENAME_OLD_ARCHIVE = "BackupTask.renameOldArchive";	
	
	String header;
	String taskTitle;
	String taskType;
	String zipDirText;
	String zipFileText;
	/**
	 * Set in zipFiles from zipDirText and the final zipFileText; renameOldArchive, ftpFile and
	 * emailFile all read it, so they must run only after it is set.
	 */
	String zipFilePath;
	String renameArchiveText;
	String ftpDirText;
	String emailSubjectText;
	String emailRecipientsText;
	String appendBox;
	String pathTypeBox;
	String oldArchiveBox;
	String ftpProfileBox;
	String emailProfileBox;
	String emailMessageArea;
	String ftpCheck;
	String emailCheck;
	String fileListData;
	File taskLogFile;
	/**
	 * Settings by position: 0 title, 1 archive name, 2 append code, 3 path type, 4 zip folder, 5
	 * old-archive option, 6 name for the kept copy, 7 file list, 8 to 10 FTP flag, profile and
	 * folder, 11 to 15 email flag, profile, recipients, subject and message.
	 */
	String par[];
	
	/**
	 * Read by the starter once the thread ends. FTP and email failures never change it.
	 */
	public int exitCode = 0;

	public void run() {	
		// The return value is dropped here; the same value is kept in exitCode.
		backupTask(par);
	}
	
	public BackupTask(String[] par) {
		this.par = par;
	}
	
	int backupTask(String[] par) {
		exitCode = 0;
		String taskType = "TaskTypes.BACKUP"; 
		taskTitle = par[0];
		// The local task type is a fixed message key; header prefixes every line written by
		// logResponseData.
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";		
		// Must be set before loadTaskData, which passes it to EmailTask.parseMessageFile for a $$$
		// message.
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

		//load data
		if ((exitCode = loadTaskData(par)) == 100) { return exitCode; }

		//action task
		exitCode = zipFiles();
		return exitCode;
	}
	
	// load data
	int loadTaskData(String[] par) {
		try {
			// Free-text settings go through parseVariables; flags, option values and profile names
			// are used as given.
			zipFileText = GetVariables.parseVariables(par[1]);
			// An empty name falls back to the title, e.g. title Nightly gives Nightly.zip.
			if (zipFileText.equals("")) {
				zipFileText = taskTitle + ".zip";
			}
			appendBox = GetVariables.parseVariables(par[2]);
			pathTypeBox = par[3];
			zipDirText = GetVariables.parseVariables(par[4]);
			oldArchiveBox = par[5];
			renameArchiveText = GetVariables.parseVariables(par[6]);
			fileListData = par[7];					
			ftpCheck = par[8];
			ftpProfileBox = par[9];
			ftpDirText = GetVariables.parseVariables(par[10]);		
			emailCheck = par[11];			
			emailProfileBox = par[12];
			emailRecipientsText = GetVariables.parseVariables(par[13]);			
			emailSubjectText = GetVariables.parseVariables(par[14]);							
			emailMessageArea = GetVariables.parseVariables(par[15]);	
			// The stored message marks line breaks with *EOL*, which become the platform line
			// separator here.
			emailMessageArea = UtilityMethods.replaceString(emailMessageArea, "*EOL*" , Paths.line);
			// A message starting with $$$ is replaced by whatever EmailTask.parseMessageFile
			// returns for it.
			if (emailMessageArea.startsWith("$$$")) {
				emailMessageArea = EmailTask.parseMessageFile(emailMessageArea, taskLogFile);
			}	
		} catch (Exception e) {
			// Any exception, such as a settings array shorter than 16 entries, gives 100 and
			// zipping is skipped.
			Log.debug(e);
			return 100;
		}
		return 0;
	}
	
	// log output to console and task log
	void logResponseData(String message) {
		message = header + message;
		Log.log(Log.out, message);
		Log.log(taskLogFile, message);
	}
	
	//  zip files
	int zipFiles() {
		ZipOutputStream zos = null;
		try {
			File f = new File(zipDirText);
			// The zip folder is not created here; when it is missing nothing is written.
			if (! f.isDirectory() ) {
				logResponseData(Messages.getString("BackupTask.invDirZipMsg"));
				return 2;
			}
			
			//initialize
			zipFileText = AppendFilenameCode.appendToFilename(zipFileText, appendBox);
			zipFilePath = zipDirText + File.separator + zipFileText;
			// This must run after zipFilePath is set and before the output stream opens, because
			// opening it truncates any archive already at that path, so a failed copy stops here.
			if (renameOldArchive() != 0) {
				// Stopping before the stream opens leaves any earlier archive untouched when its
				// copy failed.
				return 1;
			}
			
			// create the zip file
			zos = new ZipOutputStream(new FileOutputStream(zipFilePath));
			
			//get source paths
			ArrayList al = UtilityMethods.getTokens(fileListData, "|@|");
			// Rows are split on |@| and fields on |#|. The loop stops one short of the token
			// count, so the last token is never read; empty rows are skipped.
			int totalEntries = al.size() -1;
			for ( int i=0; i < totalEntries; i++ ) {
				String row = al.get(i).toString();
				if (!row.equals("")) {
					ArrayList al1 = UtilityMethods.getTokens(row, "|#|");
					// Field 0 is the path; for a folder, field 2 is the include-subfolders flag
					// and field 3 the file filter.
					String path = al1.get(0).toString();
					boolean includeDirs = false;
					String fileFilter = "";
					//check if file or directory
					File file = new File(path);
					if (!file.exists()) {
						// A missing path is logged and skipped; the archive is still built from
						// the rest.
						logResponseData(Messages.getString("BackupTask.invPathMsg") + path);
					} else {
						if (file.isDirectory()) {
							if (al1.get(2).toString().equals("true")) {
								includeDirs = true;
							}						
							else {
								includeDirs = false;					 
							}		
							fileFilter = al1.get(3).toString();
						} else {
							// A single file is zipped as its parent folder with a filter of # plus
							// its name, e.g. /data/a.txt becomes folder /data with filter #a.txt.
							path = file.getParentFile().getPath();
							includeDirs = false;	
							fileFilter = "#" + file.getName();
						}

						// add files to zip
						new ZipDirTree(zos, path, pathTypeBox, 
									fileFilter, includeDirs, false, "", "", "", taskLogFile);
					}
				}
			}	
			// Closed before the size is read, so the logged length and the file that is sent are
			// the finished archive.
			zos.close();
			File fa = new File(zipFilePath);
			logResponseData(Messages.getString("BackupTask.bacCreaMsg") + zipFileText + 
							Messages.getString("FtpUtilities.fileSizeMsg") + " = " + fa.length());

			// ftp file
			if (ftpCheck.equals("true")) {
				ftpFile();
			}
			// email file
			if (emailCheck.equals("true")) {
				emailFile();
			}
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
			// The stream is closed on failure, but the partly written file stays on disk.
			try {
				if (zos != null) {
					zos.close();
				}
			} catch (Exception e2) {
				Log.debug(e2);
			}
			return 1;
		}			
		// Still 0 here, as set by loadTaskData.
		return exitCode;
	}			
		
	// check for old archive and rename
	int renameOldArchive() {
		try {
			// With no archive yet there is nothing to keep.
			if (oldArchiveBox.equals(RENAME_OLD_ARCHIVE) && new File(zipFilePath).exists()) {
				// The kept copy goes into the same zip folder under the name from par[6]; it is a
				// copy, and the archive at zipFilePath is overwritten right after.
				String targetFile = zipDirText + File.separator + renameArchiveText;
				if (CopyFile.copyFile(zipFilePath, targetFile)) {
					logResponseData(Messages.getString("CopyDirTree.copToMsg") + targetFile);					
				} else {
					logResponseData(Messages.getString("CopyDirTree.copFailMsg") + targetFile);
					// zipFiles turns any non-zero result here into exit code 1.
					return 100;
				}				
			}
		} catch (Exception e) {
			Log.debug(e);
			return 100;
		}	
		return 0;
	}	
	
	// ftp file
	int ftpFile() {
		FTPClient ftp = null;
		try {
			logResponseData(Messages.getString("BackupTask.traViaFtpMsg") + ftpProfileBox);
			FtpConnect c = new FtpConnect();
			ftp = c.connect(ftpProfileBox);
			// On failure connect returns null; its message and code become this method's result.
			if ( ftp == null) {
				logResponseData(c.getMessage());
				return c.getCode();
			}
			// Binary mode keeps the archive bytes from being altered by ASCII line-ending
			// translation.
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			// Always joined with a slash, e.g. folder /backups and Nightly.zip give
			// /backups/Nightly.zip.
			String remotePath = ftpDirText + "/" + zipFileText;
			new FtpUtilities().putFile(ftp, zipFilePath, remotePath, false, 0L, taskLogFile);			
			ftp.logout();
			ftp.disconnect();			
		} catch (Exception e) {
			Log.debug(e);
			try {
				// Disconnects only if still connected; an error while doing so is only logged.
				if (ftp != null && ftp.isConnected()) {
					ftp.disconnect();
				}
			} catch (Exception e2) {
				Log.debug(e2);
			}
			return 100;
		}
		return 0;
	}
	
	// email file
	int emailFile() {
		try {
			logResponseData(Messages.getString("BackupTask.traViaEmaMsg") + emailProfileBox);
			String profile = emailProfileBox;
			//get connect parameters
			String host = EmailProfiles.getProfileParameter(profile, "_host");
			String popHost = EmailProfiles.getProfileParameter(profile, "_popHostName");
			String port = EmailProfiles.getProfileParameter(profile, "_port");
			String authenticateType = EmailProfiles.getProfileParameter(profile, "_authenticateType");				
			String username = EmailProfiles.getProfileParameter(profile, "_username");
			String password = EmailProfiles.getProfileParameter(profile, "_password");
			// A password stored with a leading *** is decoded before use; any other is used as
			// written.
			if (password.startsWith("***")) {
				password = PasswordEncDec.decodePassword(password);
			}
			String senderEmail = EmailProfiles.getProfileParameter(profile, "_senderEmail");
			String senderName = EmailProfiles.getProfileParameter(profile, "_senderName");
			//get rest of parameters
			StringTokenizer st = new StringTokenizer(emailRecipientsText, ",");
			ArrayList recipient = new ArrayList();
			ArrayList recipientType = new ArrayList();
			while( st.hasMoreTokens() ) {
				recipient.add(st.nextToken());
			}
			String subject = emailSubjectText;
			String message = emailMessageArea;
			String append = AppendFilenameCode.APPEND_NONE;
			ArrayList attachments = new ArrayList();
			attachments.add(zipFilePath);
			String headers = "";			
			//email file
			int returnValue = EmailCode.emailCode(recipient, recipientType, subject, message, attachments, append, headers, 
									host, port, authenticateType, popHost, senderName, senderEmail, username, password,
									null);
			// A non-zero result from emailCode is only left unlogged; this method returns 100 only
			// on an exception.
			if (returnValue == 0) {
				logResponseData(Messages.getString("BackupTask.arcEmaMsg"));
			}
		} catch (Exception e) {
			Log.debug(e);
			return 100;
		}
		return 0;
	}
}
