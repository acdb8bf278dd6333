package com.galbelor.engine.mods.windows;

import com.galbelor.engine.Messages;
import com.galbelor.engine.mods.var.GetVariables;

import java.util.List;

/**
 * <p>
 * Description: Access Task. Starts the database application with a database and, when given, runs
 * a macro through its /x switch (setting ACCESS_COMMAND).
 * </p>
 * par: [1] database file, [2] macro name (empty: open only).
 */
public class MSAccessTask extends ExternalProcessTask {

	public MSAccessTask(String[] par) {
		super(par, "TaskTypes.ACCESS");
	}

	/**
	 * Exit codes: the application's, 100 no database, 101 the application could not be started.
	 */
	protected int runTask() throws Exception {
		String database = GetVariables.parseVariables(par[1]).trim();
		String macro = GetVariables.parseVariables(par[2]).trim();
		if (database.equals(""))
			return missingParameter(Messages.getString("ExternalProcessTask.noDocMsg"));
		List<String> command = getCommand(ACCESS_COMMAND);
		command.add(database);
		if (!macro.equals("")) {
			command.add("/x");
			command.add(macro);
		}
		return runProcess(command, null);
	}
}
