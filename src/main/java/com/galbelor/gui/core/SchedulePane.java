/*
 * Builds the Schedule tab: a schedule tree with its toolbar on the left, a table of the schedules
 * folder with its own toolbar at the top right, and tips and properties tabs below the table.
 * Every button sends its action command to actionPerformed, which opens the schedule editor, sends
 * a run request to the engine, saves column widths, opens the column sorter, or rebuilds the tree.
 * The tree, its panel, the table model and the pane instance are static, so the static refreshTree
 * and startupConfiguration only work once a constructor has finished. A reload rescans the folder
 * into the same model, builds a new ScheduleTree over it, and then restores the old expanded rows
 * and selection by matching file paths.
 */
package com.galbelor.gui.core;

import com.galbelor.engine.core.EngineLauncher;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.ReadData;
import com.galbelor.engine.utils.Log;
import com.galbelor.gui.MessagesGui;
import com.galbelor.gui.utils.ColumnSorter;
import com.galbelor.gui.utils.ColumnWidths;
import com.galbelor.gui.utils.FeedBack;
import com.galbelor.gui.utils.Images;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

/**
* Schedule pane for Schedule defintion.
* 
*/

public class SchedulePane implements ActionListener {

   /**
    * One folder shared by every instance; each reload rescans it.
    */
   private static final File scheduleFolder = new File(Paths.SCHEDULES_FOLDER);
   private JTable scheduleTable;
   /**
    * Key under which ColumnWidths stores and restores this table's widths in the schedule pane
    * settings file.
    */
   private String scheduleTableName = "SCHEDULE_TABLE";
   /**
    * Header written to that settings file when the widths are saved.
    */
   private String propFileHeader = "SCHEDULE_PANE_DATA";
	/**
	 * Replaced by a new tree on every reload, so callers must read it again rather than keep a
	 * reference to it.
	 */
	private static JTree tree;
	private static JPanel treePane;
   /**
    * Backs the table and is handed to each ScheduleTree that is built, so one setDirectory call
    * refreshes the data that both of them show.
    */
   private static ScheduleTableDirectoryModel directoryModel;
   private static JFrame mainFrame;
	private JScrollPane treeScrollPane, tableScrollPane, propertiesScrollPane, tipsScrollPane;
	private JTabbedPane tabbedPane;
	private JSplitPane splitPane, rightSplit;
   private static JTextPane propertiesPane;
   private JTextPane tipsPane;
	private static JPanel treePanel;
	private JButton scheduleButton, refreshButton, refresh2Button, runTaskButton, columnWidthButton, columnSortButton;
	/**
	 * Set only as the last step of the constructor; if the constructor throws before that point,
	 * the exception is logged and this stays unassigned.
	 */
	public static SchedulePane schedulePane;

