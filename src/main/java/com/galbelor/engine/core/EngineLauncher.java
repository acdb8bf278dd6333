package com.galbelor.engine.core;

import com.galbelor.engine.Engine;
import com.galbelor.engine.Messages;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.PasswordEncDec;
import com.galbelor.engine.utils.UtilityMethods;
import com.galbelor.gui.utils.UnixService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 *
 * This class checks the status of the engine and if it is not running
 * initiates running of the engine
 */
public class EngineLauncher extends Thread
{
	public String status;
	
	private boolean started;
	
	public static String MAX_LAUNCH_WAIT_TIME_KEY = "MAX_LAUNCH_WAIT_TIME_KEY"; //key for max launch wait time
	private static String propFileHeader = "SCHEDULER_SETTINGS";
	
	//check the status of the Engine
	public void run()
	{
		try
		{
			//check for running engine
			
			if( isEngineRunning() == false )
			{
				//if the engine is not running then start it
				launchEngine();
				
				//wait for the engine to start
				int n = 0;
				while( (isEngineRunning() == false) )
				{
					Thread.sleep(1000);
					if(n > getMaxLaunchWaitTime() + 1) break;
					n++;
				}
			
				if(isEngineRunning() == false)
				{
					status = Messages.getString("EngineLauncher.faiStaEngErrMsg");
		              Log.log( Log.act, status );
					setStarted(false);
					return;
				}
				status = Messages.getString("EngineLauncher.engStaMsg");
	              Log.log( Log.act, status );
				setStarted(true);
			}
			else
			{
				status = Messages.getString("EngineLauncher.engRunMsg");
	              Log.log( Log.act, status );
				setStarted(true);
			}
		}
		catch(Exception e) { Log.debug(e); }
	}
	
        
	/**
	 * Send a message to the engine
	 * @param msg -- message to send
	 * @return true if the message was sent, false if not
	 */
	public static boolean sendEngineServerMsg(String msg)
	{
	    try 
	    {
	    	//if user ADMIN password is set then prefix the Engine server message with it before 
	    	//sending it to the Engine Server for authentication
	    	String encryptedPwd = Engine.getEncryptedAdminPassword();
	     	if(encryptedPwd.length() > 3)
	    		msg = PasswordEncDec.decodePassword(encryptedPwd) + "^" + msg;
	     	else
	    		msg = "***^" + msg;
	    	
	        Socket s = new Socket( "localhost", Engine.getEnginePort() );
	        PrintStream ps = new PrintStream(s.getOutputStream());
	        ps.println( msg );
		    ps.flush();
	        s.close();
	    }
	    catch( Exception e ) { return false; }
	    return true;
	}

	/**
	 * Send a message to the engine and read its reply
	 * @param msg -- message to send
	 * @return the reply line
	 */
	public static String getEngineReply(String msg) 
	{
	    Socket s = null;
	    try 
	    {
	    	//if user ADMIN password is set then prefix the Engine server message with it before 
	    	//sending it to the Engine Server for authentication
	    	String encryptedPwd = Engine.getEncryptedAdminPassword();
	     	if(encryptedPwd.length() > 3)
	    		msg = PasswordEncDec.decodePassword(encryptedPwd) + "^" + msg;
	     	else
	    		msg = "***^" + msg;
	    	
	        s = new Socket( "localhost", Engine.getEnginePort() );
	        PrintStream ps = new PrintStream(s.getOutputStream());
	        InputStream is = s.getInputStream();
	        BufferedReader br = new BufferedReader(new InputStreamReader(is));
	        
	        ps.println( msg );
	        ps.flush();
	        String reply = br.readLine();
	        
	        is.close();
	        br.close();
	        s.close();
	        
	        return reply;	        
	    }
	    catch( Exception e ) 
	    {
	    	Log.debug(e);
	    	// closing the socket also closes its streams
	    	try { if(s != null) s.close(); } catch( Exception e1 ) { Log.debug(e1); }
	    	return Messages.getString("EngineLauncher.engShutdownMsg");
	    }
	}
	
	
    /**
     * Return the command line used to run the Engine, one argument per element, so that a path
     * with a space stays one argument.
     * @return the program and its arguments
     */
    public static String[] getEngineCommandline()
    {
        List<String> command = new ArrayList<String>();
        //get the command line to enable starting of the engine
          try
        {
            String java_home = System.getProperty("java.home");
            String file_sep = File.separator;

            String java_exec = "java";
            String startup_options = "-Xrs";

            //use OS specific java executable and options
            String os = System.getProperty("os.name").toLowerCase();
            if(os.indexOf("win") > -1)
                java_exec = "javaw.exe";
            if(os.indexOf("mac") > -1)
                startup_options += " -Dcom.apple.backgroundOnly=true";
            
            String java_exe = java_home + file_sep + "bin" + file_sep + java_exec;

            String main_class = "com.galbelor.engine.Engine";

            String classpath = getEngineClasspath();
            command.add(java_exe);
            command.addAll(Arrays.asList(startup_options.split(" ")));
            command.add("-cp");
            command.add(classpath);
            command.add(main_class);
        }
        catch(Exception e) { Log.debug(e); }
        return command.toArray(new String[0]);
    }
    
