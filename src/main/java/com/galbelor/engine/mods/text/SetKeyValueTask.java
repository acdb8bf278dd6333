package com.galbelor.engine.mods.text;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.utils.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.StringTokenizer;

/**
 * Thread task that rewrites a key=value file. par[0] is the title, par[1] the file, par[2] the key
 * and par[3] the new value. Exit codes are 0 for done, 1 for a failure and 100 for unreadable
 * parameters.
 */
public class SetKeyValueTask
    extends Thread {

    public int exitCode = 0;
    private String header;
    private String taskType;
    private String taskTitle;
    private String keyValueFile;
    private String key;
    private String value;
    private File taskLogFile;

    public void run() {
        runTask(this.par);
    }

    public SetKeyValueTask(String[] par) {
        this.par = par;
    }
    String[] par = null;

    int runTask(String[] par) {
        this.exitCode = 0;
        this.taskType = "TaskTypes.SET_TASK_PARAMETER"; //$NON-NLS-1$
        this.taskTitle = par[0];
        this.header = Messages.getString(taskType) + " - "//$NON-NLS-1$
                + taskTitle + " - "; //$NON-NLS-1$
        this.taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator //$NON-NLS-1$
                + taskTitle);
        // Parse all variables set by the user in the task parameters
        if ((this.exitCode = loadTaskData(par)) == 100) {
            return this.exitCode;
        }
        // Make updates with the data contained inside the task parameters

        this.exitCode = setKeyValue();
        return this.exitCode;
    }

    int loadTaskData(String[] par) {
        try {
            this.keyValueFile = GetVariables.parseVariables(par[1]);
            this.key = GetVariables.parseVariables(par[2]);
            this.value = GetVariables.parseVariables(par[3]);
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

    int setKeyValue() {
        BufferedReader sourceReader = null;
        BufferedWriter replaceWriter = null;
        File tempFile = null;
        try {
            File keyFile = new File(this.keyValueFile);
            if (!keyFile.exists()) {
                logResponseData("ERROR: File does not exist: " //$NON-NLS-1$
                                + this.keyValueFile);
                return 1;
            }
            sourceReader = new BufferedReader(new FileReader(keyFile));
            // The changes will be carried out on the temp file..
            tempFile = File.createTempFile(this.taskTitle, GetVariables
                    .getValue(this.taskTitle //$NON-NLS-1$
                            + "::Instance"));
            replaceWriter = new BufferedWriter(new FileWriter(tempFile));
            // Read all lines from the original file and replace the appropriate entries where required
            String line = "";
            while ((line = sourceReader.readLine()) != null) {
                // Lines without '=' are copied unchanged, such as blank lines and comments.
                if (line.indexOf("=") == -1) {
                    replaceWriter.write(line);
                    replaceWriter.newLine();
                    continue;
                }
                // The key is the text before the first '=', trimmed. The tokenizer skips leading
                // '=' characters, so for "=a=b" the key read is "a".
                StringTokenizer st = new StringTokenizer(line, "=");
                // A line of '=' only has no token and no key.
                String keyFound = st.hasMoreTokens() ? st.nextToken() : null;
                if (keyFound != null) {
                    keyFound = keyFound.trim();
                    if (keyFound.equals(this.key)) {
                        // Every matching line is replaced with key=value, with no spaces around
                        // '='. If no line matches, nothing is added and the file is rewritten as
                        // it was.
                        line = this.key + "=" + this.value;
                    }
                }
                replaceWriter.write(line);
                replaceWriter.newLine();
            }
            // Closing the writer flushes its buffer, so the temp file is complete before it
            // replaces the original.
            sourceReader.close();
            replaceWriter.close();
            // All writes done now replace the original file by the temp file
            // First move the original file out of the way into the temp directory
            File renamedFile = new File(System.getProperty("java.io.tmpdir"), keyFile
                    .getName() + System.currentTimeMillis());
            keyFile.renameTo(renamedFile);
            // renameTo returns false when it cannot move the file, e.g. across file systems. The
            // original has already been moved aside at that point.
            if (!tempFile.renameTo(keyFile)) {
                logResponseData("Failed to set key value, because key file could not be written/renamed");
                return 1;
            }
            String msg = "Key Value Set for File = " + this.keyValueFile //$NON-NLS-1$
                    + " , Key = " + this.key + Messages.getString("SetParameter.newValMsg")
                    + " = " + this.value;
            logResponseData(msg);
        }
        catch (Exception e) {
            Log.debug(e);
            logResponseData(e.getLocalizedMessage());
            try {
                if (sourceReader != null)
                    sourceReader.close();
                if (replaceWriter != null)
                    replaceWriter.close();
            }
            catch (Exception e2) {
                Log.debug(e2);
            }
            // Once renamed to the key file, the temp path no longer exists.
            if (tempFile != null)
                tempFile.delete();
            return 1;
        }
        return 0;
    }
}
