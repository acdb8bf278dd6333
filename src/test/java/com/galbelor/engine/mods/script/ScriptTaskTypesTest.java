/*
 * Builds SCRIPT tasks whose BeanShell body is saved in Paths.SCRIPTS_FOLDER under the task title.
 * VISUAL_SCRIPT and CHAIN tasks then use these as steps. Each step appends "<title>;" to a shared
 * trace file, so the trace records which steps ran, in what order and how often. A step's exit
 * code can read the trace to fail or succeed depending on earlier runs. Per-step options are
 * stored as extra task parameters named "<step>_<option>".
 */
package com.galbelor.engine.mods.script;

import com.galbelor.TestSupport;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.core.WriteData;
import com.galbelor.engine.mods.var.GetVariables;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * SCRIPT, VISUAL_SCRIPT and CHAIN tasks run through Task.launchTask, and the step rules.
 */
class ScriptTaskTypesTest {

	/**
	 * A relative path, so trace files go in a "script-traces" folder under the working directory.
	 */
	private static final File TRACE_DIR = new File("script-traces");

	/**
	 * A SCRIPT task whose BeanShell script appends its title and ";" to the trace file and then
	 * sets exitCode to the given expression.
	 */
	private static void stepTask(String title, File trace, String exitCodeExpression) throws IOException {
		// Backslashes are turned into slashes so the path can sit inside a Java string literal in
		// the script without being read as escapes.
		String path = trace.getAbsolutePath().replace('\\', '/');
		// The writer opens in append mode, and t is read after the write, so it includes the
		// current run. For vsC's first run t is "vsA;vsC;", which does not end in "vsC;vsC;", so
		// the step exits 1.
		scriptTask(title, "w = new java.io.FileWriter(\"" + path + "\", true);\n"
				+ "w.write(\"" + title + ";\");\nw.close();\n"
				+ "t = new String(java.nio.file.Files.readAllBytes(new java.io.File(\"" + path + "\").toPath()));\n"
				+ "exitCode = " + exitCodeExpression + ";\n");
	}

	private static void scriptTask(String title, String body) throws IOException {
		TestSupport.writeTask(title, "SCRIPT", "true");
		Files.writeString(Path.of(Paths.SCRIPTS_FOLDER, title), body);
	}

	/**
	 * Any trace left by an earlier run is deleted, so each test starts with an empty trace.
	 */
	private static File trace(String name) {
		TRACE_DIR.mkdirs();
		File f = new File(TRACE_DIR, name);
		f.delete();
		return f;
	}

	private static String read(File f) throws IOException {
		// A trace that was never created reads as "", which is what a test expects when no step
		// ran.
		return f.exists() ? Files.readString(f.toPath()) : "";
	}

	private static void visualScript(String title, String steps, String... options) {
		// The step count is the number of comma-separated titles, and the fourth parameter is the
		// start step, left empty here. Options must come in name/value pairs, read two at a time.
		TestSupport.writeTask(title, "VISUAL_SCRIPT", Integer.toString(steps.split(",").length), steps, "false", "", "true");
		for (int i = 0; i < options.length; i += 2)
			WriteData.writeTaskParameter(title, options[i], options[i + 1]);
	}

	@Test
	void scriptTaskRunsItsBeanShellFile() throws IOException {
		File out = trace("script out");
		String path = out.getAbsolutePath().replace('\\', '/');
		scriptTask("st script", "import com.galbelor.engine.mods.script.Script;\n"
				+ "w = new java.io.FileWriter(\"" + path + "\");\nw.write(\"written by script\");\nw.close();\n"
				+ "Script.setVar(\"stScriptVar\", \"42\");\n"
				+ "System.out.println(\"line from System.out\");\nprint(\"line from print\");\n"
				+ "exitCode = 3;\n");
		// The value the script gives exitCode becomes the task's exit code, and both System.out
		// and print output end up in the task log.
		assertEquals(3, Task.launchTask("st script"));
		assertEquals("written by script", read(out));
		assertEquals("42", GetVariables.getValue("stScriptVar"));
		String log = read(new File(Paths.TASKLOGS_FOLDER, "st script"));
		assertTrue(log.contains("line from System.out"), log);
		assertTrue(log.contains("line from print"), log);
	}

	@Test
	void scriptErrorsAndMissingScriptFileGiveExitCodes() throws IOException {
		scriptTask("st broken", "undefinedMethod(1);\n");
		// A script that fails to run gives 1, and a SCRIPT task with no script file gives 101.
		assertEquals(1, Task.launchTask("st broken"));
		TestSupport.writeTask("st no file", "SCRIPT", "true");
		assertEquals(101, Task.launchTask("st no file"));
	}

