/*
 * Runs a directory-loop task on its own thread. The task record's string array is parsed into
 * criteria, and the direct children of a source folder are listed. Subdirectories whose names pass
 * the filename filter and one chosen test (plain existence, file count, total size or modification
 * age) are collected into passList. Each collected subdirectory is then published as dynamic
 * variables before an optional named task is run for it. Results reach other tasks through
 * variables named from the task title plus a suffix such as ::SubdirectoryPath, and through the
 * public exitCode field. The check methods share the list, the accumulator strings and the
 * first-entry flag, so directoryLoopTask calls loadTaskData, then getFiles, then loop, in that
 * order.
 */
package com.galbelor.engine.mods.monitor;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskStopper;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.mods.var.VariablesTask;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Scan state lives in instance fields that every check method reads or appends to, and
 * directoryLoopTask is the entry point that fills them in the required order.
 */
public class SubdirLoopTask extends Thread
{
	/**
	 * Parsed task settings. sourceDir and fileFilter have variables expanded by loadTaskData,
	 * while the criterion strings are compared against fixed keys such as
	 * VariablesTask.GREATER_THAN.
	 */
	String header, taskTitle, taskType, taskToRun, sourceDir, fileFilter;
	/**
	 * Accumulated list of passing subdirectory names. The '^#' separator is added only after the
	 * first entry, so passes a and b give '#a^#b'.
	 */
	String modifiedFiles = "";
	/**
	 * Same format as modifiedFiles, but holding the paths returned by getPath().
	 */
	String modifiedPaths = "";
	File taskLogFile;
	/**
	 * Direct children of sourceDir as returned by listFiles; set in getFiles and read by every
	 * check method.
	 */
	File[] fileList;
	int taskGlobal;
	long sourceDate;
	boolean subdirExistsCheck;
	boolean fileTotalsCheck;
	boolean fileSizeTotalCheck;
	boolean subdirDateCheck;
	/**
	 * Becomes true once the first passing subdirectory has been published as FirstSubdirectoryName
	 * and FirstSubdirectoryPath, so later passes leave those two variables alone.
	 */
	boolean firstFileEntered = false;
	int fileDateValue, fileTotalsValue;
    int filePassFileName = 0;
	/**
	 * Size threshold in bytes, because loadTaskData multiplies the entered KB value by 1024; an
	 * entry of 1.5 becomes 1536.
	 */
	float fileSizeTotalValue;
	String fileTotalsCrit, fileSizeTotalCrit, fileDateCrit1, fileDateCrit2;
	String[] par;
	/**
	 * Defaults for the sort fields. sortType keeps its default when par[15] is empty, while
	 * sortOrder is always replaced by par[14].
	 */
	String sortOrder = "VariablesTask.ASCENDING_ORDER", sortType = "FileListSorter.SORT_BY_NAME";
	/**
	 * maxLoops caps how many collected subdirectories are visited, with 0 meaning no cap; delay is
	 * the pause in seconds after each iteration.
	 */
	int maxLoops, delay;
	/**
	 * Subdirectories that passed the active test, in the order they appear in fileList; loop reads
	 * it by index.
	 */
	Vector passList;
	
	/**
	 * Result of the last run, overwritten at each stage: 100 load failure, 3 bad folder, 1 error,
	 * 0 nothing matched or no test selected, 99 stopped, and -100 when at least one subdirectory
	 * passed and every iteration ran without an exception.
	 */
	public int exitCode = 0; 
	
	/**
	 * When null, loop never checks for a stop request.
	 */
	private TaskStopper taskStopper = null; // assigned in the constructor
	
	/**
    *
    * @see java.lang.Thread#run()
    */
    public void run() {
        // The returned code is dropped here; callers read the exitCode field, which
        // directoryLoopTask assigns at each stage.
        directoryLoopTask(par);
    }
    
	/**
	 * Builds a task with no stopper, so its loop cannot be interrupted through a TaskStopper.
	 */
	public SubdirLoopTask(String[] par)
	{
		this(par, null);
	}

	/**
	 * par is stored as given and parsed only when the thread runs.
	 */
	public SubdirLoopTask(String[] par, TaskStopper stopper) 
	{		
		this.par = par;
		this.taskStopper = stopper;  
	}
	
