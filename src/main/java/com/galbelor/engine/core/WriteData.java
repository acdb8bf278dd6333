/*
 * Writes schedule and task definitions as properties files, stamping each one with a DATA_FORMAT
 * value that is also used as the file header. The write...Data methods save a whole property set.
 * The write...Parameter methods load an existing file, change one key and save it back with its
 * other keys kept.
 */
package com.galbelor.engine.core;

import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.util.Properties;

public class WriteData
{

  public static synchronized void writeScheduleData(String path, Properties props)
  {
    try
    {
      // An empty path means a file named after the Task.TASK_TITLE property in the schedules
      // folder. A null path throws, is logged, and nothing is written.
      if (path.equals(""))
        path = Paths.SCHEDULES_FOLDER + File.separator
            + props.getProperty("Task.TASK_TITLE");
      File f = new File(path);
      f.createNewFile();
      props.put("DATA_FORMAT", "SCHEDULE_DATA_FORMAT_7");
      UtilityMethods.saveProperties(props,path,"SCHEDULE_DATA_FORMAT_7");
    }
    catch (Exception e)
    {
      Log.debug(e);
    }
  }
  
  public static void writeScheduleParameter(String title, String par, String val)
  {
    try
    {
      String path = ReadData.getScheduleFilepath(title);
      File f = new File(path);
      // Makes sure the file exists before it is loaded; createNewFile leaves an existing file as
      // it is.
      f.createNewFile();
      Properties props = UtilityMethods.loadProperties(path);
      props.put(par, val);
      props.put("DATA_FORMAT", "SCHEDULE_DATA_FORMAT_7");
      UtilityMethods.saveProperties(props,path,"SCHEDULE_DATA_FORMAT_7");
    }
    catch (Exception e)
    {
      Log.debug(e);
    }
  }

  public static synchronized void writeTaskData(String path, Properties props)
  {
    try
    {
      // Uses the same naming rule as writeScheduleData, but in the tasks folder.
      if (path.equals(""))
        path = Paths.TASKS_FOLDER + File.separator
            + props.getProperty("Task.TASK_TITLE");
      File f = new File(path);
      f.createNewFile();
      props.put("DATA_FORMAT", "TASK_DATA_FORMAT_7");
      UtilityMethods.saveProperties(props,path,"TASK_DATA_FORMAT_7");
    }
    catch (Exception e)
    {
      Log.debug(e);
    }
  }
  
  public static void writeTaskParameter(String title, String par, String val)
  {
    try
    {
      String path = ReadData.getTaskFilepath(title);
      File f = new File(path);
      f.createNewFile();
      Properties props = UtilityMethods.loadProperties(path);
      props.put(par, val);
      props.put("DATA_FORMAT", "TASK_DATA_FORMAT_7");
      UtilityMethods.saveProperties(props,path,"TASK_DATA_FORMAT_7");
    }
    catch (Exception e)
    {
      Log.debug(e);
    }
  }
  
}
