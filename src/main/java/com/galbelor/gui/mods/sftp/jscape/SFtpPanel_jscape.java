/*
 * Builds a two-pane SFTP file browser and keeps its network work off the event thread. Button
 * clicks arrive in actionPerformed. Local navigation is handled there at once, and remote work
 * goes to run(), whose single timer thread executes tasks in the order they were queued. Listings
 * built on that thread reach the tables through SwingUtilities.invokeLater. Both tables share one
 * layout: row 0 is the go-up row and row r > 0 shows entry r - 1 of the sorted listing, and each
 * selection handler relies on that rule. The get, put and delete methods check isConnected first,
 * and output moves each message onto the event thread before writing it.
 */
package com.galbelor.gui.mods.sftp.jscape;

import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.sftp.jscape.SFtpUtilities_jscape;
import com.galbelor.engine.mods.sftp.jscape.SSH2Connect_jscape;
import com.galbelor.engine.utils.Log;
import com.galbelor.gui.MessagesGui;
import com.galbelor.gui.core.SimpleTableModel;
import com.galbelor.gui.utils.CopyPasteClipboard;
import com.galbelor.gui.utils.HelpFile;
import com.galbelor.gui.utils.Images;
import com.jscape.filetransfer.FileTransfer;
import com.jscape.filetransfer.FileTransferException;
import com.jscape.filetransfer.FileTransferRemoteFile;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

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
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * The SFTP browser's panel: the local and the remote directory side by side, each a table whose
 * first row goes one directory up, and the session log below (fed by OutputUpdater). Connect,
 * get, put and delete run on one background timer thread (SFtpConnectThread, GetFiles, PutFiles,
 * DeleteRemoteFiles), one after the other, so the SFTP session is used by one action at a time.
 */
public class SFtpPanel_jscape implements ActionListener {

	private final JFrame mainFrame;
	/**
	 * Daemon timer, so it does not keep the JVM alive. java.util.Timer runs its tasks one at a
	 * time on its own thread, and that is what keeps actions on the session from overlapping.
	 */
	private final Timer timer = new Timer(true);
	private FileTransfer fileTransfer;
	/**
	 * Remote directory read right after connecting, used by the home button. It is "." when the
	 * session could not report it, and empty until the first connect.
	 */
	private String remHomeDir = "";

	/** The latest remote listing; remote table row r shows remoteList[r - 1]. */
	FileTransferRemoteFile[] remoteList = new FileTransferRemoteFile[0];

	/**
	 * Column 0 holds the type icon, 1 the name that putFiles and locDblClk read back, 2 the size,
	 * 3 the type and 4 the modified time.
	 */
	final Object[] columnNames = { "   ", MessagesGui.getString("FtpPanel.nameCol"),
			MessagesGui.getString("FtpPanel.sizeCol"), MessagesGui.getString("FtpPanel.typeCol"),
			MessagesGui.getString("FtpPanel.modifiedCol") };
	/**
	 * Both models start empty; fill replaces their rows and always puts the go-up row first.
	 */
	final DefaultTableModel locModel = new SimpleTableModel(new Object[0][0], columnNames);
	final DefaultTableModel remModel = new SimpleTableModel(new Object[0][0], columnNames);
	final JTable locTable = new JTable(locModel);
	final JTable remTable = new JTable(remModel);
	final JTextField locDirText = new JTextField(15);
	final JTextField remDirText = new JTextField(15);
	final JTextArea outputArea = new JTextArea(10, 80);
	private final JLabel hostLabel = new JLabel("", SwingConstants.RIGHT);
	private final JPanel sftpPane;
	private final JSplitPane transferSplitPane;
	/**
	 * Last message written by output, kept so that an identical message arriving right after it is
	 * dropped.
	 */
	private String previousMessage = "";

