package com.galbelor.engine.mods.text;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.util.Properties;

/**
 * Thread task that looks up one key in a properties file. par[0] is the task title, par[1] the
 * file and par[2] the key. The results go to the dynamic variables <title>::KEY and
 * <title>::VALUE.
 */
public class GetKeyValueTask
    extends Thread {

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

    int runTask(String[] par) {
        this.exitCode = 0;
        this.taskType = "TaskTypes.SET_TASK_PARAMETER"; //$NON-NLS-1$
        this.taskTitle = par[0];
        this.header = new StringBuffer(String.valueOf(Messages.getString(taskType))).append(" - ") //$NON-NLS-1$
                .append(taskTitle).append(" - ").toString(); //$NON-NLS-1$
        this.taskLogFile = new File(new StringBuffer(String.valueOf(Paths.TASKLOGS_FOLDER)).append(File.separator) //$NON-NLS-1$
                .append(taskTitle).toString());

        // 100 means the parameters could not be read, e.g. par has fewer than three entries.
        // Nothing is looked up then.
        if ((this.exitCode = loadTaskData(par)) == 100) {
            return this.exitCode;
        }

        this.exitCode = getKeyValue();
        return this.exitCode;
    }

    int loadTaskData(String[] par) {
        try {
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
        message = new StringBuffer(String.valueOf(this.header)).append(message).toString();
        Log.log(Log.out, message);
        Log.log(this.taskLogFile, message);
    }

    int getKeyValue() {
        try {
            // Both variables are cleared first. A missing file or a failed load then leaves them
            // empty instead of holding the previous run's values.
            VariableUtilities.setDynamicVariable(new StringBuffer(String.valueOf(this.taskTitle)) //$NON-NLS-1$
                            .append("::KEY").toString(), "");
            VariableUtilities.setDynamicVariable(new StringBuffer(String.valueOf(this.taskTitle)) //$NON-NLS-1$
                            .append("::VALUE").toString(), "");
            File keyFile = new File(this.keyValueFile);
            if (!keyFile.exists()) {
                logResponseData(new StringBuffer("ERROR: File does not exist: ") //$NON-NLS-1$
                                .append(this.keyValueFile).toString());
                return 1;
            }
            Properties props = UtilityMethods.loadProperties(this.keyValueFile);
            // A missing key gives an empty value and still exits with 0, so it cannot be told
            // apart from a key whose value is empty.
            String value = props.getProperty(this.key, "");
            VariableUtilities.setDynamicVariable(new StringBuffer(String.valueOf(this.taskTitle)) //$NON-NLS-1$
                            .append("::KEY").toString(), this.key);
            VariableUtilities.setDynamicVariable(new StringBuffer(String.valueOf(this.taskTitle)) //$NON-NLS-1$
                            .append("::VALUE").toString(), value);
            String msg = new StringBuffer("Key Value found for File = ").append(this.keyValueFile) //$NON-NLS-1$
                    .append(" , Key = ").append(this.key).append(" , value = ").append(value).toString();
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