	/**
	* Routine to execute the Directory Loop task
	* @param par string array from task XML record
	*/	
	int directoryLoopTask(String[] par)
	{
		// Clears flags that loadTaskData only ever sets to true, so a repeated call on the same
		// instance starts these three unchecked; modifiedFiles is emptied for the same reason.
		subdirExistsCheck = false;
		fileTotalsCheck = false;
		subdirDateCheck = false;
		modifiedFiles = "";
		
		exitCode = 0;
		
		taskType = "TaskTypes.DIRECTORY_LOOP";
		taskTitle = par[0];
		// This prefix is added to every message by logResponseData, and the task log file is named
		// after the title inside the task logs folder.
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";		
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
		
		// Only 100 aborts here; on success exitCode becomes 0 and is then overwritten by getFiles.
		if ((exitCode = loadTaskData(par)) == 100) // Error loading data
			return exitCode;		
				
		// Create an array vector to hold the files that match criteria
		passList = new Vector();
		
		// getFiles returns -100 only when at least one subdirectory was added to passList, so
		// every other code ends the run before any looping.
		exitCode = getFiles();
		if (exitCode == 3 || exitCode == 1 || exitCode == 0) // error or no subdirectories passed
			return exitCode;
			
		sort();
		exitCode = loop(); // execute loop
		
	  	return exitCode;
	}
	
	private void sort() 
	{			
	}

	/**
	 * Walks passList up to the cap, publishing each entry's name, path and date and then running
	 * taskToRun for it. With 5 passing subdirectories and maxLoops 2, only indexes 0 and 1 are
	 * visited; maxLoops 0 or 7 visits all 5. Returns -100 when every iteration succeeded and 1 if
	 * any iteration threw, since later successes do not restore -100. Returns 99 as soon as the
	 * stopper asks to stop.
	 */
	private int loop()
	{
		int exitValue = 0;

		int loops = passList.size();
		// The count is logged before the cap is applied, so the log shows both the full number and
		// the capped number.
		logResponseData("Number of Subdirectories passing criteria = " + loops);

		if (maxLoops > 0 && maxLoops < loops)
			loops = maxLoops;
			
		logResponseData(Messages.getString("DirectoryLoopTask.maxLoopsMsg") + " = " + loops);
		
		// Starts from success only when there is work to do; an exception in any iteration changes
		// it to 1 for the rest of the loop.
		if (loops > 0)
			exitValue = -100;
		
		for (int i = 0; i < loops; i++) // loop through the list of file
		{			
			try
			{				
				if(taskStopper != null)
				{
					// The check runs before each entry, so a stop request takes effect between
					// iterations; the stopper is marked as stopped before 99 is returned.
					if(taskStopper.checkPoint() == TaskStopper.SHOULD_STOP){
						taskStopper.setTaskStopped(true);
						return 99;
					}			
				}
				
				
				{
					File currentFile = (File)passList.get(i);
					
					String currentName = currentFile.getName();
					String currentPath = currentFile.getAbsolutePath();
					// Date.toString() gives a different text form from the DateFormat used for
					// SubdirectoryDate in the check methods.
					String currentDate = new Date( currentFile.lastModified() ).toString();
					// These three variables are set before the task runs, so taskToRun can read
					// the current subdirectory through the title-prefixed names.
					VariableUtilities.setDynamicVariable(taskTitle + "::CurrentSubdirectoryName", currentName);
					VariableUtilities.setDynamicVariable(taskTitle + "::CurrentSubdirectoryPath", currentPath);
					VariableUtilities.setDynamicVariable(taskTitle + "::CurrentSubdirectoryDate", currentDate);
					logResponseData(Integer.toString(i) + ". " + Messages.getString("DirectoryLoopTask.varSetMsg") + currentPath);
					
					// The comparison ignores case. The value All.none means the variables are only
					// set and logged, and no task is run.
					if (!taskToRun.equalsIgnoreCase("All.none")) {
						logResponseData(Integer.toString(i) + ". " + Messages.getString("DirectoryLoopTask.runningTaskMsg") + taskToRun);
						VariablesTask.monitoringTaskToRun(taskToRun, taskLogFile);
					}
				}
				
				// The pause follows every iteration, including the last, so a delay of 60 also
				// adds 60000 ms after the final entry. If an earlier step in the iteration throws,
				// the pause is skipped for that entry.
				Thread.sleep(delay * 1000); // pause for user entered seconds
			}
			catch (Exception e)
			{
				// The failure is logged and the loop moves on to the next subdirectory.
				Log.debug(e);
				exitValue = 1;
			}
		}
		return exitValue;
	}
	
