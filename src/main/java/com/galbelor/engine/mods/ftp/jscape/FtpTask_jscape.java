/*
 * Runs one FTP task on its own thread: it reads a positional parameter array, connects through a
 * server profile, and then downloads, uploads or deletes files, reporting the outcome as an exit
 * code. run calls ftpTask, which resets state and zeroes the task's dynamic variables, then calls
 * loadTaskData, logonToServer and one of ftpGetFiles, ftpPutFiles or ftpDelFiles in that order,
 * stopping at the first step that fails. The fields filled by loadTaskData and the FileTransfer
 * connection opened by logonToServer are shared by every later step. Get and put hand the walk to
 * FtpGetDirTree_jscape or FtpPutDirTree_jscape and then publish that walker's counters to the logs
 * and to dynamic variables.
 */
package com.galbelor.engine.mods.ftp.jscape;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskStopper;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.AppendFilenameCode;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.Statistics;
import com.galbelor.engine.utils.UtilityMethods;
import com.jscape.filetransfer.FileTransfer;
import com.jscape.filetransfer.FileTransferException;
import com.jscape.filetransfer.FileTransferRemoteFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Holds one task's settings and its connection in package-visible fields; ftpTask resets the ones
 * it needs at the start of a run, so an instance keeps the state of a single run at a time.
 */
public class FtpTask_jscape extends Thread {

    int totalLogs;

    /**
     * Settings filled by loadTaskData, most of them variable-expanded; logonToServer and the
     * subdirectory steps later rewrite remoteDir and localDir, so their final values can differ
     * from the parameters.
     */
    String origFile = "", profile, localDir, remoteDir, remoteFile, fileFilter;
    String renameFileFilter, folderFilter;
    String ftpType, ftpOption, username = "", password = "", dateValue;
    /**
     * Kept as the text "true" or "false" and passed on to the walkers unparsed.
     */
    String maintainTimestamp = "false";
    String resetTimestamp = "false";
    String periodType;
    String comparisonType, subdirectory = "", permissions = "", localFile, localPath;
    /**
     * Expanded from par[6] and handed to the walkers unchanged.
     */
    String appendToFilename = "None";
    /**
     * ftpTask sets this to "false", and logonToServer replaces it with the style reported by the
     * connector before any listing is parsed.
     */
    String listStyle = "Auto Detect";
    String host = "", port = "", proxyHost = "", proxyPort = "", useProxy = "false", taskTitle, taskType;
    String tempExt = "", locBackDir = "", remBackDir = "", detailedLogging = "false", header;
    String stagingDir = "";
    String passive, remotePath;

    /**
     * Parsed from par[29]; an empty value counts as 0, and non-numeric text makes loadTaskData
     * fail with exit code 100.
     */
    int offset;

    /**
     * The run's only connection: opened in logonToServer and disconnected in the finally block of
     * whichever transfer method runs.
     */
    FileTransfer fileTransfer;

    /**
     * The task's own log under Paths.TASKLOGS_FOLDER, named by the task title; it is null until
     * ftpTask sets it, which is why logResponseData checks it.
     */
    File taskLogFile;

    /**
     * Scratch values for the entry being handled in ftpDelFiles, together with modified; each loop
     * pass overwrites them.
     */
    long size;

    Object[][] logData, tempLogData;

    Object maxLogRows;

    Date modified;

    // Boolean parameters to be set either true or false.
    boolean debug, transferNew, logTransfer, transferNewLog, dateBased,
            subDirs, delSource,
            backupLocal, backupRemote, useStaging, tempFile;

    ArrayList dirListArray;

    // Firewall parameters
    String firewall, fireHost, firePort, fireUser, firePassword, fireType;

    String[] par;
    /**
     * The run's result: 0 when nothing was done, -100 when at least one file was handled, and 1 on
     * a failure. Other values are 10 for a listing or setup error, 11 when the connection was lost
     * before the end, 99 when the run was stopped and 100 for bad parameters. logonToServer leaves
     * 2 when the connector returns no connection.
     */
    public int exitCode;

    // FTP Type
    static public String AUTO_MODE = "FtpTask.AUTO_MODE";
    /**
     * Compared with par[4] using equals; only BINARY and ASCII change the mode in logonToServer,
     * so AUTO_MODE and any other value leave the library's mode as it is.
     */
    static public String BINARY = "FtpTask.BINARY";
    static public String ASCII = "FtpTask.ASCII";

    // FTP Option
    static public String PUT_FILES = "FtpTask.PUT_FILES";
    /**
     * Compared with par[5] in ftpTask to pick the operation; a value that matches none of the
     * three only logs a message.
     */
    static public String GET_FILES = "FtpTask.GET_FILES";
    static public String DELETE_FILES = "FtpTask.DELETE_FILES";

    /**
     * May be null when the one-argument constructor is used; ftpDelFiles then skips stop checks,
     * and the walkers receive null through setTaskStopper.
     */
    private TaskStopper taskStopper;

    //=====================================
    // For console output redirection
    PrintStream orgStream = null;
    /**
     * Saved before the debug redirect in loadTaskData, so that the transfer methods and ftpTask
     * can put back the console streams.
     */
    PrintStream orgErrStream = null;
    PrintStream fileStream = null;

    /**
     * Code running this thread sees only the exitCode field, so the result of ftpTask is stored
     * there (the stop code 99 and the delete result -100 are only returned).
     */
    public void run() {
        exitCode = ftpTask(par);
    }

    public FtpTask_jscape(String[] par) {
        // Runs with no TaskStopper, so the stop check in ftpDelFiles is skipped.
        this(par, null);
    }

