/*
 * Recursively mirrors a local folder onto the server. walk issues MKD for each remote directory,
 * lists the local folder in sorted order and descends into subdirectories. For each regular file
 * it calls FtpUtilities.newRemFile, which fetches a fresh listing of the remote directory, and
 * then putFile under the FTPClient lock. The counters and the latched stop flag behave as in the
 * download walker.
 */
package com.galbelor.engine.mods.ftp.commons;

import com.galbelor.engine.core.TaskStopper;
import com.galbelor.engine.mods.ftp.jscape.FtpTask_jscape;
import com.galbelor.engine.utils.Log;
import com.galbelor.gui.mods.ftp.commons.TransferProgress;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * Uploads a local directory tree to a remote directory (created when missing), files whose
 * remote copy is newer skipped. setTransferMode must be called before startFileWalker. The walk
 * stops when the progress window is cancelled or the task stopper says so.
 */
public class FtpPutDirTree {

	FTPClient ftp;
	String localDir;
	String remoteDir;
	String listStyle;
	String transferMode;
	TransferProgress progress;
	private TaskStopper taskStopper;
	private boolean stopWalking = false;

	int totalFiles;
	int filesXfered;
	int failXfers;

	public FtpPutDirTree(FTPClient ftp, String localDir, String remoteDir, TransferProgress progress,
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
			walk(new File(localDir), remoteDir);
		} catch (Exception e) {
			Log.debug(e);
			Log.log(Log.out, e.getLocalizedMessage());
		}
	}

	private void walk(File dir, String remDir) throws IOException {
		if (shouldStop()) {
			return;
		}
		// MKD and reading its reply string happen under the lock, so the logged reply belongs to
		// this command.
		synchronized (ftp) {
			// An existing directory makes MKD fail, which is fine.
			ftp.makeDirectory(remDir);
			Log.log(Log.out, ftp.getReplyString().trim());
		}
		// listFiles gives null when the folder cannot be read or is not a directory. That case
		// counts as one failure and skips the subtree.
		File[] list = dir.listFiles();
		if (list == null) {
			failXfers++;
			return;
		}
		// Sorting gives a fixed upload order, by File's path comparison.
		Arrays.sort(list);
		for (int i = 0; i < list.length && !shouldStop(); i++) {
			String remotePath = (remDir + "/" + list[i].getName()).replace("//", "/");
			if (list[i].isDirectory()) {
				walk(list[i], remotePath);
				continue;
			}
			// Entries that are neither directories nor regular files are passed over without being
			// counted.
			if (!list[i].isFile()) {
				continue;
			}
			totalFiles++;
			FtpUtilities utility = new FtpUtilities();
			// Each file costs one remote listing of remDir. If that listing fails, newRemFile
			// returns true and the file is uploaded anyway.
			if (!utility.newRemFile(ftp, new Date(list[i].lastModified()), remDir, remotePath, listStyle, 0, null)) {
				Log.log(Log.out, remotePath + " - the remote file is newer, not uploaded");
				continue;
			}
			synchronized (ftp) {
				setFileType(list[i].getName());
				// The local length is passed as the size shown by progress. The transfer uses the
				// type set just before it.
				if (utility.putFile(ftp, list[i].getPath(), remotePath, progress, list[i].length(), null)) {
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
	 * Same latch as the download walker. A lost connection also stops the walk, and it is logged
	 * once.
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
