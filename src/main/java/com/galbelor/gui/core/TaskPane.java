/*
 * Shows the task files as a table and runs, edits or relists the selected task. The files Vector
 * and the table model are kept parallel, so row i of the table is the file at index i; refresh
 * rebuilds both together. Tool bar commands arrive in actionPerformed. While live update is on, a
 * Swing Timer asks the engine every five seconds which listed titles are running and stores them
 * in running. The type column's renderer reads that set to choose each row's icon. The static
 * taskPane keeps the last built instance so that updateTaskTable can refresh it after an editor
 * saves.
 */
package com.galbelor.gui.core;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.EngineLauncher;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.ReadData;
import com.galbelor.engine.core.WriteData;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;
import com.galbelor.gui.MessagesGui;
import com.galbelor.gui.mods.ftp.commons.Ftp;
import com.galbelor.gui.mods.script.Scripts;
import com.galbelor.gui.mods.script.VisualScript;
import com.galbelor.gui.utils.Images;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * The Tasks tab: a table of the task files (type, title, comment) with Edit, Run and Refresh.
 */
public class TaskPane implements ActionListener {

	private static final String LIVE_UPDATE_KEY = "LIVE_UPDATE";
	private static final String propFileHeader = "TASK_PANE_DATA";
	/**
	 * Holds the last TaskPane built; updateTaskTable refreshes only this one.
	 */
	private static TaskPane taskPane;

	private final JFrame mainFrame;
	private final JPanel panel = new JPanel(new BorderLayout());
	private final JTable table;
	/**
	 * Running state is tracked by title (column 1), so rows with the same title share one state.
	 */
	final DefaultTableModel model;
	/** The file of each table row. */
	private final Vector files = new Vector();
	/** Titles the engine reports running (live update only). */
	private final Set running = new HashSet();
	private final JCheckBox liveUpdateCheck;

