/*
 * Runs one task as a separate thread. It launches TaskAccountTask.exe from the working directory,
 * waits for it and can stop it after a time limit. The constructor stores the parameter array, and
 * run() passes it to runTask. runTask resolves variables in each entry, decodes the password when
 * needed, starts the process and polls it. Errors go to the console log and to a log file named
 * after the task, and unexpected ones are also stored in the task's ErrorMsg dynamic variable.
 */
package com.galbelor.engine.mods.windows;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.PasswordEncDec;

import java.io.File;
import java.io.IOException;

public class TaskAccountTask extends Thread  {
	int terminateTime;
	File taskLogFile;
	boolean terminateProcess;
	long startTime;
	long currentTime;
	String header;
	String taskType;
	String taskTitle;
	String taskToRun;
	String terminateTimeString;
	String username;
	String domain;
	String password;
	String[] par;
	/**
	 * Public so the code that started the thread can read the outcome after it ends, because run()
	 * discards the value that runTask returns.
	 */
	public int exitCode;

	public void run() {
		runTask(par);
	}

	    public TaskAccountTask(String[] par) {
		this.par = par;
	    }

int runTask(String[] par) {
    	// 0 - taskTitle
    	// 1 - command
    	// 2 - domain
    	// 3 - username
    	// 4 - password
    	// 5  - terminate
    	try {
    	    /* exitCode = 0 ( Process start failed)
		    * exitCode = 200 (Terminate time exceeded)
		    * exitCode = 101 (Unexpected error)
		    */
    	    exitCode = 0;

    	    taskType = "TaskTypes.TASK_ACCOUNT";
    	    taskTitle = par[0];
    	    header = Messages.getString(taskType) + " - " + taskTitle + " - ";
    	    taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

            // Reset the error message from any previous running
            VariableUtilities.setDynamicVariable(
                    taskTitle
                            + "::ErrorMsg",
                    "");

    	    taskToRun = par[1];
    	    taskToRun = GetVariables.parseVariables(taskToRun);
    	    domain = par[2];
    	    domain = GetVariables.parseVariables(domain);
    	    username = par[3];
    	    username = GetVariables.parseVariables(username);
    	    password = par[4];
    	    password = GetVariables.parseVariables(password);

    	    // Values that begin with three asterisks are stored encoded and are decoded before
    	    // use; any other value is used as given.
    	    if (password.startsWith("***")) {
    	    	password = PasswordEncDec.decodePassword(password);
    	    }
    	    terminateTimeString = par[5];
            terminateTime = Integer.parseInt(terminateTimeString);
    	    taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

            Process prcs = null;
            startTime = System.currentTimeMillis();
            // Only the title and the password are passed to the executable, and the null
            // environment makes the child inherit this process's environment.
            String[] command = new String[] {"TaskAccountTask.exe", taskTitle, password};
            File automizeWorkingDir = new File(System.getProperty("user.dir"));
            prcs = Runtime.getRuntime().exec(command, null, automizeWorkingDir);
		    // The limit is the configured minutes plus 20 seconds of slack, in milliseconds; for
		    // example, 2 minutes gives 120000 + 15000 + 5000 = 140000 ms.
		    long terminationTime = (terminateTime *60*1000) + 15*1000 + 5*1000;

		    while (prcs != null) {
		        // Each pass waits 15 seconds before asking for the exit value, so no result is
		        // seen sooner than 15 seconds after launch, and the limit is only checked that
		        // often.
		        Thread.sleep(15*1000);
		        currentTime =  System.currentTimeMillis();
		        try {
		    	    exitCode = prcs.exitValue();
		    	    break;
		        } catch(IllegalThreadStateException e) {
                    // exitValue throws while the process is still running; a terminate time of 0
                    // means wait with no limit, otherwise the process is destroyed once the
                    // elapsed time passes the limit.
                    if (currentTime - startTime > terminationTime && terminateTime != 0) {
					    prcs.destroy();
			  	        exitCode = 200;
		                break;
                    }
		        }
		    }
		    prcs.getInputStream().close();
		    prcs.getOutputStream().close();
		    prcs.getErrorStream().close();

		} catch (IOException ioe) {
            // A message that mentions CreateProcess means the executable could not be started, so
            // a reinstall hint is logged instead of the raw text; exitCode stays 0 in both
            // branches.
            if (ioe.getMessage().indexOf("CreateProcess") > -1 ) {
            	String error = header + "Could not start TaskAccountTask.exe.  Use the Full Windows Installer to reinstall software.";
            	Log.log(Log.out, error);
            	Log.log(taskLogFile, error);
            } else {
                String error = header + ioe.getLocalizedMessage();
                Log.log(Log.out, error);
                Log.log(taskLogFile, error);
            }
		} catch (Exception err) {
            // Reached for bad parameters, such as a short array or a non-numeric terminate time,
            // and for an interrupted sleep.
            Log.debug(err);
    		String error = header + err.getLocalizedMessage();
            exitCode = 101;
		    Log.log(Log.out,error);
		    Log.log(taskLogFile,error);

            // Set the error message
            VariableUtilities.setDynamicVariable(
                    taskTitle
                            + "::ErrorMsg",
                    error);

		}
		return exitCode;
    }
}
