/*
 * Extracts files from a zip archive into a folder as a task thread. run calls unzipTask, which
 * reads the archive path, target folder, filter and overwrite flag through loadTaskData and then
 * lets unzipFiles stream the entries. Each entry is checked in order: it must stay inside the
 * target, pass the name filter and not clash with an existing file unless overwrite is on. Only
 * then is it written, with the entry's time set as the file's modification time. Counts are logged
 * and published as dynamic variables.
 */
package com.galbelor.engine.mods.archive;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Runs one Unzip task on its own thread: extracts the entries of an archive whose file names pass
 * the name filter into a target folder, keeping the archive's folders. Result codes: 0 finished,
 * 1 exception, 2 archive not found, 100 task data could not be loaded.
 */
public class UnzipTask extends Thread {
	String header;
	String taskTitle;
	String taskType;
	String zipFilePath;
	String targetDir;
	String fileFilter;
	boolean overwrite;
	File taskLogFile;
	String[] par;

	public int exitCode = 0;

	public void run() {
		unzipTask(par);
	}

	public UnzipTask(String[] par) {
		this.par = par;
	}

	int unzipTask(String[] par) {
		exitCode = 0;
		taskType = "TaskTypes.UNZIP";
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

		if ((exitCode = loadTaskData(par)) == 100)
			return exitCode;

		exitCode = unzipFiles();
		return exitCode;
	}

	int loadTaskData(String[] par) {
		try {
			// par[1] is the archive path, par[2] the target folder and par[3] the name filter,
			// each with variables resolved. par[4] is "true" to overwrite existing files.
			zipFilePath = GetVariables.parseVariables(par[1]);
			targetDir = GetVariables.parseVariables(par[2]);
			fileFilter = GetVariables.parseVariables(par[3]);
			overwrite = par[4].equals("true");
			// An empty archive path is not refused here; it fails the isFile check later and
			// yields 2.
			if (targetDir.equals(""))
				return 100;
		} catch (Exception e) {
			Log.debug(e);
			return 100;
		}
		return 0;
	}

	void logResponseData(String message) {
		message = header + message;
		Log.log(Log.out, message);
		Log.log(taskLogFile, message);
	}

	int unzipFiles() {
		int filesUnzipped = 0;
		int filesSkipped = 0;
		try {
			File zipFile = new File(zipFilePath);
			if (!zipFile.isFile()) {
				logResponseData(Messages.getString("UnzipTask.noArcMsg") + zipFilePath);
				return 2;
			}
			// The canonical form resolves "..", "." and links, so the containment check compares
			// real paths.
			File target = new File(targetDir).getCanonicalFile();
			target.mkdirs();
			// A single buffer is reused for every entry.
			byte[] buffer = new byte[CopyFile.BUFFER_SIZE];
			ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
			try {
				ZipEntry entry;
				while ((entry = zis.getNextEntry()) != null) {
					// Directory entries are skipped. Folders are created only as parents of
					// written files, so an empty folder in the archive is not recreated.
					if (entry.isDirectory())
						continue;
					File out = new File(target, entry.getName()).getCanonicalFile();
					// An entry name that climbs out of the target folder ("../x") is not written.
					if (!out.getPath().startsWith(target.getPath() + File.separator)) {
						logResponseData(Messages.getString("UnzipTask.outsideMsg") + entry.getName());
						continue;
					}
					// The filter sees only the file's own name. For example, the entry
					// "docs/a.txt" is tested as "a.txt".
					if (!FilenameFilter.accept(out.getName(), fileFilter))
						continue;
					// Only existing files count as skipped; entries rejected by the filter or the
					// folder check are not counted.
					if (out.exists() && !overwrite) {
						filesSkipped++;
						logResponseData(Messages.getString("UnzipTask.existsMsg") + out.getPath());
						continue;
					}
					out.getParentFile().mkdirs();
					OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
					try {
						// ZipInputStream reports end of data at the end of the current entry, so
						// the copy stops there. The output is closed in the finally block even if
						// the copy throws.
						CopyFile.copyStream(zis, os, buffer);
					} finally {
						os.close();
					}
					// A time of -1 means the entry stores no time, and the file keeps its new
					// modification time.
					if (entry.getTime() != -1)
						out.setLastModified(entry.getTime());
					filesUnzipped++;
					logResponseData(Messages.getString("UnzipTask.extMsg") + out.getPath());
				}
			} finally {
				// Closing the zip stream also closes the underlying FileInputStream.
				zis.close();
			}
			logResponseData(Messages.getString("UnzipTask.numUnzMsg") + " = " + filesUnzipped);
			// These variables are set only when extraction finishes without an exception.
			VariableUtilities.setDynamicVariable(taskTitle + "::FilesUnzipped", Integer.toString(filesUnzipped));
			VariableUtilities.setDynamicVariable(taskTitle + "::FilesSkipped", Integer.toString(filesSkipped));
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
			return 1;
		}
		return 0;
	}
}
