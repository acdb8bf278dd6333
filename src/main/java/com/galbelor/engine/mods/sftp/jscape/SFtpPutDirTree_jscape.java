/*
 * Uploads each regular file found under a local directory to an SFTP server through a jscape
 * FileTransfer session, and mirrors the subdirectory layout when subDirs is set. startFileWalker
 * runs a FileWalker that passes each walked File to update. For each file, update checks for a
 * stop request and a live connection, then applies the folder and name filters and the optional
 * date and newness checks. It then uploads the file, optionally under a temporary name, and
 * follows with timestamp reset, local and remote backups, staging and source deletion. Counters
 * and failure lists build up across calls, and the setters must be called before the walk starts.
 */
package com.galbelor.engine.mods.sftp.jscape;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskStopper;
import com.galbelor.engine.mods.archive.CopyFile;
import com.galbelor.engine.mods.ftp.jscape.FtpLogger_jscape;
import com.galbelor.engine.mods.ftp.jscape.FtpTask_jscape;
import com.galbelor.engine.utils.AppendFilenameCode;
import com.galbelor.engine.utils.FileWalker;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.RenameCode;
import com.galbelor.engine.utils.UtilityMethods;
import com.jscape.filetransfer.FileTransfer;
import com.jscape.filetransfer.FileTransferException;
import com.jscape.inet.sftp.Sftp;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * Uploads a local directory tree to a remote server.
 */
public class SFtpPutDirTree_jscape implements Observer {
	
	/**
	 * Root of the walk; its length is also used to cut each file's parent path down to the
	 * relative part mirrored under remoteDir.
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
	
	String line = Paths.line;
	
	int exitCode;
	int totalFiles;
	
	/**
	 * Pass counters: files past the name filter, the date check and the newness checks; update
	 * only ever increments them.
	 */
	int passName;
	int passFolderFilter = 0;
	int passDate;
	int passNew;
	int filesXfered;
	int failXfers;
	int offset;
	int chmod = 0;
	int locBackup;
	int locFailBackup;
	int remBackup;
	int remFailBackup;
	int staged;
	int stagedFail;
	int	sourceDeleted;
	int  sourceFailDeleted;
	int  tempFailRename;
	
	/**
	 * Failure lists hold "#name" entries joined by "^", so two failures give "#a.txt^#b.txt".
	 */
	StringBuffer failedFilenames = new StringBuffer();
	StringBuffer failedLocalBackupFilenames = new StringBuffer();
	StringBuffer failedRemoteBackupFilenames = new StringBuffer();
	StringBuffer failedDeleteSourceFilenames = new StringBuffer();
	StringBuffer failedStagingFilenames = new StringBuffer();
	
    private TaskStopper taskStopper;
    private FileWalker fw;
    
		
	/**
	 * Takes every option explicitly; folder and rename filters start empty, and transferMode,
	 * taskStopper and chmod keep their defaults until their setters run.
	 */
	SFtpPutDirTree_jscape(FileTransfer fileTransfer, 
						String localDir,
						String remoteDir,
						String fileFilter,
						String appendToFilename,
						boolean subDirs,
						boolean backupLocal,
						String locBackDir,
						boolean backupRemote,
						String remBackDir,
						boolean useStaging,
						String stagingDir,	
						boolean tempFile,
						String tempExt,
						boolean dateBased,
						String comparisonType,
						String dateValue,
						String periodType,
						boolean logTransfer,
						boolean delSource,
						boolean transferNew,
						int offset,
						boolean transferNewLog,
						String maintainTimestamp,
						boolean taskLog,
						File taskLogFile){

		this.fileTransfer = fileTransfer;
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
		
		
		exitCode=0;
		folderFilter="";
		renameFileFilter="";
		passNew=0;
		passName=0;
		passDate=0;
		filesXfered=0;
		totalFiles=0;
		
		
	}
	
