/*
 * Runs a scripted FTP session on its own thread. par[0] is the task title, par[1] a connection
 * profile with variables expanded, and par[2] a script whose lines are split on "*EOL*". Each line
 * is either a "$$" directive carried out through the FileTransfer API or a raw command sent
 * through the Ftp or Ftps implementation. The reply of each line is stored in the dynamic variable
 * "title::ResponseN". Messages go to the shared log and to a per-task log file, and the result is
 * left in exitCode.
 */
package com.galbelor.engine.mods.ftp.jscape;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;
import com.jscape.filetransfer.FileTransfer;
import com.jscape.filetransfer.FileTransferException;
import com.jscape.filetransfer.FileTransferRemoteFile;
import com.jscape.inet.ftp.Ftp;
import com.jscape.inet.ftps.Ftps;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;

public class FtpCommandTask_jscape extends Thread
{
    String header;

    String profile;

    String commands;

    File taskLogFile;

    /**
     * run discards the return value of ftpCommandTask, so this field is the only place the
     * thread's result can be read, best after join.
     */
    public int exitCode;

    String taskType;

    String taskTitle;

    FileTransfer fileTransfer;
	
	String[] par;
	
	public void run()
	{
		ftpCommandTask(par);
	}
	
	public FtpCommandTask_jscape(String[] par)
	{
		this.par = par;
	}

    int ftpCommandTask(String[] par)
    {
        exitCode = 0;

        // The title, header and log file must be set before loadTaskData, because its error path
        // logs through logResponseData, which uses header and taskLogFile.
        taskType = Messages.getString("TaskTypes.FTP_COMMAND-J");

        // This read is outside any try, so an empty par throws here instead of returning 100.
        taskTitle = par[0];

        header = taskType + " - " + taskTitle + " - ";

        taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

        exitCode = loadTaskData(par);

        // 100: task data could not be loaded
        if (exitCode == 100) return exitCode;

        exitCode = ftpCommands();

        return exitCode;
    }

    /**
     * A missing par[1] or par[2], or a failure while expanding the profile, is caught and reported
     * as 100.
     */
    int loadTaskData(String[] par)
    {
        try
        {
            profile = GetVariables.parseVariables(par[1]);

            commands = par[2];

            return 0;
        }
        catch (Exception e)
        {
            Log.debug(e);

            logResponseData(e.getLocalizedMessage());

            return 100;
        }
    }

    void logResponseData(String message)
    {
        message = header + message;

        Log.log(Log.out, message);

        Log.log(taskLogFile, message);
    }