    public FtpTask_jscape(String[] par, TaskStopper stopper) {
        // The array is stored as given and is read by index only when ftpTask runs.
        this.par = par;
        this.taskStopper = stopper;
    }


    // *******************************************************

    int ftpTask(String[] par) {
        try {

            // Each call starts from these defaults so that values from an earlier call on the same
            // instance do not carry over; loadTaskData then overwrites most of them.
            subDirs = false;
            exitCode = 0;
            dateBased = false;
            username = "";
            password = "";
            passive = "false";
            delSource = false;
            backupLocal = false;
            backupRemote = false;
            tempFile = false;
            transferNew = false;
            logTransfer = false;
            appendToFilename = "None";
            listStyle = "false";
            host = "";
            port = "";
            proxyHost = "";
            proxyPort = "";
            useProxy = "false";
            dateValue = "1000";
            taskType = Messages.getString("TaskTypes.FTP-J");
            taskTitle = par[0];
            // Prefix for most messages; for example, a task titled Nightly gives "<task type> -
            // Nightly - ".
            header = taskType + " - " + taskTitle + " - ";
            // Set before any logging, so that logResponseData also writes to the task log from
            // here on.
            taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

            //Initialize dynamic variables
            VariableUtilities.setDynamicVariable(taskTitle + "::TotalFiles", "0");
            VariableUtilities.setDynamicVariable(taskTitle + "::LocBackup", "0");
            VariableUtilities.setDynamicVariable(taskTitle + "::FailLocBackup", "0");
            VariableUtilities.setDynamicVariable(taskTitle + "::RemBackup", "0");
            VariableUtilities.setDynamicVariable(taskTitle + "::FailRemBackup", "0");
            VariableUtilities.setDynamicVariable(taskTitle + "::FilesDeleted", "0");
            VariableUtilities.setDynamicVariable(taskTitle + "::DeleteFailed", "0");
            VariableUtilities.setDynamicVariable(taskTitle + "::FailRename", "0");
            VariableUtilities.setDynamicVariable(taskTitle + "::PassFilename", "0");
            VariableUtilities.setDynamicVariable(taskTitle + "::PassDate", "0");
            VariableUtilities.setDynamicVariable(taskTitle + "::PassNew", "0");
            VariableUtilities.setDynamicVariable(taskTitle + "::FailedXfers", "0");
            VariableUtilities.setDynamicVariable(taskTitle + "::FilesXfered", "0");

            // A failure in loadTaskData or logonToServer returns here with that step's exit code
            // and leaves every dynamic variable above at "0"; the transfer methods overwrite them
            // only after finishing their pass.
            if (!loadTaskData(par)) {
                return (exitCode);
            }

            // At this point exitCode is 2 when the connector gave no connection and 1 when logon
            // threw.
            if (!logonToServer()) {
                return (exitCode);
            }

            // An unmatched option falls through to the final return with exitCode 0, since a
            // successful logon leaves it at 0.
            if (ftpOption.equals(GET_FILES)) {
                return (ftpGetFiles());
            } else if (ftpOption.equals(PUT_FILES)) {
                return (ftpPutFiles());
            } else if (ftpOption.equals(DELETE_FILES)) {
                return (ftpDelFiles());
            } else {
                logResponseData(header + "put/get/delete are not set");
            }
        } catch (Exception err) {
            // Exceptions that the steps do not catch end here; the message goes straight to both
            // logs, and the exitCode reached so far is returned.
            Log.debug(err);
            String error = header + err.getLocalizedMessage();
            Log.log(Log.out, error);
            Log.log(taskLogFile, error);
        } finally {
            // The debug file is closed once the run is over.
            if (fileStream != null) {
                // Only set when loadTaskData opened the debug file; both streams are restored
                // before the file is closed, because the transfer methods restore only standard
                // output.
                System.setOut(orgStream);
                System.setErr(orgErrStream);
                fileStream.close();
            }
        }

        return (exitCode);
    }

