package com.galbelor.engine.core;

import com.galbelor.engine.Engine;
import com.galbelor.engine.Messages;
import com.galbelor.engine.utils.Log;

import java.net.ServerSocket;
import java.net.Socket;

/**
 * This class handles requests from Engine Clients.
 * 
 * Listens on the engine port and hands each connection to an EngineServer_client.
 */
public class EngineServer extends Thread 
{
    /* Reply codes */
    public static final String OK           = "OK";
    public static final String ERROR        = "ERROR"; // Indicates that the Engine encountered an error
    public static final String INFO         = "INFORMATION";
    public static final String CONFIRM_RUNNING_TO_CLM = "CONFIRM_RUNNING_TO_CLM";

    /* Internal protocols:*/
    public static final String CONFIRM_RUNNING              = "CONFIRM_RUNNING"; // just let the Engine know that we want to connect

    public static final String SHUTDOWN_ENGINE              = "SHUTDOWN_ENGINE"; // shutdown Engine
    public static final String RUN_TASK                     = "RUN_TASK"; // run a task or job
    public static final String RUN_TASK_CROSS_SYSTEM        = "RUN_TASK_CROSS_SYSTEM"; // run a task or job    
    public static final String ADD_SCHEDULE                 = "ADD_SCHEDULE"; // add a schedule to the Scheduler
    public static final String MODIFY_SCHEDULE              = "MODIFY_SCHEDULE"; // modify an existing schedule
    public static final String DELETE_SCHEDULE              = "DELETE_SCHEDULE"; // delete a schedule
    public static final String SUSPEND_SCHEDULE             = "SUSPEND_SCHEDULE"; // suspend a schedule
    public static final String RESUME_SCHEDULE              = "RESUME_SCHEDULE"; // resume a schedule
    public static final String SUSPEND_ALL_SCHEDULES        = "SUSPEND_ALL_SCHEDULES"; // suspend all schedules
    public static final String CREATE_ALL_SCHEDULES         = "CREATE_ALL_SCHEDULES"; // create all schedules
    public static final String RELOAD_REG_SETTINGS          = "RELOAD_REG_SETTINGS"; // reload the reg settings
    public static final String RELOAD_USER_SETTINGS         = "RELOAD_USER_SETTINGS"; // reload the user settings
    
    public static final String GENERATE_ENGINE_PROPERTIES   = "GENERATE_ENGINE_PROPERTIES"; // regenerate the engine properties
    public static final String RELOAD_LOG_SETTINGS          = "RELOAD_LOG_SETTINGS";

    private static ServerSocket server;
    private static Socket client;
    
    /**
     * Constructor opens the server socket on the engine port; exits if the port is unavailable
     */
    public EngineServer( )
    {
            String msg = Messages.getString("EngineServer.engStaMsg") + Integer.toString(Engine.getEnginePort());
              Log.log( Log.act, msg );
            
        try
        {
        	server = new ServerSocket( Engine.getEnginePort() );
        }
        catch( Exception e )
        {
        	msg = Messages.getString("EngineServer.engFaiStaErrMsg")+Integer.toString(Engine.getEnginePort())+
        	            Messages.getString("EngineServer.anoSerMsg");
              Log.log( Log.act, msg );
              Log.log(Log.out, msg );
        	Log.debug(e);
        	System.exit(1);
        }
    }

    
    /**
     * Starts listening on the port that was set in the constructor and launches
     * an EngineServer_client for each connection (connection is represented by a Socket class).
     */
    public void run() 
    {
    	try
   		{
			while (true) 
			{
			  	client = server.accept();
				if( client == null ) continue;
                                
                //launch an EngineServer_client thread to run the request
                EngineServer_client esc = new EngineServer_client(client);
				esc.start();
                esc=null;
			  	client = null;
			}
   		}
		catch( Exception e ) 
		{
			String msg = Messages.getString("EngineServer.engSocCloMsg")+Integer.toString( Engine.getEnginePort() );
			msg += Messages.getString("EngineServer.errNorMsg");
			Log.log( Log.debug, msg );                        
		}		
    }
    
	/**
	 * @return Returns the server.
	 */
	public static ServerSocket getServer()
	{
		return server;
	}

}
