/*
 * Base for threads that run one task with its parameters: a subclass supplies run and the exit
 * code and uses the header and log file set here.
 */
package com.galbelor.engine.core;

import java.io.File;

public abstract class TaskRunner extends Thread
{
  String [] par;
  String taskTitle;
  String header;
  File taskLogFile;

  public TaskRunner(String taskType,String taskTitle, String [] par)  
  {
    this.par = par;
    this.header = taskType+" - "+ 
                  taskTitle+" - ";
    // The log file is named after the task title, inside the task logs folder.
    this.taskLogFile = new File(Paths.TASKLOGS_FOLDER+File.separator+taskTitle);    
  } 
  
  public TaskRunner(String[] par, String taskTitle, String header, File taskLogFile) 
  {
    this.par = par;
    this.taskTitle = taskTitle;
    this.header = header;
    this.taskLogFile = taskLogFile;
  }

  public abstract void run();     
    
  public abstract int getExitCode();
    
}