    // *******************************************************
    boolean loadTaskData(String[] par) {
        // Reads par by fixed position, indexes 1 to 33, and expands variables in the path, filter
        // and profile entries; it returns false with exitCode 10 or 100 to stop the run.
        try {
            // Load task parameters.

            remoteDir = GetVariables.parseVariables(par[1].trim());
            // par[1] is trimmed before expansion but par[2] is not, so leading or trailing spaces
            // in the local directory stay in the path.
            localDir = GetVariables.parseVariables(par[2]);

            File localDirFile = new File(localDir);

            // A missing local directory is created for every operation; the result of mkdirs is
            // not checked, so a failure appears later, for a put as exit code 10 from the local
            // listing.
            if (!localDirFile.isDirectory()) {
                logResponseData("Local directory does not exist.  Creating directory : " + localDirFile.getAbsolutePath());

                localDirFile.mkdirs();
            }

            fileFilter = GetVariables.parseVariables(par[3]);
            ftpType = par[4].trim();
            ftpOption = par[5].trim();

            appendToFilename = GetVariables.parseVariables(par[6].trim());
            // Boolean.parseBoolean yields true for "true" in any letter case. The flags below use
            // equals and accept only the exact lowercase "true".
            logTransfer = Boolean.parseBoolean(par[7].trim());
            transferNew = Boolean.parseBoolean(par[8].trim());

            if (par[9].equals("true")) {
                subDirs = true;
            } else {
                subDirs = false;
            }

            profile = GetVariables.parseVariables(par[10]);

            if (par[11].equals("true")) {
                dateBased = true;
            } else {
                dateBased = false;
            }

            // Kept as text and passed to daysVerify and the walkers together with comparisonType
            // and periodType.
            dateValue = par[12];

            if (par[13].equals("true")) {
                delSource = true;
            } else {
                delSource = false;
            }

            if (par[14].equals("true")) {
                tempFile = true;
            } else {
                tempFile = false;
            }

            // Suffix for temporary names, passed to the walkers along with the tempFile flag.
            tempExt = par[15];

            if (par[16].equals("true")) {
                backupLocal = true;
            } else {
                backupLocal = false;
            }

            locBackDir = GetVariables.parseVariables(par[17]);

            // Checked only when local backup is on; a missing backup directory stops the task with
            // exit code 10 before any connection is made.
            if (backupLocal) {
                File backupDirFile = new File(locBackDir);

                if (!backupDirFile.isDirectory()) {
                    logResponseData(Messages.getString("FtpTask.invBackDirErrMsg"));
                    exitCode = 10;
                    return (false);
                }
            }

            if (par[18].equals("true")) {
                backupRemote = true;
            } else {
                backupRemote = false;
            }

            // Unlike locBackDir, this path is not checked before connecting.
            remBackDir = GetVariables.parseVariables(par[19]);

            maintainTimestamp = par[20];

            if (par[21].equals("true")) {
                transferNewLog = true;
            } else {
                transferNewLog = false;
            }

            comparisonType = par[22];
            periodType = par[23];
            resetTimestamp = par[24];
            subdirectory = GetVariables.parseVariables(par[25]);
            if (par[26].equals("true")) {
                useStaging = true;
            } else {
                useStaging = false;
            }
            stagingDir = GetVariables.parseVariables(par[27]);
            permissions = par[28];
            String soffset = par[29];
            // An empty offset becomes "0" so that parseInt does not throw; for example, "" gives 0
            // and "15" gives 15.
            if (soffset.equals("")) {
                soffset = "0";
            }
            offset = Integer.parseInt(soffset);
            folderFilter = GetVariables.parseVariables(par[30]);
            renameFileFilter = GetVariables.parseVariables(par[31]);
            // Compared with "true" in logonToServer to decide whether a transfer listener is
            // passed to the connector.
            detailedLogging = par[32];

            // When set, standard output and error are sent to Log.debug for the rest of the run.
            // The finally blocks of the transfer methods put back standard output; ftpTask puts
            // back both and closes the file.
            if (par[33].equals("true")) {
                debug = true;
                try {

                    orgStream = System.out;
                    orgErrStream = System.err;
                    fileStream = new PrintStream(new FileOutputStream(Log.debug, true));
                    System.setOut(fileStream);
                    System.setErr(fileStream);
                    // This exception is caught by the second handler below, which prints a marker
                    // line and the stack trace into the now-redirected debug file.
                    throw new Exception("Debug Test Exception");

                } catch (FileNotFoundException fnfEx) {
                    // Reached only when the debug file cannot be opened; setOut has not run yet,
                    // so this goes to the original console and the run continues without
                    // redirection.
                    System.out.println("Error in Debug IO Redirection");
                    fnfEx.printStackTrace();

                } catch (Exception ex) {
                    System.out.println("Redirecting Debug output & exceptions to file");
                    ex.printStackTrace();
                }
            } else {
                debug = false;
            }

            return (true);
        } catch (Exception e) {
            // Any parse or index error, such as a par array with fewer than 34 entries, ends
            // loading with exit code 100.
            exitCode = 100;
            Log.debug(e);
            logResponseData(header + Messages.getString("FtpTask.failLoadErrMsg"));
            return (false);
        }
    }

    // *******************************************************
    void logResponseData(String res) {
        // Each message goes to the general log; the task log is added only once taskLogFile is
        // set.
        Log.log(Log.out, res);

        if (taskLogFile != null) {
            Log.log(taskLogFile, res);
        }
    }

    // *******************************************************

    boolean logonToServer() {
        // Connect to FTP server and log on the appropriate user.

        try {
            // exitCode stays 2 if the connector returns null, any exception sets it to 1, and
            // success resets it to 0.
            exitCode = 2;

            FtpConnect_jscape connector = new FtpConnect_jscape();

            // With detailed logging, a MyFileTransferListener bound to the task log and header is
            // passed to the connector; otherwise null is passed.
            if (detailedLogging.equals("true")) {
                fileTransfer = connector.connect(profile, taskLogFile, header,
                        new MyFileTransferListener(taskLogFile, header), debug);
            } else {
                fileTransfer = connector.connect(profile, taskLogFile, header, null, debug);
            }

            if (fileTransfer == null) {
                logResponseData("Failed to connect to Server");
                return (false);
            } else {

                // Replaces the "false" placeholder set in ftpTask before any directory list is
                // parsed.
                listStyle = connector.getListStyle();
                listStyle = listStyle.trim();

                // Display default directory
                String msg = Messages.getString("FtpTask.defDirMsg") + fileTransfer.getDir();
                this.logResponseData(msg);
                exitCode = 4;
                // Set to a specific directory if necessary
                if (remoteDir.length() > 0) {
                    // An empty remoteDir keeps the server's default directory shown above.
                    fileTransfer.setDir(remoteDir);
                }

                FtpUtilities_jscape fu = new FtpUtilities_jscape();

                // remoteDir is replaced by the working directory that FtpUtilities_jscape reads
                // back from the server, so later paths such as remoteDir + "/" + name are built
                // from it rather than from the parameter text.
                remoteDir = fu.getWorkingDirectory(fileTransfer);

                // Clean up the local path
                if (localDir.endsWith(File.separator)) {
                    localDir = localDir.substring(0, (localDir.length() - 1));
                }

                // Display current directory
                msg = Messages.getString("FtpTask.currFtpDirMsg") + fileTransfer.getDir();
                this.logResponseData(msg);
                exitCode = 5;

                if (ftpType.equals(BINARY)) {
                    fileTransfer.setBinary();
                } else if (ftpType.equals(ASCII)) {
                    fileTransfer.setAscii();
                }
            }
            exitCode = 0;
            return (true);
        } catch (Exception e) {
            Log.debug(e);
            logResponseData(e.getLocalizedMessage());
            if (fileTransfer.isConnected()) {
                try {
                    fileTransfer.disconnect();
                } catch (Exception se) {
                }
            }
            // Any exception during connection, directory change or mode setting gives exit code 1,
            // after the connection is closed if it is still open.
            exitCode = 1;
            return (false);
        }
    }

