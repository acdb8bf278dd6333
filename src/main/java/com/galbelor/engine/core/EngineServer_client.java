/*
 * Serves one accepted engine-port socket in its own thread by reading a single request line. A
 * line starting "GET /" is answered with the web interface page; any other line has its password
 * prefix checked and its command dispatched to the task, schedule, log, settings or registration
 * code, with one reply line written back. run() owns the socket and closes it, while getReply()
 * only sets the shutdown flag. run() acts on that flag after the reply is written and the socket
 * closed. Schedule commands pass their path through getSchedulePath, and information queries are
 * joined into one line by getInformation.
 */
package com.galbelor.engine.core;

import com.galbelor.engine.Engine;
import com.galbelor.engine.Messages;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.PasswordEncDec;
import com.galbelor.engine.utils.Registration;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Vector;

/**
 * Serves one connection of the engine port. The request is one line,
 * "<password>^COMMAND[^argument]", answered with at most one line; a browser's "GET /..." line
 * is answered with the web interface page.
 */
public class EngineServer_client extends Thread
{
    private Socket client;

    /**
     * Set only by getReply for SHUTDOWN_ENGINE and read by run() once the connection is done; each
     * connection has its own instance and thread, so the flag is never shared.
     */
    private boolean shutdown = false;

    public EngineServer_client( Socket client )
    {
        this.client = client;
    }

    public void run()
    {
        try
        {
            // A client that connects and sends nothing makes readLine throw SocketTimeoutException
            // after 60 seconds; the outer catch logs it and no reply is written.
            client.setSoTimeout( 60000 );
            BufferedReader br = new BufferedReader( new InputStreamReader( client.getInputStream(), StandardCharsets.UTF_8 ) );
            OutputStream os = client.getOutputStream();
            // Null means the peer closed without sending a line; nothing is written and the socket
            // is just closed.
            String line = br.readLine();
            if ( line != null )
            {
                // The match ignores case, so "get /x" also reaches the web interface, and the
                // whole request line, method included, is handed to parseMessage.
                if ( line.toUpperCase().startsWith( "GET /" ) )
                {
                    // the rest of the request (its headers) is read so that closing the socket
                    // does not reset the connection before the browser reads the page
                    try
                    {
                        // Headers get a shorter 5-second wait than the request line, so a slow or
                        // silent browser delays the page by at most that much.
                        client.setSoTimeout( 5000 );
                        String header = br.readLine();
                        while ( header != null && header.length() > 0 )
                        {
                            header = br.readLine();
                        }
                    }
                    catch ( SocketTimeoutException e )
                    {
                        // a request without headers
                    }
                    String page = new WebInterface().parseMessage( line );
                    // An HTTP/1.0 reply with no Content-Length, so the browser takes the body to
                    // end when the socket closes.
                    String reply = "HTTP/1.0 200 OK\r\nContent-Type: text/html; charset=UTF-8\r\n\r\n" + page;
                    os.write( reply.getBytes( StandardCharsets.UTF_8 ) );
                    os.flush();
                }
                else
                {
                    String reply = getReply( line );
                    try
                    {
                        os.write( ( reply + "\r\n" ).getBytes( StandardCharsets.UTF_8 ) );
                        os.flush();
                    }
                    catch ( IOException e )
                    {
                        // the clients that only send (EngineLauncher.sendEngineServerMsg) may
                        // have closed already
                    }
                }
            }
            client.close();
        }
        catch ( Exception e )
        {
            Log.debug( e );
        }
        // Reached after the socket is closed or after a failure, so a shutdown client has already
        // been sent the OK line when the engine ends.
        if ( shutdown )
        {
            ShutdownEngine.shutdownEngine();
        }
    }