	/**
	* Routine to load task data from string array
	* @param par string array from the task XML record
	* @return 0 on success, 100 if the data could not be loaded
	*/
	int loadTaskData(String[] par)
	{
		// Fields are read by fixed position, 1 to 18. A shorter array, or a non-numeric count,
		// age, loop, delay or size field, throws, and the catch turns that into 100. An empty
		// numeric field leaves its value unchanged (0 on a fresh instance), except maxLoops and
		// delay, which fall back to 0 and 60.
		try	
		{
			// Set up folder path and filter				
			sourceDir = GetVariables.parseVariables(par[1]);			
			fileFilter = GetVariables.parseVariables(par[2]);
			
			// Get the first checkbox value, which is used for the subdirectory exists check
			if (par[3].equals("true"))
				subdirExistsCheck = true;

			// Get the second checkbox value, which is used for the file totals check
			if (par[4].equals("true"))		
				fileTotalsCheck = true;			

			// Get the type of criteria selected for the second checkbox
			fileTotalsCrit = par[5];					
			
			if (par[6].length()> 0)		
				fileTotalsValue = Integer.parseInt(par[6]);
			
			// Get the third checkbox value, which is used for the subdirectory date check
			if (par[7].equals("true"))		
				subdirDateCheck = true;			
			
			// Get the type of date comparison
			fileDateCrit1 = par[8];
			
			// Get the age a subdirectory needs to have for the date check
			if (par[9].length()> 0)		
				fileDateValue = Integer.parseInt(par[9]);
			
			// Get the MINUTE/HOUR/DAY selector
			fileDateCrit2 = par[10];
	
			// Task to run
			taskToRun = par[11];
			
			// Get the number of loops
			if (par[12].length() > 0)
				maxLoops = Integer.parseInt(par[12]);
			else
				maxLoops = 0;		// unlimited loops
	
			// Get the delay time in seconds
			if (par[13].length() > 0)
				delay = Integer.parseInt(par[13]);	
			else
				delay = 60;	
				
			// Sort order
			sortOrder = par[14];

			// Sort Type
			if (par[15].length() > 0)
				sortType = par[15];
				
			// Get the checkbox value which is used for the file size total check
			if (par[16].equals("true"))		
				fileSizeTotalCheck = true;			

			// Get the type of criteria selected for the size check
			fileSizeTotalCrit = par[17];				
			
			// Get the KB file size
			if (par[18].length() > 0)		
				fileSizeTotalValue = Float.parseFloat(par[18]) * 1024;

			return 0;				
		} 
		catch (Exception e) 
		{
			Log.debug(e);				
			return 100;
		}
	}

	/**
	* Routine to handle debug logging and console output
	* @param message String message to be sent to the console and log
	*/	
	void logResponseData(String message)
	{
		// Each message is prefixed with the task type and title, then written both to the general
		// log and to this task's own log file.
		message = header + message;
		Log.log(Log.out, message);
		Log.log(taskLogFile, message);
	}	
		