	/**
	 * Uploads the whole tree with subdirectories and logs transfers; transferNew is on with no
	 * offset, and backups, staging, temp names, date checks and source deletion are all off.
	 */
	public SFtpPutDirTree_jscape(FileTransfer fileTransfer,
                              		String localDir,
                              		String remoteDir){
	 	this.fileTransfer = fileTransfer;
	 	this.localDir = localDir;
	 	this.remoteDir = remoteDir;
	    fileFilter = "";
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
		dateBased = false;
		comparisonType = "";
		dateValue = "";
		periodType = "";
		logTransfer = true;
		delSource = false;
		transferNew = true;
		offset = 0;
		transferNewLog = false;
		// update compares this string with "true", so "false" turns the timestamp reset off.
		maintainTimestamp = "false";
		taskLog = false;
		taskLogFile = null;				
		exitCode=0;
		folderFilter="";
		renameFileFilter="";
		passNew=0;
		passName=0;
		passDate=0;
		filesXfered=0;
		totalFiles=0;                       		
		
	}
   
    /**
     * Builds a fresh FileWalker and registers this object so update receives each walked File;
     * subDirs decides whether the walk descends. Exceptions are only logged, so the caller never
     * sees a failure from this call.
     */
    public void startFileWalker(){
    	try{
	    	 fw = new FileWalker();
	    	 fw.addObserver(this);
	         fw.walk(new File(localDir), new File(localDir),subDirs);
		}catch(Exception e){
			Log.debug(e);
			String error = e.getLocalizedMessage();
			Log.log(Log.out, error);
		}

    }
    
