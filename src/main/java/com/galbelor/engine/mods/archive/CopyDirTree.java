/*
 * Walks a source folder with FileWalker, which calls update for each item it reaches, and applies
 * one action per file: copy, move as a copy followed by deleting the source, or rename to a new
 * path. A file must pass the name filter, then the optional date filter, then a comparison with
 * the target's date before anything is written, and each stage has its own public counter. The
 * target keeps the file's path relative to sourceDir, placed under targetDir, and the rename
 * action rewrites the name with a regular expression. Messages go to the console and, when one is
 * given, to the task log.
 */
package com.galbelor.engine.mods.archive;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.TaskStopper;
import com.galbelor.engine.utils.AppendFilenameCode;
import com.galbelor.engine.utils.FileWalker;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Copies, moves or renames every file under sourceDir that passes the name filter and the optional
 * date filter. The work runs in startFileWalker through FileWalker, so the public counters are
 * final once it returns.
 */
public class CopyDirTree  implements Observer {
	
	String action;
	String sourceFile;
	String targetFile;
	String sourceDir;
	String targetDir;
	String fileFilter;
	String renameFileFilter;
	/**
	 * The constructor always overwrites this default.
	 */
	String appendToFilename = "None";
	String fileDateCrit1;
	String fileDateCrit2;
	boolean fileDateCheck;
	boolean ignoreDate;
	String fileDateValue;
	/**
	 * totalFiles counts each non-folder seen, passFileFilter those past the name filter and
	 * passDateCheck those past the date filter. sourceOlder counts files skipped because the
	 * target is as new, and forceCopied those copied anyway under ignoreDate.
	 */
	public int totalFiles = 0;
	public int passFileFilter = 0;
	public int passDateCheck = 0;
	public int filesCopied = 0;
	public int sourceOlder = 0;
	public int forceCopied = 0;
	public int delFailed = 0;
	public int copyFailed = 0;
	File taskLogFile;
	boolean debug = false;
	boolean includeDirs;
	TaskStopper taskStopper = null;
	FileWalker fw;
	
	public CopyDirTree(String action, String sourceDir, String targetDir,
						String fileFilter, String renameFileFilter, String appendToFilename, boolean includeDirs,
						boolean fileDateCheck, String fileDateCrit1, String fileDateValue, String fileDateCrit2, 
						boolean ignoreDate, File taskLogFile) {
		this.action = action;
		this.fileFilter = fileFilter;			
		this.renameFileFilter = renameFileFilter;
		this.appendToFilename = appendToFilename;
		this.sourceDir = sourceDir;
		this.targetDir = targetDir;
		this.fileDateCrit1 = fileDateCrit1;
		this.fileDateCrit2 = fileDateCrit2;
		this.fileDateCheck = fileDateCheck;		
		this.fileDateValue = fileDateValue;
		this.ignoreDate = ignoreDate;
		this.taskLogFile = taskLogFile;
		this.includeDirs = includeDirs;
	}

	/**
	 * A stopper (may be null) is asked before each file; a stop ends the walk.
	 */
	public void setTaskStopper(TaskStopper taskStopper) {
		this.taskStopper = taskStopper;
	}

	public void startFileWalker() {
		try {
			fw = new FileWalker();
		    fw.addObserver(this);
			// The whole walk runs before this returns; errors are only logged, so a caller learns
			// of them only through the counters.
			fw.walk(new File(sourceDir), new File(sourceDir), includeDirs);							
	    } catch (Exception e) {
	      	Log.debug(e);
	    	Log.log(Log.out, e.getLocalizedMessage());
	    }
	}
	
