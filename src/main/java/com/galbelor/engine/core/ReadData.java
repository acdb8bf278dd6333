package com.galbelor.engine.core;

import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

/**
 * Reads task and schedule files. Both are property files anywhere under Paths.TASKS_FOLDER and
 * Paths.SCHEDULES_FOLDER; a task is found by its Task.TASK_TITLE, a schedule by its file name.
 */
public class ReadData {

	private ReadData() {
	}

	/**
	 * @return the value of key in the file, or "" when the file or the key is missing
	 */
	public static String getPar(String filePath, String key) {
		if (filePath == null || filePath.equals("") || new File(filePath).isDirectory())
			return "";
		Properties props = UtilityMethods.loadProperties(filePath);
		if (props == null)
			return "";
		return props.getProperty(key, "");
	}

	/**
	 * @return the path of the task file whose Task.TASK_TITLE is taskTitle, or ""
	 */
	public static String getTaskFilepath(String taskTitle) {
		File direct = new File(Paths.TASKS_FOLDER, taskTitle);
		if (direct.isFile() && getPar(direct.getPath(), Task.TASK_TITLE).equals(taskTitle))
			return direct.getPath();
		Vector files = getTaskFiles();
		for (int i = 0; i < files.size(); i++) {
			String path = ((File) files.get(i)).getPath();
			if (getPar(path, Task.TASK_TITLE).equals(taskTitle))
				return path;
		}
		return "";
	}

	/**
	 * @return the path of the schedule file named scheduleTitle, or ""
	 */
	public static String getScheduleFilepath(String scheduleTitle) {
		Vector files = getScheduleFiles();
		for (int i = 0; i < files.size(); i++) {
			File f = (File) files.get(i);
			if (f.getName().equals(scheduleTitle))
				return f.getPath();
		}
		return "";
	}

	/**
	 * @return every file (java.io.File) under the schedules folder, subfolders included
	 */
	public static Vector getScheduleFiles() {
		Vector files = new Vector();
		addFiles(new File(Paths.SCHEDULES_FOLDER), files);
		return files;
	}

	/**
	 * @return every file (java.io.File) under the tasks folder, subfolders included
	 */
	public static Vector getTaskFiles() {
		Vector files = new Vector();
		addFiles(new File(Paths.TASKS_FOLDER), files);
		return files;
	}

	private static void addFiles(File dir, Vector files) {
		File[] list = dir.listFiles();
		if (list == null)
			return;
		Arrays.sort(list);
		for (int i = 0; i < list.length; i++) {
			if (list[i].isDirectory())
				addFiles(list[i], files);
			else
				files.add(list[i]);
		}
	}

	/**
	 * @return the values of Task.PARAMETERS0..50 ("" where missing), or null when the file
	 *         cannot be read
	 */
	public static String[] getTaskParameters(String taskPath) {
		try {
			if (!new File(taskPath).isFile())
				return null;
			Properties props = UtilityMethods.loadProperties(taskPath);
			if (props == null)
				return null;
			String[] par = new String[Task.PARAMETERS.length];
			for (int i = 0; i < par.length; i++)
				par[i] = props.getProperty(Task.PARAMETERS[i], "");
			return par;
		} catch (Exception e) {
			Log.debug(e);
			return null;
		}
	}
}