	/**
	 * @param f the browser window, parent of the dialogs
	 */
	public SFtpPanel_jscape(JFrame f) {
		mainFrame = f;

		final JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		toolBar.add(button(MessagesGui.getString("FtpPanel.connectButton"), Images.CONNECT24, "connect",
				"FtpPanel.connectTooltip"));
		toolBar.add(button(MessagesGui.getString("FtpPanel.closeButton"), Images.EXIT24, "closeConnection",
				"FtpPanel.closeConnection"));
		toolBar.add(button(MessagesGui.getString("FtpPanel.helpButton"), Images.HELP24, "help", null));

		locDirText.setEditable(false);
		locDirText.addMouseListener(new CopyPasteClipboard(locDirText));
		final JToolBar locBar = new JToolBar(JToolBar.VERTICAL);
		locBar.setFloatable(false);
		locBar.add(button(null, Images.HOUSE24, "homeLoc", "FtpPanel.homeTooltip"));
		locBar.add(button(null, Images.DIR24, "chdirLoc", "FtpPanel.chdirTooltip"));
		locBar.add(button(null, Images.FORWARD24, "putLoc", "FtpPanel.locXferTooltip"));
		locBar.add(button(null, Images.REFRESH24, "refreshLoc", "FtpPanel.refreshTooltip"));
		final JPanel locPanel = new JPanel(new BorderLayout());
		locPanel.add(locDirText, BorderLayout.NORTH);
		locPanel.add(new JScrollPane(table(locTable)), BorderLayout.CENTER);
		locPanel.add(locBar, BorderLayout.EAST);

		remDirText.setEditable(false);
		remDirText.addMouseListener(new CopyPasteClipboard(remDirText));
		final JToolBar remBar = new JToolBar(JToolBar.VERTICAL);
		remBar.setFloatable(false);
		remBar.add(button(null, Images.HOUSE24, "homeRem", "FtpPanel.homeTooltip"));
		remBar.add(button(null, Images.BACK24, "getRem", "FtpPanel.remXferTooltip"));
		remBar.add(button(null, Images.CUT24, "deleteRem", "FtpPanel.deleteTooltip"));
		remBar.add(button(null, Images.REFRESH24, "refreshRem", "FtpPanel.refreshTooltip"));
		final JPanel remHostPanel = new JPanel(new BorderLayout());
		remHostPanel.add(remDirText, BorderLayout.CENTER);
		remHostPanel.add(hostLabel, BorderLayout.EAST);
		final JPanel remPanel = new JPanel(new BorderLayout());
		remPanel.add(remHostPanel, BorderLayout.NORTH);
		remPanel.add(new JScrollPane(table(remTable)), BorderLayout.CENTER);
		remPanel.add(remBar, BorderLayout.WEST);

		// Resize weight 0.5 splits extra width evenly between the local and remote sides; the
		// vertical split below gives the file panes three quarters of any extra height.
		transferSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, locPanel, remPanel);
		transferSplitPane.setOneTouchExpandable(true);
		transferSplitPane.setDividerSize(10);
		transferSplitPane.setResizeWeight(0.5);

