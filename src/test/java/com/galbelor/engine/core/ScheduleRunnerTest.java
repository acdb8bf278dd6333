/*
 * Runs real schedules through the engine's timer. Each test writes a task and a schedule file,
 * registers the schedule with createSchedule, then checks the task's effects and the schedule
 * variables. Each test deletes the schedule file in finally, and the tests that leave a schedule
 * registered also cancel it there. One test sets the multi-trigger flag through a static setter
 * and turns it off again, so the setting does not carry into later tests.
 */
package com.galbelor.engine.core;

import com.galbelor.TestSupport;
import com.galbelor.engine.Messages;
import com.galbelor.engine.mods.var.GetVariables;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.Properties;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class ScheduleRunnerTest {

	/** writes data/schedules/<name> for the task, with Schedule.* keys as pairs */
	static String writeSchedule(String name, String taskTitle, String... keys) {
		Properties props = new Properties();
		props.setProperty(Task.TASK_TITLE, taskTitle);
		for (int i = 0; i < keys.length; i += 2)
			props.setProperty("Schedule." + keys[i], keys[i + 1]);
		// The file takes the first argument as its name, and that name is also the prefix of its
		// variables, as in "runner schedule::LastScheduledRun".
		String path = Paths.SCHEDULES_FOLDER + File.separator + name;
		WriteData.writeScheduleData(path, props);
		return path;
	}

	static void waitFor(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
		// Polls every 100 ms and returns quietly on timeout, leaving the asserts that follow to
		// report any failure.
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			Thread.sleep(100);
	}

	@Test
	void scheduleFiresRunsItsTaskRecordsTheRunAndRearms() throws Exception {
		File out = new File("runner-echo.txt").getAbsoluteFile();
		out.delete();
		// Deleting the stored variables makes the exit-code variable read empty until this run
		// records it, so the wait below cannot be met by an earlier run.
		new File(Paths.VARIABLES_FOLDER, "runner schedule").delete();
		TestSupport.writeTask("runner echo", "ECHO", "fired", out.getPath());
		// Period 0 with frequency 2 fires every two seconds, well inside the eight-second wait.
		String path = writeSchedule("runner schedule", "runner echo", "PERIOD", "0", "FREQUENCY", "2");
		try {
			Schedule.createSchedule(path);
			Date first = Schedule.getScheduleObject(path).getScheduleTime();
			waitFor(() -> !GetVariables.getTaskVariableValue("runner schedule::LastScheduledRunExitCode").equals(""), 8000);
			assertEquals("fired", Files.readAllLines(out.toPath()).get(0));
			assertEquals("0", GetVariables.getTaskVariableValue("runner schedule::LastScheduledRunExitCode"));
			assertNotEquals("", GetVariables.getTaskVariableValue("runner schedule::LastScheduledRun"));
			// After firing, the schedule is armed again with a later time.
			assertTrue(Schedule.getScheduleObject(path).getScheduleTime().after(first));
		} finally {
			Schedule.cancelSchedule(path);
			new File(path).delete();
		}
	}

	@Test
	void aTaskStillRunningIsNotStartedAgainWithTheMultiTriggerCheck() throws Exception {
		TestSupport.writeTask("runner delay", "DELAY", "3");
		new File(Paths.VARIABLES_FOLDER, "runner busy").delete();
		String path = writeSchedule("runner busy", "runner delay", "PERIOD", "0");
		// With the check on, a trigger for a task that is already running is skipped.
		ScheduleRunner.setMultiTriggerCheck(true);
		try {
			new RunTask().runTask("runner delay");
			waitFor(() -> Task.isTaskRunning("runner delay"), 2000);
			Schedule.createSchedule(path);
			// A period-0 schedule with default frequency fires within this 1.5 s while the
			// three-second delay is still busy. The empty LastScheduledRun shows that the trigger
			// did not start the task.
			Thread.sleep(1500);
			assertTrue(Task.isTaskRunning("runner delay"));
			assertEquals("", GetVariables.getTaskVariableValue("runner busy::LastScheduledRun"));
		} finally {
			Schedule.cancelSchedule(path);
			new File(path).delete();
			ScheduleRunner.setMultiTriggerCheck(false);
		}
	}

	@Test
	void aNextRunAfterTheEndDateExpiresTheScheduleAndEndsItsTimer() throws Exception {
		TestSupport.writeTask("runner late", "ECHO", "late", "");
		String path = writeSchedule("runner expired", "runner late", "PERIOD", "3", "END_DATE", "Jan 4, 2000, 10:20:30 AM");
		// Threads that already exist are recorded first, so only timers created by this schedule
		// are checked.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		try {
			Schedule.createSchedule(path);
			// Every next run lies after the end date in 2000, so no schedule object remains and
			// the next-run variable holds the expired text.
			assertNull(Schedule.getScheduleObject(path));
			assertEquals(Messages.getString("Schedule.expired"), GetVariables.getTaskVariableValue("runner expired::NextScheduledRun"));
			// a timer with nothing to run waits for ever, and its thread keeps the engine alive
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getName().startsWith("Timer-") && !before.contains(t)) {
					t.join(1000);
					assertNotEquals(Thread.State.WAITING, t.getState(), t.getName());
				}
		} finally {
			new File(path).delete();
		}
	}
}
