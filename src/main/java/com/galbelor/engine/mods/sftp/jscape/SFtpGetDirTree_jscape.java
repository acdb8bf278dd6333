package com.galbelor.engine.mods.sftp.jscape;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskStopper;
import com.galbelor.engine.mods.archive.CopyFile;
import com.galbelor.engine.mods.ftp.jscape.FtpLogger_jscape;
import com.galbelor.engine.mods.ftp.jscape.FtpTask_jscape;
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



/**
 * @purpose    Recursively traverse the remote directory specified as parameter 1, 
 *             Foreach file that traverse modify the local directory tree to include  
 *             the remote file structure and get the file into the local dir tree. 
 */
public class SFtpGetDirTree_jscape implements Observer{
    
  String localDir; 
  String remoteDir;
  
  String locBackDir;
  String remBackDir;
  String stagingDir;
  String comparisonType;
  String periodType;
  String maintainTimestamp;
  String fileFilter;
  String folderFilter;
  String renameFileFilter;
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
  FileTransferRemoteFile[] cacheDirListing;
  //optimization added to avoid calling getRemoteDirList for every file
  String cacheDirName = "initialInvalidDirectoryName";
  
  String line = Paths.line;

  int exitCode;
  int totalFiles;
  /**
   * Each pass counter counts files that got through one more stage of update(), in the order the
   * stages run.
   */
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
   * Failed names are joined as "#a^#b": the first has no "^" prefix.
   */
  StringBuffer failedFilenames            = new StringBuffer();
  StringBuffer failedLocalBackupFilenames = new StringBuffer();
  StringBuffer failedRemoteBackupFilenames = new StringBuffer();
  StringBuffer failedDeleteSourceFilenames = new StringBuffer();
  StringBuffer failedStagingFilenames     = new StringBuffer();
  
  
	SFtpFileWalker_jscape fw;
	private TaskStopper taskStopper;

