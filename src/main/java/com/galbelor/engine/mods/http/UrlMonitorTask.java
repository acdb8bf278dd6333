package com.galbelor.engine.mods.http;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.AppendFilenameCode;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.PasswordEncDec;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * <p>
 * Description: Monitor and Download URL Task
 * </p>
 * 
 */
public class UrlMonitorTask extends Thread {

   /**
    * Settings file path built from the settings folder.
    */
   public static final String urlsMonitorData = Paths.SETTINGS_FOLDER + File.separator + "urlsMonitor.jsd"; // *.jsd

   String final_Message;

   String taskTitle;

   String resultsFilename;

   int MonitorDepth;

   String header;

   String rootLocalDir;

   String urlnames;

   String fileFilter;

   String enableproxy;

   String server;

   String port;

   String username;

   String password;

   String line;

   String downloadOption;

   String maintainTimestamp;

   File taskLogFile;

   File resultsFile;

   int totalDownloaded;

   int totalFails;

   int urlNum = 0;

   String[] par;

   public int exitCode = 0;

   /**
    * * Run method
    * <p>
    * Calls urlMonitorTask passing the task parameters
    * </P>
    * *
    */
   public void run() {
      // When run as a thread, the result is only available through the exitCode field.
      urlMonitorTask(par);
   }

   /**
    * Url Monitor Constructor
    * 
    * @param par
    */
   public UrlMonitorTask(String[] par) {
      this.par = par;
   }

   /**
    * Url Monitor Task
    * 
    * @param par
    * @return exitCode
    */
   int urlMonitorTask(String[] par) {

      // Counters and messages are reset so the same instance can be run again.
      try {
         final_Message = "";
         exitCode = 0; // everything kept zero
         urlNum = 0;
         totalDownloaded = 0;
         totalFails = 0;

         String taskType = Messages.getString("TaskTypes.URL_MONITOR");

         taskTitle = par[0];
         header = taskType + " - " + taskTitle + " - ";
         taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

         // On a readData failure exitCode is 100, and it is returned before the counter-based
         // mapping below.
         if (!readData(par)) { // logs error
            return exitCode;
         }

         // The default Authenticator is JVM-wide and applies to every URL connection in the
         // process.
         Authenticator.setDefault(new UrlMonitorTaskAuth(this));

         // Proxy settings are system properties, so they also affect other connections in the JVM.
         if (enableproxy.equals("true")) {
            System.getProperties().put("proxySet", enableproxy);
            System.getProperties().put("proxyHost", server);
            System.getProperties().put("proxyPort", port);
         } else
            System.getProperties().put("proxySet", "false");

         // SSL setup for https URLs
         String urlnameLC = urlnames.toLowerCase();
         // Only the start of the whole urlnames string is checked.
         if (urlnameLC.startsWith("https")) {
            new SetSecurity(enableproxy, server, port);
         }

         resultsFilename = rootLocalDir + File.separator + taskTitle + "_results";
         resultsFile = new File(resultsFilename);

         // The results file is recreated on each run, so it holds only this run's entries.
         if (resultsFile.exists())
            resultsFile.delete();

         resultsFile.createNewFile();

         // initialize
         VariableUtilities.setDynamicVariable(taskTitle + "::FilesDownloaded", "0");

         UrlMonitorCode umc = new UrlMonitorCode(urlnames, MonitorDepth);
         checkIfModified(umc);

         VariableUtilities.setDynamicVariable(taskTitle + "::FilesDownloaded", Integer
               .toString(totalDownloaded));

         // Show message if downloaded
         logResponseData(final_Message);
      }
      catch (Exception err) {
         // With no downloads and no failures counted, the mapping below keeps this 1.
         Log.debug(err);
         exitCode = 1;
         logResponseData(err.getLocalizedMessage());
      }

      // Determine Exit Code
      if (totalDownloaded > 0 && totalFails == 0)
         exitCode = -100;
      else if (totalDownloaded > 0 && totalFails > 0)
         exitCode = -101;
      else if (totalDownloaded == 0 && totalFails > 0)
         exitCode = 1;
      else if (exitCode != 1 && exitCode != 105)
         exitCode = 0;

      // Mapping: -100 means all downloads succeeded, -101 some succeeded and some failed, 1 means
      // only failures, 0 means nothing was downloaded. With nothing counted, an error of the task
      // itself (1) or of the sub-folder creation (105) is kept.
      return exitCode;
   }