	public SchedulePane(JFrame f) {
		try {
			// A static field assigned through this, so the newest pane's frame is the one every
			// instance uses.
			this.mainFrame = f ;
			// Tree panel:
			scheduleButton = new JButton(MessagesGui.getString("SchedulePane.edit"),Images.SCHEDULE24);
         scheduleButton.setActionCommand("editSchedule");
			scheduleButton.setToolTipText(MessagesGui.getString("SchedulePane.newScheduleTooltip"));
			scheduleButton.setBorderPainted(false);
         scheduleButton.setHorizontalTextPosition(SwingConstants.CENTER);
         scheduleButton.setVerticalTextPosition(SwingConstants.BOTTOM);
			refreshButton = new JButton(MessagesGui.getString("SchedulePane.refresh"),Images.REFRESH24);
         refreshButton.setActionCommand("refresh");
			refreshButton.setToolTipText(MessagesGui.getString("SchedulePane.refreshTooltip"));
			refreshButton.setBorderPainted(false);
         refreshButton.setHorizontalTextPosition(SwingConstants.CENTER);
         refreshButton.setVerticalTextPosition(SwingConstants.BOTTOM);
			runTaskButton = new JButton(MessagesGui.getString("SchedulePane.run"),Images.RUN24);
         runTaskButton.setActionCommand("runTask");
			runTaskButton.setToolTipText(MessagesGui.getString("SchedulePane.runTaskTooltip"));
			runTaskButton.setBorderPainted(false);
         runTaskButton.setHorizontalTextPosition(SwingConstants.CENTER);
         runTaskButton.setVerticalTextPosition(SwingConstants.BOTTOM);
			scheduleButton.addActionListener(this);
			refreshButton.addActionListener(this);
			runTaskButton.addActionListener(this);
			JToolBar treeToolBar = new JToolBar();
			treeToolBar.setFloatable(false);
			treeToolBar.add(scheduleButton);
			treeToolBar.add(runTaskButton);
			treeToolBar.add(refreshButton);
         treeToolBar.setBorderPainted(false);
			// Table panel:
			columnWidthButton = new JButton(Images.COL_WIDTH24);
         columnWidthButton.setActionCommand("columnWidth");
			columnWidthButton.setToolTipText(MessagesGui.getString("SchedulePane.columnWidthToolTip"));
         columnWidthButton.setBorderPainted(false);
			refresh2Button = new JButton(Images.REFRESH24);
         // Same command as the tree toolbar's refresh button, so both buttons go through one
         // branch of actionPerformed.
         refresh2Button.setActionCommand("refresh");
			refresh2Button.setToolTipText(MessagesGui.getString("TaskPane.refreshTooltip"));
         refresh2Button.setBorderPainted(false);
         columnSortButton = new JButton(Images.MESSAGE24);
         columnSortButton.setActionCommand("columnSort");
			columnSortButton.setToolTipText(MessagesGui.getString("SchedulePane.columnSortToolTip"));
         columnSortButton.setBorderPainted(false);
         columnWidthButton.addActionListener(this);
			refresh2Button.addActionListener(this);
         columnSortButton.addActionListener(this);
			JToolBar tableToolBar = new JToolBar(JToolBar.VERTICAL);
			tableToolBar.setFloatable(false);
			tableToolBar.add(refresh2Button);
			tableToolBar.add(columnWidthButton);
			tableToolBar.add(columnSortButton);
			tableToolBar.add(new FeedBack(this.getClass().getName()).getButton());
         tableToolBar.setBorderPainted(false);
 
         // The model lists each subfolder and each file whose properties have DATA_FORMAT equal to
         // SCHEDULE_DATA_FORMAT_7; any other file is left out of the table.
         directoryModel = new ScheduleTableDirectoryModel(scheduleFolder);
         scheduleTable = new JTable(directoryModel);
			scheduleTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			scheduleTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
         scheduleTable.getTableHeader().setReorderingAllowed(false);
			// Restores the saved widths before the table is wrapped in its scroll pane.
			ColumnWidths.setColumnWidths(scheduleTableName, scheduleTable,ScheduleTableDirectoryModel.displayedScheduleTableColumns,Paths.SCHEDULE_PANE_SETTINGS_FILEPATH);
			tableScrollPane = new JScrollPane(scheduleTable, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
			JPanel tablePanel = new JPanel(new BorderLayout());
         tablePanel.add(tableToolBar, BorderLayout.EAST);
         tablePanel.add(tableScrollPane, BorderLayout.CENTER);


			// Tabs: tips and the properties of the selected file:
			propertiesPane = new JTextPane();
         propertiesPane.setContentType("text/html");
         propertiesScrollPane = new JScrollPane(propertiesPane, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
         tipsPane = new JTextPane();

      // tipsPane must already exist here, because displayTips writes into it directly.
      displayTips();
         tipsScrollPane = new JScrollPane(tipsPane, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
			tabbedPane = new JTabbedPane();
         tabbedPane.add(MessagesGui.getString("TaskPane.tipsTab"),tipsScrollPane);
			tabbedPane.add(MessagesGui.getString("TaskPane.propTab"),propertiesScrollPane);
			
			// The tree gets this pane and the properties pane; the tree and its panel are then
			// taken from it so that a reload can swap them out.
			ScheduleTree tt = new ScheduleTree(directoryModel,this,propertiesPane,mainFrame);
			tree = tt.getTree();
			treePane = tt.getTreePane();
			treePanel = new JPanel(new BorderLayout());
			treePanel.add(treeToolBar, BorderLayout.NORTH);
			treePanel.add(treePane, BorderLayout.CENTER);
			treeScrollPane = new JScrollPane(treePanel,JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
			// Setup split panes:
			rightSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tablePanel, tabbedPane);
         rightSplit.setOneTouchExpandable(true);
			splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScrollPane, rightSplit);
         splitPane.setOneTouchExpandable(true);
         schedulePane = this;
		} catch (Exception e) {
			// Any failure leaves the pane partly built, and the failure is only logged.
			Log.debug(e);
		}
	}

	public JSplitPane getMainSplitPane() {
		return splitPane;
	}

	/**
	 * Fractional divider locations have no effect until a split pane has a size, so both calls are
	 * queued on the event thread to run after layout. With these values the table and the tabs
	 * share the right side half and half, and the tree gets 30 percent of the width.
	 */
	public static void startupConfiguration() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				schedulePane.rightSplit.setDividerLocation(0.5);
			}
		});
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				schedulePane.getMainSplitPane().setDividerLocation(0.30);
			}
		});
	}

	public void actionPerformed (ActionEvent ae) {
		try {
			String cmd = ae.getActionCommand();
			if (cmd.equals("editSchedule")) {
				scheduleDialog(mainFrame);
			} else if (cmd.equals("runTask")) {
				runTask();
			} else if (cmd.equals("refresh")) {
				// Expansion state and selection are read before the old tree is thrown away, so
				// that reloadTree can restore them on the new one.
				Enumeration e = tree.getExpandedDescendants(tree.getPathForRow(0));
				TreePath sp = tree.getSelectionPath();
				reloadTree(e,sp);
         } else if (cmd.equals("columnWidth")) {
				ColumnWidths.saveColumnWidths(scheduleTableName,scheduleTable,ScheduleTableDirectoryModel.displayedScheduleTableColumns,Paths.SCHEDULE_PANE_SETTINGS_FILEPATH,propFileHeader,true);
         } else if (cmd.equals("columnSort")) {
            new ColumnSorter(mainFrame,directoryModel,ScheduleTableDirectoryModel.displayedScheduleTableColumns);
			} else {
				JOptionPane.showMessageDialog(null,MessagesGui.getString("SchedulePane.unknownComm"),MessagesGui.getString("All.error"),JOptionPane.ERROR_MESSAGE);
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null,e.toString(),MessagesGui.getString("All.error"),JOptionPane.ERROR_MESSAGE);
			Log.debug(e);
		}
	}

	/**
	 * Does nothing beyond a status message while the engine is down. Otherwise it reads the task
	 * title from the selected file and sends it to the engine; a title of Backup becomes the
	 * message RUN_TASK^Backup.
	 */
	private void runTask() {
		try {
			if (!EngineLauncher.isEngineRunning()) {
				GlobalsGui.statusLabel.setText(MessagesGui.getString("SchedulePane.engShutdownMsg"));
				return;
			}
			TreePath tp = tree.getSelectionModel().getSelectionPath();
			if (tp == null) {
				JOptionPane.showMessageDialog(null,MessagesGui.getString("SchedulePane.selTask"));
				return;
			}
			// A path of length one is the root, which has no task file, so the method returns
			// silently.
			if (tp.getPathCount() == 1) return;
			TreeFileNodeModel node = (TreeFileNodeModel)tp.getLastPathComponent();
			File file = node.getFile();
			String path = file.getPath();
			// Reads the value of this key from the properties file at the selected node's path.
			String taskTitle = ReadData.getPar(path, "Task.TASK_TITLE");
			String msg = "RUN_TASK^" + taskTitle;
			// A message the engine did not get shows the same text as an engine that is not running.
			if (EngineLauncher.sendEngineServerMsg(msg))
				GlobalsGui.statusLabel.setText(MessagesGui.getString("SchedulePane.taskRunning"));
			else
				GlobalsGui.statusLabel.setText(MessagesGui.getString("SchedulePane.engShutdownMsg"));
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null,e.toString(),MessagesGui.getString("All.error"),JOptionPane.ERROR_MESSAGE);
			Log.debug(e);
		}
	}

	private void scheduleDialog(JFrame f) {
		try {
			TreePath tp = tree.getSelectionModel().getSelectionPath();
			if (tp == null) {
				JOptionPane.showMessageDialog(null,MessagesGui.getString("SchedulePane.selTask"));
				return;
			}
         // Ignore the root and its direct children:
			if (tp.getPathCount() <= 2) return;
			TreeFileNodeModel fileNode = (TreeFileNodeModel)tp.getLastPathComponent();
			File file = fileNode.getFile();
			// Scheduling groups not allowed.
			if (file.isDirectory()) return;
			// Both values come from the selected schedule file and seed the editor window.
			String path = file.getPath();
			String type = ReadData.getPar(path, "Task.TASK_TYPE");
			String title = ReadData.getPar(path, "Task.TASK_TITLE");
			new ScheduleWindow(f,type,title,true,path);
		} catch (Exception e) {
			Log.debug(e);
		}
	}

	/**
	 * Static entry point for other classes; it does the same work as the refresh action, through
	 * the instance saved by the constructor.
	 */
	public static void refreshTree() {
		Enumeration e = tree.getExpandedDescendants(tree.getPathForRow(0));
		TreePath sp = tree.getSelectionPath();
		schedulePane.reloadTree(e,sp);
	}

	public void reloadTree(Enumeration expandedPaths, TreePath selectedPath) {
		try {
			treePanel.remove(treePane);
			treePane = null;
			tree = null;

         // Rescans the folder and fires a data change, so the table is redrawn together with the
         // new tree.
         directoryModel.setDirectory(scheduleFolder);

			ScheduleTree st = new ScheduleTree(directoryModel,this,propertiesPane,mainFrame);
			tree = st.getTree();
			treePane = st.getTreePane();
			treePanel.add(treePane, BorderLayout.CENTER);
			// Needed so the panel lays out the new tree it has just received.
			treePanel.revalidate();
			if (expandedPaths != null) {
				// First expand paths:
				Vector expPaths = new Vector();
				while (expandedPaths.hasMoreElements()) {
					expPaths.add(expandedPaths.nextElement());
				}
				expandPaths(expPaths);
			}
			if (selectedPath != null) {
				// Highlight selected path:
				selectPath(selectedPath);
			}
		} catch (Exception e) {
			Log.debug(e);
		}
	}

	/**
	 * The new tree has new node objects, so the old selection is matched by file path instead of
	 * by identity. If several rows match, the last one stays selected; if none match, nothing is
	 * selected.
	 */
	private void selectPath(TreePath selectedPath) {
		int rows = tree.getRowCount();
		String selFile = getFileFromTreePath(selectedPath);
		for (int i=0; i<rows; i++) {
			TreePath tp = tree.getPathForRow(i);
			String currFile = getFileFromTreePath(tp);
			if (selFile.equals(currFile)) {
				tree.setSelectionPath(tp);
			}
		}
	}

	/**
	 * Expanding a row adds rows below it, so after each new expansion the method calls itself to
	 * scan the longer row list again. Recursion only happens when a row was not yet expanded, so
	 * it ends once every saved path is open. For saved paths root/A and root/A/B, the first pass
	 * opens A, which makes B visible, and the recursive pass then opens B.
	 */
	private void expandPaths(Vector expandedPaths) {
		for (int j=0; j<expandedPaths.size(); j++) {
			int rows = tree.getRowCount();
			TreePath expandPath = (TreePath)expandedPaths.get(j);
			String expFile = getFileFromTreePath(expandPath);
			for (int i=0; i<rows; i++) {
				TreePath tp = tree.getPathForRow(i);
				String currFile = getFileFromTreePath(tp);
				if (expFile.equals(currFile)) {
					if (!tree.isExpanded(tp)) {
						tree.expandPath(tp);
						expandPaths(expandedPaths);
					}
				}
			}
		}
	}

	/**
	 * Returns an empty string for a null path or for a node that is not a file node, so two such
	 * nodes are treated as the same path by the matching loops.
	 */
	private String getFileFromTreePath(TreePath treepath) {
		try {
			TreeFileNodeModel fileNode = (TreeFileNodeModel)treepath.getLastPathComponent();
			File file = fileNode.getFile();
			return file.getPath();
		} catch (RuntimeException e) {
			Log.debug(e);
			return "";
		}
	}

   private void displayTips() {

      try {

         // Looks up the keys tip0 to tip24 and skips any text that starts with an exclamation
         // mark; each remaining tip becomes a bulleted line between blank lines.
         String text = Paths.line;
         for (int i=0; i <25; i++) {
            String resource = "SchedulePane.tip" + Integer.toString(i);
            String tip = MessagesGui.getString(resource);
            if (!tip.startsWith("!")) {
               text = text + "*  " + tip + Paths.line;
            }
         }
        
         text = text + Paths.line;
         // The tips pane keeps its default content type, so the text is shown as it is rather than
         // as HTML.
         tipsPane.setText(text);

      } catch (Exception e) {
         Log.debug(e);
      }
   }

}
