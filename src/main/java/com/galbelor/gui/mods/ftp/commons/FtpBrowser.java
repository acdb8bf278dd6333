/*
 * Opens the FTP browser window around one FtpPanel kept in a static field. Run through main, it
 * works standalone: the panel is built first, so the profile dialog opened next has a panel to
 * connect, and closing the window ends the process. Closing always goes through cancel, which logs
 * out of a connected server before disposing the window.
 */
package com.galbelor.gui.mods.ftp.commons;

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

/**
 * FTP browser window
 */
public class FtpBrowser extends JFrame {

	private static final long serialVersionUID = 1L;
	/**
	 * Replaced by each new window. main hands it to FtpProfiles, and cancel uses it to log out.
	 */
	static FtpPanel ftpPanel;
	static boolean external = false;

	/**
	 * Starts the FTP browser from the command line and opens the profile dialog.
	 */
	public static void main(String[] args) {
		try {
			Programs.setStoredProgram(Programs.Automize);
			external = true;
			Log.initialize();
			Engine.resetApplicationLocale();
			new FtpBrowser();
			new FtpProfiles(ftpPanel);
		} catch (Exception ex) {
			Log.debug(ex);
		}
	}

	public FtpBrowser() {
		super(MessagesGui.getString("Automize.utilFtpBrowser"));
		Dimension scrnSize = Toolkit.getDefaultToolkit().getScreenSize();
		getContentPane().setLayout(new BorderLayout(10, 5));
		// Three quarters of the screen width and seven tenths of its height. Example: on a 1920 x
		// 1080 screen the window is 1440 x 756.
		setBounds(new Rectangle(0, 0, scrnSize.width * 15 / 20, scrnSize.height * 7 / 10));
		setIconImage(MainToolbar.getApplicationImage());
		ftpPanel = new FtpPanel(this);
		getContentPane().add(ftpPanel.getFtpPane(), BorderLayout.CENTER);
		GuiUtils.centerMe(this);
		setVisible(true);
		new HelpFile(this);
		ftpPanel.startupConfiguration();
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				cancel();
			}
		});
	}

	/**
	 * Disconnects, closes the window and exits when run standalone
	 */
	void cancel() {
		try {
			// Logout or disconnect errors are only logged, so the window still closes.
			if (ftpPanel.ftp != null && ftpPanel.ftp.isConnected()) {
				ftpPanel.ftp.logout();
				ftpPanel.ftp.disconnect();
			}
		} catch (Exception ex) {
			Log.debug(ex);
		}
		dispose();
		// Only a standalone run exits the JVM; inside the main application the window just closes.
		if (external) {
			System.exit(0);
		}
	}
}
