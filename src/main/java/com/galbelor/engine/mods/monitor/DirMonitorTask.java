/*
 * dirMonitorTask sets up the header and task log, loadTaskData parses the parameters into fields,
 * and monitorDirectory resets the result variables and then calls checkFiles again and again until
 * a look succeeds or the deadline passes. Only a -100 result from that loop starts the follow-up
 * task, and only when its name is not "All.none". The fields are written by loadTaskData and read
 * by the other methods, so loadTaskData must run first.
 */
package com.galbelor.engine.mods.monitor;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.mods.var.VariablesTask;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/**
 * Runs one Directory Monitor task on its own thread: looks in a folder, again every poll interval
 * until the wait time is over, for files that pass the name filter and the optional date filter.
 * On a match it sets the file variables and runs the follow-up task. Result codes: -100 match, 0
 * no match within the wait time, 1 exception, 3 folder not a folder, 100 task data could not be
 * loaded.
 */
public class DirMonitorTask extends Thread {
	String header;
	String taskTitle;
	String taskType;
	String taskToRun;
	String sourceDir;
	String fileFilter;
	int waitTime; // seconds; 0 looks once
	int pollTime; // seconds between looks
	boolean fileDateCheck;
	String fileDateCrit1;
	String fileDateValue;
	String fileDateCrit2;
	File taskLogFile;
	String[] par;

	public int exitCode = 0;

	public void run() {
		dirMonitorTask(par);
	}

	public DirMonitorTask(String[] par) {
		this.par = par;
	}

	int dirMonitorTask(String[] par) {
		exitCode = 0;
		taskType = "TaskTypes.DIRECTORY_MONITOR";
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

		// loadTaskData returns only 0 or 100, so on success exitCode is 0 here and the result of
		// monitorDirectory replaces it.
		if ((exitCode = loadTaskData(par)) == 100)
			return exitCode;

		exitCode = monitorDirectory();

		if (exitCode == -100 && !taskToRun.equalsIgnoreCase("All.none")) {
			VariablesTask.monitoringTaskToRun(taskToRun, taskLogFile);
		}
		return exitCode;
	}

	int loadTaskData(String[] par) {
		try {
			sourceDir = GetVariables.parseVariables(par[1]);
			fileFilter = GetVariables.parseVariables(par[2]);
			// An empty wait time gives 0 and an empty poll interval gives 10 seconds. A value that
			// is not a number, or a parameter array shorter than ten entries, throws and yields
			// 100.
			waitTime = par[3].length() > 0 ? Integer.parseInt(par[3]) : 0;
			pollTime = par[4].length() > 0 ? Integer.parseInt(par[4]) : 10;
			taskToRun = par[5];
			fileDateCheck = par[6].equals("true");
			fileDateCrit1 = par[7];
			fileDateValue = par[8];
			fileDateCrit2 = par[9];
			// A poll interval below 1 becomes 1, so while time is left the loop never waits zero
			// seconds between looks.
			if (pollTime < 1)
				pollTime = 1;
		} catch (Exception e) {
			Log.debug(e);
			return 100;
		}
		return 0;
	}

	void logResponseData(String message) {
		message = header + message;
		Log.log(Log.out, message);
		Log.log(taskLogFile, message);
	}

	int monitorDirectory() {
		try {
			// The variables are reset to their no-match values before the folder is checked, so a
			// run that finds nothing shows the placeholders rather than the values of an earlier
			// match.
			VariableUtilities.setDynamicVariable(taskTitle + "::FolderPath", sourceDir);
			VariableUtilities.setDynamicVariable(taskTitle + "::FileName", "No_FILES_FOUND");
			VariableUtilities.setDynamicVariable(taskTitle + "::FilePath", "No_FILES_FOUND");
			VariableUtilities.setDynamicVariable(taskTitle + "::FileSize", "");
			VariableUtilities.setDynamicVariable(taskTitle + "::FileDate", "");
			VariableUtilities.setDynamicVariable(taskTitle + "::FileNames", "No_FILES_FOUND");
			VariableUtilities.setDynamicVariable(taskTitle + "::FilePaths", "No_FILES_FOUND");
			VariableUtilities.setDynamicVariable(taskTitle + "::TotalFiles", "0");

			File source = new File(sourceDir);
			if (!source.isDirectory()) {
				logResponseData(Messages.getString("DirMonitorTask.invDirMsg") + sourceDir);
				return 3;
			}
			logResponseData(Messages.getString("DirMonitorTask.waitMsg") + sourceDir + " (" + waitTime + " s)");
			// Multiplying by 1000L keeps the arithmetic in long. Because the check comes before
			// the deadline test, a wait time of 0 or below looks exactly once. For example, wait
			// 25 and poll 10 looks at about 0, 10, 20 and 25 seconds, and the last sleep is cut to
			// the 5 seconds that are left.
			long end = System.currentTimeMillis() + waitTime * 1000L;
			while (true) {
				if (checkFiles(source))
					return -100;
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					break;
				// An interrupt during this sleep throws InterruptedException, which the catch
				// below turns into result 1.
				Thread.sleep(Math.min(left, pollTime * 1000L));
			}
			logResponseData(Messages.getString("DirMonitorTask.noFileMsg") + sourceDir);
			return 0;
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
			return 1;
		}
	}

	/**
	 * @return true when at least one file matches; the variables then describe the matches, the
	 *         single-value ones the first in name order
	 */
	boolean checkFiles(File source) {
		// listFiles returns null when the folder cannot be read. That counts as no match, so
		// polling goes on. Only direct entries are seen, and folders are skipped below.
		File[] fileList = source.listFiles();
		if (fileList == null)
			return false;
		// The sorter works on the array in place, here by name ignoring case, ascending. That
		// order decides which match fills the single-value variables.
		new FileListSorter(fileList, FileListSorter.SORT_BY_NAME, "VariablesTask.ASCENDING_ORDER");
		String names = "";
		String paths = "";
		int total = 0;
		DateFormat df = DateFormat.getDateTimeInstance();
		for (int i = 0; i < fileList.length; i++) {
			File f = fileList[i];
			if (!f.isFile() || !FilenameFilter.accept(f.getName(), fileFilter))
				continue;
			if (fileDateCheck && !UtilityMethods.acceptDate(f, fileDateCrit1, fileDateValue, fileDateCrit2))
				continue;
			total++;
			if (total == 1) {
				VariableUtilities.setDynamicVariable(taskTitle + "::FileName", f.getName());
				VariableUtilities.setDynamicVariable(taskTitle + "::FilePath", f.getPath());
				VariableUtilities.setDynamicVariable(taskTitle + "::FileSize", Long.toString(f.length()));
				VariableUtilities.setDynamicVariable(taskTitle + "::FileDate", df.format(new Date(f.lastModified())));
			}
			logResponseData(Messages.getString("DirMonitorTask.foundMsg") + f.getPath());
			// Each list is built as "#first^#second"; for example, a.txt and b.txt give
			// "#a.txt^#b.txt".
			names = names.length() == 0 ? "#" + f.getName() : names + "^#" + f.getName();
			paths = paths.length() == 0 ? "#" + f.getPath() : paths + "^#" + f.getPath();
		}
		if (total == 0)
			return false;
		VariableUtilities.setDynamicVariable(taskTitle + "::FileNames", names);
		VariableUtilities.setDynamicVariable(taskTitle + "::FilePaths", paths);
		VariableUtilities.setDynamicVariable(taskTitle + "::TotalFiles", Integer.toString(total));
		return true;
	}
}
