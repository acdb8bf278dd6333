/*
 * Walks a remote directory tree depth-first, listing each directory with
 * FtpDirectoryListParser_jscape and sending every non-directory entry to the Observable's
 * observers as a "dir/name" string. It recurses into subdirectories only when subDirs is true, and
 * the stopWalking flag can end the walk early.
 */
package com.galbelor.engine.mods.ftp.jscape;

import com.galbelor.engine.utils.Log;
import com.jscape.filetransfer.FileTransfer;
import com.jscape.filetransfer.FileTransferRemoteFile;

import java.util.Observable;

class FileWalkerFtp_jscape extends Observable {

    FileTransfer fileTransfer;
    
    /**
     * The flag is checked only on entry to walk. Once it is set, the loop already in progress
     * still notifies for its remaining files, but every new recursive call returns at once.
     */
    boolean stopWalking = false;

    public FileWalkerFtp_jscape() {
        super();
    }

    public void walk(String dir, boolean subDirs, FileTransfer fileTransfer, String listStyle) 
    {
	    if (stopWalking)
	    {
	        return;
	    }

	    this.fileTransfer = fileTransfer;
	    
	    try
	    {
	        FtpDirectoryListParser_jscape parser = new FtpDirectoryListParser_jscape(this.fileTransfer, dir, listStyle);
	        CustomFileTransferRemoteFile[] dirContent = parser.getFileList();
	        
	        for (int i = 0; i < dirContent.length; i++) 
	        {
	            FileTransferRemoteFile remoteFile = dirContent[i];
	            // When subDirs is false, a directory falls to the else branch, fails the
	            // isDirectory test there, and is skipped without notice.
	            if (remoteFile.isDirectory() && subDirs) 
	            {
	                // Skipping "." and ".." keeps the walk from listing the same directory or its
	                // parent again without end.
	                if (!remoteFile.getFilename().equals(".") && !remoteFile.getFilename().equals("..")) 
	                {
	                    walk(dir + "/" + remoteFile.getFilename(), subDirs, fileTransfer, listStyle);
	                }
	            } 
	            else
	            {
	                if (!remoteFile.isDirectory()) 
	                {
		                // observers receive "directory/filename"; a name holds no "/"
		                String path = dir + "/" + remoteFile.getFilename();
		                // Observable only delivers to observers after setChanged; notifyObservers
		                // then clears the flag, so it must be set again for each file.
		                setChanged();
		                notifyObservers(path);
	                }
	            }
	        }
	    }
	    catch (Exception e)
	    {
	        // A failure while listing or walking one directory drops the rest of that directory's
	        // entries, and control returns to the parent's loop, which goes on.
	        Log.debug(e);
	    }
    }

    public void stopWalking()
    {
        stopWalking = true;
    }
}
