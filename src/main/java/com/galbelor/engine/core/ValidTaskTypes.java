/*
 * Keeps a fixed set of task type keys and answers whether a given key is in it. The set is filled
 * once when the class loads, and isValidTaskType is the only way to query it.
 */
package com.galbelor.engine.core;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The task types that Task.launchTask runs.
 */
public class ValidTaskTypes {
	/**
	 * The set is built during class initialization and never changed afterwards, so later lookups
	 * from any thread only read it. Matching is exact and case-sensitive: "TaskTypes.alarm" or a
	 * key with a trailing space is not found.
	 */
	private static final Set TYPES = new HashSet(Arrays.asList(new String[] {
		"TaskTypes.ALARM", "TaskTypes.MESSAGE", "TaskTypes.ECHO", "TaskTypes.DELAY",
		"TaskTypes.WAKE_UP", "TaskTypes.KEY_STROKES", "TaskTypes.PRINT", "TaskTypes.COMMAND",
		"TaskTypes.WINCOMMAND", "TaskTypes.DIRECTORY_CHANGE", "TaskTypes.MACLAUNCH",
		"TaskTypes.ACCESS", "TaskTypes.EXCEL", "TaskTypes.WORD", "TaskTypes.POWERPOINT",
		"TaskTypes.OPEN_DOCUMENTS", "TaskTypes.SHUTDOWN", "TaskTypes.MACRO", "TaskTypes.WEB",
		"TaskTypes.URL_MONITOR", "TaskTypes.EMAIL", "TaskTypes.EMAIL_BULK", "TaskTypes.EMAIL_CHECK",
		"TaskTypes.FTP", "TaskTypes.FTP_COMMAND", "TaskTypes.FTP_MONITOR", "TaskTypes.CHAIN",
		"TaskTypes.SCRIPT", "TaskTypes.SYNCHRONIZE", "TaskTypes.BACKUP", "TaskTypes.COPY",
		"TaskTypes.TEXT_SEARCH", "TaskTypes.ZIP", "TaskTypes.UNZIP", "TaskTypes.ENCRYPT",
		"TaskTypes.DECRYPT", "TaskTypes.PING", "TaskTypes.TELNET", "TaskTypes.TELNET_ADVANCED",
		"TaskTypes.REMOTE_TASK", "TaskTypes.DELETE_FILE", "TaskTypes.DIRECTORY_MONITOR",
		"TaskTypes.FILE_MONITOR", "TaskTypes.DIRECTORY_LOOP", "TaskTypes.LOG_MONITOR",
		"TaskTypes.VARIABLES", "TaskTypes.VARIABLES_OUTPUT", "TaskTypes.VARIABLES_MANIPULATE",
		"TaskTypes.VARIABLES_MATH", "TaskTypes.DATABASE_SELECT", "TaskTypes.RESTART",
		"TaskTypes.ARCHIVE_LOGS", "TaskTypes.AUTO_BACKUP", "TaskTypes.EMAIL_LOGS", "TaskTypes.SSH2",
		"TaskTypes.SFTP", "TaskTypes.SFTP_MONITOR", "TaskTypes.SFTP_SYNCHRONIZE",
		"TaskTypes.VISUAL_SCRIPT"
	}));

	/**
	 * The constructor is private, so the class is used only through its static method.
	 */
	private ValidTaskTypes() {
	}

	public static boolean isValidTaskType(String taskType) {
		// A null argument returns false because the set holds no null element.
		return TYPES.contains(taskType);
	}
}