    // *******************************************************
    int ftpDelFiles() {
        // Deletes matching files in remoteDir only; entries that are directories are skipped and
        // not descended into.
        try {
            CustomFileTransferRemoteFile[] fileList = null;

            // The parser lists remoteDir with the list style found at logon; each entry gives a
            // name, a size and a directory flag.
            FtpDirectoryListParser_jscape fdlp =
                    new FtpDirectoryListParser_jscape(fileTransfer, remoteDir, listStyle);

            fileList = fdlp.getFileList();

            // Verify that fileList is not null
            if (fileList == null) {
                // A null list means the listing failed, reported as exit code 10; the finally
                // block below still runs and disconnects.
                logResponseData(Messages.getString("FtpTask.failObtDirListMsg"));
                exitCode = 10;
                return (10);
            }

            if (Log.isDirListingDebug()) {
                outputRemoteDirList(fileList, remoteDir);
            }

            int filesDeleted = 0;
            int totalFiles = 0;
            int passName = 0;
            int passDate = 0;
            int deleteFailed = 0;
            // The counters narrow in order: non-directories count toward totalFiles, name matches
            // among them toward passName, and date matches among those toward passDate; each of
            // these is then either deleted or counted as failed. For example, 10 entries with 2
            // directories, 5 matching names, 3 within the date range and 1 refused delete give 8,
            // 5, 3, 1 failed and 2 deleted.
            for (int i = 0; i < fileList.length; i++) {
                // Take the opportunity to stop, if requested.
                if (taskStopper != null) {
                    // Checked once per entry, before any server call; returning 99 still runs the
                    // finally block, which disconnects or, when the connection is already gone,
                    // replaces 99 with 11.
                    if (taskStopper.checkPoint() == TaskStopper.SHOULD_STOP) {
                        taskStopper.setTaskStopped(true);
                        return (99);
                    }
                }

                remoteFile = fileList[i].getFilename();
                size = fileList[i].getFilesize();
                // The full path is used only to read the timestamp, which is fetched for every
                // entry, directories included; deleteFile below receives the bare name, relative
                // to the server's current directory.
                String remotePath = remoteDir + "/" + remoteFile;
                modified = fileTransfer.getFileTimestamp(remotePath);
                if (!(fileList[i].isDirectory())) {
                    totalFiles += 1;
                    if (FilenameFilter.accept(remoteFile, fileFilter)) {
                        passName += 1;
                        // Without date-based filtering, every name match passes the date step;
                        // with it, daysVerify checks the timestamp against dateValue using
                        // comparisonType and periodType.
                        if ((!dateBased) || (new FtpUtilities_jscape().daysVerify(modified, dateValue, comparisonType, periodType, taskLogFile))) {
                            passDate += 1;
                            try {
                                logResponseData(Messages.getString("FtpTask.delMsg") + remoteFile +
                                        Messages.getString("FtpTask.sizeMsg") + Long.toString(size));
                                try {
                                    fileTransfer.deleteFile(remoteFile);
                                    filesDeleted += 1;
                                    logResponseData(Messages.getString("FtpTask.del2Msg") + remoteFile +
                                            Messages.getString("FtpTask.sizeMsg") + Long.toString(size));

                                } catch (FileTransferException fte) {
                                    Log.debug(fte);
                                    deleteFailed += 1;
                                    logResponseData(Messages.getString("FtpTask.failDelMsg") + remoteFile +
                                            Messages.getString("FtpTask.sizeMsg") + Long.toString(size));
                                }
                            } catch (Exception e) {
                                Log.debug(e);
                                logResponseData(e.getLocalizedMessage());
                                exitCode = 1;
                            }
                        }
                    }
                }
            }
            logResponseData(Messages.getString("FtpTask.ftpDelSummMsg"));
            logResponseData(Messages.getString("FtpTask.totFilesMsg") + " = " + Integer.toString(totalFiles));
            logResponseData(Messages.getString("FtpTask.c1CritMsg") + " = " + Integer.toString(passName));
            logResponseData(Messages.getString("FtpTask.c2CritMsg") + " = " + Integer.toString(passDate));
            logResponseData(Messages.getString("FtpTask.totFilesNotDelMsg") + " = " + Integer.toString(deleteFailed));
            logResponseData(Messages.getString("FtpTask.totFileDelMsg") + " = " + Integer.toString(filesDeleted));

            //Set dynamic values
            VariableUtilities.setDynamicVariable(taskTitle + "::TotalFiles", Integer.toString(totalFiles));
            VariableUtilities.setDynamicVariable(taskTitle + "::PassFilename", Integer.toString(passName));
            VariableUtilities.setDynamicVariable(taskTitle + "::PassDate", Integer.toString(passDate));
            VariableUtilities.setDynamicVariable(taskTitle + "::DeleteFailed", Integer.toString(deleteFailed));
            VariableUtilities.setDynamicVariable(taskTitle + "::FilesDeleted", Integer.toString(filesDeleted));

            // A failed delete gives 1, as in get and put; otherwise -100 reports at least one
            // deletion.
            if (deleteFailed > 0) {
                return (1);
            }
            // For example, 2 deleted with 1 failed returns 1, 2 deleted with none failed returns
            // -100, and nothing deleted returns 0.
            if (filesDeleted > 0) {
                return (-100);
            }
            return (0);
        } catch (Exception e) {
            Log.debug(e);
            logResponseData(e.getLocalizedMessage());
            exitCode = 1;
            return (1);
        } finally {
            // Only standard output is restored here; afterwards, ftpTask's own finally block
            // restores standard error and closes the debug file.
            if (debug) {
                System.setOut(orgStream);
            }
            // A return inside finally replaces any result from the try or catch, so a connection
            // that is already closed makes the method report 11, even after a stop request or a
            // successful pass.
            if (fileTransfer.isConnected()) {
                try {
                    fileTransfer.disconnect();
                } catch (Exception e) {
                }
            } else {
                logResponseData("Connection disconnected prematurely.  Setting exit code = 11");
                exitCode = 11;
                return (11);
            }
        }
    }

