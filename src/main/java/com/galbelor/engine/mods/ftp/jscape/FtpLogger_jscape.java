package com.galbelor.engine.mods.ftp.jscape;

import com.galbelor.engine.core.Paths;
import com.galbelor.engine.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;

/**
 * The transfer log of one task: Paths.FTPLOGS_FOLDER/<task log name>, one line per transferred
 * file, "Get|*|source|*|target|*|source modified|*|transferred at|*|size" (Put for uploads; the
 * source is the remote path for Get and the local path for Put). The FTP and SFTP transfers share
 * it.
 */
public class FtpLogger_jscape {

	File logFile;

	public FtpLogger_jscape(String taskLogName) {
		logFile = new File(Paths.FTPLOGS_FOLDER + File.separator + taskLogName);
	}

	/**
	 * True when the log has no transfer of this source yet, or when the last one logged for it
	 * shows another modification time than modified.
	 */
	public boolean sourceModified(String sourcePath, Date modified) {
		String last = null;
		synchronized (FtpLogger_jscape.class) {
			if (!logFile.isFile()) {
				return true;
			}
			try (BufferedReader in = new BufferedReader(new FileReader(logFile))) {
				String line;
				while ((line = in.readLine()) != null) {
					String[] fields = line.split("\\|\\*\\|");
					if (fields.length >= 4 && fields[1].equals(sourcePath)) {
						last = fields[3];
					}
				}
			} catch (Exception e) {
				Log.debug(e);
				return true;
			}
		}
		return last == null || !last.equals(DateFormat.getDateTimeInstance().format(modified));
	}

	public void appendFtpLog(String line) {
		synchronized (FtpLogger_jscape.class) {
			try (PrintWriter out = new PrintWriter(new FileWriter(logFile, true))) {
				out.println(line);
			} catch (Exception e) {
				Log.debug(e);
			}
		}
	}
}
