package com.galbelor.engine.mods.sftp.jscape;

import com.galbelor.engine.Messages;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;
import com.jscape.filetransfer.FileTransfer;
import com.jscape.filetransfer.FileTransferRemoteFile;

import java.util.Observable;
import java.util.Observer;

/**
 * List remote dir tree
 */
public class SFtpListRemDirTree_jscape implements Observer {
  
  String localDir;
  String remoteDir;
  String fileFilter;
  String appendToFilename;
  String listStyle;
  
  /**
   * Totals over the whole tree. They are final once the constructor returns.
   */
  public int    files;
  public long   size;
  
  boolean updateStatus;
  
  FileTransfer fileTransfer;
  FileTransferRemoteFile[] cacheDirListing;
  String 	cacheDirName = "initialInvalidDirectoryName";
  
	/**
   * Create an instance of SFtpListRemDirTree
   *
   * @param fileTransfer   The FileTransfer connection to use for transfers
   * @param lDir           The local dir to copy files to
   * @param rDir           The remote dir to copy files from
   * @param fFilter        A filter expression for matching filenames
   * @param appendFilename A string to append to each remote filename to form
   *                       the local filename.
   * @param subDirs        Optionally copy all subdirectories
   * @param updateStatus   Update dir listing file status
   * @param listStyle      Writing local files list style
   */
  public SFtpListRemDirTree_jscape(
    FileTransfer fileTransfer,
    String lDir, 
    String rDir, 
    String fFilter, 
    String appendFilename,
    boolean subDirs,
    boolean updateStatus,
    String listStyle
    ){

    this.fileFilter = fFilter;
    this.updateStatus     = updateStatus;
    this.appendToFilename = appendFilename;
    this.localDir   = lDir;
    this.remoteDir  = rDir;
    this.files      = 0;
    this.size       = 0;
    this.fileTransfer  = fileTransfer;
    this.listStyle = listStyle;

    // The walk runs inside the constructor, so files and size are filled in before the object is
    // handed back.
    try
    {	
      SFtpFileWalker_jscape fw = new SFtpFileWalker_jscape();
      
      fw.addObserver(this);
      
      fw.walk(remoteDir, subDirs, fileTransfer);
    }
    catch(Exception e)
    {
    	Log.debug(e);
    	String error = e.getLocalizedMessage();
    	Log.log(Log.out, error );
    }
  }

  /**
   * Called back by the SFtpFileWalker 
   * 
   * @param o SFtpFileWalker object
   * @param arg String object containing file name that was walked
   */
  public void update(Observable o, Object arg){
  	 		
    try{
    	
      // The argument is "dir/filename"; the last "/" parts the two, so commas in either stay.
      String path = arg.toString();
      
      String dir = path.substring(0, path.lastIndexOf('/'));
      String fileName  = path.substring(path.lastIndexOf('/') + 1);

      //Obtain the corresponding FtpFile object
      FileTransferRemoteFile ftpFile = getSFtpFile(dir, fileName);
      
      //Ignore directories
      if (ftpFile.isDirectory())  
        return;

      //Only names that pass the filter are counted
      if (!FilenameFilter.accept(fileName, fileFilter))
        return;

      files++;
      // Sum of remote file sizes in bytes.
      size += ftpFile.getFilesize();
    }
    catch(Exception e){
    	Log.debug(e);
    	String error = e.getLocalizedMessage();
    	Log.log(Log.out, error );
    }
  }

  public FileTransferRemoteFile getSFtpFile(String dir, String filename) 
  {

    try{
    	
    	FileTransferRemoteFile dirContent[] = null;
    	
      // Files of one directory arrive in a row, so a single cached listing is enough.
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
    }catch(Exception e){
    	    	    	
    	Log.debug(e);
    	String error = e.getLocalizedMessage();
    	
      Log.log(Log.out, error);
    }
    
    //Log the error
    Log.log(Log.out, Messages.getString("FtpGetDirTree.noFileInfoMsg") + filename);
    
    return null;
  }
}
