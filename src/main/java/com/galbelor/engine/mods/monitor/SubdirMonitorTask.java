/*
 * Watches the immediate subdirectories of one source directory and, for those whose names pass a
 * filename filter and meet one chosen criterion, publishes their names, paths, sizes and dates as
 * dynamic variables prefixed with the task title. run hands the constructor's params to
 * subdirMonitorTask, which builds the log header, parses the positional parameters with
 * loadTaskData and then calls monitorSubdirectories to reset the variables, list and sort the
 * directory, and dispatch to at most one check. The checks share fileList, modifiedFiles,
 * modifiedPaths and firstFileEntered, and each returns -100 on a match, 0 on none and 1 on an
 * exception. A result of -100 launches the configured follow-up task unless it is "All.none".
 */
package com.galbelor.engine.mods.monitor;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.mods.var.VariablesTask;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Runs on its own thread through run, so a caller that needs the outcome reads the public exitCode
 * field after the thread finishes rather than a return value.
 */
public class SubdirMonitorTask extends Thread {
	String header;
	String taskTitle;
	String taskType;
	String taskToRun;
	String sourceDir;
	String fileFilter;
	/**
	 * Matches are joined as "#name" entries separated by "^", so matches a then b give "#a^#b";
	 * modifiedPaths uses the same format with full paths.
	 */
	String modifiedFiles = ""; // Used for multiple file names
	String modifiedPaths = ""; // Used for multiple file paths
	File taskLogFile;
	File[] fileList;
	int taskGlobal;
	long sourceDate;
	boolean subdirExistsCheck;
	boolean subdirDateCheck;
	boolean fileTotalsCheck;
	boolean fileSizeTotalCheck;
	boolean fileInUseCheck = false;
	boolean firstFileEntered = false;
	int fileDateValue;
	int fileTotalsValue;
	int filePassFileName = 0;
	/**
	 * loadTaskData multiplies the parameter by 1024 before storing it, so the summed child lengths
	 * in bytes are compared against parameter times 1024.
	 */
	float fileSizeTotalValue; // File size value in bytes
	String fileDateCrit1; // Newer/older than
	String fileDateCrit2; // Time unit of the date value
	String fileTotalsCrit;
	String fileSizeTotalCrit;
	/**
	 * These keys are passed unchanged to FileListSorter and are replaced only when params 15 or 16
	 * are non-empty.
	 */
	String sortOrder = "VariablesTask.ASCENDING_ORDER";
	String sortType = "FileListSorter.SORT_BY_NAME";

	String[] params;

	/**
	 * Codes set by this class: 0 no match or no criterion, -100 at least one match, 1 exception
	 * during the scan, 3 source is not a directory, 100 parameter parsing failed.
	 */
	public int exitCode = 0;

	/**
	 * The int returned by subdirMonitorTask is discarded here; the same value has already been
	 * stored in exitCode.
	 */
	public void run() {
		subdirMonitorTask(params);
	}
	
	public SubdirMonitorTask(String[] params) {
		this.params = params;
	}

