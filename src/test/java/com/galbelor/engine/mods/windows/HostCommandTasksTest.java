/*
 * Rewrites the external-process settings so that each host command starts an executable under
 * stubs/bin. It then runs the host-bound task types through the engine and checks the exit code
 * together with the task log, where each argument the program received appears in square brackets.
 * run joins the exit code and the log text into one string, so a single regex or contains check
 * covers both.
 */
package com.galbelor.engine.mods.windows;

import com.galbelor.TestSupport;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.UtilityMethods;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The host-bound task types run the command of their setting with their parameters; every setting
 * points at a stand-in of stubs/bin, which prints what it was asked.
 */
class HostCommandTasksTest {

	@BeforeAll
	static void pointSettingsAtStandIns() {
		// basedir falls back to the working directory. The canExecute check fails early, naming
		// the folder, when the stub files are missing or not executable.
		File bin = new File(System.getProperty("basedir", "."), "stubs/bin");
		assertTrue(new File(bin, "shutdown").canExecute(), bin.getPath());
		// Each entry pairs a setting key with a command line whose first word is a program name.
		String[][] settings = { { ExternalProcessTask.SHELL_COMMAND, "cmd /c" },
				{ ExternalProcessTask.OPEN_DOCUMENT_COMMAND, "xdg-open" },
				{ ExternalProcessTask.SHUTDOWN_COMMAND, "shutdown -h now" },
				{ ExternalProcessTask.RESTART_COMMAND, "shutdown -r now" },
				{ ExternalProcessTask.LOG_OFF_COMMAND, "loginctl terminate-session \"\"" },
				{ ExternalProcessTask.ACCESS_COMMAND, "msaccess" }, { ExternalProcessTask.EXCEL_COMMAND, "excel" },
				{ ExternalProcessTask.WORD_COMMAND, "winword" }, { ExternalProcessTask.POWERPOINT_COMMAND, "powerpnt" },
				{ ExternalProcessTask.MACRO_PLAYER_COMMAND, "macroplayer" },
				{ ExternalProcessTask.MAC_OPEN_COMMAND, "open -a" }, { ExternalProcessTask.PRINT_COMMAND, "lp" } };
		Properties props = new Properties();
		// The first word becomes the quoted absolute path of the file with that name in bin, and
		// the rest is kept. For example, "shutdown -h now" becomes "\"<bin>/shutdown\" -h now".
		for (String[] s : settings)
			props.setProperty(s[0], "\"" + new File(bin, s[1].split(" ")[0]).getAbsolutePath() + "\""
					+ s[1].substring(s[1].split(" ")[0].length()));
		UtilityMethods.saveProperties(props, Paths.EXTERNAL_PROCESS_SETTINGS_FILEPATH, "test");
	}

	static String run(String title, String type, String... par) throws Exception {
		TestSupport.writeTask(title, type, par);
		int exitCode = Task.launchTask(title);
		// The exit code comes first, then the log file named after the task title in
		// TASKLOGS_FOLDER.
		return exitCode + "\n" + new String(Files.readAllBytes(new File(Paths.TASKLOGS_FOLDER, title).toPath()));
	}

	@Test
	void shutdownRunsTheCommandOfItsAction() throws Exception {
		// (?s) lets "." cross line ends, so the pattern can span the whole log after the leading
		// "0".
		assertTrue(run("host shutdown", "SHUTDOWN", ShutdownTask.SHUTDOWN).matches("(?s)0\n.*shutdown stand-in: \\[-h\\] \\[now\\].*"));
		assertTrue(run("host restart", "SHUTDOWN", ShutdownTask.RESTART).contains("shutdown stand-in: [-r] [now]"));
		// The quoted "" in the setting reaches the program as one empty argument, shown as [].
		assertTrue(run("host log off", "SHUTDOWN", ShutdownTask.LOG_OFF).contains("loginctl stand-in: [terminate-session] []"));
		String unknown = run("host no action", "SHUTDOWN", "halt");
		// An unknown action returns 100 and starts no program.
		assertTrue(unknown.startsWith("100\n") && !unknown.contains("stand-in"));
	}

	@Test
	void officeMacroAndMacTypesPassDocumentAndMacroSwitches() throws Exception {
		// ACCESS passes the document, then /x, then the macro name as separate arguments.
		assertTrue(run("host access", "ACCESS", "db.accdb", "Nightly").matches("(?s)0\n.*msaccess stand-in: \\[db.accdb\\] \\[/x\\] \\[Nightly\\].*"));
		assertTrue(run("host excel", "EXCEL", "book.xlsm").contains("excel stand-in: [book.xlsm]"));
		// WORD joins /m and the macro name into one argument. The space in "a b.docm" does not
		// split the document name.
		assertTrue(run("host word", "WORD", "a b.docm", "Report").contains("winword stand-in: [a b.docm] [/mReport]"));
		// POWERPOINT puts /M before the document.
		assertTrue(run("host powerpoint", "POWERPOINT", "p.pptm", "Show").contains("powerpnt stand-in: [/M] [p.pptm] [Show]"));
		assertTrue(run("host macro", "MACRO", "m.mcr").contains("macroplayer stand-in: [m.mcr]"));
		// The setting's own -a comes before the application and the document.
		assertTrue(run("host maclaunch", "MACLAUNCH", "TextEdit", "notes.txt").contains("open stand-in: [-a] [TextEdit] [notes.txt]"));
		// An empty document name gives 100.
		assertTrue(run("host word empty", "WORD", "").startsWith("100\n"));
	}

	@Test
	void winCommandHandsTheLineToTheShell() throws Exception {
		// The dynamic variable is substituted into the line before it runs.
		VariableUtilities.setDynamicVariable("host vars::Dir", "C:\\data");
		// The whole line reaches the shell program as one argument after /c. The four backslashes
		// in the Java string match the single backslash of C:\data.
		assertTrue(run("host wincommand", "WINCOMMAND", "dir /b %host vars::Dir%", "")
				.matches("(?s)0\n.*cmd stand-in: \\[/c\\] \\[dir /b C:\\\\data\\].*"));
		// A working folder that does not exist gives 3.
		assertTrue(run("host wincommand dir", "WINCOMMAND", "dir", "/no/such/folder").startsWith("3\n"));
	}

	@Test
	void openDocumentsOpensEachListedDocument() throws Exception {
		// Documents are separated by "; ". "b c.odt" keeps its space and is opened by a separate
		// run of the program.
		String log = run("host open documents", "OPEN_DOCUMENTS", "a.pdf; b c.odt");
		assertTrue(log.matches("(?s)0\n.*xdg-open stand-in: \\[a.pdf\\].*xdg-open stand-in: \\[b c.odt\\].*"));
		assertEquals("2", GetVariables.getValue("host open documents::DocumentsOpened"));
	}

	@Test
	void printPrintsTheMatchingFiles(@TempDir File dir) throws Exception {
		// *.txt must also take b.TXT, so the match ignores case, while c.log is left out.
		for (String name : new String[] { "a.txt", "b.TXT", "c.log" })
			new File(dir, name).createNewFile();
		String log = run("host print", "PRINT", dir.getPath(), "*.txt");
		assertTrue(log.startsWith("0\n") && log.contains("a.txt]") && log.contains("b.TXT]") && !log.contains("c.log]"));
		assertEquals("2", GetVariables.getValue("host print::FilesPrinted"));
		// A folder that does not exist gives 3.
		assertTrue(run("host print no dir", "PRINT", new File(dir, "none").getPath(), "").startsWith("3\n"));
	}
}