	/**
	* Routine to list the source directory and collect the subdirectories matching the criteria
	* @return -100 if subdirectories passed, 0 if none, 3 for an invalid directory, 1 on error
	*/	
	int getFiles()
	{
		int exitValue = 0;
		
		try
		{
			// Placeholders are written first, so a run that returns 3, 1 or 0 leaves these
			// title-prefixed variables in a known state rather than values from an earlier run
			// under the same title.
			VariableUtilities.setDynamicVariable(taskTitle + "::FolderPath", sourceDir);					
			VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryName", "No_SUBDIRECTORIES_FOUND");
			VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryPath", "No_SUBDIRECTORIES_FOUND");
			VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryName", "No_SUBDIRECTORIES_FOUND");
			VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryPath", "No_SUBDIRECTORIES_FOUND");
			VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectorySize", "");
			VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryDate", "");	
			VariableUtilities.setDynamicVariable(taskTitle + "::TotalFiles", "");
			VariableUtilities.setDynamicVariable(taskTitle + "::TotalFileSize", "");		
			VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryNames", "No_SUBDIRECTORIES_FOUND");
			VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryPaths", "No_SUBDIRECTORIES_FOUND");		
			
			File f = new File(sourceDir);
			// A missing path and a plain file both give 3 before anything is listed.
			if (!f.isDirectory())
			{
				logResponseData("Invalid source directory");
				return 3;				
			}	
			
			fileList = f.listFiles(); // load array with file list
			// The sorter object is discarded, so only an effect it has on the fileList array
			// itself can change the order in which subdirectories are checked and later looped.
			new FileListSorter(fileList,sortType,sortOrder);
			// The listing is logged only when directory-listing debugging is on.
			if (Log.isDirListingDebug())
				outputLocalDirList(fileList, sourceDir);

			// File search algorithm
			if (subdirExistsCheck == true)
			{
				exitValue = subdirExistsCheck();
			}		
			else if (fileTotalsCheck == true)
			{
				exitValue = fileTotalsCheck();
			}
			else if (fileSizeTotalCheck == true)
			{
				exitValue = fileSizeTotalCheck();
			}
			else if (subdirDateCheck == true)
			{
				exitValue = subdirDateCheck();
			}
            else
            {
                exitValue = 0;
            }
		}
		catch (Exception e)
		{	
			Log.debug(e);
			// Log.debug records the exception detail, while the task log gets its localized
			// message.
			logResponseData(e.getLocalizedMessage());
			return 1;
		}
		return exitValue;	
	}
	
    
    /**
     * Passes every child directory whose name matches the filter, with no further test. Unlike the
     * other checks, it rewrites SubdirectoryNames and SubdirectoryPaths after each pass instead of
     * once at the end, and it counts passes in filePassFileName.
     */
    private int subdirExistsCheck()
    {
    	int exitValue = 0;
    	
        try
        {
            for (int i = 0; i < fileList.length; i++)
            {
                String fileName = fileList[i].getName();  
                String localPath = fileList[i].getPath();
                // For a directory, length() returns whatever the platform reports for the
                // directory entry, not the sum of its contents; that value becomes
                // SubdirectorySize.
                long size = fileList[i].length();
                Date modified = new Date(); // create new date object
                modified.setTime(fileList[i].lastModified()); // load date object with last modified date timestamp
                Calendar modifiedDate = Calendar.getInstance();
                modifiedDate.setTime(modified);  
                DateFormat df = DateFormat.getDateTimeInstance();
                
                // Plain files in the source folder are ignored; the name filter is applied only to
                // directories.
                if (fileList[i].isDirectory())
                {
	                if (FilenameFilter.accept(fileName, fileFilter))
	                {
                		filePassFileName++;	                		
                		passList.add(fileList[i]);	
                		logResponseData("Subdirectory found: " + localPath);

                		if (!firstFileEntered)
                		{
    						VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryName", fileName);                		    
    						VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryPath", localPath);  
    						firstFileEntered = true;  							
                		}
						
						VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryName", fileName);
						VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryPath", localPath);
						VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectorySize", Long.toString(size));
						VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryDate", df.format(modified));

						// Set list of directory names.
						if (modifiedFiles.length() == 0)
						{
						    modifiedFiles = "#" + fileName;
						}
						else
						{
						    modifiedFiles = modifiedFiles + "^#" + fileName;			        
						}
						
						if (modifiedFiles.length() > 0)
						{
							VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryNames", modifiedFiles);						
						}
							
						// Set list of directory paths.
						if (modifiedPaths.length() == 0)
						{
						    modifiedPaths = "#" + localPath;
						}
						else
						{
						    modifiedPaths = modifiedPaths + "^#" + localPath;			        
						}

						if (modifiedPaths.length() > 0)
						{
							VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryPaths", modifiedPaths);						
						}

           				// A single pass makes the result -100; with no directories or no name
           				// matches, it stays 0.
           				exitValue = -100;
	                }        	
                }
            }
			
            return exitValue;				
        }
        catch (Exception e)
        {
            Log.debug(e);
            
            // Any exception during the scan returns 1, even if some entries were already added to
            // passList, and the run then ends without looping.
            return 1;
        }
    }
    
