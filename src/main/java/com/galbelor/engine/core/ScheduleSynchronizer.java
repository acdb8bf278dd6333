/*
 * Decides whether a new instance of a scheduled task may start while an earlier instance with the
 * same task title is still running, and counts instances as they end. startSynchronize finds the
 * synchronize profile whose task list matches the title. It then reads and updates two counters
 * for that title, running and waiting, kept in the in-memory syncData table. endSynchronize lowers
 * the running count again. Every read and write of the table goes through getPropVal and
 * putPropVal, which share the class lock with endSynchronize and with the counter block in
 * startSynchronize.
 */
package com.galbelor.engine.core;

import com.galbelor.engine.Messages;
import com.galbelor.engine.mods.email.EmailNotifyCode;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;

public class ScheduleSynchronizer
{

  /**
   * Suffix added to the task title to form the key of its running count, e.g. title Backup gives
   * Backup_instancesRunning.
   */
  static final String instancesRunningKey = "_instancesRunning";

  /**
   * Suffix for the key of the waiting count, which this class only ever sets to 0 or 1.
   */
  static final String instancesWaitingKey = "_instancesWaiting";

  /**
   * Holds the counts for each task title as strings; nothing here loads or saves it, so the counts
   * start empty in each JVM.
   */
  static Properties syncData = new Properties();

  public ScheduleSynchronizer()
  {
  }
  
