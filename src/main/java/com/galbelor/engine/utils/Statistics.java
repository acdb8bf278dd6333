/*
 * Collects usage counts for reporting. Per-task instance counts are summed from every properties
 * file in the variables folder, while file-operation totals and per-task-title run counts live in
 * one statistics file. addValue updates that file by loading it, adding to a counter and saving
 * it. addValue and getTaskTitleRuns are synchronized on the class, so two threads calling addValue
 * cannot lose an increment to each other.
 */
package com.galbelor.engine.utils;

import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.ReadData;

import java.io.File;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class Statistics
{

    /**
     * This file sits inside the variables folder, so getTotalTaskInstancesRun scans it as well;
     * only keys containing the instance marker count there.
     */
    private static final String statisticsFile = Paths.VARIABLES_FOLDER + File.separator + "engine_statistics";
    /**
     * Counter names that callers pass to addValue; getTotalFilesProcessed adds up exactly these
     * seven.
     */
    public static final String totalFilesCopied = "TOTAL_FILES_COPIED";
    public static final String totalFilesDeleted = "TOTAL_FILES_DELETED";
    public static final String totalFilesTransferred = "TOTAL_FILES_TRANSFERRED";
    public static final String totalFilesZipped = "TOTAL_FILES_ZIPPED";
    public static final String totalFilesExtracted = "TOTAL_FILES_EXTRACTED";
    public static final String totalFilesEncrypted = "TOTAL_FILES_ENCRYPTED";
    public static final String totalFilesDecrypted = "TOTAL_FILES_DECRYPTED";

    /**
     * Sums every value whose key contains the instance marker across all files in the variables
     * folder, skipping values that are not numbers. If the folder is missing, list returns null,
     * the loop throws, and the outer catch returns 0.
     */
    public static int getTotalTaskInstancesRun()
    {
        try
        {
            int totalTasksRun = 0;

            File dir = new File(Paths.VARIABLES_FOLDER);
            String[] names = dir.list();

            for (int i = 0; i < names.length; i++)
            {
                Properties taskProps = UtilityMethods.loadProperties(Paths.VARIABLES_FOLDER + File.separator + names[i]);

                Enumeration enumer = taskProps.propertyNames();
                while (enumer.hasMoreElements())
                {
                    String key = (String) enumer.nextElement();
                    if (key.indexOf("::Instance") > -1)
                    {
                        String val = taskProps.getProperty(key, "0");
                        try
                        {
                            int ival = Integer.parseInt(val);
                            totalTasksRun = totalTasksRun + ival;
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
            }
            return totalTasksRun;
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * Other keys in the file, such as per-title run counts, are ignored; non-numeric values are
     * skipped, and on any other failure the sum so far is returned.
     */
    public static int getTotalFilesProcessed()
    {
        int totalFilesProcessed = 0;
        try
        {
            Properties props = UtilityMethods.loadProperties(statisticsFile);

            Enumeration enumer = props.propertyNames();
            while (enumer.hasMoreElements())
            {
                String key = (String) enumer.nextElement();
                if(key.equals(totalFilesCopied)
                ||key.equals(totalFilesDeleted)
                ||key.equals(totalFilesZipped)
                ||key.equals(totalFilesExtracted)
                ||key.equals(totalFilesEncrypted)
                ||key.equals(totalFilesDecrypted)
                ||key.equals(totalFilesTransferred)
                )
                {
                    String value = props.getProperty(key, "0");
                    try
                    {
                        int ival = Integer.parseInt(value);
                        totalFilesProcessed = totalFilesProcessed + ival;
                    }
                    catch (Exception nfe)
                    {}
                }
            }
            return totalFilesProcessed;
        }
        catch (Exception e)
        {
            return totalFilesProcessed;
        }
    }

    /**
     * Adds val to the named counter, or creates it with val when it is absent. Example: a stored
     * "5" plus addValue(name, 3) saves "8". A stored value that is not a number is left unchanged,
     * because it still counts as existing.
     */
    public static synchronized void addValue(String variable, int val)
    {
        try
        {
            boolean exists = false;

            Properties props = UtilityMethods.loadProperties(statisticsFile);

            Enumeration enumer = props.propertyNames();
            while (enumer.hasMoreElements())
            {
                String key = (String) enumer.nextElement();

                if (key.equals(variable))
                {
                    exists = true;
                    String value = props.getProperty(key, "0");
                    try
                    {
                        int ival = Integer.parseInt(value);
                        val = val + ival;
                        props.put(key, Integer.toString(val));
                    }
                    catch (Exception nfe)
                    {}
                }
            }

            if (!exists)
            {
                props.put(variable, Integer.toString(val));
            }

            UtilityMethods.saveProperties(props, statisticsFile, "engine_stats");
        }
        catch (Exception e)
        {
            Log.debug(e);
        }
    }

    /**
     * Builds a comma-separated list of type=title=count entries for up to 25 task titles with the
     * most runs, highest count first.
     */
    public static synchronized String getTaskTitleRuns()
    {
        String output = "";
        try
        {
            Properties props = UtilityMethods.loadProperties(statisticsFile);

            Enumeration enumer = props.propertyNames();
            String token = "TaskTitleRuns_";
            Vector runsTaskTitlesTaskTypes = new Vector();
            Vector runs = new Vector();
            while (enumer.hasMoreElements())
            {
                //get the Task Title
                String key = (String) enumer.nextElement();
                if (key.indexOf(token) > -1)
                {
                    // The title is the text after the prefix length.
                    String taskTitle = key.substring(token.length());
                    //get the tasktype
                    String filepath = ReadData.getTaskFilepath(taskTitle);
                    String taskType = ReadData.getPar(filepath, "Task.TASK_TYPE");
                    // Strips the type prefix, which assumes the stored task type starts with it.
                    taskType = taskType.substring("TaskTypes.".length());

                    String value = props.getProperty(key, "0");
                    Vector d1 = new Vector();
                    try
                    {
                        // Each label pair and its count are kept in separate vectors so the sorted
                        // counts can be matched back to their labels.
                        d1.add(value);
                        d1.add(taskType + "=" + taskTitle);
                        runsTaskTitlesTaskTypes.add(d1);
                        runs.add(Integer.valueOf(value));
                    }
                    catch (Exception nfe)
                    {
                    }
                }
            }
            // Sorts the counts in descending order, so the first 25 are the largest.
            Collections.sort(runs, Collections.reverseOrder());

            //output top 25
            int max = runs.size();
            if (runs.size() > 25)
            {
                max = 25;
            }
            for (int i = 0; i < max; i++)
            {
                String taskruns = runs.get(i).toString();
                // Each count is matched to the first remaining pair with the same count text, and
                // that pair is removed, so titles tied on a count each appear once. Example:
                // counts 7, 7, 3 list both titles with 7, then the one with 3.
                for (int j = 0; j < runsTaskTitlesTaskTypes.size(); j++)
                {
                    Vector d1 = (Vector) runsTaskTitlesTaskTypes.get(j);
                    if (taskruns.equals(d1.get(0).toString()))
                    {
                        output = output + d1.get(1).toString() + "=" + d1.get(0).toString() + ",";
                        runsTaskTitlesTaskTypes.remove(j);
                        break;
                    }
                }
            }

        }
        catch (Exception e)
        {
            Log.debug(e);
        }
        // A non-empty list ends with a trailing comma; on failure, whatever entries were built
        // before the exception are returned.
        return "Top 25 Runs since v8.36: " + output;
    }

}