		outputArea.setEditable(false);
		final JSplitPane verticalSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, transferSplitPane,
				new JScrollPane(outputArea));
		verticalSplitPane.setOneTouchExpandable(true);
		verticalSplitPane.setDividerSize(10);
		verticalSplitPane.setResizeWeight(0.75);

		sftpPane = new JPanel(new BorderLayout());
		sftpPane.add(toolBar, BorderLayout.NORTH);
		sftpPane.add(verticalSplitPane, BorderLayout.CENTER);

		// Only a double click navigates; the first click of it has already selected the row that
		// locDblClk and remDblClk read.
		locTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					locDblClk();
				}
			}
		});
		remTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					remDblClk();
				}
			}
		});

		// Initial local listing; when the constructor runs off the event thread, displayLocalDir
		// defers itself.
		displayLocalDir(System.getProperty("user.home"));
	}

	public JPanel getSFtpPane() {
		return sftpPane;
	}

	public JSplitPane getTransferSplitPane() {
		return transferSplitPane;
	}

	/**
	 * @return the SFTP session, or null before the first connect
	 */
	public FileTransfer getFileTransfer() {
		return fileTransfer;
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		// Local commands run here on the event thread, while remote listing and transfers go
		// through run so the event thread does not wait on them. An exception from any command is
		// shown in the log area and logged.
		try {
			final String cmd = ae.getActionCommand();
			if (cmd.equals("connect")) {
				// The profile dialog shows itself from its constructor, and its connect button
				// queues the connection on this panel's timer.
				new SFtpProfiles_jscape(this);
			} else if (cmd.equals("closeConnection")) {
				// Disconnect is queued behind any transfer still pending, so it runs only after
				// those tasks finish.
				run(new TimerTask() {
					@Override
					public void run() {
						disconnect();
					}
				});
			} else if (cmd.equals("help")) {
				new HelpFile(MessagesGui.getString("Automize.sftpBrowser") + "-J");
			} else if (cmd.equals("homeLoc")) {
				displayLocalDir(System.getProperty("user.home"));
			} else if (cmd.equals("chdirLoc")) {
				// The chooser opens at the current local directory and allows only directories to
				// be picked.
				final JFileChooser chooser = new JFileChooser(locDirText.getText());
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				if (chooser.showOpenDialog(mainFrame) == JFileChooser.APPROVE_OPTION) {
					displayLocalDir(chooser.getSelectedFile().getPath());
				}
			} else if (cmd.equals("refreshLoc")) {
				displayLocalDir(locDirText.getText());
			} else if (cmd.equals("putLoc")) {
				// isConnected and hasSelection report to the user themselves, so a false result
				// needs no further message here.
				if (isConnected() && hasSelection(locTable)) {
					run(new PutFiles(this));
				}
			} else if (cmd.equals("homeRem")) {
				if (isConnected()) {
					showRemoteDir(remHomeDir);
				}
			} else if (cmd.equals("refreshRem")) {
				if (isConnected()) {
					showRemoteDir(remDirText.getText());
				}
			} else if (cmd.equals("getRem")) {
				if (isConnected() && hasSelection(remTable)) {
					run(new GetFiles(this));
				}
			} else if (cmd.equals("deleteRem")) {
				// The confirm dialog appears only after the connection and selection checks pass,
				// because && stops at the first false.
				if (isConnected() && hasSelection(remTable) && JOptionPane.showConfirmDialog(mainFrame,
						MessagesGui.getString("EmailNotify.confirmDelete"), MessagesGui.getString("EmailNotify.confirmDelete"),
						JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
					run(new DeleteRemoteFiles(this));
				}
			}
		} catch (Exception e) {
			output(e.getMessage());
			Log.debug(e);
		}
	}

	/**
	 * Runs an action on the panel's background thread, after the ones before it.
	 */
	void run(TimerTask task) {
		// Delay 0 queues the task at once, but it still waits for earlier tasks on the same timer
		// thread.
		timer.schedule(task, 0);
	}

	/**
	 * Connects with an SSH profile and lists the remote login directory (background thread).
	 */
	void connectHost(String profile) {
		// Any old session is closed first. If the new connect returns null, fileTransfer is left
		// as it was and a failure line naming the profile is written.
		disconnect();
		final FileTransfer ft = new SSH2Connect_jscape().connect(profile, null, "", new OutputUpdater(outputArea), false);
		if (ft == null) {
			output(MessagesGui.getString("faiConnMsg") + " " + profile);
			return;
		}
		fileTransfer = ft;
		try {
			// Read before any directory change, so this is the directory the new session starts
			// in.
			remHomeDir = ft.getDir();
		} catch (FileTransferException e) {
			remHomeDir = ".";
		}
		// hostLabel is a Swing component and this method runs on the timer thread, so the update
		// is posted to the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				hostLabel.setText(profile);
			}
		});
		listRemoteDir(remHomeDir);
	}

	/**
	 * Downloads the selected remote files and directories into the local directory.
	 */
	boolean getFiles() {
		if (!isConnected()) {
			return false;
		}
		// Target directory, selection and listing are read once up front. remoteList is held in a
		// local so a listing swapped in on the event thread mid-loop cannot shift which entry a
		// row refers to.
		final String locDir = locDirText.getText();
		final int[] rows = remTable.getSelectedRows();
		final FileTransferRemoteFile[] list = remoteList;
		try {
			// Both working directories are set first so the downloads can use bare names. If
			// either call fails, nothing is downloaded.
			fileTransfer.setDir(remDirText.getText());
			fileTransfer.setLocalDir(new File(locDir));
		} catch (FileTransferException e) {
			output(e.getMessage());
			return false;
		}
		for (int i = 0; i < rows.length; i++) {
			// Row 0 is the go-up row and rows past the listing have no entry; both are skipped, so
			// row r maps to list[r - 1].
			if (rows[i] < 1 || rows[i] > list.length) {
				continue;
			}
			final String name = list[rows[i] - 1].getFilename();
			// Refuses names that would resolve outside the local directory; with locDir /home/u, a
			// listed name "../x" resolves to /home/x and is skipped.
			if (!isWithinDirectory(locDir, name)) {
				output("Invalid file name: " + name);
				continue;
			}
			// Each entry fails on its own: the error goes to the output area and the loop goes on
			// with the next row.
			try {
				if (list[rows[i] - 1].isDirectory()) {
					fileTransfer.downloadDir(name);
				} else {
					fileTransfer.download(name, name);
				}
			} catch (FileTransferException e) {
				output(e.getMessage());
			}
		}
		// Relists the local side so the downloaded files show.
		displayLocalDir(locDir);
		return true;
	}

	/**
	 * Uploads the selected local files and directories into the remote directory.
	 */
	boolean putFiles() {
		if (!isConnected()) {
			return false;
		}
		final String locDir = locDirText.getText();
		final String remDir = remDirText.getText();
		final int[] rows = locTable.getSelectedRows();
		for (int i = 0; i < rows.length; i++) {
			// Row 0 is the go-up row; every other row yields its name from column 1, joined to the
			// shown local directory.
			if (rows[i] < 1) {
				continue;
			}
			final File f = new File(locDir, locModel.getValueAt(rows[i], 1).toString());
			try {
				// The join avoids a double slash: remDir "/home/u" with a.txt gives
				// "/home/u/a.txt", and remDir "/" gives "/a.txt".
				putObject(f, remDir.endsWith("/") ? remDir + f.getName() : remDir + "/" + f.getName());
			} catch (FileTransferException e) {
				output(e.getMessage());
			}
		}
		// Relists on this same timer thread so the remote table shows the uploads.
		listRemoteDir(remDir);
		return true;
	}

	/**
	 * Sends one local file or a whole tree depth first: each directory is made remotely, then its
	 * children go under it with a "/" join, and entries that are neither file nor directory are
	 * skipped. An upload failure anywhere in the tree propagates and stops the rest of that
	 * top-level item.
	 */
	private void putObject(File f, String remotePath) throws FileTransferException {
		if (f.isDirectory()) {
			try {
				fileTransfer.makeDir(remotePath);
			} catch (FileTransferException e) {
				// the directory is there already
				Log.debug(e);
			}
			// listFiles gives null for an unreadable directory, which is then made remotely but
			// left empty.
			final File[] children = f.listFiles();
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					putObject(children[i], remotePath + "/" + children[i].getName());
				}
			}
		} else if (f.isFile()) {
			fileTransfer.upload(f.getPath(), remotePath);
		}
	}

	/**
	 * Deletes the selected remote files and (empty) directories; the caller has asked the user.
	 */
	void deleteRemoteObject() {
		if (!isConnected()) {
			return;
		}
		final String remDir = remDirText.getText();
		final int[] rows = remTable.getSelectedRows();
		final FileTransferRemoteFile[] list = remoteList;
		try {
			fileTransfer.setDir(remDir);
		} catch (FileTransferException e) {
			output(e.getMessage());
			return;
		}
		// Rows are walked from last to first. Each maps to list[row - 1] of the snapshot, so the
		// order does not change which entries are removed.
		for (int i = rows.length - 1; i >= 0; i--) {
			if (rows[i] < 1 || rows[i] > list.length) {
				continue;
			}
			final FileTransferRemoteFile f = list[rows[i] - 1];
			try {
				if (f.isDirectory()) {
					fileTransfer.deleteDir(f.getFilename());
				} else {
					fileTransfer.deleteFile(f.getFilename());
				}
			} catch (FileTransferException e) {
				// A failed directory delete is always reported as not empty, whatever the cause; a
				// failed file delete shows the exception message.
				output(f.isDirectory() ? MessagesGui.getString("dirNotEmp2Msg") + " " + f.getFilename() : e.getMessage());
			}
		}
		listRemoteDir(remDir);
	}

	/**
	 * Closes the session (background thread).
	 */
	void disconnect() {
		try {
			// Does nothing before the first connect or once the session is no longer connected;
			// errors while closing are only logged.
			if (fileTransfer != null && fileTransfer.isConnected()) {
				fileTransfer.disconnect();
			}
		} catch (Exception e) {
			Log.debug(e);
		}
	}

	private boolean isConnected() {
		// Writes the not-connected message as a side effect, so callers just return on false.
		if (fileTransfer == null || !fileTransfer.isConnected()) {
			output(MessagesGui.getString("SFtpPanel.notConnectedMsg"));
			return false;
		}
		return true;
	}

	private boolean hasSelection(JTable table) {
		final int[] rows = table.getSelectedRows();
		// Selecting only the go-up row counts as no selection. A selection that includes row 0
		// along with other rows passes, and the actions then skip row 0.
		if (rows.length == 0 || (rows.length == 1 && rows[0] == 0)) {
			JOptionPane.showMessageDialog(mainFrame, MessagesGui.getString("pleaseSelectRow"));
			return false;
		}
		return true;
	}

	/**
	 * Queues the listing on the timer thread so it waits behind transfers and keeps the event
	 * thread free.
	 */
	private void showRemoteDir(final String dir) {
		run(new TimerTask() {
			@Override
			public void run() {
				listRemoteDir(dir);
			}
		});
	}

	/**
	 * Lists a remote directory, which becomes the working directory, into the remote table.
	 */
	void listRemoteDir(String dir) {
		// A null listing leaves the table, remoteList and the path field untouched and only logs
		// the directory that failed.
		final FileTransferRemoteFile[] list = SFtpUtilities_jscape.getRemoteDirList(fileTransfer, dir);
		if (list == null) {
			output(MessagesGui.getString("SFtpPanel.noListMsg") + dir);
			return;
		}
		// Sorts directories first, then by name ignoring case; for example, directory "zeta"
		// precedes file "Alpha.txt", and "alpha" precedes "Beta".
		Arrays.sort(list, new Comparator<FileTransferRemoteFile>() {
			@Override
			public int compare(FileTransferRemoteFile a, FileTransferRemoteFile b) {
				if (a.isDirectory() != b.isDirectory()) {
					return a.isDirectory() ? -1 : 1;
				}
				return a.getFilename().compareToIgnoreCase(b.getFilename());
			}
		});
		// The shown path is what the session reports as its directory after listing; if that read
		// fails, the requested dir string is shown as given.
		String cwd = dir;
		try {
			cwd = fileTransfer.getDir();
		} catch (FileTransferException e) {
			Log.debug(e);
		}
		final String shown = cwd;
		final DateFormat df = DateFormat.getDateTimeInstance();
		final Object[][] data = new Object[list.length][];
		for (int i = 0; i < list.length; i++) {
			final FileTransferRemoteFile f = list[i];
			// Size is bytes / 1000 truncated, so 1999 bytes shows "1KB" and files under 1000 bytes
			// show "0KB". The type column checks link before directory, so a linked directory
			// reads "link" beside a folder icon.
			data[i] = new Object[] { f.isDirectory() ? Images.DIR16 : f.isHidden() ? Images.HIDDEN16 : Images.FILE16,
					f.getFilename(), f.isDirectory() ? "" : Long.toString(f.getFilesize() / 1000) + "KB",
					f.isLink() ? "link" : f.isDirectory() ? "dir" : "file", df.format(f.getFileDate()) };
		}
		// remoteList and the table are swapped in the same event-thread task, which keeps table
		// row r matched with remoteList[r - 1].
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				remoteList = list;
				fill(remModel, data);
				remDirText.setText(shown);
				output(MessagesGui.getString("FtpPanel.remDirEqMsg") + shown + MessagesGui.getString("FtpPanel.objEqMsg")
						+ list.length);
			}
		});
	}

	/**
	 * Lists a local directory into the local table (on the event thread).
	 */
	void displayLocalDir(final String dir) {
		// When called off the event thread, it reposts itself and returns, so the local table is
		// only changed on the event thread.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					displayLocalDir(dir);
				}
			});
			return;
		}
		// listFiles gives null when dir is not a readable directory; the table and path field then
		// keep their old contents.
		final File[] list = new File(dir).listFiles();
		if (list == null) {
			output(MessagesGui.getString("SFtpPanel.noListMsg") + dir);
			return;
		}
		Arrays.sort(list, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				if (a.isDirectory() != b.isDirectory()) {
					return a.isDirectory() ? -1 : 1;
				}
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		final DateFormat df = DateFormat.getDateTimeInstance();
		final Object[][] data = new Object[list.length][];
		for (int i = 0; i < list.length; i++) {
			final File f = list[i];
			data[i] = new Object[] { f.isDirectory() ? Images.DIR16 : f.isHidden() ? Images.HIDDEN16 : Images.FILE16,
					f.getName(), f.isDirectory() ? "" : Long.toString(f.length() / 1000) + "KB",
					f.isDirectory() ? "dir" : "file", df.format(new java.util.Date(f.lastModified())) };
		}
		fill(locModel, data);
		// The path field is the record of the current local directory: putFiles, getFiles, refresh
		// and double-click read it back.
		locDirText.setText(dir);
	}

	/**
	 * Shows the rows under the "up" row.
	 */
	private void fill(DefaultTableModel model, Object[][] data) {
		// Clears all rows, then puts the go-up row first so data[i] lands at row i + 1.
		model.setRowCount(0);
		model.addRow(new Object[] { Images.GOUP16, "", "", "", "" });
		for (int i = 0; i < data.length; i++) {
			model.addRow(data[i]);
		}
	}

	private void locDblClk() {
		final int sel = locTable.getSelectedRow();
		final File dir = new File(locDirText.getText());
		// Row 0 moves to the parent; at a filesystem root getParentFile is null and nothing
		// happens. Rows above 0 open only directories, so a double-clicked file is ignored.
		if (sel == 0) {
			if (dir.getParentFile() != null) {
				displayLocalDir(dir.getParentFile().getPath());
			}
		} else if (sel > 0) {
			final File f = new File(dir, locModel.getValueAt(sel, 1).toString());
			if (f.isDirectory()) {
				displayLocalDir(f.getPath());
			}
		}
	}

	private void remDblClk() {
		// There is no session yet, so there is nothing to list.
		if (fileTransfer == null) {
			return;
		}
		final int sel = remTable.getSelectedRow();
		final String dir = remDirText.getText();
		if (sel == 0) {
			// Go-up sends ".." except at "/", which is relisted as is. A directory row sends its
			// bare name, not a full path.
			showRemoteDir(dir.equals("/") ? "/" : "..");
		} else if (sel > 0 && sel <= remoteList.length && remoteList[sel - 1].isDirectory()) {
			showRemoteDir(remoteList[sel - 1].getFilename());
		}
	}

	/**
	 * Adds a line to the session log (and the output log); empty lines and repeats are dropped.
	 */
	void output(final String message) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					output(message);
				}
			});
			return;
		}
		// Null, empty and an immediate repeat of the last message are dropped; a message seen
		// earlier but not last is written again.
		if (message == null || message.length() == 0 || message.equals(previousMessage)) {
			return;
		}
		previousMessage = message;
		// Appends Paths.line unless the message already ends with it.
		outputArea.append(message.endsWith(Paths.line) ? message : message + Paths.line);
		Log.log(Log.out, message);
		String text = outputArea.getText();
		// Caps the log: past 200000 characters the first 100000 are cut, so 200050 characters
		// leave the last 100050.
		if (text.length() > 200000) {
			text = text.substring(100000);
			outputArea.setText(text);
		}
		// Moving the caret to the end scrolls the area to the newest line.
		outputArea.setCaretPosition(outputArea.getText().length());
	}

	/**
	 * Checks that a name joined to a directory stays inside that directory.
	 */
	private static boolean isWithinDirectory(String dir, String name) {
		// Both paths are made absolute and normalized, so "." and ".." segments are resolved
		// before comparing. Path.startsWith compares whole name elements, so /home/user2 is not
		// inside /home/u, and a name such as "." that resolves to dir itself is refused.
		final java.nio.file.Path base = new File(dir).toPath().toAbsolutePath().normalize();
		final java.nio.file.Path target = new File(dir, name).toPath().toAbsolutePath().normalize();
		return target.startsWith(base) && !target.equals(base);
	}

	private JTable table(JTable t) {
		// Several rows can be selected for get, put and delete; columns cannot be dragged, and the
		// last column takes the resize slack.
		t.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		t.getTableHeader().setReorderingAllowed(false);
		t.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		return t;
	}

	private JButton button(String text, ImageIcon icon, String cmd, String tipKey) {
		// Buttons with text show it under the icon, and those with null text are icon only. Each
		// one sends its command string to this panel's actionPerformed.
		final JButton b = text == null ? new JButton(icon) : new JButton(text, icon);
		if (text != null) {
			b.setHorizontalTextPosition(SwingConstants.CENTER);
			b.setVerticalTextPosition(SwingConstants.BOTTOM);
		}
		if (tipKey != null) {
			b.setToolTipText(MessagesGui.getString(tipKey));
		}
		b.setActionCommand(cmd);
		b.setBorderPainted(false);
		b.addActionListener(this);
		return b;
	}
}
