package com.galbelor.engine.mods.windows;

import com.galbelor.engine.Messages;
import com.galbelor.engine.mods.var.GetVariables;

import java.io.File;
import java.util.List;

/**
 * <p>
 * Description: Windows Command Task. Hands a command line to the operating system's shell (setting
 * SHELL_COMMAND, default "cmd.exe /c") and waits for it.
 * </p>
 * par: [1] command line, given to the shell as one argument, [2] working folder (empty: the
 * engine's folder).
 */
public class WinCommandTask extends ExternalProcessTask {

	public WinCommandTask(String[] par) {
		super(par, "TaskTypes.WINCOMMAND");
	}

	/**
	 * Exit codes: the shell's, 100 no command, 3 invalid working folder, 101 the shell could not be
	 * started.
	 */
	protected int runTask() throws Exception {
		String commandLine = GetVariables.parseVariables(par[1]).trim();
		String folder = GetVariables.parseVariables(par[2]).trim();
		if (commandLine.equals(""))
			return missingParameter(Messages.getString("CommandTask.noComMsg"));
		File dir = folder.equals("") ? null : new File(folder);
		if (dir != null && !dir.isDirectory())
			return invalidFolder(folder);
		List<String> command = getCommand(SHELL_COMMAND);
		command.add(commandLine);
		return runProcess(command, dir);
	}
}