	public void update(Observable o, Object arg) {
		File f = (File)arg;
		try {
			// Asked on every notification, folders included; on a stop the walker is told to end
			// and the current item is not handled.
			if (taskStopper != null && taskStopper.checkPoint() == TaskStopper.SHOULD_STOP) {
				fw.stopWalking();
				return;
			}
			// Folders reach this method too but are neither counted nor copied.
			if (!f.isDirectory() ) {
				totalFiles++;	
				// A rejected file counts only in totalFiles.
				if (!FilenameFilter.accept(f.getName(), fileFilter)) { return; }
				passFileFilter++;				
				if (fileDateCheck && !UtilityMethods.acceptDate(f, fileDateCrit1, fileDateValue, fileDateCrit2)) {
					return;
				}
				passDateCheck++;
				sourceFile = f.getPath();
				long sourceDate = f.lastModified();
				DateFormat df = DateFormat.getDateTimeInstance();
				outputData(Messages.getString("CopyDirTree.srcEqMsg") + " = " + sourceFile
							+ Messages.getString("CopyDirTree.dateEqMsg") + " = " + df.format(new Date(sourceDate)));
				
				//get target filename (walked paths start with the normalized source folder)
				String relname = sourceFile.substring(new File(sourceDir).getPath().length());
				// Example: sourceDir /data/in/ normalizes to /data/in (8 characters), so
				// /data/in/a/b.txt gives relname /a/b.txt and, with targetDir /backup, the target
				// /backup/a/b.txt.
				targetFile = targetDir + relname;
			
				//get target path;
				File tf = new File(targetFile);
				File parentDir = tf.getParentFile();
				// Target folders are made for every action, rename included, and before the date
				// check, so a file that is skipped can still leave an empty folder.
				parentDir.mkdirs();
				String dirpath = parentDir.getPath();
				
				//get target filename
				String filename = tf.getName();
				
				//rename filename as needed
				if (action.equals(CopyTask.RENAME_ACTION)) {
					// The name filter serves as the rename pattern; the append code is then
					// applied for every action.
					filename = getRenameFilename(filename, fileFilter, renameFileFilter);
				}
				 filename = AppendFilenameCode.appendToFilename(filename, appendToFilename);
				 
				 
				//get the target file and date
				targetFile = dirpath + File.separator + filename;
				// lastModified is 0 for a missing target, so a new file passes the comparison
				// unless its own time is also 0.
				long targetDate = new File(targetFile).lastModified();
				
				// check target date and source date
				if (sourceDate <= targetDate) {
					if (!ignoreDate) {					
						outputData(Messages.getString("CopyDirTree.notCopMsg") + ".  Target date =  " + df.format(new Date(targetDate)));
						sourceOlder++;
						return;
					} else {
						outputData(Messages.getString("CopyDirTree.forceCopMsg") + ".  Target date =  " + df.format(new Date(targetDate)));
						forceCopied++;
					}
				}
						
				//copy or move file
				if (action.equals(CopyTask.COPY_ACTION) || action.equals(CopyTask.MOVE_ACTION)) {
					// CopyFile gives the target the source's time, so a later run sees equal dates
					// and skips the file unless ignoreDate is set.
					if (CopyFile.copyFile(sourceFile, targetFile)) {
						filesCopied++;
						outputData(Messages.getString("CopyDirTree.copToMsg") + targetFile);
						//delete source file if need be
						if (action.equals(CopyTask.MOVE_ACTION)) {
							// If the delete fails the file stays counted in filesCopied as well as
							// in delFailed.
							try {
								if (!new File(sourceFile).delete()) {
									delFailed++;
									outputData(Messages.getString("CopyDirTree.delFailMsg") + sourceFile);
								}					
							} catch (Exception e) {
								Log.debug(e);
								delFailed++;
								outputData(Messages.getString("CopyDirTree.delFailMsg") + sourceFile);
								return;	
							}
						}
					} else {
						copyFailed++;
						outputData(Messages.getString("CopyDirTree.copFailMsg") + targetFile);
					}
					//rename source file
				} else if (action.equals(CopyTask.RENAME_ACTION)) {
					File target = new File(targetFile);
					File source = new File(sourceFile);
					// Moves the source to the new path in one step; renameTo returns false on
					// failure, e.g. across file systems, which counts as copyFailed.
					if (source.renameTo(target)) {
						filesCopied++;
						outputData(Messages.getString("CopyDirTree.copToMsg") + targetFile);
					} else {
						copyFailed++;
						outputData(Messages.getString("CopyDirTree.copFailMsg") + targetFile);
					}			
				}
			}
	   	} catch (Exception e) {
	   		Log.debug(e);
	    	Log.log(Log.out, e.getLocalizedMessage());
	    }	
	}
	
	void outputData(String out) {
		try {
			Log.log(Log.out,out);
			if (taskLogFile != null) {
				Log.log(taskLogFile, out);
			}
		} catch (Exception e) {
			Log.debug(e);
		}
	}
	
	/**
	 * Replaces every match of fileFilter in filename with renameFileFilter, which may refer to
	 * groups as $1, after dropping a 7-character REGEXF= or REGEXM= prefix. Example:
	 * REGEXF=(.*)\.txt with $1.bak turns a.txt into a.bak. A filter that is not a valid pattern,
	 * such as *.txt, throws inside and the name comes back unchanged.
	 */
	public static String getRenameFilename(String filename, String fileFilter, String renameFileFilter) {
		try {
			if (fileFilter.startsWith("REGEXF=") || fileFilter.startsWith("REGEXM=")) {
				fileFilter = fileFilter.substring(7);	
			}
			Pattern pattern = Pattern.compile(fileFilter);
			Matcher matcher = pattern.matcher(filename);
			filename = matcher.replaceAll(renameFileFilter);
		} catch (Exception e) {
			Log.debug(e);
		}
		return filename;
	}
}
