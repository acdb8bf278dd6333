/*
 * Runs a scheduled task by turning its title or file into a thread of the class that matches its
 * type string, waiting for that thread to finish, and returning its exit code. Control flows from
 * launchTask(title) to launchTask(path, type, title) to launchTask(type, title, par). Each step
 * fills in what the next one needs: the task file path, the type, then the parameter array. The
 * last step takes a run number from getTaskInstance, writes start and end values through
 * VariableUtilities, asks ScheduleSynchronizer for permission, and logs a header line before and
 * after the run. All launches share TASKS_RUNNING and the priority stored in the scheduler
 * settings file, and runCustomTask starts a task class loaded by name through reflection.
 */
package com.galbelor.engine.core;

import com.galbelor.engine.Messages;
import com.galbelor.engine.mods.admin.ArchiveLogsTask;
import com.galbelor.engine.mods.admin.AutoBackupTask;
import com.galbelor.engine.mods.admin.EmailLogsTask;
import com.galbelor.engine.mods.admin.MaintenanceTask;
import com.galbelor.engine.mods.archive.BackupTask;
import com.galbelor.engine.mods.archive.CopyTask;
import com.galbelor.engine.mods.archive.DeleteTask;
import com.galbelor.engine.mods.archive.PrintTask;
import com.galbelor.engine.mods.archive.SynchronizeTask;
import com.galbelor.engine.mods.archive.UnzipTask;
import com.galbelor.engine.mods.archive.ZipTask;
import com.galbelor.engine.mods.database.DBSelectTask;
import com.galbelor.engine.mods.email.EmailBulkTask;
import com.galbelor.engine.mods.email.EmailCheckTask;
import com.galbelor.engine.mods.email.EmailTask;
import com.galbelor.engine.mods.encrypt.gpg.DecryptTask;
import com.galbelor.engine.mods.encrypt.gpg.EncryptTask;
import com.galbelor.engine.mods.ftp.jscape.FtpCommandTask_jscape;
import com.galbelor.engine.mods.ftp.jscape.FtpMonitorTask_jscape;
import com.galbelor.engine.mods.ftp.jscape.FtpTask_jscape;
import com.galbelor.engine.mods.http.UrlMonitorTask;
import com.galbelor.engine.mods.http.WebTask;
import com.galbelor.engine.mods.mac.MacLaunchTask;
import com.galbelor.engine.mods.misc.AlarmTask;
import com.galbelor.engine.mods.misc.DelayTask;
import com.galbelor.engine.mods.misc.EchoTask;
import com.galbelor.engine.mods.misc.KeyStrokeTask;
import com.galbelor.engine.mods.misc.MessageTask;
import com.galbelor.engine.mods.misc.WakeupTask;
import com.galbelor.engine.mods.monitor.DirChangeTask;
import com.galbelor.engine.mods.monitor.DirMonitorTask;
import com.galbelor.engine.mods.monitor.SubdirLoopTask;
import com.galbelor.engine.mods.monitor.SubdirMonitorTask;
import com.galbelor.engine.mods.monitor.LogMonitorTask;
import com.galbelor.engine.mods.net.PingTask;
import com.galbelor.engine.mods.net.RemoteTask;
import com.galbelor.engine.mods.net.TelnetAdvTask;
import com.galbelor.engine.mods.net.TelnetTask;
import com.galbelor.engine.mods.script.ChainTask;
import com.galbelor.engine.mods.script.CommandTask;
import com.galbelor.engine.mods.script.ScriptTask;
import com.galbelor.engine.mods.script.VisualScriptTask;
import com.galbelor.engine.mods.sftp.SFtpSynchronizeTask;
import com.galbelor.engine.mods.sftp.SSH2Task;
import com.galbelor.engine.mods.sftp.jscape.SFtpMonitorTask_jscape;
import com.galbelor.engine.mods.sftp.jscape.SFtpTask_jscape;
import com.galbelor.engine.mods.text.TextSearchTask;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.mods.var.VariablesManipulateTask;
import com.galbelor.engine.mods.var.VariablesMathTask;
import com.galbelor.engine.mods.var.VariablesOutputTask;
import com.galbelor.engine.mods.var.VariablesTask;
import com.galbelor.engine.mods.windows.MSAccessTask;
import com.galbelor.engine.mods.windows.MSExcelTask;
import com.galbelor.engine.mods.windows.MSPowerpointTask;
import com.galbelor.engine.mods.windows.MSWordTask;
import com.galbelor.engine.mods.windows.MacroTask;
import com.galbelor.engine.mods.windows.OpenDocumentTask;
import com.galbelor.engine.mods.windows.ShutdownTask;
import com.galbelor.engine.mods.windows.WinCommandTask;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