	/**
	 * Handles one walked entry: each early return skips only this file, while stopWalking ends the
	 * whole walk. Any unexpected exception is logged and does not stop the walk.
	 */
	public void update(Observable o, Object arg) {
		try{
			
			// The stop request is checked before any remote work, so a stopped task starts no
			// further upload.
			if (taskStopper != null && taskStopper.checkPoint() == TaskStopper.SHOULD_STOP) {
	            fw.stopWalking();
	            taskStopper.setTaskStopped(true);	   
	            return;
	        }
			try{	        
				// A null or disconnected session ends the walk; an exception from isConnected is
				// treated the same way.
				if( fileTransfer == null || ! fileTransfer.isConnected()){
			 		fw.stopWalking();
			 		outputData("Connection closed. Stopping task");
			 		return;
				}
	        }catch(Exception e){
		             outputData("Connection closed. Stopping task");
		             fw.stopWalking();
		             return;
		    }
							
			File f = (File) arg;
			
			// Non-files are ignored; totalFiles counts regular files before any filter.
			if( !f.isFile())
				return;
			else
				totalFiles++;
				
			File parent = f.getParentFile();			
			// The folder filter tests the full parent path, not just the folder name; a file with
			// no parent skips this test.
			if (parent != null && ! FilenameFilter.accept(parent.getPath(), folderFilter)) 
				return;
			else
				passFolderFilter ++;
			
			if (! FilenameFilter.accept(f.getName(), fileFilter))
				return;
			else
				passName ++;
			
			//file has passed all filters!!!
						
			String localPath = f.getPath();
			String localFilename = f.getName();
			
			//assign name to same name, if no rename
			String remoteFilename = localFilename;
			
			// When a rename pattern is set, RenameCode maps the local name through fileFilter to
			// renameFileFilter; appendToFilename is applied afterwards in either case.
			if(renameFileFilter.length()>0){	
				//get new filename
				RenameCode rc = new RenameCode();
				remoteFilename = rc.getRenameFilename(localFilename,fileFilter,renameFileFilter);				
			}
			
			remoteFilename = AppendFilenameCode.appendToFilename(remoteFilename, appendToFilename);		
			String remotePath = remoteDir + "/" + remoteFilename;
			
			String targetDir = remoteDir;
			// Example: localDir "/data/in", parent "/data/in/a/b" gives relDir "/a/b" and
			// targetDir "/out/a/b" for remoteDir "/out"; if parent equals localDir, the lengths
			// match and targetDir stays remoteDir.
			if(subDirs){
				String parentDir = f.getParent();
				int len = localDir.length();
				int len1 = parentDir.length();
				
				String relDir="";
				if((len > -1) && (len < len1)){
					relDir = parentDir.substring(len);
				}	
						
							
				relDir = UtilityMethods.replaceString(relDir, File.separator, "/");
				targetDir = remoteDir + relDir;
				remotePath = targetDir + "/" + remoteFilename;
				
				//create remoteDir
				String tempDir = remoteDir;								
				try{	
					// Errors from makeDir are ignored, so a directory that already exists or
					// cannot be made does not stop the upload attempt.
					fileTransfer.makeDir(tempDir);
				}catch(Exception e){}
				
				// The trailing slash is dropped so that joining tokens does not give "//"; tokens
				// "a","b" then create "/out/a" and "/out/a/b" in order.
				if(tempDir.endsWith("/"))
					tempDir=tempDir.substring(0,(tempDir.length()-1));
				
				//local subDir list	
				ArrayList dirs = UtilityMethods.getTokens(relDir, "/");
				for(int i=0;i<dirs.size();i++){
					//create each remote subdirectory in turn
					if(!dirs.get(i).equals("")){	
						tempDir = tempDir + "/" + (String) dirs.get(i);
						tempDir=UtilityMethods.replaceString(tempDir, "//", "/");
						try{
							fileTransfer.makeDir(tempDir);
						}catch(Exception e){}
					}
				}	
					
			}
			// Collapses doubled slashes, e.g. remoteDir "/out/" makes "/out//x.txt", which becomes
			// "/out/x.txt".
			remotePath = UtilityMethods.replaceString(remotePath, "//", "/");
			
			//processed to remote path ready to be uploaded
			
			//logging setup
			Date modified = new Date();
			// This one modification time feeds the date filter, the newness checks, the log line
			// and the timestamp reset.
			modified.setTime( f.lastModified());
			DateFormat df = DateFormat.getDateTimeInstance();
			
			//if daysVerify enabled
			if(dateBased){
				// passDate is counted both when dateBased is off and when daysVerify accepts the
				// file.
				if(! SFtpUtilities_jscape.daysVerify(modified, dateValue, comparisonType, periodType)){	
					return;// skip this transfer		
				}
			}
			passDate++;
			
			//check if new remote file
			if(transferNew){
				
				// newRemFile compares the file's time with the remote file at remotePath, using
				// offset; a false result skips the file.
				if(! SFtpUtilities_jscape.newRemFile(fileTransfer, modified,  remotePath, offset, taskLogFile)){
					outputData(remotePath + Messages.getString("FtpGetDirTree.newFileExistMsg"));
					return; //skip this transfer
				}
			}

			// A second, log-based newness test runs only with a task log: sourceModified checks
			// this path and time against the log named after taskLogFile.
			if(taskLogFile != null && transferNewLog){
						
				//check for modified local file
				if(! new FtpLogger_jscape(taskLogFile.getName()).sourceModified(localPath, modified )){
					outputData(localPath + Messages.getString("FtpPutDirTree.locFileNotModMsg") + df.format(modified));					
					return; //skip this transfer
				}	
				outputData(localPath + Messages.getString("FtpPutDirTree.locFileModMsg") + df.format(modified));			
			}	
												
			passNew++;
			
			String origName="";
			// A failed temp rename, backup or staging below keeps the local source of this file only.
			boolean deleteSource = delSource;
			//if temp file, upload under a temporary name
			if(tempFile){
				//assign original Name
				origName = remoteFilename;
				// For example "x.txt" with tempExt ".tmp" uploads as "x.txt.tmp", while origName
				// keeps "x.txt" for the rename after the upload.
				remoteFilename = remoteFilename + tempExt;
			}
			
			//set transfer mode 
			if(FtpTask_jscape.AUTO_MODE.equals(transferMode)){
				fileTransfer.setAuto(true);		
			}
		
			//try to upload file
			try {
				// Both working directories are set for each file, because a remote backup of the
				// previous file leaves the remote directory at remBackDir.
				fileTransfer.setDir(targetDir);
				
				fileTransfer.setLocalDir(parent);
				
				fileTransfer.upload(localFilename, remoteFilename);
                // Permissions are applied only when chmod is positive, through the Sftp
                // implementation; a failure is reported but the upload still counts.
                if(chmod>0)
		        {                                     
		            try
		            {
		                Sftp sftp = (Sftp)fileTransfer.getImplementation();
		                sftp.setFilePermissions(remoteFilename, chmod);
		            }
		            catch(Exception err)
		            {
		              outputData("Failed to reset permission for: "+remoteFilename);
		            }
		        }
				
				//log upload
				outputData("File uploaded: " + parent.getAbsolutePath() + File.separator + localFilename + " , to: " + targetDir + "/" + remoteFilename);
				
			} catch (FileTransferException fte) {
				outputData(fte.getMessage());	
				outputData("Failed to upload: " + parent.getAbsolutePath() + File.separator + localFilename + " , to: " + targetDir + "/" + remoteFilename);
				failXfers ++;
				
				// A failed upload is counted and recorded, and the return skips backups, staging
				// and deletion for this file.
				if(failedFilenames.length() ==0){
					failedFilenames.append("#"+localFilename);
				}else{
					failedFilenames.append("^"+"#"+localFilename);
				}
				return;
			}	
			
			//if temp file, try to rename to remote filename
			if(tempFile){
			 	//delete original if exists
				try{	
					//delete dest file if exists
					fileTransfer.deleteFile(origName);				
				}catch(FileTransferException fte){}
				
				//rename uploaded file to orginal name
				try{
					// If the rename fails, the upload still counts in filesXfered, but the file
					// stays on the server under its temporary name and the source is kept.
					fileTransfer.renameFile(remoteFilename, origName);
					outputData(Messages.getString("FtpGetDirTree.renamedMsg") + remoteFilename + Messages.getString("FtpGetDirTree.toMsg") + origName);
					remoteFilename = origName;				
				}catch (FileTransferException fte) {
					//set delete source to false
					outputData(fte.getMessage());						
					outputData(Messages.getString("FtpGetDirTree.failRenErrMsg") + remoteFilename + Messages.getString("FtpGetDirTree.toMsg") + origName);
					deleteSource=false;
					tempFailRename++;
				}
				// remoteFilename goes back to origName either way, so the timestamp reset, backups
				// and staging all use the final name.
				remoteFilename = origName;		
			}
			
			//increment files transferred counter
			filesXfered++;
			
			//if logTransfer turned on log if completed successfully				
			if(taskLogFile != null && logTransfer){				
				// The record fields, split by "|*|", are the operation, local path, remote path,
				// modified time, transfer time and size in bytes.
				String line = "Put|*|" + localPath + "|*|" + remotePath + "|*|" + df.format(modified) + "|*|" + df.format(new Date()) + "|*|" + Long.toString(f.length());				
				new FtpLogger_jscape(taskLogFile.getName()).appendFtpLog(line);	
			}
						
			//if set to maintain modified date of file
			if(maintainTimestamp.equals("true")){	
				try {
					// remoteFilename is resolved against the current remote directory, which is
					// still targetDir at this point.
					fileTransfer.setFileTimestamp(remoteFilename, modified );
					outputData(Messages.getString("SFtpPutDirTree.resetTimestampMsg") + remotePath + Messages.getString("SFtpGetDirTree.timestampEqMsg") + df.format(modified));				
				}catch (FileTransferException fte) {
					outputData(Messages.getString("SFtpPutDirTree.failResetTimestampMsg") + remotePath + Messages.getString("SFtpGetDirTree.timestampEqMsg") + df.format(modified));				
					outputData("Reason: " + fte.getMessage());
				}				
			}
			
			//if backup local procedure
			if(backupLocal){
				//set up path with backup
				String backupPath = locBackDir + File.separator + remoteFilename ;	
				//itentifies if local backup success
				if(new CopyFile().copyFile(localPath,  backupPath, taskLogFile)){
					outputData(Messages.getString("FtpGetDirTree.locFileBackupMsg") + backupPath);
					locBackup++;
				}else{
					// The local copy is named after remoteFilename and written directly into
					// locBackDir; if the copy fails, the source is kept.
					outputData(Messages.getString("FtpGetDirTree.failBackLocFileMsg"));
					deleteSource=false;
					locFailBackup++;
					if(failedLocalBackupFilenames.length() ==0){
						failedLocalBackupFilenames.append("#"+localFilename);
					}else{
						failedLocalBackupFilenames.append("^"+"#"+localFilename);
					}					
				}
				
			}
						
			//if backup remote procedure
			if (backupRemote) {
				
				// Re-uploads the same local file into remBackDir, so any chmod below acts on that
				// copy rather than on the file in targetDir.
				try {	
					//setup local and dest dir
					fileTransfer.setLocalDir(parent);
					fileTransfer.setDir(remBackDir);
					//upload file
					fileTransfer.upload(localFilename, remoteFilename);
					remBackup++;							
					outputData("File remotely backed up : " + parent.getAbsolutePath() + File.separator + localFilename + " , to: " + remBackDir + "/" + remoteFilename);
                    if(chmod>0)
			        {                                     
			            try
			            {
			                Sftp sftp = (Sftp)fileTransfer.getImplementation();
			                sftp.setFilePermissions(remoteFilename, chmod);
			            }
			            catch(Exception err)
			            {
			              outputData("Failed to reset permission for: "+remoteFilename);
			            }
			        }
					
					
					
				} catch (FileTransferException fte) {
					outputData(fte.getMessage());
					outputData("Failed to remotely backup: " + parent.getAbsolutePath() + File.separator + localFilename + " , to: " + remBackDir + "/" + remoteFilename);
					Log.debug(fte);
					remFailBackup++;	
					//set deletesource flag to false
					deleteSource=false;
					if(failedRemoteBackupFilenames.length() ==0){
						failedRemoteBackupFilenames.append("#"+ localFilename);
					}else{
						failedRemoteBackupFilenames.append("^"+"#"+localFilename);
					}	
				}
			}
			
			
			//if use staging procedure
			if(useStaging ){
				
				//define staging filepath
				String stagingPath = stagingDir + "/" + remoteFilename;
				
				// Any old file at the staging path is deleted first so the rename has a free
				// target; a failure there, such as no file, is ignored.
				try{
					//delete dest file if exists
					fileTransfer.deleteFile(stagingPath);				
				}catch(FileTransferException fte){}
				
				// The move uses the full remotePath, so it does not depend on the current remote
				// directory, which the remote backup may have changed.
				try{				
					//rename to staging file 
					fileTransfer.renameFile(remotePath, stagingPath);				
					outputData(Messages.getString("FtpPutDirTree.stagingMsg") + stagingPath);
					staged++;				
				}catch (FileTransferException fte) {
					outputData(fte.getMessage());
					outputData(Messages.getString("FtpPutDirTree.stagingFailMsg") + stagingPath);
					//keep the source when staging failed
					deleteSource=false;
					stagedFail++;
					if(failedStagingFilenames.length() ==0){
						failedStagingFilenames.append("#"+ localFilename);
					}else{
						failedStagingFilenames.append("^"+"#"+localFilename);
					}
					Log.debug(fte);		
				}
			}
			
			//if delsource procedure
			if(deleteSource){					
				//delete local file from directory
				if(f.delete()){				
					outputData(Messages.getString("FtpPutDirTree.locFileDelMsg") + localPath);
					sourceDeleted++;
				}else{		
					outputData(Messages.getString("FtpTask.failDelMsg") + localPath);
					//Increment source delete failure counter
					sourceFailDeleted++;
					if(failedDeleteSourceFilenames.length() ==0){
						failedDeleteSourceFilenames.append("#"+localFilename);
					}else{
						failedDeleteSourceFilenames.append("^"+"#"+localFilename);
					}	
				}
				
			}
		}catch(Exception e){
			Log.debug(e);
			String error = e.getLocalizedMessage();
			Log.log(Log.out, error);
		}	  	
			

	}
	
