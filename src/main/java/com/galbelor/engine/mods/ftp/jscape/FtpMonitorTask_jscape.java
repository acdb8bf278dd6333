/*
 * Checks a remote FTP directory once against configured conditions, and hands a follow-up task to
 * VariablesTask when a condition is met. run calls ftpMonitorTask. That method resets per-run
 * state, fills fields from the positional parameter array through loadTaskData, and then calls
 * monitorFiles. monitorFiles connects through a named profile, lists and sorts the directory, then
 * tests for a directory change, file totals, and per-file existence, size and date. Results are
 * published as dynamic variables prefixed with the task title and logged to both the output log
 * and the task log. Exit code -100 means a condition matched, 100 a setup failure, 1 an exception
 * while monitoring, 4 a failed directory change.
 */
package com.galbelor.engine.mods.ftp.jscape;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.mods.var.VariablesTask;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;
import com.jscape.filetransfer.FileTransfer;
import com.jscape.filetransfer.FileTransferException;
import com.jscape.filetransfer.FileTransferRemoteFile;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

/**
 * Runs as its own thread; the caller reads exitCode once the thread has finished.
 */
public class FtpMonitorTask_jscape extends Thread {

	//ftp parms
	String profile;
	
	//general parms
	String header, taskTitle, taskType, sourceDir, fileFilter,
	taskToRun, modifiedFiles = "", detailedLogging = "false";
	/**
	 * The criteria fields hold constant names as plain strings, such as
	 * "VariablesTask.GREATER_THAN", and are compared with equals; sortOrder and sortType keep
	 * these defaults when par[17] or par[18] is empty.
	 */
	String fileLengthCrit, fileDateCrit1, fileDateCrit2,  fileTotalsCrit, 
			sortOrder = "VariablesTask.ASCENDING_ORDER"; 
	String sortType = "FileListSorter.SORT_BY_NAME";
	
	/**
	 * errorFlag becomes 1 on any caught exception, inputFlag becomes 1 once anything is logged,
	 * and filePassFileName counts files that passed the filename filter.
	 */
	int errorFlag, inputFlag, fileDateValue, 
		fileTotalsValue, filePassFileName=0;
	
	File taskLogFile;
	long sourceDate, fileLengthValue;
	/**
	 * firstFileEntered makes FirstFileFound record only the first matching file.
	 */
	boolean dirChangeCheck, fileExistsCheck, fileLengthCheck, 
			fileDateCheck, fileTotalsCheck, firstFileEntered = false;
	String[] par;
	/**
	 * Holds one snapshot string per remote directory, which checkIfModified uses to detect changes
	 * between runs.
	 */
	final String propFile = Paths.SETTINGS_FOLDER + File.separator + "remMonitors.jsd";
	
		FileTransfer fileTransfer;

		public int exitCode = 0;

		public void run(){ 
		 
		 	ftpMonitorTask(par);
		 
		}