	@Test
	void visualScriptSkipsToAStepAndRerunsAStep() throws IOException {
		File t = trace("vs main");
		stepTask("vsA", t, "0");
		stepTask("vsB", t, "0");
		// fails on its first run, succeeds on the rerun
		stepTask("vsC", t, "t.endsWith(\"vsC;vsC;\") ? 0 : 1");
		// vsA exits 0, which meets "= 0", so the run jumps to the step titled vsC and skips vsB.
		// vsC exits 1, which meets "!= 0", so it is rerun, and that rerun exits 0 and ends the
		// script.
		visualScript("vs main", "vsA,vsB,vsC",
				"vsA_skipToStep", "true", "vsA_skipToStepExitCodeCriteria", "=",
				"vsA_skipToStepExitCodeValue", "0", "vsA_skipToStepNumberOrTitle", "vsC",
				"vsC_rerunStep", "true", "vsC_rerunExitCodeCriteria", "!=", "vsC_rerunExitCodeValue", "0",
				"vsC_numberOfReruns", "2", "vsC_delayBetweenReruns", "0");
		assertEquals(0, Task.launchTask("vs main"));
		assertEquals("vsA;vsC;vsC;", read(t));
		assertEquals("vsC", GetVariables.getValue("vs main::LastRunStepTitle"));
	}

	@Test
	void aLaterStepGetsAllItsRerunsAfterAnEarlierRerun() throws IOException {
		File t = trace("vs reruns");
		stepTask("rrA", t, "t.endsWith(\"rrA;rrA;\") ? 0 : 1");
		stepTask("rrB", t, "t.endsWith(\"rrB;rrB;rrB;\") ? 0 : 1");
		// rrA needs one rerun and rrB two. The trace shows rrB still gets both of its reruns after
		// rrA has used one.
		visualScript("vs reruns", "rrA,rrB",
				"rrA_rerunStep", "true", "rrA_rerunExitCodeCriteria", "!=", "rrA_numberOfReruns", "1",
				"rrA_delayBetweenReruns", "0",
				"rrB_rerunStep", "true", "rrB_rerunExitCodeCriteria", "!=", "rrB_numberOfReruns", "2",
				"rrB_delayBetweenReruns", "0");
		assertEquals(0, Task.launchTask("vs reruns"));
		assertEquals("rrA;rrA;rrB;rrB;rrB;", read(t));
	}

	@Test
	void aStartStepThatNamesNoStepRunsNothingAndFails() throws IOException {
		File t = trace("vs bad start");
		stepTask("bsA", t, "0");
		// The start step is given first as the number 0 and then as an unknown title. Both return
		// 100 before any step runs, which the empty trace confirms.
		for (String start : new String[] {"0", "no such step"}) {
			TestSupport.writeTask("vs bad start", "VISUAL_SCRIPT", "1", "bsA", "false", start, "true");
			assertEquals(100, Task.launchTask("vs bad start"), start);
		}
		assertEquals("", read(t));
	}

	@Test
	void chainRunsItsStepRowsInOrder() throws IOException {
		File t = trace("chain");
		stepTask("chX", t, "0");
		stepTask("chY", t, "0");
		// Fields in a row are separated by "|#|", starting with the row number and the step title.
		// Rows are separated by "|@|", including after the last row.
		String row1 = "1|#|chX|#|5|#|false|#|=|#|0|#|100|#|false|#|=|#|0|#|1|#|1|#|false|#|true";
		String row2 = "2|#|chY|#|5|#|false|#|=|#|0|#|100|#|false|#|=|#|0|#|1|#|1|#|false|#|true";
		TestSupport.writeTask("chain two", "CHAIN", "2", row1 + "|@|" + row2 + "|@|", "false", "", "true");
		assertEquals(0, Task.launchTask("chain two"));
		assertEquals("chX;chY;", read(t));
		assertEquals("chY", GetVariables.getValue("chain two::LastRunStepTitle"));
	}

	@Test
	void exitCodeCriteriaDecideRerunAndSkip() throws IOException {
		File t = trace("vs crit");
		stepTask("crE", t, "5");
		stepTask("crB", t, "0");
		stepTask("crC", t, "0");
		// 5 < 5 is false, so no rerun; 5 > 4, so skip to step 3
		visualScript("vs crit", "crE,crB,crC",
				"crE_rerunStep", "true", "crE_rerunExitCodeCriteria", "<", "crE_rerunExitCodeValue", "5",
				"crE_delayBetweenReruns", "0",
				"crE_skipToStep", "true", "crE_skipToStepExitCodeCriteria", ">",
				"crE_skipToStepExitCodeValue", "4", "crE_skipToStepNumberOrTitle", "3");
		assertEquals(0, Task.launchTask("vs crit"));
		// The skip target is given by number here, and step 3 is crC.
		assertEquals("crE;crC;", read(t));
	}

	@Test
	void disabledStepIsPassedAndStopStepEndsTheScriptWithItsNumber() throws IOException {
		File t = trace("vs stop");
		stepTask("spA", t, "0");
		stepTask("spB", t, "0");
		stepTask("spC", t, "0");
		stepTask("spD", t, "0");
		visualScript("vs stop", "spA,spB,spC,spD",
				"spB_enabled", "false", "spC_alwaysStopScriptAtThisStep", "true");
		// spB is disabled and passed over. spC stops the script after running, so spD never runs
		// and the exit code is spC's step number, 3.
		assertEquals(3, Task.launchTask("vs stop"));
		assertEquals("spA;spC;", read(t));
	}

	@Test
	void missingStepFileEndsTheScriptWith101() throws IOException {
		File t = trace("vs missing");
		stepTask("msA", t, "0");
		stepTask("msC", t, "0");
		visualScript("vs missing", "msA,msNoSuchTask,msC");
		// The step after msA names no task, so the script ends with 101 and msC does not run.
		assertEquals(101, Task.launchTask("vs missing"));
		assertEquals("msA;", read(t));
	}
}
