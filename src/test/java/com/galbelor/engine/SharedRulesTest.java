/*
 * Exercises engine rules shared by several task types against the real data folders: locating and
 * reading task files, dynamic and user variables with %name% substitution, rejection of an unknown
 * task type, filename filters and tokenizing, and log trimming and combining. The tests write into
 * the tasks, variables and logs folders. Log's settings are static, so the log test puts them back
 * in finally.
 */
package com.galbelor.engine;

import com.galbelor.TestSupport;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.ReadData;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.UserVariable;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class SharedRulesTest {

	@Test
	void taskFilesAreFoundByTitleAndReadWithDefaults() throws Exception {
		// The task file is moved into a subfolder under another file name, so getTaskFilepath must
		// find it by the title stored inside, not by its file name.
		File sub = new File(Paths.TASKS_FOLDER, "group");
		sub.mkdirs();
		String path = TestSupport.writeTask("shared read", "ECHO", "hello");
		File moved = new File(sub, "file name differs");
		assertTrue(new File(path).renameTo(moved));
		assertEquals(moved.getPath(), ReadData.getTaskFilepath("shared read"));
		assertEquals("", ReadData.getTaskFilepath("no such task"));
		String[] par = ReadData.getTaskParameters(moved.getPath());
		// The parameter array has a fixed length of 51, padded with "" for unset entries; index 1
		// holds "hello" because writeTask puts the title at index 0 and the first given parameter
		// at index 1.
		assertEquals(51, par.length);
		assertEquals("hello", par[1]);
		assertEquals("", par[50]);
		assertNull(ReadData.getTaskParameters(new File(sub, "missing").getPath()));
		assertEquals("", ReadData.getPar(moved.getPath(), "no.such.key"));
	}

	@Test
	void variablesAreKeptPerTitleAndSubstituted() {
		// A "title::name" key is stored in a variables file named after the title part, as the
		// load from "shared vars" shows.
		VariableUtilities.setDynamicVariable("shared vars::Count", "7");
		Properties props = UtilityMethods.loadProperties(Paths.VARIABLES_FOLDER + File.separator + "shared vars");
		assertEquals("7", props.getProperty("shared vars::Count"));
		UserVariable.setUserVariable("sharedUser", "x");
		// Known names are replaced, an unknown %name% stays as written, and a lone trailing "%" as
		// in "100%" is left untouched.
		assertEquals("n=7 u=x %unknown% 100%",
				GetVariables.parseVariables("n=%shared vars::Count% u=%sharedUser% %unknown% 100%"));
		assertEquals("", GetVariables.getValue("shared vars::Missing"));
	}

	@Test
	void unknownTaskTypeIsNotRun() {
		String path = TestSupport.writeTask("shared invalid", "NO_SUCH_TYPE");
		assertEquals(1000, Task.launchTask(path, "TaskTypes.NO_SUCH_TYPE", "shared invalid"));
	}

	@Test
	void filenameFiltersAndTokens() {
		// ";" separates wildcard patterns, which match the whole name and ignore case. REGEXF must
		// match the whole name, while REGEXM may match any part. The "#...^#..." form accepts only
		// the names it lists.
		assertTrue(FilenameFilter.accept("Report.TXT", "*.txt;*.csv"));
		assertFalse(FilenameFilter.accept("report.txt.bak", "*.txt"));
		assertTrue(FilenameFilter.accept("a1.log", "REGEXF=a\\d\\.log"));
		assertFalse(FilenameFilter.accept("xa1.log", "REGEXF=a\\d\\.log"));
		assertTrue(FilenameFilter.accept("xa1.log", "REGEXM=a\\d"));
		assertTrue(FilenameFilter.accept("b.txt", "#a.txt^#b.txt"));
		assertFalse(FilenameFilter.accept("c.txt", "#a.txt^#b.txt"));
		// The trailing delimiter yields an empty last token, which getTokens keeps (3) and
		// getNonEmptyTokens drops ("a,,b" gives 2).
		assertEquals(3, UtilityMethods.getTokens("a|@|b|@|", "|@|").size());
		assertEquals(2, UtilityMethods.getNonEmptyTokens("a,,b", ",").size());
	}

	@Test
	void logsAreTrimmedAndCombined() throws Exception {
		File log = new File(Paths.LOGS_FOLDER, "shared-trim.log");
		try {
			Log.setMaxLogFileSize(1000, log.getName());
			Log.setTrimLogSize(50);
			for (int i = 0; i < 100; i++)
				Log.log(log, "line " + i);
			assertTrue(log.length() <= 1100, "trimmed to its maximum");
			String text = new String(Files.readAllBytes(log.toPath()));
			assertTrue(text.contains("line 99") && !text.contains("line 1" + System.lineSeparator()));

			Log.setCombineOutAct(true);
			Log.log(Log.out, "combined message");
			assertTrue(new String(Files.readAllBytes(Log.act.toPath())).contains("combined message"));
		} finally {
			// These are static Log settings, reset so later tests in the same JVM do not inherit
			// combining or the changed trim size.
			Log.setCombineOutAct(false);
			Log.setTrimLogSize(25);
		}
	}
}
