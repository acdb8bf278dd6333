/*
 * A timer task that keeps a profile name and the panel, and when run asks the panel to connect
 * using that profile, debug-logging any exception.
 */
package com.galbelor.gui.mods.sftp.jscape;

import com.galbelor.engine.utils.Log;

import java.util.TimerTask;

/**
 * Thread to connect sftp
 */
class SFtpConnectThread extends TimerTask {
  String profile;
  SFtpPanel_jscape sftpPanel_jscape;

  public SFtpConnectThread(String p_sProfile, SFtpPanel_jscape p_oPanel) {
    profile = p_sProfile;
    sftpPanel_jscape = p_oPanel;
  }

  @Override
public void run() {
    try {
      sftpPanel_jscape.connectHost(profile);
    } catch (Exception ex) {
      Log.debug(ex);
    }
  }
}
