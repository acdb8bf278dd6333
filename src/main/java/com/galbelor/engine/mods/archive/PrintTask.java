package com.galbelor.engine.mods.archive;

import com.galbelor.engine.Messages;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.mods.windows.ExternalProcessTask;
import com.galbelor.engine.utils.FilenameFilter;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * <p>
 * Description: Print Task. Prints the files of a folder that match a filter, one print command
 * per file (setting PRINT_COMMAND, default "lp").
 * </p>
 * par: [1] folder, [2] file name filter (wildcards separated by ';', REGEXF=/REGEXM=; empty: all
 * files). Sets <title>::FilesPrinted.
 */
public class PrintTask extends ExternalProcessTask {

	public PrintTask(String[] par) {
		super(par, "TaskTypes.PRINT");
	}

	/**
	 * Exit codes: 0 all printed (or no file matched), else the last non-zero exit value of the
	 * print command, 3 invalid folder, 101 the print command could not be started.
	 */
	protected int runTask() throws Exception {
		String folder = GetVariables.parseVariables(par[1]).trim();
		String filter = GetVariables.parseVariables(par[2]).trim();
		VariableUtilities.setDynamicVariable(taskTitle + "::FilesPrinted", "0");
		File dir = new File(folder);
		if (folder.equals("") || !dir.isDirectory())
			return invalidFolder(folder);
		File[] files = dir.listFiles();
		Arrays.sort(files);
		int printed = 0;
		int code = 0;
		for (int i = 0; i < files.length; i++) {
			if (!files[i].isFile() || !FilenameFilter.accept(files[i].getName(), filter))
				continue;
			List<String> command = getCommand(PRINT_COMMAND);
			command.add(files[i].getPath());
			int c = runProcess(command, null);
			if (c == 0)
				printed++;
			else
				code = c;
		}
		if (printed == 0 && code == 0)
			logResponseData(Messages.getString("PrintTask.noFilesMsg") + folder);
		VariableUtilities.setDynamicVariable(taskTitle + "::FilesPrinted", Integer.toString(printed));
		return code;
	}
}
