/*
 * Builds a two-pane FTP browser: a local file table on the left, a remote table on the right, a
 * top toolbar and a message area below, all wired to actionPerformed through action command
 * strings. connectHost opens an FTPClient on a background worker and then lists both sides. Remote
 * listings, transfers and remote deletes are queued on one single-thread executor, so these jobs
 * run one at a time in the order submitted. Row 0 of each table is an inserted "go up" row, so
 * remote row r (r ≥ 1) maps to fileList[r - 1]. The transfer mode is held only as the icon the two
 * mode buttons show.
 */
package com.galbelor.gui.mods.ftp.commons;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.EngineLauncher;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.ftp.commons.FtpConnect;
import com.galbelor.engine.mods.ftp.commons.FtpDirectoryListParser;
import com.galbelor.engine.mods.ftp.commons.FtpGetDirTree;
import com.galbelor.engine.mods.ftp.commons.FtpPutDirTree;
import com.galbelor.engine.mods.ftp.commons.FtpUtilities;
import com.galbelor.engine.mods.ftp.jscape.FtpTask_jscape;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;
import com.galbelor.gui.MessagesGui;
import com.galbelor.gui.core.SimpleTableModel;
import com.galbelor.gui.mods.log.LogViewer;
import com.galbelor.gui.utils.ColumnWidths;
import com.galbelor.gui.utils.CopyPasteClipboard;
import com.galbelor.gui.utils.HelpFile;
import com.galbelor.gui.utils.Images;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * FtpPanel creates a Jpanel that provides file transfer panes and a tool bar.
 */
public class FtpPanel implements ActionListener {

	/**
	 * @param f instance of a jframe for dialogs
	 */
	public FtpPanel(final JFrame f) {
		// Every button gets this object as its listener and carries an action command string that
		// actionPerformed compares against, so renaming a command means changing it in both
		// places.
		mainFrame = f;

		connectButton = new JButton(MessagesGui.getString("FtpPanel.connectButton"), Images.CONNECT24);
		connectButton.setActionCommand("connect");
		connectButton.setToolTipText(MessagesGui.getString("FtpPanel.connectTooltip"));
		connectButton.setBorderPainted(false);
		connectButton.setHorizontalTextPosition(SwingConstants.CENTER);
		connectButton.setVerticalTextPosition(SwingConstants.BOTTOM);

		closeButton = new JButton(MessagesGui.getString("FtpPanel.closeButton"), Images.EXIT24);
		closeButton.setActionCommand("closeConnection");
		closeButton.setToolTipText(MessagesGui.getString("FtpPanel.closeConnection"));
		closeButton.setBorderPainted(false);
		closeButton.setHorizontalTextPosition(SwingConstants.CENTER);
		closeButton.setVerticalTextPosition(SwingConstants.BOTTOM);

		taskButton = new JButton(MessagesGui.getString("FtpPanel.taskButton"), Images.TOOLS24);
		taskButton.setActionCommand("ftpTaskButton");
		taskButton.setToolTipText(MessagesGui.getString("FtpPanel.ftpTaskTooltip"));
		taskButton.setBorderPainted(false);
		taskButton.setHorizontalTextPosition(SwingConstants.CENTER);
		taskButton.setVerticalTextPosition(SwingConstants.BOTTOM);

		// The label is a literal rather than a message key; the "mode" command opens the
		// AsciiBinary dialog, which is separate from the per-pane toggle buttons that cycle the
		// transfer mode.
		modeButton = new JButton("Mode", Images.BINARY24);
		modeButton.setHorizontalTextPosition(SwingConstants.CENTER);
		modeButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		modeButton.setActionCommand("mode");
		modeButton.setToolTipText(MessagesGui.getString("FtpPanel.binaryToggle"));

		modeButton.setBorderPainted(false);
		helpButton = new JButton(MessagesGui.getString("FtpPanel.helpButton"), Images.HELP24);
		helpButton.setActionCommand("help");
		helpButton.setBorderPainted(false);
		helpButton.setHorizontalTextPosition(SwingConstants.CENTER);
		helpButton.setVerticalTextPosition(SwingConstants.BOTTOM);

		newBrowserButton = new JButton(MessagesGui.getString("FtpPanel.browserButton"), Images.NEW24);
		newBrowserButton.setActionCommand("newBrowser");
		newBrowserButton.setToolTipText(MessagesGui.getString("FtpPanel.newBrowserTip"));
		newBrowserButton.setBorderPainted(false);
		newBrowserButton.setHorizontalTextPosition(SwingConstants.CENTER);
		newBrowserButton.setVerticalTextPosition(SwingConstants.BOTTOM);

		columnWidthButton = new JButton(MessagesGui.getString("FtpPanel.widthButton"), Images.COL_WIDTH24);
		columnWidthButton.setActionCommand("columnWidth");
		columnWidthButton.setToolTipText(MessagesGui.getString("SchedulePane.columnWidthToolTip"));
		columnWidthButton.setBorderPainted(false);
		columnWidthButton.setHorizontalTextPosition(SwingConstants.CENTER);
		columnWidthButton.setVerticalTextPosition(SwingConstants.BOTTOM);

		// Must run before the tables are built, because it creates locXferModel and remXferModel,
		// each holding one seed row.
		initializeTransferPanelData();
		locXferTable = new JTable(locXferModel);
		locXferTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		locXferTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		locXferTable.getTableHeader().setReorderingAllowed(false);
		// Widths are applied while the seed row is still in the model; the next call removes that
		// row, so the table stays empty until a directory is listed.
		ColumnWidths.setColumnWidths(ftpLocTableName, locXferTable, locXferColumnNames,
				Paths.FTP_PANEL_SETTINGS_FILEPATH);
		locXferModel.removeRow(0);
		locXferTableScrollPane = new JScrollPane(locXferTable);
		locXferTableScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		locXferTableScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

		homeLocButton = new JButton(Images.HOUSE24);
		homeLocButton.setToolTipText(MessagesGui.getString("FtpPanel.homeTooltip"));
		homeLocButton.setActionCommand("homeLoc");
		homeLocButton.setBorderPainted(false);

		chdirLocButton = new JButton(Images.DIR24);
		chdirLocButton.setToolTipText(MessagesGui.getString("FtpPanel.chdirTooltip"));
		chdirLocButton.setActionCommand("chdirLoc");
		chdirLocButton.setBorderPainted(false);

		mkdirLocButton = new JButton(Images.NEWDIR24);
		mkdirLocButton.setToolTipText(MessagesGui.getString("FtpPanel.mkdirTooltip"));
		mkdirLocButton.setActionCommand("mkdirLoc");
		mkdirLocButton.setBorderPainted(false);

		deleteLocButton = new JButton(Images.CUT24);
		deleteLocButton.setToolTipText(MessagesGui.getString("FtpPanel.deleteTooltip"));
		deleteLocButton.setActionCommand("deleteLoc");
		deleteLocButton.setBorderPainted(false);

		renameLocButton = new JButton(Images.EDIT24);
		renameLocButton.setToolTipText(MessagesGui.getString("FtpPanel.renameTooltip"));
		renameLocButton.setActionCommand("renameLoc");
		renameLocButton.setBorderPainted(false);

		xferLocButton = new JButton(Images.FORWARD24);
		xferLocButton.setToolTipText(MessagesGui.getString("FtpPanel.locXferTooltip"));
		// "putLoc" is the upload command: actionPerformed sends it to putFiles for the selected
		// local rows.
		xferLocButton.setActionCommand("putLoc");
		xferLocButton.setBorderPainted(false);

		// Both mode buttons start with autoIcon. Which icon object they hold is the only record of
		// the transfer mode; toggleBinary changes it, and setTransferType and the directory jobs
		// read it.
		binaryLocButton = new JButton(autoIcon);
		// Both mode buttons share one command, so clicking either one cycles the mode for both
		// panes.
		binaryLocButton.setActionCommand("binaryToggle");
		binaryLocButton.setToolTipText(MessagesGui.getString("FtpPanel.binaryToggle"));
		binaryLocButton.setBorderPainted(false);

		refreshLocButton = new JButton(Images.REFRESH24);
		refreshLocButton.setToolTipText(MessagesGui.getString("FtpPanel.refreshTooltip"));
		refreshLocButton.setActionCommand("refreshLoc");
		refreshLocButton.setBorderPainted(false);

		viewLocButton = new JButton(Images.VIEW24);
		viewLocButton.setToolTipText(MessagesGui.getString("FtpPanel.viewTooltip"));
		viewLocButton.setActionCommand("viewLoc");
		viewLocButton.setBorderPainted(false);

		locDirText = new JTextField(15);
		locDirText.setEditable(false);
		locDirText.addMouseListener(new CopyPasteClipboard(locDirText));

		locXferPanel = new JPanel(new BorderLayout());
		final JToolBar locBar = new JToolBar(JToolBar.VERTICAL);
		locBar.add(homeLocButton);
		locBar.add(chdirLocButton);
		locBar.add(mkdirLocButton);
		locBar.add(deleteLocButton);
		locBar.addSeparator();
		locBar.add(xferLocButton);
		locBar.addSeparator();
		locBar.add(binaryLocButton);
		locBar.add(renameLocButton);
		// The view button is added to the bar only when os.name starts with "windows". A listener
		// is still attached below, but on other systems the button is never shown.
		if (os.startsWith("windows")) {
			locBar.add(viewLocButton);
		}
		locBar.add(refreshLocButton);
		locBar.setFloatable(false);

		locXferPanel.add(locDirText, BorderLayout.NORTH);
		locXferPanel.add(locXferTableScrollPane, BorderLayout.CENTER);
		locXferPanel.add(locBar, BorderLayout.EAST);

		// remote table
		remXferTable = new JTable(remXferModel);
		remXferTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		remXferTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		remXferTable.getTableHeader().setReorderingAllowed(false);
		ColumnWidths.setColumnWidths(ftpRemTableName, remXferTable, remXferColumnNames,
				Paths.FTP_PANEL_SETTINGS_FILEPATH);
		// Same seed-row removal as for the local table, after widths are set for the remote column
		// names.
		remXferModel.removeRow(0);

		remXferTableScrollPane = new JScrollPane(remXferTable);
		remXferTableScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		remXferTableScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

		remXferPanel = new JPanel(new BorderLayout());
		homeRemButton = new JButton(Images.HOUSE24);
		homeRemButton.setToolTipText(MessagesGui.getString("FtpPanel.homeTooltip"));
		homeRemButton.setActionCommand("homeRem");
		homeRemButton.setBorderPainted(false);

		chdirRemButton = new JButton(Images.DIR24);
		chdirRemButton.setToolTipText(MessagesGui.getString("FtpPanel.chdirTooltip"));
		chdirRemButton.setActionCommand("chdirRem");
		chdirRemButton.setBorderPainted(false);

		mkdirRemButton = new JButton(Images.NEWDIR24);
		mkdirRemButton.setToolTipText(MessagesGui.getString("FtpPanel.mkdirTooltip"));
		mkdirRemButton.setActionCommand("mkdirRem");
		mkdirRemButton.setBorderPainted(false);

		deleteRemButton = new JButton(Images.CUT24);
		deleteRemButton.setToolTipText(MessagesGui.getString("FtpPanel.deleteTooltip"));
		deleteRemButton.setActionCommand("deleteRem");
		deleteRemButton.setBorderPainted(false);

		renameRemButton = new JButton(Images.EDIT24);
		renameRemButton.setToolTipText(MessagesGui.getString("FtpPanel.renameTooltip"));
		renameRemButton.setActionCommand("renameRem");
		renameRemButton.setBorderPainted(false);

		xferRemButton = new JButton(Images.BACK24);
		xferRemButton.setToolTipText(MessagesGui.getString("FtpPanel.remXferTooltip"));
		// "putRem" is the download command: this back-arrow button on the remote pane dispatches
		// to getFiles.
		xferRemButton.setActionCommand("putRem");
		xferRemButton.setBorderPainted(false);

		binaryRemButton = new JButton(autoIcon);
		binaryRemButton.setActionCommand("binaryToggle");
		binaryRemButton.setToolTipText(MessagesGui.getString("FtpPanel.binaryToggle"));
		binaryRemButton.setBorderPainted(false);

		refreshRemButton = new JButton(Images.REFRESH24);
		refreshRemButton.setToolTipText(MessagesGui.getString("FtpPanel.refreshTooltip"));
		refreshRemButton.setActionCommand("refreshRem");
		refreshRemButton.setBorderPainted(false);

		viewRemButton = new JButton(Images.VIEW24);
		viewRemButton.setToolTipText(MessagesGui.getString("FtpPanel.viewTooltip"));
		viewRemButton.setActionCommand("viewRem");
		viewRemButton.setBorderPainted(false);

		final JToolBar remBar = new JToolBar(JToolBar.VERTICAL);
		remBar.add(homeRemButton);
		remBar.add(chdirRemButton);
		remBar.add(mkdirRemButton);
		remBar.add(deleteRemButton);
		remBar.addSeparator();
		remBar.add(xferRemButton);
		remBar.addSeparator();
		remBar.add(binaryRemButton);
		remBar.add(renameRemButton);
		if (os.startsWith("windows")) {
			remBar.add(viewRemButton);
		}
		remBar.add(refreshRemButton);
		remBar.setFloatable(false);

		// Directory text box and associated mouse listener
		remDirText = new JTextField(15);
		remDirText.setEditable(false);
		remDirText.addMouseListener(new CopyPasteClipboard(remDirText));

		// Label indicating the host for this connection
		hostLabel = new JLabel("", SwingConstants.RIGHT);

		// The remote header pairs the current remote path with a label that connectHost fills with
		// the host name once a connection succeeds.
		final JPanel remHostPanel = new JPanel(new BorderLayout());
		remHostPanel.add(remDirText, BorderLayout.CENTER);
		remHostPanel.add(hostLabel, BorderLayout.EAST);

		remXferPanel.add(remHostPanel, BorderLayout.NORTH);
		remXferPanel.add(remXferTableScrollPane, BorderLayout.CENTER);
		remXferPanel.add(remBar, BorderLayout.WEST);

		// Local pane on the left, remote pane on the right; continuous layout is on, so the panes
		// redraw while the divider is dragged.
		transferSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, locXferPanel, remXferPanel);
		transferSplitPane.setOneTouchExpandable(true);
		transferSplitPane.setDividerSize(10);
		// The first divider position is 45% of the screen width, e.g. 1920 px gives 864 px;
		// startupConfiguration later moves it to the middle.
		transferSplitPane
		.setDividerLocation(Toolkit.getDefaultToolkit().getScreenSize().width * 45 / 100);