    /**
    * Searches the specified folder for subdirectories whose total file size meets the specified criteria.
    * Subdirectories meeting the criteria are added to the loop list.
    * @return -100 if subdirectories passed, 0 if none, 1 on error
    */    
    private int fileSizeTotalCheck()
    {           
    	try
    	{
    		int exitValue = 0;
    		
    		for (int i = 0; i < fileList.length; i++) // loop through list of files
    		{
    			// Reset for each entry, so sizes never carry over from one subdirectory to the
    			// next.
    			long totalFileSize = 0;
    			
    			if (fileList[i].isDirectory())
    			{

					String fileName = fileList[i].getName();	
					String localPath = fileList[i].getPath();
					long size = fileList[i].length();
					Date modified = new Date(); // create new date object
					modified.setTime(fileList[i].lastModified()); // load date object with last modified date timestamp
					Calendar modifiedDate = Calendar.getInstance();
					modifiedDate.setTime(modified);      
					DateFormat df = DateFormat.getDateTimeInstance();
					
					if (FilenameFilter.accept(fileName, fileFilter)) // Filename filter
					{
						// Only direct entries are summed: the length() of each file, plus whatever
						// length() reports for nested directory entries, without descending into
						// them.
						File[] subdirlist = fileList[i].listFiles();
						// Add up all files in the subdirectory
						for (int j = 0; j < subdirlist.length; j++)
						{
							totalFileSize = totalFileSize + subdirlist[j].length();
						}
						
						// The criterion key decides which of the two blocks can fire. Example:
						// files of 1000 and 700 bytes give 1700, which is above a 1.5 KB threshold
						// of 1536, so the directory passes GREATER_THAN and fails LESS_THAN. A
						// total equal to the threshold passes neither block.
						if (fileSizeTotalCrit.equals("VariablesTask.GREATER_THAN") && (totalFileSize > fileSizeTotalValue))
						{            
							passList.add(fileList[i]);
							if (!firstFileEntered)
								{
	    						VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryName", fileName);                		    
	    						VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryPath", localPath);  
	    						firstFileEntered = true;  							
								}		
	            			// TotalFileSize and the Subdirectory variables end up describing the
	            			// last passing directory, because each pass overwrites them.
	            			VariableUtilities.setDynamicVariable(taskTitle + "::TotalFileSize", Long.toString(totalFileSize));
	    					VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryName", fileName);
	    					VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryPath", localPath);
	    					VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectorySize", Long.toString(size));
	    					VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryDate", df.format(modified));
	    
	    					// Set list of directory names.
	    					if (modifiedFiles.length() == 0)
	    					{
	    					    modifiedFiles = "#" + fileName;
	    					}
	    					else
	    					{
	    					    modifiedFiles = modifiedFiles + "^#" + fileName;			        
	    					}
								
							// Set list of directory paths.
	    					if (modifiedPaths.length() == 0)
	    					{
	    					    modifiedPaths = "#" + localPath;
	    					}
	    					else
	    					{
	    					    modifiedPaths = modifiedPaths + "^#" + localPath;			        
	    					}
	
	           				logResponseData(Messages.getString("FileMonitorTask.totFilSizeMsg") 
	           					+ " (" + fileList[i].getPath() + " ) = " + Long.toString(totalFileSize));								
	                		exitValue = -100;
	           			}
	             		
	    				if (fileSizeTotalCrit.equals("VariablesTask.LESS_THAN") && (totalFileSize < fileSizeTotalValue))
	    				{            
	    					passList.add(fileList[i]);
							if (!firstFileEntered)
							{
								VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryName", fileName);                		    
								VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryPath", localPath);  
								firstFileEntered = true;  							
							}		
	        				VariableUtilities.setDynamicVariable(taskTitle + "::TotalFileSize", Long.toString(totalFileSize));
							VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryName", fileName);
							VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryPath", localPath);
							VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectorySize", Long.toString(size));
							VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryDate", df.format(modified));

							// Set list of directory names.
	    					if (modifiedFiles.length() == 0)
	    					{
	    					    modifiedFiles = "#" + fileName;
	    					}
	    					else
	    					{
	    					    modifiedFiles = modifiedFiles + "^#" + fileName;			        
	    					}
								
							// Set list of directory paths.
	    					if (modifiedPaths.length() == 0)
	    					{
	    					    modifiedPaths = "#" + localPath;
	    					}
	    					else
	    					{
	    					    modifiedPaths = modifiedPaths + "^#" + localPath;			        
	    					}
	
	           				logResponseData(Messages.getString("FileMonitorTask.totFilSizeMsg") 
	           					+ " (" + fileList[i].getPath() + " ) = " + Long.toString(totalFileSize));								
	                		exitValue = -100;
	           			}
					}
    			}
    		}		
    		
    		// create global variables listing the passing subdirectories
			if (modifiedFiles.length() > 0)
			{
				// Reached only when something passed; otherwise the No_SUBDIRECTORIES_FOUND
				// placeholders set in getFiles stay in place.
				VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryNames", modifiedFiles);						
			}
				
			if (modifiedPaths.length() > 0)
			{
				VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryPaths", modifiedPaths);						
			}		
    
    		return exitValue;		           
    	}
    	catch (Exception e)
    	{
    		Log.debug(e);
    		return 1;
    	}
    }
	               
        
    /**
     * Same flow as fileSizeTotalCheck, but it counts only the direct entries for which isFile() is
     * true, so nested directories are not counted. Example: 4 files and one nested folder give
     * totalFiles 4, which passes GREATER_THAN 3 and LESS_THAN 5 but passes neither test when the
     * value is 4.
     */
    private int fileTotalsCheck()
    {           
        try
        {
    		int exitValue = 0;
    		
            for (int i = 0; i < fileList.length; i++) // loop through list of files
            {
                long totalFiles = 0;
                
                if (fileList[i].isDirectory())
                {
                    String fileName = fileList[i].getName();      
					String localPath = fileList[i].getPath();
    				long size = fileList[i].length();
                    Date modified = new Date(); // create new date object
                    modified.setTime(fileList[i].lastModified()); // load date object with last modified date timestamp
                    Calendar modifiedDate = Calendar.getInstance();
                    modifiedDate.setTime(modified);    
	                DateFormat df = DateFormat.getDateTimeInstance();
	                  
                    if (FilenameFilter.accept(fileName, fileFilter))
					{
	                    File[] subdirlist = fileList[i].listFiles();
	                    
	                    // Count all files in the subdirectory
	                    for (int j = 0; j < subdirlist.length; j++)
	                    {
	                    	if(subdirlist[j].isFile())
	                    	{
	                        	totalFiles++;
	                    	}
	                    }
	                    
	                    if (fileTotalsCrit.equals("VariablesTask.GREATER_THAN") && (totalFiles > fileTotalsValue))
	                    {   
	                    	passList.add(fileList[i]);
	                		if (!firstFileEntered)
	                		{
	    						VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryName", fileName);                		    
	    						VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryPath", localPath);  
	    						firstFileEntered = true;  							
	                		}			                    	

							// TotalFiles is overwritten on each pass, so it ends with the count of
							// the last passing directory.
							VariableUtilities.setDynamicVariable(taskTitle + "::TotalFiles", Long.toString(totalFiles));
							VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryName", fileName);
							VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryPath", localPath);
							VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectorySize", Long.toString(size));
							VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryDate", df.format(modified));
	
							// Set list of directory names.
	    					if (modifiedFiles.length() == 0)
	    					{
	    					    modifiedFiles = "#" + fileName;
	    					}
	    					else
	    					{
	    					    modifiedFiles = modifiedFiles + "^#" + fileName;			        
	    					}
								
							// Set list of directory paths.
	    					if (modifiedPaths.length() == 0)
	    					{
	    					    modifiedPaths = "#" + localPath;
	    					}
	    					else
	    					{
	    					    modifiedPaths = modifiedPaths + "^#" + localPath;			        
	    					}

	           				logResponseData("Total files in subdirectory (" + 
	           					fileList[i].getPath() + " ) = " + Long.toString(totalFiles));								
	                		exitValue = -100;
	                    }

	                    if (fileTotalsCrit.equals("VariablesTask.LESS_THAN") && (totalFiles < fileTotalsValue))
	                    { 
	                    	passList.add(fileList[i]);
	                		if (!firstFileEntered)
	                		{
	    						VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryName", fileName);                		    
	    						VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryPath", localPath);  
	    						firstFileEntered = true;  							
	                		}			                    	

							VariableUtilities.setDynamicVariable(taskTitle + "::TotalFiles", Long.toString(totalFiles));
							VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryName", fileName);
							VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryPath", localPath);
							VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectorySize", Long.toString(size));
							VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryDate", df.format(modified));
	
							// Set list of directory names.
	    					if (modifiedFiles.length() == 0)
	    					{
	    					    modifiedFiles = "#" + fileName;
	    					}
	    					else
	    					{
	    					    modifiedFiles = modifiedFiles + "^#" + fileName;			        
	    					}
								
							// Set list of directory paths.
	    					if (modifiedPaths.length() == 0)
	    					{
	    					    modifiedPaths = "#" + localPath;
	    					}
	    					else
	    					{
	    					    modifiedPaths = modifiedPaths + "^#" + localPath;			        
	    					}

	           				logResponseData("Total files in subdirectory (" + 
	           					fileList[i].getPath() + " ) = " + Long.toString(totalFiles));
	           				
	                		exitValue = -100;
	                    }
					}
                }
            }		
            
    		// create global variables listing the passing subdirectories
			if (modifiedFiles.length() > 0)
			{
				VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryNames", modifiedFiles);						
			}
				
			if (modifiedPaths.length() > 0)
			{
				VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryPaths", modifiedPaths);						
			}				

            return exitValue;
        }
        catch (Exception e)
        {
            Log.debug(e);
            return 1;
        }

    }

                                   
	/**
	 * Compares each matching directory's last-modified time, plus the configured age, with the
	 * current time. The unit comes from fileDateCrit2 and stays at minutes when none of the three
	 * keys matches.
	 */
	private int subdirDateCheck()
	{
		try 
		{
			int exitValue = 0;
			
			for (int i = 0; i < fileList.length; i++) // loop through list of files
			{				
				String fileName = fileList[i].getName();
				String localPath = fileList[i].getPath();
				long size = fileList[i].length();
                Date modified = new Date(); // create new date object
                modified.setTime(fileList[i].lastModified()); // load date object with last modified date timestamp
				Calendar modifiedDate = Calendar.getInstance();
				modifiedDate.setTime(modified);                
				// now is taken for each entry, so on a long listing, later entries are compared
				// against a slightly later moment.
				Calendar now = Calendar.getInstance();
                DateFormat df = DateFormat.getDateTimeInstance();   
				
                if (fileList[i].isDirectory())
                {
	                if (FilenameFilter.accept(fileName, fileFilter))
					{
						// Always true here, because getFiles calls this method only when the flag
						// is set.
						if (subdirDateCheck == true)
						{
							int calendarField = Calendar.MINUTE;
	
							if (fileDateCrit2.equals("Schedule.MINUTE"))
							{
								calendarField = Calendar.MINUTE;
							}			
	
							if (fileDateCrit2.equals("Schedule.HOUR"))
							{
								calendarField = Calendar.HOUR;
							}
	
							if (fileDateCrit2.equals("Schedule.DAY"))
							{
								calendarField = Calendar.DATE;
							}

							// Modified within the given age
							if (fileDateCrit1.equals("VariablesTask.NEWER_THAN"))
							{
								// Example: a directory modified at 10:00 with an age of 30 minutes
								// gives 10:30. At 10:20 that is after now, so the directory counts
								// as newer than 30 minutes; at 10:45 it fails. An age of 0 passes
								// only entries with a future timestamp.
								modifiedDate.add(calendarField, fileDateValue);
								
								if (modifiedDate.after(now))
								{   
									passList.add(fileList[i]);
									logResponseData("Subdirectory found which meets date modified criteria: " + localPath);
	
	                        		if (!firstFileEntered)
	                        		{
	        							VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryName", fileName);                		    
	        							VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryPath", localPath);  
	        							firstFileEntered = true;  							
	                        		}								
									
									VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryName", fileName);
									VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryPath", localPath);
									VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectorySize", Long.toString(size));
									VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryDate", df.format(modified));
	
									// Set list of directory names.
				                	if (modifiedFiles.length() == 0)
									{
				                	    modifiedFiles = "#" + fileName;
				                	}
				                	else
				                	{
				                	    modifiedFiles = modifiedFiles + "^#" + fileName;			        
				                	}

									// Set list of directory paths.
				                	if (modifiedPaths.length() == 0)
									{
				                	    modifiedPaths = "#" + localPath;
				                	}
				                	else
				                	{
				                	    modifiedPaths = modifiedPaths + "^#" + localPath;			        
				                	}

									exitValue = -100;
								}
								
							}
							
							// Last modified longer ago than the given age
							if (fileDateCrit1.equals("VariablesTask.OLDER_THAN"))
							{
								// Mirror of the newer test: 10:00 plus 30 minutes is before now at
								// 10:45, so the directory counts as older than 30 minutes. A sum
								// exactly equal to now passes neither test.
								modifiedDate.add(calendarField, fileDateValue);
								
								if (modifiedDate.before(now))
								{  
									passList.add(fileList[i]);
									logResponseData("Subdirectory found which meets date modified criteria: " + localPath);

	                        		if (!firstFileEntered)
	                        		{
	        							VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryName", fileName);                		    
	        							VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryPath", localPath);  
	        							firstFileEntered = true;  							
	                        		}

	            					VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryName", fileName);
	            					VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryPath", localPath);
	            					VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectorySize", Long.toString(size));
	            					VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryDate", df.format(modified));
	
	            					// Set list of directory names.									
	                            	if (modifiedFiles.length() == 0)
	            					{
	                            	    modifiedFiles = "#" + fileName;
	                            	}
	                            	else
	                            	{
	                            	    modifiedFiles = modifiedFiles + "^#" + fileName;			        
	                            	}

									// Set list of directory paths.                            	
	                            	if (modifiedPaths.length() == 0)
	            					{
	                            	    modifiedPaths = "#" + localPath;
	                            	}
	                            	else
	                            	{
	                            	    modifiedPaths = modifiedPaths + "^#" + localPath;			        
	                            	}

									exitValue = -100;
								}
							}
						}
					}                	
                }
			}	
				
			// create global variables listing the passing subdirectories
			if (modifiedFiles.length() > 0)
			{
				VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryNames", modifiedFiles);						
			}
				
			if (modifiedPaths.length() > 0)
			{
				VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryPaths", modifiedPaths);						
			}				
			
			return exitValue;			
		} 
		catch (Exception e) 
		{
			Log.debug(e);
			return 1;
		}
	}
	
