package com.galbelor.engine.mods.sftp;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.ftp.jscape.FtpTask_jscape;
import com.galbelor.engine.mods.sftp.jscape.SFtpTask_jscape;
import com.galbelor.engine.utils.AppendFilenameCode;
import com.galbelor.engine.utils.Log;

import java.io.File;

/**
 * Makes a remote folder and a local folder match over SFTP: files that are missing or older on
 * the server are uploaded, then files that are missing or older locally are downloaded. Both
 * passes are SFtpTask_jscape runs with "transfer new" on and timestamps kept, so a file copied
 * one way is not copied back on the next run. Nothing is deleted.
 *
 * par: 0 title, 1 remote folder, 2 local folder, 3 file filter, 4 SSH profile, 5 include
 * subfolders ("true"), 6 detailed logging ("true").
 * Exit code: -100 when files were copied, 0 when both folders already matched, otherwise the
 * code of the failing pass (1 failure, 10 bad local backup folder, 100 bad parameters).
 */
public class SFtpSynchronizeTask extends Thread {

	String[] par;

	public int exitCode;

	public SFtpSynchronizeTask(String[] par) {
		this.par = par;
	}

	public void run() {
		exitCode = synchronize();
	}

	int synchronize() {
		String taskTitle = par[0];
		String header = Messages.getString("TaskTypes.SFTP_SYNCHRONIZE") + " - " + taskTitle + " - ";
		File taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
		try {
			int put = pass(FtpTask_jscape.PUT_FILES);
			logResponseData(taskLogFile, header + Messages.getString("SFtpSynchronizeTask.putDoneMsg") + put);
			if (put != 0 && put != -100) {
				return put;
			}
			int get = pass(FtpTask_jscape.GET_FILES);
			logResponseData(taskLogFile, header + Messages.getString("SFtpSynchronizeTask.getDoneMsg") + get);
			if (get != 0 && get != -100) {
				return get;
			}
			return (put == -100 || get == -100) ? -100 : 0;
		} catch (Exception e) {
			// a par array that is too short
			Log.debug(e);
			logResponseData(taskLogFile, header + Messages.getString("FtpTask.failLoadErrMsg"));
			return 100;
		}
	}

	/**
	 * One SFtpTask_jscape run in this thread, in its par layout.
	 */
	int pass(String option) {
		String[] p = new String[34];
		p[0] = par[0];
		p[1] = par[1];
		p[2] = par[2];
		p[3] = par[3];
		p[4] = AppendFilenameCode.APPEND_NONE;
		p[5] = option;
		p[6] = AppendFilenameCode.APPEND_NONE;
		p[7] = "false";
		p[8] = "true"; // transfer new only
		p[9] = par[5];
		p[10] = par[4];
		p[11] = "false";
		p[12] = "";
		p[13] = "false";
		p[14] = "false";
		p[15] = "";
		p[16] = "false";
		p[17] = "";
		p[18] = "false";
		p[19] = "";
		p[20] = "true"; // keep timestamps, so the copy is not older or newer than its source
		p[21] = "false";
		p[22] = "";
		p[23] = "";
		p[24] = "";
		p[25] = "false";
		p[26] = "";
		p[27] = FtpTask_jscape.BINARY;
		p[28] = SFtpTask_jscape.EOL_DEFAULT;
		p[29] = "0";
		p[30] = "";
		p[31] = "";
		p[32] = par[6];
		p[33] = "false";
		SFtpTask_jscape t = new SFtpTask_jscape(p);
		t.run();
		return t.getExitCode();
	}

	void logResponseData(File taskLogFile, String message) {
		Log.log(Log.out, message);
		Log.log(taskLogFile, message);
	}
}
