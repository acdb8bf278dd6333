/*
 * Static helpers that a task script calls to log to the output, activity and per-task logs, run
 * tasks, read and write task parameters and user variables, and suspend or resume schedules. The
 * task helpers treat an empty path from ReadData.getTaskFilepath as an unknown title: they log
 * "Invalid task title" and stop before launching, reading or writing anything.
 */
package com.galbelor.engine.mods.script;

import com.galbelor.engine.core.EngineLauncher;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.ReadData;
import com.galbelor.engine.core.RunTask;
import com.galbelor.engine.core.WriteData;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.UserVariable;
import com.galbelor.engine.utils.Log;

import java.io.File;

/**
 * Static methods for task scripts: -out(String msg) -act(String msg)
 * -tasklog(String taskTitle, String msg) -err(Exception e) -run(String task
 * title) -setPar(String taskTitle, String parameter, String value)
 * -getPar(String taskTitle, String parameter) -setVar(String variable, String
 * value) -getVar(String variable) -suspendSchedule(String scheduleTitle)
 * -resumeSchedule(String scheduleTitle)
 *  
 */
public class Script {

    public static void out(String msg) {
        Log.log(Log.out, msg);
    }

    public static void act(String msg) {
        Log.log(Log.act, msg);
    }

    public static void tasklog(String taskTitle, String msg) {
        // Each task's log is a file named by its title in the task log folder, the same file
        // VisualScriptTask.logResponseData writes to.
        File taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
        Log.log(taskLogFile, msg);
    }

    public static void err(Exception e) {
        Log.debug(e);
    }

    public static int run(String taskTitle) {
        String path = ReadData.getTaskFilepath(taskTitle);
        if (path.equals("")) {
            out("Invalid task title");
            // An unknown title returns 1 without launching anything; otherwise the caller gets the
            // result of runScriptTask.
            return 1;
        }
        return new RunTask().runScriptTask(taskTitle);
    }

    public static void setPar(String taskTitle, String par, String val) {
        String path = ReadData.getTaskFilepath(taskTitle);
        if (path.equals("")) {
            out("Invalid task title");
            return;
        }
        WriteData.writeTaskParameter(taskTitle, par, val);
    }

    public static String getPar(String taskTitle, String par) {
        String path = ReadData.getTaskFilepath(taskTitle);
        if (path.equals("")) {
            out("Invalid task title");
            // An unknown title returns the empty string after the message is logged.
            return "";
        }
        return ReadData.getPar(path, par);
    }

    public static void setVar(String var, String val) {
        UserVariable.setUserVariable(var, val);
    }

    public static String getVar(String var) {
        return GetVariables.getValue(var);
    }
    
    public static void suspendSchedule(String scheduleTitle) {
		String scheduleFilepath = ReadData.getScheduleFilepath(scheduleTitle);
		
		// The stored RUN flag is written first, then the engine server gets a message naming the
		// schedule file.
		WriteData.writeScheduleParameter(scheduleTitle, "Schedule.RUN", "false");

		// The message is the command and the schedule file path joined by '^'.
		String msg = "SUSPEND_SCHEDULE^" + scheduleFilepath;
		
		EngineLauncher.sendEngineServerMsg(msg);
		
		Log.log(Log.act, "Schedule suspended via Script: " + scheduleTitle);
    }
    
    public static void resumeSchedule(String scheduleTitle) {
		String scheduleFilepath = ReadData.getScheduleFilepath(scheduleTitle);
		
		// Mirrors suspendSchedule, but sets RUN to true and sends RESUME_SCHEDULE.
		WriteData.writeScheduleParameter(scheduleTitle, "Schedule.RUN", "true");

		String msg = "RESUME_SCHEDULE^" + scheduleFilepath;
		
		EngineLauncher.sendEngineServerMsg(msg);
		   
		Log.log(Log.act, "Schedule resumed via Script: " + scheduleTitle);
    }
}