  /**
   * Create an instance of SFtpGetDirTree
   *
   * @param fileTransfer   The FileTransfer connection to use for transfers
   * @param lDir           The local dir to copy files to
   * @param rDir           The remote dir to copy files from
   * @param fFilter        A filter expression for matching filenames
   * @param appendFilename A string to append to each remote filename to form
   *                       the local filename.
   * @param subDirs        Optionally copy all subdirectories
   * @param locBackupDir   Optional local dir to backup copied files to
   * @param remBackupDir   Optional remote dir to backup copied files to
   * @param tempFile       Transfer remote file to temp file, rename on success
   * @param tempExt        Concatentate this extension to local filename to get temp filename
   * @param useStaging     Move downloaded files to the staging dir?
   * @param dateBased      Compare file date to current date?
   * @param comparisonType How to compare file dates
   * @param dateValue      Compare file dates against this value
   * @param periodType     Compare period: seconds, minutes, hours, days, weeks
   * @param logTransfer    Log transfers?
   * @param delSource      Delete source file after transfer?
   * @param transferNew    Only transfer new files or files modified since last transfer?
   * @param offset         Offset used in comparison of modification dates
   * @param transferNewLog Check transfer log before transferring?
   * @param maintainTimestamp Maintain the timestamp
   * @param taskLog Log task?
   * @param taskLogFile    Task log filepath
   */
  SFtpGetDirTree_jscape(
    FileTransfer fileTransfer,
    String lDir, 
    String rDir, 
    String fFilter, 
    String appendFilename,
    boolean subDirs,
    boolean backupLocal,
    String locBackupDir,
    boolean backupRemote,
    String remBackupDir,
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
    File taskLogFile
    ){

    this.fileTransfer = fileTransfer;

    this.localDir     = lDir;
    this.remoteDir    = rDir;
    this.fileFilter   = fFilter;
    this.appendToFilename = appendFilename;
    this.subDirs      = subDirs;
    this.backupLocal     = backupLocal;
    this.locBackDir   = locBackupDir;
    this.backupRemote     = backupRemote;
    this.remBackDir   = remBackupDir;
    this.useStaging    = useStaging;
    this.stagingDir    = stagingDir;
    this.tempFile     = tempFile;
    this.tempExt      = tempExt;
    this.dateBased    = dateBased;
    this.comparisonType   = comparisonType;
    this.dateValue    = dateValue;
    this.periodType   = periodType;
    this.logTransfer  = logTransfer;
    this.delSource    = delSource;
    this.transferNew  = transferNew;
    this.offset       = offset;
    this.transferNewLog = transferNewLog;
    this.maintainTimestamp = maintainTimestamp;
    this.taskLog      = taskLog;
    this.taskLogFile  = taskLogFile;
    
    //Initialize values
    exitCode      = 0;
    folderFilter      = "";
    renameFileFilter  = "";
    passNew = 0;
    passName = 0;
    passDate = 0;
    filesXfered = 0;
    totalFiles = 0;
  }
  
  
	/**
	 * Defaults: all subdirectories, only new files, no backups or staging. logTransfer is on, but
	 * with no task log file nothing is written to the transfer log.
	 */
	public SFtpGetDirTree_jscape(FileTransfer fileTransfer,
			String lDir, String rDir) {
				
			this.fileTransfer = fileTransfer;
		
			this.localDir     = lDir ;
			this.remoteDir    = rDir;
			this.fileFilter   = "";
			this.appendToFilename = "";
			this.subDirs      = true;
			this.backupLocal     = false;
			this.locBackDir   = "";
			this.backupRemote     = false;
			this.remBackDir   = "";
			this.useStaging    = false;
			this.stagingDir    = "";
			this.tempFile     = false;
			this.tempExt      = "";
			this.dateBased    = false;
			this.comparisonType   = "";
			this.dateValue    = "";
			this.periodType   = ""; 
			this.logTransfer  = true;
			this.delSource    = false; 
			this.transferNew  = true;
			this.offset       = 0;
			this.transferNewLog = false;
			this.maintainTimestamp = "false";
			this.taskLog      = false;
			this.taskLogFile  = null;
			
			//Initialize values
			exitCode      = 0;
			folderFilter      = "";
			renameFileFilter  = "";
	}
	
	/**
	 * Without it (null) the connection's current transfer mode is used.
	 */
	public final void setTransferMode(String transferMode) {
		this.transferMode = transferMode;
	}
	
	public final String getTransferMode() {
		return this.transferMode;
	}

  /**
   * Start the remote file walker
   */
  public void startFileWalker(){
  	// Runs synchronously: every download happens inside update() callbacks before this returns.
  	try{
      fw = new SFtpFileWalker_jscape();
      fw.addObserver(this);
      fw.walk(remoteDir, subDirs, fileTransfer);
    }
    catch(Exception e){
    	
    	Log.debug(e);
    	String error = e.getLocalizedMessage();
    	Log.log(Log.out, error );
    	Log.log(taskLogFile, error);
    	
    }
  }

