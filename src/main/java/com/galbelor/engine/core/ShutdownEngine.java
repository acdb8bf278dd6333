/*
 * Stops the engine. shutdownEngine closes the engine server and cancels active schedules, then
 * either exits at once or waits for running tasks, depending on the WAIT_SHUTDOWN setting.
 * restartEngine reuses it together with a shutdown hook that launches a new engine. Both settings
 * are read from the scheduler settings file on every call and written back by the setters; the
 * static fields only hold the last value read or set.
 */
package com.galbelor.engine.core;

import com.galbelor.engine.Engine;
import com.galbelor.engine.Messages;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.util.Properties;
import java.util.Vector;

public class ShutdownEngine
{

  private static int maxWaitShutdownTime;

  private static String MAX_WAIT_SHUTDOWN_TIME_KEY = "MAX_WAIT_SHUTDOWN_TIME";

  private static boolean waitShutdown = false;

  private static String WAIT_SHUTDOWN_KEY = "WAIT_SHUTDOWN";

  private static String propFileHeader = "SCHEDULER_SETTINGS";

  public ShutdownEngine()
  {
  }

  public static void shutdownEngine()
  {
    try
    {
      EngineServer.getServer().close();
      
      String info;
      info = Messages.getString("EngineServer.engShuReqMsg") + " = "+ Integer.toString(Engine.getInstance());
      Log.log(Log.act,info);
      if (Schedule.getActiveSchedules().size() > 0)
      {
        Vector schdTitles = new Vector();
        for (int i = 0; i < Schedule.getActiveSchedules().size(); i++)
          schdTitles.add(Schedule.getActiveSchedules().get(i)
              .getScheduleTitle());
        Log.log(Log.act, "Cancelling schedules: "+schdTitles.toString());
        Schedule.cancelAll();           
      }
      // Without WAIT_SHUTDOWN the JVM exits here even while tasks are still in TASKS_RUNNING.
      if (!isWaitShutdown())
      {      
        info = Messages.getString("EngineServer.noWaiOptMsg") + " = " + Integer.toString(Engine.getInstance());
        Log.log(Log.act, info);
        System.exit(0);
      }

      if (Task.TASKS_RUNNING.size() > 0)
      {
        Log.log(Log.act, "Tasks running = "+Task.TASKS_RUNNING.toString());
      }
      int loops = 0;
      // Each loop sleeps 15 seconds, so 4 loops make a minute and the setting is in minutes. The
      // default of 60 gives 240 loops, at most one hour.
      int maxLoops = 4*getMaxWaitShutdownTime();
      while ((Task.TASKS_RUNNING.size() > 0)&&(loops < maxLoops))
      {
        Thread.sleep(15000);
        loops++;
        // Schedules that became active during the wait are cancelled again on each pass.
        if (Schedule.getActiveSchedules().size() > 0)
        {
          Vector schdTitles = new Vector();
          for (int i = 0; i < Schedule.getActiveSchedules().size(); i++)
            schdTitles.add(Schedule.getActiveSchedules().get(i)
                .getScheduleTitle());
          Log.log(Log.act, "Cancelling schedules: "+schdTitles.toString());
          Schedule.cancelAll();           
        }

      }
      // Logs whether every task finished or the wait ran out; the exit code is 0 either way.
      if (Task.TASKS_RUNNING.size() <= 0)
      {
        info = Messages.getString("EngineServer.engShuMsg") + " = " + Integer.toString(Engine.getInstance());
      }
      else
        info = Messages.getString("EngineServer.engWaiExcMsg") + " = " + Integer.toString(Engine.getInstance());
      Log.log(Log.act, info);
      System.exit(0);
    }
    catch (Exception e)
    {
      Log.debug(e);
      // The engine was asked to stop, so it exits even when a step above failed.
      System.exit(1);
    }
  }
  
  /**
   * Shuts the engine down as shutdownEngine does and starts a new engine as the JVM exits, when
   * the server port is already closed. Returns at once: the shutdown starts two seconds later, so
   * the caller can finish (a web reply, a task's exit code).
   */
  public static void restartEngine()
  {
    Thread restart = new Thread()
    {
      public void run()
      {
        try
        {
          Thread.sleep(2000);
          Log.log(Log.act, Messages.getString("ShutdownEngine.restartMsg"));
          // Registered before shutdownEngine because System.exit runs shutdown hooks, so the new
          // engine is launched as this JVM exits.
          Runtime.getRuntime().addShutdownHook(new Thread()
          {
            public void run()
            {
              EngineLauncher.launchEngine();
            }
          });
          shutdownEngine();
        }
        catch (Exception e)
        {
          // An exception thrown before shutdownEngine is reached is only logged, and the engine
          // keeps running.
          Log.debug(e);
        }
      }
    };
    restart.start();
  }

  /**
   * Re-reads the settings file on each call, with a default of 60. A non-numeric value throws
   * NumberFormatException to the caller, which inside shutdownEngine ends in exit code 1.
   */
  public static int getMaxWaitShutdownTime()
  {
    Properties props = UtilityMethods
        .loadProperties(Paths.SCHEDULER_SETTINGS_FILEPATH);
    String temp = props.getProperty(MAX_WAIT_SHUTDOWN_TIME_KEY, "60");
    maxWaitShutdownTime = Integer.parseInt(temp);
    return maxWaitShutdownTime;
  }

  /**
   * Loads, updates and saves the whole settings file, so the other settings in it are kept.
   */
  public static void setMaxWaitShutdownTime(int maxWaitShutdownTime)
  {
    ShutdownEngine.maxWaitShutdownTime = maxWaitShutdownTime;
    Properties props = UtilityMethods
        .loadProperties(Paths.SCHEDULER_SETTINGS_FILEPATH);
    props.put(MAX_WAIT_SHUTDOWN_TIME_KEY,
        Integer.toString(ShutdownEngine.maxWaitShutdownTime));
    UtilityMethods.saveProperties(props, Paths.SCHEDULER_SETTINGS_FILEPATH,propFileHeader);
  }
  
  /**
   * Any value other than true, in any letter case, reads as false.
   */
  public static boolean isWaitShutdown()
  {
    Properties props = UtilityMethods
        .loadProperties(Paths.SCHEDULER_SETTINGS_FILEPATH);
    String temp = props.getProperty(WAIT_SHUTDOWN_KEY, "false");
    waitShutdown = Boolean.parseBoolean(temp);
    return waitShutdown;
  }
  
  /**
   * Writes the flag the same way setMaxWaitShutdownTime writes its value, keeping the file's other
   * keys.
   */
  public static void setWaitShutdown(boolean waitShutdown)
  {
    ShutdownEngine.waitShutdown = waitShutdown;
    Properties props = UtilityMethods
        .loadProperties(Paths.SCHEDULER_SETTINGS_FILEPATH);
    props.put(WAIT_SHUTDOWN_KEY,
        Boolean.toString(ShutdownEngine.waitShutdown));
    UtilityMethods.saveProperties(props, Paths.SCHEDULER_SETTINGS_FILEPATH,propFileHeader);
  }
  
}