    // Returns 0 on success, 1 on connection or transfer failure,
    // 3 on an invalid local directory and 4 on an unknown command.
    int ftpCommands()
    {
        try
        {
            // For example, "PWD*EOL*$$GET::a.txt" gives two lines, numbered 1 and 2 for the
            // Response variables.
            ArrayList lines = UtilityMethods.getTokens(commands, "*EOL*");

            // Every Response variable is cleared before connecting, so values from an earlier run
            // do not remain when the connection or a later line fails.
            for (int i = 0; i < lines.size(); i++)
            {
                VariableUtilities.setDynamicVariable(taskTitle + "::Response" + Integer.toString(i + 1), "");
            }

            logResponseData( Messages.getString("FtpCommandTask.conWaitMsg") );

            FtpConnect_jscape ftpConnect_jscape = new FtpConnect_jscape();

            // The connection is kept in a field so that the finally block can disconnect it on
            // every exit path.
            fileTransfer = ftpConnect_jscape.connect(profile, taskLogFile, header, new MyFileTransferListener(taskLogFile, header), false);

            if (fileTransfer == null)
            {
                logResponseData( "Failed to connect to Server" );

                return 1;
            }

            // locDir starts at the user's home directory. It resolves relative $$PUT names and is
            // the folder listed by $$MPUT and $$MLDEL, while fileTransfer.setLocalDir is only
            // called by $$LCD.
            String locDir = System.getProperty("user.home");

            logResponseData( Messages.getString("FtpCommandTask.locDirMsg") + locDir + Messages.getString("FtpCommandTask.setLocDirMsg") );

            for (int i = 0; i < lines.size(); i++)
            {
                String reply = "";
                String command = lines.get(i).toString().trim();

                // A blank line is skipped without a reply, so its Response variable keeps the
                // empty value set earlier.
                if (command.equals("")) continue;

                command = GetVariables.parseVariables(command);

                logResponseData(command);
                
                // Directives are handled locally and leave reply as "", so their Response variable
                // ends up empty.
                if (command.startsWith("$$")) 
                {
                    // For example, "$$GET::report.txt" splits into "$$GET" and "report.txt". An
                    // exception caused by a malformed directive reaches the outer catch and ends
                    // the task with 1.
                    ArrayList tokens = UtilityMethods.getTokens(command, "::");
                    
                    // Directives are matched by prefix, so "$$PUTX::a" is handled as $$PUT. No
                    // directive name is a prefix of another, so the order of these tests does not
                    // change which branch runs.
                    if (command.startsWith("$$LCD")) 
                    {
                        locDir = tokens.get(1).toString().trim();
                        
                        File f = new File(locDir);
                        
                        // An invalid directory stops the whole script with 3. The remaining lines
                        // are not run, and finally still disconnects.
                        if (!f.isDirectory()) 
                        {
                            logResponseData( Messages.getString("FtpCommandTask.invLocDirMsg") + locDir );
                            
                            return 3;
                        }
                        
                        fileTransfer.setLocalDir(f);
                        
                        logResponseData( Messages.getString("FtpCommandTask.locDirMsg") + locDir );
                    } 
                    else if (command.startsWith("$$CD")) 
                    {
                        String remDir = tokens.get(1).toString().trim();
                        
                        // setDir is outside any inner try, so a failed change of remote directory
                        // ends the task with 1.
                        fileTransfer.setDir(remDir);
                    } 
                    else if (command.startsWith("$$PASV")) 
                    {
                        fileTransfer.setPassive(true);
                        
                        logResponseData( Messages.getString("FtpCommandTask.passModMsg") );
                    } 
                    else if (command.startsWith("$$PUT")) 
                    {
                        String filename = tokens.get(1).toString().trim();
                        
                        // A relative name is taken from the local directory chosen with $$LCD.
                        File file = new File(filename);
                        // With locDir "/data", "$$PUT::a.txt" uploads "/data/a.txt"; an absolute
                        // name is used as it stands.
                        if (!file.isAbsolute()) file = new File(locDir, filename);
                        
                        // A failed transfer is logged and the script goes on to the next line.
                        // Only exceptions outside these inner tries end the task.
                        try 
                        {
                            fileTransfer.upload(file);
                        }
                        catch (FileTransferException fte) 
                        {
                            logResponseData(fte.getLocalizedMessage());
                            
                            Log.debug(fte);
                        }
                    } 
                    else if (command.startsWith("$$GET")) 
                    {
                        String filename = tokens.get(1).toString().trim();
                        
                        try 
                        {
                            fileTransfer.download(filename);
                        } 
                        catch (FileTransferException fte) 
                        {
                            logResponseData(fte.getLocalizedMessage());
                            
                            Log.debug(fte);
                        }
                    } 
                    else if (command.startsWith("$$MPUT")) 
                    {
                        String filter = tokens.get(1).toString().trim();
                        
                        File f = new File(locDir);
                        // locDir must name a listable directory. Otherwise listFiles gives null,
                        // the length read throws, and the outer catch returns 1.
                        File[] filelist = f.listFiles();
                        for (int k = 0; k < filelist.length; k++) 
                        {
	                        // Only plain files whose names pass the wildcard filter are uploaded;
	                        // subfolders are never sent.
	                        if ( !filelist[k].isDirectory() )
	                        {
		                        String filename = filelist[k].getName();
		                        
		                        if (FilenameFilter.accept(filename, filter)) 
		                        {
		                            try 
		                            {
		                                fileTransfer.upload(filename);
		                            } 
		                            catch (FileTransferException fte) 
		                            {
		                                logResponseData(fte.getLocalizedMessage());
		                                
		                                Log.debug(fte);
		                            }
		                        }
	                        }
                        }
                    } 
                    else if (command.startsWith("$$MGET")) 
                    {
                        String filter = tokens.get(1).toString().trim();
                        
                        // The listing is parsed with FULL_LISTING, so isDirectory and getFilename
                        // below read the real entry attributes instead of the wrapper's defaults.
                        CustomFileTransferRemoteFile[] filelist = new FtpDirectoryListParser_jscape(fileTransfer, fileTransfer.getDir(), FtpDirectoryListParser_jscape.FULL_LISTING).getFileList();
                        
                        // A failed listing ends the whole script with 1, unlike a single failed
                        // download.
                        if (filelist == null)
                        {
                            logResponseData("failed to get directory listing for: " + fileTransfer.getDir());
                            
                            return 1;
                        }
                        
                        for (int k = 0; k < filelist.length; k++) 
                        {
	                        if ( !filelist[k].isDirectory() )
	                        {
                            
		                        String filename = filelist[k].getFilename();
		                        
		                        if (FilenameFilter.accept(filename, filter)) 
		                        {
		                            try 
		                            {
		                                fileTransfer.download(filename);
		                            } 
		                            catch (FileTransferException fte) 
		                            {
		                                logResponseData(fte.getLocalizedMessage());
		                                
		                                Log.debug(fte);
		                            }
		                        }
	                        }
                        }
                    } 
                    else if (command.startsWith("$$MSGET")) 
                    {
                        String filter = tokens.get(1).toString().trim();
                        
                        // Unlike $$MGET, matching directories are fetched too, through
                        // downloadDir, while matching files go through download.
                        Enumeration enumer = fileTransfer.getDirListing();
                        
                        while (enumer.hasMoreElements()) 
                        {
                            FileTransferRemoteFile remoteFile = (FileTransferRemoteFile) enumer.nextElement();
                            
                            String filename = remoteFile.getFilename();
                            
                            if (FilenameFilter.accept(filename, filter)) 
                            {
                                try 
                                {
                                    if (remoteFile.isDirectory()) 
                                    {
                                        fileTransfer.downloadDir(filename);
                                    }
                                    else
                                    {
                                        fileTransfer.download(filename);
                                    }
                                }
                                catch (FileTransferException fte) 
                                {
                                    logResponseData(fte.getLocalizedMessage());
                                    
                                    Log.debug(fte);
                                }
                            }
                        }
                    }
                    else if (command.startsWith("$$MDEL")) 
                    {
                        String filter = tokens.get(1).toString().trim();
                        
                        // Only non-directory entries that pass the filter are deleted. Each
                        // deletion is logged before it is attempted, and a failure is logged
                        // without stopping the script.
                        Enumeration enumer = fileTransfer.getNameListing();
                        
                        while (enumer.hasMoreElements()) 
                        {
                            FileTransferRemoteFile remoteFile = (FileTransferRemoteFile) enumer.nextElement();
                            
                            String filename = remoteFile.getFilename();
                            
                            if (FilenameFilter.accept(filename, filter)) 
                            {
	                            if ( !remoteFile.isDirectory() )
	                            {
		                            logResponseData(Messages.getString("FtpTask.delMsg") + filename);
		                            
		                            try 
		                            {
		                                fileTransfer.deleteFile(filename);
		                            }
		                            catch (FileTransferException fte) 
		                            {
		                                logResponseData(fte.getLocalizedMessage());
		                                
		                                Log.debug(fte);
		                            }
	                            }
                            }
                        }
                    } 
                    else if (command.startsWith("$$MLDEL")) 
                    {
                        String filter = tokens.get(1).toString().trim();
                        
                        // Every local entry whose name matches is deleted, directories included.
                        // File.delete removes a directory only when it is empty and otherwise
                        // returns false, which is logged as a failed deletion.
                        File f = new File(locDir);
                        File[] filelist = f.listFiles();
                        for (int k = 0; k < filelist.length; k++) 
                        {
                            String filename = filelist[k].getName();
                            
                            if (FilenameFilter.accept(filename, filter)) 
                            {
                                logResponseData(Messages.getString("FtpTask.delMsg") + filename);
                                
                                if (!filelist[k].delete()) 
                                {
                                    logResponseData(Messages.getString("FtpTask.failDelMsg") + filename);
                                }
                            }
                        }
                    } 
                    else 
                    {
                        // Any other "$$" word ends the script with 4, and no later line is run.
                        logResponseData(Messages.getString("FtpCommandTask.invCommErrMsg") + command);
                        
                        return 4;
                    }
                } 
                else 
                {
	                // A line without "$$" is sent to the server unchanged. The SSL flag chosen at
	                // connect time decides whether the implementation is cast to Ftps or Ftp, and
	                // the server's reply is kept for the Response variable.
	                if ( ftpConnect_jscape.isUsingSSL() )
	                {
	                    Ftps ftps = (Ftps) fileTransfer.getImplementation();
	                
	                    reply = ftps.issueCommand(command);
	                }
	                else
	                {
	                    Ftp ftp = (Ftp) fileTransfer.getImplementation();
	                
	                    reply = ftp.issueCommand(command);
	                }
                }

                // The index follows the line's position in the script, blank lines included, so
                // the third line always writes Response3.
                VariableUtilities.setDynamicVariable(taskTitle + "::Response" + Integer.toString(i + 1), reply);
            }
        } 
        catch (Exception e) 
        {
            // Any uncaught failure ends the script with 1. Response variables of the lines not yet
            // run keep their cleared empty value.
            Log.debug(e);

            logResponseData(e.getLocalizedMessage());

            return 1;
        } 
        finally 
        {
            // The finally block runs on every return, including codes 1, 3 and 4. A failed
            // disconnect is only logged and does not change the exit code.
            if (fileTransfer != null && fileTransfer.isConnected()) 
            {
                try 
                {
                    fileTransfer.disconnect();
                } 
                catch (FileTransferException ioe) 
                {
                    Log.debug(ioe);
                }
            }
        }
        
        // The task reports 0 even when single transfers or deletions failed, because those
        // failures were caught and logged inside the loop.
        return 0;
    }
}