  /**
   * Called back by the SFtpFileWalker
   * 
   * @param o SFtpFileWalker object
   * @param arg String object containing file name that was walked
   */
  public void update(Observable o, Object arg){
  	
    // Per file the steps are: filters, date and newness checks, download, temp rename, log,
    // timestamp, local backup, remote backup, staging, source delete. Any step that returns early
    // skips all later steps for that file.
    try{
    	
    	//check if a task stopper exists and checkpoint for this object
    	if(taskStopper!= null){
    		
    		// Checked once per file, so a stop request takes effect between files, never during a
    		// download.
    		int status = taskStopper.checkPoint();
    		if(status == TaskStopper.SHOULD_STOP){
    			
    			// The walker only checks its flag on entering a directory, so this call can come
    			// again for the current directory's remaining files.
    			fw.stopWalking();
    			
    			//set a flag in task stopper informing the caller about this change
    			taskStopper.setTaskStopped(true);
    			return;
    		}
    	}
    	
    	try{
    		
    		// check connection is open
    		if (fileTransfer ==  null || !fileTransfer.isConnected()){
    			// stop walking and return
    			
    			fw.stopWalking();
    			
    			outputData("Connection closed. Stopping task");
    			return;
    		}
    	}
    	catch(Exception e){
    		outputData("Connection closed. Stopping task");
    		
    		fw.stopWalking();
    		return;
    	}
    	
      // The argument is "dir/filename", and the last "/" parts the two, so "/in,x/a,b.txt" gives
      // dir "/in,x" and file "a,b.txt".
      String path = arg.toString();
      
      String dir = path.substring(0, path.lastIndexOf('/'));
      String remoteFilename = path.substring(path.lastIndexOf('/') + 1);
      
      String localFilename  = remoteFilename;
      
      String remotePath = dir + "/" + remoteFilename;
      // Joining root "/" with "x" gives "//x", which becomes "/x".
      remotePath = UtilityMethods.replaceString(remotePath,"//","/");
      
      //Obtain the corresponding FTPFile object
      FileTransferRemoteFile sftpFile = getFtpFile(dir, remoteFilename);
      
      if (sftpFile == null){
      	outputData("Failed to obtain file information object for: " + dir + "/" + remoteFilename);
      	return;
      }
      
      //Ignore directories to avoid getting empty directories
      if (sftpFile.isDirectory()){
      	return;
      }

      // Counts every regular file before any filter.
      totalFiles ++;

      //folder filter part
      //check folder name passess the filter 
      //the directory name test filter in filename matching
      if ( (dir != null) && (!FilenameFilter.accept(dir, this.folderFilter)) ) {
        return;
      }
      passFolderFilter ++;
      
      //file name part
      //check name passes the filter 
      if (!FilenameFilter.accept(remoteFilename, this.fileFilter)) {
        return;
      }
      passName ++;

      //Rename the local file according to rename expression
      if (this.renameFileFilter.length() > 0){
        RenameCode rc = new RenameCode();
        localFilename = rc.getRenameFilename(remoteFilename, this.fileFilter, 
          this.renameFileFilter);
      }
      
      //If subdir get is active then modify the local dir  
      String localPath = localDir;

      if (subDirs){
        int len = remoteDir.length();
        int len1 = remotePath.length();
        String relName = "";
        
        // Strips the remoteDir prefix. For example, remoteDir "/in" and remotePath "/in/a/b.txt"
        // give "/a/b.txt". relName stays empty if remotePath is not longer than remoteDir.
        if (len > -1 && len < len1){
        	relName = remotePath.substring(len);
        }
        
				//replace the "/" by OS independent char
				relName = UtilityMethods.replaceString(relName, "/", File.separator);
				
				localPath = localDir + File.separator + relName;
				localPath = UtilityMethods.replaceString(localPath,"//","/");
				
        
        // Checked before mkdirs, so a path leading out through ".." does not create directories
        // outside localDir.
        if (!isInsideLocalDir(localPath)){
          outputData("Skipping file outside local directory: " + remotePath);
          return;
        }
        
        File child = new File(localPath);
        File parent = child.getParentFile();
        parent.mkdirs();
        // The local name comes from the remote path here, so the subdirectory branch uses the
        // remote filename plus the appended string, unless the rename filter gave a new name.
        if (this.renameFileFilter.length() == 0){
          localFilename = child.getName();
        }
        localFilename = AppendFilenameCode.appendToFilename(localFilename, 
          this.appendToFilename);
        localPath = parent.getPath() + File.separator + localFilename;
      }
      else{
      	//Append the local filename
      	//construct the local path
        localFilename = AppendFilenameCode.appendToFilename(localFilename, 
        this.appendToFilename);
        localPath = localPath + File.separator + localFilename;
      }
      localPath = new File(localPath).getAbsolutePath();
      
      // Checked again on the final absolute path. This also covers the non-subdirectory branch and
      // names changed by the append step.
      if (!isInsideLocalDir(localPath)){
        outputData("Skipping file outside local directory: " + remotePath);
        return;
      }
      
      File localParent = new File(localPath).getParentFile();
      

      //remote file size etc parts
      long fileSize = sftpFile.getFilesize();
      
      Date modified 	  = new Date();
      modified = fileTransfer.getFileTimestamp(remotePath);
      
      DateFormat df = DateFormat.getDateTimeInstance();

      if (this.dateBased){
        if (!SFtpUtilities_jscape.daysVerify(modified, dateValue, comparisonType, 
                                       periodType) ) {
          return;
        }
      }
      passDate ++;

      // The remote time is compared with any existing local file, allowing the configured offset.
      if (transferNew){
      	//check the existence of local file
        if (!SFtpUtilities_jscape.newLocFile(modified, localPath, 
            this.offset, taskLogFile) ) {
            
            outputData(localPath + Messages.getString("FtpGetDirTree.newFileExistMsg"));
            
          return;
        }
      }
      
      //check if the src file modified timestamp updated(done when task is enabled for logging)
      if (taskLogFile != null && this.transferNewLog){
      	FtpLogger_jscape logger = new FtpLogger_jscape(taskLogFile.getName());

        if ( !logger.sourceModified(remotePath, modified ) ){
          outputData(remotePath + 
          		Messages.getString("FtpGetDirTree.remNotModMsg") + df.format(modified) );
          return;
        }
        outputData(remotePath + 
        		Messages.getString("FtpGetDirTree.remModMsg") + df.format(modified) );
      }
 
      passNew ++;
      
      String origName = "";
      
      // A failed temp rename, backup or staging below keeps the remote source of this file only.
      boolean deleteSource = this.delSource;
      
      // The file is downloaded under the name plus tempExt, for example "a.txt.part". The final
      // name appears only after the download finished.
      if (this.tempFile){
      	origName = localFilename;
        localFilename = localFilename + this.tempExt;
      }
      
      // Only auto mode is switched on here. Other modes leave the connection's current setting.
      if (FtpTask_jscape.AUTO_MODE.equals(transferMode))
      	fileTransfer.setAuto(true);
      //transfer files
      try{
      	// download takes names relative to the local and remote working directories set here.
      	// Later steps change the remote directory, so both are set again for each file.
      	fileTransfer.setLocalDir(localParent);
      	fileTransfer.setDir(dir);
        fileTransfer.download(localFilename , remoteFilename );
        outputData("File downloaded: " + dir + "/" + remoteFilename + 
              " , to: " + localParent.getAbsolutePath() + 
              File.separator + localFilename );
      }
      catch(FileTransferException fte){
      	
      	outputData(fte.getMessage());
        outputData("Failed to download: " + dir + "/" + remoteFilename + 
              " , to: " + localParent.getAbsolutePath() + 
              File.separator + localFilename );
        failXfers ++;
        //append to filename string
        if (failedFilenames.length() == 0){
          failedFilenames.append("#" + remoteFilename);
        }else{
          failedFilenames.append("^#" + remoteFilename);
        }
        return;
      }    

      if (this.tempFile){
        
        //Rename temp to local  
        File tmp = new File(localParent.getPath() + File.separator + 
          localFilename);
        File org = new File(localParent.getPath() + File.separator + 
          origName);
        
        //Delete the original file if it exists
        if (org.exists()){
          // Cleared first because File.renameTo may fail if the target exists on some platforms.
          org.delete();
        }
        
        if (tmp.renameTo(org)){
        	
        	outputData(Messages.getString("FtpGetDirTree.renamedMsg") + tmp.getPath() + 
          		Messages.getString("FtpGetDirTree.toMsg") + org.getPath() );
          localPath = localParent.getPath() + File.separator + origName;
        }  
        else{
        	outputData(Messages.getString("FtpGetDirTree.failRenErrMsg") + tmp.getPath() + 
          		Messages.getString("FtpGetDirTree.toMsg") + org.getPath());
          deleteSource = false;
          tempFailRename ++;
        }
        // Later steps use the final name, even if the rename failed.
        localFilename = origName;
      }
    
      filesXfered ++;
      
      if ( (taskLogFile != null) && logTransfer){
          
        //Log the transfer
        String lineSep = "|*|";
        // Record format: "Get|*|remote|*|local|*|modified|*|now|*|size".
        String line = 
          "Get" + lineSep + 
          remotePath + lineSep + 
          localPath + lineSep + 
          df.format(modified) + lineSep + 
          df.format(new java.util.Date()) + lineSep + 
          Long.toString(fileSize);
        
        FtpLogger_jscape logger = new FtpLogger_jscape(taskLogFile.getName());
        logger.appendFtpLog(line);
      }
 
      // Only the exact string "true" turns this on.
      if ( this.maintainTimestamp.equals("true") ){
        //Update the timestamp of the local file to match the timestamp of
        //the remote file
        File f = new File( localPath);
        if (f.setLastModified(modified.getTime())){
        	outputData(Messages.getString("SFtpGetDirTree.modTimestampMsg") + localPath + 
          		Messages.getString("SFtpGetDirTree.timestampEqMsg") + df.format(modified) );
        }
        else{
        	outputData(Messages.getString("SFtpGetDirTree.failModTimestampMsg") + localPath + 
          		Messages.getString("SFtpGetDirTree.timestampEqMsg") + df.format(modified) );
        }
      }
 
      if (this.backupLocal){

        // Backups go flat into locBackDir. The subdirectory structure is not kept, so equal names
        // from different folders overwrite each other.
        String backupPath = this.locBackDir + File.separator + localFilename;
        CopyFile copyFile = new CopyFile();
        if (copyFile.copyFile(localPath, backupPath, taskLogFile)){
          outputData(Messages.getString("FtpGetDirTree.locFileBackupMsg") + backupPath );
          locBackup ++;
        }
        else{
        	outputData(Messages.getString("FtpGetDirTree.failBackLocFileMsg"));
          deleteSource = false;
          locFailBackup ++;
          if (failedLocalBackupFilenames.length() == 0){
            failedLocalBackupFilenames.append("#" + localFilename);
          }else{
            failedLocalBackupFilenames.append("^#" + localFilename);
          }
        } 
      }
      
      if (this.backupRemote){
      	
      	try{
      		
      		fileTransfer.setLocalDir(localParent);
      		// Uploads the downloaded copy under the remote filename. This runs before staging,
      		// which moves the local file away.
      		fileTransfer.setDir(remBackDir);
      		fileTransfer.upload(localFilename, remoteFilename );
      		
      		remBackup ++;
      		outputData("File remotely backed up : " + 
          localParent.getAbsolutePath() + 
          File.separator + localFilename + 
          " , to: " + this.remBackDir + "/" + remoteFilename );
      	}
      	catch(FileTransferException fte){
      		
      		outputData(fte.getMessage());
      		outputData("Failed to remotely backup: " + 
          localParent.getAbsolutePath() + 
          File.separator + localFilename + 
          " , to: " + this.remBackDir + "/" + remoteFilename );
      		
      		Log.debug(fte);
      		remFailBackup ++;
          deleteSource = false;
          if (failedRemoteBackupFilenames.length() == 0){
            failedRemoteBackupFilenames.append("#" + localFilename);
          }else{
            failedRemoteBackupFilenames.append("^#" + localFilename);
          }
        } 
      }
 
      if (this.useStaging){

        String stagingPath = this.stagingDir + File.separator + localFilename;
        CopyFile copyFile = new CopyFile();
        
        // The local copy is deleted only after a successful copy, so localPath no longer exists
        // after staging.
        if (copyFile.copyFile(localPath, stagingPath, taskLogFile)){
          //Delete source after successfully staging
          new File(localPath).delete();
          outputData(Messages.getString("FtpGetDirTree.stagingMsg") + stagingPath );
          staged ++;
        }
        else{
        	outputData(Messages.getString("FtpGetDirTree.stagingFailMsg") + stagingPath );
          deleteSource = false;
          stagedFail ++;
          if (failedStagingFilenames.length() == 0){
            failedStagingFilenames.append("#" + localFilename);
          }else{
            failedStagingFilenames.append("^#" + localFilename);
          }
        } 
      }

      // Runs last, and only if no earlier temp rename, backup or staging failure of this file has
      // turned it off.
      if (deleteSource){
      	try{
      		
      		fileTransfer.setDir(dir);
      		fileTransfer.deleteFile(remoteFilename);
      		outputData(Messages.getString("FtpGetDirTree.remFileDelMsg") + remoteFilename );
          sourceDeleted ++;
      	}
      	catch(FileTransferException fte){
          outputData(Messages.getString("FtpTask.failDelMsg") + remotePath);
          sourceFailDeleted ++;
          if (failedDeleteSourceFilenames.length() == 0){
            failedDeleteSourceFilenames.append("#" + remoteFilename);
          }else{
            failedDeleteSourceFilenames.append("^#" + remoteFilename);
          }
        }
      }
    }
    catch(Exception e){
    	Log.debug(e);
    	String error = e.getLocalizedMessage();
    	Log.log(Log.out, error );
    	Log.log(taskLogFile, error);
    }
  }

