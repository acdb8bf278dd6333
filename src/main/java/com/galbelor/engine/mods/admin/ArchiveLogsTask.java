/*
 * Archives and then clears the engine's log folders as a task thread. run calls archiveLogsTask,
 * which resolves the task's parameters through loadTaskData and then lets archiveLogs write the
 * zip, delete the archived files and publish the archive path and file count as dynamic variables.
 * Every message goes through logResponseData to the shared log and to the task's own log file,
 * prefixed with header. For that reason header and taskLogFile are set before anything else can
 * log. exitCode keeps the latest result for getExitCode.
 */
package com.galbelor.engine.mods.admin;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskRunner;
import com.galbelor.engine.mods.archive.ZipDirTree;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.AppendFilenameCode;
import com.galbelor.engine.utils.Log;

import java.io.File;

/**
 * Runs one Archive Logs task on its own thread: zips the files of the logs and task logs folders
 * into one archive ("logs/..." and "tasklogs/..." entries), then deletes them; the logs start
 * again with their next line. Result codes: 0 archived, 1 exception, 100 task data could not be
 * loaded.
 */
public class ArchiveLogsTask extends TaskRunner {
	String header;
	String taskTitle;
	String taskType;
	String archiveDir;
	String archiveName;
	String appendBox;
	File taskLogFile;
	String[] params;

	private int exitCode = 0;

	public ArchiveLogsTask(String[] par) {
		super("TaskTypes.ARCHIVE_LOGS", par[0], par);
		this.params = par;
	}

	public void run() {
		archiveLogsTask(params);
	}

	public int getExitCode() {
		return exitCode;
	}

	int archiveLogsTask(String[] par) {
		// The field is reset at the start of each run, so getExitCode reports only the latest run.
		exitCode = 0;
		taskType = "TaskTypes.ARCHIVE_LOGS";
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

		// loadTaskData returns only 0 or 100, so only 100 stops the task here.
		if ((exitCode = loadTaskData(par)) == 100)
			return exitCode;

		exitCode = archiveLogs();
		return exitCode;
	}

	int loadTaskData(String[] par) {
		try {
			// par[1] is the archive folder and par[2] the archive name, both with variables
			// resolved. par[3] is the append code, passed to AppendFilenameCode unchanged. A
			// missing element throws, which is caught and reported as 100.
			archiveDir = GetVariables.parseVariables(par[1]);
			archiveName = GetVariables.parseVariables(par[2]);
			appendBox = par[3];
			if (archiveName.equals(""))
				archiveName = "logs.zip";
			// An empty name falls back to "logs.zip", but an empty folder has no default and
			// refuses the task.
			if (archiveDir.equals(""))
				return 100;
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

	int archiveLogs() {
		try {
			File dir = new File(archiveDir);
			dir.mkdirs();
			File zipFile = new File(dir, AppendFilenameCode.appendToFilename(archiveName, appendBox));
			int files = ZipDirTree.zipFolders(new String[] { Paths.LOGS_FOLDER, Paths.TASKLOGS_FOLDER }, false,
					zipFile);

			// Clear the logs that are now in the archive.
			String[] folders = { Paths.LOGS_FOLDER, Paths.TASKLOGS_FOLDER };
			for (int i = 0; i < folders.length; i++) {
				File[] list = new File(folders[i]).listFiles();
				for (int j = 0; list != null && j < list.length; j++) {
					// The archive itself is skipped in case archiveDir is one of the log folders.
					// Only plain files directly inside each folder are deleted; subfolders and
					// their contents stay.
					if (list[j].isFile() && !list[j].getAbsoluteFile().equals(zipFile.getAbsoluteFile()))
						list[j].delete();
				}
			}

			// Clearing runs only after zipFolders has returned, because an exception while zipping
			// jumps to the catch and leaves the logs in place with result 1.
			logResponseData(Messages.getString("ArchiveLogsTask.creaMsg") + zipFile.getPath() + " , "
					+ Messages.getString("ZipTask.numZipMsg") + " = " + files);
			VariableUtilities.setDynamicVariable(taskTitle + "::ArchivePath", zipFile.getPath());
			VariableUtilities.setDynamicVariable(taskTitle + "::FilesArchived", Integer.toString(files));
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
			return 1;
		}
		return 0;
	}
}
