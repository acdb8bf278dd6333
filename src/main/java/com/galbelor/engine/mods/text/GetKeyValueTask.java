/*
 * Looks up one key in a properties file on a worker thread and publishes the result as two dynamic
 * variables named after the task title. The constructor stores the parameter array, and run hands
 * it to runTask. runTask builds the log header and log file, then loadTaskData resolves the file
 * path and key. Only if that succeeds does getKeyValue read the file. Outcomes go through
 * logResponseData to both the shared log and the task's own log file, and the result code lands in
 * exitCode.
 */
package com.galbelor.engine.mods.text;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.util.Properties;

public class GetKeyValueTask
    extends Thread {

    /**
     * Ends as 0 on success, 1 when the file is missing or reading fails, and 100 when the
     * parameters could not be resolved.
     */
    public int exitCode = 0;
    private String header;
    private String taskType;
    private String taskTitle;
    private String keyValueFile;
    private String key;
    private File taskLogFile;

    public void run() {
        runTask(this.par);
    }

    public GetKeyValueTask(String[] par) {
        this.par = par;
    }
    String[] par = null;

    /**
     * par[0] is read outside any try block, so an empty array throws here instead of yielding code
     * 100.
     */
    int runTask(String[] par) {
        this.exitCode = 0;
        this.taskType = "TaskTypes.SET_TASK_PARAMETER"; //$NON-NLS-1$
        this.taskTitle = par[0];
        this.header = Messages.getString(taskType) + " - " //$NON-NLS-1$
                + taskTitle + " - "; //$NON-NLS-1$
        this.taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator //$NON-NLS-1$
                + taskTitle);

        // Code 100 returns early so getKeyValue never runs with an unset file or key.
        if ((this.exitCode = loadTaskData(par)) == 100) {
            return this.exitCode;
        }

        this.exitCode = getKeyValue();
        return this.exitCode;
    }

    int loadTaskData(String[] par) {
        try {
            // An array with fewer than three entries throws here and is caught, giving 100.
            this.keyValueFile = GetVariables.parseVariables(par[1]);
            this.key = GetVariables.parseVariables(par[2]);
            return 0;
        }
        catch (Exception e) {
            Log.debug(e);
            return 100;
        }
    }

    void logResponseData(String message) {
        message = this.header + message;
        Log.log(Log.out, message);
        Log.log(this.taskLogFile, message);
    }

    int getKeyValue() {
        try {
            // Both variables are blanked first, so a missing file or a failed read leaves them
            // empty instead of holding an earlier run's result.
            VariableUtilities.setDynamicVariable(this.taskTitle //$NON-NLS-1$
                            + "::KEY", "");
            VariableUtilities.setDynamicVariable(this.taskTitle //$NON-NLS-1$
                            + "::VALUE", "");
            File keyFile = new File(this.keyValueFile);
            if (!keyFile.exists()) {
                logResponseData("ERROR: File does not exist: " //$NON-NLS-1$
                                + this.keyValueFile);
                return 1;
            }
            Properties props = UtilityMethods.loadProperties(this.keyValueFile);
            // A key that is absent from the file yields an empty value and still returns 0.
            String value = props.getProperty(this.key, "");
            VariableUtilities.setDynamicVariable(this.taskTitle //$NON-NLS-1$
                            + "::KEY", this.key);
            VariableUtilities.setDynamicVariable(this.taskTitle //$NON-NLS-1$
                            + "::VALUE", value);
            String msg = "Key Value found for File = " + this.keyValueFile //$NON-NLS-1$
                    + " , Key = " + this.key + " , value = " + value;
            logResponseData(msg);

        }
        catch (Exception e) {
            Log.debug(e);
            logResponseData(e.getLocalizedMessage());
            return 1;
        }
        return 0;
    }
}