    /**
     * Checks the password and runs the command.
     * @return the reply line
     */
    private String getReply( String line )
    {
        // Only the first '^' splits, so "pw^RUN_TASK^a^b" gives password "pw" and message
        // "RUN_TASK^a^b", then command "RUN_TASK" and argument "a^b"; a line without '^' is all
        // password with an empty message.
        int index = line.indexOf( '^' );
        String password = index > -1 ? line.substring( 0, index ) : line;
        String message = index > -1 ? line.substring( index + 1 ) : "";

        String encryptedPwd = Engine.getEncryptedAdminPassword();
        // A stored password of three characters or fewer is not decoded, and the client must then
        // send "***".
        String expected = encryptedPwd.length() > 3 ? PasswordEncDec.decodePassword( encryptedPwd ) : "***";
        if ( !password.equals( expected ) )
        {
            Log.log( Log.act, Messages.getString( "EngineServer_client.wroPwdMsg" ) + client.getInetAddress().getHostAddress() );
            return EngineServer.ERROR;
        }

        index = message.indexOf( '^' );
        String command = index > -1 ? message.substring( 0, index ) : message;
        String argument = index > -1 ? message.substring( index + 1 ) : "";

        // Answered before any logging, so running-checks leave no log line.
        if ( command.equals( EngineServer.CONFIRM_RUNNING ) )
        {
            return EngineServer.CONFIRM_RUNNING_TO_CLM;
        }
        // Read-only queries, the GET_ commands and IS_TASK_RUNNING, are kept out of the activity
        // log.
        if ( !command.startsWith( "GET_" ) && !command.equals( "IS_TASK_RUNNING" ) )
        {
            Log.log( Log.act, Messages.getString( "EngineServer_client.recMsg" ) + " " + message );
        }

        if ( command.equals( EngineServer.SHUTDOWN_ENGINE ) )
        {
            // run() shuts down once the reply is out: shutdownEngine ends the JVM
            shutdown = true;
            return EngineServer.OK;
        }
        else if ( command.equals( EngineServer.RUN_TASK ) )
        {
            // runTask starts a new thread and returns at once, so the OK reply means the task was
            // started, not that it finished.
            new RunTask().runTask( argument );
        }
        else if ( command.equals( EngineServer.RUN_TASK_CROSS_SYSTEM ) )
        {
            // Runs the task in this connection's thread and waits for it, so the client waits too;
            // the exit code is sent as decimal text.
            return Integer.toString( Task.launchTask( argument ) );
        }
        else if ( command.equals( EngineServer.ADD_SCHEDULE ) )
        {
            Schedule.createSchedule( getSchedulePath( argument ) );
        }
        else if ( command.equals( EngineServer.MODIFY_SCHEDULE ) )
        {
            Schedule.recreateSchedule( getSchedulePath( argument ) );
        }
        else if ( command.equals( EngineServer.DELETE_SCHEDULE ) )
        {
            Schedule.cancelSchedule( getSchedulePath( argument ) );
        }
        else if ( command.equals( EngineServer.SUSPEND_SCHEDULE ) )
        {
            Schedule.suspendSchedule( getSchedulePath( argument ) );
        }
        else if ( command.equals( EngineServer.RESUME_SCHEDULE ) )
        {
            Schedule.resumeSchedule( getSchedulePath( argument ) );
        }
        else if ( command.equals( EngineServer.SUSPEND_ALL_SCHEDULES ) )
        {
            // Cancels every armed schedule; CREATE_ALL_SCHEDULES re-arms them from the files.
            Schedule.cancelAll();
        }
        else if ( command.equals( EngineServer.CREATE_ALL_SCHEDULES ) )
        {
            Schedule.scheduleAll();
        }
        else if ( command.equals( EngineServer.RELOAD_LOG_SETTINGS ) )
        {
            Log.initialize();
        }
        else if ( command.equals( EngineServer.RELOAD_REG_SETTINGS ) )
        {
            // the constructor rereads the trial dates and the stored registration key
            new Registration();
        }
        else if ( command.equals( EngineServer.RELOAD_USER_SETTINGS ) )
        {
            // Locale and time zone are reread from the stored user settings.
            Engine.resetApplicationLocale();
            Engine.resetApplicationTimeZone();
        }
        else if ( command.equals( EngineServer.GENERATE_ENGINE_PROPERTIES ) )
        {
            // writes every engine setting, at its current or default value, into the settings file
            Engine.setEnginePort( Engine.getEnginePort() );
            Engine.setTimeZone( Engine.getTimeZone() );
            Engine.setLanguage( Engine.getLanguage() );
            Engine.setDataFolder( Engine.getDataFolder() );
            Engine.setInstance( Engine.getInstance() );
        }
        else if ( command.equals( "IS_TASK_RUNNING" ) )
        {
            // The reply is "true" or "false".
            return Boolean.toString( Task.isTaskRunning( argument ) );
        }
        else if ( command.equals( "GET_ACTIVE_SCHEDULES_INFORMATION" ) )
        {
            return getInformation( Schedule.getActiveScheduleInformation() );
        }
        else if ( command.equals( "GET_RECENT_SCHEDULES_INFORMATION" ) )
        {
            return getInformation( Schedule.getRecentScheduleInformation() );
        }
        else
        {
            Log.log( Log.act, Messages.getString( "EngineServer_client.unkComMsg" ) + " " + command );
            return EngineServer.ERROR;
        }
        // Every command that did its work without returning earlier replies OK; an exception from
        // any branch instead reaches run()'s catch, and no reply line is written.
        return EngineServer.OK;
    }