	 /**
	  * Writes each message to the main log, and also to the task log when one is set; a logging
	  * error goes only to the debug log so it never interrupts a transfer.
	  */
	 public void outputData(String out){
	   try{
	    	Log.log(Log.out, out);	
	    	if(taskLogFile != null)
				Log.log(taskLogFile, out);
		}catch(Exception e){
			Log.debug(e);
		}
	}
	
	
	public final String getTransferMode() {
		return transferMode;
	}

	/**
	 * update consults this value only to detect AUTO_MODE.
	 */
	public final void setTransferMode(String transferMode) {
		this.transferMode = transferMode;
	}

	/**
	 * Matched in update against each file's full parent path; it must be set before the walk
	 * starts.
	 */
	public void setFolderFilter(String folderFilter){
	    this.folderFilter = folderFilter;

	}
	
	/**
	 * A non-empty value makes update rename each uploaded file through RenameCode.
	 */
	public void setRenameFileFilter(String renameFileFilter){
	    this.renameFileFilter = renameFileFilter;
	}
	
    /**
     * With a stopper set, update checks it before each entry and, on SHOULD_STOP, ends the walk
     * and marks the task stopped.
     */
    public void setTaskStopper(TaskStopper taskStopper) {
        this.taskStopper = taskStopper;
    }
    
    /**
     * Applied after each upload and remote backup when positive; zero, the default, leaves
     * permissions unchanged.
     */
    public void setChmod(int chmod){
        this.chmod=chmod;
    }

}
