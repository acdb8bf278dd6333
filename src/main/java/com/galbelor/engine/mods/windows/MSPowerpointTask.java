package com.galbelor.engine.mods.windows;

import com.galbelor.engine.Messages;
import com.galbelor.engine.mods.var.GetVariables;

import java.util.List;

/**
 * <p>
 * Description: PowerPoint Task. Starts the presentation application with a presentation and, when
 * given, runs a macro of it through its /M switch (setting POWERPOINT_COMMAND).
 * </p>
 * par: [1] presentation file, [2] macro name (empty: open only).
 */
public class MSPowerpointTask extends ExternalProcessTask {

	public MSPowerpointTask(String[] par) {
		super(par, "TaskTypes.POWERPOINT");
	}

	/**
	 * Exit codes: the application's, 100 no presentation, 101 the application could not be
	 * started.
	 */
	protected int runTask() throws Exception {
		String presentation = GetVariables.parseVariables(par[1]).trim();
		String macro = GetVariables.parseVariables(par[2]).trim();
		if (presentation.equals(""))
			return missingParameter(Messages.getString("ExternalProcessTask.noDocMsg"));
		List<String> command = getCommand(POWERPOINT_COMMAND);
		if (!macro.equals(""))
			command.add("/M");
		command.add(presentation);
		if (!macro.equals(""))
			command.add(macro);
		return runProcess(command, null);
	}
}
