/*
 * Receives events from the transfer library and turns each one into a single "SFTP:" message,
 * which is appended to a text area and also written to the log. Every handler goes through output,
 * which drops empty messages and exact repeats of the previous one and adds a line ending when it
 * is missing. Output also trims the area once it passes 200,000 characters and then scrolls to the
 * end. previousMessage is the only state kept between calls.
 */
package com.galbelor.gui.mods.sftp.jscape;

import com.galbelor.engine.core.Paths;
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

import javax.swing.JTextArea;

/**
 * Updates output text
 */
class OutputUpdater implements FileTransferListener {
  private JTextArea outputArea;
  private String previousMessage = "";

  public OutputUpdater(JTextArea p_oOutputArea) {
    outputArea = p_oOutputArea;
  }

  /**
   * RuntimeExceptions from the text area or the log are caught and debug-logged here rather than
   * passed back to the event source.
   */
  private void output(String s) {
    try {
      // Only back-to-back duplicates are dropped: the messages A, A, B, A show as A, B, A. A null
      // s throws NullPointerException, which the catch below handles.
      if (s.equals(previousMessage) || s.length() == 0) return;
      previousMessage = s;
      if (s.endsWith(Paths.line)) outputArea.append(s); else
        outputArea.append(s + Paths.line);
      Log.log(Log.out, s);
      String text = outputArea.getText();
      // keep the output area from growing without bound
      if (text.length() > 200000) {
        // Example: at 200,001 characters the first 100,000 are cut, leaving 100,001; the cut can
        // fall in the middle of a line.
        text = text.substring(100000);
        outputArea.setText(text);
      }
      // Puts the caret just before the last character, normally the line ending, so the area
      // scrolls to the newest message; text is never empty here because a non-empty message was
      // just appended.
      outputArea.setCaretPosition(text.length() - 1);
    } catch (RuntimeException ex) {
      Log.debug(ex);
    }
  }

  @Override
public void connected(FileTransferConnectedEvent fte) {
    output("SFTP: Connected to : " + fte.getHostname());
  }

  @Override
public void disconnected(FileTransferDisconnectedEvent fte) {
    output("SFTP: Disconnected from : " + fte.getHostname());
  }

  @Override
public void upload(FileTransferUploadEvent fte) {
    output("SFTP: Uploaded : " + fte.getPath());
  }

  @Override
public void download(FileTransferDownloadEvent fte) {
    output("SFTP: Downloaded : " + fte.getPath());
  }

  @Override
public void progress(FileTransferProgressEvent x_ftpe) {
    // Progress events that repeat the same counts are folded into one line by the duplicate check
    // in output.
    output("SFTP: File: " + x_ftpe.getFilename() + " , Transferred = " + x_ftpe.getBytes() + " . Total = " + x_ftpe.getTotalBytes());
  }

  @Override
public void commandSent(FileTransferCommandEvent fte) {
    // Any command containing PASS anywhere in its text is shown as PASS ***, so the password
    // reaches neither the area nor the log.
    if (fte.getCommand().indexOf("PASS") > -1) output("SFTP: Command : PASS ***"); else
      output("SFTP: Command : " + fte.getCommand());
  }

  @Override
public void responseReceived(FileTransferResponseEvent fte) {
    output("SFTP: Response : " + fte.getResponse());
  }

  @Override
public void deleteDir(FileTransferDeleteDirEvent x_fteDel) {
    output("SFTP: Directory deleted : " + x_fteDel.getDirectory());
  }

  @Override
public void deleteFile(FileTransferDeleteFileEvent x_fteDelFile) {
    output("SFTP: File deleted : " + x_fteDelFile.getFile());
  }

  @Override
public void renameFile(FileTransferRenameFileEvent x_fteRenameFile) {
    output("SFTP: File renamed : " + x_fteRenameFile.getNewFile());
  }

  @Override
public void createDir(FileTransferCreateDirEvent x_ftcde) {
    output("SFTP: Directory created : " + x_ftcde.getDirectory());
  }

  @Override
public void changeDir(FileTransferChangeDirEvent x_ftcde) {
    output("SFTP: Current directory : " + x_ftcde.getDirectory());
  }

}