    // *******************************************************
    int ftpGetFiles() {
        // Downloads through FtpGetDirTree_jscape; this method lists the directory, prepares the
        // subdirectory, publishes the walker's counters and picks the exit code.
        CustomFileTransferRemoteFile[] fileList = null;

        // The listing happens before the try, so a null listing returns 10 without reaching the
        // finally block below.
        FtpDirectoryListParser_jscape fdlp =
                new FtpDirectoryListParser_jscape(fileTransfer, remoteDir, listStyle);

        fileList = fdlp.getFileList();

        // Verify that fileList is not null
        if (fileList == null) {
            logResponseData(Messages.getString("FtpTask.failObtDirListMsg"));
            exitCode = 10;
            return (10);
        }

        if (Log.isDirListingDebug()) {
            outputRemoteDirList(fileList, remoteDir);
        }

        // Create a subdirectory if necessary
        if (!subdirectory.equals("AppendFilenameCode.APPEND_NONE") &&
                !subdirectory.equalsIgnoreCase("") && !subdirectory.equalsIgnoreCase("none")
                && !subdirectory.equalsIgnoreCase("no")) {
            // Skipped when the setting is empty, "none" or "no" in any letter case, or exactly
            // "AppendFilenameCode.APPEND_NONE"; otherwise localDir may move into the new
            // subdirectory before the walker is built.
            makeLocalSubdirectory();
        }
        try {

            // The walker is built from the current field values, so the subdirectory step above
            // has to run first for its path to be used.
            FtpGetDirTree_jscape fgdt = new FtpGetDirTree_jscape(fileTransfer, localDir, remoteDir, fileFilter,
                    appendToFilename, subDirs, backupLocal, locBackDir, backupRemote, remBackDir, useStaging,
                    stagingDir, tempFile, tempExt, dateBased, comparisonType, dateValue, periodType, logTransfer,
                    delSource, transferNew, offset, transferNewLog, listStyle, maintainTimestamp, true, taskLogFile);
            // All setters are called before startFileWalker; the counters read below are read
            // after it returns.
            fgdt.setTaskStopper(taskStopper);
            fgdt.setTransferMode(ftpType);
            fgdt.setFolderFilter(folderFilter);
            fgdt.setRenameFileFilter(renameFileFilter);
            fgdt.startFileWalker();

            // Logs one summary line per walker counter, then copies the counters into the task's
            // dynamic variables, overwriting the zeros set by ftpTask.
            logResponseData(Messages.getString("FtpTask.ftpSessSumm"));
            logResponseData(Messages.getString("FtpTask.totFilesMsg") + " = " + Integer.toString(fgdt.totalFiles));
            logResponseData(Messages.getString("FtpTask.totLocBackMsg") + " = " + Integer.toString(fgdt.locBackup));
            logResponseData(Messages.getString("FtpTask.totLocFailBackMsg") + " = " + Integer.toString(fgdt.locFailBackup));
            logResponseData(Messages.getString("FtpTask.totRemBackMsg") + " = " + Integer.toString(fgdt.remBackup));
            logResponseData(Messages.getString("FtpTask.totRemFailBackMsg") + " = " + Integer.toString(fgdt.remFailBackup));
            logResponseData(Messages.getString("FtpTask.totStagingMsg") + " = " + Integer.toString(fgdt.staged));
            logResponseData(Messages.getString("FtpTask.totFailStagingMsg") + " = " + Integer.toString(fgdt.stagedFail));
            logResponseData(Messages.getString("FtpTask.totSouDelMsg") + " = " + Integer.toString(fgdt.sourceDeleted));
            logResponseData(Messages.getString("FtpTask.totSouFailDelMsg") + " = " + Integer.toString(fgdt.sourceFailDeleted));
            logResponseData(Messages.getString("FtpTask.totFailRenMsg") + " = " + Integer.toString(fgdt.tempFailRename));
            logResponseData(Messages.getString("CopyTask.numFilesPassFolderFilterMsg") + " = " + Integer.toString(fgdt.passFolderFilter));
            logResponseData(Messages.getString("FtpTask.c1CritMsg") + " = " + Integer.toString(fgdt.passName));
            logResponseData(Messages.getString("FtpTask.c2CritMsg") + " = " + Integer.toString(fgdt.passDate));
            logResponseData(Messages.getString("FtpTask.c3CritMsg") + " = " + Integer.toString(fgdt.passNew));
            logResponseData(Messages.getString("FtpTask.totFailTransMsg") + " = " + Integer.toString(fgdt.failXfers));
            logResponseData(Messages.getString("FtpTask.totFilDownMsg") + " = " + Integer.toString(fgdt.filesXfered));

            //Set dynamic values
            VariableUtilities.setDynamicVariable(taskTitle + "::TotalFiles", Integer.toString(fgdt.totalFiles));
            VariableUtilities.setDynamicVariable(taskTitle + "::LocBackup", Integer.toString(fgdt.locBackup));
            VariableUtilities.setDynamicVariable(taskTitle + "::FailLocBackup", Integer.toString(fgdt.locFailBackup));
            VariableUtilities.setDynamicVariable(taskTitle + "::RemBackup", Integer.toString(fgdt.remBackup));
            VariableUtilities.setDynamicVariable(taskTitle + "::FailRemBackup", Integer.toString(fgdt.remFailBackup));
            VariableUtilities.setDynamicVariable(taskTitle + "::FilesDeleted", Integer.toString(fgdt.sourceDeleted));
            VariableUtilities.setDynamicVariable(taskTitle + "::DeleteFailed", Integer.toString(fgdt.sourceFailDeleted));
            VariableUtilities.setDynamicVariable(taskTitle + "::FailRename", Integer.toString(fgdt.tempFailRename));
            VariableUtilities.setDynamicVariable(taskTitle + "::PassFilename", Integer.toString(fgdt.passName));
            VariableUtilities.setDynamicVariable(taskTitle + "::PassDate", Integer.toString(fgdt.passDate));
            VariableUtilities.setDynamicVariable(taskTitle + "::PassNew", Integer.toString(fgdt.passNew));
            VariableUtilities.setDynamicVariable(taskTitle + "::FailedXfers", Integer.toString(fgdt.failXfers));
            VariableUtilities.setDynamicVariable(taskTitle + "::FilesXfered", Integer.toString(fgdt.filesXfered));

            // These five variables are not zeroed by ftpTask; each holds the walker's list as
            // built, or "NO_FAILED_FILENAMES" when that list is empty.
            if (fgdt.failedFilenames.length() > 0) {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedFilenames", fgdt.failedFilenames.toString());
            } else {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedFilenames", "NO_FAILED_FILENAMES");
            }

            if (fgdt.failedLocalBackupFilenames.length() > 0) {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedLocalBackupFilenames", fgdt.failedLocalBackupFilenames.toString());
            } else {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedLocalBackupFilenames", "NO_FAILED_FILENAMES");
            }

            if (fgdt.failedRemoteBackupFilenames.length() > 0) {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedRemoteBackupFilenames", fgdt.failedRemoteBackupFilenames.toString());
            } else {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedRemoteBackupFilenames", "NO_FAILED_FILENAMES");
            }

            if (fgdt.failedStagingFilenames.length() > 0) {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedStagingFilenames", fgdt.failedStagingFilenames.toString());
            } else {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedStagingFilenames", "NO_FAILED_FILENAMES");
            }

            if (fgdt.failedDeleteSourceFilenames.length() > 0) {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedDeleteSourceFilenames", fgdt.failedDeleteSourceFilenames.toString());
            } else {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedDeleteSourceFilenames", "NO_FAILED_FILENAMES");
            }

            // Adds this run's transferred count to the TOTAL_FILES_TRANSFERRED statistic.
            Statistics.addValue("TOTAL_FILES_TRANSFERRED", fgdt.filesXfered);

            // A failure count outranks transfers: for example, 3 transferred with 1 failed
            // transfer first gives -100 and then 1. Staging failures are not part of this test.
            exitCode = 0;
            if (fgdt.filesXfered > 0) {
                exitCode = -100;
            }
            if (fgdt.failXfers > 0 || fgdt.tempFailRename > 0 || fgdt.sourceFailDeleted > 0
                    || fgdt.remFailBackup > 0 || fgdt.locFailBackup > 0) {
                exitCode = 1;
            }
            return (exitCode);
        } catch (Exception e) {
            Log.debug(e);
            logResponseData(e.getLocalizedMessage());
            exitCode = 1;
            return (1);
        } finally {
            if (debug) {
                System.setOut(orgStream);
            }
            // Same closing rules as ftpDelFiles: a connection that is already closed here turns
            // any result into 11.
            if (fileTransfer.isConnected()) {
                try {
                    fileTransfer.disconnect();
                } catch (FileTransferException fte) {
                    // Here a failing disconnect is written to the debug log; the other two
                    // transfer methods ignore it.
                    Log.debug(fte);
                }
            } else {
                logResponseData("Connection disconnected prematurely.  Setting exit code = 11");
                exitCode = 11;
                return (11);
            }
        }
    }

