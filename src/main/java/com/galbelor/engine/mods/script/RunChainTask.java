/*
 * Runs one step of a chain task on its own thread. It publishes the step's title and type as
 * dynamic variables, finds the step's task file by title, launches it and, if asked, emails the
 * result. The caller reads exitCode once the thread ends or its wait runs out.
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
class RunChainTask extends Thread {

    int exitCode;
    boolean emailNotify;
    ChainTask chainTaskInstance;

    RunChainTask(ChainTask chainTaskInstance, boolean emailNotify) {
    	this.chainTaskInstance = chainTaskInstance;
        this.emailNotify = emailNotify;
    }

    public void run() {
        // Preset to 102, so a reader sees 102 if launchTask throws or has not yet returned.
        exitCode = 102;
        try {
            //				set the dynamic variables
            VariableUtilities.setDynamicVariable(chainTaskInstance.taskType + "::LastRunStepTitle", chainTaskInstance.chainTaskTitle);
            VariableUtilities.setDynamicVariable(chainTaskInstance.taskType + "::LastRunStepType", chainTaskInstance.chainTaskType);

            VariableUtilities.setDynamicVariable(chainTaskInstance.taskTitle + "::LastRunStepTitle", chainTaskInstance.chainTaskTitle);
            VariableUtilities.setDynamicVariable(chainTaskInstance.taskTitle + "::LastRunStepType", chainTaskInstance.chainTaskType);
            String taskPath = ReadData.getTaskFilepath(chainTaskInstance.chainTaskTitle);
            exitCode = new Task().launchTask(taskPath, chainTaskInstance.chainTaskType, chainTaskInstance.chainTaskTitle);
            if (emailNotify) {
                EmailNotifyCode.emailNotify(chainTaskInstance.chainTaskType, chainTaskInstance.chainTaskTitle, exitCode);
            }
        } catch (Exception e) {
            Log.debug(e);
            // If the email call fails, exitCode still holds the launch result, not 102.
            chainTaskInstance.logResponseData(e.toString());
        }
    }
}
