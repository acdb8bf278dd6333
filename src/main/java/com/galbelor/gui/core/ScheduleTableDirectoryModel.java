package com.galbelor.gui.core;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.ReadData;
import com.galbelor.engine.core.Schedule;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.utils.UtilityMethods;
import com.galbelor.gui.MessagesGui;
import com.galbelor.gui.utils.Images;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.table.DefaultTableModel;

/**
* Directory model for Schedule table view
* 
*/
public class ScheduleTableDirectoryModel extends DefaultTableModel {
	private static final long serialVersionUID = 1L;
	protected File directory;
	protected ArrayList children;
	protected int rowCount;
	protected Object dirIcon;
	protected Object fileIcon;

	// Table column headers, in display order.
	public static String[] displayedScheduleTableColumns = {"Type",
										Messages.getString("Task.TASK_TYPE"),
										Messages.getString("Schedule.SCHEDULE_TITLE"),
										Messages.getString("Task.TASK_TITLE"),
										Messages.getString("Task.COMMENT"),
										Messages.getString(Schedule.NEXT_RUN),
										Messages.getString(Schedule.LAST_SCHEDULED_RUN),
										Messages.getString(Schedule.LAST_SCHEDULED_RUN_EXIT_CODE)
	};

	/**
	 * Leaves directory and children null, so the table shows no rows or columns until setDirectory
	 * is called.
	 */
	public ScheduleTableDirectoryModel() {
		init();
	}

	public ScheduleTableDirectoryModel(File dir)  {
		init();
		directory = dir;
		children = new ArrayList();
	   setValidChildren();
		// Cached; it must be recomputed whenever children is replaced.
		rowCount = children.size();

	}
	/**
	 * Appends to children, so callers start it from an empty list. Folders are always listed.
	 * Files are listed only if they load as properties with DATA_FORMAT equal to
	 * "SCHEDULE_DATA_FORMAT_7".
	 */
	private void setValidChildren() {
	   String[] names = directory.list();
	   // The directory may be missing or unreadable:
	   if (names == null) return;
	   for(int i=0; i<names.length; i++) {
	      File childFile = new File(directory, names[i]);
	      if (childFile.isDirectory()) {
	         children.add(names[i]);
	      } else {
	         Properties prop = UtilityMethods.loadProperties(childFile.getPath());
	         if (prop != null) {
	            String format = prop.getProperty("DATA_FORMAT","");
	            if (format.equals("SCHEDULE_DATA_FORMAT_7")) {
	               children.add(names[i]);
	            }
	         }
	      }
	
	   }
	}

	protected void init() {
		dirIcon = Images.DIR16;
		fileIcon = Images.FILE16;
	}

	/**
	 * A null directory empties the table. Every call rescans and notifies listeners.
	 */
	public void setDirectory(File dir) {
		if (dir != null) {
			directory = dir;
			children = new ArrayList();
			setValidChildren();
			rowCount = children.size();
		} else {
			directory = null;
			children = null;
			rowCount = 0;
		}
		fireTableDataChanged();
	}

	public int getRowCount() {
		// Also guards calls made before children is assigned.
		return children != null ? rowCount : 0;
	}

	public int getColumnCount() {
		return children != null ? displayedScheduleTableColumns.length : 0;
	}

	public Object getValueAt(int row, int column) {

		if (directory == null || children == null)
			return null;
		// An out-of-range row throws from children.get.
		File fileSysEntity = new File(directory, children.get(row).toString());
		switch (column) {
		case 0:
			if (fileSysEntity.isFile()) {
				String taskType = ReadData.getPar(fileSysEntity.getPath(),"Task.TASK_TYPE");
				return Images.getImageIcon(taskType);
			} else {
				return dirIcon;
			}
		case 1:
			// If task is a file, display the task type; if a folder, display the schedule group label:
			if (fileSysEntity.isDirectory()) {
				return MessagesGui.getString("ScheduleTableDirectoryModel.scheduleGroup");
			} else {
				String taskTypeNT = ReadData.getPar(fileSysEntity.getPath(),"Task.TASK_TYPE");
				return Messages.getString(taskTypeNT);
			}
		case 2:
			// If task is a file, display the schedule title; if a folder, display the schedule group:
			if (fileSysEntity.isDirectory()) {
				return fileSysEntity.getName();
			} else {
				return fileSysEntity.getName();
			}
		case 3:
			// If task is a file, display the task title; if a folder, display the folder name:
			if (fileSysEntity.isDirectory()) {
				return fileSysEntity.getName();
			} else {
				return ReadData.getPar(fileSysEntity.getPath(),"Task.TASK_TITLE");
			}
		case 4:
			// If task is a file, display its comment; if a folder, display folder properties (comment):
			if (fileSysEntity.isDirectory()) {
				// A folder's comment comes from a properties file inside it named after it, e.g.
				// "Nightly/Nightly.properties".
				File folderProps = new File(fileSysEntity, fileSysEntity.getName() + ".properties");
				return ReadData.getPar(folderProps.getPath(),"Task.COMMENT");
			} else {
				return ReadData.getPar(fileSysEntity.getPath(),"Task.COMMENT");
			}
		case 5:
			// Display the next run date:
			String taskTitle = fileSysEntity.getName();
			// The key uses the file or folder name, not Task.TASK_TITLE, e.g.
			// "Backup::NextScheduledRun".
			String varKey = taskTitle + "::NextScheduledRun";
			String nextRun = GetVariables.getTaskVariableValue(varKey);
			return nextRun;
		case 6:
			// Display the last scheduled run date:
			taskTitle = fileSysEntity.getName();
			varKey = taskTitle + "::LastScheduledRun";
			String lastScheduledRun = GetVariables.getTaskVariableValue(varKey);
			return lastScheduledRun;
		case 7:
			// Display the exit code of the last scheduled run:
			taskTitle = fileSysEntity.getName();
			varKey = taskTitle + "::LastScheduledRunExitCode";
			String lastScheduledRunExitCode = GetVariables.getTaskVariableValue(varKey);
			return lastScheduledRunExitCode;
		}
		// Reached only for columns above 7.
		return "";
	}

	public String getColumnName(int column) {
			if (column >= 0 && column < displayedScheduleTableColumns.length) {
			   return displayedScheduleTableColumns[column];
			} else {
				return "Unknown";
			}
	}

	public Class getColumnClass(int column) {
		if (column == 0) {
			// Declaring ImageIcon makes JTable draw the icon instead of its text.
			return new ImageIcon().getClass();
		}
		return super.getColumnClass(column);
	}

	// Disallow the editing of any cell
	public boolean isCellEditable(int row, int col) {
		return false;
	}

}