    // *******************************************************
    int ftpPutFiles() {
        // The local listing serves only the null check and the debug listing; the walker receives
        // localDir itself.
        File localDirFile = new File(localDir);

        // listFiles returns null when localDir is not a directory or cannot be read; that case
        // returns 10 before the try, so the finally block below does not run for it.
        File[] fileList = localDirFile.listFiles();

        // Verify that fileList is not null
        if (fileList == null) {
            logResponseData(Messages.getString("FtpTask.failObtLocDirMsg"));
            exitCode = 10;
            return (10);
        }

        if (Log.isDirListingDebug()) {
            logResponseData(UtilityMethods.outputLocalDirList(fileList, localDir));
        }

        // Create a subdirectory if necessary
        if (!subdirectory.equals("AppendFilenameCode.APPEND_NONE") &&
                !subdirectory.equalsIgnoreCase("") && !subdirectory.equalsIgnoreCase("none")
                && !subdirectory.equalsIgnoreCase("no")) {
            // Same skip rules as in ftpGetFiles, applied on the server side before the walker is
            // built.
            makeRemoteSubdirectory();
        }
        try {
            // Unlike the get walker, this one also receives resetTimestamp and permissions.
            FtpPutDirTree_jscape fpdt = new FtpPutDirTree_jscape(fileTransfer, localDir, remoteDir, fileFilter,
                    appendToFilename, subDirs, backupLocal, locBackDir, backupRemote, remBackDir, useStaging,
                    stagingDir, tempFile, tempExt, dateBased, comparisonType, dateValue, periodType, logTransfer,
                    delSource, transferNew, offset, transferNewLog, listStyle, maintainTimestamp,
                    resetTimestamp, permissions, true, taskLogFile);
            fpdt.setTaskStopper(taskStopper);
            fpdt.setTransferMode(ftpType);
            fpdt.setFolderFilter(folderFilter);
            fpdt.setRenameFileFilter(renameFileFilter);
            fpdt.startFileWalker();

            logResponseData(Messages.getString("FtpTask.ftpSessSumm"));
            logResponseData(Messages.getString("FtpTask.totFilesMsg") + " = " + Integer.toString(fpdt.totalFiles));
            logResponseData(Messages.getString("FtpTask.totLocBackMsg") + " = " + Integer.toString(fpdt.locBackup));
            logResponseData(Messages.getString("FtpTask.totLocFailBackMsg") + " = " + Integer.toString(fpdt.locFailBackup));
            logResponseData(Messages.getString("FtpTask.totRemBackMsg") + " = " + Integer.toString(fpdt.remBackup));
            logResponseData(Messages.getString("FtpTask.totRemFailBackMsg") + " = " + Integer.toString(fpdt.remFailBackup));
            logResponseData(Messages.getString("FtpTask.totStagingMsg") + " = " + Integer.toString(fpdt.staged));
            logResponseData(Messages.getString("FtpTask.totFailStagingMsg") + " = " + Integer.toString(fpdt.stagedFail));
            logResponseData(Messages.getString("FtpTask.totSouDelMsg") + " = " + Integer.toString(fpdt.sourceDeleted));
            logResponseData(Messages.getString("FtpTask.totSouFailDelMsg") + " = " + Integer.toString(fpdt.sourceFailDeleted));
            logResponseData(Messages.getString("FtpTask.totFailRenMsg") + " = " + Integer.toString(fpdt.tempFailRename));
            logResponseData(Messages.getString("CopyTask.numFilesPassFolderFilterMsg") + " = " + Integer.toString(fpdt.passFolderFilter));
            logResponseData(Messages.getString("FtpTask.c1CritMsg") + " = " + Integer.toString(fpdt.passName));
            logResponseData(Messages.getString("FtpTask.c2CritMsg") + " = " + Integer.toString(fpdt.passDate));
            logResponseData(Messages.getString("FtpTask.c3CritMsg") + " = " + Integer.toString(fpdt.passNew));
            logResponseData(Messages.getString("FtpTask.totFailTransMsg") + " = " + Integer.toString(fpdt.failXfers));
            logResponseData(Messages.getString("FtpTask.totFileUpMsg") + " = " + Integer.toString(fpdt.filesXfered));

            //Set dynamic values
            VariableUtilities.setDynamicVariable(taskTitle + "::TotalFiles", Integer.toString(fpdt.totalFiles));
            VariableUtilities.setDynamicVariable(taskTitle + "::LocBackup", Integer.toString(fpdt.locBackup));
            VariableUtilities.setDynamicVariable(taskTitle + "::FailLocBackup", Integer.toString(fpdt.locFailBackup));
            VariableUtilities.setDynamicVariable(taskTitle + "::RemBackup", Integer.toString(fpdt.remBackup));
            VariableUtilities.setDynamicVariable(taskTitle + "::FailRemBackup", Integer.toString(fpdt.remFailBackup));
            VariableUtilities.setDynamicVariable(taskTitle + "::FilesDeleted", Integer.toString(fpdt.sourceDeleted));
            VariableUtilities.setDynamicVariable(taskTitle + "::DeleteFailed", Integer.toString(fpdt.sourceFailDeleted));
            VariableUtilities.setDynamicVariable(taskTitle + "::FailRename", Integer.toString(fpdt.tempFailRename));
            VariableUtilities.setDynamicVariable(taskTitle + "::PassFilename", Integer.toString(fpdt.passName));
            VariableUtilities.setDynamicVariable(taskTitle + "::PassDate", Integer.toString(fpdt.passDate));
            VariableUtilities.setDynamicVariable(taskTitle + "::PassNew", Integer.toString(fpdt.passNew));
            VariableUtilities.setDynamicVariable(taskTitle + "::FailedXfers", Integer.toString(fpdt.failXfers));
            VariableUtilities.setDynamicVariable(taskTitle + "::FilesXfered", Integer.toString(fpdt.filesXfered));

            if (fpdt.failedFilenames.length() > 0) {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedFilenames", fpdt.failedFilenames.toString());
            } else {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedFilenames", "NO_FAILED_FILENAMES");
            }

            if (fpdt.failedLocalBackupFilenames.length() > 0) {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedLocalBackupFilenames", fpdt.failedLocalBackupFilenames.toString());
            } else {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedLocalBackupFilenames", "NO_FAILED_FILENAMES");
            }

            if (fpdt.failedRemoteBackupFilenames.length() > 0) {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedRemoteBackupFilenames", fpdt.failedRemoteBackupFilenames.toString());
            } else {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedRemoteBackupFilenames", "NO_FAILED_FILENAMES");
            }

            if (fpdt.failedStagingFilenames.length() > 0) {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedStagingFilenames", fpdt.failedStagingFilenames.toString());
            } else {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedStagingFilenames", "NO_FAILED_FILENAMES");
            }

            if (fpdt.failedDeleteSourceFilenames.length() > 0) {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedDeleteSourceFilenames", fpdt.failedDeleteSourceFilenames.toString());
            } else {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedDeleteSourceFilenames", "NO_FAILED_FILENAMES");
            }

            Statistics.addValue("TOTAL_FILES_TRANSFERRED", fpdt.filesXfered);

            // Same rules as in ftpGetFiles: -100 for any upload, replaced by 1 when any counted
            // failure occurred.
            exitCode = 0;
            if (fpdt.filesXfered > 0) {
                exitCode = -100;
            }
            if (fpdt.failXfers > 0 || fpdt.tempFailRename > 0 || fpdt.sourceFailDeleted > 0
                    || fpdt.remFailBackup > 0 || fpdt.locFailBackup > 0) {
                exitCode = 1;
            }
            return (exitCode);
        } catch (Exception e) {
            Log.debug(e);
            logResponseData(e.getLocalizedMessage());
            exitCode = 1;
            return (1);
        } finally {
            if (debug) {
                System.setOut(orgStream);
            }
            // As in the other two methods, this finally block returns 11 in place of the result
            // when the connection is already closed.
            if (fileTransfer.isConnected()) {
                try {
                    fileTransfer.disconnect();
                } catch (Exception e) {
                }
            } else {
                logResponseData("Connection disconnected prematurely.  Setting exit code = 11");
                exitCode = 11;
                return (11);
            }
        }
    }

