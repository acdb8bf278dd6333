package com.galbelor.engine.mods.windows;

import com.galbelor.engine.Messages;
import com.galbelor.engine.mods.var.GetVariables;

import java.util.List;

/**
 * <p>
 * Description: Macro Task. Plays a recorded macro file with the macro player (setting
 * MACRO_PLAYER_COMMAND).
 * </p>
 * par: [1] macro file.
 */
public class MacroTask extends ExternalProcessTask {

	public MacroTask(String[] par) {
		super(par, "TaskTypes.MACRO");
	}

	/**
	 * Exit codes: the player's, 100 no macro file, 101 the player could not be started.
	 */
	protected int runTask() throws Exception {
		String macroFile = GetVariables.parseVariables(par[1]).trim();
		if (macroFile.equals(""))
			return missingParameter(Messages.getString("ExternalProcessTask.noDocMsg"));
		List<String> command = getCommand(MACRO_PLAYER_COMMAND);
		command.add(macroFile);
		return runProcess(command, null);
	}
}