    /**
     * The schedule registry knows a schedule by the path its file was found under; a path naming
     * the same file in another form is turned into that one.
     */
    private static String getSchedulePath( String path )
    {
        try
        {
            // Canonical paths resolve "." and ".." and links, so "schedules/../schedules/a" and
            // "schedules/a" compare equal.
            String canonical = new File( path ).getCanonicalPath();
            // The active schedules are searched first, returning the exact path string the
            // registry holds.
            Vector<Schedule> active = new Vector<Schedule>( Schedule.getActiveSchedules() );
            for ( int i = 0; i < active.size(); i++ )
            {
                String known = active.get( i ).getSchdPath();
                if ( new File( known ).getCanonicalPath().equals( canonical ) )
                {
                    return known;
                }
            }
            // No active schedule matched, as for a schedule being added, so the files on disk are
            // searched and their path form returned.
            Vector files = ReadData.getScheduleFiles();
            for ( int i = 0; i < files.size(); i++ )
            {
                File f = (File) files.get( i );
                if ( f.getCanonicalPath().equals( canonical ) )
                {
                    return f.getPath();
                }
            }
        }
        catch ( Exception e )
        {
            Log.debug( e );
        }
        // On no match or on any failure, the caller's path is used unchanged.
        return path;
    }

    /**
     * @return the records joined by '^', each "<schedule title>#<time>"; a schedule without a
     *         time shows the suspended text
     */
    private static String getInformation( Vector<Vector<Comparable>> information )
    {
        StringBuffer sb = new StringBuffer();
        // Each record holds the schedule title at index 0 and its next run Date, or null, at index
        // 1.
        Vector<Vector<Comparable>> records = new Vector<Vector<Comparable>>( information );
        for ( int i = 0; i < records.size(); i++ )
        {
            Vector<Comparable> record = records.get( i );
            Date time = (Date) record.get( 1 );
            String s_time;
            if ( time == null )
            {
                s_time = Messages.getString( "Schedule.suspended" );
            }
            else
            {
                // Takes the same lock as ScheduleRunner.format, so threads formatting with the
                // shared format instance do not overlap.
                synchronized ( Schedule.GUI_DISPLAY_DATE_FORMAT )
                {
                    s_time = Schedule.GUI_DISPLAY_DATE_FORMAT.format( time );
                }
            }
            if ( sb.length() > 0 )
            {
                sb.append( "^" );
            }
            // Records ("A", null) and ("B", t) give "A#" plus the suspended text, then "^B#" plus
            // t formatted for display.
            sb.append( record.get( 0 ) ).append( "#" ).append( s_time );
        }
        return sb.toString();
    }
}