/**
 * Every member is static, so the class is used through its type and holds no per-object state.
 */
public class Task {
    /**
     * Fifty-one parameter key strings, one for each index from 0 to 50, kept in index order.
     */
    public final static String[] PARAMETERS = {
        "Task.PARAMETERS0",
        "Task.PARAMETERS1",
        "Task.PARAMETERS2",
        "Task.PARAMETERS3",
        "Task.PARAMETERS4",
        "Task.PARAMETERS5",
        "Task.PARAMETERS6",
        "Task.PARAMETERS7",
        "Task.PARAMETERS8",
        "Task.PARAMETERS9",
        "Task.PARAMETERS10",
        "Task.PARAMETERS11",
        "Task.PARAMETERS12",
        "Task.PARAMETERS13",
        "Task.PARAMETERS14",
        "Task.PARAMETERS15",
        "Task.PARAMETERS16",
        "Task.PARAMETERS17",
        "Task.PARAMETERS18",
        "Task.PARAMETERS19",
        "Task.PARAMETERS20",
        "Task.PARAMETERS21",
        "Task.PARAMETERS22",
        "Task.PARAMETERS23",
        "Task.PARAMETERS24",
        "Task.PARAMETERS25",
        "Task.PARAMETERS26",
        "Task.PARAMETERS27",
        "Task.PARAMETERS28",
        "Task.PARAMETERS29",
        "Task.PARAMETERS30",
        "Task.PARAMETERS31",
        "Task.PARAMETERS32",
        "Task.PARAMETERS33",
        "Task.PARAMETERS34",
        "Task.PARAMETERS35",
        "Task.PARAMETERS36",
        "Task.PARAMETERS37",
        "Task.PARAMETERS38",
        "Task.PARAMETERS39",
        "Task.PARAMETERS40",
        "Task.PARAMETERS41",
        "Task.PARAMETERS42",
        "Task.PARAMETERS43",
        "Task.PARAMETERS44",
        "Task.PARAMETERS45",
        "Task.PARAMETERS46",
        "Task.PARAMETERS47",
        "Task.PARAMETERS48",
        "Task.PARAMETERS49",
        "Task.PARAMETERS50"
    };
    /**
     * Key read from a task file by ReadData.getPar to get the task's type string, which then picks
     * the branch in launchTask.
     */
    public final static String TASK_TYPE = "Task.TASK_TYPE";
    public final static String TASK_TITLE = "Task.TASK_TITLE";
    public final static String COMMENT = "Task.COMMENT";
    
    /**
     * Titles of the launches that are in progress, shared by all threads. The Vector keeps
     * duplicates, so two overlapping runs of one title add two entries, and each remove takes out
     * only one of them.
     */
    public static Vector TASKS_RUNNING = new Vector();

    /**
     * Settings key whose value is one of the three priority strings below; getPriority treats any
     * other value as normal priority.
     */
    public final static String PRIORITY_KEY = "Task.PRIORITY_KEY";
    public final static String NORMAL_PRIORITY = "Task.NORMAL_PRIORITY";
    public final static String MIN_PRIORITY = "Task.MIN_PRIORITY";
    public final static String MAX_PRIORITY = "Task.MAX_PRIORITY";
    
    /**
     * Suffix of the "<title>::Instance" variable that holds a task's last run number.
     */
    private static final String instanceKey = "Instance";

    /**
     * Header string passed to saveProperties when setPriority rewrites the scheduler settings
     * file.
     */
    private static final String propFileHeader = "SCHEDULER_SETTINGS";

