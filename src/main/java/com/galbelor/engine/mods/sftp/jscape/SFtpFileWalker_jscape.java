package com.galbelor.engine.mods.sftp.jscape;

import com.galbelor.engine.utils.Log;
import com.jscape.filetransfer.FileTransfer;
import com.jscape.filetransfer.FileTransferRemoteFile;

import java.util.Observable;

/**
 * Recursively walks a remote directory and notifies observers of every file found
 * as a "dir/filename" path. A name holds no "/", so the last "/" parts the two.
 */

class SFtpFileWalker_jscape extends Observable {

  FileTransfer fileTransfer;
  
  /**
   * Checked only when walk() is entered, so a stop takes effect at the next directory; files left
   * in the current listing are still reported.
   */
  boolean stopWalking = false;


  /**
   * Walks depth-first, visiting subdirectories as they appear in the listing. Skipping "." and
   * ".." prevents endless recursion. Any exception ends this directory's listing and is only
   * logged.
   */
  public void walk(String dir, boolean subDirs, FileTransfer fileTransfer) {
  	
  	if (stopWalking)
  		return;
  	
    this.fileTransfer = fileTransfer;
    
		FileTransferRemoteFile remoteFile = null;

		try{
			
			FileTransferRemoteFile[] dirContent = SFtpUtilities_jscape.getRemoteDirList(fileTransfer, dir);
			
	    for (int i=0; i<dirContent.length; i++){
	    		
	    		remoteFile = dirContent[i];

	        if (remoteFile.isDirectory() && subDirs) {
	        	// recursive call to walk() method with a new directory if the directory list is being processed
	        	
	          if (!remoteFile.getFilename().equals(".") && !remoteFile.getFilename().equals(".."))
				walk(dir + "/" + remoteFile.getFilename(), subDirs, fileTransfer);
	        }
	        else if (!remoteFile.isDirectory()){
	          // notifying the observer that a new file was found. The method update() will be automatically called
	          String file = dir + "/" + remoteFile.getFilename();
	          // Observable.notifyObservers does nothing unless setChanged was called first.
	          setChanged();
	          notifyObservers(file);
	        }
	    }
		}
		catch(Exception e){
			Log.debug(e);
		}
		return;
  }

  public void stopWalking(){
  	
  	stopWalking = true;
  }
}