  /**
   * Returns false only when the matching profile refuses the instance. It returns true when the
   * instance took the free slot, has no matching profile, is allowed to overlap, or got through
   * the wait under the run option. It also returns true when the option text is not recognised or
   * an exception is thrown.
   */
  public static boolean startSynchronize(String taskTitle, String taskType, String instance, File taskLogFile)
  {
    try
    {
      if (Log.isSyncDebug())
      {     
        Log.log(Log.debug,"startSynchronize: taskTitle="+taskTitle+", INSTANCE="+instance);
      }
      String header = Messages.getString(taskType)+" - "+taskTitle+Messages.getString("Task.staIns")+" = "+instance+" - ";
          
      boolean found = false;
      String option = Messages.getString("ScheduleSynchronizer.allOveTasInsOpt");
      // waitTime counts 5-second polls, not seconds: 60 means up to 300 seconds of waiting.
      int waitTime = 60;
      String afterWaitOption = Messages.getString("ScheduleSynchronizer.runTasOpt");
      Properties profileProps = UtilityMethods.loadProperties(Paths.SYNCHRONIZE_PROFILES_FILEPATH);
      String key;
      String profile;
      String taskList;
      // Each key starting with profile_ names a profile whose settings sit under
      // <profile>_taskList, _option, _waitTime and _afterWait. When several profiles match, the
      // one enumerated last wins, and Properties gives no defined order.
      Enumeration enumer = profileProps.propertyNames();
      while (enumer.hasMoreElements())
      {
        key = (String)enumer.nextElement();
        if (key.startsWith("profile_"))
        {
          profile= profileProps.getProperty(key);
          taskList = profileProps.getProperty(profile+"_taskList");
          if (EmailNotifyCode.satisfyTaskCrit(taskTitle, taskList))
          {
            option = profileProps.getProperty(profile+"_option");
            // A missing or non-numeric _waitTime throws here, and the catch at the end then
            // returns true, so the task runs without any counting.
            waitTime = Integer.parseInt(profileProps.getProperty(profile+"_waitTime"));
            afterWaitOption = profileProps.getProperty(profile+"_afterWait");
            found = true;
          }
        }
      }
      if (Log.isSyncDebug())
      {     
        Log.log(Log.debug,"startSynchronize: Option ="+option+", After Wait Time Option ="+afterWaitOption);
      }
      
      // A title with no matching profile runs without touching the counters.
      if (!found)
      {
        return true;
      }

      key = taskTitle+instancesRunningKey;
      String key2 = taskTitle+instancesWaitingKey;
      String val1;
      int running;
      int waiting;
      // The counts are read and the free slot taken under the lock of getPropVal and putPropVal,
      // so two instances starting together cannot both find the slot free.
      synchronized (ScheduleSynchronizer.class)
      {
        val1 = getPropVal(key);
        String val2 = getPropVal(key2);
        // This is the first instance of the title in this JVM, so it takes the slot and starts the
        // waiting count at 0.
        if (val1 == null)
        {
          putPropVal(key,"1");
          putPropVal(key2,"0");
          return true;
        }
        else
          if (val2 == null)
            {
              val2 = "0";
              putPropVal(key2,val2);
            }
        running = Integer.parseInt(val1);
        waiting = Integer.parseInt(val2);
        // endSynchronize has brought the count to 0 for the earlier instance, so this one takes
        // the slot.
        if (running == 0)
        {
          putPropVal(key,"1");
          putPropVal(key2,"0");
          return true;
        }
      }
      // Options are matched against the localized Messages text, so a profile must store exactly
      // the strings Messages returns for these keys.
      if (running > 0)
      {
        // Overlap allowed: the instance runs beside the earlier one and the running count is not
        // raised.
        if (option.equals(Messages.getString("ScheduleSynchronizer.allOveTasInsOpt")))
        {
          String msg = header+Messages.getString("ScheduleSynchronizer.preInsRunMsg")+" = "+Messages.getString("ScheduleSynchronizer.allOveTasInsOpt");
          logResponseData(msg,taskLogFile);
          return true;
        }
        else
          if (option.equals(Messages.getString("ScheduleSynchronizer.noOveTasInsNoInsWaiOpt")))
          {
            // reset waiting
            putPropVal(key2,"0");
            // With this option the instance is refused at once, with no waiting.
            String msg = header+Messages.getString("ScheduleSynchronizer.preInsRunInsStoMsg")+" = "+Messages.getString("ScheduleSynchronizer.noOveTasInsNoInsWaiOpt");
            logResponseData(msg,taskLogFile);
            return false;
          }
          else
            if (option.equals(Messages.getString("ScheduleSynchronizer.noOveTasInsSinInsWaiOpt")))
            {
              // Only one instance may wait per title, so a second arrival while one is waiting is
              // refused.
              if (waiting > 0)
              {
                String msg = header+Messages.getString("ScheduleSynchronizer.preInsTasRunPreInsWaiMsg")+" = "+Messages.getString("ScheduleSynchronizer.noOveTasInsSinInsWaiOpt");
                logResponseData(msg,taskLogFile);
                return false;
              }
              // Marks this instance as the waiter before polling, so later arrivals see waiting =
              // 1.
              putPropVal(key2,"1");
              String msg = header+Messages.getString("ScheduleSynchronizer.preInsRunTasWaiMsg")+" = "+Messages.getString("ScheduleSynchronizer.noOveTasInsSinInsWaiOpt");
              logResponseData(msg,taskLogFile);

              // Polls every 5 seconds; with waitTime 12 this waits at most 60 seconds.
              for (int i = 0; i < waitTime; i++)
              {
                Thread.sleep(5000);
                val1 = getPropVal(key);
                // A running count of 0 means endSynchronize ran for the earlier instance, so this
                // waiter takes the slot.
                if (val1.equals("0"))
                {
                  putPropVal(key2,"0"); // reset waiting
                  putPropVal(key,"1");
                  msg = header+Messages.getString("ScheduleSynchronizer.preInsFinTasRunMsg")+" = "+Messages.getString("ScheduleSynchronizer.noOveTasInsSinInsWaiOpt");
                  logResponseData(msg,taskLogFile);
                  return true;
                }
              }         
              // previous instance not finished after wait time
              if (afterWaitOption.equals(Messages.getString("ScheduleSynchronizer.runTasOpt")))
              {
                // running still holds the count read before the wait, so 1 becomes 2.
                // endSynchronize later brings it down to 1 and then to 0.
                running++;
                putPropVal(key,Integer.toString(running));
                putPropVal(key2,"0"); // reset waiting
                msg = header+Messages.getString("ScheduleSynchronizer.preNoFinTasRunMsg")+" = "+Messages.getString("ScheduleSynchronizer.noOveTasInsSinInsWaiOpt")+Messages.getString("ScheduleSynchronizer.waiOptMsg")+Messages.getString("ScheduleSynchronizer.runTasOpt");
                logResponseData(msg,taskLogFile);
                return true;
              }
              // do not run task after wait time
              putPropVal(key2,"0"); // reset waiting
              msg = header+Messages.getString("ScheduleSynchronizer.preInsNotFinMsg")+" = "+Messages.getString("ScheduleSynchronizer.noOveTasInsSinInsWaiOpt")+Messages.getString("ScheduleSynchronizer.waiOptMsg")+Messages.getString("ScheduleSynchronizer.notRunTasOpt");
              logResponseData(msg,taskLogFile);
              return false;
            }
      }
     // An option text that matches none of the three choices lets the instance run.
     return true;
    }
    catch (Exception e)
    {
      Log.debug(e);
    }
    // Reached only after an exception, which is logged and lets the instance run.
    return true;
  }
  
