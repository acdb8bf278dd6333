package com.galbelor.engine.mods.monitor;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.mods.var.VariablesTask;
import com.galbelor.engine.utils.FileWalker;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Runs one Directory Change task on its own thread: compares the files of a folder that pass the
 * name filter with the listing kept from the last run, and sets the added, removed and modified
 * files in variables. The first run (or the first on another folder) only keeps the listing. On a
 * change it runs the follow-up task. Result codes: -100 changed, 0 unchanged or first run, 1
 * exception, 3 folder not a folder, 100 task data could not be loaded.
 */
public class DirChangeTask extends Thread implements Observer {
	String header;
	String taskTitle;
	String taskType;
	String taskToRun;
	String sourceDir;
	String fileFilter;
	boolean includeDirs;
	Properties listing; // relative path -> "<modified>,<size>"
	File listingFile;
	File taskLogFile;
	String[] par;

	public int exitCode = 0;

	public void run() {
		dirChangeTask(par);
	}

	public DirChangeTask(String[] par) {
		this.par = par;
	}

	int dirChangeTask(String[] par) {
		exitCode = 0;
		taskType = "TaskTypes.DIRECTORY_CHANGE";
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
		// The listing of the last run is kept beside the task's variables.
		listingFile = new File(Paths.VARIABLES_FOLDER + File.separator + taskTitle + ".listing");

		if ((exitCode = loadTaskData(par)) == 100)
			return exitCode;

		exitCode = checkChanges();

		if (exitCode == -100 && !taskToRun.equalsIgnoreCase("All.none")) {
			VariablesTask.monitoringTaskToRun(taskToRun, taskLogFile);
		}
		return exitCode;
	}

	int loadTaskData(String[] par) {
		try {
			sourceDir = new File(GetVariables.parseVariables(par[1])).getPath();
			fileFilter = GetVariables.parseVariables(par[2]);
			includeDirs = par[3].equals("true");
			taskToRun = par[4];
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

	int checkChanges() {
		try {
			// A listing of another folder counts as none.
			boolean firstRun = !listingFile.isFile()
					|| !sourceDir.equals(GetVariables.getValue(taskTitle + "::FolderPath"));
			VariableUtilities.setDynamicVariable(taskTitle + "::FolderPath", sourceDir);
			VariableUtilities.setDynamicVariable(taskTitle + "::AddedFiles", "");
			VariableUtilities.setDynamicVariable(taskTitle + "::RemovedFiles", "");
			VariableUtilities.setDynamicVariable(taskTitle + "::ModifiedFiles", "");
			VariableUtilities.setDynamicVariable(taskTitle + "::TotalChanges", "0");

			File source = new File(sourceDir);
			if (!source.isDirectory()) {
				logResponseData(Messages.getString("DirChangeTask.invDirMsg") + sourceDir);
				return 3;
			}
			listing = new Properties();
			FileWalker fw = new FileWalker();
			fw.addObserver(this);
			fw.walk(source, source, includeDirs);

			Properties last = UtilityMethods.loadProperties(listingFile.getPath());
			UtilityMethods.saveProperties(listing, listingFile.getPath(), "DIRECTORY_CHANGE " + sourceDir);
			if (firstRun || last == null) {
				logResponseData(Messages.getString("DirChangeTask.firstRunMsg") + listing.size());
				return 0;
			}

			String added = "";
			String removed = "";
			String modified = "";
			int changes = 0;
			Iterator it = new TreeSet(listing.keySet()).iterator();
			while (it.hasNext()) {
				String name = (String) it.next();
				String before = last.getProperty(name);
				if (before == null) {
					added = addName(added, name);
					logResponseData(Messages.getString("DirChangeTask.addedMsg") + name);
					changes++;
				} else if (!before.equals(listing.getProperty(name))) {
					modified = addName(modified, name);
					logResponseData(Messages.getString("DirChangeTask.modifiedMsg") + name);
					changes++;
				}
			}
			it = new TreeSet(last.keySet()).iterator();
			while (it.hasNext()) {
				String name = (String) it.next();
				if (listing.getProperty(name) == null) {
					removed = addName(removed, name);
					logResponseData(Messages.getString("DirChangeTask.removedMsg") + name);
					changes++;
				}
			}
			VariableUtilities.setDynamicVariable(taskTitle + "::AddedFiles", added);
			VariableUtilities.setDynamicVariable(taskTitle + "::RemovedFiles", removed);
			VariableUtilities.setDynamicVariable(taskTitle + "::ModifiedFiles", modified);
			VariableUtilities.setDynamicVariable(taskTitle + "::TotalChanges", Integer.toString(changes));
			if (changes == 0) {
				logResponseData(Messages.getString("DirChangeTask.noChangeMsg") + sourceDir);
				return 0;
			}
			return -100;
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
			return 1;
		}
	}

	/**
	 * Names are joined as "#first^#second", as the monitor tasks join them.
	 */
	static String addName(String list, String name) {
		return list.length() == 0 ? "#" + name : list + "^#" + name;
	}

	/**
	 * Called once per walked entry. Directories are skipped; files are keyed by their path below
	 * the folder.
	 */
	public void update(Observable o, Object arg) {
		File f = (File) arg;
		if (f.isDirectory() || !FilenameFilter.accept(f.getName(), fileFilter))
			return;
		String name = f.getPath().substring(sourceDir.length() + 1).replace(File.separatorChar, '/');
		listing.setProperty(name, f.lastModified() + "," + f.length());
	}
}