    /**
     * Resolves a task by title alone: looks up its file, reads its type, logs a header and
     * delegates. Any exception here is logged at debug level and yields 112, as a task whose
     * parameters cannot be read.
     */
    public static int launchTask(String taskTitle) {
        // Returned only when the try block throws, because every path through the try returns
        // early.
        int exitCode = 112;
        try {
            // If the lookup of the file path or the type fails by throwing, control goes to the
            // catch below and the method returns 112.
            String taskPath =
                    ReadData.getTaskFilepath(taskTitle);
            String taskType =
                    ReadData.getPar(taskPath, TASK_TYPE);
            // Same type and title prefix as the start header built in the three-argument
            // launchTask, so a run logs this line first and then the one with its instance number.
            String header =
                    Messages.getString(taskType) + " - " + taskTitle;
            // Each task title has its own log file in the task logs folder, named exactly after
            // the title.
            File taskLogFile =
                    new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
            // The header goes to the activity log, the output log and the task's own log, the same
            // three places that logResponseData writes to.
            Log.log(Log.act, header);
            Log.log(Log.out, header);
            Log.log(taskLogFile, header);
            // Whatever the next overload returns, including 1000, 112 or the task's own exit code,
            // is passed back unchanged.
            return launchTask(taskPath, taskType, taskTitle);
        } catch (Exception e) {
            Log.debug(e);
        }
        return exitCode;
    }

    /**
     * Checks that the type is supported, clears the task's old log if that setting is on, and
     * reads the parameter array before handing off. Returns 1000 for an unsupported type and 112
     * when the parameters cannot be read or a RuntimeException is thrown.
     */
    public static int launchTask(String taskPath, String taskType, String taskTitle) {
        try {
            // The type is checked before any file is touched, so an unsupported type leaves the
            // task log and TASKS_RUNNING unchanged.
            if (!ValidTaskTypes.isValidTaskType(taskType)) {
                String err = Programs.getProgram() + Messages.getString("Task.notSupMsg") + taskType;
                Log.log(Log.out, err);
                return 1000;
            }
            // The old log is deleted before the parameters are read, so it is cleared even when
            // the run later fails with 112. File.delete only returns false for a file that does
            // not exist.
            if (Log.isDelTaskLog()) {
                String name =
                        Paths.TASKLOGS_FOLDER + File.separator + taskTitle;
                File f = new File(name);
                f.delete();
            }

            // A null result means the parameters could not be read. The run is then abandoned
            // without ever touching TASKS_RUNNING.
            String[] par =
                    ReadData.getTaskParameters(taskPath);
            if (par != null)
                return launchTask(taskType, taskTitle, par);
            else {
                Log.log(Log.act,
                        "Failed to read task parameters.  Task is not started: " + taskPath);
                Log.log(Log.out,
                        "Failed to read task parameters.  Task is not started: " + taskPath);
                return 112;
            }
        } catch (RuntimeException e) {
            // Only RuntimeException is caught here. It is logged and the method falls through to
            // return 112, the same code used for unreadable parameters.
            Log.debug(e);
            Log.log(Log.act,
                    "Error occurred while launching task : " + taskPath);
            Log.log(Log.out,
                    "Error occurred while launching task : " + taskPath);
        }
        return 112;
    }

