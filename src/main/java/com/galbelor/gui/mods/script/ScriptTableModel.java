package com.galbelor.gui.mods.script;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.EngineLauncher;
import com.galbelor.engine.core.ReadData;
import com.galbelor.engine.core.Schedule;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.mods.script.VisualScriptTask;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.utils.Log;
import com.galbelor.gui.MessagesGui;
import com.galbelor.gui.core.TaskPane;
import com.galbelor.gui.utils.Images;

import java.io.File;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.table.DefaultTableModel;

/**
 * Read-only table model with one row per step title of a visual script. Each cell is looked up
 * from the task's settings file, task variables or the engine every time it is asked for; nothing
 * is cached but the title list.
 */
class ScriptTableModel extends javax.swing.table.DefaultTableModel
{
	private static final long serialVersionUID = 1L;
	private Vector         taskTitles;
	private int            rowCount;
	private String         scriptTaskSettingsFilepath;

	/**
	 * The column order here must match the case numbers in getObject and the checks in
	 * getColumnClass. Column 0 is the enable flag, 1 the icon, then type, title, comment, exit
	 * code, last run and duration.
	 */
	public static String[] scriptTableColumns =
	{
	"Enable",
	"Type",
	Messages.getString("Task.TASK_TYPE"),
	Messages.getString("Task.TASK_TITLE"),
	Messages.getString("Task.COMMENT"),
	Messages.getString(Schedule.EXIT_CODE),
	Messages.getString(Schedule.LAST_RUN),
	Messages.getString(Schedule.RUN_DURATION)
	};

	public ScriptTableModel(Vector v, String path)
	{
		super();

		try
		{
		/* The model lists the steps of the script whose settings file is given */
		scriptTaskSettingsFilepath = path;

		setTitlesVector(v);
		}
		catch (RuntimeException re)
		{
		   Log.debug(re);
		}
	}

	/**
	 * Filters the given vector in place and keeps that same vector as the row list. Empty titles
	 * are dropped silently; titles with no task settings file are dropped after an error dialog.
	 */
	public void setTitlesVector(Vector v)
	{
		try
		{
		int len;

		len = v.size();
		//  Remove any empty entries
		for (int i = len - 1; i >= 0; i--)
		{
		if ((v.get(i).toString()).length() == 0)
		{
		v.remove(i);
		// Needed because after the removal v.get(i) points at another entry, or past the end when
		// i was the last index.
		continue;
		}
		//  Now check that the task settings file exists
		String path = ReadData.getTaskFilepath(v.get(i).toString());
		if ((path == null) || (path.length() == 0))
		{
			if ((v.get(i).toString()).length() > 0)
			{
				JOptionPane.showMessageDialog(null, "ERROR: task settings file does not exist: " + (v.get(i).toString())); //$NON-NLS-1$
			}

			v.remove(i);
		}
		}

		taskTitles = v;

		// The row count is taken once here, so later changes to the vector only show after this
		// method runs again.
		rowCount = taskTitles.size();
		fireTableDataChanged();
		}
		catch (RuntimeException re)
		{
		   Log.debug(re);
		}
	}

	public int getRowCount()
	{
		try
		{
		// Zero rows until a title vector has been set, for example when the constructor's call
		// failed.
		return (taskTitles != null) ? rowCount : 0;
		}
		catch (RuntimeException re)
		{
		   Log.debug(re);
		   return 0;
		}
	}

	public int getColumnCount()
	{
		try
		{
		return scriptTableColumns.length;
		}
		catch (RuntimeException re)
		{
		   Log.debug(re);
		   return 7;
		}
	}

	public Object getValueAt(int row, int column)
	{
		try
		{
		if ((taskTitles == null) || (taskTitles.size() == 0))
		{
		   return null;
		}

		String    taskTitle = taskTitles.get(row).toString();
		String    filepath = ReadData.getTaskFilepath(taskTitle);
		// Rows are keyed by title; getObject takes the file name of this path as the task title.
		File      fileSysEntity = new File(filepath);

		return getObject(fileSysEntity, column);
		}
		catch (RuntimeException re)
		{
		   Log.debug(re);
		   return null;
		}
	}

