/*
 * Fills a ScheduleWindow for an ECHO task on the event thread as a weekly schedule for Monday and
 * Thursday at 06:30, and saves it. The test then loads the saved file and feeds it to
 * ScheduleCalculator. The checks tie the widget choices to the stored keys and to the next run the
 * calculator derives from them.
 */
package com.galbelor.gui.core;

import com.galbelor.TestSupport;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.ScheduleCalculator;
import com.galbelor.engine.utils.UtilityMethods;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The schedule editor saves keys from which the engine's calculator computes the runs shown
 * (needs a display: Xvfb).
 */
class ScheduleWindowTest {

	@Test
	void savedWeeklyScheduleGivesTheNextTickedWeekdayAtTheChosenTime() throws Exception {
		TestSupport.writeTask("sw task", "ECHO", "scheduled");
		File file = new File(Paths.SCHEDULES_FOLDER, "sw weekly");
		// Any earlier file is deleted, so the save writes it anew with no old keys. A missing file
		// is ignored.
		file.delete();
		SwingUtilities.invokeAndWait(() -> {
			ScheduleWindow w = new ScheduleWindow(null, "TaskTypes.ECHO", "sw task", false, "");
			w.scheduleTitleText.setText("sw weekly");
			w.periodBox.setSelectedIndex(4); // week
			// Hour index 6 and minute index 30 must come back as 06:30.
			w.hourBox.setSelectedIndex(6);
			w.minuteBox.setSelectedIndex(30);
			w.dayChecks[1].setSelected(true); // Monday
			w.dayChecks[4].setSelected(true); // Thursday
			assertTrue(w.save());
			w.dispose();
		});
		Properties props = UtilityMethods.loadProperties(file.getPath());
		assertEquals("sw task", props.getProperty("Task.TASK_TITLE"));
		assertEquals("TaskTypes.ECHO", props.getProperty("Task.TASK_TYPE"));
		assertEquals("SCHEDULE_DATA_FORMAT_7", props.getProperty("DATA_FORMAT"));
		// dayChecks indexes 1 and 4 are stored as 2 and 5, the Calendar values for MONDAY and
		// THURSDAY.
		assertEquals("2,5", props.getProperty("Schedule.RUN_DAYS"));

		Date next = new ScheduleCalculator().getNextRun(props);
		Calendar c = Calendar.getInstance();
		c.setTime(next);
		assertTrue(next.after(new Date()));
		// The longest gap between the ticked days is Thursday to Monday, just under four days, so
		// the next run must fall within five days of now.
		assertTrue(next.getTime() - System.currentTimeMillis() <= 5L * 24 * 3600 * 1000);
		assertTrue(c.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY || c.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY);
		// Hour and minute are read in the default time zone, the same one Calendar.getInstance
		// uses above.
		assertEquals(6, c.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, c.get(Calendar.MINUTE));
	}
}
