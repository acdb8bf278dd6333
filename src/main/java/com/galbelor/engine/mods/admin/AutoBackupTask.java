/*
 * Backs up the engine's configuration folders into a zip archive as a task thread. run calls
 * autoBackupTask, which reads the backup settings through loadSettings and then lets backup write
 * the archive, publish its path and file count as dynamic variables and, if a limit is set, prune
 * older archives through removeOldBackups. Every message goes through logResponseData to the
 * shared log and to the task's own log file with header as prefix. For that reason header and
 * taskLogFile are set before loadSettings can report an error.
 */
package com.galbelor.engine.mods.admin;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.archive.ZipDirTree;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.AppendFilenameCode;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;

/**
 * Runs one Auto Backup task on its own thread: zips the data folder's settings, tasks, schedules,
 * scripts and variables folders into "backup.zip" (plus the append code) in the backup folder.
 * Settings in Paths.BACKUP_SETTINGS_FILEPATH: BACKUP_FOLDER (default data/backup), APPEND_FILENAME
 * (an AppendFilenameCode, default APPEND_DATE_TIME) and MAX_BACKUPS (the newest archives kept, 0
 * or missing keeps all). Result codes: 0 archive written, 1 exception, 100 settings could not be
 * read.
 */
public class AutoBackupTask extends Thread {
	static final String BACKUP_FOLDER_KEY = "BACKUP_FOLDER";
	static final String APPEND_FILENAME_KEY = "APPEND_FILENAME";
	static final String MAX_BACKUPS_KEY = "MAX_BACKUPS";
	/**
	 * removeOldBackups selects archives by the "backup" prefix and ".zip" suffix. Renaming this
	 * base without changing that filter would leave old archives unpruned.
	 */
	static final String archiveName = "backup.zip";

	String header;
	String taskTitle;
	String taskType;
	String backupDir;
	String appendBox;
	int maxBackups;
	File taskLogFile;
	String[] par;

	public int exitCode = 0;

	public void run() {
		autoBackupTask(par);
	}

	public AutoBackupTask(String[] par) {
		this.par = par;
	}

	int autoBackupTask(String[] par) {
		exitCode = 0;
		taskType = "TaskTypes.AUTO_BACKUP";
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

		// loadSettings returns only 0 or 100, so only 100 stops the task here.
		if ((exitCode = loadSettings()) == 100)
			return exitCode;

		exitCode = backup();
		return exitCode;
	}

	int loadSettings() {
		try {
			Properties props = UtilityMethods.loadProperties(Paths.BACKUP_SETTINGS_FILEPATH);
			backupDir = GetVariables.parseVariables(props.getProperty(BACKUP_FOLDER_KEY, ""));
			// A folder of only spaces also falls back to DATA_FOLDER/backup. Only BACKUP_FOLDER
			// has its variables resolved; APPEND_FILENAME is used as read.
			if (backupDir.trim().equals(""))
				backupDir = Paths.DATA_FOLDER + File.separator + "backup";
			appendBox = props.getProperty(APPEND_FILENAME_KEY, AppendFilenameCode.APPEND_DATE_TIME);
			String max = props.getProperty(MAX_BACKUPS_KEY, "0").trim();
			// "5" gives 5, and an empty value gives 0. A value such as "abc" throws
			// NumberFormatException and ends the task with 100 before any archive is written. A
			// negative value acts like 0, since only a positive value prunes.
			maxBackups = max.equals("") ? 0 : Integer.parseInt(max);
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(Messages.getString("AutoBackupTask.setErrMsg") + Paths.BACKUP_SETTINGS_FILEPATH);
			return 100;
		}
		return 0;
	}

	void logResponseData(String message) {
		message = header + message;
		Log.log(Log.out, message);
		Log.log(taskLogFile, message);
	}

	int backup() {
		try {
			File dir = new File(backupDir);
			dir.mkdirs();
			File zipFile = new File(dir, AppendFilenameCode.appendToFilename(archiveName, appendBox));
			int files = ZipDirTree.zipFolders(new String[] { Paths.SETTINGS_FOLDER, Paths.TASKS_FOLDER,
					Paths.SCHEDULES_FOLDER, Paths.SCRIPTS_FOLDER, Paths.VARIABLES_FOLDER }, true, zipFile);
			logResponseData(Messages.getString("AutoBackupTask.creaMsg") + zipFile.getPath() + " , "
					+ Messages.getString("ZipTask.numZipMsg") + " = " + files);
			VariableUtilities.setDynamicVariable(taskTitle + "::ArchivePath", zipFile.getPath());
			VariableUtilities.setDynamicVariable(taskTitle + "::FilesArchived", Integer.toString(files));

			// Pruning runs only after the new archive exists, so that archive counts among the
			// ones kept.
			if (maxBackups > 0)
				removeOldBackups(dir);
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
			return 1;
		}
		return 0;
	}

	/**
	 * Deletes the oldest "backup*.zip" archives beyond MAX_BACKUPS.
	 */
	void removeOldBackups(File dir) {
		File[] list = dir.listFiles(new java.io.FilenameFilter() {
			public boolean accept(File d, String name) {
				// Any file in the backup folder named backup*.zip is counted, whichever run or
				// program wrote it.
				return name.startsWith("backup") && name.endsWith(".zip");
			}
		});
		// listFiles gives null when the folder cannot be listed, and nothing is pruned in that
		// case.
		if (list == null || list.length <= maxBackups)
			return;
		// The sort puts the newest archives first, and stays stable for equal times. Example: with
		// MAX_BACKUPS 3 and five archives, indices 3 and 4 are the two oldest and are deleted.
		Arrays.sort(list, Comparator.comparingLong(File::lastModified).reversed());
		for (int i = maxBackups; i < list.length; i++) {
			// A failed delete is not logged and does not change the result code.
			if (list[i].delete())
				logResponseData(Messages.getString("AutoBackupTask.delOldMsg") + list[i].getPath());
		}
	}
}