   /**
    * * Read Data
    * <p>
    * This method is called to check the parameter data from the task and
    * initialize the variables for the other methods
    * 
    * @param par
    *           : String[] parameter containing the values of the task
    *           information
    *               </P>
    */
   boolean readData(String[] par) {
      try {

         // string name = par[0] is already read
         urlnames = GetVariables.parseVariables(par[1].trim());
         // A non-numeric depth ends in the catch below with exit code 100.
         MonitorDepth = Integer.parseInt(par[2]);
         rootLocalDir = par[3].trim();
         String append = par[4];

         enableproxy = par[5];
         server = par[6];
         port = par[7];
         username = par[8];
         password = par[9];
         // A "***" prefix marks an encoded password.
         if (password.startsWith("***"))
            password = PasswordEncDec.decodePassword(password);
         fileFilter = par[10];
         downloadOption = par[11];
         maintainTimestamp = par[12];

         if (!append.equals("AppendFilenameCode.APPEND_NONE")) {
            String subDirName = AppendFilenameCode.appendToFilename("", append);
            rootLocalDir = rootLocalDir + File.separator + subDirName;
            File f = new File(rootLocalDir);

            // check to see if root dir exists. If not then try to create
            // otherwise log the error.
            if (!f.isDirectory()) {
               // A failed mkdirs sets 105 and logs it, but readData still returns true and the
               // task continues.
               if (!f.mkdirs()) {
                  exitCode = 105;
                  String error = Messages.getString("UrlMonitorTask.failSubErrMsg") + rootLocalDir;
                  logResponseData(error);
               }
            }
         }
         return true;
      }
      catch (Exception e) {
         Log.debug(e);
         exitCode = 100;
         logResponseData(e.getLocalizedMessage());
         return false;
      }
   }

   /**
    * logResponseData
    * <P>
    * This method will display the results of the task to the Task Logger
    * 
    * @param message
    *               </P>
    */
   void logResponseData(String message) {
      try {
         message = header + message;
         Log.log(Log.out, message);
         Log.log(taskLogFile, message);
      }
      catch (Exception e) {
         Log.debug(e);
      }
   }

   /**
    * * Method Name : ResultsFile
    * * Description : appends the message to the results file
    * 
    * @param : the message
    */
   public void resultsFile(String sm_Message) {
      try {
         // Opened in append mode, and reopened for each message.
         BufferedWriter bw = new BufferedWriter(new FileWriter(resultsFilename, true));
         bw.write(sm_Message + Paths.line);
         bw.close();
      }
      catch (IOException e) {
         Log.debug(e);
      }
   }

   /**
    * * Method Name :
    * <p>
    * To Download URL *
    * 
    * @param :
    *           the url
    * @param : the
    *           local file path
    */
   public void downloadURL(URL url, String filepath) {
      try {
         File f = new File(filepath);
         // The name in the URL: a root URL has none (its local file is rootURL<n>.htm).
         String filename = url.getPath().substring(url.getPath().lastIndexOf("/") + 1);
         File parentDir = f.getParentFile();
         parentDir.mkdirs();
         URLConnection connection = url.openConnection();
         // This is 0 when the server sends no Last-Modified header, and that 0 is then used as the
         // file time.
         long lastModifiedHeader = connection.getLastModified();
         byte[] buffer = new byte[1000000];
         int bytes_read = 0;
         // An int count wraps for downloads above 2 GiB.
         int totalbytes = 0;

         try (InputStream in = connection.getInputStream();
               OutputStream out = new FileOutputStream(filepath)) {
            while ((bytes_read = in.read(buffer)) != -1) {
               totalbytes += bytes_read;
               out.write(buffer, 0, bytes_read);
            }
         }

         String msg = Messages.getString("UrlMonitorTask.dowFilMsg") + " = " + filepath
               + Messages.getString("UrlMonitorTask.sizMsg") + " = "
               + Integer.toString(totalbytes);

         if (maintainTimestamp.equals(Messages.getString("UrlMonitorTask.true"))) {
            File local = new File(filepath);
            if (!local.setLastModified(lastModifiedHeader))

               msg = msg + Paths.line + Messages.getString("UrlMonitorTask.faiTimErrMsg")
                     + filepath + Paths.line;
         }

         // An empty filename marks a root URL; only the first one is passed to webDownloadList.
         if (filename.equals("") && urlNum == 1) {
            WebTask.webDownloadList(taskTitle, filepath);
         }
         final_Message = final_Message + msg + Paths.line;

         // Download the images of the webpage
         DownloadImages.downloadImages(url.toString(), parentDir.getPath());
         totalDownloaded = totalDownloaded + 1;
      }
      catch (Exception err) {
         Log.debug(err);
         // The 2 is replaced by the final mapping; totalFails is what decides the exit code.
         exitCode = 2;
         totalFails = totalFails + 1;
         logResponseData(err.getLocalizedMessage());
      }
   }