	/**
	 * Clears the check flags and match lists, sets up the header and log file, then parses, scans
	 * and optionally launches the follow-up task, in that order.
	 */
	int subdirMonitorTask(String[] params) {

		// The flags must be cleared first because loadTaskData only ever sets them to true, so a
		// flag left on from an earlier call would otherwise stay on.
		subdirExistsCheck = false;
		subdirDateCheck = false;
		fileTotalsCheck = false;
		modifiedFiles = "";
		modifiedPaths = "";
		
		exitCode = 0;
		taskType = "TaskTypes.FILE_MONITOR";
		taskTitle = params[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - "; 
		// Each task logs to its own file, named after the task title, inside the task logs folder.
		taskLogFile = new File(Paths.TASKLOGS_FOLDER
				+ File.separator + taskTitle);

		// On a parse failure, return before any variables are reset or the directory is read.
		if ((exitCode = loadTaskData(params)) == 100) {
			// Error parsing parameters
			return exitCode;
		}

		// Do the task
		exitCode = monitorSubdirectories();

		// Only -100 means a subdirectory matched; codes 0, 1 and 3 skip the follow-up. taskToRun
		// comes from params[11].
		if (exitCode == -100 && !taskToRun.equalsIgnoreCase("All.none")) {
			// If there are matching subdirectories, run the specified task
			VariablesTask.monitoringTaskToRun(taskToRun, taskLogFile);
		}

		return exitCode;
	}

	/**
	 * Takes parameters and loads them into task variables
	 * 
	 * @return 0 if no error occurs, 100 if an error occurs
	 */
	int loadTaskData(String[] params) {
		// Parameters are positional: [1] source directory and [2] filter, both with variables
		// expanded, [3]/[4]/[8]/[12]/[17] boolean flags, [5]-[7] date criterion, [9]-[10] count
		// criterion, [11] follow-up task, [13]-[14] size criterion, [15]-[16] sort settings. A
		// short array or a non-numeric value throws and yields 100.
		try {
			// Load the values into the parameters
			sourceDir = GetVariables.parseVariables(params[1]);
			fileFilter = GetVariables.parseVariables(params[2]);
			// A flag is switched on only by the exact, case-sensitive string "true"; any other
			// value leaves it as reset.
			if (params[3].equals("true"))
				subdirExistsCheck = true;
			if (params[4].equals("true"))
				subdirDateCheck = true;
			fileDateCrit1 = params[5];
			// An empty numeric field skips parsing, so the field keeps the value it already holds
			// (0 on a new instance).
			if (params[6].length() > 0)
				fileDateValue = Integer.parseInt(params[6]);
			fileDateCrit2 = params[7];
			if (params[8].equals("true"))
				fileTotalsCheck = true;
			fileTotalsCrit = params[9];
			if (params[10].length() > 0)
				fileTotalsValue = Integer.parseInt(params[10]);
			taskToRun = params[11];
			if (params[12].equals("true"))
				fileSizeTotalCheck = true;
			fileSizeTotalCrit = params[13];
			// For example, "1.5" becomes 1536.0 bytes.
			if (params[14].length() > 0)
				fileSizeTotalValue = Float.parseFloat(params[14]) * 1024;
			if (params[15].length() > 0)
				sortOrder = params[15];
			if (params[16].length() > 0)
				sortType = params[16];
			if (params[17].equals("true"))
				fileInUseCheck = true;
			return 0;
		} catch (Exception e) {
			Log.debug(e);
			return 100;
		}
	}

	/**
	 * Prefixes the header so every line names the task type and title, then writes the same text
	 * to the console and to the task's own log file.
	 */
	void logResponseData(String message) {
		message = header + message;
		Log.log(Log.out, message); // Write message to screen
		// Now write to task log(s)
		Log.log(taskLogFile, message);
	}

	/**
	 * Returns 3 for a source that is not a directory, 1 on an exception, or the result of the
	 * single chosen check.
	 */
	int monitorSubdirectories() {
		int exitValue = 0;

		// Placeholders are written first so that later tasks see "No_SUBDIRECTORIES_FOUND" or
		// empty values whenever nothing matches, the source is invalid or the scan fails.
		try {
			// Initialize variables
			VariableUtilities.setDynamicVariable(taskTitle + "::FolderPath",
					sourceDir);
			VariableUtilities.setDynamicVariable(taskTitle
					+ "::FirstSubdirectoryName", "No_SUBDIRECTORIES_FOUND");
			VariableUtilities.setDynamicVariable(taskTitle
					+ "::FirstSubdirectoryPath", "No_SUBDIRECTORIES_FOUND");
			VariableUtilities.setDynamicVariable(taskTitle
					+ "::SubdirectoryName", "No_SUBDIRECTORIES_FOUND");
			VariableUtilities.setDynamicVariable(taskTitle
					+ "::SubdirectoryPath", "No_SUBDIRECTORIES_FOUND");
			VariableUtilities.setDynamicVariable(taskTitle
					+ "::SubdirectorySize", "");
			VariableUtilities.setDynamicVariable(taskTitle
					+ "::SubdirectoryDate", "");
			VariableUtilities.setDynamicVariable(taskTitle + "::TotalFiles", "");
			VariableUtilities.setDynamicVariable(taskTitle + "::TotalFileSize",
					"");
			VariableUtilities.setDynamicVariable(taskTitle
					+ "::SubdirectoryNames", "No_SUBDIRECTORIES_FOUND");
			VariableUtilities.setDynamicVariable(taskTitle
					+ "::SubdirectoryPaths", "No_SUBDIRECTORIES_FOUND");

			File sourceFile = new File(sourceDir);
			// The placeholders set above remain in place when this returns 3.
			if (!sourceFile.isDirectory()) {
				logResponseData("Invalid source directory");
				return 3;
			}
			// listFiles returns only direct entries, both files and directories; FileListSorter
			// reorders this same array, so the "first" subdirectory recorded later is first in the
			// chosen sort order.
			fileList = sourceFile.listFiles();
			// Sorts the list in place
			new FileListSorter(fileList, sortType, sortOrder);

			if (Log.isDirListingDebug())
				outputLocalDirList(fileList, sourceDir);

			// When several flags are true, the order exists, totals, size, date decides which
			// single check runs, and the others are ignored.
			if (subdirExistsCheck) {
				exitValue = subdirExistsCheck();
			} else if (fileTotalsCheck) {
				exitValue = fileTotalsCheck();
			} else if (fileSizeTotalCheck) {
				exitValue = fileSizeTotalCheck();
			} else if (subdirDateCheck) {
				exitValue = subdirDateCheck();
			} else {
				// No error messsage because no criteria were set so ignore it
				exitValue = 0;
			}

			return exitValue;

		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
			return 1;
		}
	}

	/**
	 * Every directory entry whose name passes the filter is a match, with no further criterion;
	 * the per-item variables are overwritten on each match, so they end up describing the last
	 * match, and the list variables are republished after every match.
	 */
	private int subdirExistsCheck() {
		int exitValue = 0;
		try {
			for (int i = 0; i < fileList.length; i++) {
				String fileName = fileList[i].getName();
				String localPath = fileList[i].getPath();
				long size = fileList[i].length();
				Date modified = new Date();
				modified.setTime(fileList[i].lastModified());
				Calendar modifiedDate = Calendar.getInstance();
				modifiedDate.setTime(modified);
				DateFormat df = DateFormat.getDateTimeInstance();

				// The metadata above is read for every entry, but entries that are not directories
				// are skipped here before filtering.
				if (fileList[i].isDirectory()) {
					// Item is directory, not file.
				} else {
					continue;
				}

				// See if the files match the filter
				if (FilenameFilter.accept(fileName, fileFilter)) {
					// Files meet criteria, process them
					filePassFileName = filePassFileName + 1;
					logResponseData("Subdirectory found: " + localPath);

					// firstFileEntered lets only the first match in sorted order set the First*
					// variables.
					if (firstFileEntered == false) {
						VariableUtilities.setDynamicVariable(taskTitle
								+ "::FirstSubdirectoryName", fileName);
						VariableUtilities.setDynamicVariable(taskTitle
								+ "::FirstSubdirectoryPath", localPath);
						firstFileEntered = true;
					}

					VariableUtilities.setDynamicVariable(taskTitle
							+ "::SubdirectoryName", fileName); // for namelist
																// variable
					VariableUtilities.setDynamicVariable(taskTitle
							+ "::SubdirectoryPath", localPath); // for
																// pathlist
																// variable
					VariableUtilities.setDynamicVariable(taskTitle
							+ "::SubdirectorySize", Long.toString(size));
					VariableUtilities.setDynamicVariable(taskTitle
							+ "::SubdirectoryDate", df.format(modified));

					if (modifiedFiles.length() == 0) {
						modifiedFiles = "#" + fileName;
					} else {
						modifiedFiles = modifiedFiles + "^#" + fileName;
					}
					if (modifiedFiles.length() > 0) {
						VariableUtilities.setDynamicVariable(taskTitle
								+ "::SubdirectoryNames", modifiedFiles);
					}
					if (modifiedPaths.length() == 0) {
						modifiedPaths = "#" + localPath;
					} else {
						modifiedPaths = modifiedPaths + "^#" + localPath;
					}
					if (modifiedPaths.length() > 0) {
						VariableUtilities.setDynamicVariable(taskTitle
								+ "::SubdirectoryPaths", modifiedPaths);
					}

					// exitValue is never reset inside the loop, so a single match anywhere is
					// enough to return -100.
					exitValue = -100;

				} else {
					// File does not meet criteria, ignore it
				}

			}
			return exitValue;
		} catch (Exception e) {
			Log.debug(e);
			return 1;
		}
	}

	/**
	 * For each matching subdirectory, sums the lengths of its direct children and compares the sum
	 * with fileSizeTotalValue. For example, with a parameter of 2 (2048 bytes) and children of
	 * 1000 and 1500 bytes, the total of 2500 satisfies GREATER_THAN.
	 */
	private int fileSizeTotalCheck() {
		try {
			int exitValue = 0;
			for (int i = 0; i < fileList.length; i++) {
				// Reset for each subdirectory, so every total covers only that subdirectory's
				// children.
				long totalFileSize = 0;

				if (fileList[i].isDirectory()) {
					// Item is directory, not file.
				} else {
					continue;
				}
				String fileName = fileList[i].getName();
				String localPath = fileList[i].getPath();
				// This is the directory entry's own length; the summed size of its children goes
				// to TotalFileSize instead.
				long size = fileList[i].length();
				Date modified = new Date();
				modified.setTime(fileList[i].lastModified());
				Calendar modifiedDate = Calendar.getInstance();
				modifiedDate.setTime(modified);
				DateFormat df = DateFormat.getDateTimeInstance();

				// See if the files match the filter
				if (FilenameFilter.accept(fileName, fileFilter)) {
					// Files meet criteria, process them

					File[] subdirlist = fileList[i].listFiles();
					// The sum is not recursive: a child directory adds only its own File.length.
					// If listFiles returns null, this loop throws, and the catch returns 1,
					// abandoning the remaining subdirectories.
					for (int j = 0; j < subdirlist.length; j++) {
						totalFileSize = totalFileSize + subdirlist[j].length();
					}

					// The comparisons are strict, so a total exactly equal to the threshold
					// matches neither GREATER_THAN nor LESS_THAN.
					if (fileSizeTotalCrit
							.equals("VariablesTask.GREATER_THAN")
							&& totalFileSize > fileSizeTotalValue) {
						if (firstFileEntered == false) {
							VariableUtilities.setDynamicVariable(taskTitle
									+ "::FirstSubdirectoryName", fileName);
							VariableUtilities.setDynamicVariable(taskTitle
									+ "::FirstSubdirectoryPath", localPath);
							firstFileEntered = true;
						}

						VariableUtilities.setDynamicVariable(taskTitle
								+ "::TotalFileSize", Long
								.toString(totalFileSize));
						VariableUtilities.setDynamicVariable(taskTitle
								+ "::SubdirectoryName", fileName); // for
																	// namelist
																	// variable
						VariableUtilities.setDynamicVariable(taskTitle
								+ "::SubdirectoryPath", localPath); // for
																	// pathlist
																	// variable
						VariableUtilities.setDynamicVariable(taskTitle
								+ "::SubdirectorySize", Long.toString(size));
						VariableUtilities.setDynamicVariable(taskTitle
								+ "::SubdirectoryDate", df.format(modified));

						if (modifiedFiles.length() == 0) {
							modifiedFiles = "#" + fileName;
						} else {
							modifiedFiles = modifiedFiles + "^#" + fileName;
						}
						if (modifiedPaths.length() == 0) {
							modifiedPaths = "#" + localPath;
						} else {
							modifiedPaths = modifiedPaths + "^#" + localPath;
						}
						logResponseData(Messages
								.getString("FileMonitorTask.totFilSizeMsg")
								+ " ("
								+ fileList[i].getPath()
								+ " ) = "
								+ Long.toString(totalFileSize));

						exitValue = -100;
					}

					if (fileSizeTotalCrit
							.equals("VariablesTask.LESS_THAN")
							&& totalFileSize < fileSizeTotalValue) {
						if (firstFileEntered == false) {
							VariableUtilities.setDynamicVariable(taskTitle
									+ "::FirstSubdirectoryName", fileName);
							VariableUtilities.setDynamicVariable(taskTitle
									+ "::FirstSubdirectoryPath", localPath);
							firstFileEntered = true;
						}

						VariableUtilities.setDynamicVariable(taskTitle
								+ "::TotalFileSize", Long
								.toString(totalFileSize));
						VariableUtilities.setDynamicVariable(taskTitle
								+ "::SubdirectoryName", fileName); // for
																	// namelist
																	// variable
						VariableUtilities.setDynamicVariable(taskTitle
								+ "::SubdirectoryPath", localPath); // for
																	// pathlist
																	// variable
						VariableUtilities.setDynamicVariable(taskTitle
								+ "::SubdirectorySize", Long.toString(size));
						VariableUtilities.setDynamicVariable(taskTitle
								+ "::SubdirectoryDate", df.format(modified));

						if (modifiedFiles.length() == 0) {
							modifiedFiles = "#" + fileName;
						} else {
							modifiedFiles = modifiedFiles + "^#" + fileName;
						}
						if (modifiedPaths.length() == 0) {
							modifiedPaths = "#" + localPath;
						} else {
							modifiedPaths = modifiedPaths + "^#" + localPath;
						}
						logResponseData(Messages
								.getString("FileMonitorTask.totFilSizeMsg")
								+ " ("
								+ fileList[i].getPath()
								+ " ) = "
								+ Long.toString(totalFileSize));

						exitValue = -100;
					}

				} else {
					// File does not meet criteria, ignore it
				}
			}
			// Writes the modifiedfiles string to the appropriate variables
			if (modifiedFiles.length() > 0) {
				// Unlike subdirExistsCheck, the list variables are written once, after the loop,
				// and only when at least one match occurred.
				VariableUtilities.setDynamicVariable(taskTitle
						+ "::SubdirectoryNames", modifiedFiles);
			}
			if (modifiedPaths.length() > 0) {
				VariableUtilities.setDynamicVariable(taskTitle
						+ "::SubdirectoryPaths", modifiedPaths);
			}
			return exitValue;
		} catch (Exception e) {
			Log.debug(e);
			return 1;
		}
	}

	/**
	 * Counts only regular files (isFile) directly inside each matching subdirectory, so nested
	 * folders are not counted. For example, with a value of 3 and LESS_THAN, a subdirectory
	 * holding two files and one folder counts 2 and matches.
	 */
	private int fileTotalsCheck() {
		try {
			int exitValue = 0;
			for (int i = 0; i < fileList.length; i++) {
				// The count restarts at zero for each subdirectory.
				long totalFiles = 0;
				if (fileList[i].isDirectory()) {
					// Item is directory, not file.
				} else {
					continue;
				}
				String fileName = fileList[i].getName();
				String localPath = fileList[i].getPath();
				long size = fileList[i].length();
				Date modified = new Date();
				modified.setTime(fileList[i].lastModified());
				Calendar modifiedDate = Calendar.getInstance();
				modifiedDate.setTime(modified);
				DateFormat df = DateFormat.getDateTimeInstance();
				if (FilenameFilter.accept(fileName, fileFilter)) {

					// Files meet criteria, process them
					File[] subdirlist = fileList[i].listFiles();
					for (int j = 0; j < subdirlist.length; j++) {
						if (subdirlist[j].isFile()) {
							totalFiles = totalFiles + 1;
						}
					}

					// Comparisons are strict, so a count equal to fileTotalsValue does not match
					// under either criterion.
					if (fileTotalsCrit.equals("VariablesTask.GREATER_THAN")
							&& totalFiles > fileTotalsValue) {
						if (firstFileEntered == false) {
							VariableUtilities.setDynamicVariable(taskTitle
									+ "::FirstSubdirectoryName", fileName);
							VariableUtilities.setDynamicVariable(taskTitle
									+ "::FirstSubdirectoryPath", localPath);
							firstFileEntered = true;
						}

						VariableUtilities.setDynamicVariable(taskTitle
								+ "::TotalFiles", Long.toString(totalFiles));
						VariableUtilities.setDynamicVariable(taskTitle
								+ "::SubdirectoryName", fileName); // for
																	// namelist
																	// variable
						VariableUtilities.setDynamicVariable(taskTitle
								+ "::SubdirectoryPath", localPath); // for
																	// pathlist
																	// variable
						VariableUtilities.setDynamicVariable(taskTitle
								+ "::SubdirectorySize", Long.toString(size));
						VariableUtilities.setDynamicVariable(taskTitle
								+ "::SubdirectoryDate", df.format(modified));

						if (modifiedFiles.length() == 0) {
							modifiedFiles = "#" + fileName;
						} else {
							modifiedFiles = modifiedFiles + "^#" + fileName;
						}
						if (modifiedPaths.length() == 0) {
							modifiedPaths = "#" + localPath;
					
						} else {
							modifiedPaths = modifiedPaths + "^#" + localPath;
						}
						logResponseData("Total files in subdirectory ("
								+ fileList[i].getPath() + " ) = "
								+ Long.toString(totalFiles));

						exitValue = -100;
					}

					if (fileTotalsCrit.equals("VariablesTask.LESS_THAN")
							&& totalFiles < fileTotalsValue) {

						if (firstFileEntered == false) {
							VariableUtilities.setDynamicVariable(taskTitle
									+ "::FirstSubdirectoryName", fileName);
							VariableUtilities.setDynamicVariable(taskTitle
									+ "::FirstSubdirectoryPath", localPath);
							firstFileEntered = true;
						}

						VariableUtilities.setDynamicVariable(taskTitle
								+ "::TotalFiles", Long.toString(totalFiles));
						VariableUtilities.setDynamicVariable(taskTitle
								+ "::SubdirectoryName", fileName); // for
																	// namelist
																	// variable
						VariableUtilities.setDynamicVariable(taskTitle
								+ "::SubdirectoryPath", localPath); // for
																	// pathlist
																	// variable
						VariableUtilities.setDynamicVariable(taskTitle
								+ "::SubdirectorySize", Long.toString(size));
						VariableUtilities.setDynamicVariable(taskTitle
								+ "::SubdirectoryDate", df.format(modified));

						if (modifiedFiles.length() == 0) {
							modifiedFiles = "#" + fileName;
						} else {
							modifiedFiles = modifiedFiles + "^#" + fileName;
						}
						if (modifiedPaths.length() == 0) {
							modifiedPaths = "#" + localPath;
				
						} else {
							modifiedPaths = modifiedPaths + "^#" + localPath;
						}
						logResponseData("Total files in subdirectory ("
								+ fileList[i].getPath() + " ) = "
								+ Long.toString(totalFiles));

						exitValue = -100;
					}

				}

			}
			// Writes the modifiedfiles string to the appropriate variables
			if (modifiedFiles.length() > 0) {
				// The lists are published only if something matched; otherwise the placeholders
				// written by monitorSubdirectories stay in place.
				VariableUtilities.setDynamicVariable(taskTitle
						+ "::SubdirectoryNames", modifiedFiles);
			}
			if (modifiedPaths.length() > 0) {
				VariableUtilities.setDynamicVariable(taskTitle
						+ "::SubdirectoryPaths", modifiedPaths);
			}
			return exitValue;
		} catch (Exception e) {
			Log.debug(e);
			return 1;
		}
	}
	

	/**
	 * Compares each matching subdirectory's last-modified time, shifted by fileDateValue units,
	 * with the current time. Because now is read per entry, a long scan compares each entry
	 * against a slightly later instant.
	 */
	private int subdirDateCheck() {
		try {
			int exitValue = 0;
			for (int i = 0; i < fileList.length; i++) {

				String fileName = fileList[i].getName();
				String localPath = fileList[i].getPath();
				long size = fileList[i].length();
				Date modified = new Date();
				modified.setTime(fileList[i].lastModified());
				Calendar modifiedDate = Calendar.getInstance();
				modifiedDate.setTime(modified);
				Calendar now = Calendar.getInstance();
				DateFormat df = DateFormat.getDateTimeInstance();

				// Name, size and dates are computed for every entry, including plain files, before
				// plain files are skipped here.
				if (fileList[i].isDirectory()) {
					// Item is directory, not file.
				} else {
					continue;
				}

				if (FilenameFilter.accept(fileName, fileFilter)) {
					// Subdirs meet criteria, process them

					if (subdirDateCheck) {
						// Date modified
						int calendarField = Calendar.MINUTE;

						// An unrecognised unit string leaves the default of minutes in place.
						if (fileDateCrit2.equals("Schedule.MINUTE"))
							calendarField = Calendar.MINUTE;
						if (fileDateCrit2.equals("Schedule.HOUR"))
							calendarField = Calendar.HOUR;
						if (fileDateCrit2.equals("Schedule.DAY"))
							calendarField = Calendar.DAY_OF_MONTH;

						// Matches when modified time plus the interval is still after now, that
						// is, a change within the last interval. Example: modified 10:00, value 30
						// minutes, now 10:20; 10:30 is after 10:20, so it matches.
						if (fileDateCrit1
								.equals("VariablesTask.NEWER_THAN")) {
							modifiedDate.add(calendarField, fileDateValue);
							if (modifiedDate.after(now)) {
								logResponseData("Subdirectory found which meets date modified criteria: "
										+ localPath);

								if (firstFileEntered == false) {
									VariableUtilities.setDynamicVariable(
											taskTitle
													+ "::FirstSubdirectoryName",
											fileName);
									VariableUtilities.setDynamicVariable(
											taskTitle
													+ "::FirstSubdirectoryPath",
											localPath);
									firstFileEntered = true;
								}

								VariableUtilities.setDynamicVariable(taskTitle
										+ "::SubdirectoryName", fileName); // for
																			// namelist
																			// variable
								VariableUtilities.setDynamicVariable(taskTitle
										+ "::SubdirectoryPath", localPath); // for
																			// pathlist
																			// variable
								VariableUtilities.setDynamicVariable(taskTitle
										+ "::SubdirectorySize", Long
										.toString(size));
								VariableUtilities.setDynamicVariable(taskTitle
										+ "::SubdirectoryDate", df
										.format(modified));

								// Appends the matching subdirectory to the
								// multiple name and path lists
								if (modifiedFiles.length() == 0) {
									modifiedFiles = "#" + fileName;
								} else {
									modifiedFiles = modifiedFiles + "^#"
											+ fileName;
								}
								if (modifiedPaths.length() == 0) {
									modifiedPaths = "#" + localPath;
								} else {
									modifiedPaths = modifiedPaths + "^#"
											+ localPath;
								}
								exitValue = -100;
							}
						}

						// Matches when modified time plus the interval is already before now.
						// Example: modified 10:00, value 2 hours, now 13:00; 12:00 is before
						// 13:00, so it matches. Only one branch can run, because fileDateCrit1 can
						// equal only one of the two strings.
						if (fileDateCrit1
								.equals("VariablesTask.OLDER_THAN")) {
							modifiedDate.add(calendarField, fileDateValue);
							if (modifiedDate.before(now)) {
								logResponseData("Subdirectory found which meets date modified criteria: "
										+ localPath);

								if (firstFileEntered == false) {
									VariableUtilities.setDynamicVariable(
											taskTitle
													+ "::FirstSubdirectoryName",
											fileName);
									VariableUtilities.setDynamicVariable(
											taskTitle
													+ "::FirstSubdirectoryPath",
											localPath);
									firstFileEntered = true;
								}

								VariableUtilities.setDynamicVariable(taskTitle
										+ "::SubdirectoryName", fileName); // for
																			// namelist
																			// variable
								VariableUtilities.setDynamicVariable(taskTitle
										+ "::SubdirectoryPath", localPath); // for
																			// pathlist
																			// variable
								VariableUtilities.setDynamicVariable(taskTitle
										+ "::SubdirectorySize", Long
										.toString(size));
								VariableUtilities.setDynamicVariable(taskTitle
										+ "::SubdirectoryDate", df
										.format(modified));

								// Appends the matching subdirectory to the
								// multiple name and path lists
								if (modifiedFiles.length() == 0) {
									modifiedFiles = "#" + fileName;
								} else {
									modifiedFiles = modifiedFiles + "^#"
											+ fileName;
								}
								if (modifiedPaths.length() == 0) {
									modifiedPaths = "#" + localPath;
								} else {
									modifiedPaths = modifiedPaths + "^#"
											+ localPath;
								}

								exitValue = -100;
							}
						}
					}
				}
			}
			// Writes the modifiedfiles string to the appropriate variables
			if (modifiedFiles.length() > 0) {
				// Written once after the loop, and only if at least one subdirectory matched.
				VariableUtilities.setDynamicVariable(taskTitle
						+ "::SubdirectoryNames", modifiedFiles);
			}
			if (modifiedPaths.length() > 0) {
				VariableUtilities.setDynamicVariable(taskTitle
						+ "::SubdirectoryPaths", modifiedPaths);
			}
			return exitValue;
		} catch (Exception e) {
			Log.debug(e);
			return 1;
		}
	}

	/**
	 * Builds one block of text for debug logging, listing each entry's name and modified date
	 * followed by "[DIR]" or its byte length, and logs it in a single call; exceptions are only
	 * written to the debug log.
	 */
	void outputLocalDirList(File[] fileList, String localDir) {
		try {
			int displayListings = 0;
			String listing = "";
			String line = "";
			String dateString = "";
			DateFormat df = DateFormat.getDateTimeInstance();

			// Create a string listing of the files first and then dump it to the
			// log when we're done.
			if (fileList.length > 100) {
				listing = Messages.getString("FtpTask.list50Msg") + localDir;
				displayListings = 100;
			} else {
				listing = Messages.getString("FtpTask.dirListMsg") + localDir;
				displayListings = fileList.length;
			}

			// An empty directory logs only the no-files message and returns.
			if (displayListings == 0) {
				logResponseData(Messages.getString("FtpTask.noFilesMsg")
						+ localDir);
				return;
			}

			for (int i = 0; i < displayListings; i++) {
				Date date = new Date(fileList[i].lastModified());
				dateString = df.format(date);

				line = fileList[i].getName() + "     " + dateString;
				if (fileList[i].isDirectory()) {
					line = line + "     [DIR]";
				} else {
					line = line + "     " + fileList[i].length();
				}
				// Each entry goes on its own line, using the Paths.line separator before every
				// entry, including the first after the heading.
				listing = listing + Paths.line + line;
			}
			logResponseData(listing);
		} catch (Exception e) {
			Log.debug(e);
		}
	}

}