		/**
		 * Only stores the array; nothing is parsed until the thread runs.
		 */
		public FtpMonitorTask_jscape(String[] par){
			this.par = par;
		}
		//get data in array and pass to method for processing
		int ftpMonitorTask(String[] par){
			try{
				
				// These resets are needed because loadTaskData only ever sets checks to true;
				// filePassFileName and firstFileEntered are not reset here, so a second call on
				// the same instance continues from their earlier values.
				dirChangeCheck = false;
				fileExistsCheck = false; fileLengthCheck = false;
				fileDateCheck = false; fileTotalsCheck = false;
				modifiedFiles = "";
		
				errorFlag = 0;
				inputFlag = 0;
				exitCode = 0;
					
				taskType = Messages.getString("TaskTypes.FTP_MONITOR-J");
				taskTitle = par[0];
				header = taskType + " - " + taskTitle + " - ";
				
				// The per-task log file is named after the task title.
				taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

				//load properties into local variables
				exitCode = loadTaskData(par);
				// 100 means the parameters could not be read, so no connection is attempted.
				if(exitCode == 100) return exitCode;

				//now monitor the directory; -100 means a monitored condition was met
				exitCode = monitorFiles();
				// Only a met condition hands over a task, and a taskToRun equal to "All.none"
				// (ignoring case) hands over nothing.
				if(exitCode == -100 && !taskToRun.equalsIgnoreCase("All.none")){
					VariablesTask.monitoringTaskToRun(taskToRun, taskLogFile);
				}
				
				return exitCode;
			
			}catch(Exception e){
				// Catches anything thrown while setting up, for example a par array shorter than
				// 16 entries.
				errorFlag = 1;
				Log.debug(e);
				return 100;
			}
		}
		
		
		//load task properties into local variables
		public int loadTaskData(String[] par){
			// Reads a fixed positional layout that needs at least 20 entries; a short array or a
			// non-numeric number field throws and gives 100.
			try{
				// general settings
				sourceDir = GetVariables.parseVariables(par[1]);
				fileFilter = GetVariables.parseVariables(par[2]);
				// Only the exact string "true" enables a check; any other value leaves the flag
				// false.
				if(par[3].equals("true")) fileExistsCheck = true;
				if(par[4].equals("true")) fileLengthCheck = true;
				fileLengthCrit = par[5];
				// The size threshold is given in kilobytes and stored in bytes, so "5" becomes
				// 5120; an empty field keeps the previous value, 0 on a new instance.
				if(par[6].length() > 0) fileLengthValue = 
					Long.parseLong(par[6]) * 1024;
				if(par[7].equals("true")) fileDateCheck = true;
				fileDateCrit1 = par[8];
				if(par[9].length() > 0) fileDateValue = Integer.parseInt(par[9]);
				fileDateCrit2 = par[10];
				if(par[11].equals("true")) fileTotalsCheck = true;
				fileTotalsCrit = par[12];
				if(par[13].length() > 0) fileTotalsValue = Integer.parseInt(par[13]);
				if(par[14].equals("true")) dirChangeCheck = true;			
				taskToRun = par[15];
				//ftp settings
				profile = GetVariables.parseVariables(par[16]);
				if(par[17].length() > 0)sortOrder = par[17];
				if(par[18].length() > 0)sortType = par[18];

				// Later compared with "true" to decide whether a transfer listener is attached.
				detailedLogging = par[19];
				
				return 0;

			}catch(Exception e){
				errorFlag = 1;
				Log.debug(e);
				return 100;
			}
		}

