package com.galbelor.engine.mods.archive;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.FileWalker;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;

import java.io.File;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

/**
 * Runs one Synchronize task on its own thread: makes a target folder match a source folder. Files
 * that pass the name filter and are missing in the target, or differ from it in date or size, are
 * copied; with the delete option, target files that pass the filter and have no source file are
 * deleted. Result codes: 0 finished, 1 a file could not be copied or deleted (or an exception), 3
 * source folder not a folder, 100 task data could not be loaded.
 */
public class SynchronizeTask extends Thread implements Observer {
	String header;
	String taskTitle;
	String taskType;
	String sourceDir;
	String targetDir;
	String fileFilter;
	boolean includeDirs;
	boolean deleteExtra;
	boolean deletePass = false;
	int filesCopied;
	int filesDeleted;
	int filesFailed;
	Vector extraDirs;
	File taskLogFile;
	String[] par;

	public int exitCode = 0;

	public void run() {
		synchronizeTask(par);
	}

	public SynchronizeTask(String[] par) {
		this.par = par;
	}

	int synchronizeTask(String[] par) {
		exitCode = 0;
		filesCopied = 0;
		filesDeleted = 0;
		filesFailed = 0;
		extraDirs = new Vector();
		taskType = "TaskTypes.SYNCHRONIZE";
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

		if ((exitCode = loadTaskData(par)) == 100)
			return exitCode;

		exitCode = synchronize();
		return exitCode;
	}

	int loadTaskData(String[] par) {
		try {
			// Paths are kept without a trailing separator, because relative names are cut off
			// at their length.
			sourceDir = new File(GetVariables.parseVariables(par[1])).getPath();
			targetDir = new File(GetVariables.parseVariables(par[2])).getPath();
			fileFilter = GetVariables.parseVariables(par[3]);
			includeDirs = par[4].equals("true");
			deleteExtra = par[5].equals("true");
			if (targetDir.equals(""))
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

	int synchronize() {
		try {
			File source = new File(sourceDir);
			if (!source.isDirectory()) {
				logResponseData(Messages.getString("SynchronizeTask.invSrcDirMsg") + sourceDir);
				return 3;
			}
			new File(targetDir).mkdirs();

			// First pass: bring every source file over.
			FileWalker fw = new FileWalker();
			fw.addObserver(this);
			deletePass = false;
			fw.walk(source, source, includeDirs);

			// Second pass: remove what the source no longer has.
			if (deleteExtra) {
				deletePass = true;
				File target = new File(targetDir);
				fw = new FileWalker();
				fw.addObserver(this);
				fw.walk(target, target, includeDirs);
				// Folders come before their entries in the walk, so they are removed deepest
				// first; a folder still holding files outside the filter stays.
				for (int i = extraDirs.size() - 1; i >= 0; i--) {
					File d = (File) extraDirs.get(i);
					if (d.delete())
						logResponseData(Messages.getString("SynchronizeTask.delMsg") + d.getPath());
				}
			}

			logResponseData(Messages.getString("SynchronizeTask.totalsMsg") + filesCopied + " / "
					+ filesDeleted + " / " + filesFailed);
			VariableUtilities.setDynamicVariable(taskTitle + "::FilesCopied", Integer.toString(filesCopied));
			VariableUtilities.setDynamicVariable(taskTitle + "::FilesDeleted", Integer.toString(filesDeleted));
			VariableUtilities.setDynamicVariable(taskTitle + "::FilesFailed", Integer.toString(filesFailed));
			if (filesFailed > 0)
				return 1;
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
			return 1;
		}
		return 0;
	}

	/**
	 * Called once per walked entry of the source (first pass) or the target (delete pass).
	 */
	public void update(Observable o, Object arg) {
		File f = (File) arg;
		try {
			String fromDir = deletePass ? targetDir : sourceDir;
			String toDir = deletePass ? sourceDir : targetDir;
			String relname = f.getPath().substring(fromDir.length());
			// The walked folder itself has an empty relative name.
			if (relname.length() == 0)
				return;
			File other = new File(toDir + relname);

			if (f.isDirectory()) {
				if (!deletePass)
					other.mkdirs();
				else if (!other.isDirectory())
					extraDirs.add(f);
				return;
			}
			if (!FilenameFilter.accept(f.getName(), fileFilter))
				return;

			if (deletePass) {
				if (!other.exists()) {
					if (f.delete()) {
						filesDeleted++;
						logResponseData(Messages.getString("SynchronizeTask.delMsg") + f.getPath());
					} else {
						filesFailed++;
						logResponseData(Messages.getString("CopyDirTree.delFailMsg") + f.getPath());
					}
				}
				return;
			}

			// Same date and size means the target already matches.
			if (other.isFile() && other.lastModified() == f.lastModified() && other.length() == f.length())
				return;
			other.getParentFile().mkdirs();
			if (CopyFile.copyFile(f.getPath(), other.getPath())) {
				filesCopied++;
				logResponseData(Messages.getString("CopyDirTree.copToMsg") + other.getPath());
			} else {
				filesFailed++;
				logResponseData(Messages.getString("CopyDirTree.copFailMsg") + other.getPath());
			}
		} catch (Exception e) {
			Log.debug(e);
			filesFailed++;
			logResponseData(e.getLocalizedMessage());
		}
	}
}
