/*
 * Recursively mirrors one remote directory into a local folder. startFileWalker calls walk, which
 * lists each directory with FtpDirectoryListParser and descends into subdirectories depth first.
 * Each plain file first goes through FtpUtilities.newLocFile and then through getFile, and getFile
 * runs while this object holds the lock on the shared FTPClient. The three counters build up
 * across the whole walk. shouldStop is checked before each directory and each entry, and once it
 * says stop the walk stays stopped.
 */
package com.galbelor.engine.mods.ftp.commons;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.TaskStopper;
import com.galbelor.engine.mods.ftp.jscape.FtpTask_jscape;
import com.galbelor.engine.utils.Log;
import com.galbelor.gui.mods.ftp.commons.TransferProgress;

import java.io.File;
import java.io.IOException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * Downloads a remote directory tree into a local directory (created when missing), files whose
 * local copy is as new or newer skipped. setTransferMode must be called before startFileWalker.
 * The walk stops when the progress window is cancelled or the task stopper says so.
 */
public class FtpGetDirTree {

	FTPClient ftp;
	String localDir;
	String remoteDir;
	String listStyle;
	String transferMode;
	TransferProgress progress;
	private TaskStopper taskStopper;
	/**
	 * Once set, this stays true, so every later shouldStop call returns at once and the recursion
	 * unwinds without more server calls.
	 */
	private boolean stopWalking = false;

	/**
	 * totalFiles counts every plain file reached, including those skipped as not newer. failXfers
	 * counts failed downloads plus directories whose listing failed.
	 */
	int totalFiles;
	int filesXfered;
	int failXfers;

	public FtpGetDirTree(FTPClient ftp, String localDir, String remoteDir, TransferProgress progress,
			String listStyle) {
		this.ftp = ftp;
		this.localDir = localDir;
		this.remoteDir = remoteDir;
		this.progress = progress;
		this.listStyle = listStyle;
	}

	public void setTransferMode(String transferMode) {
		this.transferMode = transferMode;
	}

	public void setTaskStopper(TaskStopper taskStopper) {
		this.taskStopper = taskStopper;
	}

	/**
	 * Exceptions from the walk are logged, not rethrown.
	 */
	public void startFileWalker() {
		try {
			walk(remoteDir, new File(localDir));
		} catch (Exception e) {
			Log.debug(e);
			Log.log(Log.out, e.getLocalizedMessage());
		}
	}

	private void walk(String dir, File target) throws IOException {
		if (shouldStop()) {
			return;
		}
		// The local folder is created before listing, so an empty remote directory still appears
		// locally. The boolean result is ignored, so a failure only shows later when files are
		// written.
		target.mkdirs();
		FTPFile[] dirContent = new FtpDirectoryListParser(ftp, dir, listStyle).getFileList();
		// A null listing (connection closed or LIST refused) counts as one failure and skips this
		// subtree. An empty array just leaves an empty local folder.
		if (dirContent == null) {
			failXfers++;
			return;
		}
		for (int i = 0; i < dirContent.length && !shouldStop(); i++) {
			String name = dirContent[i].getName();
			// A listed name such as "../x" would resolve above target, which is why the canonical
			// path is compared next.
			File local = new File(target, name);
			// Keep the local target inside the local directory
			if (!local.getCanonicalPath().startsWith(target.getCanonicalPath() + File.separator)) {
				Log.log(Log.out, "Skipping file outside local directory: " + dir + "/" + name);
				continue;
			}
			// Collapses the doubled slash you get at the root: dir "/" and name "a" give "//a",
			// which becomes "/a".
			String remotePath = (dir + "/" + name).replace("//", "/");
			if (dirContent[i].isDirectory()) {
				walk(remotePath, local);
				continue;
			}
			totalFiles++;
			FtpUtilities utility = new FtpUtilities();
			// With offset 0, a local file whose modification time is equal to or later than the
			// remote time is skipped. The listing parser fills in missing timestamps, so
			// getTimestamp is never null here.
			if (!utility.newLocFile(dirContent[i].getTimestamp().getTime(), local.getPath(), 0, null)) {
				Log.log(Log.out, local.getPath() + Messages.getString("FtpGetDirTree.newFileExistMsg"));
				continue;
			}
			// Setting the type and transferring are done under one lock so that another thread
			// cannot change the client's file type in between.
			synchronized (ftp) {
				setFileType(name);
				if (utility.getFile(ftp, local.getPath(), remotePath, progress, dirContent[i].getSize(), null)) {
					filesXfered++;
				} else {
					failXfers++;
				}
			}
		}
	}

	private void setFileType(String name) throws IOException {
		if (FtpTask_jscape.ASCII.equals(transferMode)) {
			ftp.setFileType(FTP.ASCII_FILE_TYPE);
		} else if (FtpTask_jscape.BINARY.equals(transferMode)) {
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
		} else {
			ftp.setFileType(FtpUtilities.getAutoTransferMode(name));
		}
	}

	/**
	 * Each call checks all three stop sources. A stop from the task stopper is also recorded on it
	 * through setTaskStopped.
	 */
	private boolean shouldStop() {
		if (stopWalking) {
			return true;
		}
		if (progress != null && progress.isCancelled()) {
			stopWalking = true;
		}
		if (taskStopper != null && taskStopper.checkPoint() == TaskStopper.SHOULD_STOP) {
			taskStopper.setTaskStopped(true);
			stopWalking = true;
		}
		if (!ftp.isConnected()) {
			Log.log(Log.out, "Connection closed. Stopping task");
			stopWalking = true;
		}
		return stopWalking;
	}
}
