/*
 * Periodically looks for schedules whose next run has already passed and rebuilds them. startTimer
 * creates a single-thread executor that runs ValidationTask every configured number of minutes,
 * the first time after one full period. Each pass reads Schedule's live registry, skips schedules
 * switched off in their properties, collects those with a missing or past next-run time, and only
 * after the scan calls Schedule.recreateSchedule for each. The period is kept in the shared
 * scheduler settings file and defaults to 60 minutes.
 */
package com.galbelor.engine.core;

import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.util.Date;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ScheduleValidator
{
    ScheduledExecutorService scheduler;


    /**
     * A non-numeric period setting throws NumberFormatException from here, and a zero or negative
     * one makes scheduleAtFixedRate throw IllegalArgumentException.
     */
    public void startTimer()
    {
        // The executor's thread is non-daemon by default, so an earlier one is shut down first.
        if ( scheduler != null )
        {
            scheduler.shutdown();
        }
        scheduler = Executors.newSingleThreadScheduledExecutor();

        long period = getScheduleValidatorPeriod();

        scheduler.scheduleAtFixedRate( new ValidationTask(), period, period, TimeUnit.MINUTES );
    }

    private class ValidationTask
            implements Runnable
    {
        /**
         * Exceptions are caught inside the task because the executor runs no further repeats of a
         * periodic task that throws.
         */
        @Override
        public void run()
        {
            Log.log( Log.debug, "Validating Schedules" );
            try
            {
                checkSchedules();
            }
            catch ( RuntimeException e )
            {
                Log.log( Log.debug, "ScheduleValidator: RuntimeException location 1" );
                Log.debug( e );
            }
        }
    }

    private void checkSchedules()
    {
        Vector<Schedule> activeSchedules = Schedule.getActiveSchedules();
        
        Vector<Schedule> schedulesToRecreate = new Vector<Schedule>();

        // The registry is only read in this loop; recreating here would remove and add entries
        // during iteration, which the Vector's iterator rejects with
        // ConcurrentModificationException.
        for ( Schedule schedule : activeSchedules )
        {
            try
            {
          
                System.out.println(schedule.getScheduleTitle()); 
                
                String title = schedule.getScheduleTitle();
                
                boolean scheduleEnabled = schedule.isScheduleEnabled();

                if ( !scheduleEnabled )
                {
                    //Schedule was suspended.  Cannot validate next run.
                    Log.log( Log.debug, "Schedule suspended: Skipping: " + title );
                    continue;
                }

                Date nextRun = schedule.getScheduleTime();
                
                // a missing next run time is treated as already due
                if(nextRun == null)nextRun = new Date();
                
                Date current = new Date();

                // Equal counts as past: a next run at 10:00 checked at 10:05 is rebuilt, while one
                // at 10:10 is left alone.
                if ( nextRun.getTime() <= current.getTime() )
                {
                    Log.log( Log.debug, "Schedule next run in past: Will reschedule: " + title );
                    schedulesToRecreate.add( schedule );
                }
                
            }
            catch ( RuntimeException e )
            {
                Log.log( Log.debug, "ScheduleValidator: RuntimeException location 2" );
                Log.debug( e );
            }
        }

        // Each rebuild cancels the old timer and registers a new instance for the same path; a
        // failure on one schedule is logged and the rest still run.
        for ( Schedule schedule : schedulesToRecreate )
        {
            try
            {
                String title = schedule.getScheduleTitle();
                Log.log( Log.debug, "Rescheduling : " + title );
                String schedulePath = schedule.getSchdPath();
                Schedule.recreateSchedule( schedulePath );
                
            }
            catch ( RuntimeException e )
            {
                Log.log( Log.debug, "ScheduleValidator: RuntimeException location 3" );
                Log.debug( e );
            }
        }
    }

    
    //*********************************************************************
    //                        Settings
    //*********************************************************************
    
    
    private static String propFileHeader = "SCHEDULER_SETTINGS";

    private static final String SCHEDULE_VALIDATOR_PERIOD_KEY = "SCHEDULE_VALIDATOR_PERIOD";

    /**
     * Read fresh on each call, so startTimer picks up a saved change the next time it runs; an
     * executor already running keeps its old period.
     */
    public static long getScheduleValidatorPeriod()
    {
        Properties props = UtilityMethods.loadProperties( Paths.SCHEDULER_SETTINGS_FILEPATH );
        String periodString = props.getProperty( SCHEDULE_VALIDATOR_PERIOD_KEY, "60" ); // default = 60 minutes
        return Long.parseLong( periodString );
    }

    /**
     * Writes into the same settings file as the schedule error action, re-saving the other loaded
     * keys with it.
     */
    public static void setScheduleValidatorPeriod( long period )
    {
        Properties props = UtilityMethods.loadProperties( Paths.SCHEDULER_SETTINGS_FILEPATH );
        props.put( SCHEDULE_VALIDATOR_PERIOD_KEY, Long.toString( period ) );
        UtilityMethods.saveProperties( props, Paths.SCHEDULER_SETTINGS_FILEPATH, propFileHeader );
    }
    
}
