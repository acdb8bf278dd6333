package com.galbelor.engine.mods.ftp.jscape;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;
import com.jscape.filetransfer.FileTransfer;
import com.jscape.filetransfer.FileTransferRemoteFile;
import com.jscape.inet.ftp.Ftp;
import com.jscape.inet.ftp.FtpException;
import com.jscape.inet.ftp.FtpFile;
import com.jscape.inet.ftps.Ftps;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Ftp Utilities Class JSCAPE
 * 
 */
public class FtpUtilities_jscape {

	/**
	 * Get the current dir on the remote server	 
	 * 
	 * @param ftp - FileTransfer object
	 */
	public String getWorkingDirectory(FileTransfer ftp) {
		// An empty string is returned when getDir throws, so callers cannot tell a failed lookup
		// from an empty directory name.
		String dir = "";
		try {			
				dir = ftp.getDir();				
	
		}
		catch (Exception e) {
			Log.debug(e);				
		}		
		return dir;
	}
	/**
	 * Get the permissions of the file.
	 * 
	 * @param file
	 *            The file whose permissions will be returned
	 * @return The permission string of the file. Returns "-" if the file listing or its permission
	 *         could not be obtained, and an empty string on other errors or when the implementation
	 *         is neither Ftp nor Ftps.
	 *         
	 */
	public String getPermissions(FileTransfer ft,FileTransferRemoteFile file, String dir ) {
		// Results: "-" when the listing fails or the permission is null; "" on any other exception
		// or when the implementation is neither Ftp nor Ftps.
		String att = ""; 
		try { 
			FtpFile ftpFile = null;	
			Object imp = ft.getImplementation();		
			if(imp instanceof Ftp){			   	  			
                    String filename = file.getFilename();                                      
                    Ftp ftp = (Ftp) ft.getImplementation();
                    // This changes the session's working directory as a side effect; the listing
                    // below asks for the bare filename relative to dir.
                    ftp.setDir(dir);
                    ftp.setDebug(true);                                      
                    try {
                         ftpFile = ftp.getMachineFileListing(filename);
                    } catch (FtpException e) {	                    	
                         return "-";
                    }

                   try {
                        att = ftpFile.getPermission(); 
                        // A null permission is mapped to "-" so callers see the same value as for
                        // a failed listing.
                        if(att==null) att="-";                                                  
                    } catch (RuntimeException e) {	                           
                         return "-";
                    }  
			  }	
			  if(imp instanceof Ftps){		   	  			
	                    String filename = file.getFilename();	                                      
	                    Ftps ftps = (Ftps) ft.getImplementation();
	                    ftps.setDir(dir);                                     
	                    try {
	                         ftpFile = ftps.getMachineFileListing(filename);
	                    } catch (FtpException e) {	                    	
	                         return "-";
	                    }

	                   try {
	                        att = ftpFile.getPermission();
	                        if(att==null) att="-";                        
	                    } catch (RuntimeException e) {	                           
	                         return "-";
	                    }  
				  }
		}catch (Exception e) {
		    Log.debug(e);
		    // Unexpected errors yield "" rather than "-", which distinguishes them from listing
		    // failures.
		    att = "";			
		}
	    return att;	      	
 }
	/**
     * Set the permissions of the file. 
     *
     * @param file   The file object whose permissions will be changed
     * @param permission  The string representing the permissions to be applied. 
     *              
     * @return  true if operation was successful, otherwise
     * false
     * 
     */
	public boolean setPermissions(FtpFile file, String permission) {
        // Any exception is logged at debug level and reported as false.
        try {	          
              file.setPermission(permission);	             
              return true;
        }
        catch (Exception e) {
        	Log.debug(e);				
        }
        return false;
   }
		
