package com.galbelor.engine.mods.windows;

import com.galbelor.engine.Messages;

/**
 * <p>
 * Description: Shutdown Task. Shuts the computer down, restarts it or logs the user off with the
 * operating system's command (settings SHUTDOWN_COMMAND, RESTART_COMMAND, LOG_OFF_COMMAND).
 * </p>
 * par: [1] action: ShutdownTask.SHUTDOWN, ShutdownTask.RESTART or ShutdownTask.LOG_OFF.
 */
public class ShutdownTask extends ExternalProcessTask {

	public static final String SHUTDOWN = "ShutdownTask.SHUTDOWN";
	public static final String RESTART = "ShutdownTask.RESTART";
	public static final String LOG_OFF = "ShutdownTask.LOG_OFF";

	public ShutdownTask(String[] par) {
		super(par, "TaskTypes.SHUTDOWN");
	}

	/**
	 * Exit codes: the command's, 100 no known action, 101 the command could not be started.
	 */
	protected int runTask() throws Exception {
		String action = par[1].trim();
		String key;
		if (action.equals(SHUTDOWN))
			key = SHUTDOWN_COMMAND;
		else if (action.equals(RESTART))
			key = RESTART_COMMAND;
		else if (action.equals(LOG_OFF))
			key = LOG_OFF_COMMAND;
		else
			return missingParameter(Messages.getString("ShutdownTask.invActMsg") + action);
		logResponseData(Messages.getString(action));
		return runProcess(getCommand(key), null);
	}
}
