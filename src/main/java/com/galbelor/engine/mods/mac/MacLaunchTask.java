package com.galbelor.engine.mods.mac;

import com.galbelor.engine.Messages;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.windows.ExternalProcessTask;

import java.util.List;

/**
 * <p>
 * Description: Mac Launch Task. Launches an application, optionally with a document, through the
 * system's open command (setting MAC_OPEN_COMMAND, default "open -a").
 * </p>
 * par: [1] application name or path, [2] document to open with it (empty: none).
 */
public class MacLaunchTask extends ExternalProcessTask {

	public MacLaunchTask(String[] par) {
		super(par, "TaskTypes.MACLAUNCH");
	}

	/**
	 * Exit codes: the open command's, 100 no application, 101 the command could not be started.
	 */
	protected int runTask() throws Exception {
		String application = GetVariables.parseVariables(par[1]).trim();
		String document = GetVariables.parseVariables(par[2]).trim();
		if (application.equals(""))
			return missingParameter(Messages.getString("MacLaunchTask.noAppMsg"));
		List<String> command = getCommand(MAC_OPEN_COMMAND);
		command.add(application);
		if (!document.equals(""))
			command.add(document);
		return runProcess(command, null);
	}
}