	public TaskPane(JFrame f) {
		mainFrame = f;
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		toolBar.add(button("TaskPane.edit", "TaskPane.editTooltip", Images.EDIT24, "edit"));
		toolBar.add(button("TaskPane.run", "TaskPane.runTooltip", Images.RUN24, "run"));
		toolBar.add(button("TaskPane.refresh", "TaskPane.refreshTooltip", Images.REFRESH24, "refresh"));
		liveUpdateCheck = new JCheckBox(MessagesGui.getString("TaskPane.liveUpdate"), isLiveUpdate());
		liveUpdateCheck.setActionCommand("liveUpdate");
		liveUpdateCheck.addActionListener(this);
		toolBar.add(liveUpdateCheck);

		model = new DefaultTableModel(new Object[] { Messages.getString("Task.TASK_TYPE"), Messages.getString("Task.TASK_TITLE"),
				Messages.getString("Task.COMMENT") }, 0) {
			private static final long serialVersionUID = 1L;

			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		table = new JTable(model);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getTableHeader().setReorderingAllowed(false);
		table.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			public Component getTableCellRendererComponent(JTable t, Object value, boolean sel, boolean focus, int row, int col) {
				super.getTableCellRendererComponent(t, value, sel, focus, row, col);
				String title = (String) model.getValueAt(row, 1);
				// A running task gets the run icon. Any other row's icon comes from its file's
				// type, which relies on files matching the model rows.
				setIcon(running.contains(title) ? Images.RUN24_2
						: Images.getImageIcon(ReadData.getPar(((File) files.get(row)).getPath(), "Task.TASK_TYPE")));
				return this;
			}
		});
		panel.add(toolBar, BorderLayout.NORTH);
		panel.add(new JScrollPane(table), BorderLayout.CENTER);
		// refresh fills the table before this instance becomes the static taskPane.
		refresh();
		taskPane = this;
		// While live update is on, the running tasks are asked for every 5 seconds.
		new Timer(5000, e -> {
			if (isLiveUpdate())
				updateRunning();
		}).start();
	}

	private JButton button(String textKey, String tipKey, javax.swing.Icon icon, String cmd) {
		JButton b = new JButton(MessagesGui.getString(textKey), icon);
		b.setToolTipText(MessagesGui.getString(tipKey));
		b.setActionCommand(cmd);
		b.setBorderPainted(false);
		b.setHorizontalTextPosition(SwingConstants.CENTER);
		b.setVerticalTextPosition(SwingConstants.BOTTOM);
		b.addActionListener(this);
		return b;
	}

	public JPanel getTaskPane() {
		return panel;
	}

	public void actionPerformed(ActionEvent ae) {
		try {
			String cmd = ae.getActionCommand();
			if (cmd.equals("edit")) {
				edit();
			} else if (cmd.equals("run")) {
				runTask();
			} else if (cmd.equals("refresh")) {
				refresh();
			} else if (cmd.equals("liveUpdate")) {
				// The check box state is saved to the settings file. running is cleared and the
				// table repainted, so run icons disappear at once; when live update is on, the
				// next tick fills the set again.
				Properties props = UtilityMethods.loadProperties(Paths.TASK_PANE_SETTINGS_FILEPATH);
				props.setProperty(LIVE_UPDATE_KEY, Boolean.toString(liveUpdateCheck.isSelected()));
				UtilityMethods.saveProperties(props, Paths.TASK_PANE_SETTINGS_FILEPATH, propFileHeader);
				running.clear();
				table.repaint();
			}
		} catch (Exception e) {
			// Any failure of a command is both shown in a dialog and logged.
			JOptionPane.showMessageDialog(null, e.toString(), MessagesGui.getString("All.error"), JOptionPane.ERROR_MESSAGE);
			Log.debug(e);
		}
	}

	/**
	 * Lists the task files (DATA_FORMAT TASK_DATA_FORMAT_7) of the tasks folder and its subfolders.
	 */
	void refresh() {
		// The selection is remembered as a File and restored through files.indexOf after the
		// rebuild. A file that is no longer listed leaves no row selected.
		Object selected = table.getSelectedRow() >= 0 ? files.get(table.getSelectedRow()) : null;
		// The model and files are cleared together to keep them parallel.
		model.setRowCount(0);
		files.clear();
		Vector taskFiles = ReadData.getTaskFiles();
		for (int i = 0; i < taskFiles.size(); i++) {
			File f = (File) taskFiles.get(i);
			Properties props = UtilityMethods.loadProperties(f.getPath());
			// Unreadable files and files not in TASK_DATA_FORMAT_7 are skipped before either list
			// grows, so the two stay aligned.
			if (props == null || !props.getProperty("DATA_FORMAT", "").equals("TASK_DATA_FORMAT_7"))
				continue;
			files.add(f);
			// The type column holds the translated type; the title and comment are shown as
			// stored.
			model.addRow(new Object[] { Messages.getString(props.getProperty("Task.TASK_TYPE", "")),
					props.getProperty("Task.TASK_TITLE", ""), props.getProperty("Task.COMMENT", "") });
		}
		int row = files.indexOf(selected);
		if (row >= 0)
			table.setRowSelectionInterval(row, row);
	}

	private File selectedFile() {
		int row = table.getSelectedRow();
		if (row < 0) {
			// With no row selected, a message is shown and null tells the caller to stop.
			JOptionPane.showMessageDialog(null, MessagesGui.getString("SchedulePane.selTask"));
			return null;
		}
		return (File) files.get(row);
	}

	private void runTask() {
		File f = selectedFile();
		if (f == null)
			return;
		// A task runs only through a running engine; otherwise only the status label changes.
		if (!EngineLauncher.isEngineRunning()) {
			GlobalsGui.statusLabel.setText(MessagesGui.getString("SchedulePane.engShutdownMsg"));
			return;
		}
		// The engine is told the task's title, not its path.
		EngineLauncher.sendEngineServerMsg("RUN_TASK^" + ReadData.getPar(f.getPath(), "Task.TASK_TITLE"));
		GlobalsGui.statusLabel.setText(MessagesGui.getString("SchedulePane.taskRunning"));
	}

	/**
	 * Opens the editor of the task's type, where this program has one.
	 */
	private void edit() {
		File f = selectedFile();
		if (f == null)
			return;
		String type = ReadData.getPar(f.getPath(), "Task.TASK_TYPE");
		// Only script, visual script and FTP tasks open an editor; any other type shows a message
		// with its translated name.
		if (type.equals("TaskTypes.SCRIPT")) {
			new Scripts(mainFrame, f.getPath());
		} else if (type.equals("TaskTypes.VISUAL_SCRIPT")) {
			new VisualScript(mainFrame, f.getPath());
		} else if (type.equals("TaskTypes.FTP")) {
			new Ftp(mainFrame, f.getPath());
		} else {
			JOptionPane.showMessageDialog(null, MessagesGui.getString("TaskPane.noEditor") + " " + Messages.getString(type));
		}
	}

	private void updateRunning() {
		// The set is cleared first, so tasks that have ended lose their icon, and it stays empty
		// while the engine is down.
		running.clear();
		if (EngineLauncher.isEngineRunning()) {
			for (int i = 0; i < model.getRowCount(); i++) {
				String title = (String) model.getValueAt(i, 1);
				// One request is sent per row, and only the exact reply "true" marks a title as
				// running.
				if ("true".equals(EngineLauncher.getEngineReply("IS_TASK_RUNNING^" + title)))
					running.add(title);
			}
		}
		table.repaint();
	}

	/**
	 * Whether the task lists show which tasks are running (setting LIVE_UPDATE in taskPane.jsd).
	 */
	public static boolean isLiveUpdate() {
		Properties props = UtilityMethods.loadProperties(Paths.TASK_PANE_SETTINGS_FILEPATH);
		// A missing settings file or key means live update is off.
		return props != null && Boolean.parseBoolean(props.getProperty(LIVE_UPDATE_KEY, "false"));
	}

	/**
	 * Saves a task an editor made (to path, or to tasks/<title> when path is "") and lists it.
	 */
	public static void updateTaskTable(Properties props, String path) {
		// The editor's properties are written first, then the open pane, if any, is relisted so
		// the new or changed task appears.
		WriteData.writeTaskData(path, props);
		if (taskPane != null)
			taskPane.refresh();
	}
}
