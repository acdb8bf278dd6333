/*
 * Builds the Schedules tab's folder tree and keeps the properties pane and the schedule table in
 * step with the selected row. The constructor makes a root node for the schedules folder's parent,
 * adds the schedules folder as its only child, and fills it through the recursive addChildren. A
 * custom renderer picks each row's icon from the file on disk. The selection listener calls
 * selected, which points the directory model at a chosen folder and writes properties(f)'s HTML
 * into the pane. The tree is built once here, so files added later appear only if the tree is
 * rebuilt.
 */
package com.galbelor.gui.core;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.ReadData;
import com.galbelor.engine.core.Schedule;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;
import com.galbelor.gui.utils.Images;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeSet;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The Schedules tab's tree: the data folder, its schedules folder, and below it the schedule
 * groups (folders) and schedule files. Selecting a row shows its properties in the properties
 * pane; selecting a folder shows its contents in the schedule table.
 */
public class ScheduleTree {

	private final JTree tree;
	private final JPanel treePane;
	private final ScheduleTableDirectoryModel directoryModel;
	private final JTextPane propertiesPane;

	public ScheduleTree(ScheduleTableDirectoryModel directoryModel, SchedulePane schedulePane, JTextPane propertiesPane,
			JFrame frame) {
		this.directoryModel = directoryModel;
		this.propertiesPane = propertiesPane;
		File scheduleFolder = new File(Paths.SCHEDULES_FOLDER);
		// getAbsoluteFile makes getParentFile work even when SCHEDULES_FOLDER is a relative
		// single-name path, whose plain parent would be null.
		TreeFileNodeModel root = new TreeFileNodeModel(scheduleFolder.getAbsoluteFile().getParentFile(), Paths.DATA_FOLDER);
		TreeFileNodeModel schedules = new TreeFileNodeModel(scheduleFolder, null);
		root.add(schedules);
		// Only the schedules folder is scanned; the root node gets no other children.
		addChildren(schedules);
		tree = new JTree(root);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		// The schedules node starts expanded, so the first level of groups and schedules shows
		// without a click.
		tree.expandPath(new TreePath(schedules.getPath()));
		tree.setCellRenderer(new DefaultTreeCellRenderer() {
			private static final long serialVersionUID = 1L;

			public Component getTreeCellRendererComponent(JTree t, Object value, boolean sel, boolean expanded, boolean leaf,
					int row, boolean hasFocus) {
				super.getTreeCellRendererComponent(t, value, sel, expanded, leaf, row, hasFocus);
				File f = ((TreeFileNodeModel) value).getFile();
				// Folders get the folder icon. Files get the icon of their Task.TASK_TYPE, read
				// from the file each time the row is painted.
				setIcon(f.isDirectory() ? Images.DIR16 : Images.getImageIcon(ReadData.getPar(f.getPath(), "Task.TASK_TYPE")));
				return this;
			}
		});
		tree.addTreeSelectionListener(e -> selected(e.getPath()));
		treePane = new JPanel(new BorderLayout());
		treePane.add(tree, BorderLayout.CENTER);
	}

	public JTree getTree() {
		return tree;
	}

	public JPanel getTreePane() {
		return treePane;
	}

	/**
	 * Adds the folders and the schedule files (DATA_FORMAT SCHEDULE_DATA_FORMAT_7) of a folder,
	 * folders first, each sorted by name.
	 */
	private static void addChildren(TreeFileNodeModel node) {
		// listFiles gives null when the node is not a readable directory; such a node simply gets
		// no children.
		File[] list = node.getFile().listFiles();
		if (list == null)
			return;
		// File sorting compares path names, so siblings appear in name order within each of the
		// two passes below.
		Arrays.sort(list);
		// The first pass adds folders and recurses into each one, so the tree depth follows the
		// folder nesting on disk.
		for (File f : list) {
			if (f.isDirectory()) {
				TreeFileNodeModel child = new TreeFileNodeModel(f, null);
				node.add(child);
				addChildren(child);
			}
		}
		for (File f : list) {
			// The second pass adds only files whose DATA_FORMAT is SCHEDULE_DATA_FORMAT_7. A task
			// file (TASK_DATA_FORMAT_7) or any other file in the folder is left out.
			if (f.isFile() && ReadData.getPar(f.getPath(), "DATA_FORMAT").equals("SCHEDULE_DATA_FORMAT_7"))
				node.add(new TreeFileNodeModel(f, null));
		}
	}

	private void selected(TreePath path) {
		try {
			if (path == null)
				return;
			File f = ((TreeFileNodeModel) path.getLastPathComponent()).getFile();
			// The root has a path count of 1, so selecting it never reloads the schedule table.
			// The schedules folder and every group below it do reload it.
			if (f.isDirectory() && path.getPathCount() > 1)
				directoryModel.setDirectory(f);
			// The properties are shown for every selected node, the root included.
			propertiesPane.setText(properties(f));
			// Moving the caret to 0 scrolls the pane back to the top after the text is replaced.
			propertiesPane.setCaretPosition(0);
		} catch (Exception e) {
			Log.debug(e);
		}
	}

	/**
	 * The keys of a schedule file (or of a group's "<folder>/<folder>.properties") as an HTML
	 * table, with the schedule's run variables.
	 */
	private static String properties(File f) {
		StringBuffer html = new StringBuffer("<html><body><h3>").append(escape(f.getName())).append("</h3><table>");
		// A group folder reads its own-named properties file, e.g. folder "Daily" reads
		// "Daily/Daily.properties"; a schedule file reads itself.
		File propsFile = f.isDirectory() ? new File(f, f.getName() + ".properties") : f;
		// When no such file exists, props stays null and only the heading, plus the run rows for a
		// file, is produced.
		Properties props = propsFile.isFile() ? UtilityMethods.loadProperties(propsFile.getPath()) : null;
		if (props != null) {
			// The TreeSet sorts the keys so the rows come out in key order on every selection.
			for (Object key : new TreeSet(props.keySet())) {
				String name = Messages.getString(key.toString());
				// When the message lookup gives a name starting with "!", the raw key is shown
				// instead.
				if (name.startsWith("!"))
					name = key.toString();
				String value = props.getProperty(key.toString());
				// The task type's value is itself a message key, so it is translated like the
				// names are.
				if (key.equals("Task.TASK_TYPE"))
					value = Messages.getString(value);
				row(html, name, value);
			}
		}
		if (f.isFile()) {
			// Run variables are looked up by the file name plus a suffix, e.g. schedule "Backup"
			// uses "Backup::NextScheduledRun".
			row(html, Messages.getString(Schedule.NEXT_RUN), GetVariables.getTaskVariableValue(f.getName() + "::NextScheduledRun"));
			row(html, Messages.getString(Schedule.LAST_SCHEDULED_RUN), GetVariables.getTaskVariableValue(f.getName() + "::LastScheduledRun"));
			row(html, Messages.getString(Schedule.LAST_SCHEDULED_RUN_EXIT_CODE),
					GetVariables.getTaskVariableValue(f.getName() + "::LastScheduledRunExitCode"));
		}
		return html.append("</table></body></html>").toString();
	}

	private static void row(StringBuffer html, String name, String value) {
		html.append("<tr><td><b>").append(escape(name)).append("</b></td><td>").append(escape(value)).append("</td></tr>");
	}

	/**
	 * Escaping keeps names and values from being read as HTML by the text pane. "&" is replaced
	 * first so the "&" in the entities added afterwards is not escaped again. A null becomes "",
	 * giving an empty cell.
	 */
	private static String escape(String s) {
		if (s == null)
			return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