  /**
   * Keeps the listing of the last directory asked for. Returns null if the file is not in it or
   * the listing fails.
   */
  FileTransferRemoteFile getFtpFile(String dir, String filename) {

    try{
    	//added the optimization to avoid the call to getRemoteDirList whenever a file is found 
    	FileTransferRemoteFile dirContent[] = null;
    	
      if (dir.equals(cacheDirName)){
      	
      	dirContent = cacheDirListing;
      	
      }
      else{
      	//retrieve new dir list
      	dirContent = SFtpUtilities_jscape.getRemoteDirList(fileTransfer, dir);
      	
      	cacheDirListing 	= dirContent;
      	cacheDirName			= dir;
      }
      
      for (int i=0; i<dirContent.length; i++){

         if (dirContent[i].getFilename().equals(filename)){
            return dirContent[i];
         }
      }
      
      return null;
    }catch(Exception e){
    	Log.debug(e);
    	String error = e.getLocalizedMessage();
      outputData(error);
    }
    
    return null;
  }

  /**
   * Check whether the given local path lies inside the local directory
   */
  private boolean isInsideLocalDir(String path) throws IOException {
    // Canonical paths resolve ".." and symbolic links. Requiring a separator after the base stops
    // "/data2/x" from matching base "/data". The endsWith case covers a root base such as "/",
    // whose canonical form already ends in a separator.
    String base = new File(localDir + File.separator).getCanonicalPath();
    String target = new File(path).getCanonicalPath();
    if (base.endsWith(File.separator)){
      return target.startsWith(base);
    }
    return target.equals(base) || target.startsWith(base + File.separator);
  }

  /**
   * Write out the specified String to the user and the log file
   */
  void outputData(String out) {

    // Logging failures are swallowed so they never stop a transfer.
    try {
    	
      Log.log(Log.out, out);
      
      if (taskLogFile != null) {
        Log.log(taskLogFile,out);
      }
    }catch(Exception e) {
    	Log.debug(e);
    }
  }


  	/**
	 * @param folderFilter The folderFilter to set.
	 */
	public void setFolderFilter(String folderFilter) {
		this.folderFilter = folderFilter;
	}
	/**
	 * @param renameFileFilter The renameFileFilter to set.
	 */
	public void setRenameFileFilter(String renameFileFilter) {
		this.renameFileFilter = renameFileFilter;
	}
	
  	/**
	 * @param taskStopper The taskStopper to set.
	 */
	public void setTaskStopper(TaskStopper taskStopper) {
		this.taskStopper = taskStopper;
	}
}