		//log response data to the output log and the task log
		void logResponseData(String message){

				// The message is written unchanged to both the shared output log and the task log.
				inputFlag = 1;
				message = header + message;	//prepend header
				Log.log(Log.out, message);
				Log.log(taskLogFile, message);
		}

		
		//now monitor directory for changes
		int monitorFiles(){
			
			 try{
				// Stays 0 unless a per-file check matches; the change and totals checks return
				// directly instead.
				int result = 0;
			
				//clear all temp variables
				VariableUtilities.setDynamicVariable(taskTitle + "::FolderPath", sourceDir);
				VariableUtilities.setDynamicVariable(taskTitle + "::SourceDir", "");
				VariableUtilities.setDynamicVariable(taskTitle + "::DirChanged", "false");
				VariableUtilities.setDynamicVariable(taskTitle + "::FirstFileFound", "No_FILE_FOUND");
				VariableUtilities.setDynamicVariable(taskTitle + "::FileFound", "No_FILE_FOUND");
				VariableUtilities.setDynamicVariable(taskTitle + "::TotalFiles", "");
				VariableUtilities.setDynamicVariable(taskTitle + "::FileSize", "");
				VariableUtilities.setDynamicVariable(taskTitle + "::FileDate", "");
				VariableUtilities.setDynamicVariable(taskTitle + "::PassFileName", "");
				VariableUtilities.setDynamicVariable(taskTitle + "::Filenames", "No_FILE_FOUND");
				
				FtpConnect_jscape c = new FtpConnect_jscape();
				// A MyFileTransferListener writing to the task log is attached only when
				// detailedLogging is "true".
				if(detailedLogging.equals("true"))
					fileTransfer = c.connect(profile, taskLogFile, header, 
						new MyFileTransferListener(taskLogFile, header), false);
				else fileTransfer = c.connect(profile, taskLogFile, header, null, false);
				
				// A null transfer means the connection failed; the connector's own message and
				// code are logged and returned.
				if(fileTransfer == null){
					logResponseData(c.getMessage());
					return c.getCode();
				}
				
				//change to source dir
				if(sourceDir.length() > 0){
					try{
						// On failure this disconnects and returns 4; the finally block then finds
						// the session no longer connected.
						fileTransfer.setDir(sourceDir);
					}catch(FileTransferException e){
						fileTransfer.disconnect();
						exitCode = 4;
						return 4;
					}
				}
				
				FtpUtilities_jscape fu = new FtpUtilities_jscape();
				// sourceDir is replaced by the directory the server reports, and every later path
				// is built as sourceDir + "/" + name.
				sourceDir = fu.getWorkingDirectory(fileTransfer);
				//load ftp profile settings
				Properties props = 
						UtilityMethods.loadProperties(Paths.FTP_PROFILES_JSCAPE_FILEPATH,null); 
				// Profiles without a "_listStyle" entry fall back to FULL_LISTING.
				String listStyle = props.getProperty(profile + "_listStyle", 
						FtpDirectoryListParser_jscape.FULL_LISTING);
				//trim off any spaces
				listStyle = listStyle.trim(); 
				
				//get file listing
				FtpDirectoryListParser_jscape dlp = 
					new FtpDirectoryListParser_jscape(fileTransfer, sourceDir, listStyle);
				CustomFileTransferRemoteFile[] fileList = dlp.getFileList();

				//sort
				new FtpFileListSorter_jscape(fileList, sortType, sortOrder);

				//output file listing to logs - available from debug logger
				if(Log.isDirListingDebug()) outputRemoteDirList(fileList,sourceDir);
				
			
				//check if remote directory has changed - looking for add/delete/change activity
				if(dirChangeCheck){
					// A detected change returns -100 at once, so the totals and per-file checks
					// are skipped and the file variables keep their defaults.
					boolean dirChange = checkIfModified(fileList, sourceDir);
					if(dirChange){
						logResponseData(Messages.getString("FtpMonitorTask.dirChangeDetectedMsg"));
						VariableUtilities.setDynamicVariable(taskTitle + "::DirChanged", "true");
						return -100;
					}
					else logResponseData(Messages.getString("FtpMonitorTask.noDirChangeDetectedMsg"));
				}

				//check if total files found exceeds config values
				if(fileTotalsCheck){
					
					// Counts every non-directory entry before filtering; for example, 3 files and
					// 1 folder give 3.
					int totalFiles = 0;

					//loop through files and count total
					for (int i=0; i<fileList.length; i++) {

							//get total before checking filter
							if(!fileList[i].isDirectory())
									totalFiles++;

					}
					
					VariableUtilities.setDynamicVariable(taskTitle + "::TotalFiles", 
							Integer.toString(totalFiles));
					
					// Comparisons are strict: with a limit of 5 and exactly 5 files, neither
					// criterion matches; any other criterion value runs no test.
					if(fileTotalsCrit.equals("VariablesTask.GREATER_THAN")){
						if(totalFiles > fileTotalsValue){ 
							logResponseData(Messages.getString("FtpMonitorTask.totFilesMsg") + 
											" = " + Integer.toString(totalFiles));
							return -100;
						}
					}else if(fileTotalsCrit.equals("VariablesTask.LESS_THAN")){
						if(totalFiles < fileTotalsValue){
							logResponseData(Messages.getString("FtpMonitorTask.totFilesMsg") + 
											" = " + Integer.toString(totalFiles));
							return -100;
						}
					}
				}

				//loop through file listing and apply filters
				for (int i=0; i<fileList.length; i++) {

					//retrieve file attribs
					
					String fileName = fileList[i].getFilename();
					long size = fileList[i].getFilesize();
					// A timestamp is fetched for every entry, folders included, before the folder
					// test; a failure here ends the scan with code 1.
					Date modified = fileTransfer.getFileTimestamp(sourceDir + "/" + fileName);
		
					//set date objects
					Calendar modifiedDate = Calendar.getInstance(); 
					modifiedDate.setTime(modified);
					Calendar now = Calendar.getInstance();

					// Folders are skipped for all per-file checks.
					if(!fileList[i].isDirectory()){ //ignore directories

						//check filename filters first - must pass before checking values
						if(FilenameFilter.accept(fileName,fileFilter)){

							filePassFileName++;

							//check file exists
							if(fileExistsCheck){
									// With the existence check on, every file that passes the
									// filter counts as a match.
									logResponseData(Messages.getString("FtpMonitorTask.fileFndMsg") + fileName);
									if(!firstFileEntered){
										VariableUtilities.setDynamicVariable(taskTitle + "::FirstFileFound", fileName);
										firstFileEntered = true;
									}
									VariableUtilities.setDynamicVariable(taskTitle + "::FileFound", fileName);
									VariableUtilities.setDynamicVariable(taskTitle + "::FileSize", Long.toString(size));
									VariableUtilities.setDynamicVariable(taskTitle + "::FileDate", modified.toString());
									// Matches build a list such as "#a.txt^#b.txt"; a file that
									// meets several checks is added once per check.
									if(modifiedFiles.length() == 0) modifiedFiles = "#" + fileName;
									else modifiedFiles = modifiedFiles + "^#" + fileName;
										
									result = -100;	//set exit code
							}

							//check file length compared to entered value
							if(fileLengthCheck){
								// size and fileLengthValue are both in bytes, and a size equal to
								// the threshold matches neither criterion.
								if(fileLengthCrit.equals("VariablesTask.GREATER_THAN")){
									if(size > fileLengthValue){ 
										logResponseData(Messages.getString("FtpMonitorTask.fileFndSizeMsg") + fileName);
										if(!firstFileEntered){
											VariableUtilities.setDynamicVariable(taskTitle + "::FirstFileFound", fileName);
											firstFileEntered = true;
										}
										VariableUtilities.setDynamicVariable(taskTitle + "::FileFound", fileName);
										VariableUtilities.setDynamicVariable(taskTitle + "::FileSize", Long.toString(size));
										VariableUtilities.setDynamicVariable(taskTitle + "::FileDate", modified.toString());
										if(modifiedFiles.length() == 0) modifiedFiles = "#" + fileName;
										else modifiedFiles = modifiedFiles + "^#" + fileName;
										result = -100;	//set exit code
									}
								}	
								if(fileLengthCrit.equals("VariablesTask.LESS_THAN")){
									if(size < fileLengthValue){
										logResponseData(Messages.getString("FtpMonitorTask.fileFndSizeMsg") + fileName);
										if(!firstFileEntered){
											VariableUtilities.setDynamicVariable(taskTitle + "::FirstFileFound", fileName);
											firstFileEntered = true;
										}
										VariableUtilities.setDynamicVariable(taskTitle + "::FileFound", fileName);
										VariableUtilities.setDynamicVariable(taskTitle + "::FileSize", Long.toString(size));
										VariableUtilities.setDynamicVariable(taskTitle + "::FileDate", modified.toString());
										if(modifiedFiles.length() == 0) modifiedFiles = "#" + fileName;
										else modifiedFiles = modifiedFiles + "^#" + fileName;
										result = -100;	//set exit code
									}
								}
							}

							//check file date compared to date config values
							if(fileDateCheck){
								// set the time interval to MINUTES if no value supplied from config
								int interval = Calendar.MINUTE;
								// MINUTE is also the fallback for any unknown unit string.
								if(fileDateCrit2.equals("Schedule.MINUTE")) interval = Calendar.MINUTE;
								if(fileDateCrit2.equals("Schedule.HOUR")) interval = Calendar.HOUR;
								if(fileDateCrit2.equals("Schedule.DAY")) interval = Calendar.DATE;

								// Matches if the file changed within the window: modified 10:00
								// plus 30 minutes is 10:30, which is after a current time of
								// 10:20.
								if(fileDateCrit1.equals("VariablesTask.NEWER_THAN")){
									modifiedDate.add(interval, fileDateValue);
									if(modifiedDate.after(now)){
										logResponseData(Messages.getString("FtpMonitorTask.fileFndDatModMsg") + fileName);
										if(!firstFileEntered){
											VariableUtilities.setDynamicVariable(taskTitle + "::FirstFileFound", fileName);
											firstFileEntered = true;
										}
										VariableUtilities.setDynamicVariable(taskTitle + "::FileFound", fileName);
										VariableUtilities.setDynamicVariable(taskTitle + "::FileSize", Long.toString(size));
										VariableUtilities.setDynamicVariable(taskTitle + "::FileDate", modified.toString());
										if(modifiedFiles.length() == 0) modifiedFiles = "#" + fileName;
										else modifiedFiles = modifiedFiles + "^#" + fileName;
										result = -100;	//set exit code
									}
								}
								// Matches if the window has passed: with the same 10:30 and a
								// current time of 10:45, 10:30 is before now.
								if(fileDateCrit1.equals("VariablesTask.OLDER_THAN")){
									modifiedDate.add(interval, fileDateValue);
									if(modifiedDate.before(now)){
										logResponseData(Messages.getString("FtpMonitorTask.fileFndDatModMsg") + fileName);
										if(!firstFileEntered){
											VariableUtilities.setDynamicVariable(taskTitle + "::FirstFileFound", fileName);
											firstFileEntered = true;
										}
										VariableUtilities.setDynamicVariable(taskTitle + "::FileFound", fileName);
										VariableUtilities.setDynamicVariable(taskTitle + "::FileSize", Long.toString(size));
										VariableUtilities.setDynamicVariable(taskTitle + "::FileDate", modified.toString());
										if(modifiedFiles.length() == 0) modifiedFiles = "#" + fileName;
										else modifiedFiles = modifiedFiles + "^#" + fileName;
										result = -100;	//set exit code
									}
								}
							}
						}	//end of passing filter check

					} //end if not directory

				} //end of for statement to retrieve files

				//output list of modified files to temp variable
					if(modifiedFiles.length() > 0){
						// Filenames keeps "No_FILE_FOUND" when no file matched.
						VariableUtilities.setDynamicVariable(taskTitle + "::Filenames", modifiedFiles);
					}

				VariableUtilities.setDynamicVariable(taskTitle + "::PassFileName", Integer.toString(filePassFileName));
				
				// Either 0 or -100.
				return result;

			}catch(Exception e){
				errorFlag = 1;
				Log.debug(e);
				// The exception text is also logged to the task log, and 1 is returned.
				logResponseData(e.getLocalizedMessage());
				return 1;

			}finally{
				
				// Runs on every path, early -100 returns included; errors while disconnecting are
				// ignored.
				if(fileTransfer != null && fileTransfer.isConnected()){
					try {fileTransfer.disconnect();} catch (Exception e) {}
				}
			}
		}

