package com.galbelor.engine.core;

import com.galbelor.engine.utils.Log;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Computes a schedule's next run from its Schedule.* keys, in the engine's local time.
 *
 * The anchor is the day of START_DATE (Monday 3 Jan 2000 without one) at HOUR:MINUTE. Second,
 * minute and hour schedules run at anchor + k * FREQUENCY units of wall-clock time. Day schedules
 * run every FREQUENCY-th day from the anchor, week schedules in every FREQUENCY-th week (from
 * Monday) on RUN_DAYS or the anchor's weekday, month schedules in every FREQUENCY-th month on the
 * days RUN_DATES, RUN_DAYS and RUN_WEEKS select or the anchor's day of the month; these run at
 * HOUR:MINUTE. Every run must pass the restriction lists (comma-separated numbers; empty = any):
 * RUN_HOURS 0-23, RUN_DAYS 1-7 (Calendar: 1 = Sunday), RUN_MONTHS 1-12, RUN_DATES 1-31,
 * RUN_WEEKS 1-5 (week n of the month holds the dates 7n-6..7n), RUN_WEEKS_OF_YEAR (odd or even
 * ISO weeks), and lie at or after START_DATE. END_DATE is Schedule's to apply.
 */
public class ScheduleCalculator
{
    private static final LocalDate DEFAULT_ANCHOR_DAY = LocalDate.of( 2000, 1, 3 );

    private static final int SEARCH_YEARS = 20;

    private static final long[] PERIOD_SECONDS = { 1, 60, 3600 };

    private int period;
    private int frequency;
    private int hour;
    private int minute;
    private Set<Integer> runHours;
    private Set<Integer> runDays;
    private Set<Integer> runMonths;
    private Set<Integer> runDates;
    private Set<Integer> runWeeks;
    private String weeksOfYear;
    private LocalDate anchorDay;
    private LocalDateTime start;
    private ZoneId zone;
    private Instant now;

    /**
     * @return the first run strictly after now, or null when the keys give none (missing or
     *         invalid values, or no run within 20 years)
     */
    public Date getNextRun( Properties props )
    {
        try
        {
            period = Integer.parseInt( props.getProperty( Schedule.PERIOD, "" ).trim() );
            frequency = getInt( props, Schedule.FREQUENCY, 1 );
            hour = getInt( props, Schedule.HOUR, 0 );
            minute = getInt( props, Schedule.MINUTE, 0 );
            if ( period < Schedule.SCHEDULE_BY_SECOND || period > Schedule.SCHEDULE_BY_MONTH || frequency < 1
                    || hour < 0 || hour > 23 || minute < 0 || minute > 59 )
            {
                return null;
            }
            runHours = getList( props, Schedule.RUN_HOURS );
            runDays = getList( props, Schedule.RUN_DAYS );
            runMonths = getList( props, Schedule.RUN_MONTHS );
            runDates = getList( props, Schedule.RUN_DATES );
            runWeeks = getList( props, Schedule.RUN_WEEKS );
            weeksOfYear = props.getProperty( Schedule.RUN_WEEKS_OF_YEAR, "" ).trim();
            if ( weeksOfYear.length() == 0 )
            {
                weeksOfYear = Schedule.ALL_WEEKS_OF_YEAR;
            }
            if ( !weeksOfYear.equals( Schedule.ALL_WEEKS_OF_YEAR ) && !weeksOfYear.equals( Schedule.ODD_WEEKS_OF_YEAR )
                    && !weeksOfYear.equals( Schedule.EVEN_WEEKS_OF_YEAR ) )
            {
                return null;
            }

            zone = ZoneId.systemDefault();
            now = Instant.now();
            start = null;
            String startDate = props.getProperty( Schedule.START_DATE, "" ).trim();
            if ( startDate.length() > 0 )
            {
                Date d;
                synchronized ( Schedule.SCHEDULE_CALCULATION_DATE_FORMAT )
                {
                    d = Schedule.SCHEDULE_CALCULATION_DATE_FORMAT.parse( startDate );
                }
                start = LocalDateTime.ofInstant( d.toInstant(), zone );
            }
            anchorDay = start == null ? DEFAULT_ANCHOR_DAY : start.toLocalDate();

            LocalDateTime from = LocalDateTime.ofInstant( now, zone );
            if ( start != null && start.isAfter( from ) )
            {
                from = start;
            }
            if ( period <= Schedule.SCHEDULE_BY_HOUR )
            {
                return getNextTimeRun( from );
            }
            return getNextDayRun( from );
        }
        catch ( Exception e )
        {
            Log.debug( e );
            return null;
        }
    }

