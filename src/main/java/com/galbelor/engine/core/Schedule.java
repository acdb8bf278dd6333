/*
 * Keeps one timer-driven run per schedule file. createSchedule builds an instance for a path, and
 * create() loads its properties and rejects duplicate paths, missing task titles and any data
 * format but the current one. startTimer then asks ScheduleCalculator for the next run, checks the
 * RUN flag and END_DATE, and hands a ScheduleRunner to a java.util.Timer. Schedules that start are
 * kept in the static SCHEDULE_OBJECTS registry, keyed by exact path string, where cancel, suspend,
 * resume and recreate look them up. A failure either publishes a status in the file name's
 * "::NextScheduledRun" dynamic variable or, after a 15-second sleep, triggers the configured error
 * action.
 */
package com.galbelor.engine.core;

import com.galbelor.engine.Messages;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.Timer;
import java.util.Vector;

/**
 * Class used to encapsulate related Schedule data
 *
 */
public class Schedule
{

    /**
     * Key in the scheduler settings file that chooses what schedulerError does; the three values
     * below are its options, and ERROR_LOG_ONLY is used when the key is absent.
     */
    public static final String ERROR_ACTION_KEY = "Schedule.ERROR_ACTION_KEY";
    public static final String ERROR_LOG_ONLY = "Schedule.ERROR_LOG_ONLY";
    public static final String ERROR_RESCHEDULE_TASK = "Schedule.ERROR_RESCHEDULE_TASK";
    public static final String ERROR_RESCHEDULE_ALL_TASKS = "Schedule.ERROR_RESCHEDULE_ALL_TASKS";

    /**
     * Integer codes for the unit of a schedule's frequency, numbered in order from 0 for seconds
     * to 5 for months.
     */
    public static final int SCHEDULE_BY_SECOND = 0;
    public static final int SCHEDULE_BY_MINUTE = 1;
    public static final int SCHEDULE_BY_HOUR = 2;
    public static final int SCHEDULE_BY_DAY = 3;
    public static final int SCHEDULE_BY_WEEK = 4;
    public static final int SCHEDULE_BY_MONTH = 5;

    /**
     * Property keys of a schedule file; startTimer reads RUN and END_DATE itself and passes the
     * whole property set to ScheduleCalculator.
     */
    public static final String SCHEDULE_TITLE = "Schedule.SCHEDULE_TITLE";
    public static final String RUN = "Schedule.RUN";
    public static final String FREQUENCY = "Schedule.FREQUENCY";
    public static final String PERIOD = "Schedule.PERIOD";
    public static final String HOUR = "Schedule.HOUR";
    public static final String MINUTE = "Schedule.MINUTE";
    public static final String SECOND = "Schedule.SECOND";
    public static final String DAY = "Schedule.DAY";
    public static final String WEEK = "Schedule.WEEK";
    public static final String MONTH = "Schedule.MONTH";
    public static final String RUN_HOURS = "Schedule.RUN_HOURS";
    public static final String RUN_DAYS = "Schedule.RUN_DAYS";
    public static final String RUN_MONTHS = "Schedule.RUN_MONTHS";
    public static final String RUN_DATES = "Schedule.RUN_DATES";
    public static final String RUN_WEEKS = "Schedule.RUN_WEEKS";
    public static final String RUN_WEEKS_OF_YEAR = "Schedule.RUN_WEEKS_OF_YEAR";
    public static final String ALL_WEEKS_OF_YEAR = "Schedule.ALL_WEEKS_OF_YEAR";
    public static final String ODD_WEEKS_OF_YEAR = "Schedule.ODD_WEEKS_OF_YEAR";
    public static final String EVEN_WEEKS_OF_YEAR = "Schedule.EVEN_WEEKS_OF_YEAR";
    public static final String START_DATE = "Schedule.START_DATE";
    public static final String END_DATE = "Schedule.END_DATE";

