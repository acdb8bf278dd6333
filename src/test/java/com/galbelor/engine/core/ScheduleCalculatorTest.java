/*
 * Checks the next-run times the schedule calculator derives from Schedule.* properties, using
 * dates in 2100 so expected runs never fall in the past. The helper next builds a property set
 * from name/value pairs and asks the calculator once, and at builds the expected instant in the
 * system default time zone. The tests cover each period with its frequency, the run restrictions,
 * times already passed relative to the clock, and settings that yield no run.
 */
package com.galbelor.engine.core;

import org.junit.jupiter.api.Test;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class ScheduleCalculatorTest {

	/** keys as pairs: "PERIOD", "3", "HOUR", "9", ... (names without the "Schedule." prefix) */
	private static Date next(String... keys) {
		// Keys come in name/value pairs, and an odd count would index past the end of the array.
		Properties props = new Properties();
		for (int i = 0; i < keys.length; i += 2)
			props.setProperty("Schedule." + keys[i], keys[i + 1]);
		return new ScheduleCalculator().getNextRun(props);
	}

	private static Date at(int year, int month, int day, int hour, int minute, int second) {
		// The fields are read in the default zone, the zone the expected wall-clock times are
		// written for.
		return Date.from(LocalDateTime.of(year, month, day, hour, minute, second).atZone(ZoneId.systemDefault()).toInstant());
	}

	// 4 Jan 2100 is a Monday in ISO week 1; anchor 09:00, runs not before 10:20:30
	private static final String START = "Jan 4, 2100, 10:20:30 AM";

	@Test
	void eachPeriodCountsFrequencyFromTheStartDayAtHourMinute() {
		// Period 0 steps in seconds from 09:00:00. 10:20:30 is 4830 s past the anchor, and the
		// first multiple of 45 beyond that is 4860 s, which is 10:21:00.
		assertEquals(at(2100, 1, 4, 10, 21, 0), next("PERIOD", "0", "FREQUENCY", "45", "HOUR", "9", "START_DATE", START));
		// Minutes from 09:00 in steps of 7: 80.5 minutes have passed, so the 12th step, 84
		// minutes, gives 10:24.
		assertEquals(at(2100, 1, 4, 10, 24, 0), next("PERIOD", "1", "FREQUENCY", "7", "HOUR", "9", "START_DATE", START));
		assertEquals(at(2100, 1, 4, 14, 0, 0), next("PERIOD", "2", "FREQUENCY", "5", "HOUR", "9", "START_DATE", START));
		// Every third day: 09:00 on the 4th is already gone, so the run moves to the 7th.
		assertEquals(at(2100, 1, 7, 9, 0, 0), next("PERIOD", "3", "FREQUENCY", "3", "HOUR", "9", "START_DATE", START));
		// Period 4 counts whole weeks from the Monday anchor, so two weeks on is the 18th.
		assertEquals(at(2100, 1, 18, 9, 0, 0), next("PERIOD", "4", "FREQUENCY", "2", "HOUR", "9", "START_DATE", START));
		assertEquals(at(2100, 2, 4, 9, 30, 0), next("PERIOD", "5", "HOUR", "9", "MINUTE", "30", "START_DATE", START));
		// a month shorter than the anchor's day runs on its last day (2100 is no leap year)
		assertEquals(at(2100, 2, 28, 9, 0, 0), next("PERIOD", "5", "HOUR", "9", "START_DATE", "Jan 31, 2100, 10:00:00 AM"));
	}

	@Test
	void restrictionsSelectHoursDaysWeeksMonthsAndDates() {
		String start = "Jan 4, 2100, 12:00:00 AM";
		// second Friday (Calendar 6) of the month
		assertEquals(at(2100, 1, 8, 9, 0, 0), next("PERIOD", "3", "HOUR", "9", "RUN_DAYS", "6", "RUN_WEEKS", "2", "START_DATE", start));
		// With hour 13 allowed only in month 3 (months counted from 1 here), nothing in January or
		// February qualifies, so the first match is 1 March at 13:00.
		assertEquals(at(2100, 3, 1, 13, 0, 0), next("PERIOD", "2", "RUN_HOURS", "13", "RUN_MONTHS", "3", "START_DATE", start));
		assertEquals(at(2100, 1, 31, 9, 0, 0), next("PERIOD", "5", "HOUR", "9", "RUN_DATES", "31", "START_DATE", start));
		// every other week on Tuesday and Thursday
		assertEquals(at(2100, 1, 5, 9, 0, 0), next("PERIOD", "4", "FREQUENCY", "2", "HOUR", "9", "RUN_DAYS", "3, 5", "START_DATE", start));
		// Week 1 is odd, so even weeks begin with the Monday of week 2, the 11th.
		assertEquals(at(2100, 1, 11, 9, 0, 0), next("PERIOD", "4", "HOUR", "9", "RUN_WEEKS_OF_YEAR", Schedule.EVEN_WEEKS_OF_YEAR, "START_DATE", start));
		// Daily in odd weeks: the midnight start lies in week 1, so 09:00 on that same day
		// qualifies.
		assertEquals(at(2100, 1, 4, 9, 0, 0), next("PERIOD", "3", "HOUR", "9", "RUN_WEEKS_OF_YEAR", Schedule.ODD_WEEKS_OF_YEAR, "START_DATE", start));
	}

	@Test
	void pastTimesGiveTheNextRunAfterNow() {
		long now = System.currentTimeMillis();
		// Without a start date, the first run still falls within two seconds after now.
		Date d = next("PERIOD", "0");
		assertTrue(d.getTime() > now && d.getTime() <= now + 2000);
		d = next("PERIOD", "1", "START_DATE", "Jan 4, 2000, 10:20:30 AM");
		// A start far in the past is stepped forward by whole minutes, so the run lands within 61
		// s after now.
		assertTrue(d.getTime() > now && d.getTime() <= now + 61000);
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, -1);
		// The daily run at the previous minute, second 0, is 60 to 120 s before now, so tomorrow's
		// run is a little under 24 hours away.
		d = next("PERIOD", "3", "HOUR", Integer.toString(c.get(Calendar.HOUR_OF_DAY)), "MINUTE", Integer.toString(c.get(Calendar.MINUTE)));
		assertTrue(d.getTime() - now > 23 * 3600000L && d.getTime() - now <= 24 * 3600000L);
	}

	@Test
	void keysThatGiveNoRunGiveNull() {
		// Each call spoils one setting: no PERIOD, a period past 5, a zero frequency, a
		// non-numeric hour, a date not in the "Jan 4, 2100, 10:20:30 AM" form, an unknown
		// week-of-year value, and a month that has no 30th.
		assertNull(next("FREQUENCY", "1"));
		assertNull(next("PERIOD", "6"));
		assertNull(next("PERIOD", "3", "FREQUENCY", "0"));
		assertNull(next("PERIOD", "3", "HOUR", "ten"));
		assertNull(next("PERIOD", "3", "START_DATE", "2100-01-04"));
		assertNull(next("PERIOD", "3", "RUN_WEEKS_OF_YEAR", "odd"));
		assertNull(next("PERIOD", "3", "RUN_MONTHS", "2", "RUN_DATES", "30"));
	}
}