    /**
     * Second, minute and hour schedules: steps along the grid, skipping whole days and hours that
     * the restrictions exclude.
     */
    private Date getNextTimeRun( LocalDateTime from )
    {
        long step = PERIOD_SECONDS[period] * frequency;
        LocalDateTime anchor = anchorDay.atTime( hour, minute );
        LocalDateTime last = from.plusYears( SEARCH_YEARS );
        LocalDateTime t = getGridTime( anchor, step, from );
        while ( !t.isAfter( last ) )
        {
            Instant instant = t.atZone( zone ).toInstant();
            if ( !instant.isAfter( now ) || ( start != null && t.isBefore( start ) ) )
            {
                t = t.plusSeconds( step );
            }
            else if ( !isDay( t.toLocalDate() ) )
            {
                t = getGridTime( anchor, step, t.toLocalDate().plusDays( 1 ).atStartOfDay() );
            }
            else if ( !isIn( runHours, t.getHour() ) )
            {
                t = getGridTime( anchor, step, t.truncatedTo( ChronoUnit.HOURS ).plusHours( 1 ) );
            }
            else
            {
                return Date.from( instant );
            }
        }
        return null;
    }

    /**
     * @return the first grid time anchor + k * step (k may be negative) at or after from
     */
    private static LocalDateTime getGridTime( LocalDateTime anchor, long step, LocalDateTime from )
    {
        long diff = ChronoUnit.MILLIS.between( anchor, from );
        long stepMillis = step * 1000;
        long k = Math.floorDiv( diff + stepMillis - 1, stepMillis );
        return anchor.plusSeconds( k * step );
    }

    /**
     * Day, week and month schedules: tries each day at HOUR:MINUTE.
     */
    private Date getNextDayRun( LocalDateTime from )
    {
        LocalDate day = from.toLocalDate();
        LocalDate last = day.plusYears( SEARCH_YEARS );
        for ( ; !day.isAfter( last ); day = day.plusDays( 1 ) )
        {
            if ( !isPeriodDay( day ) || !isDay( day ) || !isIn( runHours, hour ) )
            {
                continue;
            }
            LocalDateTime t = day.atTime( hour, minute );
            Instant instant = t.atZone( zone ).toInstant();
            if ( instant.isAfter( now ) && ( start == null || !t.isBefore( start ) ) )
            {
                return Date.from( instant );
            }
        }
        return null;
    }

    /**
     * @return true when day is one of the every-FREQUENCY-th days, weeks or months
     */
    private boolean isPeriodDay( LocalDate day )
    {
        if ( period == Schedule.SCHEDULE_BY_DAY )
        {
            return Math.floorMod( ChronoUnit.DAYS.between( anchorDay, day ), (long) frequency ) == 0;
        }
        if ( period == Schedule.SCHEDULE_BY_WEEK )
        {
            LocalDate anchorMonday = anchorDay.with( TemporalAdjusters.previousOrSame( DayOfWeek.MONDAY ) );
            LocalDate monday = day.with( TemporalAdjusters.previousOrSame( DayOfWeek.MONDAY ) );
            long weeks = ChronoUnit.DAYS.between( anchorMonday, monday ) / 7;
            return Math.floorMod( weeks, (long) frequency ) == 0
                    && ( !runDays.isEmpty() || day.getDayOfWeek() == anchorDay.getDayOfWeek() );
        }
        long months = ( day.getYear() * 12L + day.getMonthValue() ) - ( anchorDay.getYear() * 12L + anchorDay.getMonthValue() );
        return Math.floorMod( months, (long) frequency ) == 0
                && ( !runDates.isEmpty() || !runDays.isEmpty() || !runWeeks.isEmpty()
                        || day.getDayOfMonth() == Math.min( anchorDay.getDayOfMonth(), day.lengthOfMonth() ) );
    }

    /**
     * @return true when day passes RUN_MONTHS, RUN_DATES, RUN_DAYS, RUN_WEEKS and RUN_WEEKS_OF_YEAR
     */
    private boolean isDay( LocalDate day )
    {
        int weekOfYear = day.get( IsoFields.WEEK_OF_WEEK_BASED_YEAR );
        if ( weeksOfYear.equals( Schedule.ODD_WEEKS_OF_YEAR ) && weekOfYear % 2 == 0 )
        {
            return false;
        }
        if ( weeksOfYear.equals( Schedule.EVEN_WEEKS_OF_YEAR ) && weekOfYear % 2 == 1 )
        {
            return false;
        }
        // Calendar numbering: Sunday 1 .. Saturday 7
        int weekday = day.getDayOfWeek().getValue() % 7 + 1;
        return isIn( runMonths, day.getMonthValue() ) && isIn( runDates, day.getDayOfMonth() )
                && isIn( runDays, weekday ) && isIn( runWeeks, ( day.getDayOfMonth() - 1 ) / 7 + 1 );
    }

    private static boolean isIn( Set<Integer> list, int value )
    {
        return list.isEmpty() || list.contains( value );
    }

    private static int getInt( Properties props, String key, int def )
    {
        String value = props.getProperty( key, "" ).trim();
        return value.length() == 0 ? def : Integer.parseInt( value );
    }

    private static Set<Integer> getList( Properties props, String key )
    {
        Set<Integer> list = new HashSet<Integer>();
        String[] values = props.getProperty( key, "" ).split( "," );
        for ( int i = 0; i < values.length; i++ )
        {
            if ( values[i].trim().length() > 0 )
            {
                list.add( Integer.valueOf( values[i].trim() ) );
            }
        }
        return list;
    }
}
