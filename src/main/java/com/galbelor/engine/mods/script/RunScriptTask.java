/*
 * Runs the current step of a VisualScriptTask on its own thread. It publishes the step's title and
 * type as dynamic variables, finds the step's task file by title, launches it and, if asked,
 * emails the exit code. VisualScriptTask.waitForStep starts this thread and joins it with a time
 * limit, then runStep reads exitCode.
 */
package com.galbelor.engine.mods.script;

import com.galbelor.engine.core.ReadData;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.mods.email.EmailNotifyCode;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;

/**
 * 	This class launches the specified task.
 *  
 */
class RunScriptTask extends Thread {

    int exitCode;
    boolean emailNotify;
    VisualScriptTask scriptTaskInstance;

    RunScriptTask(VisualScriptTask scriptTaskInstance, boolean emailNotify) {
    	this.scriptTaskInstance = scriptTaskInstance;
        this.emailNotify = emailNotify;
    }

    public void run() {
        // Preset to 102, which runTasks logs as a step that did not complete; it stays 102 if the
        // launch throws or has not returned when the join times out.
        exitCode = 102;
        try {
            //				set the dynamic variables
            VariableUtilities.setDynamicVariable(scriptTaskInstance.getTaskType() + "::LastRunStepTitle", scriptTaskInstance.getStepTaskTitle());
            VariableUtilities.setDynamicVariable(scriptTaskInstance.getTaskType() + "::LastRunStepType", scriptTaskInstance.getStepTaskType());

            // The keys go under both the script type and the script title, e.g. title Nightly
            // gives Nightly::LastRunStepTitle.
            VariableUtilities.setDynamicVariable(scriptTaskInstance.getTaskTitle() + "::LastRunStepTitle", scriptTaskInstance.getStepTaskTitle());
            VariableUtilities.setDynamicVariable(scriptTaskInstance.getTaskTitle() + "::LastRunStepType", scriptTaskInstance.getStepTaskType());
            String taskPath = ReadData.getTaskFilepath(scriptTaskInstance.getStepTaskTitle());
            exitCode = new Task().launchTask(taskPath, scriptTaskInstance.getStepTaskType(), scriptTaskInstance.getStepTaskTitle());
            if (emailNotify) {
                EmailNotifyCode.emailNotify(scriptTaskInstance.getStepTaskType(), scriptTaskInstance.getStepTaskTitle(), exitCode);
            }
        } catch (Exception e) {
            Log.debug(e);
            scriptTaskInstance.logResponseData(e.toString());
        }
    }
}
