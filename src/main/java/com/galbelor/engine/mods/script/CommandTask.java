package com.galbelor.engine.mods.script;

import com.galbelor.engine.Messages;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.windows.ExternalProcessTask;

import java.io.File;
import java.util.List;

/**
 * <p>
 * Description: Command Task. Runs a command line in a working folder and waits for it; the output
 * goes to the task log and the exit code is the command's.
 * </p>
 * par: [1] command line (words split at blanks, "..." keeps blanks in one word), [2] working
 * folder (empty: the engine's folder).
 */
public class CommandTask extends ExternalProcessTask {

	public CommandTask(String[] par) {
		super(par, "TaskTypes.COMMAND");
	}

	/**
	 * Exit codes: the command's, 100 no command, 3 invalid working folder, 101 the command could
	 * not be started.
	 */
	protected int runTask() throws Exception {
		String commandLine = GetVariables.parseVariables(par[1]).trim();
		String folder = GetVariables.parseVariables(par[2]).trim();
		List<String> command = splitCommandLine(commandLine);
		if (command.isEmpty())
			return missingParameter(Messages.getString("CommandTask.noComMsg"));
		File dir = folder.equals("") ? null : new File(folder);
		if (dir != null && !dir.isDirectory())
			return invalidFolder(folder);
		return runProcess(command, dir);
	}
}
