/*
 * A timer task that, when run, starts the panel's download of files; any exception from it is
 * caught here and written to the debug log.
 */
package com.galbelor.gui.mods.sftp.jscape;

import com.galbelor.engine.utils.Log;

import java.util.TimerTask;

/**
 * Thread to get files (downloads)
 */
class GetFiles extends TimerTask {
  SFtpPanel_jscape sftpPanel_jscape;

  public GetFiles(SFtpPanel_jscape p_oPanel) {
    sftpPanel_jscape = p_oPanel;
  }

  @Override
public void run() {
    try {
      sftpPanel_jscape.getFiles();
    } catch (Exception ex) {
      Log.debug(ex);
    }
  }
}
