/*
 * Edits an FTP task in a two-tab dialog and stores it through TaskPane.updateTaskTable. The
 * constructor fills the profile list from both FTP profile files and lays out the fields; for an
 * existing task it then loads the parameters with loadTask. Save runs save, which collects the
 * fields with getParameters into a 34-slot array whose indexes match loadTask's. It stores them
 * with the task type, title and comment, then copies the chosen connection profile into the
 * task-side profile file with shareProfile. Combo boxes hold Choice items, so the stored engine
 * value and the shown text stay apart, and flag, value and select convert between widgets and
 * stored strings.
 */
package com.galbelor.gui.mods.ftp.commons;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.ReadData;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.mods.ftp.commons.FtpConnect;
import com.galbelor.engine.mods.ftp.jscape.FtpTask_jscape;
import com.galbelor.engine.utils.AppendFilenameCode;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;
import com.galbelor.gui.MessagesGui;
import com.galbelor.gui.core.TaskPane;
import com.galbelor.gui.utils.GuiUtils;
import com.galbelor.gui.utils.HelpFile;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * The FTP task editor: edits an FTP task (type TaskTypes.FTP, run by FtpTask_jscape) and saves
 * it with its 34 parameters in FtpTask_jscape's layout. The FTP browser opens it with its current
 * directories filled in.
 */