	/**
	 * days Verify
	 * 
	 * @param modifiedTime
	 *            - date object
	 * @param value
	 *            - value
	 * @param comparisonType -
	 *           comparison type
	 * @param periodType - 
	 *           period type                          
	 * @param taskLogFile - 
	 *           task log file
	 *           
	 * @return - true if the modified time matches the comparison, or if the value is invalid
	 * 
	 */
   public boolean daysVerify(Date modifiedTime, String value, String comparisonType, String periodType, File taskLogFile) {
        // Any exception ends in the catch below and returns true. This covers a non-numeric value,
        // a BETWEEN value with one number, or a null argument, so the entry passes the check
        // rather than being excluded.
        try {
             Calendar now = Calendar.getInstance();
             Calendar modified = Calendar.getInstance();
             modified.setTime(modifiedTime);

             // Adding to DAY_OF_MONTH rolls over months and years, so it counts whole days. Any
             // periodType other than the two literals below falls back to days.
             int field = Calendar.DAY_OF_MONTH; // Default - days

             if ( periodType.equals( "Schedule.MINUTE" ) ) {
                  field = Calendar.MINUTE;
             }
             else if ( periodType.equals( "Schedule.HOUR" ) ) {
                  field = Calendar.HOUR;
             }

             // NEWER_THAN is true when modified + value lies after now. Example: modified 3 days
             // ago, value 5 gives 2 days ahead, so the file counts as newer.
             if ( comparisonType.equals( "VariablesTask.NEWER_THAN" ) ) {
                  modified.add(field,Integer.parseInt(value));

                  if ( modified.after( now ) ) {
                       return true;
                  }
             }

             // OLDER_THAN is true when modified + value lies before now. Example: modified 10 days
             // ago, value 5 gives 5 days ago, so the file counts as older. Only one comparisonType
             // can match, so modified is shifted once.
             if ( comparisonType.equals( "VariablesTask.OLDER_THAN" ) ) {
                  modified.add(field,Integer.parseInt(value));

                  if ( modified.before( now ) ) {
                       return true;
                  }
             }

             // The value has the form "a-b" or "a,b", and a leading "-" makes the first number
             // negative. Example: "2-5" gives time1=2 and time2=5; "-2-5" gives time1=-2 and
             // time2=5.
             if ( comparisonType.equals( "VariablesTask.BETWEEN" ) ) {
                  int time1 = 0;
                  int time2 = 0;

                  if ( value.startsWith( "-" ) ) {
                       value = value.substring(1);
                       // Turning the remaining hyphen into a comma lets one tokenizer handle both
                       // separators.
                       value = value.replace('-',',');

                       StringTokenizer st = new StringTokenizer(value,",");

                       time1 = Integer.parseInt(st.nextToken());
                       time1 = -time1;
                       time2 = Integer.parseInt(st.nextToken());
                  }
                  else {
                       value = value.replace('-',',');

                       StringTokenizer st = new StringTokenizer(value,",");

                       time1 = Integer.parseInt(st.nextToken());
                       time2 = Integer.parseInt(st.nextToken());
                  }

                  modified.add(field,time1);

                  if ( modified.before( now ) ) {
                       // Adding the difference moves the calendar to modified + time2. Example:
                       // modified 3 days ago with "2-5" gives 1 day ago, then 2 days ahead, so the
                       // result is true.
                       modified.add(field,time2 - time1);

                       if ( modified.after( now ) ) {
                            return true;
                       }
                  }
             }

             // This is also reached for an unrecognised comparisonType.
             return false;
        }
        catch (Exception e) {
        	Log.debug(e);
             Log.log(Log.out,"Invalid format in date entry: " + value);

             if ( taskLogFile != null ) {
                  Log.log(taskLogFile,"Invalid format in date entry: " + value);
             }

             return true;
        }
   }

	/**
	 * New Local File
	 * 
	 * @param remoteDate
	 *            - remote date object
	 * @param localPath
	 *            - localPath
	 * @param offset -
	 *           offset in minutes
	 * @param taskLogFile -
	 *           task log file
	 *           
	 * @return - true if file should be downloaded
	 * 
	 */
     public boolean newLocFile(Date remoteDate, String localPath, int offset, File taskLogFile) {
        try {
			DateFormat df;                             
       		df = DateFormat.getDateTimeInstance();   
       		String lMessage; 
       		File f = new File(localPath);	 				    			    		
		    // A missing local file always counts as needing download.
		    if (!f.exists()) {	            
           		return true;
		    }	
				 
        	long targetDate =  f.lastModified();	        	   	   	        	        	        	   	        	     
        	Date localDate = new Date(targetDate);          	   	        	            	   	        
        	lMessage = Messages.getString("FtpUtilities.filenameMsg") + " = " + f.getName() + Messages.getString("FtpUtilities.locTimestampMsg") + " = " + df.format(localDate) + 
        		        Messages.getString("FtpUtilities.remTimestampMsg") + " = " + df.format(remoteDate) + Messages.getString("FtpUtilities.offsetMsg") +
        		        " = " + Integer.toString(offset);        			 
        	Log.log(Log.out, lMessage); 
        	if ( taskLogFile != null )
        	    Log.log(taskLogFile, lMessage);
        	     
        	// The offset is in minutes, so 60 adds 3,600,000 ms. The product is computed in int
        	// before the add, so it wraps for offsets beyond 35,791 minutes.
        	long sourceDate = remoteDate.getTime() + (offset * 60 * 1000);
       	 	// Equal timestamps do not trigger a download; the remote time must be strictly later.
       	 	if (sourceDate > targetDate) {           		
       		    return true;
       	 	}	   	 		   	 			                     
        }
        catch (Exception e) {
        	Log.debug(e);		   
            // Errors favour downloading.
            return true;           
        }
        return false;
     }
     