		/**
		 * Builds a listing fingerprint, compares it with the one saved by the previous run, and
		 * saves the new one; the first run for a directory always reports a change.
		 */
		boolean checkIfModified(FileTransferRemoteFile[] fileList, String sourceDir){

					String value, key;
					boolean modified = false;

			// The storage key is the directory with slashes removed, so "/data/in" becomes
			// "datain".
			try{
				//create storage key using remote dir name
				key = UtilityMethods.replaceString(sourceDir, "/", "");

				//get current values for all files within remote dir
				value = "";
				// Joins name, size and timestamp for every entry with no separator, so any add,
				// delete, resize or retouch changes the string, and so does a change in sort
				// order.
				for (int i=0; i<fileList.length; i++) { 
					
					long modDate = fileTransfer.getFileTimestamp(
							sourceDir + "/" + 
								fileList[i].getFilename()).getTime();
					
					value = value + 
					fileList[i].getFilename() +
					Long.toString(fileList[i].getFilesize()) +
					Long.toString(modDate);
				}

				//now compare with what is in the properties to see if it matches
				Properties prop = 
						UtilityMethods.loadProperties(propFile,null); 
				String s = (String)prop.get(key);

				//matches existing values
				if(s != null && value.equals(s)) modified = false;

				//directory has been changed
				if(s == null || !value.equals(s)) modified = true;

				// The new snapshot is saved even when a change is found, so the next run compares
				// against this listing.
				prop.put(key, value);

				//update properties
				UtilityMethods.saveProperties(prop,propFile,"Remote Dir Monitor");

			 }catch(Exception e){
				// On failure nothing is saved and the current value of modified, normally false,
				// is returned.
				Log.debug(e);

		}

			return modified;

	}
	