    /**
     * Runs one task to completion on the calling thread and returns its exit code. It returns 0
     * when ScheduleSynchronizer refuses the run, and 111 when anything in the sequence throws. The
     * caller's par array is changed in place, because its first slot is overwritten with the
     * title.
     */
    public static int launchTask(String taskType, String taskTitle, String[] par) {
        int exitCode = 0;
        try {
            // Added before any step that can throw; both the catch block and the normal exit
            // remove it again.
            TASKS_RUNNING.add(taskTitle);
            // Afterwards par[0] always equals taskTitle, whatever it held before. An empty array
            // or a null first element makes this line throw, which gives exit code 111.
            if ((par[0].equals("")) || (!par[0].equals(taskTitle))) {
                par[0] = taskTitle;
            }

            // One formatter, using the default locale's date and time style, formats both the
            // start time and the end time, so the two values can be compared.
            DateFormat df = DateFormat.getDateTimeInstance();
            Date startTime = new Date();
            // Takes the next run number for this title, for example "42" after "41". It is stored
            // here again, and it also feeds the headers and each TaskStopper.
            String instance = getTaskInstance(taskTitle);
            VariableUtilities.setDynamicVariable(
                                         taskTitle + "::" + instanceKey,
                                         instance);
            VariableUtilities.setDynamicVariable(
                                         taskTitle + "::LastRunStartTime",
                                         df.format(startTime));
            // Keyed by type rather than title, so it always names the latest title launched for
            // that type.
            VariableUtilities.setDynamicVariable(
                                         taskType + "::LastTaskRun",
                                         taskTitle);
            VariableUtilities.setDynamicVariable("LastTaskTitleRun", taskTitle);
            VariableUtilities.setDynamicVariable("LastTaskTypeRun", taskType);

            // Same per-title log file that the one-argument launchTask writes its header to.
            File taskLogFile =
                    new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
            // The start header adds the run number, so log lines from overlapping runs of one
            // title can be told apart.
            String header =
                    Messages.getString(taskType) + " - " + taskTitle + Messages.getString("Task.staIns") + " = " + instance;
            logResponseData(header, taskLogFile);

            // When the synchronizer refuses the run, the title is removed and 0 is returned. No
            // task thread starts, no end variables are written, and endSynchronize is not called.
            if (!ScheduleSynchronizer.startSynchronize(taskTitle, taskType,
                                                       instance, taskLogFile)) {
                TASKS_RUNNING.remove(taskTitle);
                exitCode = 0;
                return exitCode;
            }

            // The priority starts at normal and changes only when the stored setting equals one of
            // the MIN or MAX strings exactly. getPriority reads the settings file again for each
            // comparison.
            int priority = Thread.NORM_PRIORITY;
            if (getPriority().equals(MIN_PRIORITY))
                priority = Thread.MIN_PRIORITY;
            if (getPriority().equals(MAX_PRIORITY))
                priority = Thread.MAX_PRIORITY;

            // Branches are matched on the exact type string, and at most one runs. Each branch
            // starts a thread and joins it, so this method blocks until the task ends. A type that
            // passes isValidTaskType but matches no branch runs nothing and is recorded with exit
            // code 0.
            if (taskType.equals("TaskTypes.ALARM")) {
                AlarmTask t = new AlarmTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                // This branch reads the exit code through getExitCode(), while most branches read
                // the public exitCode field directly.
                exitCode = t.getExitCode();
                t = null;
            } else
            if (taskType.equals("TaskTypes.MESSAGE")) {
                MessageTask t = new MessageTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.ECHO")) {
                EchoTask t = new EchoTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.DELAY")) {
                DelayTask t = new DelayTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.WAKE_UP")) {
                WakeupTask t = new WakeupTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.KEY_STROKES")) {
                KeyStrokeTask t = new KeyStrokeTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.PRINT")) {
                PrintTask t = new PrintTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.COMMAND")) {
                CommandTask t = new CommandTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.WINCOMMAND")) {
                WinCommandTask t = new WinCommandTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.DIRECTORY_CHANGE")) {
                DirChangeTask t = new DirChangeTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.MACLAUNCH")) {
                MacLaunchTask t = new MacLaunchTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.ACCESS")) {
                MSAccessTask t = new MSAccessTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.EXCEL")) {
                MSExcelTask t = new MSExcelTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.WORD")) {
                MSWordTask t = new MSWordTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.POWERPOINT")) {
                MSPowerpointTask t = new MSPowerpointTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.OPEN_DOCUMENTS")) {
                OpenDocumentTask t = new OpenDocumentTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.SHUTDOWN")) {
                ShutdownTask t = new ShutdownTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.MACRO")) {
                MacroTask t = new MacroTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.WEB")) {
                WebTask t = new WebTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.URL_MONITOR")) {
                UrlMonitorTask t = new UrlMonitorTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.EMAIL")) {
                EmailTask t = new EmailTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.EMAIL_BULK")) {
                EmailBulkTask t = new EmailBulkTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.EMAIL_CHECK")) {
                EmailCheckTask t = new EmailCheckTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.FTP")) {
                // Integer.parseInt cannot fail here, because getTaskInstance only ever returns
                // Integer.toString output or "1". The stopper is tied to this title and run
                // number.
                TaskStopper stopper = new TaskStopper(taskTitle, Integer.parseInt(instance));
                FtpTask_jscape t = new FtpTask_jscape(par, stopper);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                // The stopper is flagged only after join returns, that is, once the task thread
                // has ended.
                stopper.setTaskStopped(true);
                t = null;
            } else
            if (taskType.equals("TaskTypes.FTP_COMMAND")) {
                FtpCommandTask_jscape t = new FtpCommandTask_jscape(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.FTP_MONITOR")) {
                FtpMonitorTask_jscape t = new FtpMonitorTask_jscape(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.CHAIN")) {
                ChainTask t = new ChainTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.SCRIPT")) {
                ScriptTask t = new ScriptTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.SYNCHRONIZE")) {
                SynchronizeTask t = new SynchronizeTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.BACKUP")) {
                BackupTask t = new BackupTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.COPY")) {
                CopyTask t = new CopyTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.TEXT_SEARCH")) {
                TextSearchTask t = new TextSearchTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.ZIP")) {
                ZipTask t = new ZipTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.UNZIP")) {
                UnzipTask t = new UnzipTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.ENCRYPT")) {
                EncryptTask t = new EncryptTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.DECRYPT")) {
                DecryptTask t = new DecryptTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.PING")) {
                PingTask t = new PingTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.TELNET")) {
                TelnetTask t = new TelnetTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.TELNET_ADVANCED")) {
                TelnetAdvTask t = new TelnetAdvTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.REMOTE_TASK")) {
                RemoteTask t = new RemoteTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.DELETE_FILE")) {
                DeleteTask t = new DeleteTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.DIRECTORY_MONITOR")) {
                DirMonitorTask t = new DirMonitorTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.FILE_MONITOR")) {
                SubdirMonitorTask t = new SubdirMonitorTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.DIRECTORY_LOOP")) {
                // Same stopper pattern as the FTP branch: it is built from the title and the
                // numeric run number and flagged after the join.
                TaskStopper stopper = new TaskStopper(taskTitle, Integer.parseInt(instance));
                SubdirLoopTask t = new SubdirLoopTask(par, stopper);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                stopper.setTaskStopped(true);
                t = null;
            } else
            if (taskType.equals("TaskTypes.LOG_MONITOR")) {
                LogMonitorTask t = new LogMonitorTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.VARIABLES")) {
                VariablesTask t = new VariablesTask(par);
                // Variables tasks always run at Thread.MAX_PRIORITY, whatever priority the
                // scheduler settings hold.
                t.setPriority(Thread.MAX_PRIORITY);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.VARIABLES_OUTPUT")) {
                VariablesOutputTask t = new VariablesOutputTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.VARIABLES_MANIPULATE")) {
                VariablesManipulateTask t = new VariablesManipulateTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.VARIABLES_MATH")) {
                VariablesMathTask t = new VariablesMathTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.DATABASE_SELECT")) {
                DBSelectTask t = new DBSelectTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.RESTART")) {
                MaintenanceTask t = new MaintenanceTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.ARCHIVE_LOGS")) {
                ArchiveLogsTask t = new ArchiveLogsTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                // Like the alarm branch, this one reads the exit code through a getter rather than
                // the field.
                exitCode = t.getExitCode();
                t = null;
            } else
            if (taskType.equals("TaskTypes.AUTO_BACKUP")) {
                AutoBackupTask t = new AutoBackupTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.EMAIL_LOGS")) {
                EmailLogsTask t = new EmailLogsTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.SSH2")) {
                SSH2Task t = new SSH2Task(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.SFTP")) {
                // SFTP runs get a stopper the same way FTP runs do, and read their exit code
                // through getExitCode().
                TaskStopper stopper = new TaskStopper(taskTitle, Integer.parseInt(instance));
                SFtpTask_jscape t = new SFtpTask_jscape(par, stopper);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.getExitCode();
                stopper.setTaskStopped(true);
                t = null;
            } else
            if (taskType.equals("TaskTypes.SFTP_MONITOR")) {
                SFtpMonitorTask_jscape t = new SFtpMonitorTask_jscape(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.SFTP_SYNCHRONIZE")) {
                SFtpSynchronizeTask t = new SFtpSynchronizeTask(par);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                t = null;
            } else
            if (taskType.equals("TaskTypes.VISUAL_SCRIPT")) {
                // The stopper lets the web interface and the task tester stop, pause and continue
                // this run; it is dropped when the run ends.
                TaskStopper stopper = new TaskStopper(taskTitle, Integer.parseInt(instance));
                VisualScriptTask t = new VisualScriptTask(par, stopper);
                t.setPriority(priority);
                t.start();
                t.join();
                exitCode = t.exitCode;
                stopper.setTaskStopped(true);
                t = null;
            }

            Date endTime = new Date();
            // Elapsed milliseconds. A start at 1000 and an end at 3500 give 2500, and Math.abs
            // keeps the result positive if the system clock is set back during the run.
            long runTime =
                Math.abs(endTime.getTime() - startTime.getTime());
            VariableUtilities.setDynamicVariable(
                                         taskTitle + "::LastRunEndTime",
                                         df.format(endTime));
            VariableUtilities.setDynamicVariable(
                                         taskTitle + "::LastRunRunTime",
                                         Long.toString(runTime));
            // Stored both under the title and as the global LastExitCode, so later steps can read
            // the outcome either by name or as the most recent run.
            VariableUtilities.setDynamicVariable(
                                         taskTitle + "::ExitCode",
                                         Integer.toString(exitCode));
            VariableUtilities.setDynamicVariable("LastExitCode",
                                         Integer.toString(exitCode));


            // The end header repeats the run number and adds the exit code and the run time in
            // milliseconds, matching the start header written earlier.
            header = Messages.getString(taskType) + " - " + taskTitle + Messages.getString("Task.endIns") + " = " + instance + " , " + Messages.getString("Task.exiCodMsg") + " = " + Integer.toString(exitCode) + Messages.getString("Task.runTimMsg") + " = " + Long.toString(runTime);
            logResponseData(header, taskLogFile);

            // The title is removed before endSynchronize is called, so isTaskRunning already
            // returns false while the synchronizer is being released.
            TASKS_RUNNING.remove(taskTitle);
            ScheduleSynchronizer.endSynchronize(taskTitle, instance);
            return exitCode;
        } catch (Exception e) {
            // On this path only the running entry is cleared, and the exception's message is
            // logged at debug level before the generic error lines.
            TASKS_RUNNING.remove(taskTitle);
            Log.log(Log.debug, e.getLocalizedMessage());
            Log.log(Log.out,
                    "Error occurred while launching task: " + taskTitle);
            Log.log(Log.act,
                    "Error occurred while launching task: " + taskTitle);
        }
        // Reached only through the catch, because the try block returns on every other path.
        return 111;
    }

    /**
     * Writes one message to the activity log, the output log and the given task log file, in that
     * order.
     */
    static void logResponseData(String message, File taskLogFile) {
        Log.log(Log.act, message);
        Log.log(Log.out, message);
        Log.log(taskLogFile, message);
    }

    /**
     * Returns the next run number for a title: the stored "<title>::Instance" value plus one. For
     * example, "41" gives "42". A missing file, a missing key or a non-numeric value gives "1".
     * "2147483647" wraps to "-2147483648". The new number is stored before it is returned.
     */
    static synchronized String getTaskInstance(String taskTitle) {
        // Because the method is static and synchronized, concurrent launches of any titles take
        // their turn on the Task class lock.
        try {
            // Each title has its own properties file in the variables folder, and the key read
            // from it is "<title>::Instance".
            String variableFile = Paths.VARIABLES_FOLDER + File.separator + taskTitle;
            Properties props =
                UtilityMethods.loadProperties(variableFile);
            String instance =
                props.getProperty(taskTitle + "::" + instanceKey);
            try {
                // parseInt also throws on null, so a missing key falls to the catch and gives "1".
                int inst = Integer.parseInt(instance);
                inst++;
                instance = Integer.toString(inst);
            } catch (Exception e1) {
                instance = "1";
            }
            // Stored while this method holds its lock, so a concurrent launch of the same title
            // reads the new count and gets the next number.
            VariableUtilities.setDynamicVariable(taskTitle + "::" + instanceKey, instance);
            return instance;
        } catch (Exception e) {
            // An exception from loading the file or from storing the variable is logged, and the
            // method then returns "1".
            Log.debug(e);
        }
        return "1";
    }

    /**
     * Builds an object through the given constructor. Any of the four reflective exceptions caught
     * here is logged, and null is returned instead, so callers must be ready for null.
     */
    public static Object createObject(Constructor constructor, Object[] arguments) {
        Object object = null;
        try {
            // Exceptions not caught below, such as an Error thrown while the class initializes,
            // leave the method and reach the caller.
            object = constructor.newInstance(arguments);
        } catch (InstantiationException e) {
            Log.debug(e);
        } catch (IllegalAccessException e) {
            Log.debug(e);
        } catch (IllegalArgumentException e) {
            Log.debug(e);
        } catch (InvocationTargetException e) {
            Log.debug(e);
        }
        return object;
    }

    /**
     * Loads a task class by name, runs an instance of it as a thread and returns its public
     * exitCode field. Returns 100 when any step fails.
     */
    public static int runCustomTask(String[] par, String classname) {
        try {
            // The class must have a public constructor that takes exactly one String[], because
            // getConstructor only finds public constructors.
            Class[] parameterTypes = new Class[] { String[].class };
            Class taskClass = Class.forName(classname);
            Constructor constructor =
                taskClass.getConstructor(parameterTypes);
            // par is wrapped in an Object array, so the whole String[] is passed as the
            // constructor's single argument and not spread across several.
            Object[] arguments = new Object[] { par };
            // If createObject returns null, the setPriority call below throws
            // NullPointerException, and the result is 100. A class that is not a Thread fails the
            // cast and also gives 100.
            Thread cmt = (Thread)createObject(constructor, arguments);
            // Custom tasks always run at normal priority and ignore the scheduler priority
            // setting.
            cmt.setPriority(Thread.NORM_PRIORITY);
            cmt.start();
            // The exit field is read only after join, so the value is the one the thread left when
            // it finished.
            cmt.join();
            Field exitField = taskClass.getField("exitCode");
            // Field.get boxes an int field into an Integer, so the cast works for either int or
            // Integer. A null Integer throws when it is unboxed on return and gives 100.
            Integer exitCodeValue = (Integer)exitField.get(cmt);
            cmt = null;
            return exitCodeValue;
        } catch (Exception e) {
            Log.debug(e);
        }
        return 100;
    }

    /**
     * Loads the scheduler settings file on every call and returns NORMAL_PRIORITY when the key is
     * absent.
     */
    public static String getPriority() {
        Properties props =
            UtilityMethods.loadProperties(Paths.SCHEDULER_SETTINGS_FILEPATH);
        return props.getProperty(PRIORITY_KEY, NORMAL_PRIORITY);
    }

    /**
     * Loads the settings, replaces only the priority key and saves them again, so the file's other
     * settings are written back with it.
     */
    public static void setPriority(String priority) {
        Properties props =
            UtilityMethods.loadProperties(Paths.SCHEDULER_SETTINGS_FILEPATH);
        props.put(PRIORITY_KEY, priority);
        UtilityMethods.saveProperties(props,
                                      Paths.SCHEDULER_SETTINGS_FILEPATH,
                                      propFileHeader);
    }

    /**
     * Returns a copy of the titles of the tasks running now.
     */
    public static Vector getTasksRunning() {
        return new Vector(TASKS_RUNNING);
    }

    /**
     * Compares with equals against the current entries, so the result can change right after it is
     * returned while other launches add or remove titles.
     */
    public static boolean isTaskRunning(String taskTitle) {
        return TASKS_RUNNING.contains(taskTitle);
    }
}