    // *******************************************************
    void outputRemoteDirList(FileTransferRemoteFile[] fileList, String remoteDir) {
        try {
            int displayListings = 0;
            String listing = "";
            String line = "";
            String dateString = "";
            Date date;
            DateFormat df = DateFormat.getDateTimeInstance();

            // Output is capped at 50 entries; for example, 120 entries give the list50Msg header
            // and the first 50 lines, while 0 entries give only the noFilesMsg line.
            if (fileList.length > 50) {
                listing = Messages.getString("FtpTask.list50Msg") + remoteDir;
                displayListings = 50;
            } else {
                listing = Messages.getString("FtpTask.dirListMsg") + remoteDir;
                displayListings = fileList.length;
            }

            if (displayListings == 0) {
                logResponseData(Messages.getString("FtpTask.noFilesMsg") + remoteDir);
                return;
            } else {
                for (int i = 0; i < displayListings; i++) {
                    date = fileTransfer.getFileTimestamp(remoteDir);
                    dateString = df.format(date);
                    // Each line is a date-time string from DateFormat's default instance, nine
                    // spaces and the name, with "   [DIR]" appended for directories; lines are
                    // joined with Paths.line into one message.
                    line = dateString + "         " + fileList[i].getFilename();

                    if (fileList[i].isDirectory()) {
                        line = line + "   [DIR]";
                    }

                    listing = listing + Paths.line + line;
                }

                logResponseData(listing);
            }
        } catch (Exception e) {
            // A failure here only goes to the debug log; the calling transfer continues.
            Log.debug(e);
        }
    }

