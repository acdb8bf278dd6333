/*
 * Uploads the regular files of a local directory tree to a remote SFTP directory, mirroring
 * subdirectories when subDirs is set. startFileWalker registers this object as an Observer of a
 * FileWalker, and the walker hands each File to update. update filters each file by name, date,
 * remote newness and task-log record. A file that passes is uploaded, optionally under a temporary
 * name. After a successful upload, update may log it, reset the remote timestamp, back it up
 * locally and remotely, stage it and delete the source. The counters are shared fields that
 * accumulate across every file of a walk. setTransferMode must be called before the walk for auto
 * mode to apply.
 */
package com.galbelor.engine.mods.sftp;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.archive.CopyFile;
import com.galbelor.engine.mods.ftp.FtpLogger;
import com.galbelor.engine.mods.ftp.FtpTask;
import com.galbelor.engine.utils.AppendFilenameCode;
import com.galbelor.engine.utils.FileWalker;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;
import com.maverick.sftp.SftpSubsystemChannel;
import com.sshtools.sftp.SftpClient;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class SFtpPutDirTree implements Observer {

    /**
     * Remote paths are joined with "/" while the local backup path uses File.separator, so
     * localDir and locBackDir follow the platform's separator.
     */
    String localDir, remoteDir, locBackDir, remBackDir, stagingDir;

    /**
     * maintainTimestamp is compared against the literal "true", not parsed as a boolean. dateValue
     * is parsed as an int only when dateBased is set.
     */
    String comparisonType, periodType, maintainTimestamp, fileFilter,
            appendToFilename, dateValue, tempExt, transferMode;

    boolean subDirs, backupLocal, backupRemote, useStaging, dateBased,
            tempFile, logTransfer, delSource, transferNew, transferNewLog,
            taskLog;

    SftpClient sftpClient;
    SftpSubsystemChannel sftpChannel;
    File taskLogFile;

    String line = Paths.line;

    /**
     * Counters are only ever incremented in update and are never reset, so calling startFileWalker
     * twice on one instance adds the second walk's numbers to the first.
     */
    int exitCode, totalFiles, passName, passDate, passNew, filesXfered,
            failXfers, offset, locBackup, locFailBackup, remBackup,
            remFailBackup, staged, stagedFail, sourceDeleted, sourceFailDeleted,
            tempFailRename;

    /**
     * Arguments map to fields in declaration order of the parameter list. Only six counters are
     * zeroed explicitly; the rest rely on Java's default of 0 for int fields.
     */
    SFtpPutDirTree(SftpClient client, SftpSubsystemChannel channel,
            String loclDirValue, String rmtDirValue, String ffv, String afv,
            boolean sfv, boolean blv, String lbdv, boolean brv, String rbdv,
            boolean udv, String sdv, boolean tfv, String tev, boolean dbv,
            String ctv, String dvv, String ptv, boolean ltv, boolean dsmv,
            boolean tnv, int offset, boolean tnloc, String mtv,
            boolean ltlmv, File tlfv) {

        sftpClient = client;
        sftpChannel = channel;
        localDir = loclDirValue;
        remoteDir = rmtDirValue;
        fileFilter = ffv;
        appendToFilename = afv;
        subDirs = sfv;
        backupLocal = blv;
        locBackDir = lbdv;
        backupRemote = brv;
        remBackDir = rbdv;
        useStaging = udv;
        stagingDir = sdv;
        tempFile = tfv;
        tempExt = tev;
        dateBased = dbv;
        comparisonType = ctv;
        dateValue = dvv;
        periodType = ptv;
        logTransfer = ltv;
        delSource = dsmv;
        transferNew = tnv;
        this.offset = offset;
        transferNewLog = tnloc;
        maintainTimestamp = mtv;
        taskLog = ltlmv;
        taskLogFile = tlfv;
        exitCode = 0;
        passNew = 0;
        passName = 0;
        passDate = 0;
        filesXfered = 0;
        totalFiles = 0;
    }

    /**
     * Defaults accept every name (empty filter), recurse into subdirectories, skip files whose
     * remote copy is current and leave the remote timestamp alone. With no task log file,
     * outputData writes only to Log.out, and the log-based steps in update never run.
     */
    public SFtpPutDirTree(SftpClient client, SftpSubsystemChannel channel,
            String loclDirValue, String rmtDirValue) {

        sftpClient = client;
        sftpChannel = channel;
        localDir = loclDirValue;
        remoteDir = rmtDirValue;
        fileFilter = "";
        appendToFilename = "";
        subDirs = true;
        backupLocal = false;
        locBackDir = "";
        backupRemote = false;
        remBackDir = "";
        useStaging = false;
        stagingDir = "";
        tempFile = false;
        tempExt = "";
        dateBased = false;
        comparisonType = "";
        dateValue = "";
        periodType = "";
        logTransfer = true;
        delSource = false;
        transferNew = true;
        offset = 0;
        transferNewLog = false;
        maintainTimestamp = "false";
        taskLog = false;
        taskLogFile = null;
        exitCode = 0;
        passNew = 0;
        passName = 0;
        passDate = 0;
        filesXfered = 0;
        totalFiles = 0;
    }

    /**
     * Both the base and the starting directory are localDir, so relative paths in update are
     * measured from localDir itself. Any exception is logged and swallowed, so the caller cannot
     * tell a failed walk from an empty one.
     */
    public void startFileWalker() {

        try {

            FileWalker fw = new FileWalker();
            // Registration must precede walk, or update never receives the files.
            fw.addObserver(this);
            fw.walk(new File(localDir), new File(localDir), subDirs);

        }
        catch (Exception e) {
            Log.debug(e);
            String error = e.getLocalizedMessage();
            Log.log(Log.out, error);
        }

    }

    public void update(Observable o, Object arg) {

        /*
         * The update method receives notification of a file from
         * FileWalker.walk(), which walks the local base directory tree
         * (including subdirs when subDirs is set). For each file found, the
         * name filter is used to determine if the file is a candidate for
         * further processing. When a file matches the name criteria, its
         * timestamp is compared with the date criteria. If successful, the
         * file is then SFTP'd to the remote directory. Additional processing
         * follows a successful transfer (such as backup, logging, etc.).
         */

        File f = (File) arg;

        try {

            if( !f.isFile() ) {
                /* skip anything that is not a regular file */
                return;
            }

            // totalFiles counts every regular file seen, including those the name filter rejects.
            totalFiles++;

            if( FilenameFilter.accept(f.getName(), fileFilter) ) {

                passName++;

                String localPath = f.getPath();
                String fileName = f.getName();
                // The appended name is used for the remote name and for both backup names, while
                // localPath keeps the file's real name on disk.
                fileName = AppendFilenameCode.appendToFilename(fileName,
                        appendToFilename);
                String remotePath = remoteDir + "/" + fileName;
                String targetDir = remoteDir;

                if( subDirs ) {

                    // strip the base directory from the parent path
                    // to create the sub-dir string
                    String parentDir = f.getParent();
                    // Example: localDir "/data/out" and parent "/data/out/a/b" give relDir "/a/b"
                    // and targetDir remoteDir + "/a/b". A file directly in localDir has equal
                    // lengths, so relDir stays "" and targetDir is remoteDir.
                    int len = localDir.length();
                    int len1 = parentDir.length();
                    String relDir = "";
                    if( len > -1 && len < len1 ) {
                        relDir = parentDir.substring(len);
                    }

                    // though Windows name might result in
                    // double separator at root, this is cleaned up
                    // by the replaceString call below.
                    relDir = UtilityMethods.replaceString(relDir,
                            File.separator, "/");

                    targetDir = remoteDir + relDir;
                    remotePath = targetDir + "/" + fileName;

                    try {
                        // mkdirs runs for every file, even when the directory already exists. A
                        // failure here skips the file without touching failXfers.
                        sftpClient.mkdirs(targetDir);
                    }
                    catch (Exception e) {

                        String output = "fail to create dir: " + targetDir;
                        outputData(output);

                        /* skip this file if the remote dir can't be created */
                        return;
                    }

                }

                // Collapses doubled slashes, e.g. remoteDir "/in/" gives "/in//x.txt", which
                // becomes "/in/x.txt".
                remotePath = UtilityMethods.replaceString(remotePath, "//", "/");

                // The local modification time feeds the date check, both newness checks, the
                // transfer log line and the remote timestamp reset.
                Date modified = new Date();
                modified.setTime(f.lastModified());
                DateFormat df = DateFormat.getDateTimeInstance();

                /*
                 * Skip the file if dateBased is selected and the dates don't
                 * qualify, or if only new files are wanted and the remote
                 * file is already current.
                 */

                if( dateBased ) {
                    // A dateValue that is not an integer makes parseInt throw. The outer catch
                    // logs it and skips the file after passName was already counted.
                    if( !SFtpUtilities.daysVerify(modified, Integer
                            .parseInt(dateValue), comparisonType, periodType) )
                        return;
                }

                // Counts files past the date stage, which includes every name-matched file when
                // dateBased is off.
                passDate++;

                if( transferNew ) {
                    // newRemFile compares the local time against the remote file at remotePath,
                    // using offset. A false result skips the file before anything is uploaded.
                    if( !SFtpUtilities.newRemFile(sftpChannel, modified,
                            remotePath, offset, taskLogFile) ) {
                        String msg = remotePath;
                        msg = msg.concat(Messages
                                .getString("FtpGetDirTree.newFileExistMsg"));
                        outputData(msg);
                        return;
                    }
                }

                // compare file timestamp to task log's source timestamp
                // if source timestamp later than task log's, transfer file
                // if source timestamp equal to task log's or before,
                // don't transfer

                if( taskLogFile != null && transferNewLog ) {

                    // Only the task log file's name, not its full path, is passed to FtpLogger.
                    FtpLogger tf = new FtpLogger(taskLogFile.getName());

                    if( !tf.sourceModified(localPath, modified) ) {
                        String msg = localPath;
                        msg = msg.concat(Messages
                                .getString("FtpPutDirTree.locFileNotModMsg"));
                        msg = msg.concat(df.format(modified));
                        outputData(msg);
                        return;
                    }
                    else {
                        String msg = localPath;
                        msg = msg.concat(Messages
                                .getString("FtpPutDirTree.locFileModMsg"));
                        msg = msg.concat(df.format(modified));
                        outputData(msg);
                    }

                }

                // passNew counts files that reach the upload step, whether or not the upload then
                // succeeds.
                passNew++;
                String origPath = "";
                // a failed rename, backup or staging below keeps the source of this file only
                boolean deleteSource = delSource;

                /*
                 * Upload under a temporary name; the remote file is renamed
                 * once the transfer is complete.
                 */

                if( tempFile ) {
                    origPath = remotePath;
                    remotePath = remotePath + tempExt;
                }

                // transferMode has no default in either constructor. Unless setTransferMode chose
                // auto mode, the client's current transfer mode is used.
                if( FtpTask.AUTO_MODE.equals(transferMode) ) {
                    // The mode is chosen from the appended file name, not from the local name.
                    sftpClient.setTransferMode(SFtpUtilities
                            .getAutoTransferMode(fileName));
                }

                /* perform transfer */
                boolean goodTransfer = new SFtpUtilities().putFile(sftpClient,
                        localPath, remotePath, taskLogFile, null);

                // An explicit collection request follows each upload.
                System.gc();

                // On failure, the later steps are all skipped for this file: no rename, log line,
                // backup, staging or source deletion.
                if( !goodTransfer ) {
                    failXfers++;
                    return;
                }

                if( tempFile ) {
                    // rename temp file to destination name
                    boolean goodRen = false;
                    // Any existing file at the final name is removed first, and the result of that
                    // removal is not checked. A removal that fails shows up only as a failed
                    // rename.
                    SFtpUtilities.removeFile(sftpClient, origPath);
                    goodRen = SFtpUtilities.renameFile(sftpClient, remotePath,
                            origPath);
                    if( goodRen ) {
                        String msg = Messages
                                .getString("FtpGetDirTree.renamedMsg")
                                + remotePath
                                + Messages.getString("FtpGetDirTree.toMsg")
                                + origPath;
                        outputData(msg);
                        // After a good rename, the log line, timestamp reset and staging all act
                        // on the final name. After a failed rename, they act on the temporary
                        // name.
                        remotePath = origPath;
                    }
                    else {
                        String msg = Messages
                                .getString("FtpGetDirTree.failRenErrMsg")
                                + remotePath
                                + Messages.getString("FtpGetDirTree.toMsg")
                                + origPath;
                        outputData(msg);
                        // beware: don't allow source deletion (below)
                        deleteSource = false;
                        tempFailRename++;
                    }

                }

                // Counted even when the temporary rename failed, since the data did reach the
                // server.
                filesXfered++;

                // logs only successful transfers
                if( taskLogFile != null && logTransfer ) {
                    // Fields are joined by "|*|": operation, local path, remote path, source time,
                    // transfer time and size. This local line hides the field of the same name.
                    String line = "Put" + "|*|" + localPath + "|*|" + remotePath
                            + "|*|" + df.format(modified) + "|*|"
                            + df.format(new Date()) + "|*|" + f.length();

                    FtpLogger tf = new FtpLogger(taskLogFile.getName());
                    tf.appendFtpLog(line);
                }

                // A null maintainTimestamp would throw here and end the file's processing, so
                // backups, staging and deletion would not run.
                if( maintainTimestamp.equals("true") ) {

                    if( SFtpUtilities.setRemoteTimestamp(sftpChannel,
                            remotePath, modified) ) {
                        String msg = Messages
                                .getString("SFtpPutDirTree.resetTimestampMsg")
                                + remotePath
                                + Messages
                                        .getString("SFtpGetDirTree.timestampEqMsg")
                                + df.format(modified);
                        outputData(msg);
                    }
                    else {
                        String msg = Messages
                                .getString("SFtpPutDirTree.failResetTimestampMsg")
                                + remotePath
                                + Messages
                                        .getString("SFtpGetDirTree.timestampEqMsg")
                                + df.format(modified);
                        outputData(msg);
                    }
                }

                if( backupLocal ) {

                    /* use filename with any appended date/time extension */
                    String backupPath = locBackDir + File.separator + fileName;

                    if( CopyFile.copyFile(localPath, backupPath) ) {
                        String msg = Messages
                                .getString("FtpGetDirTree.locFileBackupMsg");
                        msg = msg.concat(backupPath);
                        outputData(msg);
                        locBackup++;
                    }
                    else {
                        outputData(Messages
                                .getString("FtpGetDirTree.failBackLocFileMsg"));
                        // don't delete the source if its backup failed
                        deleteSource = false;
                        locFailBackup++;
                    }

                }

                if( backupRemote ) {

                    // The remote backup is a second upload from the local file, not a copy of the
                    // uploaded remote file. It is also flat under remBackDir.
                    String backupPath = remBackDir + "/" + fileName;

                    goodTransfer = new SFtpUtilities().putFile(sftpClient,
                            localPath, backupPath, taskLogFile, null);

                    System.gc();

                    if( goodTransfer )
                        remBackup++;
                    else {
                        remFailBackup++;
                        // don't delete the source if its backup failed
                        deleteSource = false;
                    }

                }

                if( useStaging ) {

                    String stagingPath = stagingDir + "/" + fileName;
                    // Staging renames the uploaded file, so it no longer stays at its target path.
                    goodTransfer = SFtpUtilities.renameFile(sftpClient,
                            remotePath, stagingPath);

                    if( goodTransfer ) {
                        String msg = Messages
                                .getString("FtpPutDirTree.stagingMsg");
                        msg = msg.concat(stagingPath);
                        outputData(msg);
                        staged++;
                    }
                    else {
                        String msg = Messages
                                .getString("FtpPutDirTree.stagingFailMsg");
                        msg = msg.concat(stagingPath);
                        outputData(msg);
                        // don't remove source file if there is no staging file
                        deleteSource = false;
                        stagedFail++;
                    }

                }

                // Deletion runs last so that every step that can clear deleteSource (temp rename,
                // local backup, remote backup, staging) has already run for this file.
                if( deleteSource ) {
                    // Reached only if delSource was set and no rename, backup or staging step
                    // cleared deleteSource.
                    if( f.delete() ) {
                        String msg = Messages
                                .getString("FtpPutDirTree.locFileDelMsg");
                        msg = msg.concat(localPath);
                        outputData(msg);
                        sourceDeleted++;
                    }
                    else {
                        outputData(Messages.getString("FtpTask.failDelMsg")
                                + localPath);
                        sourceFailDeleted++;
                    }
                }

            }

        }
        catch (Exception e) {
            Log.debug(e);
            String error = e.getLocalizedMessage();
            Log.log(Log.out, error);
        }

    }

    /**
     * Each message goes to Log.out and, when set, to the task log file. A logging failure is only
     * debug-logged, so it never stops update.
     */
    public void outputData(String out) {

        try {

            // output to command line
            Log.log(Log.out, out);

            if( taskLogFile != null ) {
                Log.log(taskLogFile, out);
            }

        }
        catch (Exception e) {
            Log.debug(e);
        }

    }

    /**
     * Returns null unless setTransferMode was called, since neither constructor assigns
     * transferMode.
     */
    public final String getTransferMode() {
        return transferMode;
    }

    /**
     * Read only in update for each file, so a value set during a walk affects the files handled
     * after the call.
     */
    public final void setTransferMode(String transferMode) {
        this.transferMode = transferMode;
    }

}
