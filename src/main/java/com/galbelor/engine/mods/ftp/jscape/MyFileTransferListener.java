/*
 * Turns FTP transfer events into one-line log messages: connects, disconnects, uploads, downloads,
 * deletes, renames, directory changes, commands sent and server responses. Every callback except
 * progress builds its text and passes it to logResponseData, which adds the optional header and
 * writes to Log.out and, when given, the task log file. Commands containing "PASS" are masked
 * before logging.
 */
package com.galbelor.engine.mods.ftp.jscape;

import com.galbelor.engine.utils.Log;
import com.jscape.filetransfer.FileTransferChangeDirEvent;
import com.jscape.filetransfer.FileTransferCommandEvent;
import com.jscape.filetransfer.FileTransferConnectedEvent;
import com.jscape.filetransfer.FileTransferCreateDirEvent;
import com.jscape.filetransfer.FileTransferDeleteDirEvent;
import com.jscape.filetransfer.FileTransferDeleteFileEvent;
import com.jscape.filetransfer.FileTransferDisconnectedEvent;
import com.jscape.filetransfer.FileTransferDownloadEvent;
import com.jscape.filetransfer.FileTransferListener;
import com.jscape.filetransfer.FileTransferProgressEvent;
import com.jscape.filetransfer.FileTransferRenameFileEvent;
import com.jscape.filetransfer.FileTransferResponseEvent;
import com.jscape.filetransfer.FileTransferUploadEvent;

import java.io.File;

public class MyFileTransferListener implements FileTransferListener {
	private static final long serialVersionUID = 1L;
/**
 * Stays null when the constructor receives null, which turns off the second log target in
 * logResponseData.
 */
File taskLogFile = null;

   /**
    * Prepended as is to every message; null means no prefix.
    */
   String header = null;

   public MyFileTransferListener(File taskLogFile, String header) {
        if (taskLogFile != null) {
             this.taskLogFile = taskLogFile;
        }

        if (header != null) {
             this.header = header;
        }
  }

  /**
   * Example: header "FTP - job - " and message "Response : 226" log "FTP - job - Response : 226",
   * first to Log.out, then to the task file if set.
   */
  void logResponseData(String message) {
       if (header != null) {
            message = header + message;
       }

       Log.log(Log.out,message);

       if ( taskLogFile != null ) {
            Log.log(taskLogFile,message);
       }
  }

  public void connected(FileTransferConnectedEvent event) {
         logResponseData("Connected to server: " + event.getHostname());
  }

  public void disconnected(FileTransferDisconnectedEvent event) {

         logResponseData("Disconnected from server: " + event.getHostname());
  }

  public void upload(FileTransferUploadEvent event) {

         logResponseData("File uploaded: " + event.getPath());
  }

  public void download(FileTransferDownloadEvent event) {

         logResponseData("File downloaded: " + event.getPath());
  }

  /**
   * Writes nothing, so transfer progress never reaches either log.
   */
  public void progress(FileTransferProgressEvent event) {

  }

  /**
   * The check matches "PASS" anywhere in the command text, and every match is logged as the fixed
   * "PASS ***", so its argument never reaches either log.
   */
  public void commandSent(FileTransferCommandEvent event) {
        // Mask the password command
        if (event.getCommand().indexOf("PASS") > -1){
            logResponseData("Command : " + "PASS ***");
        }
        else {
            logResponseData("Command : " + event.getCommand());
        }
  }
  
  public void responseReceived(FileTransferResponseEvent event) {

        logResponseData("Response : " + event.getResponse());
  }

  public void deleteDir(FileTransferDeleteDirEvent event) {

        logResponseData("Directory deleted : " + event.getPath());
  }

  public void deleteFile(FileTransferDeleteFileEvent event) {

         logResponseData("File deleted : " + event.getPath());
  }

  public void renameFile(FileTransferRenameFileEvent event) {

         logResponseData("File renamed from : " + event.getOldFile() + " , to :" + event.getNewFile());
  }

  public void createDir(FileTransferCreateDirEvent event) {

         logResponseData("Directory created : " + event.getPath());
  }

  public void changeDir(FileTransferChangeDirEvent event) {

         logResponseData("Working directory changed to : " + event.getDirectory());
  }
}