	/**
	 * New Remote File
	 * 
	 * @param ftp - FileTransfer object	             
	 * @param localDate
	 *            - local date object
	 * @param remoteDir - remote dir
	 * @param remotePath
	 *            - remote path 
	 * @param listStyle - directory list style
	 * @param offset -
	 *           offset in minutes
	 * @param taskLogFile - task log file
	 * @return - false if the remote file is newer than the local date, otherwise true	          
	 * 
	 */
     public boolean newRemFile(FileTransfer ftp, Date localDate, String remoteDir, String remotePath, String listStyle, int offset, File taskLogFile) {
        try {                        	
		     DateFormat df;      
		     df = DateFormat.getDateTimeInstance();
		     String lMessage;
			 // With no "/" the index is -1, so fileName is the whole path.
			 int index = remotePath.lastIndexOf("/"); 
			 String fileName = remotePath.substring(index+1);
			 
			 FtpDirectoryListParser_jscape parser = new FtpDirectoryListParser_jscape(ftp, remoteDir,listStyle);
			 CustomFileTransferRemoteFile[] f = parser.getFileList();             
	            for (int i = 0; i < f.length; i++) {
	            	// An entry matches on either the bare name or the full remote path, depending
	            	// on how the server lists names.
	            	if (f[i].getFilename().equals(fileName) || (f[i].getFilename().equals(remotePath))) {
	            		// The timestamp is requested for remotePath, not taken from the listing
	            		// entry.
	            		Date remoteDate = ftp.getFileTimestamp(remotePath);
	     	            lMessage = Messages.getString("FtpUtilities.filenameMsg") + " = " + fileName + Messages.getString("FtpUtilities.locTimestampMsg") + " = " + df.format(localDate) + 
		        		        Messages.getString("FtpUtilities.remTimestampMsg") + " = " + df.format(remoteDate) + Messages.getString("FtpUtilities.offsetMsg") +
		        		        " = " + Integer.toString(offset);			    
	        	        Log.log(Log.out, lMessage); 		        	        	
	        	        if ( taskLogFile != null )
	        	            Log.log(taskLogFile, lMessage);   	                	            
                        Calendar remoteCal = Calendar.getInstance();
                        remoteCal.setTime(remoteDate);                                                
	     		  		// The offset is applied to the remote time here, the same direction as in
	     		  		// newLocFile.
	     		  		remoteCal.add(Calendar.MINUTE, offset);
	     		  		remoteDate=remoteCal.getTime(); 	             	
	            		 // The method returns false as soon as a matching entry is strictly newer.
	            		 // If no entry matches, the result is true.
	            		 if (remoteDate.after(localDate)) {               	
   	    	                return false;
   	                  }	            	
	            	}	            	
	            }	              
	   	 		                                                              	        
	    }
	    catch (Exception e) {
	    	Log.debug(e);				   
	        // Errors yield true, the same as when the remote file is not newer.
	        return true;
	    }	
	    return true;   
	}

	/**
	 * Get Auto Transfer Mode
	 * 
	 * for FTP connections only
	 * 
	 * @return 1 for ascii, 2 for binary
	 * */
	public static int getAutoTransferMode( String filename ) {
	    try {
	        // The profiles file is reloaded on every call.
	        Properties props = UtilityMethods.loadProperties(Paths.FTP_PROFILES_FILEPATH,null);
	  
	         // This is a comma-separated list. A missing key gives no tokens, so the result is
	         // binary.
	         String asciiExtensions = props.getProperty( "_asciiExtensions","" );

	         StringTokenizer st = new StringTokenizer(asciiExtensions,",");

	         boolean useAscii = false;

	         while ( st.hasMoreTokens() ) {
	              String ext = st.nextToken();
	              String upperExt = ext.toUpperCase();

	              // This is a plain suffix test against the entry as configured or fully
	              // upper-cased. A mixed-case name such as "Readme.Txt" does not match "txt".
	              if ( filename.endsWith(ext) || filename.endsWith(upperExt) ) {
	                   useAscii  = true;
	                   break;
	              }
	         }

	         if ( useAscii == true ) {
	              return 1;
	         }

	         return 2;
	    }
	    catch (Exception e) {
	    	Log.debug(e);				
	    }

	    // Errors fall back to binary (2).
	    return 2;
  }   
}
