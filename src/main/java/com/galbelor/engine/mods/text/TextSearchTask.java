package com.galbelor.engine.mods.text;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.FileWalker;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Pattern;

/**
 * Runs one Text Search task on its own thread: looks for a text (or a regular expression) in the
 * lines of the files of a folder that pass the name filter, or in one named file, and sets
 * variables on the files found. Result codes: -100 text found, 0 not found, 1 exception, 3 path
 * does not exist, 100 task data could not be loaded.
 */
public class TextSearchTask extends Thread implements Observer {
	String header;
	String taskTitle;
	String taskType;
	String sourceDir;
	String fileFilter;
	boolean includeDirs;
	String searchText;
	boolean caseSensitive;
	boolean regex;
	Pattern pattern;
	int filesFound;
	int linesFound;
	String foundFiles = ""; // Used for multiple file names
	String foundPaths = ""; // Used for multiple file paths
	File taskLogFile;
	String[] par;

	public int exitCode = 0;

	public void run() {
		textSearchTask(par);
	}

	public TextSearchTask(String[] par) {
		this.par = par;
	}

	int textSearchTask(String[] par) {
		exitCode = 0;
		filesFound = 0;
		linesFound = 0;
		foundFiles = "";
		foundPaths = "";
		taskType = "TaskTypes.TEXT_SEARCH";
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

		if ((exitCode = loadTaskData(par)) == 100)
			return exitCode;

		exitCode = searchFiles();
		return exitCode;
	}

	int loadTaskData(String[] par) {
		try {
			sourceDir = GetVariables.parseVariables(par[1]);
			fileFilter = GetVariables.parseVariables(par[2]);
			includeDirs = par[3].equals("true");
			searchText = GetVariables.parseVariables(par[4]);
			caseSensitive = par[5].equals("true");
			regex = par[6].equals("true");
			if (searchText.equals(""))
				return 100;
			// A plain text is matched literally; both forms match anywhere in a line.
			int flags = caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
			pattern = Pattern.compile(regex ? searchText : Pattern.quote(searchText), flags);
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

	int searchFiles() {
		try {
			VariableUtilities.setDynamicVariable(taskTitle + "::FirstFoundFilePath", "");
			VariableUtilities.setDynamicVariable(taskTitle + "::FirstFoundLine", "");
			File source = new File(sourceDir);
			if (source.isFile()) {
				searchFile(source);
			} else if (source.isDirectory()) {
				FileWalker fw = new FileWalker();
				fw.addObserver(this);
				fw.walk(source, source, includeDirs);
			} else {
				logResponseData(Messages.getString("TextSearchTask.invPathMsg") + sourceDir);
				return 3;
			}
			logResponseData(Messages.getString("TextSearchTask.totalsMsg") + filesFound + " / " + linesFound);
			VariableUtilities.setDynamicVariable(taskTitle + "::FilesFound", Integer.toString(filesFound));
			VariableUtilities.setDynamicVariable(taskTitle + "::LinesFound", Integer.toString(linesFound));
			VariableUtilities.setDynamicVariable(taskTitle + "::FoundFileNames", foundFiles);
			VariableUtilities.setDynamicVariable(taskTitle + "::FoundFilePaths", foundPaths);
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
			return 1;
		}
		return filesFound > 0 ? -100 : 0;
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
		searchFile(f);
	}

	void searchFile(File f) {
		int found = 0;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
			try {
				String line;
				int lineNumber = 0;
				while ((line = in.readLine()) != null) {
					lineNumber++;
					if (!pattern.matcher(line).find())
						continue;
					found++;
					if (linesFound + found == 1) {
						VariableUtilities.setDynamicVariable(taskTitle + "::FirstFoundFilePath", f.getPath());
						VariableUtilities.setDynamicVariable(taskTitle + "::FirstFoundLine", line);
					}
					logResponseData(f.getPath() + " (" + lineNumber + "): " + line);
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
		}
		if (found == 0)
			return;
		filesFound++;
		linesFound = linesFound + found;
		// Names are joined as "#first^#second", as the monitor tasks join them.
		foundFiles = foundFiles.length() == 0 ? "#" + f.getName() : foundFiles + "^#" + f.getName();
		foundPaths = foundPaths.length() == 0 ? "#" + f.getPath() : foundPaths + "^#" + f.getPath();
	}
}