	//output directory listing
	void outputRemoteDirList(CustomFileTransferRemoteFile[] fileList, String remoteDir){

		 try{
            int displayListings = 0;
            String listing = "";
            String line = "";
            String dateString = "";
           
            // Dates are shown in the platform's default locale format.
            DateFormat df = DateFormat.getDateTimeInstance();
            
            // At most the first 50 sorted entries are listed.
            if(fileList.length > 50){
				listing = Messages.getString("FtpTask.list50Msg") + remoteDir;
				displayListings = 50;
          } else {
				listing = Messages.getString("FtpTask.dirListMsg") + remoteDir;
				displayListings = fileList.length;
          }

          // An empty directory logs a single "no files" message instead.
          if(displayListings == 0){
				logResponseData(Messages.getString("FtpTask.noFilesMsg") + remoteDir);
				return;
          }

			for (int i=0; i<displayListings; i++) {
				Date date = fileTransfer.getFileTimestamp(
						sourceDir + "/" + fileList[i].getFilename());
			  	dateString = df.format(date);
			  	line = dateString + "         " + 
			  		fileList[i].getFilename();
			  	if(fileList[i].isDirectory()) line += "   [DIR]";
			  	// Each entry is added on its own line, separated by Paths.line.
			  	listing += Paths.line + line; 

            }

            // The whole listing goes out as one message, which also sets inputFlag.
            logResponseData(listing);

      }catch(Exception e){
			// Listing failures go only to the debug log and do not affect the monitor result.
			Log.debug(e);
	  }

}

}
