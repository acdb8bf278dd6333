/*
 * Keeps cumulative counters in the engine_statistics properties file under VARIABLES_FOLDER and
 * reports totals from them. addValue merges increments into that file. getTotalFilesProcessed sums
 * its seven file counters, and getTaskTitleRuns ranks tasks by their TaskTitleRuns_ counts.
 * getTotalTaskInstancesRun instead scans every file in the folder. addValue and getTaskTitleRuns
 * are synchronized on the class.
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
    private static final String statisticsFile = Paths.VARIABLES_FOLDER + File.separator + "engine_statistics";
    
    public static final String totalFilesCopied = "TOTAL_FILES_COPIED";
    public static final String totalFilesDeleted = "TOTAL_FILES_DELETED";
    public static final String totalFilesTransferred = "TOTAL_FILES_TRANSFERRED";
    public static final String totalFilesZipped = "TOTAL_FILES_ZIPPED";
    public static final String totalFilesExtracted = "TOTAL_FILES_EXTRACTED";
    public static final String totalFilesEncrypted = "TOTAL_FILES_ENCRYPTED";
    public static final String totalFilesDecrypted = "TOTAL_FILES_DECRYPTED";

    
    public Statistics()
    {
    }
    
    /**
     * Sums every property whose key contains "::Instance" across all files in the folder, the
     * statistics file included. Non-numeric values are skipped, and a missing folder makes list()
     * return null, which the outer catch turns into 0.
     */
    public static int getTotalTaskInstancesRun()
    {
	try
	{
	    int totalTasksRun=0;
	    File dir = new File (Paths.VARIABLES_FOLDER);
	    String[] names = dir.list();
	    for(int i=0;i<names.length;i++) 
	    {
		Properties taskProps = UtilityMethods.loadProperties(Paths.VARIABLES_FOLDER + File.separator + names[i]);
		Enumeration<?> enumer = taskProps.propertyNames();
		while(enumer.hasMoreElements())
		{
		    String key = (String)enumer.nextElement();
		    if(key.indexOf("::Instance")>-1) 
		    {
			String val = taskProps.getProperty(key, "0");
			try
			{
			    int ival = Integer.parseInt(val);
			    totalTasksRun+=ival;
			} catch(Exception e) {}
		    }
		}
	    }
	    return totalTasksRun;
	} catch(Exception e) {}
	return 0;
    }
    
    /**
     * Only the seven named counters count; other keys in the file are ignored, and unparsable
     * values add nothing.
     */
    public static int getTotalFilesProcessed()
    {
	int totalFilesProcessed=0;
	try
	{
	    Properties props = UtilityMethods.loadProperties(statisticsFile);
            Enumeration<?> enumer = props.propertyNames();
            while(enumer.hasMoreElements())
            {
        	String key = (String)enumer.nextElement();
        	if(key.equals(totalFilesCopied) || key.equals(totalFilesDeleted) || key.equals(totalFilesZipped) || key.equals(totalFilesExtracted) || key.equals(totalFilesEncrypted) || key.equals(totalFilesDecrypted) || key.equals(totalFilesTransferred))
        	{
        	    String value = props.getProperty(key, "0");
		    try
		    {
			int ival = Integer.parseInt(value);
			totalFilesProcessed+=ival;
		    } catch(Exception e) {}	        	
        	}
             }
	}catch(Exception e) {return totalFilesProcessed;}
	
	return totalFilesProcessed;
    }
    
    
    /**
     * Load, add and save run under the class lock so concurrent calls in this JVM don't lose
     * increments: a stored 5 plus val 3 saves 8. A non-numeric stored value is left unchanged, and
     * a new variable starts at val.
     */
    public synchronized static void addValue(String variable, int val)
    {
	try
	{
		boolean exists = false;
		Properties props = UtilityMethods.loadProperties(statisticsFile);
        
            	Enumeration<?> enumer = props.propertyNames();
            	while(enumer.hasMoreElements())
            	{
        	    String key = (String)enumer.nextElement();
        	    if(key.equals(variable)) 
        	    {
        		exists = true;
			String value = props.getProperty(key, "0");
			try
			{
			    int ival = Integer.parseInt(value);
			    val += ival;
			    props.put(key, Integer.toString(val));			    
			} catch(Exception e) {}
        	    }
            	}
		
		if(!exists)
		{
		    props.put(variable, Integer.toString(val));
		}
		    
		UtilityMethods.saveProperties(props, statisticsFile, "engine_stats");
	} catch(Exception e) 
	{
	    Log.debug(e);
	}
    }
    
    /**
     * Each entry pairs the run count text with "type=title", where the type is read from the task
     * file with its "TaskTypes." prefix removed.
     */
    public synchronized static String getTaskTitleRuns()
    {
	String output="";
	try
	{    	
    	    String statisticsFile = Paths.VARIABLES_FOLDER + File.separator + "engine_statistics";
    	    Properties props = UtilityMethods.loadProperties(statisticsFile);
    	    Enumeration<?> enumer = props.propertyNames();
    	    String token = "TaskTitleRuns_";
    	    Vector<Vector<String>> runsTaskTitlesTaskTypes = new Vector<Vector<String>>();
    	    Vector<Integer> runs = new Vector<Integer>();
    	    
    	    while(enumer.hasMoreElements())
    	    {
    		String key = (String)enumer.nextElement();
    		if(key.indexOf(token)>-1)
    		{
    		    String taskTitle = key.substring(token.length());
    		    String filepath = ReadData.getTaskFilepath(taskTitle);
    		    String taskType = ReadData.getPar(filepath, "Task.TASK_TYPE");
    		    taskType = taskType.substring("TaskTypes.".length());
    		    String value = props.getProperty(key, "0");
    		    Vector<String> entry = new Vector<String>();
	    		try
	    		{
	    		    entry.add(value);
	    		    entry.add(taskType + "=" + taskTitle);
	    		    runsTaskTitlesTaskTypes.add(entry);
	    		    runs.add(new Integer(value));
	    		} catch(Exception e) {}	    		
    		}
    	    }
    	    
    	    // report at most the 25 most-run tasks, highest counts first
    	    Collections.sort(runs, Collections.reverseOrder());
    	    // Each sorted count is matched to the first remaining entry with the same text, and
    	    // that entry is removed so tied counts map to different tasks. With counts 7, 7 and 3,
    	    // the output is two distinct tasks at 7 and then the one at 3, formatted
    	    // "type=title=7," with a trailing comma.
    	    int max = runs.size();
    	    if(runs.size()>25) max=25;
    	    for(int i=0;i<max;i++)
    	    {
    		String taskruns = runs.get(i).toString();
    		for(int j=0;j<runsTaskTitlesTaskTypes.size();j++)
    		{
    		    Vector<?> entry = runsTaskTitlesTaskTypes.get(j);
    		    if(taskruns.equals(entry.get(0).toString()))
    		    {
    			output+=entry.get(1).toString() + "=" + entry.get(0).toString() + ",";
    			runsTaskTitlesTaskTypes.remove(j);
    			break;
    		    }
    		}
    	    }    	    
	} catch(Exception e)
	{
	    Log.debug(e);
	}
	return output;
    }
}
