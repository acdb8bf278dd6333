/*
 * A timer task that, when run, asks the panel to delete the remote selection, catching and
 * debug-logging any exception so it does not leave run.
 */
package com.galbelor.gui.mods.sftp.jscape;

import com.galbelor.engine.utils.Log;

import java.util.TimerTask;

/**
 * Thread to delete remote files
 */
class DeleteRemoteFiles extends TimerTask {
  SFtpPanel_jscape sftpPanel_jscape;

  public DeleteRemoteFiles(SFtpPanel_jscape p_oPanel) {
    sftpPanel_jscape = p_oPanel;
  }

  @Override
public void run() {
    try {
      sftpPanel_jscape.deleteRemoteObject();
    } catch (Exception ex) {
      Log.debug(ex);
    }
  }
}
