package com.galbelor.engine.mods.archive;

import com.galbelor.engine.Messages;
import com.galbelor.engine.utils.FileWalker;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Observable;
import java.util.Observer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Adds every file under path that passes the name filter and the optional date filter to an open
 * zip stream. The work runs inside the constructor through FileWalker; the caller closes the
 * stream. Used by the Zip, Backup, Archive Logs and Auto Backup tasks.
 */
public class ZipDirTree implements Observer {

	/**
	 * Entry names: the walked folder's own name and the path below it ("docs/a/b.txt"); the
	 * default for any other value.
	 */
	public static final String RELATIVE_PATH = "ZipDirTree.RELATIVE_PATH";
	/** Entry names: the whole path without its root ("home/user/docs/a/b.txt"). */
	public static final String FULL_PATH = "ZipDirTree.FULL_PATH";
	/** Entry names: the file name alone ("b.txt"). */
	public static final String NO_PATH = "ZipDirTree.NO_PATH";

	ZipOutputStream zos;
	String pathType;
	String fileFilter;
	boolean fileDateCheck;
	String fileDateCrit1;
	String fileDateValue;
	String fileDateCrit2;
	File taskLogFile;
	String basePath;
	byte[] buffer = new byte[CopyFile.BUFFER_SIZE];

	public int filesZipped = 0;
	public int zipFailed = 0;

	public ZipDirTree(ZipOutputStream zos, String path, String pathType, String fileFilter,
			boolean includeDirs, boolean fileDateCheck, String fileDateCrit1, String fileDateValue,
			String fileDateCrit2, File taskLogFile) {
		this.zos = zos;
		this.pathType = pathType;
		this.fileFilter = fileFilter;
		this.fileDateCheck = fileDateCheck;
		this.fileDateCrit1 = fileDateCrit1;
		this.fileDateValue = fileDateValue;
		this.fileDateCrit2 = fileDateCrit2;
		this.taskLogFile = taskLogFile;

		try {
			File root = new File(path).getAbsoluteFile();
			// Relative names start with the walked folder's own name, so several folders can go
			// into one archive without clashing.
			File parent = root.getParentFile();
			basePath = parent == null ? root.getPath() : parent.getPath();
			FileWalker fw = new FileWalker();
			fw.addObserver(this);
			fw.walk(root, root, includeDirs);
		} catch (Exception e) {
			Log.debug(e);
			outputData(e.getLocalizedMessage());
		}
	}

	/**
	 * Zips whole folders (those that exist; entries "<folder name>/...") into a temporary file and
	 * then moves it to zipFile, so an archive inside the folders is never zipped into itself.
	 * @return the number of files zipped
	 */
	public static int zipFolders(String[] folders, boolean includeDirs, File zipFile) throws IOException {
		File temp = File.createTempFile("zip", ".tmp");
		int files = 0;
		try {
			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(temp));
			try {
				for (int i = 0; i < folders.length; i++) {
					if (new File(folders[i]).isDirectory())
						files = files + new ZipDirTree(zos, folders[i], RELATIVE_PATH, "", includeDirs, false,
								"", "", "", null).filesZipped;
				}
			} finally {
				zos.close();
			}
			Files.move(temp.toPath(), zipFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			temp.delete();
		}
		return files;
	}

	/**
	 * Called once per walked entry. Directories are skipped and only files are added.
	 */
	public void update(Observable o, Object arg) {
		File f = (File) arg;
		if (f.isDirectory())
			return;
		if (!FilenameFilter.accept(f.getName(), fileFilter))
			return;
		if (fileDateCheck && !UtilityMethods.acceptDate(f, fileDateCrit1, fileDateValue, fileDateCrit2))
			return;
		String entryName = getEntryName(f);
		try {
			ZipEntry entry = new ZipEntry(entryName);
			entry.setTime(f.lastModified());
			zos.putNextEntry(entry);
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(f));
			try {
				CopyFile.copyStream(in, zos, buffer);
			} finally {
				in.close();
			}
			zos.closeEntry();
			filesZipped++;
			outputData(Messages.getString("ZipDirTree.addMsg") + entryName);
		} catch (Exception e) {
			// A duplicate name or an unreadable file skips this file only.
			Log.debug(e);
			zipFailed++;
			outputData(Messages.getString("ZipDirTree.failMsg") + f.getPath() + " : " + e.getLocalizedMessage());
		}
	}

	String getEntryName(File f) {
		String name;
		if (NO_PATH.equals(pathType)) {
			name = f.getName();
		} else if (FULL_PATH.equals(pathType)) {
			File root = f;
			while (root.getParentFile() != null)
				root = root.getParentFile();
			name = f.getPath().substring(root.getPath().length());
		} else {
			name = f.getPath().substring(basePath.length());
		}
		name = name.replace(File.separatorChar, '/');
		while (name.startsWith("/"))
			name = name.substring(1);
		return name;
	}

	void outputData(String out) {
		Log.log(Log.out, out);
		// A null log file means console output only.
		if (taskLogFile != null)
			Log.log(taskLogFile, out);
	}
}