    // *******************************************************
    // Create a subdirectory in the localDir if necessary.
    void makeLocalSubdirectory() {
        try {

            // The name comes from AppendFilenameCode.appendToFilename applied to an empty base
            // name with the subdirectory setting.
            String subdirname = AppendFilenameCode.appendToFilename("", subdirectory);
            String tempDir = localDir + File.separator + subdirname;
            File subdirFile = new File(tempDir);
            // The result of mkdirs is ignored, so an existing directory is accepted; localDir
            // moves into the subdirectory only if it is a directory afterwards, and otherwise
            // files stay in the original localDir.
            subdirFile.mkdirs();

            if (subdirFile.isDirectory()) {
                localDir = tempDir;
            }
        } catch (Exception e) {
            Log.debug(e);
            logResponseData(e.getLocalizedMessage());
        }
    }

    // *******************************************************
    // Create a subdirectory in the remoteDir if necessary.
    void makeRemoteSubdirectory() {
        try {

            String subdirname = AppendFilenameCode.appendToFilename("", subdirectory);
            // Server paths are joined with "/" whatever the local File.separator is.
            String tempDir = remoteDir + "/" + subdirname;
            // Errors from creating the directory are ignored, so an existing directory is reused.
            // remoteDir moves into the subdirectory only if it can be entered; otherwise the
            // failure is logged and the files go to the original remoteDir.
            try {
                fileTransfer.makeDir(tempDir);
            } catch (Exception e) {
            }
            fileTransfer.setDir(tempDir);
            remoteDir = tempDir;
        } catch (Exception e) {
            Log.debug(e);
            logResponseData(e.getLocalizedMessage());
        }
    }

}