   /**
    * * Method Name :
    * <p>
    * To Check if there are new web pages on the web sites *
    * 
    * @param : the url monitor code holding the url links
    */
   public void checkIfModified(UrlMonitorCode umc) {
      try {
         // Elements of urlsLinks are cast to URL.
         for (int i = 0; i < umc.urlsLinks.size(); i++) {
            String sm_Message = "";
            boolean download = true;
            boolean passFile = false;
            boolean passFolder = false;

            // get the url from class with files list
            URL url = (URL) umc.urlsLinks.elementAt(i);

            // A connection is opened here only to read Last-Modified; downloadURL opens a second
            // one.
            URLConnection urlConn = url.openConnection();
            long lastModifiedHeader = urlConn.getLastModified();
            String urlpath = url.getPath();
            String filename = urlpath.substring(urlpath.lastIndexOf("/") + 1);

            // fileFilter
            // "^*.zip^*.one^/ADImages/html^/ADImages/*^ADImages$UserImages"
            // filename is taken from the url
            if (filename.equals("./"))
               continue;
            // Any ".." segment, split on either slash, is skipped, so the local path rootLocalDir
            // + urlpath cannot climb above rootLocalDir through it.
            if (hasParentSegment(urlpath))
               continue;
            // Filter entries are separated by "^". Entries containing "/" are matched against the
            // full path, the others against the filename. Any match passes, and the last match
            // sets the message. An empty filter passes nothing.
            for (StringTokenizer st = new StringTokenizer(fileFilter, "^"); st
                  .hasMoreTokens();) {
               String name = st.nextToken();
               if (name.indexOf("/") > -1) { // Folder Filtering & FileFilter
                  if (FilenameFilter.accept(urlpath, name)) {
                     sm_Message = Messages.getString("UrlMonitorTask.pasPatMsg")
                           + url.toString();
                     passFolder = true;
                  }
               } else {// File Filtering
                  if (FilenameFilter.accept(filename, name)) {
                     sm_Message = Messages.getString("UrlMonitorTask.pasFilMsg")
                           + url.toString();
                     passFile = true;
                  }
               }
            }

            if (passFile == false && passFolder == false)
               download = false;

            // Root URLs are counted even when filtered out, naming them rootURL1.htm, rootURL2.htm
            // and so on.
            if (filename.equals(""))
               urlNum++;

            String filepath = null;
            if (filename.equals(""))
               filepath = rootLocalDir + "/" + "rootURL" + Integer.toString(urlNum)
                     + ".htm";
            else
               filepath = rootLocalDir + urlpath;
            filepath = UtilityMethods.replaceString(filepath, "/", File.separator);

            if (download) {

               // Any other downloadOption value downloads every filtered URL without a timestamp
               // check.
               if (downloadOption.equals("WebTask.DOWNLOAD_LOCAL_TIMESTAMP")) {
                  if (!WebTask.downloadLocal(filepath, lastModifiedHeader)) {
                     sm_Message = Messages.getString("UrlMonitorTask.locNewTimMsg")
                           + url.toString();
                     download = false;
                  }
               }

               if (downloadOption.equals("WebTask.DOWNLOAD_REMOTE_TIMESTAMP")) {
                  if (!WebTask.downloadArchive(url, lastModifiedHeader)) {
                     sm_Message = Messages.getString("UrlMonitorTask.remNewTimMsg")
                           + url.toString();
                     download = false;
                  }
               }

            }// Download Option

            if (download)
               sm_Message = Messages.getString("UrlMonitorTask.dowMsg")
                     + url.toString() + Messages.getString("UrlMonitorTask.lasModMsg")
                     + new Date(lastModifiedHeader).toString();

            // When no filter matched, sm_Message stays empty; it is skipped here but still written
            // to the results file.
            if (!sm_Message.equals(""))
               final_Message = final_Message + sm_Message + Paths.line;

            resultsFile(sm_Message);

            if (download)
               downloadURL(url, filepath);
         }// urlsLinks-for

      }
      catch (Exception e) {
         // An exception here stops all remaining links and counts as one failure.
         Log.debug(e);
         totalFails = totalFails + 1;
      }
   }

   /**
    * True when any segment of the path, split on "/" or "\", is exactly "..".
    */
   private static boolean hasParentSegment(String path) {
      String[] segments = path.split("[/\\\\]");
      for (int i = 0; i < segments.length; i++) {
         if (segments[i].equals(".."))
            return true;
      }
      return false;
   }
}