		final JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		toolBar.setBorderPainted(false);
		addToolbarButtons(toolBar);
		// outputArea is created by its field initializer, which Java runs before the constructor
		// body, so it already exists here.
		final JScrollPane outputPane = new JScrollPane(outputArea);
		outputPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		outputPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		verticalSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, transferSplitPane, outputPane);
		verticalSplitPane.setOneTouchExpandable(true);
		verticalSplitPane.setDividerSize(10);

		// add Jcomponents and listeners
		ftpPanel = new JPanel(new BorderLayout());
		ftpPanel.add(toolBar, BorderLayout.NORTH);
		ftpPanel.add(verticalSplitPane, BorderLayout.CENTER);

		taskButton.addActionListener(this);
		connectButton.addActionListener(this);
		closeButton.addActionListener(this);
		modeButton.addActionListener(this);
		helpButton.addActionListener(this);
		newBrowserButton.addActionListener(this);
		columnWidthButton.addActionListener(this);

		binaryLocButton.addActionListener(this);
		binaryRemButton.addActionListener(this);

		homeLocButton.addActionListener(this);
		chdirLocButton.addActionListener(this);
		mkdirLocButton.addActionListener(this);
		deleteLocButton.addActionListener(this);
		refreshLocButton.addActionListener(this);
		renameLocButton.addActionListener(this);
		xferLocButton.addActionListener(this);
		viewLocButton.addActionListener(this);

		homeRemButton.addActionListener(this);
		chdirRemButton.addActionListener(this);
		mkdirRemButton.addActionListener(this);
		deleteRemButton.addActionListener(this);
		refreshRemButton.addActionListener(this);
		renameRemButton.addActionListener(this);
		xferRemButton.addActionListener(this);
		viewRemButton.addActionListener(this);

		// A double click is handled through the table's selected row rather than the clicked
		// point; row 0 goes to the parent directory and other rows open a directory.
		locXferTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent e) {
				if (e.getClickCount() == 2) {
					locXferDblClk();
				}
			}
		});

		// right xfer table
		remXferTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent e) {
				if (e.getClickCount() == 2) {
					remXferDblClk();
				}
			}
		});
	}

	/**
	 * Makes FTP panel available to other classes <br>
	 * 
	 * @return JPanel the FTP file transfer panel
	 */
	public JPanel getFtpPane() {
		return ftpPanel;
	}

	/**
	 * Initial startup configuration.
	 */
	public void startupConfiguration() {
		// Deferred with invokeLater so the split pane has been laid out first; the proportional
		// setDividerLocation uses the pane's current size, so 0.5 centers the divider.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				transferSplitPane.setDividerLocation(.5);
			}
		});
	}

	/**
	 * Adds the buttons to the top toolbar
	 * 
	 * @param toolBar the parent toolbar
	 */
	public void addToolbarButtons(final JToolBar toolBar) {
		// Called once from the constructor; the order of these calls is the left-to-right order on
		// the toolbar.
		toolBar.add(connectButton);
		toolBar.add(closeButton);
		toolBar.add(taskButton);
		toolBar.add(newBrowserButton);
		toolBar.add(columnWidthButton);
		toolBar.add(modeButton);
		toolBar.add(helpButton);
	}

	/**
	 * @param ae the Action event object containing the string referring to the action.
	 */
	@Override
	public void actionPerformed(final ActionEvent ae) {
		// Every command runs on the event thread. Exceptions from any branch, including
		// IOExceptions from FTP calls made here, are caught at the end, shown in the output area
		// and logged.
		try {
			final String cmd = ae.getActionCommand();
			// Only opens the FtpProfiles dialog, with this panel passed to it; nothing is
			// connected at this point.
			if (cmd.equals("connect")) {
				new FtpProfiles(this);
			} else if (cmd.equals("closeConnection")) {
				// Logout and then disconnect, with the server reply shown. Setting ftp to null
				// afterwards makes every handler that checks it open the profile dialog instead of
				// using the closed client.
				if (ftp != null) {
					ftp.logout();
					output(ftp.getReplyString());
					Log.log(Log.out, ftp.getReplyString());
					ftp.disconnect();
					ftp = null; // so the status of requests may be checked
				}
			} else if (cmd.equals("ftpTaskButton")) {
				// The task editor opens with both current directory paths copied into it.
				final Ftp taskEditor = new Ftp(mainFrame, "");
				taskEditor.remoteDirText.setText(remDirText.getText());
				taskEditor.localDirText.setText(locDirText.getText());
			} else if (cmd.equals("help")) {
				new HelpFile(MessagesGui.getString("Automize.utilFtpBrowser"));
			} else if (cmd.equals("newBrowser")) {
				// Starts a separate JVM process running FtpBrowser, with the program's main folder
				// as its working directory; the returned Process is not kept.
				final String[] commandArray = EngineLauncher.getCommandline("com.galbelor.gui.mods.ftp.commons.FtpBrowser", "");
				final File workingDir = new File(Paths.MAIN_FOLDER);
				Runtime.getRuntime().exec(commandArray, null, workingDir);
			} else if (cmd.equals("columnWidth")) {
				// Both tables' current widths go to the same settings file under their own table
				// names (FTP_LOC_TABLE and FTP_REM_TABLE).
				ColumnWidths.saveColumnWidths(ftpLocTableName, locXferTable, locXferColumnNames,
						Paths.FTP_PANEL_SETTINGS_FILEPATH, propFileHeader, false);
				ColumnWidths.saveColumnWidths(ftpRemTableName, remXferTable, remXferColumnNames,
						Paths.FTP_PANEL_SETTINGS_FILEPATH, propFileHeader, true);
			} else if (cmd.equals("mode")) {
				new AsciiBinary();
			} else if (cmd.equals("binaryToggle")) {
				toggleBinary();
			}

			// LEFT PANE
			// -----------------------------------------------------------------
			else if (cmd.equals("homeLoc")) {
				displayLocalDir(System.getProperty("user.home"));
			} else if (cmd.equals("chdirLoc")) {
				loadLocalDir();
			} else if (cmd.equals("mkdirLoc")) {
				makeLocalDir();
			} else if (cmd.equals("deleteLoc")) {
				deleteLocalObject();
			} else if (cmd.equals("renameLoc")) {
				renameLocalObject();
			} else if (cmd.equals("refreshLoc")) {
				refreshLocalDir();
			} else if (cmd.equals("viewLoc")) {
				viewLoc();
			} else if (cmd.equals("putLoc")) {
				// abortTransfer is static, so it is shared by every FtpPanel in the JVM; it is
				// cleared before the transfer starts.
				abortTransfer = false;
				putFiles();
			}

			// RIGHT PANE
			// -----------------------------------------------------------------
			else if (cmd.equals("homeRem")) {
				// remHomeDir is the working directory captured right after login, before
				// connectHost changes to the profile's remote directory.
				displayRemoteDir(remHomeDir);
			} else if (cmd.equals("chdirRem")) {
				loadRemoteDir();
			} else if (cmd.equals("mkdirRem")) {
				makeRemoteDir();
			} else if (cmd.equals("deleteRem")) {
				deleteRemoteObject();
			} else if (cmd.equals("renameRem")) {
				renameRemoteObject();
			} else if (cmd.equals("refreshRem")) {
				refreshRemoteDir();
			} else if (cmd.equals("putRem")) {
				abortTransfer = false;
				getFiles();
			} else if (cmd.equals("viewRem")) {
				viewRem();
			} else {
				// Any command without a branch above ends here with an error dialog.
				JOptionPane.showMessageDialog(null, MessagesGui.getString("FtpPanel.unkCommMsg"),
						MessagesGui.getString("All.error") , JOptionPane.ERROR_MESSAGE);
			}
		} catch (final Exception e) {
			output(e.getMessage());
			Log.log(Log.out, e.getMessage());
			Log.debug(e);
		}
	}

	/**
	 * Loads a local directory directories are represented by an icon, attributes, last modified date/time, name
	 * 
	 * @param locDir The directory to read
	 */
	private void displayLocalDir(final String locDir) {
		// The File object is built on the calling thread, listFiles runs in the worker's
		// background thread, and the table is rebuilt in done() on the event thread. This worker
		// uses SwingWorker's own executor, not ftpJobs, so local listings never wait behind FTP
		// jobs.
		final File f = new File(locDir);

		final SwingWorker<Void, Vector> worker = new SwingWorker<Void, Vector>() {
			// This fileList belongs to the anonymous worker and hides the panel's remote fileList
			// inside it.
			File[] fileList = null;

			@Override
			public Void doInBackground() {
				try {
					// listFiles returns null when locDir is not a readable directory; done() then
					// throws on fileList.length after clearing the table, and the message is
					// written to the output area.
					fileList = f.listFiles();
				} catch (final Exception e) {
					output(e.getMessage());
					Log.debug(e);
				}
				return null;
			}

			@Override
			public void done() {
				try {
					final ImageIcon fileIcon = Images.FILE16;
					final ImageIcon dirIcon = Images.DIR16;
					final ImageIcon hiddenIcon = Images.HIDDEN16;
					final ImageIcon upIcon = Images.GOUP16;

					// clear table
					for (int i = locXferModel.getRowCount() - 1; i >= 0; i--) {
						locXferModel.removeRow(i);
					}
					final DateFormat df = DateFormat.getDateTimeInstance();
					// Six columns, in the order of locXferColumnNames: icon, name, size, type,
					// modified, attributes.
					final Object[][] data = new Object[fileList.length][6];
					output(MessagesGui.getString("FtpPanel.locDirEqMsg") + locDir
							+ MessagesGui.getString("FtpPanel.objEqMsg") + Integer.toString(fileList.length));
					for (int i = 0; i < fileList.length; i++) {
						data[i][0] = fileIcon;
						data[i][1] = fileList[i].getName();
						// Size is bytes divided by 1000 with integer division: 1,999 bytes shows
						// "1KB" and 999 bytes shows "0KB".
						data[i][2] = Long.toString(fileList[i].length() / 1000) + "KB";
						// Type and icon start as a file; a directory replaces them and also blanks
						// the size.
						data[i][3] = "file"; // initialize to file type
						if (fileList[i].isDirectory()) {
							data[i][0] = dirIcon;
							data[i][3] = "dir";
							data[i][2] = "";
						}
						data[i][4] = df.format(new Date(fileList[i].lastModified()));
						// The attribute string is "d" or "-", then "r" or "-", then "w" or "-",
						// then "h" if hidden. A readable, writable, hidden directory gives "drwh",
						// and the hidden icon replaces the directory icon.
						if (fileList[i].isDirectory()) {
							data[i][5] = "d";
						} else {
							data[i][5] = "-";
						}
						if (fileList[i].canRead()) {
							data[i][5] = data[i][5] + "r";
						} else {
							data[i][5] = data[i][5] + "-";
						}
						if (fileList[i].canWrite()) {
							data[i][5] = data[i][5] + "w";
						} else {
							data[i][5] = data[i][5] + "-";
						}
						if (fileList[i].isHidden()) {
							// if hidden, add 'h'
							data[i][5] = data[i][5] + "h";
							data[i][0] = hiddenIcon;
						}
					} // for i, fileList
					// setDataVector replaces the column set as well as the rows, which is why
					// column widths are applied again below.
					locXferModel.setDataVector(data, locXferColumnNames);

					// Row 0 is an empty "go up" row with only the up icon. The double-click
					// handlers treat row 0 as the parent, and on the remote side this row is why
					// row r maps to fileList[r - 1].
					final Object[] row = new Object[6];
					row[0] = upIcon;
					row[1] = "";
					row[2] = "";
					row[3] = "";
					row[4] = "";
					row[5] = "";
					locXferModel.insertRow(0, row);

					ColumnWidths.setColumnWidths(ftpLocTableName, locXferTable, locXferColumnNames,
							Paths.FTP_PANEL_SETTINGS_FILEPATH);
					// The path field is updated only after the table has been rebuilt, so a failed
					// listing leaves the previous path shown.
					locDirText.setText(locDir);
				} catch (final Exception e) {
					output(e.getMessage());
					Log.debug(e);
				}
			}

		};

		worker.execute();
	}

	/**
	 * Method to asynchronously read a remote directory, updates the table and sets the column widths again
	 * 
	 * @param remDir the directory to get
	 */
	private void displayRemoteDir(final String remDir) {
		// Queued on ftpJobs, so the listing does not overlap other queued jobs on the shared
		// client. Its result goes into the panel-wide fileList, which other handlers index by
		// selected row.
		final SwingWorker<Void, Vector> worker = new SwingWorker<Void, Vector>() {
			@Override
			public Void doInBackground() {
				try {
					// If the parser throws, fileList is not reassigned and keeps the previous
					// listing, which done() then shows under remDir.
					fileList = (new FtpDirectoryListParser(ftp, remDir, listStyle)).getFileList();
				} catch (final Exception e) {
					output(e.getMessage());
					Log.debug(e);
				}
				return null;
			}

			@Override
			public void done() {
				try {
					final ImageIcon fileIcon = Images.FILE16;
					final ImageIcon dirIcon = Images.DIR16;
					final ImageIcon hiddenIcon = Images.HIDDEN16;
					final ImageIcon upIcon = Images.GOUP16;
					// ClearTable
					for (int i = remXferModel.getRowCount() - 1; i >= 0; i--) {
						remXferModel.removeRow(i);
					}
					// A null list (nothing parsed yet) becomes an empty array, so only the up row
					// is shown.
					if (fileList == null) {
						fileList = new FTPFile[0];
					}
					final DateFormat df = DateFormat.getDateTimeInstance();
					final Object[][] data = new Object[fileList.length][6];
					output(MessagesGui.getString("FtpPanel.remDirEqMsg") + remDir
							+ MessagesGui.getString("FtpPanel.objEqMsg") + Integer.toString(fileList.length));
					for (int i = 0; i < fileList.length; i++) {
						data[i][1] = fileList[i].getName();
						// Same KB arithmetic as the local pane: getSize() / 1000 with integer
						// division.
						data[i][2] = Long.toString(fileList[i].getSize() / 1000) + "KB";
						// The type defaults to "unknown" with the hidden icon. Directory, file and
						// link checks run in that order, and each later match overrides the
						// earlier ones. A link "lib" pointing to "/usr/lib" shows the name
						// "lib->/usr/lib" and the type "link".
						data[i][3] = "unknown";
						data[i][0] = hiddenIcon;
						if (fileList[i].isDirectory()) {
							data[i][3] = "dir";
							data[i][0] = dirIcon;
							data[i][2] = "";
						}
						if (fileList[i].isFile()) {
							data[i][3] = "file";
							data[i][0] = fileIcon;
						}
						if (fileList[i].isSymbolicLink()) {
							data[i][3] = "link";
							// For links the displayed name becomes "name->target". The handlers
							// take the real name from fileList.
							data[i][1] = data[i][1] + "->" + fileList[i].getLink();
							data[i][0] = hiddenIcon;
						}
						data[i][4] = df.format(fileList[i].getTimestamp().getTime());
						// The attribute column is the permission string that FtpUtilities builds
						// from the FTPFile, for example the ten-character form shown in the seed
						// row.
						data[i][5] = new FtpUtilities().getPermissions(fileList[i]);
					}
					remXferModel.setDataVector(data, remXferColumnNames);
					final Object[] row = new Object[6];
					row[0] = upIcon;
					row[1] = "";
					row[2] = "";
					row[3] = "";
					row[4] = "";
					row[5] = "";
					remXferModel.insertRow(0, row);
					ColumnWidths.setColumnWidths(ftpRemTableName, remXferTable, remXferColumnNames,
							Paths.FTP_PANEL_SETTINGS_FILEPATH);
					remDirText.setText(remDir);
				} catch (final Exception e) {
					output(e.getMessage());
					Log.debug(e);
				}
			}
		};
		// A SwingWorker is a Runnable, so the executor's thread runs doInBackground, and
		// SwingWorker still calls done() on the event thread.
		ftpJobs.execute(worker);
	}

	/**
	 * Cycles the file transfer mode between automatic, binary and ascii mode
	 */
	private void toggleBinary() {
		// Cycles auto → binary → ascii → auto, updating both buttons together. Readers only check
		// binaryLocButton, and the comparison is by reference, so the icons must be these exact
		// field instances.
		try {
			if (binaryLocButton.getIcon() == autoIcon) {
				binaryLocButton.setIcon(binaryIcon);
				binaryRemButton.setIcon(binaryIcon);
				output(MessagesGui.getString("FtpPanel.binModSetMsg"));
			} else if (binaryLocButton.getIcon() == binaryIcon) {
				binaryLocButton.setIcon(asciiIcon);
				binaryRemButton.setIcon(asciiIcon);
				output(MessagesGui.getString("FtpPanel.ascModSetMsg"));
			} else if (binaryLocButton.getIcon() == asciiIcon) {
				binaryLocButton.setIcon(autoIcon);
				binaryRemButton.setIcon(autoIcon);
				output("Automatic binary/acii mode");
			}
		} catch (final Exception e) {
			Log.debug(e);
		}
	}

	/**
	 * Connects to the server
	 * 
	 * @param profile name of profile to use and display
	 */
	void connectHost(final String profile) {
		// The profile name is the prefix of its keys: profile "work" reads "work_locDir" and
		// "work_remDir" from the profiles file.
		String locDir, remDir;

		final Properties props = UtilityMethods.loadProperties(Paths.FTP_PROFILES_FILEPATH, null);
		locDir = props.getProperty(profile + "_locDir");
		remDir = props.getProperty(profile + "_remDir");

		// The wait cursor is set here on the event thread, and done() resets it on each of its
		// exit paths.
		transferSplitPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		final FtpConnect con = new FtpConnect();
		final SwingWorker<Void, Vector> ftpConnect = new SwingWorker<Void, Vector>() {
			@Override
			public Void doInBackground() {
				try {
					// Exceptions from connect are dropped, so done() judges the outcome only by
					// whether ftp is null.
					ftp = con.connect(profile);
				} catch (final Exception e) {
				}
				return null;
			}

			// Nothing is published, so this receives no chunks.
			@Override
			protected void process(final List<Vector> chunks) {
			}

			@Override
			public void done() {
				try {
					if (ftp == null) {
						output(MessagesGui.getString("faiConnMsg"));
						transferSplitPane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						return;
					}
					hostLabel.setText(con.getHost());
					// Captured before any directory change, so the home button later returns to
					// the login directory.
					remHomeDir = new FtpUtilities().getWorkingDirectory(ftp);

					// listStyle is used by every later listing, transfer and file lookup on this
					// connection.
					listStyle = con.getListStyle();
					// Only binary mode is applied at connect time; auto and ascii are set per file
					// by setTransferType just before each transfer.
					if (binaryLocButton.getIcon() == binaryIcon) {
						ftp.setFileType(FTPClient.BINARY_FILE_TYPE);
						output(ftp.getReplyString());
					}
					// An empty remote directory in the profile keeps the login directory.
					if (!remDir.equals("")) {
						ftp.changeWorkingDirectory(remDir);
						output(ftp.getReplyString());
					}
					remDirText.setText(new FtpUtilities().getWorkingDirectory(ftp));

					// A blank local directory falls back to user.home.
					if (locDir.trim().equals("")) {
						locDirText.setText(System.getProperty("user.home"));
						displayLocalDir(System.getProperty("user.home"));
					} else {
						locDirText.setText(locDir);
						displayLocalDir(locDir);
					}
					transferSplitPane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					// done() runs on the event thread after the connect job has finished, so this
					// listing is queued on ftpJobs behind it.
					displayRemoteDir(new FtpUtilities().getWorkingDirectory(ftp));
				} catch (final Exception e) {
					transferSplitPane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					output(e.getMessage());
					Log.log(Log.out, e.getMessage());
					Log.debug(e);
				}
			}
		};
		ftpJobs.execute(ftpConnect);
	}

	/**
	 * <p>
	 * Loads the selected files and directories from the host into the local directory.
	 * <p>
	 * 
	 * @return boolean - for internal use, indicating success or not
	 */
	boolean getFiles() {
		// Download path: each selected remote row other than row 0 is looked up in fileList,
		// checked, and queued as a file or directory job. Returns true once all jobs are queued,
		// not when they finish.
		final StringBuffer message = new StringBuffer();
		try {
			if (ftp == null) {
				// Without a connection, the profile dialog is shown (with no panel passed) and
				// nothing is transferred.
				new FtpProfiles(null); // display the connect menu
				return false;
			}
			abortTransfer = false;
			final String locDir = locDirText.getText();
			final String remDir = remDirText.getText();
			// getSelectedRows returns view indexes in ascending order; they match model rows
			// because the table is neither sorted nor reorderable.
			final int[] rows = remXferTable.getSelectedRows();
			if (rows.length == 0) {
				JOptionPane.showMessageDialog(null, MessagesGui.getString("FtpPanel.pleaseSelectRow"));
				return false;
			}
			for (int i = 0; i < rows.length; i++) {
				if (rows[i] != 0) { // skip parent node
					// The name comes from fileList rather than the table cell, because link rows
					// display "name->target".
					final String file = fileList[rows[i] - 1].getName();
					// Names that resolve outside locDir, or to locDir itself, are skipped with a
					// message while the other rows continue. With locDir "/home/u", the name
					// "../etc" resolves to "/home/etc" and is skipped.
					if (!isWithinDirectory(locDir, file)) {
						output("Invalid file name: " + file);
						continue;
					}
					// Local paths are joined with the platform separator and remote paths always
					// with "/".
					final String localPath = locDir + File.separator + file;
					String remotePath = remDir + "/" + file;
					// In names-only listing style the remote path is the bare name, which the
					// server resolves against its working directory.
					if (listStyle.equals(FtpDirectoryListParser.NAMES_ONLY_LISTING)) {
						message.append(Messages.getString("FtpGetDirTree.nameOnlyModeMsg") + file);
						remotePath = file;
					}
					// newLocFile compares the remote timestamp with the local path; when it
					// returns false the file is not fetched and a note goes into message.
					if (fileList[rows[i] - 1].isFile()) {
						if (!new FtpUtilities()
						.newLocFile(fileList[rows[i] - 1].getTimestamp().getTime(), localPath, 0, null)) {
							message.append(localPath + MessagesGui.getString("FtpPanel.newFilExiMsg"));
						} else {
							getFileInBackground(file, localPath, remotePath);
						}
					} else { // get remote directory
						// Anything that is not a plain file, including links and unknown types, is
						// fetched as a directory tree.
						getDirectoryInBackground(localPath, remotePath);
					}
				} // if rows
			} // for i, rows
			// True here only means every selected row was handled or queued; transfer errors
			// happen later inside the jobs.
			return true;
		} catch (final Exception e) {
			Log.debug(e);
		}
		return false;
	}

	/**
	 * Do get file in background
	 * 
	 * @param file the file to get from the host.
	 * @param localPath the local path.
	 * @param remotePath the remote path.
	 */
	public void getFileInBackground(final String file, final String localPath, final String remotePath) {
		// Each file is one job on ftpJobs, so downloads run one at a time in the order queued.
		// Setting the type inside the job ties it to this file's transfer rather than to whichever
		// job ran before.
		final SwingWorker<Void, Vector> getter = new SwingWorker<Void, Vector>() {
			@Override
			public Void doInBackground() {
				try {
					setTransferType(file);
					new FtpUtilities().getFile(ftp, localPath, remotePath, new TransferProgress(FtpPanel.this), 0,
							null);
				} catch (final Exception e) {
				}
				return null;
			}

			@Override
			public void done() {
				// Each finished download relists the local pane on the event thread.
				refreshLocalDir();
			}
		};
		ftpJobs.execute(getter);
	}

	/**
	 * Sets the file transfer mode of a single-file transfer, inside its job. Auto mode picks the
	 * type from the file name.
	 */
	private void setTransferType(final String file) throws IOException {
		// The mode is read when the job runs, not when it was queued. In auto mode FtpUtilities
		// picks the type from the file name; if none of the three icons match, the client's
		// current type is left unchanged.
		if (binaryLocButton.getIcon() == autoIcon) {
			ftp.setFileType(FtpUtilities.getAutoTransferMode(file));
		} else if (binaryLocButton.getIcon() == binaryIcon) {
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
		} else if (binaryLocButton.getIcon() == asciiIcon) {
			ftp.setFileType(FTP.ASCII_FILE_TYPE);
		}
	}

	/**
	 * Do get directory in background
	 * 
	 * @param localPath the local path to get
	 * @param remotePath the path to get to
	 * @throws IOException - if the file cannot be read
	 */
	public void getDirectoryInBackground(final String localPath, final String remotePath) throws IOException {
		// A whole remote tree is copied by FtpGetDirTree as one job, with the icon state mapped to
		// the FtpTask_jscape mode constants in the same way as for single files.
		final SwingWorker<Void, Vector> getter = new SwingWorker<Void, Vector>() {
			@Override
			public Void doInBackground() {
				try {
					final FtpGetDirTree fgdt = new FtpGetDirTree(ftp, localPath, remotePath, new TransferProgress(
							FtpPanel.this), listStyle);
					if (binaryLocButton.getIcon() == autoIcon) {
						fgdt.setTransferMode(FtpTask_jscape.AUTO_MODE);
					} else if (binaryLocButton.getIcon() == binaryIcon) {
						fgdt.setTransferMode(FtpTask_jscape.BINARY);
					} else if (binaryLocButton.getIcon() == asciiIcon) {
						fgdt.setTransferMode(FtpTask_jscape.ASCII);
					}
					fgdt.setTaskStopper(null);
					fgdt.startFileWalker();
				} catch (final Exception e) {
				}
				return null;
			}

			@Override
			public void done() {
				refreshLocalDir();
			}
		};
		ftpJobs.execute(getter);
	}

	/**
	 * Parse put file list selection
	 * 
	 * @return boolean indicating success or failure of putting files
	 */
	boolean putFiles() {
		// Upload path, the mirror of getFiles but with names read from the local table cells.
		// Returns once the jobs are queued.
		final StringBuffer message = new StringBuffer();
		try {
			if (ftp == null) {
				new FtpProfiles(null); // display the connect menu
				return false;
			}
			abortTransfer = false;
			final String locDir = locDirText.getText();
			final String remDir = remDirText.getText();
			final int[] rows = locXferTable.getSelectedRows();
			if (rows.length == 0) {
				JOptionPane.showMessageDialog(null, MessagesGui.getString("pleaseSelectRow"));
				return false;
			}
			for (int i = 0; i < rows.length; i++) {
				// The flag is checked before each row. When it is set, it is cleared, the remote
				// pane is relisted and false is returned; jobs queued for earlier rows still run.
				if (abortTransfer) {
					abortTransfer = false;
					refreshRemoteDir();
					return false;
				}
				if (rows[i] != 0) { // skip parent node
					// Local rows display plain names, so the table cell can be used directly here.
					final String file = locXferModel.getValueAt(rows[i], 1).toString();
					final String localPath = locDir + File.separator + file;
					String remotePath = remDir + "/" + file;
					if (listStyle.equals(FtpDirectoryListParser.NAMES_ONLY_LISTING)) {
						message.append(Messages.getString("FtpGetDirTree.nameOnlyModeMsg") + file);
						remotePath = file;
					}
					final File f = new File(localPath);
					// A path that is not a plain file, including one that no longer exists, is
					// queued as a directory upload.
					if (f.isFile()) {
						// the job puts the file only when it is newer than the remote copy
						putFileInBackground(file, localPath, remotePath);
					} else {
						putDirectoryInBackground(localPath, remotePath);
					}
				} // if rows
			} // for i, rows

			// For uploads, message only holds the names-only notes.
			Log.log(Log.out, message.toString());
			transferSplitPane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			// The relisting job queues behind the transfers. Each worker's done() refreshes the
			// local side.
			refreshRemoteDir();
			return true;
		} catch (final Exception e) {
			transferSplitPane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			Log.debug(e);
		}
		return false;
	}

	/**
	 * Do put file in background
	 * 
	 * @param file the file to put
	 * @param localPath the local path to put
	 * @param remotePath the path to put to
	 */
	public void putFileInBackground(final String file, final String localPath, final String remotePath) {
		// remDir is read on the event thread when the job is queued, so a later change of the
		// shown path does not affect this job's comparison.
		final String remDir = remDirText.getText();
		final SwingWorker<Void, Vector> putter = new SwingWorker<Void, Vector>() {
			@Override
			public Void doInBackground() {
				try {
					// newRemFile compares the local modified time with the remote entry; when it
					// returns false the upload is logged as skipped and the job ends.
					if (!new FtpUtilities().newRemFile(ftp, new Date(new File(localPath).lastModified()), remDir,
							remotePath, listStyle, 0, null)) {
						Log.log(Log.out, remotePath + MessagesGui.getString("newFilExiMsg"));
						return null;
					}
					setTransferType(file);
					new FtpUtilities().putFile(ftp, localPath, remotePath, new TransferProgress(FtpPanel.this), 0, null);
				} catch (final Exception e) {
				}
				return null;
			}

			@Override
			public void done() {
				// Each upload relists the local pane. The remote relisting queued by putFiles runs
				// after all the uploads because it sits behind them on ftpJobs.
				refreshLocalDir();
			}
		};
		ftpJobs.execute(putter);
	}

	/**
	 * Do put directory in background
	 * 
	 * @param localPath the local path to put.
	 * @param remotePath the path to put to.
	 * @throws IOException - if the file cannot be read.
	 */
	public void putDirectoryInBackground(final String localPath, final String remotePath) throws IOException {
		// A whole local tree is sent by FtpPutDirTree as one job, with the same icon-to-mode
		// mapping as downloads.
		final SwingWorker<Void, Vector> putter = new SwingWorker<Void, Vector>() {
			@Override
			public Void doInBackground() {
				try {
					final FtpPutDirTree fpdt = new FtpPutDirTree(ftp, localPath, remotePath,
							new TransferProgress(FtpPanel.this), listStyle);
					if (binaryLocButton.getIcon() == autoIcon) {
						fpdt.setTransferMode(FtpTask_jscape.AUTO_MODE);
					} else if (binaryLocButton.getIcon() == binaryIcon) {
						fpdt.setTransferMode(FtpTask_jscape.BINARY);
					} else if (binaryLocButton.getIcon() == asciiIcon) {
						fpdt.setTransferMode(FtpTask_jscape.ASCII);
					}
					fpdt.setTaskStopper(null);
					fpdt.startFileWalker();
				} catch (final Exception e) {
				}
				return null;
			}

			@Override
			public void done() {
				refreshLocalDir();
			}
		};
		ftpJobs.execute(putter);
	}

	/**
	 * Initialises the table models with a seed row of default data
	 */
	public void initializeTransferPanelData() {
		// Each model starts with one seed row so column widths can be applied before any real data
		// exists; the constructor removes the row afterwards. If an exception is thrown here, the
		// models stay null and building the tables fails.
		try {
			// Create a seed array for the data of the table
			final Object[][] locXferSeedData = new Object[1][locXferColumnNames.length];
			// icon
			locXferSeedData[0][0] = Images.getImageIcon("TaskTypes.FTP");
			locXferSeedData[0][1] = "Really Really Really long name";
			locXferSeedData[0][2] = "256 Kb";
			locXferSeedData[0][3] = "file";
			locXferSeedData[0][4] = "wed, dec 23, 2001, 12:24 pm";
			locXferSeedData[0][5] = "drwh";

			locXferModel = new SimpleTableModel(locXferSeedData, locXferColumnNames);

			// right xfer table
			final Object[][] remXferSeedData = new Object[1][remXferColumnNames.length];
			// icon
			remXferSeedData[0][0] = Images.getImageIcon("TaskTypes.FTP");
			remXferSeedData[0][1] = "Really Really Really long name";
			remXferSeedData[0][2] = "Test";
			remXferSeedData[0][3] = "test";
			remXferSeedData[0][4] = "wed, dec 23, 2001, 12:24 pm";
			remXferSeedData[0][5] = "drwxrwxrwx";

			remXferModel = new SimpleTableModel(remXferSeedData, remXferColumnNames);
		} catch (final Exception e) {
			Log.debug(e);
		}
	}

	/**
	 * Loads a local directory
	 */
	void loadLocalDir() {
		try {
			// Only directories can be chosen, and nothing changes unless the user approves the
			// dialog.
			final JFileChooser chooser = new JFileChooser();
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			final int returnVal = chooser.showOpenDialog(null);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				final String dir = chooser.getSelectedFile().getPath();
				locDirText.setText(dir);
				displayLocalDir(dir);
			}
		} catch (final Exception e) {
			output(e.getMessage());
			Log.debug(e);
		}
	}

	/**
	 * Refreshes local directory, uses current directory cursor indicates activity to window
	 */
	void refreshLocalDir() {
		try {
			// displayLocalDir returns as soon as its worker starts, so the wait cursor is reset
			// before the listing has finished.
			transferSplitPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			displayLocalDir(locDirText.getText());
			transferSplitPane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		} catch (final Exception e) {
			transferSplitPane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			output(e.getMessage());
			Log.debug(e);
		}
	}

	/**
	 * Loads a remote directoty with user input
	 */
	void loadRemoteDir() {
		// The directory change runs directly on the event thread. The listing then uses the
		// server's working directory, so a rejected path simply relists the unchanged directory,
		// and the reply shows the result.
		try {
			if (ftp != null) {
				final JTextField tf = new JTextField(25);
				final String dirName = JOptionPane.showInputDialog(tf, MessagesGui.getString("enterDirectoryPath"));
				if (dirName == null) {
					return;
				}
				ftp.changeWorkingDirectory(dirName);
				displayRemoteDir(new FtpUtilities().getWorkingDirectory(ftp));
				output(ftp.getReplyString());
			} else {
				new FtpProfiles(null); // display the connect menu
			}
		} catch (final Exception e) {
			output(e.getMessage());
			Log.debug(e);
		}
	}

	/**
	 * Refreshes remote pane and displays dir files cursored to indicate activity
	 */
	void refreshRemoteDir() {
		try {
			// Relists the path shown in the text field, queued behind any pending FTP jobs. The
			// reply printed now is the one from the last command that finished, not from this
			// listing.
			if (ftp != null) {
				transferSplitPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				displayRemoteDir(remDirText.getText());
				output(ftp.getReplyString());
				transferSplitPane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			} else {
				new FtpProfiles(null); // display the connect menu
			}
		} catch (final Exception e) {
			transferSplitPane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			output(e.getMessage());
			Log.debug(e);
		}
	}

	/**
	 * Opens the selected local directory, or the parent directory when the first row is selected
	 */
	void locXferDblClk() {
		try {
			// getSelectedRow gives the first selected row, or -1 when nothing is selected.
			final int sel = locXferTable.getSelectedRow();
			final String dir = locDirText.getText();
			File f;
			if (sel == 0) { // go up one directory level
				transferSplitPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				f = new File(dir);
				// At a filesystem root getParentFile is null, so nothing changes.
				if (f.getParentFile() != null) {
					final String parent = f.getParentFile().getPath();
					locDirText.setText(parent);
					displayLocalDir(parent);
				}
				transferSplitPane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			} else {
				final String file = locXferModel.getValueAt(sel, 1).toString();
				final String filePath = dir + File.separator + file;
				f = new File(filePath);
				// Double-clicking a file does nothing; only directories are opened.
				if (f.isDirectory()) {
					transferSplitPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					locDirText.setText(filePath);
					displayLocalDir(filePath);
					transferSplitPane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}
		} catch (final Exception e) {
			transferSplitPane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			output(e.getMessage());
			Log.debug(e);
		}
	}

	/**
	 * Opens the selected remote directory, or the parent directory when the first row is selected
	 */
	void remXferDblClk() {
		try {
			if (ftp == null) {
				new FtpProfiles(null); // display the connect menu
				return;
			}
			final int sel = remXferTable.getSelectedRow();
			final String dir = remDirText.getText();
			if (sel == 0) { // go up one directory level
				transferSplitPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				// The server changes to its parent directory, and the pane is relisted only if the
				// server accepted the change.
				if (ftp.changeToParentDirectory()) {
					displayRemoteDir(new FtpUtilities().getWorkingDirectory(ftp));
				}
				transferSplitPane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			} else if (fileList[sel - 1].isDirectory()) {
				transferSplitPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				// The new path is the shown path plus the entry's real name from fileList, so link
				// rows use the link name, not the "name->target" text.
				final String filePath = dir + "/" + fileList[sel - 1].getName();
				if (ftp.changeWorkingDirectory(filePath)) {
					displayRemoteDir(new FtpUtilities().getWorkingDirectory(ftp));
				}
				transferSplitPane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		} catch (final Exception e) {
			transferSplitPane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			output(e.getMessage());
			Log.debug(e);
		}
	}

	/**
	 * Make local directory with assistance from user
	 */
	void makeLocalDir() {
		try {
			final JTextField tf = new JTextField(25);
			final String parent = locDirText.getText();
			final String dirName = JOptionPane.showInputDialog(tf, MessagesGui.getString("enterDirectoryName"));
			if (dirName == null) {
				return;
			}
			// mkdir creates a single level and returns false if the directory exists or its parent
			// is missing; on false only a permission message is shown.
			final String child = parent + File.separator + dirName;
			final File f = new File(child);
			if (f.mkdir()) {
				displayLocalDir(parent);
			} else {
				output(MessagesGui.getString("chkPerMsg"));
			}
		} catch (final Exception e) {
			output(e.getMessage());
			Log.debug(e);
		}
	}

	/**
	 * Make remote directory with assistance from user
	 */
	void makeRemoteDir() {
		try {
			if (ftp == null) {
				new FtpProfiles(null); // display the connect menu
				return;
			}
			final JTextField tf = new JTextField(25);
			final String parent = new FtpUtilities().getWorkingDirectory(ftp);
			// If the server's working directory differs from the shown path, only the text is
			// corrected and nothing is created. Because makeDirectory is relative to the server's
			// working directory, this check makes the new folder land where the user is looking.
			if (!parent.equals(remDirText.getText())) { // set text and do
				// nothing
				remDirText.setText(parent);
				return;
			}
			final String dirName = JOptionPane.showInputDialog(tf, MessagesGui.getString("enterDirectoryName"));
			if (dirName == null) {
				return;
			}
			// The name is sent as given, relative to the server's working directory.
			if (ftp.makeDirectory(dirName)) {
				displayRemoteDir(parent);
			} else {
				output(MessagesGui.getString("chkPerMsg"));
			}
		} catch (final Exception e) {
			output(e.getMessage());
			Log.debug(e);
		}
	}

	/**
	 * Delete the selected local files and empty directories; a message is displayed for directories that are not
	 * empty
	 */
	void deleteLocalObject() {
		try {
			final String dir = locDirText.getText();
			final int[] rows = locXferTable.getSelectedRows();
			if (rows.length == 0) {
				JOptionPane.showMessageDialog(null, MessagesGui.getString("pleaseSelectRow"));
				return;
			}
			final int del = JOptionPane.showConfirmDialog(null, MessagesGui.getString("EmailNotify.confirmDelete"),
					MessagesGui.getString("EmailNotify.confirmDelete"), JOptionPane.YES_NO_OPTION);
			if (del != JOptionPane.YES_OPTION) {
				return;
			}
			// Each successful delete starts a relisting, but the rebuilt table only arrives in
			// done() after this loop has returned, so every row index still refers to the listing
			// the user selected from.
			for (int i = rows.length - 1; i >= 0; i--) {
				if (rows[i] != 0) {
					final String file = locXferModel.getValueAt(rows[i], 1).toString();
					// Joined with "/", which java.io.File also accepts on Windows.
					final String filePath = dir + "/" + file;
					final File f = new File(filePath);
					if (f.isFile()) {
						if (!f.delete()) {
							output(MessagesGui.getString("cannotDelFilMsg"));
						} else {
							displayLocalDir(dir);
						}
					} else {
						// Anything that is not a plain file is handled as a directory and removed
						// only when its listing is empty.
						final File[] list = f.listFiles();
						if (list.length == 0) {
							if (!f.delete()) {
								output(MessagesGui.getString("cannotDelDirMsg"));
							} else {
								displayLocalDir(dir);
							}
						} else {
							output(MessagesGui.getString("dirNotEmpMsg"));
						}
					}
				}
			}
		} catch (final Exception e) {
			output(e.getMessage());
			Log.debug(e);
		}
	}

	/**
	 * Delete remote file or directory
	 */
	void deleteRemoteObject() {
		try {
			if (ftp == null) {
				new FtpProfiles(null); // display the connect menu
				return;
			}
			// Same guard as makeRemoteDir: the deletes use paths built from the server's working
			// directory, so they run only when that matches the shown path.
			final String dir = new FtpUtilities().getWorkingDirectory(ftp);
			if (!dir.equals(remDirText.getText())) { // set text and do
				// nothing
				remDirText.setText(dir);
				return;
			}
			final int[] rows = remXferTable.getSelectedRows();
			if (rows.length == 0) {
				JOptionPane.showMessageDialog(null, MessagesGui.getString("pleaseSelectRow"));
				return;
			}
			final int del = JOptionPane.showConfirmDialog(null, MessagesGui.getString("EmailNotify.confirmDelete"),
					MessagesGui.getString("EmailNotify.confirmDelete"), JOptionPane.YES_NO_OPTION);
			if (del != JOptionPane.YES_OPTION) {
				return;
			}
			// Names come from fileList by row - 1 and are captured before any refresh, so all
			// selected names belong to the listing the user saw. The deletes run as one job;
			// the relistings they ask for queue behind it.
			final FTPFile[] list = fileList;
			// rows and dir are captured by the job. Rows are processed from last to first, and
			// each success queues a relisting behind this job.
			ftpJobs.execute(new Runnable() {
				@Override
				public void run() {
					try {
						for (int i = rows.length - 1; i >= 0; i--) {
							if (rows[i] != 0) {
								final String name = list[rows[i] - 1].getName();
								if (list[rows[i] - 1].isDirectory()) {
									// When removeDirectory fails, the user sees the "not empty"
									// message whatever the server's reason was.
									if (ftp.removeDirectory(dir + "/" + name)) {
										displayRemoteDir(new FtpUtilities().getWorkingDirectory(ftp));
										output(ftp.getReplyString());
									} else {
										output(MessagesGui.getString("dirNotEmp2Msg"));
									}
								} else if (ftp.deleteFile(dir + "/" + name)) {
									displayRemoteDir(new FtpUtilities().getWorkingDirectory(ftp));
									output(ftp.getReplyString());
								} else {
									output(MessagesGui.getString("permMsg"));
								}
							}
						}
					} catch (final Exception e) {
						output(e.getMessage());
						Log.debug(e);
					}
				}
			});
		} catch (final Exception e) {
			output(e.getMessage());
			Log.debug(e);
		}
	}

	/**
	 * Rename local file with assistance from user
	 */
	void renameLocalObject() {
		try {
			final int sel = locXferTable.getSelectedRow();
			// A value below 1 covers both no selection (-1) and the "go up" row.
			if (sel < 1) {
				JOptionPane.showMessageDialog(null, MessagesGui.getString("pleaseSelectRow"));
				return;
			}
			final String dir = locDirText.getText();
			final JTextField tf = new JTextField(25);
			final String name = JOptionPane.showInputDialog(tf, MessagesGui.getString("enterNewName"));
			if (name == null) {
				return;
			}
			final String oldName = locXferModel.getValueAt(sel, 1).toString();
			final File oldPath = new File(dir + File.separator + oldName);
			final File newPath = new File(dir + File.separator + name);
			// The pane is relisted whether or not renameTo succeeded, so the table shows the
			// actual result.
			oldPath.renameTo(newPath);
			displayLocalDir(dir);
		} catch (final Exception e) {
			output(e.getMessage());
			Log.debug(e);
		}
	}

	/**
	 * Rename remote file with assistance from user
	 */
	void renameRemoteObject() {
		try {
			if (ftp == null) {
				new FtpProfiles(null); // display the connect menu
				return;
			}
			final int sel = remXferTable.getSelectedRow();
			if (sel < 1) {
				JOptionPane.showMessageDialog(null, MessagesGui.getString("pleaseSelectRow"));
				return;
			}
			// The directory is read before the dialog and used for the relisting afterwards.
			final String dir = new FtpUtilities().getWorkingDirectory(ftp);
			final JTextField tf = new JTextField(25);
			final String newName = JOptionPane.showInputDialog(tf, MessagesGui.getString("enterNewName"));
			if (newName == null) {
				return;
			}
			// The real name comes from fileList, not the displayed "name->target" text.
			final String oldName = fileList[sel - 1].getName();
			// The rename is relative to the server's working directory.
			ftp.rename(oldName, newName);
			displayRemoteDir(dir);
		} catch (final Exception e) {
			output(e.getMessage());
			Log.debug(e);
		}
	}

	/**
	 * View local file
	 */
	void viewLoc() {
		try {
			final int sel = locXferTable.getSelectedRow();
			// Rejects no selection and the "go up" row.
			if (sel < 1) {
				JOptionPane.showMessageDialog(null, MessagesGui.getString("pleaseSelectRow"));
				return;
			}
			final String dir = locDirText.getText();
			final String file = locXferModel.getValueAt(sel, 1).toString();
			final String filePath = dir + File.separator + file;
			displayFile(filePath, file, dir);
		} catch (final Exception e) {
			output(e.getMessage());
			Log.debug(e);
		}
	}

	/**
	 * View remote file
	 */
	void viewRem() {
		try {
			if (ftp == null) {
				new FtpProfiles(null); // display the connect menu
				return;
			}
			final int sel = remXferTable.getSelectedRow();
			if (sel < 1) {
				JOptionPane.showMessageDialog(null, MessagesGui.getString("pleaseSelectRow"));
				return;
			}
			// The path uses the server's working directory rather than the shown text.
			final String dir = new FtpUtilities().getWorkingDirectory(ftp);
			final String file = fileList[sel - 1].getName();
			final String remotePath = dir + "/" + file;

			// Remote files are downloaded for viewing into a "temp" folder under user.home. mkdir
			// creates only that last level, and its result is ignored, so an existing folder is
			// fine.
			final String localDir = System.getProperty("user.home") + File.separator + "temp";
			if (!isWithinDirectory(localDir, file)) {
				output("Invalid file name: " + file);
				return;
			}
			new File(localDir).mkdir();
			final String localPath = localDir + File.separator + file;

			// The directory is listed again to find the entry. If the name is not found, the null
			// result makes the next line throw, and the catch below reports it.
			final FTPFile ftpFile = getFtpFile(dir, file);
			if (!ftpFile.isFile()) {
				JOptionPane.showMessageDialog(null, MessagesGui.getString("viewMsg"));
				return;
			}

			output(MessagesGui.getString("downWaitMsg"));
			// Viewing always uses the automatic type chosen from the file name, whatever the
			// toggle shows, and it leaves the client's file type changed.
			ftp.setFileType(FtpUtilities.getAutoTransferMode(file));
			// This download runs directly on the event thread, not on ftpJobs, with the file size
			// passed in for the progress display.
			new FtpUtilities().getFile(ftp, localPath, remotePath, new TransferProgress(this), ftpFile.getSize(), null);

			displayFile(localPath, file, localDir);
		} catch (final Exception e) {
			output(e.getMessage());
			Log.debug(e);
		}
	}

	/**
	 * Get FTPFile object for a file
	 * 
	 * @param dir the parent directory.
	 * @param filename specific file to retreive.
	 * @return FTPFile - the matching entry, or null if not found.
	 */
	FTPFile getFtpFile(final String dir, final String filename) {
		try {
			// Makes a fresh listing of dir with the connection's list style and returns the first
			// entry whose name matches exactly; it returns null when the name is missing or the
			// listing fails.
			final FtpDirectoryListParser fdlp = new FtpDirectoryListParser(ftp, dir, listStyle);
			final FTPFile[] dirContent = fdlp.getFileList();
			for (int i = 0; i < dirContent.length; i++) {
				if (dirContent[i].getName().equals(filename)) {
					return dirContent[i];
				}
			}
		} catch (final Exception e) {
			Log.debug(e);
			Log.log(Log.out, e.getLocalizedMessage());
		}
		return null;
	}

	/**
	 * Displays a file: files without an extension go to the log viewer, others are opened with the desktop
	 * application, falling back to the log viewer.
	 */
	void displayFile(final String filepath, final String filename, final String dir) {
		try {
			// Checks for a dot anywhere in the name: "README" goes to the log viewer, while
			// "a.txt" and ".profile" go to the desktop application, with the log viewer used if
			// opening fails.
			if (filename.indexOf(".") == -1) {
				new LogViewer(new File(filepath), filepath, true, true, true, true, false);
			} else {
				try {
					Desktop.getDesktop().open(new File(filepath));
				} catch (final Exception e1) {
					new LogViewer(new File(filepath), filepath, true, true, true, true, false);
				}
			}
		} catch (final Exception e) {
			Log.debug(e);
			Log.log(Log.out, e.getLocalizedMessage());
		}
	}

	/**
	 * Checks that a name joined to a directory resolves to a location inside that directory.
	 */
	private static boolean isWithinDirectory(final String dir, final String name) {
		// Both paths are made absolute and normalized, so ".." segments are resolved. With dir
		// "/tmp", "a.txt" gives "/tmp/a.txt", which passes; "../x" gives "/x" and "." gives "/tmp"
		// itself, and both fail. Path.startsWith compares whole name elements, so "/tmpx" is not
		// inside "/tmp".
		final Path base = new File(dir + File.separator).toPath().toAbsolutePath().normalize();
		final Path target = new File(dir + File.separator + name).toPath().toAbsolutePath().normalize();
		return target.startsWith(base) && !target.equals(base);
	}

	/**
	 * Return splitpane for this class
	 * 
	 * @return this class ftp panel.
	 */
	public JSplitPane getTransferSplitPane() {
		return transferSplitPane;
	}

	/**
	 * Output messages to all out/display panel.
	 * 
	 * @param message the message to print.
	 */
	void output(final String message) {
		try {
			// Empty messages and an exact repeat of the previous message are dropped. A null
			// message, such as e.getMessage() from an exception without text, throws a
			// NullPointerException that is caught below and only logged.
			if (message.equals(previousMessage) || message.length() == 0) {
				return;
			}
			previousMessage = message;
			// A line ending is added only when the message does not already end with one.
			if (message.endsWith(Paths.line)) {
				outputArea.append(message);
			} else {
				outputArea.append(message + Paths.line);
			}
			Log.log(Log.out, message);
			String text = outputArea.getText();
			// Once the text passes 200,000 characters, its first 100,000 are dropped: 200,050
			// characters become 100,050.
			if (text.length() > 200000) {
				text = text.substring(100000);
				outputArea.setText(text);
			}
			// Moves the caret to the last character so the area scrolls to the newest message;
			// text is the trimmed content when trimming happened.
			outputArea.setCaretPosition(text.length() - 1);
		} catch (final RuntimeException e) {
			Log.debug(e);
		}
	}

	public JSplitPane transferSplitPane;
	public JSplitPane verticalSplitPane;
	/**
	 * Null means not connected; most remote handlers test this before using it and otherwise open
	 * the profile dialog.
	 */
	public FTPClient ftp;
	/** FTPClient is not safe for use from several threads: all work on ftp runs here, one job after another. */
	private final ExecutorService ftpJobs = Executors.newSingleThreadExecutor();
	/**
	 * Static, so setting or clearing it affects every FtpPanel in the JVM.
	 */
	public static boolean abortTransfer = false;
	private JPanel ftpPanel;

	private DefaultTableModel locXferModel, remXferModel;
	/**
	 * Column order must match the six data cells built in the listing methods; the blank first
	 * header is the icon column.
	 */
	public final Object[] remXferColumnNames = { "   ", MessagesGui.getString("FtpPanel.nameCol"),
			MessagesGui.getString("FtpPanel.sizeCol"), MessagesGui.getString("FtpPanel.typeCol"),
			MessagesGui.getString("FtpPanel.modifiedCol"), MessagesGui.getString("FtpPanel.attributesCol") };

	public final Object[] locXferColumnNames = { "   ", MessagesGui.getString("FtpPanel.nameCol"),
			MessagesGui.getString("FtpPanel.sizeCol"), MessagesGui.getString("FtpPanel.typeCol"),
			MessagesGui.getString("FtpPanel.modifiedCol"), MessagesGui.getString("FtpPanel.attributesCol") };

	private JFrame mainFrame;
	private JTable locXferTable, remXferTable;

	private JButton binaryLocButton, binaryRemButton;
	/**
	 * These names key each table's column widths inside the shared settings file.
	 */
	private String ftpLocTableName = "FTP_LOC_TABLE";
	private String ftpRemTableName = "FTP_REM_TABLE";
	private String propFileHeader = "FTP_PANEL_DATA";

	private JPanel locXferPanel, remXferPanel;
	private JScrollPane locXferTableScrollPane, remXferTableScrollPane;
	/**
	 * Set by connectHost from the connection, and passed to every listing parser and directory
	 * walker.
	 */
	private String listStyle;
	/**
	 * The current remote listing, replaced by each displayRemoteDir job. Remote row r ≥ 1 maps to
	 * fileList[r - 1] only while the table shows this same listing.
	 */
	private FTPFile[] fileList;

	private JTextField locDirText, remDirText;
	private JLabel hostLabel;

	private JButton connectButton, taskButton, closeButton, modeButton, helpButton, newBrowserButton,
			columnWidthButton;
	private JButton homeRemButton, chdirRemButton, mkdirRemButton, viewRemButton, deleteRemButton, renameRemButton,
			xferRemButton, refreshRemButton;
	private JButton homeLocButton, chdirLocButton, mkdirLocButton, viewLocButton, deleteLocButton, renameLocButton,
			xferLocButton, refreshLocButton;

	/**
	 * autoIcon is the same image as the task button's icon; the mode code compares these fields by
	 * reference, never by image content.
	 */
	private final ImageIcon autoIcon = Images.TOOLS24;
	private final ImageIcon asciiIcon = Images.ASCII24;
	private final ImageIcon binaryIcon = Images.BINARY24;

	/**
	 * Null until connectHost succeeds.
	 */
	private String remHomeDir;
	/**
	 * Lower-cased so the "windows" prefix test matches names such as "Windows 11".
	 */
	private String os = System.getProperty("os.name").toLowerCase();
	private JTextArea outputArea = new JTextArea(10, 80);
	/**
	 * Starts empty, and output drops empty messages anyway, so the first real message is always
	 * shown.
	 */
	private String previousMessage = "";

}
