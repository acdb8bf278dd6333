package com.galbelor.engine.mods.archive;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.AppendFilenameCode;
import com.galbelor.engine.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipOutputStream;

/**
 * Runs one Zip task on its own thread: zips the files of a folder that pass the name filter and
 * the optional date filter into one archive, through ZipDirTree. Result codes: 0 archive
 * written, 1 exception, 3 source folder not a folder, 100 task data could not be loaded.
 */
public class ZipTask extends Thread {
	String header;
	String taskTitle;
	String taskType;
	String sourceDir;
	String fileFilter;
	boolean includeDirs;
	String zipFilePath;
	String appendBox;
	String pathType;
	boolean fileDateCheck;
	String fileDateCrit1;
	String fileDateValue;
	String fileDateCrit2;
	File taskLogFile;
	String[] par;

	public int exitCode = 0;

	public void run() {
		zipTask(par);
	}

	public ZipTask(String[] par) {
		this.par = par;
	}

	int zipTask(String[] par) {
		exitCode = 0;
		taskType = "TaskTypes.ZIP";
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

		if ((exitCode = loadTaskData(par)) == 100)
			return exitCode;

		exitCode = zipFiles();
		return exitCode;
	}

	int loadTaskData(String[] par) {
		try {
			sourceDir = GetVariables.parseVariables(par[1]);
			fileFilter = GetVariables.parseVariables(par[2]);
			includeDirs = par[3].equals("true");
			zipFilePath = GetVariables.parseVariables(par[4]);
			appendBox = par[5];
			pathType = par[6];
			fileDateCheck = par[7].equals("true");
			fileDateCrit1 = par[8];
			fileDateValue = par[9];
			fileDateCrit2 = par[10];
			if (zipFilePath.equals(""))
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

	int zipFiles() {
		File temp = null;
		try {
			if (!new File(sourceDir).isDirectory()) {
				logResponseData(Messages.getString("ZipTask.invSrcDirMsg") + sourceDir);
				return 3;
			}
			File zipFile = new File(zipFilePath).getAbsoluteFile();
			zipFile = new File(zipFile.getParentFile(),
					AppendFilenameCode.appendToFilename(zipFile.getName(), appendBox));
			zipFile.getParentFile().mkdirs();

			// The archive is built in a temporary file and moved in place at the end, so an
			// archive inside the zipped folder is never read while it is written.
			temp = File.createTempFile("zip", ".tmp");
			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(temp));
			ZipDirTree zdt;
			try {
				zdt = new ZipDirTree(zos, sourceDir, pathType, fileFilter, includeDirs,
						fileDateCheck, fileDateCrit1, fileDateValue, fileDateCrit2, taskLogFile);
			} finally {
				zos.close();
			}
			Files.move(temp.toPath(), zipFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

			logResponseData(Messages.getString("ZipTask.creaMsg") + zipFile.getPath() + " , "
					+ Messages.getString("ZipTask.numZipMsg") + " = " + zdt.filesZipped);
			VariableUtilities.setDynamicVariable(taskTitle + "::ArchivePath", zipFile.getPath());
			VariableUtilities.setDynamicVariable(taskTitle + "::FilesZipped", Integer.toString(zdt.filesZipped));
			if (zdt.zipFailed > 0)
				return 1;
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
			if (temp != null)
				temp.delete();
			return 1;
		}
		return 0;
	}
}
