/*
 * Turns the text of a raw HTTP GET request into an HTML control page for the engine and carries
 * out the command the request names. parseMessage decodes the request, trims it to the path and
 * query, and checks trial and password status through okToRun. It then builds a page of forms,
 * either as a plain stack or as a set of tabs, and appends the result that getOutput picks for the
 * command. Every form submits back to the URL from getFormURL, which uses the host address and
 * port stored by the constructor. okToRun writes regStatusMessage and parseMessage reads it
 * straight after, so both calls work on the same instance.
 */
package com.galbelor.engine.core;

import com.galbelor.engine.Engine;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;
import com.galbelor.gui.MessagesGui;
import com.galbelor.gui.core.WebInterfaceWindow;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class WebInterface 
{ 
    /**
     * Host address of the local machine, taken once in the constructor; if the lookup throws, both
     * this and port stay null and getFormURL inserts the text null into every form action.
     */
    private String ip;
    private String port;
    /**
     * Text sent back instead of a page when okToRun refuses a request; each refusal overwrites it
     * and nothing clears it.
     */
    private String regStatusMessage;
    
    public WebInterface() 
    {
        // The port is assigned after the address inside the same try, so a failed host lookup also
        // leaves the port unset.
        try
        {
            this.ip = InetAddress.getLocalHost().getHostAddress();
            this.port = Integer.toString(Engine.getEnginePort());
        }
        catch(UnknownHostException e)
        {
            Log.debug(e);
        }
    }
    
    /**
     * Builds the full reply as title, opening tags, forms, command output and closing tags; any
     * exception along the way, for example a request without GET or HTTP markers that makes
     * trimHttpMsg fail, is logged and turned into the reply ERROR.
     */
    public String parseMessage(String msg) 
    {
        try
        {
            msg = trimHttpMsg(msg);
            // The check runs on the trimmed text because okToRun looks for pwd= in the
            // path-and-query part rather than in the raw request.
            if (!okToRun(msg))
            {
                return this.regStatusMessage;
            }
            String title = "<TITLE>" + Programs.getProgram() + " " + Engine.getVersion() + "</TITLE>";
            String start = "<html><body>";
            String end = "</body></html>";
            String gui = "";
            // The word nottabs anywhere in the request selects the plain layout; every other
            // request, including a bare first visit, gets the tabbed layout.
            if (msg.indexOf("nottabs") > -1)
            {
                gui = getSimpleUserInterface();
            }
            else
            {
                // The body tag is left open here because getTabbedUserInterface starts with the
                // onload attribute and the closing bracket; end is empty, so the tabbed markup is
                // followed directly by the command output.
                start = "<html><body ";
                gui = getTabbedUserInterface();
                end = "";
            }
            String output = getOutput(msg);
            return title + start + gui + output + end;
        }
        catch(Exception e)
        {
            Log.debug(e);
            return "ERROR";
        }
    }
    private String getFormURL()
    {
        String url = "http://" + this.ip + ":" + this.port + "/" + Programs.getProgram();
        if (WebInterfaceWindow.getUsingPassword().equals("true"))
        {
            String pwd = WebInterfaceWindow.getPassword();
            url = url + "&pwd=" + pwd;
        }
        return url;
    }
    private boolean okToRun(String msg)
    {
        // Trial expiry is only consulted for an unregistered module; a registered one goes
        // straight to the password check.
        if (!WebInterfaceWindow.isRegistered())
        {
            if(WebInterfaceWindow.isTrialExpired())
            {
                this.regStatusMessage = "Web Interface Module trial period has expired";
                return false;
            }
        }
        if( WebInterfaceWindow.getUsingPassword().equals("true"))
        {
            String pwd = WebInterfaceWindow.getPassword();
            int index = msg.indexOf("pwd=");
            // Takes the text after pwd= up to the next ? or &; for the trimmed request
            // P&pwd=p1?command=runtask this yields p1, and a request without pwd= gives null.
            String given = index > -1 ? msg.substring(index + 4).split("[?&]", 2)[0] : null;
            // An empty configured password never matches, even when the request sends an empty pwd
            // value, so enabling a password with no value refuses every request.
            if (pwd.length() > 0 && pwd.equals(given))
            {
                return true;
            }
            else 
            {
                this.regStatusMessage = "Web Interface Module incorrect password entered";
                return false;
            }
        }
        return true;
    }
    /**
     * Plain layout: the task and schedule lists come first, then the forms in the order engine,
     * task, schedule, logs, variables.
     */
    private String getSimpleUserInterface()
    {
        String tasklistCode = getTasklistCode();
        String schedulelistCode = getSchedulelistCode();
        String engineCode = getEngineCode();
        String taskCode = getTaskCode();
        String scheduleCode = getScheduleCode();
        String logButtonsCode = getLogButtonsCode();
        String variablesButtonsCode = getVariableButtonsCode();
        return tasklistCode + schedulelistCode + engineCode
                + taskCode + scheduleCode + logButtonsCode
                + variablesButtonsCode;
                
    }
    private String getTabbedUserInterface()
    {
        // The first characters finish the body tag opened by parseMessage, so the page calls
        // setupPanes for container1 on load and opens with tab1, the Engine pane; each of the five
        // links shows one pane.
        String tabbedCode = "onload='setupPanes(\"container1\", \"tab1\");'>"
 + "<div class=\"tab-container\" id=\"container1\">"
 + "  <ul class=\"tabs\">"
 + "    <li><a href=\"#\" onClick=\"return showPane('pane1', this)\" id=\"tab1\">Engine</a></li>"
 + "    <li><a href=\"#\" onClick=\"return showPane('pane2', this)\">Tasks</a></li>"
 + "    <li><a href=\"#\" onClick=\"return showPane('pane3', this)\">Schedules</a></li>"
 + " <li><a href=\"#\" onClick=\"return showPane('pane4', this)\">Logs</a></li>"
 + " <li><a href=\"#\" onClick=\"return showPane('pane5', this)\">Variables</a></li>"
 + " </ul>"
 + "  <div class=\"tab-panes\">"
 + "      <div id=\"pane1\">" + getEngineCode() + " </div>"
 + "        <div id=\"pane2\">" + getTasklistCode() + getTaskCode() + "</div>"
 + "        <div id=\"pane3\">" + getSchedulelistCode() + getScheduleCode() + "</div>"    
 + " <div id=\"pane4\">" + getLogButtonsCode() + "</div>"
 + " <div id=\"pane5\">" + getVariableButtonsCode() + "</div>"
 + "</div>"
 + "</div>";
        
        // The script lines are joined with Paths.line. setupPanes records every element child of
        // the pane container, hides it, sizes the container to the largest pane, then triggers the
        // default tab's onclick. showPane marks the clicked tab active and all others disabled,
        // shows the chosen pane, hides the rest, and returns false so the link's # target is not
        // followed.
        tabbedCode = tabbedCode + Paths.line + "<script language=\"JavaScript1.3\">";
  tabbedCode = tabbedCode + Paths.line + "var panes = new Array();";
  tabbedCode = tabbedCode + Paths.line + "function setupPanes(containerId, defaultTabId) {";
    tabbedCode = tabbedCode + Paths.line + "panes[containerId] = new Array();";
    tabbedCode = tabbedCode + Paths.line + "var maxHeight = 0; var maxWidth = 0;";
    tabbedCode = tabbedCode + Paths.line + "var container = document.getElementById(containerId);";
    tabbedCode = tabbedCode + Paths.line + "var paneContainer = container.getElementsByTagName(\"div\")[0];";
    tabbedCode = tabbedCode + Paths.line + "var paneList = paneContainer.childNodes;";
    tabbedCode = tabbedCode + Paths.line + "for (var i=0; i < paneList.length; i++ ) {";
      tabbedCode = tabbedCode + Paths.line + "var pane = paneList[i];";
      tabbedCode = tabbedCode + Paths.line + "if (pane.nodeType != 1) continue;";
      tabbedCode = tabbedCode + Paths.line + "if (pane.offsetHeight > maxHeight) maxHeight = pane.offsetHeight;";
      tabbedCode = tabbedCode + Paths.line + "if (pane.offsetWidth > maxWidth ) maxWidth = pane.offsetWidth;";
      tabbedCode = tabbedCode + Paths.line + "panes[containerId][pane.id] = pane;";
      tabbedCode = tabbedCode + Paths.line + "pane.style.display = \"none\";";
    tabbedCode = tabbedCode + Paths.line + "}";
    tabbedCode = tabbedCode + Paths.line + "paneContainer.style.height = maxHeight + \"px\";";
    tabbedCode = tabbedCode + Paths.line + "paneContainer.style.width = maxWidth + \"px\";";
    tabbedCode = tabbedCode + Paths.line + "document.getElementById(defaultTabId).onclick();";
  tabbedCode = tabbedCode + Paths.line + "}";
  tabbedCode = tabbedCode + Paths.line + "function showPane(paneId, activeTab) {";
  tabbedCode = tabbedCode + Paths.line + "for (var con in panes) {";
    tabbedCode = tabbedCode + Paths.line + "activeTab.blur();";
    tabbedCode = tabbedCode + Paths.line + "activeTab.className = \"tab-active\";";
    tabbedCode = tabbedCode + Paths.line + "if (panes[con][paneId] != null) { ";
      tabbedCode = tabbedCode + Paths.line + "var pane = document.getElementById(paneId);";
      tabbedCode = tabbedCode + Paths.line + "pane.style.display = \"block\";";
      tabbedCode = tabbedCode + Paths.line + "var container = document.getElementById(con);";
      tabbedCode = tabbedCode + Paths.line + "var tabs = container.getElementsByTagName(\"ul\")[0];";
      tabbedCode = tabbedCode + Paths.line + "var tabList = tabs.getElementsByTagName(\"a\")";
      tabbedCode = tabbedCode + Paths.line + "for (var i=0; i<tabList.length; i++ ) {";
        tabbedCode = tabbedCode + Paths.line + "var tab = tabList[i];";
        tabbedCode = tabbedCode + Paths.line + "if (tab != activeTab) tab.className = \"tab-disabled\";";
      tabbedCode = tabbedCode + Paths.line + "}";
      tabbedCode = tabbedCode + Paths.line + "for (var i in panes[con]) {";
        tabbedCode = tabbedCode + Paths.line + "var pane = panes[con][i];";
        tabbedCode = tabbedCode + Paths.line + "if (pane == undefined) continue;";
        tabbedCode = tabbedCode + Paths.line + "if (pane.id == paneId) continue;";
        tabbedCode = tabbedCode + Paths.line + "pane.style.display = \"none\"";
      tabbedCode = tabbedCode + Paths.line + "}";
    tabbedCode = tabbedCode + Paths.line + "}";
  tabbedCode = tabbedCode + Paths.line + "}";
  tabbedCode = tabbedCode + Paths.line + "return false; ";
  tabbedCode = tabbedCode + Paths.line + "}";
tabbedCode = tabbedCode + Paths.line + "</script>";

        return tabbedCode;
    }
    /**
     * Picks the command by plain substring search over the whole trimmed request, and the first
     * match in this order wins; a runtask request whose task title contains engineinfo is
     * therefore answered by engineInfo. With no command at all, as on the first page load, the
     * output is empty.
     */
    private String getOutput(String msg)
    {
        String output = "";
        if (msg.indexOf("engineinfo") > -1)
        {
            output = engineInfo(msg);           
        }
        else if (msg.indexOf("restartengine") > -1)
        {
            output = restartEngine();
        }
        else if (msg.indexOf("runtask") > -1)
        {
            output = runTask(msg);
        }
        else if (msg.indexOf("edittask") > -1)
        {
            output = editTask(msg);
        }
        else if (msg.indexOf("stoptask") > -1)
        {
            output = stopTask(msg);
        }
        else if (msg.indexOf("suspendschedule") > -1)
        {
            output = suspendSchedule(msg);
        }
        else if (msg.indexOf("resumeschedule") > -1)
        {
            output = resumeSchedule(msg);
        }
        else if (msg.indexOf("editschedule") > -1)
        {
            output = editSchedule(msg);
        }
        else if (msg.indexOf("scheduleall") > -1)
        {
            output = scheduleAll();
        }
        else if (msg.indexOf("suspendall") > -1)
        {
            output = suspendAll();
        }
        else if (msg.indexOf("activitylog") > -1)
        {
            // Log.act, Log.out and Log.debug are handed to outputLog as files, so these three
            // buttons show a whole log file.
            output = outputLog(Log.act);
        }
        else if (msg.indexOf("outputlog") > -1)
        {
            output = outputLog(Log.out);
        }
        else if (msg.indexOf("debuglog") > -1)
        {
            output = outputLog(Log.debug);
        }
        else if (msg.indexOf("tasklog") > -1)
        {
            output = taskLog(msg);
        }
        else if (msg.indexOf("uservariables") > -1)
        {
            output = userVariables(msg);
        }
        else if (msg.indexOf("taskvariables") > -1)
        {
            output = taskVariables(msg);
        }
        return output;
    }
    /**
     * The tokenizer splits on ?, & and =, so the value of tasktitle is the token after its name;
     * repeated delimiters collapse, so tasktitle=&x would take x as the title. A title with
     * nothing after it makes nextToken throw, which parseMessage reports as ERROR.
     */
    private String stopTask(String msg)
    {
        StringTokenizer st = new StringTokenizer(msg, "?&=");
        String taskTitle = "";
        while(st.hasMoreTokens())
        {
            String token = st.nextToken();
            if (token.equals("tasktitle"))
            {
                taskTitle = st.nextToken();
            }
        }
        // Each stopper returned for the title is asked to stop its task; an empty vector means no
        // stopper handles this task type.
        Vector taskStoppers = TaskStopper.getTaskStoppers(taskTitle);
        if (taskStoppers.size() == 0)
        {
            return "This task type is not supported by the TaskStopper Module";
        }
        for(int i=0;i<taskStoppers.size();i++)
        {
            TaskStopper ts = (TaskStopper)taskStoppers.get(i);
            ts.stopTask();
        }
        // The title comes from the request, so it is escaped before going back into the page.
        return "TaskStopper module requested to stop task: " + escape(taskTitle);
    }
    private String restartEngine()
    {
        // The restart only starts here; the reply is sent at once, and the engine form tells the
        // user to refresh later.
        ShutdownEngine.restartEngine();
        return "<br> Engine requested to be restarted.  Please check activity log <br>";
    }
    private String suspendAll()
    {
        Schedule.cancelAll();
        return "<br> All schedules suspended <br>";
    }
    private String scheduleAll()
    {
        Schedule.scheduleAll();
        return "<br> All schedules resumed <br>";
    }
    private String editTask(String msg)
    {
        return null;
    }
    private String editSchedule(String msg)
    {
        return null;
    }
    /**
     * Acts on the first scheduletitle only: the title is mapped to its schedule file and the
     * schedule is built again from that file.
     */
    private String resumeSchedule(String msg)
    {
        StringTokenizer st = new StringTokenizer(msg, "?&=");
        while(st.hasMoreTokens())
        {
            String token = st.nextToken();
            if (token.equals("scheduletitle"))
            {
                String scheduleTitle = st.nextToken();
                String schedulePath = ReadData.getScheduleFilepath(scheduleTitle);
                Schedule.createSchedule(schedulePath);
                return "<br> Schedule resumed <br>";
            }
        }
        return "Unparseable message : " + escape(msg);
    }
    /**
     * Same parsing as resumeSchedule; the schedule is cancelled by its file path rather than by
     * title.
     */
    private String suspendSchedule(String msg)
    {
        StringTokenizer st = new StringTokenizer(msg, "?&=");
        while(st.hasMoreTokens())
        {
            String token = st.nextToken();
            if (token.equals("scheduletitle"))
            {
                String scheduleTitle = st.nextToken();
                String schedulePath = ReadData.getScheduleFilepath(scheduleTitle);
                Schedule.cancelSchedule(schedulePath);
                return "<br> Schedule suspended <br>";
            }
        }
        return "Unparseable message : " + escape(msg);
    }
    /**
     * createNewFile returns true only when the file did not exist and was just created, so a
     * missing variables file is left behind as an empty one and the user sees the no-variables
     * message; otherwise the file is read again and each property is listed as key=value after a
     * line break.
     */
    private String userVariables(String msg)
    {
        String output = "";
        try
        {
            Properties props = UtilityMethods.loadProperties(Paths.USER_VARIABLES_FILEPATH, null);
            File f = new File(Paths.USER_VARIABLES_FILEPATH);
            if (f.createNewFile())
            {
                //file doesn't exist
                output = MessagesGui.getString("CLM.noUsrVarErrMsg"); 
            }
            else
            {
                props = UtilityMethods.loadProperties(Paths.USER_VARIABLES_FILEPATH,null);
                Enumeration enumer = props.propertyNames();
                while(enumer.hasMoreElements())
                {
                    String key = (String)enumer.nextElement();
                    String value = props.getProperty(key);
                    output = output + "<br>" + key + "=" + value;                    
                }
            }
            return output;
        }
        catch(Exception e)
        {
            Log.debug(e);
        }
        return output;
    }
    /**
     * Reads the variables file named by the task title from the variables folder, in the same way
     * as userVariables, including creating an empty file for a title that has none.
     */
    private String taskVariables(String msg)
    {
        String output = "";
        StringTokenizer st = new StringTokenizer(msg, "?&=");
        while(st.hasMoreTokens())
        {
            String token = st.nextToken();
            if (token.equals("tasktitle"))
            {
                String taskTitle = st.nextToken();
                String filepath = Paths.VARIABLES_FOLDER + File.separator + taskTitle;
                // The title is joined into a path, so a title such as ../other would resolve
                // outside the variables folder; isWithinFolder compares canonical paths and such
                // titles get the no-variables message instead.
                if (!isWithinFolder(new File(Paths.VARIABLES_FOLDER, "."), new File(filepath)))
                {
                    return MessagesGui.getString("CLM.noUsrVarErrMsg");
                }
                Properties props = UtilityMethods.loadProperties(filepath, null);
                try
                {
                    File f = new File(filepath);
                    if (f.createNewFile())
                    {
                        //file doesn't exist
                        output = MessagesGui.getString("CLM.noUsrVarErrMsg");
                    }
                    else
                    {
                        props = UtilityMethods.loadProperties(filepath,null);
                        Enumeration enumer = props.propertyNames();
                        while(enumer.hasMoreElements())
                        {
                            String key = (String)enumer.nextElement();
                            String value = props.getProperty(key);
                            output = output + "<br>" + key + "=" + value;
                        }
                    }
                    return output;
                }
                catch(IOException e)
                {
                    // File errors from creating or checking the file are shown to the user as the
                    // exception message rather than ERROR.
                    return e.getMessage();
                }
            }
        }
        return "Unparseable message : " + escape(msg);
    }
    /**
     * Only starts the run; the reply does not wait for the task or report its result, hence the
     * pointer to the logs.
     */
    private String runTask(String msg)
    {
        StringTokenizer st = new StringTokenizer(msg, "?&=");
        while(st.hasMoreTokens())
        {
            String token = st.nextToken();
            if (token.equals("tasktitle"))
            {
                String taskTitle = st.nextToken();
                RunTask rt = new RunTask();
                rt.runTask(taskTitle);
                return "Engine has been requested to run task. please check logs";
            }
        }
        return "Unparseable message : " + escape(msg);
    }
    /**
     * Reports program, version, working folder, the operating system account the engine runs under
     * and the engine instance; the message itself is not read.
     */
    private String engineInfo(String msg)
    {
        return "<p> Engine program = " + Programs.getProgram() + "</p>"
        + "<p> Engine Version = " + Engine.getVersion() + "</p>"
        + "<p> Working Directory = " + Paths.MAIN_FOLDER + "</p>"
        + "<p> User account = " + System.getProperty("user.name") + "</p>"
        + "<p> Engine Instance = " + Engine.getInstance() + "</p>";
    }
    private String taskLog(String msg)
    {
        StringTokenizer st = new StringTokenizer(msg, "?&=");
        while(st.hasMoreTokens())
        {
            String token = st.nextToken();
            if (token.equals("tasktitle"))
            {
                // The title is trimmed because URL decoding turns + into spaces, so a typed title
                // with a trailing space would otherwise miss its file.
                String tasktitle = st.nextToken().trim();
                File log = new File(Paths.TASKLOGS_FOLDER, tasktitle);
                // The log is only read when its canonical path lies inside the task logs folder
                // and the file exists; both failures give the same reply.
                if (isWithinFolder(new File(Paths.TASKLOGS_FOLDER, "."), log) && log.exists())
                {
                    return outputLog(log);
                }
                else
                {
                    return "Log file does not exist";
                }
            }
        }
        return "Unparseable message : " + escape(msg);
    }
    /**
     * Canonical paths resolve .. segments and links before comparing. A separator is appended to
     * the base so that a folder /a/logs does not accept /a/logs2/x, and the folder itself also
     * fails the test. Any IOException while resolving counts as outside.
     */
    private static boolean isWithinFolder(File folder, File file)
    {
        try
        {
            String base = folder.getCanonicalPath();
            if (!base.endsWith(File.separator))
            {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        }
        catch(IOException e)
        {
            Log.debug(e);
            return false;
        }
    }
    private static String escape(String s)
    {
        // The ampersand is replaced first so that the entities added by the later replacements are
        // not escaped again; <a&b> becomes &lt;a&amp;b&gt;.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
    /**
     * Reads the file line by line, escaping each line and putting a line break before it. If
     * reading fails, the lines read so far are kept and the exception message is added after them.
     */
    private String outputLog(File log)
    {
        String output = "";
        String line = "";
        try
        {
            BufferedReader br = new BufferedReader(new FileReader(log.getPath()));
            while((line = br.readLine())!=null)
            {
                output = output + "<br>" + escape(line);
            }
            br.close();
            return output;
        }
        catch(Exception e)
        {
            Log.debug(e);
            output = output + e.getMessage();
        }
        return output;

    }
    private String getEngineCode()
    {
        // Each button is its own GET form whose hidden command field is the word getOutput
        // searches for; the action URL is unquoted, so it must not contain spaces.
        String engineCode = "<FORM method=GET action=" + getFormURL() + ">";
        engineCode = engineCode + "<INPUT TYPE=SUBMIT VALUE=\"Engine Information\">";
        engineCode = engineCode + "<INPUT TYPE=HIDDEN name=command value=engineinfo>";
        engineCode = engineCode + "</FORM>";
        
        engineCode = engineCode + "<FORM method=GET action=" + getFormURL() + ">";
        engineCode = engineCode + "<INPUT TYPE=SUBMIT VALUE=\"Restart Engine\">";
        engineCode = engineCode + "<INPUT TYPE=HIDDEN name=command value=restartengine>";
        engineCode = engineCode + "</FORM>";
        // The note is shown because the restart command replies before the engine is back, and the
        // page served then may be the old one.
        engineCode = engineCode + "<br>Refresh browser about 30 seconds after Restart Engine Command";
        
        return engineCode;
    }
    private String getTaskCode()
    {
        String taskCode = "<FORM method=GET action=" + getFormURL() + ">";
        taskCode = taskCode + "<INPUT TYPE=SUBMIT VALUE=\"Run Task\">";
        taskCode = taskCode + "<INPUT TYPE=HIDDEN name=command value=runtask>";
        // The title field starts with the prompt text, so submitting it unchanged sends Enter task
        // title as the task name.
        taskCode = taskCode + "<INPUT TYPE=TEXT name=tasktitle VALUE=\"Enter task title\">";
        taskCode = taskCode + "</FORM>";
        taskCode = taskCode + "<FORM method=GET action=" + getFormURL() + ">";
        taskCode = taskCode + "<INPUT TYPE=SUBMIT VALUE=\"Stop Task\">";
        taskCode = taskCode + "<INPUT TYPE=HIDDEN name=command value=stoptask>";
        taskCode = taskCode + "<INPUT TYPE=TEXT name=tasktitle VALUE=\"Enter task title\">";
        taskCode = taskCode + "</FORM>";
        
        return taskCode;
    }
    private String getScheduleCode()
    {
        // Both single-schedule forms send scheduletitle, which suspendSchedule and resumeSchedule
        // look up; the two bulk forms send only a command.
        String scheduleCode = "<FORM method=GET action=" + getFormURL() + ">";
        scheduleCode = scheduleCode + "<INPUT TYPE=SUBMIT VALUE=\"Suspend Schedule\">";
        scheduleCode = scheduleCode + "<INPUT TYPE=HIDDEN name=command value=suspendschedule>";
        scheduleCode = scheduleCode + "<INPUT TYPE=TEXT name=scheduletitle VALUE=\"Enter schedule title\">";
        scheduleCode = scheduleCode + "</FORM>";
        
        scheduleCode = scheduleCode + "<FORM method=GET action=" + getFormURL() + ">";
        scheduleCode = scheduleCode + "<INPUT TYPE=SUBMIT VALUE=\"Resume Schedule\">";
        scheduleCode = scheduleCode + "<INPUT TYPE=HIDDEN name=command value=resumeschedule>";
        scheduleCode = scheduleCode + "<INPUT TYPE=TEXT name=scheduletitle VALUE=\"Enter schedule title\">";
        scheduleCode = scheduleCode + "</FORM>";
        
        scheduleCode = scheduleCode + "<FORM method=GET action=" + getFormURL() + ">";
        scheduleCode = scheduleCode + "<INPUT TYPE=SUBMIT VALUE=\"Schedule All\">";
        scheduleCode = scheduleCode + "<INPUT TYPE=HIDDEN name=command value=scheduleall>";
        scheduleCode = scheduleCode + "</FORM>";
        
        scheduleCode = scheduleCode + "<FORM method=GET action=" + getFormURL() + ">";
        scheduleCode = scheduleCode + "<INPUT TYPE=SUBMIT VALUE=\"Suspend All\">";
        scheduleCode = scheduleCode + "<INPUT TYPE=HIDDEN name=command value=suspendall>";
        scheduleCode = scheduleCode + "</FORM>";
        
        return scheduleCode;
    }
    
    private String getLogButtonsCode()
    {
        String logButtonsCode = "<FORM method=GET action=" + getFormURL() + ">";
        logButtonsCode = logButtonsCode + "<INPUT TYPE=SUBMIT VALUE=\"Activity Log\">";
        logButtonsCode = logButtonsCode + "<INPUT TYPE=HIDDEN name=command value=activitylog>";
        logButtonsCode = logButtonsCode + "</FORM>";
        
        logButtonsCode = logButtonsCode + "<FORM method=GET action=" + getFormURL() + ">";
        logButtonsCode = logButtonsCode + "<INPUT TYPE=SUBMIT VALUE=\"Output Log\">";
        logButtonsCode = logButtonsCode + "<INPUT TYPE=HIDDEN name=command value=outputlog>";
        logButtonsCode = logButtonsCode + "</FORM>";
        
        logButtonsCode = logButtonsCode + "<FORM method=GET action=" + getFormURL() + ">";
        logButtonsCode = logButtonsCode + "<INPUT TYPE=SUBMIT VALUE=\"Debug Log\">";
        logButtonsCode = logButtonsCode + "<INPUT TYPE=HIDDEN name=command value=debuglog>";
        logButtonsCode = logButtonsCode + "</FORM>";
        
        // The task log and task variable forms both send tasktitle, which taskLog and
        // taskVariables resolve against their own folders.
        logButtonsCode = logButtonsCode + "<FORM method=GET action=" + getFormURL() + ">";
        logButtonsCode = logButtonsCode + "<INPUT TYPE=SUBMIT VALUE=\"Task Log\">";
        logButtonsCode = logButtonsCode + "<INPUT TYPE=HIDDEN name=command value=tasklog>";
        logButtonsCode = logButtonsCode + "<INPUT TYPE=TEXT name=tasktitle VALUE=\"Enter task title\">";
        
        logButtonsCode = logButtonsCode + "</FORM>";
        
        return logButtonsCode;
    }
    private String getVariableButtonsCode()
    {
        String variableButtonsCode = "<FORM method=GET action=" + getFormURL() + ">";
        variableButtonsCode = variableButtonsCode + "<INPUT TYPE=SUBMIT VALUE=\"User Variables\">";
        variableButtonsCode = variableButtonsCode + "<INPUT TYPE=HIDDEN name=command value=uservariables>";
        variableButtonsCode = variableButtonsCode + "</FORM>";
        
        variableButtonsCode = variableButtonsCode + "<FORM method=GET action=" + getFormURL() + ">";
        variableButtonsCode = variableButtonsCode + "<INPUT TYPE=SUBMIT VALUE=\"Task Variables\">";
        variableButtonsCode = variableButtonsCode + "<INPUT TYPE=HIDDEN name=command value=taskvariables>";
        variableButtonsCode = variableButtonsCode + "<INPUT TYPE=TEXT name=tasktitle VALUE=\"Enter task title\">";
        
        variableButtonsCode = variableButtonsCode + "</FORM>";
        
        return variableButtonsCode;
    }
    private String getSchedulelistCode()
    {
        // Lists only file names; each name is followed by a comma separator, the last one
        // included, and with no schedule files only the label remains.
        String schedulelistCode = "<p><bold>SCHEDULE LIST: </bold>";
        Vector v = ReadData.getScheduleFiles();
        for(int i=0;i<v.size();i++)
        {
            File f = (File)v.get(i);
            schedulelistCode = schedulelistCode + f.getName() + " , ";
        }
        
        return schedulelistCode + "</p>";
    }
    private String getTasklistCode()
    {
        String tasklistCode = "<p><bold>Task LIST: </bold>";
        Vector v = ReadData.getTaskFiles();
        for(int i=0;i<v.size();i++)
        {
            File f = (File)v.get(i);
            tasklistCode = tasklistCode + f.getName() + " , ";
        }
        tasklistCode = tasklistCode + "</p>";
        tasklistCode = tasklistCode + "<p><bold>Currently running tasks: </bold>";
        // Running tasks are joined with commas and no trailing separator; tasks A and B give A,B,
        // and none gives an empty list after the label.
        Vector running = Task.getTasksRunning();
         String runningTasks = "";
         for(int i=0;i<running.size();i++)
         {
             if (runningTasks.length() == 0)
             {
                 runningTasks = running.get(i).toString();
             }
             else
             {
                 runningTasks = runningTasks + "," + running.get(i).toString();
             }
         }
         tasklistCode = tasklistCode + runningTasks;
        return tasklistCode + "</p>";
    }
    
    private String trimHttpMsg(String msg)
    {
        try
        {
            // The whole request is decoded before trimming, so an encoded %3F or %26 inside a
            // typed title becomes a real ? or & and is later split by the tokenizers as a
            // delimiter.
            msg = URLDecoder.decode(msg,"UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
            Log.debug(e);
        }
        // The lowercase search is a fallback for a lowercase method name; adding five skips GET
        // and the slash, so GET /P?command=runtask&tasktitle=t1 HTTP/1.1 becomes
        // P?command=runtask&tasktitle=t1 after trimming.
        int start = msg.indexOf("GET /");
        if (start == -1)
        {
            start = msg.toLowerCase().indexOf("get /");
        }
        start += 5;
        // The end is the first HTTP in the decoded text, so anything from that point on, including
        // the protocol version and the headers, is dropped.
        int end = msg.indexOf("HTTP");
        if (end == -1)
        {
            end = msg.toLowerCase().indexOf("http");
        }
        msg = msg.substring(start, end);
        msg = msg.trim();
        return msg;
    }
    
    
}
