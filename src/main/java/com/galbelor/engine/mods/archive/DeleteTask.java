package com.galbelor.engine.mods.archive;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.FileWalker;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

/**
 * Runs one Delete File task on its own thread: deletes the files of a folder (and, optionally, of
 * its subfolders) that pass the name filter and the optional date filter, or one named file.
 * Folders are kept. Result codes: 0 finished, 1 a file could not be deleted (or an exception), 3
 * path does not exist, 100 task data could not be loaded.
 */
public class DeleteTask extends Thread implements Observer {
	String header;
	String taskTitle;
	String taskType;
	String sourceDir;
	String fileFilter;
	boolean includeDirs;
	boolean fileDateCheck;
	String fileDateCrit1;
	String fileDateValue;
	String fileDateCrit2;
	int filesDeleted;
	int delFailed;
	File taskLogFile;
	String[] par;

	public int exitCode = 0;

	public void run() {
		deleteTask(par);
	}

	public DeleteTask(String[] par) {
		this.par = par;
	}

	int deleteTask(String[] par) {
		exitCode = 0;
		filesDeleted = 0;
		delFailed = 0;
		taskType = "TaskTypes.DELETE_FILE";
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

		if ((exitCode = loadTaskData(par)) == 100)
			return exitCode;

		exitCode = deleteFiles();
		return exitCode;
	}

	int loadTaskData(String[] par) {
		try {
			sourceDir = GetVariables.parseVariables(par[1]);
			fileFilter = GetVariables.parseVariables(par[2]);
			includeDirs = par[3].equals("true");
			fileDateCheck = par[4].equals("true");
			fileDateCrit1 = par[5];
			fileDateValue = par[6];
			fileDateCrit2 = par[7];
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

	int deleteFiles() {
		try {
			File source = new File(sourceDir);
			if (source.isFile()) {
				// A file path names the one file to delete; the name filter does not apply.
				deleteFile(source);
			} else if (source.isDirectory()) {
				FileWalker fw = new FileWalker();
				fw.addObserver(this);
				fw.walk(source, source, includeDirs);
			} else {
				logResponseData(Messages.getString("DeleteTask.invPathMsg") + sourceDir);
				return 3;
			}
			logResponseData(Messages.getString("DeleteTask.numDelMsg") + " = " + filesDeleted);
			VariableUtilities.setDynamicVariable(taskTitle + "::FilesDeleted", Integer.toString(filesDeleted));
			VariableUtilities.setDynamicVariable(taskTitle + "::FilesFailed", Integer.toString(delFailed));
			if (delFailed > 0)
				return 1;
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
			return 1;
		}
		return 0;
	}

	/**
	 * Called once per walked entry. Directories are skipped.
	 */
	public void update(Observable o, Object arg) {
		File f = (File) arg;
		if (f.isDirectory())
			return;
		if (!FilenameFilter.accept(f.getName(), fileFilter))
			return;
		deleteFile(f);
	}

	void deleteFile(File f) {
		if (fileDateCheck && !UtilityMethods.acceptDate(f, fileDateCrit1, fileDateValue, fileDateCrit2))
			return;
		if (f.delete()) {
			filesDeleted++;
			logResponseData(Messages.getString("DeleteTask.delMsg") + f.getPath());
		} else {
			delFailed++;
			logResponseData(Messages.getString("CopyDirTree.delFailMsg") + f.getPath());
		}
	}
}
