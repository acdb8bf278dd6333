/*
 * Runs the directory, log, file and loop monitor tasks through Task.launchTask and checks each
 * run's exit code and the "<title>::<name>" variables it leaves. A run whose condition is met
 * returns -100 and one that finds nothing returns 0. Follow-up tasks are counters, so a test can
 * tell how many times one ran. The change and log monitors keep state between launches of the same
 * title, so the order of launches within a test matters.
 */
package com.galbelor.engine.mods.monitor;

import com.galbelor.TestSupport;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.UserVariable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class MonitorTasksTest {

	/** A follow-up task that counts its runs in a user variable. */
	static void writeCounter(String title, String variable) {
		// Resetting to "0" first makes the count start fresh even if an earlier test run left a
		// value behind.
		UserVariable.setUserVariable(variable, "0");
		// Each run reads %variable%, adds 1 and stores the sum back in the same variable, so one
		// follow-up run leaves "1" and two runs leave "2".
		TestSupport.writeTask(title, "VARIABLES_MATH", "%" + variable + "%", "+", "1", variable);
	}

	@Test
	void directoryMonitorWaitsForAFile(@TempDir File tmp) throws Exception {
		writeCounter("monitor dir followup", "monitorDirRuns");
		// Per the comment further down, the third parameter is the wait time, here 10. The file
		// only appears after 1.5 seconds, so the task has to wait for it rather than find it at
		// launch.
		TestSupport.writeTask("monitor dir", "DIRECTORY_MONITOR", tmp.getPath(), "*.csv", "10", "1",
				"monitor dir followup");
		// The file is written on another thread because launchTask blocks this one while the
		// monitor waits.
		new Thread(() -> {
			try {
				Thread.sleep(1500);
				Files.writeString(new File(tmp, "data.csv").toPath(), "x");
			} catch (Exception e) {
			}
		}).start();
		// -100 shows the file was seen, and the counter at "1" shows the follow-up ran exactly
		// once.
		assertEquals(-100, Task.launchTask("monitor dir"));
		assertEquals("data.csv", GetVariables.getValue("monitor dir::FileName"));
		assertEquals("1", GetVariables.getValue("monitorDirRuns"));

		// A date criterion the file does not meet: nothing within the wait time.
		TestSupport.writeTask("monitor dir old", "DIRECTORY_MONITOR", tmp.getPath(), "*.csv", "1", "1",
				"All.none", "true", "VariablesTask.OLDER_THAN", "1", "Schedule.DAY");
		// data.csv exists but was only just written, so it fails the older-than-one-day rule, and
		// the run ends with 0 and the "No_FILES_FOUND" marker.
		assertEquals(0, Task.launchTask("monitor dir old"));
		assertEquals("No_FILES_FOUND", GetVariables.getValue("monitor dir old::FileName"));
	}

	@Test
	void directoryChangeComparesWithTheLastRun(@TempDir File tmp) throws Exception {
		File a = new File(tmp, "a.txt");
		File b = new File(tmp, "b.txt");
		Files.writeString(a.toPath(), "a");
		Files.writeString(b.toPath(), "b");
		// "*.txt" limits the comparison to text files, which is why d.log below is never reported.
		TestSupport.writeTask("monitor change", "DIRECTORY_CHANGE", tmp.getPath(), "*.txt", "false", "All.none");
		// The second run compares against the listing stored by the first, and nothing has
		// changed, so it also returns 0.
		assertEquals(0, Task.launchTask("monitor change")); // first run keeps the listing
		assertEquals(0, Task.launchTask("monitor change"));

		Files.writeString(a.toPath(), "a changed");
		assertTrue(b.delete());
		Files.writeString(new File(tmp, "c.txt").toPath(), "c");
		Files.writeString(new File(tmp, "d.log").toPath(), "ignored");
		// Each list holds names prefixed with "#", one entry here per kind: c.txt added, b.txt
		// removed, and a.txt modified because its content and size changed.
		assertEquals(-100, Task.launchTask("monitor change"));
		assertEquals("#c.txt", GetVariables.getValue("monitor change::AddedFiles"));
		assertEquals("#b.txt", GetVariables.getValue("monitor change::RemovedFiles"));
		assertEquals("#a.txt", GetVariables.getValue("monitor change::ModifiedFiles"));
		// The reported listing becomes the new baseline, so the same changes are not reported
		// twice.
		assertEquals(0, Task.launchTask("monitor change"));
	}

	@Test
	void logMonitorReadsOnlyNewWholeLines(@TempDir File tmp) throws Exception {
		File log = new File(tmp, "app.log");
		Files.writeString(log.toPath(), "start\nFAILED one\n");
		// The pattern "failed" matches the line "FAILED one", so matching ignores case.
		TestSupport.writeTask("monitor log", "LOG_MONITOR", log.getPath(), "failed", "false", "All.none");
		assertEquals(-100, Task.launchTask("monitor log"));
		assertEquals("FAILED one", GetVariables.getValue("monitor log::LastFoundLine"));
		// The read position is kept after the first run, so the old lines are not matched again.
		assertEquals(0, Task.launchTask("monitor log"));

		// A line without its end waits for the next run.
		Files.writeString(log.toPath(), "ok\nfailed tw", StandardOpenOption.APPEND);
		// "ok" is a whole line that does not match, and "failed tw" has no line end yet, so it is
		// left for the next run and this run returns 0.
		assertEquals(0, Task.launchTask("monitor log"));
		Files.writeString(log.toPath(), "o\n", StandardOpenOption.APPEND);
		assertEquals(-100, Task.launchTask("monitor log"));
		// The held-back partial line is read again together with its end and matched as the whole
		// line "failed two".
		assertEquals("failed two", GetVariables.getValue("monitor log::FirstFoundLine"));

		// A shorter file (rotated) is read from the start.
		Files.writeString(log.toPath(), "failed 3\n");
		// The new content is shorter than the saved read position, so reading starts again at the
		// beginning and "failed 3" matches.
		assertEquals(-100, Task.launchTask("monitor log"));
	}

	@Test
	void fileMonitorSortsAndRunsTheFollowUpTask(@TempDir File tmp) throws Exception {
		new File(tmp, "alpha").mkdir();
		new File(tmp, "beta").mkdir();
		new File(tmp, "file.txt").createNewFile();
		writeCounter("monitor subdir followup", "monitorSubdirRuns");
		// Unused parameters stay as empty strings. Only index 0 (the folder), 2, 10 (the follow-up
		// task) and 14 (the sort order) are set.
		String[] par = new String[19];
		Arrays.fill(par, "");
		par[0] = tmp.getPath();
		par[2] = "true"; // exists check
		par[10] = "monitor subdir followup";
		par[14] = "VariablesTask.DESCENDING_ORDER";
		TestSupport.writeTask("monitor subdir", "FILE_MONITOR", par);
		assertEquals(-100, Task.launchTask("monitor subdir"));
		assertEquals("beta", GetVariables.getValue("monitor subdir::FirstSubdirectoryName"));
		// Only directories are listed, so file.txt is left out. Names are "#"-prefixed and joined
		// by "^", and descending order puts beta before alpha.
		assertEquals("#beta^#alpha", GetVariables.getValue("monitor subdir::SubdirectoryNames"));
		// The follow-up runs once for the whole run, not once per subdirectory.
		assertEquals("1", GetVariables.getValue("monitorSubdirRuns"));
	}

	@Test
	void directoryLoopRunsTheTaskPerSubdirectory(@TempDir File tmp) throws Exception {
		new File(tmp, "one").mkdir();
		new File(tmp, "two").mkdir();
		new File(tmp, "skip").mkdir();
		writeCounter("monitor loop followup", "monitorLoopRuns");
		String[] par = new String[18];
		Arrays.fill(par, "");
		par[0] = tmp.getPath();
		// The two patterns are separated by ";". "t*" matches two and "o*" matches one, while skip
		// matches neither.
		par[1] = "t*;o*";
		par[2] = "true";
		par[10] = "monitor loop followup";
		par[12] = "0"; // no delay
		par[13] = "VariablesTask.ASCENDING_ORDER";
		TestSupport.writeTask("monitor loop", "DIRECTORY_LOOP", par);
		assertEquals(-100, Task.launchTask("monitor loop"));
		// Two matching subdirectories give two follow-up runs, so the counter reaches "2".
		assertEquals("2", GetVariables.getValue("monitorLoopRuns"));
	}
}