    /** 
     * Return the classpath used to run the Engine (the value that follows -cp).
     * @return classpath 
     */
    public static String getEngineClasspath()
    {
        String path_sep = Paths.path_sep;
        try
        {
            String classpath = ".";
            classpath += path_sep+"bin";
            classpath += path_sep+"help";
    
              //include all the jar files in the current directory
            File dir = new File(System.getProperty("user.dir"));
                File [] fileList = dir.listFiles();
                for(int i=0; i < fileList.length; i++)
                {
                      if(fileList[i].isFile() && fileList[i].getName().endsWith(".jar"))
                              classpath += path_sep + fileList[i].getName();
                }
                return classpath;
        }
        catch(Exception e)
        {
            String classpath = "." + path_sep + "help" + path_sep + "jh.jar";
            classpath += path_sep + "activation.jar";
            classpath += path_sep + "mail.jar";
            classpath += path_sep + "net.jar";
            classpath += path_sep + "galbelor7.jar";
            Log.debug(e);
            return classpath;
        }
    }
    
        /**
        * Return the command line used to run the given main class, one argument per element, so
        * that a path with a space stays one argument.
        * @param main_class the main java program qualified name.
        * @param args the program arguments, separated by spaces
        * @return the program and its arguments
        */
        public static String[] getCommandline(String main_class, String args)
        {
            List<String> command = new ArrayList<String>();
            //get the command line to enable starting of the program
              try
            {
                String java_home = System.getProperty("java.home");
                String file_sep = File.separator;

                String java_exec = "java";
                
                //use OS specific java executable
                String os = System.getProperty("os.name").toLowerCase();
                if(os.indexOf("win") > -1){ java_exec = "javaw.exe"; }
                String java_exe = java_home + file_sep + "bin" + file_sep + java_exec;

                String classpath = getEngineClasspath();
                command.add(java_exe);
                command.add("-cp");
                command.add(classpath);
                command.add(main_class);
                if(args.trim().length() > 0)
                    command.addAll(Arrays.asList(getArgumentArray(args)));
            }
            catch(Exception e) { Log.debug(e); }
            return command.toArray(new String[0]);
        }

        /**
        * Split a command line at its spaces into the arguments of Runtime.exec.
        * @param command the command line
        * @return the program and its arguments
        */
        public static String[] getArgumentArray(String command)
        {
            return command.trim().split("\\s+");
        }

    
    /**
     * Try to connect to the Engine server and determine if the Engine
     * is listening.
     * @return -- true if it is and false if not
     */
    public static boolean isEngineRunning()
    {
        return sendEngineServerMsg("CONFIRM_RUNNING");
    }

   /**
    * Launch the Engine
    */
   public static void launchEngine()
   {
      try
      {         
        String command = " ", user_dir = "";
        String[] commandArray = null;

        user_dir = System.getProperty("user.dir");        
        
        //get the command line to enable starting of the engine
          if(UnixService.overrideLaunchCode && !UnixService.launchCode.equals(""))
        {
            command = UnixService.launchCode;
        }
        else
        {
            commandArray = getEngineCommandline();
            command = String.join(" ", commandArray);
        }

        Log.log( Log.act, Messages.getString("EngineLauncher.lauEngMsg") + command );

        // start the Engine
          File workingDir = new File(user_dir);
        if(commandArray != null)
            Runtime.getRuntime().exec(commandArray, null, workingDir);
        else
            Runtime.getRuntime().exec(command, null, workingDir);
      }
      catch(Exception e) { Log.debug(e); }
   }
   
   /**
    * Get the maximum wait time before assuming that the launched engine is taking an unacceptably long time to start
    * @return the wait time in seconds
    */
    public static int getMaxLaunchWaitTime()
    {
        Properties props = UtilityMethods.loadProperties( Paths.SCHEDULER_SETTINGS_FILEPATH );
		String temp = props.getProperty( MAX_LAUNCH_WAIT_TIME_KEY, "120" );
		return Integer.parseInt(temp);
    }
    
     /**
      * Set the maximum launch time and persist
      * @param waitTime
      */
      public static void setMaxLaunchWaitTime( int waitTime )
      {
            Properties props = UtilityMethods.loadProperties( Paths.SCHEDULER_SETTINGS_FILEPATH );
            props.put( MAX_LAUNCH_WAIT_TIME_KEY, Integer.toString(Math.abs(waitTime)) );
        UtilityMethods.saveProperties( props, Paths.SCHEDULER_SETTINGS_FILEPATH, propFileHeader );
      }
    
    
    /**
    * use to know if the launcher actually started the engine
    * @return -- true if launcher successfully started the engine and false if not
    */
    public boolean isStarted()
    {
        return started;
    }
    
    private void setStarted(boolean start)
    {
        started = start;
    }
}
