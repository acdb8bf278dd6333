/*
 * Runs one SFTP monitoring task on its own thread and reports the result as an exit code. Settings
 * come from a positional string array. It logs on through a connection profile, then lists and
 * sorts one remote directory. It tests that listing for a directory change, a file count, and, per
 * filtered file, existence, size or age. Results are published as dynamic variables prefixed with
 * the task title, and when any condition is met (-100) a follow-up task is started. Call order is
 * run, sFtpMonitorTask, loadTaskData, monitorFiles; the last one logs on, sets up the client,
 * lists the directory, runs the checks and always disconnects in its finally block.
 */
package com.galbelor.engine.mods.sftp.jscape;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.RunTask;
import com.galbelor.engine.mods.ftp.jscape.FtpFileListSorter_jscape;
import com.galbelor.engine.mods.ftp.jscape.MyFileTransferListener;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;
import com.jscape.filetransfer.FileTransfer;
import com.jscape.filetransfer.FileTransferException;
import com.jscape.filetransfer.FileTransferRemoteFile;
import com.jscape.inet.sftp.Sftp;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public class SFtpMonitorTask_jscape extends Thread {
 
	String header;
	String taskTitle;
	String taskType;
	String sourceDir;
	String fileFilter;
	String taskToRun;
	/**
	 * Holds every matching file name in the form "#a^#b^#c". It stays empty until the first match,
	 * and that emptiness is what decides whether ::Filenames is overwritten after the loop.
	 */
	String modifiedFiles = "";
	String fileLengthCrit;
	String fileDateCrit1;
	String fileDateCrit2;
	String fileTotalsCrit;
	/**
	 * Only the exact lowercase string "true" turns on the transfer listener in logonToServer; any
	 * other value leaves it off.
	 */
	String detailedLogging = "false";
	
	/**
	 * Number of minutes, hours or days, depending on fileDateCrit2, added to a file's modification
	 * time before it is compared with the current time.
	 */
	int fileDateValue;
	int fileTotalsValue;
	/**
	 * Counts files that pass the name filter, whichever checks are enabled; it is published as
	 * ::PassFileName.
	 */
	int filePassFileName = 0;
	
	String profile;
	String host;
	String port;
	String username;
	String password;
	String pvtKeyFile;
	String usePvtKey;
    /**
     * These defaults are kept when positions 17 and 18 of the parameter array are empty strings.
     */
    String sortOrder="VariablesTask.ASCENDING_ORDER"; 
    String  sortType="FileListSorter.SORT_BY_NAME";

	File taskLogFile;
	
	long sourceDate;
	/**
	 * Size threshold in bytes, converted from the kilobyte value in the parameters; it stays 0
	 * when that parameter is empty.
	 */
	long fileLengthValue;
	
	boolean dirChangeCheck;
	boolean fileExistsCheck;
	boolean fileLengthCheck;
	boolean fileDateCheck;
	boolean fileTotalsCheck;
	/**
	 * Becomes true at the first match, so ::FirstFileFound keeps the earliest matching file in
	 * sorted order while ::FileFound keeps being overwritten by later matches.
	 */
	boolean firstFileEntered = false;
	
	/**
	 * Positional task settings: index 0 is the task title and indexes 1 to 19 are read by
	 * loadTaskData.
	 */
	String[] par;
	/**
	 * Result of the run: 0 means no condition met, -100 means a condition met, 1 means a logon,
	 * setup or listing failure, and 100 means a parameter or unexpected failure.
	 */
	public int exitCode = 0;
	
    private FileTransfer fileTransfer;
    /**
     * Same session as fileTransfer, cast to the SFTP implementation so that setupClient can read
     * remote file permissions.
     */
    private Sftp sftp;

	
	public void run()
	{
		// The result is stored in the public field because run cannot return a value.
		exitCode = sFtpMonitorTask(par);
	}
	
	
	public SFtpMonitorTask_jscape(String[] par) {
	      this.par = par;
	}  
	
    
    int sFtpMonitorTask(String[] par )
    {
        try	 
        {
        	// Check flags are reset before loading, so a flag that loadTaskData only ever sets to
        	// true, such as dirChangeCheck, is false unless the parameters enable it.
        	usePvtKey          = "false";
        	dirChangeCheck     = false;
            fileExistsCheck    = false;
            fileLengthCheck    = false;
            fileDateCheck      = false;
            fileTotalsCheck    = false;
            exitCode           = 0;
            taskType           = "TaskTypes.SFTP_MONITOR";
        	
            taskTitle = par[0];
            // Every logResponseData line is prefixed with this text, for example "<localized type>
            // - Nightly - ".
            header = Messages.getString(taskType) + " - " + taskTitle  + " - ";

            // The per-task log file is named after the task title inside the task logs folder.
            taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
			
            // Read/Load task data
            if ((exitCode = loadTaskData(par)) == 100)
              return exitCode;
             
            // monitorFiles returns 0, -100 or 1, and it disconnects from the server before
            // returning.
            exitCode = monitorFiles();
        	
        	// -100 means a monitored condition was met
        	if (exitCode == -100)
        	  if (!taskToRun.equalsIgnoreCase("All.none")) {
                RunTask runT = new RunTask(); 
                runT.runTask(taskToRun);
        	  }
            return exitCode;
          }
          catch(Exception e)
          {
            Log.debug(e);
          }
        // Reached only when an exception escapes the steps above, for example a missing par[0].
        return 100;
      }

 
	public int loadTaskData(String[] par)
	{
		try
		{  		
            // Variable references in the directory and the filter are resolved here, so the
            // monitor works on the expanded values.
            sourceDir = GetVariables.parseVariables( par[1]);        
            fileFilter = GetVariables.parseVariables( par[2]);		    
		    
            // Any value other than the exact string "true" leaves a check disabled.
            if (par[3].equals("true")) 
              fileExistsCheck = true;
            else
              fileExistsCheck = false;
              
            if (par[4].equals("true")) 
              fileLengthCheck = true;
            else
              fileLengthCheck = false;

            fileLengthCrit  = par[5]; 
             
            // Kilobytes are converted to bytes here; for example "5" becomes 5 * 1024 = 5120
            // bytes. A non-numeric value throws and makes this method return 100.
            if (par[6].length() > 0)  // Convert kbytes into bytes
              fileLengthValue = Long.parseLong(par[6]) * 1024; 

              if (par[7].equals("true")) 
                fileDateCheck = true;
              else
                fileDateCheck = false;
              
              fileDateCrit1 = par[8];  
              if (par[9].length() > 0)                 
                fileDateValue = Integer.parseInt(par[9]);
              
              fileDateCrit2 = par[10];  
              
              if (par[11].equals("true")) 
                fileTotalsCheck = true;
              else
                fileTotalsCheck = false;

              fileTotalsCrit = par[12];  
              if (par[13].length() > 0)                 
                fileTotalsValue = Integer.parseInt(par[13]);
              
              // There is no else branch; the false value set in sFtpMonitorTask stays in place.
              if (par[14].equals("true")) 
                dirChangeCheck = true; 
			
		     taskToRun = par[15];
		
		    // get variable values..
	        profile = GetVariables.parseVariables( par[16]);    
	        
	        if (par[17].length() > 0)  
	       	   sortOrder = par[17];

	        if (par[18].length() > 0)
	       	   sortType = par[18];
		
	        detailedLogging = par[19];
            
            // Success is 0; an array shorter than 20 entries or a bad number ends in the catch
            // block and returns 100.
            return 0;
		}
		catch (Exception e)
		{
		  Log.debug(e);
		}
		return 100;
	}

	
	
	/**
	 * Each message is written twice, to the general output log and to this task's own log file.
	 */
	public void logResponseData(String message){
    	message = header + message;
    	Log.log(Log.out, message);
   		Log.log(taskLogFile, message);
    } //logResponseData
    
    
    
    public boolean logonToServer(){
    	try
		{
        	// The final false argument and the listener choice are passed to the connection
        	// helper; a null result is treated as a failed logon.
        	SSH2Connect_jscape con = new SSH2Connect_jscape();
	    	if (detailedLogging.equals("true"))
	    	   fileTransfer = con.connect(profile, taskLogFile, header, new MyFileTransferListener(taskLogFile, header), false );
		    else
		       fileTransfer = con.connect(profile, taskLogFile, header, null, false );
		   
		    if (fileTransfer != null)
		    {
		    	// getImplementation is cast to Sftp because getFilePermissions is needed in
		    	// setupClient and is called on sftp rather than on fileTransfer.
		    	sftp = (Sftp) fileTransfer.getImplementation();
		    	return true;
			} else
			{
		        // exitCode is also set here, so a caller that only reads the field still sees the
		        // failure.
		        exitCode = 1;
		        return false;
			}
		}
		catch (Exception e)
		{
			Log.debug(e);
			exitCode = 1;
			return false;
		}
		
		
    }
    
	public boolean setupClient(){
		try
		{
		    // Show current Remote Dir
		    String defaultDir = fileTransfer.getDir();
		    logResponseData(Messages.getString("SFtpTask.defDirMsg") + defaultDir);
			
			// An empty source directory means the directory the server opened the session in.
			if (sourceDir.length() == 0)
				sourceDir = defaultDir;

		    // Verify remote dir
		    logResponseData(Messages.getString("SFtpTask.verPermMsg") + sourceDir);  // Set above
		    // Reading the permissions doubles as a check that the directory exists and can be
		    // reached; if it throws, this method returns false with exitCode 1.
		    logResponseData(Messages.getString("SFtpTask.dirMsg") + sourceDir + 
		    		Messages.getString("SFtpTask.permMsg") + sftp.getFilePermissions(sourceDir));	
			
		    return true;
		} 
		catch (FileTransferException e) 
		{
		       Log.debug(e);
		       logResponseData(e.getLocalizedMessage());
	    }
	    catch (Exception e)
	    {
	      Log.debug(e);
	      logResponseData(e.getLocalizedMessage());
	    }
	    exitCode = 1;
	    return false;

	}

	
	

	public int  monitorFiles()
	{
	   int exitValue = 0;
		
	   try
	   {
		   
		   // Every output variable is reset before logging on, so an early return (logon failure
		   // or directory change) never leaves values from an earlier run behind.
		   VariableUtilities.setDynamicVariable(taskTitle + "::SourceDir", ""); 		    		
		   VariableUtilities.setDynamicVariable(taskTitle + "::DirChanged", "false"); 		    		
		   VariableUtilities.setDynamicVariable(taskTitle + "::FirstFileFound", "No_FILE_FOUND"); 
		   VariableUtilities.setDynamicVariable(taskTitle + "::FileFound", "No_FILE_FOUND");           		    		
		   VariableUtilities.setDynamicVariable(taskTitle + "::TotalFiles", "");		    		
		   VariableUtilities.setDynamicVariable(taskTitle + "::FileSize", "");		    		
		   VariableUtilities.setDynamicVariable(taskTitle + "::FileDate", "");
		   VariableUtilities.setDynamicVariable(taskTitle + "::PassFileName", "");
		   VariableUtilities.setDynamicVariable(taskTitle + "::Filenames", "No_FILE_FOUND");
	   
		 	if (!logonToServer()) 
		 	{
			   exitCode = 1;		
		 	   return exitCode;	
			}

		 	// setupClient has already set exitCode to 1 on failure, so that value is returned as
		 	// is.
		 	if (!setupClient())
		 	   return exitCode;

	    	String defaultDir = fileTransfer.getDir();
			
			if (sourceDir.length() == 0)
				sourceDir = defaultDir;
	        
			// Session started, get the Remote File List File Objects
	        FileTransferRemoteFile [] fileList = SFtpUtilities_jscape.getRemoteDirList(fileTransfer, sourceDir);
    	    // Now sort the entire list 
            new FtpFileListSorter_jscape(fileList, sortType, sortOrder);
            
            // Set source dir
    	    VariableUtilities.setDynamicVariable(taskTitle + "::SourceDir", sourceDir); 	    		
            
            if (Log.isDirListingDebug())
            {
    	       String listing = SFtpUtilities_jscape.outputRemoteDirList(fileList, sourceDir);
    	       logResponseData(listing);
            }
            
            // Now, do the dirChange()
            if (dirChangeCheck)
            {
              // A detected change returns -100 straight away; totals and per-file checks are
              // skipped, while the finally block still disconnects.
              if (SFtpUtilities_jscape.checkIfModified(fileList, sourceDir))
              {
            	  logResponseData(Messages.getString("FtpMonitorTask.dirChangeDetectedMsg"));
            	  VariableUtilities.setDynamicVariable(taskTitle + "::DirChanged", "true");  
            	  return -100;
              } else 
            	  logResponseData(Messages.getString("FtpMonitorTask.noDirChangeDetectedMsg"));
            }
            
	        
        	// Only non-directory entries are counted, and the name filter is not applied, so
        	// ::TotalFiles counts every file in the directory.
        	int totalFiles = 0;
    	    
        	// How many real files in list?
        	for (int i = 0; i < fileList.length; i++) 
        		if ( !fileList[i].isDirectory() )
        			totalFiles++;

        	// Set total files
    	    VariableUtilities.setDynamicVariable(taskTitle + "::TotalFiles", Integer.toString(totalFiles)); 	    		

    	    // Do File totals Check, only once
            if (fileTotalsCheck)
            {
            	// Both comparisons are strict. With fileTotalsValue 5 and exactly 5 files, neither
            	// GREATER_THAN nor LESS_THAN is met.
            	if (fileTotalsCrit.equals("VariablesTask.GREATER_THAN"))
           	      if (totalFiles > fileTotalsValue)
           	      {
           		    logResponseData(Messages.getString("FtpMonitorTask.totFilesMsg") + " = " + 
           		    		Integer.toString(totalFiles));
           		    exitValue = -100;
           	      }

            	if (fileTotalsCrit.equals("VariablesTask.LESS_THAN"))
           	      if (totalFiles < fileTotalsValue)
           	      {
           		    logResponseData(Messages.getString("FtpMonitorTask.totFilesMsg") + " = " + 
           		    		Integer.toString(totalFiles));
           		    exitValue = -100;
           	      }
            }
            
        	for (int i = 0; i < fileList.length; i++) 
        	{
                // fileModDate is shifted by the date check, while fileModDate2 keeps the real
                // modification time for the ::FileDate variable.
                Calendar            fileModDate  = null;
	        
        		String fileName = fileList[i].getFilename();
      	        long fileDate = (fileList[i].getFileDate()).getTime(); 
      	        long fileSize = fileList[i].getFilesize();
      		    
      		    Date fileModDate2 = new Date(fileDate);
      			fileModDate = Calendar.getInstance();
      			fileModDate.setTime(fileModDate2);
      			// The current time is taken again for each entry, so it moves slightly during a
      			// long listing.
      			Calendar todayDate = Calendar.getInstance();        	  
      			
        		if (!fileList[i].isDirectory())
        		{
         		  // Checks run only on files whose names pass the filter. A file that passes
         		  // several enabled checks is appended to modifiedFiles once per check and sets
         		  // the variables each time.
         		  if (FilenameFilter.accept(fileName, fileFilter))
         		  {
         		    filePassFileName++;
        			// Do FileExists Check		    	  
         		    if (fileExistsCheck)
     				{
        	           // With the existence check on, every filtered file counts as a match.
        	           logResponseData(Messages.getString("FtpMonitorTask.fileFndMsg") + fileName);
        			   
        			   // Since we are looping thru entire list of files, first set are
      		       	   // detected and then last set. Keep first as is, that's scheme.
       				   if (!firstFileEntered)
        			   {
      		       		VariableUtilities.setDynamicVariable(taskTitle + "::FirstFileFound", fileName); 
      		       		firstFileEntered = true;
       			       }
        			   VariableUtilities.setDynamicVariable(taskTitle + "::FileFound", fileName); 		    		
        		       VariableUtilities.setDynamicVariable(taskTitle + "::FileSize", Long.toString(fileSize)); 		    		
        	           VariableUtilities.setDynamicVariable(taskTitle + "::FileDate", fileModDate2.toString()); 
          	           if (modifiedFiles.length() == 0)
           	              modifiedFiles = "#" + fileName;
       	               else
       	           	      modifiedFiles = (modifiedFiles + "^#" + fileName);

        			   exitValue = -100;
        		    }
        	           
        	        // Do FileLength Check
        			if (fileLengthCheck)
        			{
           	            // The comparison is made in bytes; for example, a threshold of 5120 (5 KB)
           	            // and a 6000-byte file meet GREATER_THAN.
           	            if (fileLengthCrit.equals("VariablesTask.GREATER_THAN"))
         	               if (fileSize > fileLengthValue)
         	               {
         	   	              logResponseData(Messages.getString("FtpMonitorTask.fileFndSizeMsg") + 
         	   	                 fileName);
        			      
          		              // Since we are looping thru entire list of files, first set are
        		       	      // detected and then last set. Keep first as is, that's scheme.
         				      if (!firstFileEntered)
        			          {
      		       		         VariableUtilities.setDynamicVariable(taskTitle + "::FirstFileFound", fileName); 
      		       		         firstFileEntered = true;
       			              }
         				      VariableUtilities.setDynamicVariable(taskTitle + "::FileFound", fileName); 		    		
         		              VariableUtilities.setDynamicVariable(taskTitle + "::FileSize", Long.toString(fileSize)); 		    		
         	                  VariableUtilities.setDynamicVariable(taskTitle + "::FileDate", fileModDate2.toString());
         	                  if (modifiedFiles.length() == 0)
         	                     modifiedFiles = "#" + fileName;
         	                  else
         	                  	 modifiedFiles = (modifiedFiles + "^#" + fileName);

          			          exitValue = -100;
         	               }
   	        	
         	        
           	         if (fileLengthCrit.equals("VariablesTask.LESS_THAN"))
     	               if (fileSize < fileLengthValue)
     	               {
     	   	              logResponseData(Messages.getString("FtpMonitorTask.fileFndSizeMsg") + 
     	   	                 fileName);
        			 
      		              // Since we are looping thru entire list of files, first set are
    		       	      // detected and then last set. Keep first as is, that's scheme.
     				      if (!firstFileEntered)
        			      {
      		       		     VariableUtilities.setDynamicVariable(taskTitle + "::FirstFileFound", fileName); 
      		       		     firstFileEntered = true;
       			          }
     				      VariableUtilities.setDynamicVariable(taskTitle + "::FileFound", fileName); 		    		
     		              VariableUtilities.setDynamicVariable(taskTitle + "::FileSize", Long.toString(fileSize)); 		    		
     	                  VariableUtilities.setDynamicVariable(taskTitle + "::FileDate", fileModDate2.toString());
     	                  if (modifiedFiles.length() == 0)
     	              	     modifiedFiles = "#" + fileName;
     	                  else
     	                  	 modifiedFiles = (modifiedFiles + "^#" + fileName);

      			          exitValue = -100;
        		       }
        			} // if fileLengthCheck
        		
        			// Do FileDate Check	    	  
           	        if (fileDateCheck)
        			{
                       // Calendar field to which fileDateValue is added
                       int interval = Calendar.MINUTE;
                       
                       if (fileDateCrit2.equals("Schedule.MINUTE"))
                    	   interval = Calendar.MINUTE;
                       
                       if (fileDateCrit2.equals("Schedule.HOUR"))
                    	   interval = Calendar.HOUR;
                       
                       if (fileDateCrit2.equals("Schedule.DAY"))
                    	   interval = Calendar.DATE;
                       
           	    	   // Newer than means modification time plus the interval is still in the
           	    	   // future. For example, with 30 minutes and a file changed 10 minutes ago,
           	    	   // the shifted time is 20 minutes ahead, which is after now, so the file
           	    	   // matches.
           	    	   if (fileDateCrit1.equals("VariablesTask.NEWER_THAN"))
           	    	   {
              	    		fileModDate.add(interval, fileDateValue); 
             	    			
             	    		if (fileModDate.after(todayDate))
             	    		{
             	    			logResponseData(Messages.getString("FtpMonitorTask.fileFndDatModMsg") + fileName);
            			  
          		                // Since we are looping thru entire list of files, first set are
        		       	        // detected and then last set. Keep first as is, that's scheme.
             				    if (!firstFileEntered)
            			        {
          		       		      VariableUtilities.setDynamicVariable(taskTitle + "::FirstFileFound", fileName); 
          		       		      firstFileEntered = true;
           			            }
             				    VariableUtilities.setDynamicVariable(taskTitle + "::FileFound", fileName); 		    		
             		            VariableUtilities.setDynamicVariable(taskTitle + "::FileSize", Long.toString(fileSize)); 		    		
             	                VariableUtilities.setDynamicVariable(taskTitle + "::FileDate", fileModDate2.toString());
             	                if (modifiedFiles.length() == 0)
             	              	   modifiedFiles = "#" + fileName;
            	                else
             	                   modifiedFiles = (modifiedFiles + "^#" + fileName);

              			        exitValue = -100;
              		       }
             	        } // newerThan;
   	        	
           	            // Older than means modification time plus the interval is already past.
           	            // For example, with 1 HOUR and a file changed 2 hours ago, the shifted
           	            // time is 1 hour ago, which is before now, so the file matches. Only one
           	            // of these two branches can apply, so fileModDate is shifted once.
           	            if (fileDateCrit1.equals("VariablesTask.OLDER_THAN"))
           	            {
              	    		fileModDate.add(interval, fileDateValue); 
             	    			
             	    		if (fileModDate.before(todayDate))
             	    		{
             	    			logResponseData(Messages.getString("FtpMonitorTask.fileFndDatModMsg") + fileName);
            			  
          		                // Since we are looping thru entire list of files, first set are
        		       	        // detected and then last set. Keep first as is, that's scheme.
             				    if (!firstFileEntered)
            			        {
          		       		      VariableUtilities.setDynamicVariable(taskTitle + "::FirstFileFound", fileName); 
          		       		      firstFileEntered = true;
           			            }
             				    VariableUtilities.setDynamicVariable(taskTitle + "::FileFound", fileName); 		    		
             		            VariableUtilities.setDynamicVariable(taskTitle + "::FileSize", Long.toString(fileSize)); 		    		
             	                VariableUtilities.setDynamicVariable(taskTitle + "::FileDate", fileModDate2.toString());
             	                if (modifiedFiles.length() == 0)
             	              	   modifiedFiles = "#" + fileName;
            	                else
             	                   modifiedFiles = (modifiedFiles + "^#" + fileName);

              			        exitValue = -100;
              		       }
             	        } // olderThan;
        		
        		    } // do dateCheck	        	  
        		   }// fileAccepted
          		  } //if != dir
            	 }	// for			
           
        	     // Check if any file was found
        	     if (modifiedFiles.length() > 0)
                    VariableUtilities.setDynamicVariable(taskTitle + "::Filenames", modifiedFiles);   		

        	    // Check how many files where passed to compare with FileName  
        	    VariableUtilities.setDynamicVariable(taskTitle + "::PassFileName", Integer.toString(filePassFileName)); 

       	     // Returns -100 when any totals or per-file check matched, otherwise 0; a
       	     // directory-change match has already returned earlier.
       	     return exitValue;

	   } catch (Exception e)
	   {
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
			// Listing or variable errors give 1, the same code as a logon failure.
			return 1;
	   }
	   finally {
			try
			{
		    	// This runs on every return path after logon, including the early directory-change
		    	// return. The isConnected test avoids disconnecting a session that was never
		    	// opened.
		    	if (fileTransfer != null && fileTransfer.isConnected())
		              fileTransfer.disconnect();
			}
			catch (Exception e)
			{
				// A failed disconnect is only logged, so it does not replace the value already
				// being returned.
				Log.debug(e);
			} 
       }
	}
	
}
