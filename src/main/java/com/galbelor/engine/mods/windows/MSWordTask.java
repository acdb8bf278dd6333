package com.galbelor.engine.mods.windows;

import com.galbelor.engine.Messages;
import com.galbelor.engine.mods.var.GetVariables;

import java.util.List;

/**
 * <p>
 * Description: Word Task. Starts the word processor with a document and, when given, runs a macro
 * through its /m switch (setting WORD_COMMAND).
 * </p>
 * par: [1] document file, [2] macro name (empty: open only).
 */
public class MSWordTask extends ExternalProcessTask {

	public MSWordTask(String[] par) {
		super(par, "TaskTypes.WORD");
	}

	/**
	 * Exit codes: the application's, 100 no document, 101 the application could not be started.
	 */
	protected int runTask() throws Exception {
		String document = GetVariables.parseVariables(par[1]).trim();
		String macro = GetVariables.parseVariables(par[2]).trim();
		if (document.equals(""))
			return missingParameter(Messages.getString("ExternalProcessTask.noDocMsg"));
		List<String> command = getCommand(WORD_COMMAND);
		command.add(document);
		if (!macro.equals(""))
			command.add("/m" + macro);
		return runProcess(command, null);
	}
}
