/*
 * Runs COMMAND tasks through Task.launchTask with sh. The tests check the exit code passed back,
 * the error codes for a missing command, folder or command line, and the task log file written
 * under Paths.TASKLOGS_FOLDER for each title.
 */
package com.galbelor.engine.mods.script;

import com.galbelor.TestSupport;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

class CommandTaskTest {

	/**
	 * The log file has the task's title as its name and is decoded with the platform charset.
	 */
	static String taskLog(String title) throws Exception {
		return new String(Files.readAllBytes(new File(Paths.TASKLOGS_FOLDER, title).toPath()));
	}

	@Test
	void commandRunsInItsFolderAndLogsItsOutput(@TempDir File dir) throws Exception {
		// %command vars::Word% is replaced with this value before the command runs, and the echo
		// goes to stderr, so the log captures both output streams.
		VariableUtilities.setDynamicVariable("command vars::Word", "hello");
		TestSupport.writeTask("command run", "COMMAND", "sh -c \"pwd; echo %command vars::Word% >&2\"", dir.getPath());
		assertEquals(0, Task.launchTask("command run"));
		String log = taskLog("command run");
		// Each logged line contains " - " before its text. The canonical path is compared because
		// pwd may print the folder with links resolved.
		assertTrue(log.contains(" - " + dir.getCanonicalPath()) && log.contains(" - hello"), log);
	}

	@Test
	void exitCodeIsTheCommands() {
		TestSupport.writeTask("command exit", "COMMAND", "sh -c \"exit 3\"");
		assertEquals(3, Task.launchTask("command exit"));
	}

	@Test
	void missingCommandOrFolderFails() throws Exception {
		TestSupport.writeTask("command missing", "COMMAND", "no-such-command-4711 x");
		// An unknown program gives 101, and ErrorMsg names the program.
		assertEquals(101, Task.launchTask("command missing"));
		assertTrue(GetVariables.getValue("command missing::ErrorMsg").contains("no-such-command-4711"));
		TestSupport.writeTask("command no folder", "COMMAND", "true", "/no/such/folder");
		assertEquals(3, Task.launchTask("command no folder"));
		TestSupport.writeTask("command empty", "COMMAND", " ");
		// A command line of only a space gives 100.
		assertEquals(100, Task.launchTask("command empty"));
	}
}
