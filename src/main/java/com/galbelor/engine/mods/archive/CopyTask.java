package com.galbelor.engine.mods.archive;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;

import java.io.File;

/**
 * Runs one Copy task on its own thread: copies, moves or renames the files of a folder that pass
 * the name filter and the optional date filter, through CopyDirTree. Result codes: 0 finished, 1
 * a file could not be copied or deleted (or an exception), 3 source folder not a folder, 100 task
 * data could not be loaded.
 */
public class CopyTask extends Thread {

	public static final String COPY_ACTION = "CopyTask.COPY_ACTION";
	public static final String MOVE_ACTION = "CopyTask.MOVE_ACTION";
	public static final String RENAME_ACTION = "CopyTask.RENAME_ACTION";

	String header;
	String taskTitle;
	String taskType;
	String action;
	String sourceDir;
	String targetDir;
	String fileFilter;
	String renameFileFilter;
	String appendToFilename;
	boolean includeDirs;
	boolean fileDateCheck;
	String fileDateCrit1;
	String fileDateValue;
	String fileDateCrit2;
	boolean ignoreDate;
	File taskLogFile;
	String[] par;

	public int exitCode = 0;

	public void run() {
		copyTask(par);
	}

	public CopyTask(String[] par) {
		this.par = par;
	}

	int copyTask(String[] par) {
		exitCode = 0;
		taskType = "TaskTypes.COPY";
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

		if ((exitCode = loadTaskData(par)) == 100)
			return exitCode;

		exitCode = copyFiles();
		return exitCode;
	}

	int loadTaskData(String[] par) {
		try {
			action = par[1];
			sourceDir = GetVariables.parseVariables(par[2]);
			targetDir = GetVariables.parseVariables(par[3]);
			fileFilter = GetVariables.parseVariables(par[4]);
			renameFileFilter = GetVariables.parseVariables(par[5]);
			appendToFilename = par[6];
			includeDirs = par[7].equals("true");
			fileDateCheck = par[8].equals("true");
			fileDateCrit1 = par[9];
			fileDateValue = par[10];
			fileDateCrit2 = par[11];
			ignoreDate = par[12].equals("true");
			if (!action.equals(COPY_ACTION) && !action.equals(MOVE_ACTION) && !action.equals(RENAME_ACTION)) {
				logResponseData(Messages.getString("CopyTask.invActMsg") + action);
				return 100;
			}
			// A rename without a target folder renames the files where they are.
			if (targetDir.equals("") && action.equals(RENAME_ACTION))
				targetDir = sourceDir;
			// CopyDirTree cuts the source folder's length off each walked path, so both folders
			// are given without a trailing separator.
			sourceDir = new File(sourceDir).getPath();
			targetDir = new File(targetDir).getPath();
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

	int copyFiles() {
		try {
			if (!new File(sourceDir).isDirectory()) {
				logResponseData(Messages.getString("CopyTask.invSrcDirMsg") + sourceDir);
				return 3;
			}
			CopyDirTree cdt = new CopyDirTree(action, sourceDir, targetDir, fileFilter,
					renameFileFilter, appendToFilename, includeDirs, fileDateCheck,
					fileDateCrit1, fileDateValue, fileDateCrit2, ignoreDate, taskLogFile);
			cdt.startFileWalker();

			logResponseData(Messages.getString("CopyTask.numFilesMsg") + " = " + cdt.totalFiles);
			logResponseData(Messages.getString("CopyTask.numCopMsg") + cdt.filesCopied);
			VariableUtilities.setDynamicVariable(taskTitle + "::FilesCopied", Integer.toString(cdt.filesCopied));
			VariableUtilities.setDynamicVariable(taskTitle + "::FilesSkipped", Integer.toString(cdt.sourceOlder));
			VariableUtilities.setDynamicVariable(taskTitle + "::FilesFailed",
					Integer.toString(cdt.copyFailed + cdt.delFailed));
			if (cdt.copyFailed > 0 || cdt.delFailed > 0)
				return 1;
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
			return 1;
		}
		return 0;
	}
}