  /**
   * Lowers the running count for the title and clamps the result to 0 or 1: 2 becomes 1, 1 becomes
   * 0, and 0 stays 0. A title with no count gets 0, and a non-numeric count throws, is logged and
   * stays unchanged.
   */
  public static synchronized void endSynchronize (String taskTitle,String instance)
  {
    try
    {
      if (Log.isSyncDebug())
      {     
        Log.log(Log.debug,"endSynchronize: taskTitle="+taskTitle+", INSTANCE="+instance);
      }
      String key = taskTitle+instancesRunningKey;
      String val = getPropVal(key);
      if (val == null)
      {
        putPropVal(key,"0");
      }
      else
      {
        int instances = Integer.parseInt(val);
        instances--;
        if (instances < 0)
          instances = 0;
        if (instances > 1)
          instances = 1;
        putPropVal(key,Integer.toString(instances));
      }
    } 
    catch (Exception e)
    {
      Log.debug(e);
    }
  }
  
  /**
   * Sends one message to the act and out logs and to the task's own log file.
   */
  static void logResponseData(String message, File taskLogFile)
  {
    Log.log(Log.act,message);
    Log.log(Log.out,message);
    Log.log(taskLogFile,message);
  }
  
  /**
   * Returns the running count, or 0 when the title has none yet, because parseInt of null throws
   * and is caught.
   */
  static synchronized int getRunning(String taskTitle)
  {
    try
    {
      String key = taskTitle+instancesRunningKey;
      String val = getPropVal(key);
      if (Log.isSyncDebug())
      {     
        Log.log(Log.debug,key+"="+val);
      }
      return Integer.parseInt(val);
    } 
    catch (Exception e)
    {
      Log.debug(e);
    }
    return 0;
  }
  
  /**
   * Returns the waiting count, with the same fallback to 0 as getRunning.
   */
  static synchronized int getWaiting(String taskTitle)
  {
    try
    {
      String key = taskTitle+instancesWaitingKey;
      String val = getPropVal(key);
      if (Log.isSyncDebug())
      {     
        Log.log(Log.debug,key+"="+val);
      }
      return Integer.parseInt(val);
    } 
    catch (Exception e)
    {
      Log.debug(e);
    }
    return 0;
  }  

  /**
   * Returns one counter string, or null when it is absent; each read is logged when sync debugging
   * is on.
   */
  static synchronized String getPropVal(String key)
  {
    try
    {
      String val = syncData.getProperty(key);
      if (Log.isSyncDebug())
      {     
        Log.log(Log.debug,key+"="+val);
      }
      return val;
    }
    catch (Exception e)
    {
      Log.debug(e);
    }
    return null;
  }
  
  /**
   * Every counter write goes through here, under the class lock.
   */
  static synchronized void putPropVal(String key,String val)
  {
    try
    {
      if (Log.isSyncDebug())
      {     
        Log.log(Log.debug,"Setting: "+key+"="+val);
      }
      syncData.setProperty(key,val);
    }
    catch (Exception e)
    {
      Log.debug(e);
    }
  }
}
