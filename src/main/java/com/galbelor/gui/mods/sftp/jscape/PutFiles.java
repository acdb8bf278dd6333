/*
 * A timer task that, when run, starts the panel's upload of files; any exception it throws is
 * caught here and written only to the debug log.
 */
package com.galbelor.gui.mods.sftp.jscape;

import com.galbelor.engine.utils.Log;

import java.util.TimerTask;

/**
 * Thread to put files (uploads)
 */
class PutFiles extends TimerTask {
  SFtpPanel_jscape sftpPanel_jscape;

  public PutFiles(SFtpPanel_jscape p_oPanel) {
    sftpPanel_jscape = p_oPanel;
  }

  @Override
public void run() {
    try {
      sftpPanel_jscape.putFiles();
    } catch (Exception ex) {
      Log.debug(ex);
    }
  }
}