	/**
	* Routine to log a listing of the local directory, limited to the first 100 entries
	* @param fileList files of the directory
	* @param localDir path of the directory
	*/	
	void outputLocalDirList(File[] fileList, String localDir)
	{
		// Builds one multi-line message, so the whole listing becomes a single log entry. More
		// than 100 entries switches to the list50Msg header and shows only the first 100; a folder
		// of 150 entries shows indexes 0 to 99.
		try
		{
			int displayListings = 0;
			String listing = "";
			String line = "";
			String dateString = "";
    		DateFormat df = DateFormat.getDateTimeInstance();                						
            if (fileList.length > 100)
			{
            	listing = Messages.getString("FtpTask.list50Msg") + localDir;
            	displayListings = 100;
			}
			else
			{
				listing = Messages.getString("FtpTask.dirListMsg") + localDir;
				displayListings = fileList.length;	
			}

			// An empty folder logs a separate message and stops here.
			if (displayListings == 0)
			{
				logResponseData(Messages.getString("FtpTask.noFilesMsg") + localDir);							
				return;				
			}
			
			for (int i=0; i < displayListings; i++)
			{ 					
	            Date date = new Date(fileList[i].lastModified());
	            dateString = df.format(date);
	            line = fileList[i].getName() + "     " + dateString;
	            // Directories are shown as [DIR]; files are shown with their length() in bytes.
	            if (fileList[i].isDirectory())
					line = line + "     [DIR]";
				else
					line = line + "     " + fileList[i].length();
					
				listing = listing + Paths.line + line;
			}	 
			logResponseData(listing);							
		}
		catch (Exception e)
		{
			// A failure while listing is only logged and does not change the task result.
			Log.debug(e);
		}		
	}
}
