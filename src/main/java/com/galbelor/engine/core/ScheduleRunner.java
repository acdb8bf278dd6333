package com.galbelor.engine.core;

import com.galbelor.engine.Messages;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimerTask;

/**
 * Fires once when a schedule's time comes: re-arms the schedule for its next run, then runs the
 * schedule's task and records <schedule file name>::LastScheduledRun and
 * ::LastScheduledRunExitCode. Its settings live in the scheduler settings file.
 */
public class ScheduleRunner extends TimerTask
{
    private static final String SCHEDULER_SLEEP_TIME_KEY = "SCHEDULER_SLEEP_TIME";
    private static final String MULTI_TRIGGER_CHECK_KEY = "MULTI_TRIGGER_CHECK";
    private static final String MULTI_TRIGGER_EXTERNAL_PROCESSES_CHECK_KEY = "MULTI_TRIGGER_EXTERNAL_PROCESSES_CHECK";
    private static String propFileHeader = "SCHEDULER_SETTINGS";

    private Schedule schedule;

    public ScheduleRunner( Schedule schedule )
    {
        this.schedule = schedule;
    }

    /**
     * The schedule is re-armed before the task runs, so a long task does not delay the next run
     * and the validator sees the new next run at once. Cancelling this timer from inside its own
     * task lets this run finish.
     */
    @Override
    public void run()
    {
        try
        {
            String schdPath = schedule.getSchdPath();
            String scheduleTitle = schedule.getScheduleTitle();
            String taskTitle = schedule.getProps().getProperty( Task.TASK_TITLE );

            int sleepTime = getSchedulerSleepTime();
            if ( sleepTime > 0 )
            {
                Thread.sleep( sleepTime );
            }

            Schedule.recreateSchedule( schdPath );

            if ( ( isMultiTriggerCheck() && Task.isTaskRunning( taskTitle ) )
                    || ( isMultiTriggerExternalProcessesCheck() && isTaskRunningElsewhere( taskTitle ) ) )
            {
                String msg = Messages.getString( "ScheduleRunner.notRunMsg" ) + " " + taskTitle + ", "
                        + Messages.getString( "Schedule.SCHEDULE_TITLE" ) + "=" + scheduleTitle;
                Log.log( Log.act, msg );
                return;
            }

            VariableUtilities.setDynamicVariable( scheduleTitle + "::LastScheduledRun", format( new Date() ) );
            int exitCode = Task.launchTask( taskTitle );
            VariableUtilities.setDynamicVariable( scheduleTitle + "::LastScheduledRunExitCode", Integer.toString( exitCode ) );
        }
        catch ( Exception e )
        {
            Log.debug( e );
        }
    }

    private static String format( Date date )
    {
        synchronized ( Schedule.GUI_DISPLAY_DATE_FORMAT )
        {
            return Schedule.GUI_DISPLAY_DATE_FORMAT.format( date );
        }
    }

    /**
     * Task.launchTask records <title>::LastRunStartTime before a run and ::LastRunEndTime after
     * it in the variables folder, which every process using this data folder shares. A start later
     * than the end means a run has not ended yet.
     */
    private static boolean isTaskRunningElsewhere( String taskTitle )
    {
        Properties props = UtilityMethods.loadProperties( Paths.VARIABLES_FOLDER + File.separator + taskTitle );
        if ( props == null )
        {
            return false;
        }
        String start = props.getProperty( taskTitle + "::LastRunStartTime", "" );
        String end = props.getProperty( taskTitle + "::LastRunEndTime", "" );
        if ( start.length() == 0 )
        {
            return false;
        }
        if ( end.length() == 0 )
        {
            return true;
        }
        try
        {
            DateFormat df = DateFormat.getDateTimeInstance();
            return df.parse( start ).after( df.parse( end ) );
        }
        catch ( Exception e )
        {
            return false;
        }
    }

    /**
     * @return milliseconds a fired schedule waits before it re-arms and runs its task (default 0)
     */
    public static int getSchedulerSleepTime()
    {
        Properties props = UtilityMethods.loadProperties( Paths.SCHEDULER_SETTINGS_FILEPATH );
        return Integer.parseInt( props.getProperty( SCHEDULER_SLEEP_TIME_KEY, "0" ) );
    }

    public static void setSchedulerSleepTime( int sleepTime )
    {
        save( SCHEDULER_SLEEP_TIME_KEY, Integer.toString( sleepTime ) );
    }

    /**
     * @return true when a schedule does not start its task while that task is still running in
     *         this engine (default false)
     */
    public static boolean isMultiTriggerCheck()
    {
        Properties props = UtilityMethods.loadProperties( Paths.SCHEDULER_SETTINGS_FILEPATH );
        return Boolean.parseBoolean( props.getProperty( MULTI_TRIGGER_CHECK_KEY, "false" ) );
    }

    public static void setMultiTriggerCheck( boolean check )
    {
        save( MULTI_TRIGGER_CHECK_KEY, Boolean.toString( check ) );
    }

    /**
     * @return true when a schedule does not start its task while the task's run variables show a
     *         run that has not ended, in any process using this data folder (default false)
     */
    public static boolean isMultiTriggerExternalProcessesCheck()
    {
        Properties props = UtilityMethods.loadProperties( Paths.SCHEDULER_SETTINGS_FILEPATH );
        return Boolean.parseBoolean( props.getProperty( MULTI_TRIGGER_EXTERNAL_PROCESSES_CHECK_KEY, "false" ) );
    }

    public static void setMultiTriggerExternalProcessesCheck( boolean check )
    {
        save( MULTI_TRIGGER_EXTERNAL_PROCESSES_CHECK_KEY, Boolean.toString( check ) );
    }

    private static void save( String key, String value )
    {
        Properties props = UtilityMethods.loadProperties( Paths.SCHEDULER_SETTINGS_FILEPATH );
        props.put( key, value );
        UtilityMethods.saveProperties( props, Paths.SCHEDULER_SETTINGS_FILEPATH, propFileHeader );
    }
}