public class Ftp extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;
	/**
	 * The type string written under Task.TASK_TYPE for every task this dialog saves.
	 */
	private static final String TASK_TYPE = "TaskTypes.FTP";

	/**
	 * Public so that code outside this class can preset the two directories before the user edits
	 * them; getParameters stores them as par[1] and par[2].
	 */
	public JTextField remoteDirText = new JTextField(30);
	public JTextField localDirText = new JTextField(30);

	/**
	 * Never null, because the constructor turns null into "". An empty path marks a new task in
	 * both the constructor and save.
	 */
	private final String taskPath;
	final JTextField titleText = new JTextField(30);
	private final JTextField commentText = new JTextField(30);
	/**
	 * Editable, so a typed profile name is saved even when neither profile file lists it.
	 */
	final JComboBox<String> profileBox = new JComboBox<String>();
	/**
	 * Each Choice box keeps the engine value for storing and shows its translated text. Its first
	 * entry is selected by default, and that is also what is saved when a loaded task names none
	 * of the entries.
	 */
	private final JComboBox<Choice> optionBox = choices(FtpTask_jscape.GET_FILES, FtpTask_jscape.PUT_FILES,
			FtpTask_jscape.DELETE_FILES);
	private final JComboBox<Choice> typeBox = choices(FtpTask_jscape.AUTO_MODE, FtpTask_jscape.BINARY,
			FtpTask_jscape.ASCII);
	private final JTextField filterText = new JTextField(30);
	private final JTextField folderFilterText = new JTextField(30);
	private final JTextField renameFilterText = new JTextField(30);
	final JCheckBox subDirsBox = new JCheckBox();
	/**
	 * subdirectoryBox and appendBox offer the same four AppendFilenameCode values but are stored
	 * separately, as par[25] and par[6].
	 */
	private final JComboBox<Choice> subdirectoryBox = choices(AppendFilenameCode.APPEND_NONE,
			AppendFilenameCode.APPEND_DATE, AppendFilenameCode.APPEND_TIME, AppendFilenameCode.APPEND_DATE_TIME);
	private final JComboBox<Choice> appendBox = choices(AppendFilenameCode.APPEND_NONE,
			AppendFilenameCode.APPEND_DATE, AppendFilenameCode.APPEND_TIME, AppendFilenameCode.APPEND_DATE_TIME);
	private final JCheckBox transferNewBox = new JCheckBox();
	private final JCheckBox transferNewLogBox = new JCheckBox();
	private final JCheckBox logTransferBox = new JCheckBox();
	/**
	 * Start texts for a new task: offset "0", date value "1" and temp extension ".tmp". loadTask
	 * overwrites them for an existing task.
	 */
	private final JTextField offsetText = new JTextField("0", 6);
	private final JCheckBox dateBasedBox = new JCheckBox();
	private final JComboBox<Choice> comparisonBox = choices("VariablesTask.NEWER_THAN", "VariablesTask.OLDER_THAN",
			"VariablesTask.BETWEEN");
	private final JTextField dateValueText = new JTextField("1", 8);
	private final JComboBox<Choice> periodBox = choices("Schedule.DAY", "Schedule.HOUR", "Schedule.MINUTE");
	private final JCheckBox delSourceBox = new JCheckBox();
	private final JCheckBox tempFileBox = new JCheckBox();
	private final JTextField tempExtText = new JTextField(".tmp", 8);
	private final JCheckBox backupLocalBox = new JCheckBox();
	private final JTextField locBackDirText = new JTextField(30);
	private final JCheckBox backupRemoteBox = new JCheckBox();
	private final JTextField remBackDirText = new JTextField(30);
	private final JCheckBox useStagingBox = new JCheckBox();
	private final JTextField stagingDirText = new JTextField(30);
	private final JCheckBox maintainTimestampBox = new JCheckBox();
	private final JCheckBox resetTimestampBox = new JCheckBox();
	private final JTextField permissionsText = new JTextField(8);
	private final JCheckBox detailedLoggingBox = new JCheckBox();
	private final JCheckBox debugBox = new JCheckBox();

	/**
	 * @param frame the parent window
	 * @param taskPath the task file to edit, or "" for a new task
	 */
	public Ftp(JFrame frame, String taskPath) {
		// false makes the dialog modeless, so the constructor returns right after setVisible and
		// saving happens later in actionPerformed.
		super(frame, MessagesGui.getString("Ftp.title"), false);
		this.taskPath = taskPath == null ? "" : taskPath;

		// profileNames is sorted and holds each name once, so a profile kept in both files appears
		// a single time.
		for (String name : profileNames()) {
			profileBox.addItem(name);
		}
		profileBox.setEditable(true);

		final JPanel general = form();
		int row = 0;
		GuiUtils.addRow(general, row++, "Ftp.taskTitle", titleText);
		GuiUtils.addRow(general, row++, "Ftp.comment", commentText);
		GuiUtils.addRow(general, row++, "Ftp.profile", profileBox);
		GuiUtils.addRow(general, row++, "Ftp.option", optionBox);
		GuiUtils.addRow(general, row++, "Ftp.transferType", typeBox);
		GuiUtils.addRow(general, row++, "Ftp.remoteDir", remoteDirText);
		GuiUtils.addRow(general, row++, "Ftp.localDir", localDirText);
		GuiUtils.addRow(general, row++, "Ftp.fileFilter", filterText);
		GuiUtils.addRow(general, row++, "Ftp.subDirs", subDirsBox);
		GuiUtils.addRow(general, row++, "Ftp.folderFilter", folderFilterText);
		GuiUtils.addRow(general, row++, "Ftp.renameFileFilter", renameFilterText);
		GuiUtils.addRow(general, row++, "Ftp.subdirectory", subdirectoryBox);
		GuiUtils.addRow(general, row++, "Ftp.appendToFilename", appendBox);
		GuiUtils.addRow(general, row++, "Ftp.transferNew", transferNewBox);
		GuiUtils.addRow(general, row++, "Ftp.transferNewLog", transferNewLogBox);
		GuiUtils.addRow(general, row++, "Ftp.logTransfer", logTransferBox);
		GuiUtils.addRow(general, row++, "Ftp.offset", offsetText);

		final JPanel options = form();
		row = 0;
		GuiUtils.addRow(options, row++, "Ftp.dateBased", dateBasedBox);
		GuiUtils.addRow(options, row++, "Ftp.comparisonType", comparisonBox);
		GuiUtils.addRow(options, row++, "Ftp.dateValue", dateValueText);
		GuiUtils.addRow(options, row++, "Ftp.periodType", periodBox);
		GuiUtils.addRow(options, row++, "Ftp.delSource", delSourceBox);
		GuiUtils.addRow(options, row++, "Ftp.tempFile", tempFileBox);
		GuiUtils.addRow(options, row++, "Ftp.tempExt", tempExtText);
		GuiUtils.addRow(options, row++, "Ftp.backupLocal", backupLocalBox);
		GuiUtils.addRow(options, row++, "Ftp.locBackDir", locBackDirText);
		GuiUtils.addRow(options, row++, "Ftp.backupRemote", backupRemoteBox);
		GuiUtils.addRow(options, row++, "Ftp.remBackDir", remBackDirText);
		GuiUtils.addRow(options, row++, "Ftp.useStaging", useStagingBox);
		GuiUtils.addRow(options, row++, "Ftp.stagingDir", stagingDirText);
		GuiUtils.addRow(options, row++, "Ftp.maintainTimestamp", maintainTimestampBox);
		GuiUtils.addRow(options, row++, "Ftp.resetTimestamp", resetTimestampBox);
		GuiUtils.addRow(options, row++, "Ftp.permissions", permissionsText);
		GuiUtils.addRow(options, row++, "Ftp.detailedLogging", detailedLoggingBox);
		GuiUtils.addRow(options, row++, "Ftp.debug", debugBox);

		final JTabbedPane tabs = new JTabbedPane();
		tabs.add(MessagesGui.getString("Ftp.generalTab"), general);
		tabs.add(MessagesGui.getString("Ftp.optionsTab"), options);

		final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		final JButton save = new JButton(MessagesGui.getString("All.save"));
		save.setActionCommand("save");
		save.addActionListener(this);
		final JButton cancel = new JButton(MessagesGui.getString("All.cancel"));
		cancel.setActionCommand("cancel");
		cancel.addActionListener(this);
		buttons.add(save);
		buttons.add(cancel);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(tabs, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);

		// Loading after the tabs are built but before pack lets pack size the window for the
		// loaded texts.
		if (!this.taskPath.equals("")) {
			loadTask();
		}

		pack();
		GuiUtils.centerMe(this);
		new HelpFile(this);
		setVisible(true);
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		try {
			// When save returns false (no title), the dialog stays open so the user can enter one.
			// An exception is logged and shown and also leaves the dialog open.
			if (ae.getActionCommand().equals("save")) {
				if (save()) {
					dispose();
				}
			} else {
				dispose();
			}
		} catch (Exception e) {
			Log.debug(e);
			JOptionPane.showMessageDialog(this, e.toString(), MessagesGui.getString("All.error"),
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * The task's parameters in FtpTask_jscape's layout; par[0] is the title.
	 */
	String[] getParameters() {
		// The index order is the stored layout, and loadTask reads the same indexes, so a slot
		// moved here must move there too. Example: par[10] is the profile name and par[29] the
		// offset text.
		final String[] par = new String[34];
		par[0] = titleText.getText().trim();
		par[1] = remoteDirText.getText().trim();
		par[2] = localDirText.getText().trim();
		par[3] = filterText.getText().trim();
		par[4] = value(typeBox);
		par[5] = value(optionBox);
		par[6] = value(appendBox);
		par[7] = flag(logTransferBox);
		par[8] = flag(transferNewBox);
		par[9] = flag(subDirsBox);
		// The editor's text is read rather than the selected item, so a profile name that was
		// typed but never picked from the list is taken.
		par[10] = String.valueOf(profileBox.getEditor().getItem()).trim();
		par[11] = flag(dateBasedBox);
		par[12] = dateValueText.getText().trim();
		par[13] = flag(delSourceBox);
		par[14] = flag(tempFileBox);
		par[15] = tempExtText.getText().trim();
		par[16] = flag(backupLocalBox);
		par[17] = locBackDirText.getText().trim();
		par[18] = flag(backupRemoteBox);
		par[19] = remBackDirText.getText().trim();
		par[20] = flag(maintainTimestampBox);
		par[21] = flag(transferNewLogBox);
		par[22] = value(comparisonBox);
		par[23] = value(periodBox);
		par[24] = flag(resetTimestampBox);
		par[25] = value(subdirectoryBox);
		par[26] = flag(useStagingBox);
		par[27] = stagingDirText.getText().trim();
		par[28] = permissionsText.getText().trim();
		par[29] = offsetText.getText().trim();
		par[30] = folderFilterText.getText().trim();
		par[31] = renameFilterText.getText().trim();
		par[32] = flag(detailedLoggingBox);
		par[33] = flag(debugBox);
		return par;
	}

	/**
	 * Writes the task file (the edited one, or tasks/<title> for a new task).
	 */
	boolean save() {
		final String[] par = getParameters();
		// The title names the task, so an empty one stops the save before anything is written.
		if (par[0].equals("")) {
			JOptionPane.showMessageDialog(this, MessagesGui.getString("All.pleaseEnterTitle"));
			return false;
		}
		final Properties props = new Properties();
		props.setProperty(Task.TASK_TYPE, TASK_TYPE);
		props.setProperty(Task.TASK_TITLE, par[0]);
		props.setProperty(Task.COMMENT, commentText.getText().trim());
		// Task.PARAMETERS supplies the key for each slot and must hold at least 34 keys for this
		// loop.
		for (int i = 0; i < par.length; i++) {
			props.setProperty(Task.PARAMETERS[i], par[i]);
		}
		String path = taskPath;
		// If the edited file's stored title differs from the new one, path becomes "".
		// updateTaskTable then receives the task as it would a brand-new one instead of with the
		// old file.
		if (!path.equals("") && !par[0].equals(ReadData.getPar(path, Task.TASK_TITLE))) {
			path = ""; // a new title makes a new task
		}
		TaskPane.updateTaskTable(props, path);
		// Runs after the task is stored. It returns at once when the task-side file already has
		// this profile.
		shareProfile(par[10]);
		Log.log(Log.out, MessagesGui.getString("Ftp.savedMsg") + Paths.TASKS_FOLDER + File.separator + par[0]);
		return true;
	}

	/**
	 * The engine's FTP task connects through FtpConnect_jscape, which reads its profiles from
	 * Paths.FTP_PROFILES_JSCAPE_FILEPATH (same keys). A profile made in the browser's profile
	 * dialog is copied there when that file does not hold it yet, so the saved task can connect.
	 */
	private static void shareProfile(String profile) {
		final Properties browser = UtilityMethods.loadProperties(Paths.FTP_PROFILES_FILEPATH, null);
		final Properties task = UtilityMethods.loadProperties(Paths.FTP_PROFILES_JSCAPE_FILEPATH, null);
		// Nothing is copied when either file cannot be loaded, when the browser file has no host
		// for this name, or when the task file already has one. An existing task-side profile is
		// therefore never overwritten.
		if (browser == null || task == null || browser.getProperty(profile + FtpConnect.hostKey) == null
				|| task.getProperty(profile + FtpConnect.hostKey) != null) {
			return;
		}
		for (Enumeration<?> e = browser.propertyNames(); e.hasMoreElements();) {
			final String key = e.nextElement().toString();
			// Only keys of the form profile + "_" + suffix with no further underscore are copied.
			// Example: for profile "Office", "Office_host" and "Office_useSsl" are copied, while
			// "Office_2_host", which belongs to a profile named "Office_2", is skipped.
			if (key.startsWith(profile + "_") && key.indexOf('_', profile.length() + 1) == -1) {
				task.setProperty(key, browser.getProperty(key));
			}
		}
		// The loaded task-side file is written back as a whole, so its other profiles stay.
		UtilityMethods.saveProperties(task, Paths.FTP_PROFILES_JSCAPE_FILEPATH, "FTP_PROFILES");
		Log.log(Log.out, MessagesGui.getString("Ftp.profileSharedMsg") + profile);
	}

	private void loadTask() {
		final String[] par = ReadData.getTaskParameters(taskPath);
		// A missing file, or one with fewer than 34 parameters, leaves every field at its start
		// value instead of failing on a missing index.
		if (par == null || par.length < 34) {
			return;
		}
		titleText.setText(par[0]);
		// The comment is not one of the parameters, so it is read from the task file by its own
		// key.
		commentText.setText(ReadData.getPar(taskPath, Task.COMMENT));
		remoteDirText.setText(par[1]);
		localDirText.setText(par[2]);
		filterText.setText(par[3]);
		select(typeBox, par[4]);
		select(optionBox, par[5]);
		select(appendBox, par[6]);
		// flag() writes "true" or "false", and a box is selected only for "true". These first two
		// boxes also accept other letter cases.
		logTransferBox.setSelected(par[7].equalsIgnoreCase("true"));
		transferNewBox.setSelected(par[8].equalsIgnoreCase("true"));
		subDirsBox.setSelected(par[9].equals("true"));
		// For an editable box this sets the text even when the name is in neither profile file, so
		// the task's profile still shows.
		profileBox.setSelectedItem(par[10]);
		dateBasedBox.setSelected(par[11].equals("true"));
		dateValueText.setText(par[12]);
		delSourceBox.setSelected(par[13].equals("true"));
		tempFileBox.setSelected(par[14].equals("true"));
		tempExtText.setText(par[15]);
		backupLocalBox.setSelected(par[16].equals("true"));
		locBackDirText.setText(par[17]);
		backupRemoteBox.setSelected(par[18].equals("true"));
		remBackDirText.setText(par[19]);
		maintainTimestampBox.setSelected(par[20].equals("true"));
		transferNewLogBox.setSelected(par[21].equals("true"));
		select(comparisonBox, par[22]);
		select(periodBox, par[23]);
		resetTimestampBox.setSelected(par[24].equals("true"));
		select(subdirectoryBox, par[25]);
		useStagingBox.setSelected(par[26].equals("true"));
		stagingDirText.setText(par[27]);
		permissionsText.setText(par[28]);
		offsetText.setText(par[29]);
		folderFilterText.setText(par[30]);
		renameFilterText.setText(par[31]);
		detailedLoggingBox.setSelected(par[32].equals("true"));
		debugBox.setSelected(par[33].equals("true"));
	}

	/**
	 * The profiles of the browser's and the FTP task's profile files (names with a "_host" key).
	 */
	private static TreeSet<String> profileNames() {
		final TreeSet<String> names = new TreeSet<String>();
		final String[] files = { Paths.FTP_PROFILES_FILEPATH, Paths.FTP_PROFILES_JSCAPE_FILEPATH };
		for (int i = 0; i < files.length; i++) {
			final Properties props = UtilityMethods.loadProperties(files[i], null);
			if (props == null) {
				continue;
			}
			// Names come from both the browser's file and the task-side file, so a task can use
			// either.
			names.addAll(GuiUtils.getProfileNames(props, FtpConnect.hostKey));
		}
		return names;
	}

	private static JPanel form() {
		final JPanel p = new JPanel(new GridBagLayout());
		p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		return p;
	}

	/**
	 * The stored form of a check box, "true" or "false", as loadTask reads it.
	 */
	private static String flag(JCheckBox box) {
		return Boolean.toString(box.isSelected());
	}

	private static String value(JComboBox<Choice> box) {
		// Not null here, because every box built by choices has entries and Swing selects the
		// first one added.
		return ((Choice) box.getSelectedItem()).value;
	}

	/**
	 * Every entry is checked. With no match the current selection stays, so an unknown stored
	 * value falls back to the first entry.
	 */
	private static void select(JComboBox<Choice> box, String value) {
		for (int i = 0; i < box.getItemCount(); i++) {
			if (box.getItemAt(i).value.equals(value)) {
				box.setSelectedIndex(i);
			}
		}
	}

	/**
	 * Wraps each engine key in a Choice, so the box shows its text while value() returns the key.
	 */
	private static JComboBox<Choice> choices(String... values) {
		final JComboBox<Choice> box = new JComboBox<Choice>();
		for (int i = 0; i < values.length; i++) {
			box.addItem(new Choice(values[i]));
		}
		return box;
	}

	/**
	 * A stored value shown by its engine text.
	 */
	private static class Choice {
		final String value;

		Choice(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			// Looks up the engine text for the stored key. A text starting with "!" counts as no
			// translation, and the raw key is shown instead.
			final String text = Messages.getString(value);
			return text.startsWith("!") ? value : text;
		}
	}
}