	/**
	 * Returns the value shown in the given column for a task file.
	 */
	public Object getObject(java.io.File fileSysEntity, int column)
	{
		switch (column)
		{
		case 0:

		{
			try
			{
			/* Enabled is read from the script settings file, not from the Task Settings file. */
			String taskTitle = fileSysEntity.getName();

			// The enabled key is the step title followed by VisualScriptTask.stepEnabledKey. It is
			// read from the script's settings file given to the constructor.
			String test = ReadData.getPar(this.scriptTaskSettingsFilepath,
				   taskTitle + VisualScriptTask.stepEnabledKey);

			// Only "false" shows as disabled: a missing key ("") is enabled, as VisualScriptTask
			// runs it.
			return !test.trim().equals("false");
			}
			catch (RuntimeException re)
			{
			   Log.debug(re);
			   // If reading fails, the step shows as enabled.
			   return true;
			}
		}

		case 1:

		{
			try
			{
			String taskType = ReadData.getPar(fileSysEntity.getPath(), "Task.TASK_TYPE");
			String taskTitle = fileSysEntity.getName();

			/* If the Task is running then display the running icon. */
			if (TaskPane.isLiveUpdate())
			{
			   // The engine is queried on every repaint of this cell, but only while live update
			   // is on.
			   String status = EngineLauncher.getEngineReply("IS_TASK_RUNNING^" + taskTitle); //$NON-NLS-1$

			   if (status.equals("true")) //$NON-NLS-1$
			   {
			   return Images.RUN24_2;
			   }
			   else
			   {
			   return Images.getImageIcon(taskType);
			   }
			}
			else
			{
			   return Images.getImageIcon(taskType);
			}
			}
			catch (RuntimeException re)
			{
			   Log.debug(re);
			   return Images.FILE16;
			}
		}
		case 2:

		{
			try
			{
			if (fileSysEntity.isDirectory())
			{
			   return MessagesGui.getString("TaskTableDirectoryModel.taskGroup"); //$NON-NLS-1$
			}

			String taskTypeNT = ReadData.getPar(fileSysEntity.getPath(),
				  "Task.TASK_TYPE");

			return Messages.getString(taskTypeNT);
			}
			catch (RuntimeException re)
			{
			   Log.debug(re);
			   return "Error"; //$NON-NLS-1$
			}
		}
		case 3:

		{
			try
			{
			return fileSysEntity.getName();
			}
			catch (RuntimeException re)
			{
			   Log.debug(re);
			   return "Error"; //$NON-NLS-1$
			}
		}
		case 4:

		{
			try
			{
			if (fileSysEntity.isDirectory())
			{
			   File folderProps = new File(fileSysEntity,
						fileSysEntity.getName() + ".properties");

			   return ReadData.getPar(folderProps.getPath(), "Task.COMMENT");
			}
			else
			{
			   return ReadData.getPar(fileSysEntity.getPath(),
					 "Task.COMMENT");
			}
			}
			catch (RuntimeException re)
			{
			   Log.debug(re);
			   return "Error"; //$NON-NLS-1$
			}
		}

		case 5:
		{
			try
			{
			/* A running task shows an exit code of zero */
			String taskTitle = fileSysEntity.getName();
			String taskVar = taskTitle + "::ExitCode"; //$NON-NLS-1$
			String returnCode = GetVariables.getTaskVariableValue(taskVar);

			// A running task shows "0" rather than the exit code of its previous run.
			if (Task.isTaskRunning(taskTitle))
			{
			   returnCode = "0"; //$NON-NLS-1$
			}

			return returnCode;
			}
			catch (RuntimeException re)
			{
			   Log.debug(re);
			   return "666"; //$NON-NLS-1$
			}
		}

		case 6:
		{
			try
			{
			String taskTitle = fileSysEntity.getName();
			String taskVar = taskTitle + "::" + "LastRunStartTime"; //$NON-NLS-1$ //$NON-NLS-2$
			String lastRunStartTime = GetVariables.getTaskVariableValue(taskVar);

			return lastRunStartTime;
			}
			catch (RuntimeException re)
			{
			   Log.debug(re);
			   return "Error"; //$NON-NLS-1$
			}
		}

		case 7:
		{
			try
			{
			String taskTitle = fileSysEntity.getName();
			String taskVar = taskTitle + "::" + "LastRunRunTime"; //$NON-NLS-1$ //$NON-NLS-2$
			String lastRunDuration = GetVariables.getTaskVariableValue(taskVar);

			if (TaskPane.isLiveUpdate())
			{
			   // While live update is on and the task is running, the duration shows "0".
			   String status = EngineLauncher.getEngineReply("IS_TASK_RUNNING^" + taskTitle); //$NON-NLS-1$

			   if (status.equals("true")) //$NON-NLS-1$
			   {
			   lastRunDuration = "0"; //$NON-NLS-1$
			   }
			}

			return lastRunDuration;
			}
			catch (RuntimeException re)
			{
			   Log.debug(re);
			   return "Error"; //$NON-NLS-1$
			}
		}
		default:
			break;
		}

		return "";
	}

	public String getColumnName(int column)
	{
		try
		{
		return scriptTableColumns[column];
		}
		catch (RuntimeException re)
		{
		   Log.debug(re);
		   return "Error"; //$NON-NLS-1$
		}
	}

	/**
	 * getColumnClass() WE HAVE TO OVERRIDE THIS METHOD IF WE WANT TO ALLOW THE JTABLE TO DISPLAY IMAGES
	 * This value must be overide here because we are using a defaulttablemodel. If you look
	 * at a normal JTable, it calls getColumnClass() on its default model. It needs this call to prepare
	 * the appropriate renderer. The default of the defaultTableModel is to return Object.class.
	 * And in JTables prepareRenderer() method, it will pick DefaultTableCellRenderer as its renderer
	 * (which can only displays Objects' String value).  So, we need to specify what Class this cell value
	 * to make the table have different cell renderer.
	 */
	public Class getColumnClass(int column)
	{
		try
		{
		// Boolean makes JTable draw a checkbox, and ImageIcon makes it draw the image. The other
		// columns fall back to Object and show their text.
		if (column == 0)
		{
		   return Boolean.class;
		}

		if (column == 1)
		{
		   return ImageIcon.class;
		}

		else
		{
		   return super.getColumnClass(column);
		}
		}
		catch (RuntimeException re)
		{
		   Log.debug(re);
		   return super.getColumnClass(column);
		}
	}

	public boolean isCellEditable(int row, int col)
	{
		// No cell is editable, so the enable checkbox cannot be toggled in the table.
		return false;
	}
}
