/*
 * Shows the SFTP panel in a window sized to part of the screen and, when started from main, also
 * opens the profiles dialog for that panel. The panel is kept in a static field so that main's
 * Runnable can hand the one just built by the constructor to the profiles dialog. Closing the
 * window disconnects any open transfer and disposes the frame, and it exits the JVM only in
 * standalone mode.
 */
package com.galbelor.gui.mods.sftp.jscape;

import com.galbelor.engine.Engine;
import com.galbelor.engine.core.Programs;
import com.galbelor.engine.utils.Log;
import com.galbelor.gui.MessagesGui;
import com.galbelor.gui.core.MainToolbar;
import com.galbelor.gui.utils.GuiUtils;
import com.galbelor.gui.utils.HelpFile;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * SFTP browser window
 */
public class SFtpBrowser_jscape extends JFrame {

	private static final long serialVersionUID = 1L;
	static SFtpPanel_jscape sftpPanel_jscape;
	/**
	 * Set only by main; it decides whether cancel ends the JVM or leaves the host application
	 * running.
	 */
	static boolean external = false;

  /**
   * Creates a SFtpBrowser_jscape calling this class from
   * command line.
   */
  public static void main(String []p_arr) {
    try {
      Programs.setStoredProgram("Automize");
      external = true;
      Log.initialize();
      Engine.resetApplicationLocale();
      // The window is built on the event thread, where the panel's first local listing runs too.
      SwingUtilities.invokeAndWait(new Runnable() {
        @Override
        public void run() {
          new SFtpBrowser_jscape();
          new SFtpProfiles_jscape(sftpPanel_jscape);
        }
      });
    } catch (Exception ex) {
      Log.debug(ex);
    }
  }

  public SFtpBrowser_jscape() {
    super(MessagesGui.getString("Automize.sftpBrowser") + "-J");
    Toolkit toolkit = Toolkit.getDefaultToolkit();
    Dimension scrnSize = toolkit.getScreenSize();
    // Multiplying before dividing avoids integer truncation; a 1920x1080 screen gives a window of
    // 1440x756.
    int width = (scrnSize.width) * 15/20;
    int height = (scrnSize.height) * 7/10;
    getContentPane().setLayout(new BorderLayout(10, 5));
    setBounds(new Rectangle(0, 0, width, height));
    setIconImage(MainToolbar.getApplicationImage());
    sftpPanel_jscape = new SFtpPanel_jscape(this);
    getContentPane().add(sftpPanel_jscape.getSFtpPane(), BorderLayout.CENTER);
    GuiUtils.centerMe(this);
    this.setVisible(true);
    new HelpFile(this);
    // Called after setVisible, because a proportional divider location only takes effect once the
    // split pane has a size.
    sftpPanel_jscape.getTransferSplitPane().setDividerLocation(.5d);
    addWindowListener(
      new WindowAdapter() {
        @Override
	public void windowClosing(WindowEvent e) {
          cancel();
        }
      }
    );
  }

  /**
   * Disconnects, closes the window and exits when run standalone
   */
  void cancel() {
    try {
      // Disconnects only when a transfer exists and is connected; if this throws, dispose and exit
      // are skipped and the error is only logged.
      if (sftpPanel_jscape.getFileTransfer() !=  null && sftpPanel_jscape.getFileTransfer().isConnected())
        sftpPanel_jscape.getFileTransfer().disconnect();
      this.dispose();
      if (external) System.exit(0);
    } catch (Exception ex) {
      Log.debug(ex);
    }
  }

}