    /**
     * Fixed English medium date-time format, so END_DATE text parses the same whatever the host
     * locale; it also formats the times written to the log.
     */
    public static final DateFormat SCHEDULE_CALCULATION_DATE_FORMAT = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM,new Locale("en") );

    /**
     * Default-locale format for the next-run time shown through the dynamic variable.
     */
    public static final DateFormat GUI_DISPLAY_DATE_FORMAT = DateFormat.getDateTimeInstance();

    public static String NEXT_RUN = "Schedule.NEXT_RUN";
    public static String LAST_RUN = "Schedule.LAST_RUN";

    public static String EXIT_CODE = "Schedule.EXIT_CODE";
    public static String LAST_SCHEDULED_RUN = "Schedule.LAST_SCHEDULED_RUN";
    public static String LAST_SCHEDULED_RUN_EXIT_CODE = "Schedule.LAST_SCHEDULED_RUN_EXIT_CODE";
    public static String RUN_DURATION = "Schedule.RUN_DURATION";
    public static String LAST_RUN_END_TIME = "Schedule.LAST_RUN_END_TIME";

    /**
     * Registry of live schedules: createSchedule adds an instance only when create() succeeds,
     * cancelSchedule removes it, and scheduleAll replaces the whole vector.
     */
    private static Vector<Schedule> SCHEDULE_OBJECTS = new Vector<Schedule>();

    /**
     * Title and next-run pairs captured each time a schedule with a timer is suspended, newest
     * last, trimmed to 500 entries.
     */
    private static Vector<Vector<Comparable>> RECENT_SCHEDULES_INFORMATION = new Vector<Vector<Comparable>>();

    private static String propFileHeader = "SCHEDULER_SETTINGS";

    private String schdPath = "";
    private Properties props;
    private Date scheduleTime;
    private Timer timer;
    /**
     * Counts reschedule-all attempts caused by a missing task title, shared by every instance;
     * once it reaches 10, create() only logs.
     */
    private static int scheduleAllOnScheduleMoveErrorCount = 0;

    /**
     * Only stores the path; nothing is loaded or scheduled until create() runs through
     * createSchedule.
     */
    public Schedule( String scheduleFilepath )
    {
        schdPath = scheduleFilepath;
    }

    /**
     * Returns this schedule once its timer is armed or it is held as switched off, or null when it
     * must not be registered. The duplicate check runs against SCHEDULE_OBJECTS before this
     * instance is added, so a second create for the same path string yields null and leaves the
     * first schedule running.
     */
    private synchronized Schedule create()
    {
        props = UtilityMethods.loadProperties( schdPath );

        // verify if the schdPath is already being used in another schedule - scheduleObject
        if ( getScheduleObject( schdPath ) != null )
        {
            if ( Log.isSchedDebug() )
            {
                String msg = "Schedule not created.  Schedule Object exists for: " + schdPath;
                Log.log( Log.debug, msg );
            }
            return null;
        }

        String taskTitle = props.getProperty( "Task.TASK_TITLE" );

        String scheduleTitle = ( new File( schdPath ) ).getName();

        // A missing task title is taken as a moved or vanished schedule file: every schedule is
        // rebuilt through scheduleAll, at most 10 times over the process's shared counter, and
        // null is returned either way.
        if ( taskTitle == null )
        {
            String msg = Messages.getString("Schedule.faiReaTasTit") + " = " + schdPath;
            Log.log( Log.debug, msg );
            if ( scheduleAllOnScheduleMoveErrorCount < 10 )
            {
                scheduleAllOnScheduleMoveErrorCount++;
                Log.log( Log.debug, "Rescheduling due to error.  Missing schedule file." + " This message is normal if Schedule is moved to another folder." );
                scheduleAll();
            }
            else
            {
                Log.log( Log.debug, "Not Rescheduling due to error.  Maximum 10 reschedules exceeded." );
            }
            return null;
        }

        //-------------------------------------------------
        // Check Data Format which is also a validation step
        //-------------------------------------------------
        if ( !props.getProperty( "DATA_FORMAT" ).equals( "SCHEDULE_DATA_FORMAT_7" ) ) // reject all but current format
        {
            // Only the exact string SCHEDULE_DATA_FORMAT_7 passes; for any other value the status
            // variable for this file name shows the failure text and the schedule is not
            // registered.
            String msg = Messages.getString("Schedule.invSchdDataFormat") + " = " + schdPath;
            Log.log( Log.debug, msg );
            VariableUtilities.setDynamicVariable( scheduleTitle + "::NextScheduledRun", Messages.getString("Schedule.schdFailure") );
            return null;
        }
        //-------------------------------------------------

        return startTimer( taskTitle, scheduleTitle );
    }

    /**
     * Computes the next run and arms a fresh Timer, returning this on success or when the schedule
     * is switched off, and null when it cannot or should not fire. It reloads the file itself, so
     * resumeSchedule, which calls it directly, sees current settings. Each early null return
     * cancels the new timer first; exceptions are logged and routed through schedulerError, which
     * sleeps 15 seconds on the calling thread before acting.
     */
    private Schedule startTimer( String taskTitle, String scheduleTitle )
    {
        props = UtilityMethods.loadProperties( schdPath );
        Date currentTime = new Date();
        // Set before the calculation so the IllegalArgumentException message below always has a
        // time to print, even when getNextRun itself throws.
        scheduleTime = new Date();
        // A resumed schedule already holds a timer; it is cancelled so that it neither fires
        // again nor keeps its thread.
        if ( timer != null )
        {
            timer.cancel();
        }
        timer = new Timer();

        try
        {
            ScheduleCalculator schCal = new ScheduleCalculator();

            scheduleTime = schCal.getNextRun( props );

            // A null from ScheduleCalculator means no next run could be found; the schedule is
            // dropped with a failure status.
            if ( scheduleTime == null )
            {
                String msg = Messages.getString("Schedule.faiSetSch") + " = " + schdPath;
                Log.log( Log.debug, msg );
                VariableUtilities.setDynamicVariable( scheduleTitle + "::NextScheduledRun", Messages.getString("Schedule.schdFailure") );
                timer.cancel();
                return null;
            }

            // Only the exact value "false" switches the schedule off; it is still returned and
            // registered, with a null time and a timer that holds no task, so resumeSchedule can
            // later find it by path.
            if ( props.getProperty( RUN, "true" ).equals( "false" ) )
            {
                VariableUtilities.setDynamicVariable( scheduleTitle + "::NextScheduledRun", Messages.getString("Schedule.suspended") );
                setScheduleTime( null );
                setTimer( timer );
                return this;
            }

            String enddate = props.getProperty( END_DATE, "" );

            if ( enddate.length() > 0 )
            {
                // An END_DATE that does not parse in the fixed English format becomes the epoch,
                // so every next run lies after it and the schedule is reported expired.
                Date end = new Date( 0 );
                try
                {
                    end = SCHEDULE_CALCULATION_DATE_FORMAT.parse( enddate );
                }
                catch ( ParseException e )
                {
                    end = new Date( 0 );
                }

                // A next run one millisecond past the end date counts as expired and is not
                // registered; a next run exactly at the end date still runs.
                if ( scheduleTime.getTime() > end.getTime() )
                {
                    String msg = Messages.getString("Schedule.nexSchTimMsg") + scheduleTime.toString() + Messages.getString("Schedule.isAftEndMsg") + end.toString() + Messages.getString("Schedule.schCanMsg") + scheduleTitle;
                    Log.log( Log.debug, msg );
                    VariableUtilities.setDynamicVariable( scheduleTitle + "::NextScheduledRun", Messages.getString("Schedule.expired") );
                    timer.cancel();
                    return null;
                }
            }

            // Measured from the time captured before the calculation; a next run at 10:00:30
            // computed at 10:00:00 gives 30000 milliseconds.
            long delay = scheduleTime.getTime() - currentTime.getTime();

            // Timer.schedule rejects a negative delay and would run a zero one at once, so this
            // thread sleeps 15 seconds and rebuilds the path through recreateSchedule instead.
            // Null is returned so createSchedule does not also register this instance.
            if ( delay <= 0 )
            {
                String msg = "Next schedule time calculated is already past.  " + "Will attempt to recalculate schedule in 15 seconds." + "  File=" + schdPath + " , task Title=" + taskTitle + " , schedule title=" + scheduleTitle + ", NextRun=" + SCHEDULE_CALCULATION_DATE_FORMAT.format( scheduleTime ) + " , delay=" + Long.toString( delay );
                Log.log( Log.debug, msg );
                timer.cancel();
                Thread.sleep( 15000 );
                recreateSchedule( schdPath );
                return null;
            }

            ScheduleRunner scheduleRunner = new ScheduleRunner( this );

            if ( Log.isSchedDebug() )
            {
                String msg = "File=" + schdPath + " , task Title=" + taskTitle + " , schedule title=" + scheduleTitle + ", NextRun=" + SCHEDULE_CALCULATION_DATE_FORMAT.format( scheduleTime ) + " , delay=" + Long.toString( delay );
                Log.log( Log.debug, msg );
            }

            setScheduleTime( scheduleTime );
            setTimer( timer );

            // The displayed next run is set just before the task is queued; timer.schedule fires
            // the runner once, after delay milliseconds.
            VariableUtilities.setDynamicVariable( scheduleTitle + "::NextScheduledRun", GUI_DISPLAY_DATE_FORMAT.format( scheduleTime ) );
            timer.schedule( scheduleRunner, delay );

            return this;
        }
        catch ( IllegalArgumentException e )
        {
            String msg = Messages.getString("Schedule.faiSchTasErrMsg") + taskTitle + ", " + Messages.getString("Schedule.SCHEDULE_TITLE") + "=" + scheduleTitle + ". " + Messages.getString("Schedule.faiReaErrMsg");
            msg += Paths.line + Messages.getString("Schedule.schMsg") + " = " + scheduleTime.toString() + Paths.line + Messages.getString("Schedule.curMsg") + SCHEDULE_CALCULATION_DATE_FORMAT.format( currentTime );
            Log.log( Log.debug, msg );
            Log.debug( e );
            schedulerError( schdPath, msg );
        }
        catch ( IllegalStateException e )
        {
            // Timer.schedule throws IllegalStateException when the timer was already cancelled or
            // its thread has ended.
            String msg = Messages.getString("Schedule.faiSchTasErrMsg") + taskTitle + ", " + Messages.getString("Schedule.SCHEDULE_TITLE") + "=" + scheduleTitle + ". " + Messages.getString("Schedule.faiReaPreSchErrMsg");
            Log.log( Log.debug, msg );
            Log.debug( e );
            schedulerError( schdPath, msg );
        }
        catch ( Exception e )
        {
            String msg = Messages.getString("Schedule.faiSchTasErrMsg") + taskTitle + ", " + Messages.getString("Schedule.SCHEDULE_TITLE") + "=" + scheduleTitle + ". " + Messages.getString("Schedule.faiReaUnkMsg");
            Log.log( Log.debug, msg );
            Log.debug( e );
            schedulerError( schdPath, msg );
        }
        // Reached only after an exception was handled; the unused timer is released and null keeps
        // createSchedule from registering this instance.
        timer.cancel();
        return null;
    }

    /**
     * Waits 15 seconds, then applies the error action read fresh from the settings file: rebuild
     * this path, rebuild every schedule, or, by default, write the message to the out and act
     * logs. The sleep blocks the calling thread, and any exception, including an interrupt, is
     * only logged.
     */
    private void schedulerError( String schdPath, String msg )
    {
        try
        {
            Thread.sleep( 15000 );
            if ( Schedule.getScheduleErrorAction().equals( ERROR_RESCHEDULE_TASK ) )
            {
                recreateSchedule( schdPath );
            }
            else if ( Schedule.getScheduleErrorAction().equals( ERROR_RESCHEDULE_ALL_TASKS ) )
            {
                // Every registered timer is stopped and the registry emptied before scheduleAll
                // rebuilds it from the schedule files.
                cancelAll();
                scheduleAll();
            }
            else
            {
                Log.log( Log.out, msg );
                Log.log( Log.act, msg );
            }
        }
        catch ( Exception e )
        {
            Log.debug( e );
        }
    }

    /**
     * Suspends first, which stops the timer and records the schedule in the recent list, then
     * unregisters it, so getScheduleObject no longer finds the path and a later createSchedule can
     * register it again.
     */
    public static void cancelSchedule( Schedule schedule )
    {
        try
        {
            suspendSchedule( schedule );
            SCHEDULE_OBJECTS.remove( schedule );
            schedule = null;
        }
        catch ( Exception e )
        {
            Log.debug( e );
        }
    }

    /**
     * Looks the path up by exact string; an unknown path is ignored.
     */
    public static void cancelSchedule( String schedulePath )
    {
        try
        {
            Schedule schedule = getScheduleObject( schedulePath );
            if ( schedule != null )
            {
                cancelSchedule( schedule );
            }
        }
        catch ( Exception e )
        {
            Log.debug( e );
        }
    }

    /**
     * Only a schedule holding a timer is recorded and cancelled; one with a null timer is left
     * untouched. The record keeps the time before it is cleared, and the next-run variable shows
     * the suspended text. The schedule stays registered, so resumeSchedule can restart it.
     */
    public static void suspendSchedule( Schedule schedule )
    {
        try
        {
            Timer timer = schedule.getTimer();
            if ( timer != null )
            {
                Vector<Comparable> CURRENT_SCHEDULE_INFORMATION = new Vector<Comparable>();
                CURRENT_SCHEDULE_INFORMATION.add( schedule.getScheduleTitle() );
                CURRENT_SCHEDULE_INFORMATION.add( schedule.getScheduleTime() );
                RECENT_SCHEDULES_INFORMATION.add( CURRENT_SCHEDULE_INFORMATION );

                // Checked after each add here, so the list holds at most 500 entries and drops its
                // oldest first.
                if ( RECENT_SCHEDULES_INFORMATION.size() > 500 )
                {
                    RECENT_SCHEDULES_INFORMATION.remove( 0 );
                }
                // Stops any pending run; the schedule keeps this cancelled timer, which startTimer
                // cancels again without effect before making a new one.
                timer.cancel();
                timer = null;
                schedule.setScheduleTime( null );

                String scheduleTitle = ( new File( schedule.getSchdPath() ) ).getName();
                VariableUtilities.setDynamicVariable( scheduleTitle + "::NextScheduledRun", Messages.getString("Schedule.suspended") );
            }
        }
        catch ( Exception e )
        {
            Log.debug( e );
        }
    }

    public static void suspendSchedule( String schedulePath )
    {
        try
        {
            Schedule schedule = getScheduleObject( schedulePath );
            if ( schedule != null )
            {
                suspendSchedule( schedule );
            }
        }
        catch ( Exception e )
        {
            Log.debug( e );
        }
    }

    /**
     * An unregistered path goes through full creation with all its checks; a registered one skips
     * the duplicate, title and format checks and goes straight to startTimer with freshly loaded
     * properties.
     */
    public static void resumeSchedule( String schedulePath )
    {
        try
        {
            Schedule schedule = getScheduleObject( schedulePath );
            if ( schedule == null )
            {
                createSchedule( schedulePath );
            }
            else
            {
                Properties props = UtilityMethods.loadProperties( schedulePath );
                String taskTitle = props.getProperty( "Task.TASK_TITLE" );
                String scheduleTitle = ( new File( schedulePath ) ).getName();
                schedule = schedule.startTimer( taskTitle, scheduleTitle );
            }
        }
        catch ( Exception e )
        {
            Log.debug( e );
        }
    }

    /**
     * Each cancelSchedule call removes the entry at index 0, so the loop runs until the registry
     * is empty.
     */
    public static void cancelAll()
    {
        try
        {
            while ( SCHEDULE_OBJECTS.size() > 0 )
            {
                Schedule s = SCHEDULE_OBJECTS.get( 0 );
                cancelSchedule( s );
            }
        }
        catch ( Exception e )
        {
            Log.debug( e );
        }
    }

    /**
     * Any path containing ".properties" is ignored. A schedule is registered only when create()
     * returns non-null; with scheduling debug on, each registered entry for this path is logged
     * with its next time or "suspended".
     */
    public static void createSchedule( String schdPath )
    {
        try
        {
            if ( schdPath.contains( ".properties" ) )
            {
                return;
            }

            Schedule schedule = new Schedule( schdPath );
            if ( schedule.create() != null )
            {
                SCHEDULE_OBJECTS.add( schedule );

                if ( Log.isSchedDebug() )
                {
                    for ( int i = 0; i < SCHEDULE_OBJECTS.size(); i++ )
                    {
                        Schedule temp = SCHEDULE_OBJECTS.get( i );
                        if ( temp == null )
                        {
                            continue;
                        }
                        if ( temp.getSchdPath().equals( schdPath ) )
                        {
                            Date schedTime = temp.getScheduleTime();
                            String s_schedTime;
                            if ( schedTime != null )
                            {
                                s_schedTime = schedTime.toString();
                            }
                            else
                            {
                                s_schedTime = "suspended";
                            }
                            String msg = "SCHEDULE_OBJECT[" + Integer.toString( i ) + "] - " + temp.getSchdPath() + " - next scheduled time = " + s_schedTime;
                            Log.log( Log.debug, msg );
                        }
                    }
                }
            }
            else
            {
                if ( Log.isSchedDebug() )
                {
                    Log.log( Log.debug, "No schedule created (maybe suspended/expired etc..):" + " " + schdPath );
                }
            }
        }
        catch ( Exception e )
        {
            Log.debug( e );
        }
    }

    /**
     * Cancel comes before create so the path is unregistered when create() runs its duplicate
     * check; in the other order the check would find the old entry and refuse. Synchronized on the
     * class, so two threads rebuilding schedules through here do not interleave.
     */
    public synchronized static void recreateSchedule( String schdPath )
    {
        try
        {
            cancelSchedule( schdPath );
            createSchedule( schdPath );
        }
        catch ( Exception e )
        {
            Log.debug( e );
        }
    }

    /**
     * Stops and unregisters every schedule, then creates one per file returned by
     * ReadData.getScheduleFiles. The registry is replaced by a new vector, so a vector obtained
     * earlier from getActiveSchedules no longer reflects it.
     */
    public static void scheduleAll()
    {
        try
        {
            cancelAll();
            Vector<?> fileList = ReadData.getScheduleFiles();
            SCHEDULE_OBJECTS = new Vector<Schedule>();

            for ( int i = 0; i < fileList.size(); i++ )
            {
                File f = (File) fileList.get( i );
                String schdPath = f.getPath();
                createSchedule( schdPath );
            }
        }
        catch ( Exception e )
        {
            Log.debug( e );
        }
    }

    /**
     * Reads the settings file on every call, so a change saved by setScheduleErrorAction applies
     * at the next error without a restart.
     */
    public static String getScheduleErrorAction()
    {
        Properties props = UtilityMethods.loadProperties( Paths.SCHEDULER_SETTINGS_FILEPATH );
        return props.getProperty( ERROR_ACTION_KEY, ERROR_LOG_ONLY );
    }

    /**
     * Any string is stored; values other than the two reschedule keys act as log only in
     * schedulerError.
     */
    public static void setScheduleErrorAction( String errorAction )
    {
        Properties props = UtilityMethods.loadProperties( Paths.SCHEDULER_SETTINGS_FILEPATH );
        props.put( ERROR_ACTION_KEY, errorAction );
        UtilityMethods.saveProperties( props, Paths.SCHEDULER_SETTINGS_FILEPATH, propFileHeader );
    }

    public Timer getTimer()
    {
        return timer;
    }

    public void setTimer( Timer timer )
    {
        this.timer = timer;
    }

    /**
     * Linear scan comparing path strings exactly, so two spellings of the same file count as
     * different schedules. Returns null when absent or when the scan throws.
     */
    public static Schedule getScheduleObject( String schedulePath )
    {
        try
        {
            for ( int i = 0; i < SCHEDULE_OBJECTS.size(); i++ )
            {
                Schedule schedule = SCHEDULE_OBJECTS.get( i );
                String path = schedule.getSchdPath();
                if ( path.equals( schedulePath ) )
                {
                    return schedule;
                }
            }
        }
        catch ( Exception e )
        {
            Log.debug( e );
        }
        return null;
    }

    public String getSchdPath()
    {
        return schdPath;
    }

    /**
     * File name part of the path, the same name startTimer uses as the prefix of the
     * "::NextScheduledRun" variable.
     */
    public String getScheduleTitle()
    {
        return ( new File( getSchdPath() ) ).getName();
    }

    public Properties getProps()
    {
        return props;
    }

    /**
     * Null once suspended or while held as switched off.
     */
    public Date getScheduleTime()
    {
        return scheduleTime;
    }

    public void setScheduleTime( Date scheduleTime )
    {
        this.scheduleTime = scheduleTime;
    }

    /**
     * Returns the live registry itself, not a copy; ScheduleValidator iterates it directly.
     */
    public static synchronized Vector<Schedule> getActiveSchedules()
    {
        return SCHEDULE_OBJECTS;
    }

    /**
     * Live list of suspension records, each holding the title and then the time.
     */
    public static Vector<Vector<Comparable>> getRecentScheduleInformation()
    {
        return RECENT_SCHEDULES_INFORMATION;
    }

    /**
     * True only when RUN is absent or exactly "true".
     */
    public boolean isScheduleEnabled()
    {
        if ( props.getProperty( RUN, "true" ).equals( "true" ) )
        {
            return true;
        }
        return false;
    }

    /**
     * Builds a fresh snapshot of title and next-run pairs in registry order; a suspended schedule
     * contributes a null time.
     */
    public static Vector<Vector<Comparable>> getActiveScheduleInformation()
    {
        Vector<Vector<Comparable>> info = new Vector<Vector<Comparable>>();
        for ( int i = 0; i < SCHEDULE_OBJECTS.size(); i++ )
        {
            Vector<Comparable> CURRENT_SCHEDULE_INFORMATION = new Vector<Comparable>();
            CURRENT_SCHEDULE_INFORMATION.add( SCHEDULE_OBJECTS.get( i ).getScheduleTitle() );
            CURRENT_SCHEDULE_INFORMATION.add( SCHEDULE_OBJECTS.get( i ).getScheduleTime() );
            info.add( CURRENT_SCHEDULE_INFORMATION );
        }
        return info;
    }
}
