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
    private String ip;
    private String port;
    private String regStatusMessage;
    
    public WebInterface() 
    {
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
    
    public String parseMessage(String msg) 
    {
        try
        {
            msg = trimHttpMsg(msg);
            if (!okToRun(msg))
            {
                return this.regStatusMessage;
            }
            String title = new StringBuffer("<TITLE>").append(Programs.getProgram()).append(" ").append(Engine.getVersion()).append("</TITLE>").toString();
            String start = "<html><body>";
            String end = "</body></html>";
            String gui = "";
            if (msg.indexOf("nottabs") > -1)
            {
                gui = getSimpleUserInterface();
            }
            else
            {
                start = "<html><body ";
                gui = getTabbedUserInterface();
                end = "";
            }
            String output = getOutput(msg);
            String response = new StringBuffer(title).append(start).append(gui).append(output).append(end).toString();
            
            return response;
        }
        catch(Exception e)
        {
            Log.debug(e);
            return "ERROR";
        }
    }
    private String getFormURL()
    {
        String url = new StringBuffer("http://").append(this.ip).append(":").append(this.port).append("/").append(Programs.getProgram()).toString();
        if (WebInterfaceWindow.getUsingPassword().equals("true"))
        {
            String pwd = WebInterfaceWindow.getPassword();
            url = new StringBuffer(url).append("&pwd=").append(pwd).toString();
        }
        return url;
    }
    private boolean okToRun(String msg)
    {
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
            String given = index > -1 ? msg.substring(index + 4).split("[?&]", 2)[0] : null;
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
    private String getSimpleUserInterface()
    {
        String tasklistCode = getTasklistCode();
        String schedulelistCode = getSchedulelistCode();
        String engineCode = getEngineCode();
        String taskCode = getTaskCode();
        String scheduleCode = getScheduleCode();
        String logButtonsCode = getLogButtonsCode();
        String variablesButtonsCode = getVariableButtonsCode();
        return new StringBuffer(tasklistCode).append(schedulelistCode).append(engineCode)
                .append(taskCode).append(scheduleCode).append(logButtonsCode)
                .append(variablesButtonsCode).toString();
                
    }
    private String getTabbedUserInterface()
    {
        String tabbedCode = new StringBuffer("onload='setupPanes(\"container1\", \"tab1\");'>")
 .append("<div class=\"tab-container\" id=\"container1\">")
 .append("  <ul class=\"tabs\">")
 .append("    <li><a href=\"#\" onClick=\"return showPane('pane1', this)\" id=\"tab1\">Engine</a></li>")
 .append("    <li><a href=\"#\" onClick=\"return showPane('pane2', this)\">Tasks</a></li>")
 .append("    <li><a href=\"#\" onClick=\"return showPane('pane3', this)\">Schedules</a></li>")
 .append(" <li><a href=\"#\" onClick=\"return showPane('pane4', this)\">Logs</a></li>")
 .append(" <li><a href=\"#\" onClick=\"return showPane('pane5', this)\">Variables</a></li>")
 .append(" </ul>")
 .append("  <div class=\"tab-panes\">")
 .append("      <div id=\"pane1\">").append(getEngineCode()).append(" </div>")
 .append("        <div id=\"pane2\">").append(getTasklistCode()).append(getTaskCode()).append("</div>")
 .append("        <div id=\"pane3\">").append(getSchedulelistCode()).append(getScheduleCode()).append("</div>")    
 .append(" <div id=\"pane4\">").append(getLogButtonsCode()).append("</div>")
 .append(" <div id=\"pane5\">").append(getVariableButtonsCode()).append("</div>")
 .append("</div>")
 .append("</div>").toString();
        
        tabbedCode = new StringBuffer(tabbedCode).append(Paths.line).append("<script language=\"JavaScript1.3\">").toString();
  tabbedCode = new StringBuffer(tabbedCode).append(Paths.line).append("var panes = new Array();").toString();
  tabbedCode = new StringBuffer(tabbedCode).append(Paths.line).append("function setupPanes(containerId, defaultTabId) {").toString();
    tabbedCode = new StringBuffer(tabbedCode).append(Paths.line).append("panes[containerId] = new Array();").toString();
    tabbedCode = new StringBuffer(tabbedCode).append(Paths.line).append("var maxHeight = 0; var maxWidth = 0;").toString();
    tabbedCode = new StringBuffer(tabbedCode).append(Paths.line).append("var container = document.getElementById(containerId);").toString();
    tabbedCode = new StringBuffer(tabbedCode).append(Paths.line).append("var paneContainer = container.getElementsByTagName(\"div\")[0];").toString();
    tabbedCode = new StringBuffer(tabbedCode).append(Paths.line).append("var paneList = paneContainer.childNodes;").toString();
    tabbedCode = new StringBuffer(tabbedCode).append(Paths.line).append("for (var i=0; i < paneList.length; i++ ) {").toString();
      tabbedCode = new StringBuffer(tabbedCode).append(Paths.line).append("var pane = paneList[i];").toString();
      tabbedCode = new StringBuffer(tabbedCode).append(Paths.line).append("if (pane.nodeType != 1) continue;").toString();
      tabbedCode = new StringBuffer(tabbedCode).append(Paths.line).append("if (pane.offsetHeight > maxHeight) maxHeight = pane.offsetHeight;").toString();
      tabbedCode = new StringBuffer(tabbedCode).append(Paths.line).append("if (pane.offsetWidth > maxWidth ) maxWidth = pane.offsetWidth;").toString();
      tabbedCode = new StringBuffer(tabbedCode).append(Paths.line).append("panes[containerId][pane.id] = pane;").toString();
      tabbedCode = new StringBuffer(tabbedCode).append(Paths.line).append("pane.style.display = \"none\";").toString();
    tabbedCode = new StringBuffer(tabbedCode).append(Paths.line).append("}").toString();
    tabbedCode = new StringBuffer(tabbedCode).append(Paths.line).append("paneContainer.style.height = maxHeight + \"px\";").toString();
    tabbedCode = new StringBuffer(tabbedCode).append(Paths.line).append("paneContainer.style.width = maxWidth + \"px\";").toString();
    tabbedCode = new StringBuffer(tabbedCode).append(Paths.line).append("document.getElementById(defaultTabId).onclick();").toString();
  tabbedCode = new StringBuffer(tabbedCode).append(Paths.line).append("}").toString();
  tabbedCode = new StringBuffer(tabbedCode).append(Paths.line).append("function showPane(paneId, activeTab) {").toString();
  tabbedCode = new StringBuffer(tabbedCode).append(Paths.line).append("for (var con in panes) {").toString();
    tabbedCode = new StringBuffer(tabbedCode).append(Paths.line).append("activeTab.blur();").toString();
    tabbedCode = new StringBuffer(tabbedCode).append(Paths.line).append("activeTab.className = \"tab-active\";").toString();
    tabbedCode = new StringBuffer(tabbedCode).append(Paths.line).append("if (panes[con][paneId] != null) { ").toString();
      tabbedCode = new StringBuffer(tabbedCode).append(Paths.line).append("var pane = document.getElementById(paneId);").toString();
      tabbedCode = new StringBuffer(tabbedCode).append(Paths.line).append("pane.style.display = \"block\";").toString();
      tabbedCode = new StringBuffer(tabbedCode).append(Paths.line).append("var container = document.getElementById(con);").toString();
      tabbedCode = new StringBuffer(tabbedCode).append(Paths.line).append("var tabs = container.getElementsByTagName(\"ul\")[0];").toString();
      tabbedCode = new StringBuffer(tabbedCode).append(Paths.line).append("var tabList = tabs.getElementsByTagName(\"a\")").toString();
      tabbedCode = new StringBuffer(tabbedCode).append(Paths.line).append("for (var i=0; i<tabList.length; i++ ) {").toString();
        tabbedCode = new StringBuffer(tabbedCode).append(Paths.line).append("var tab = tabList[i];").toString();
        tabbedCode = new StringBuffer(tabbedCode).append(Paths.line).append("if (tab != activeTab) tab.className = \"tab-disabled\";").toString();
      tabbedCode = new StringBuffer(tabbedCode).append(Paths.line).append("}").toString();
      tabbedCode = new StringBuffer(tabbedCode).append(Paths.line).append("for (var i in panes[con]) {").toString();
        tabbedCode = new StringBuffer(tabbedCode).append(Paths.line).append("var pane = panes[con][i];").toString();
        tabbedCode = new StringBuffer(tabbedCode).append(Paths.line).append("if (pane == undefined) continue;").toString();
        tabbedCode = new StringBuffer(tabbedCode).append(Paths.line).append("if (pane.id == paneId) continue;").toString();
        tabbedCode = new StringBuffer(tabbedCode).append(Paths.line).append("pane.style.display = \"none\"").toString();
      tabbedCode = new StringBuffer(tabbedCode).append(Paths.line).append("}").toString();
    tabbedCode = new StringBuffer(tabbedCode).append(Paths.line).append("}").toString();
  tabbedCode = new StringBuffer(tabbedCode).append(Paths.line).append("}").toString();
  tabbedCode = new StringBuffer(tabbedCode).append(Paths.line).append("return false; ").toString();
  tabbedCode = new StringBuffer(tabbedCode).append(Paths.line).append("}").toString();
tabbedCode = new StringBuffer(tabbedCode).append(Paths.line).append("</script>").toString();

        return tabbedCode;
    }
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
        return new StringBuffer("TaskStopper module requested to stop task: ").append(escape(taskTitle)).toString();
    }
    private String restartEngine()
    {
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
    private String resumeSchedule(String msg)
    {
        StringTokenizer st = new StringTokenizer(msg, "?&=");
        while(st.hasMoreTokens())
        {
            String token = st.nextToken();
            if (token.equals("scheduletitle"))
            {
                String taskTitle = st.nextToken();
                String schedulePath = ReadData.getScheduleFilepath(taskTitle);
                Schedule.createSchedule(schedulePath);
                return "<br> Schedule resumed <br>";
            }
        }
        return new StringBuffer("Unparseable message : ").append(escape(msg)).toString();
    }
    private String suspendSchedule(String msg)
    {
        StringTokenizer st = new StringTokenizer(msg, "?&=");
        while(st.hasMoreTokens())
        {
            String token = st.nextToken();
            if (token.equals("scheduletitle"))
            {
                String taskTitle = st.nextToken();
                String schedulePath = ReadData.getScheduleFilepath(taskTitle);
                Schedule.cancelSchedule(schedulePath);
                return "<br> Schedule suspended <br>";
            }
        }
        return new StringBuffer("Unparseable message : ").append(escape(msg)).toString();
    }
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
                    output = new StringBuffer(output).append("<br>").append(key).append("=").append(value).toString();                    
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
                String filepath = new StringBuffer(Paths.VARIABLES_FOLDER).append(File.separator).append(taskTitle).toString();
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
                            output = new StringBuffer(output).append("<br>").append(key).append("=").append(value).toString();
                        }
                    }
                    return output;
                }
                catch(IOException e)
                {
                    return e.getMessage();
                }
            }
        }
        return new StringBuffer("Unparseable message : ").append(escape(msg)).toString();
    }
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
        return new StringBuffer("Unparseable message : ").append(escape(msg)).toString();
    }
    private String engineInfo(String msg)
    {
        String info = new StringBuffer("<p> Engine program = ").append(Programs.getProgram()).append("</p>")
        .append("<p> Engine Version = ").append(Engine.getVersion()).append("</p>")
        .append("<p> Working Directory = ").append(Paths.MAIN_FOLDER).append("</p>")
        .append("<p> User account = ").append(System.getProperty("user.name")).append("</p>")
        .append("<p> Engine Instance = ").append(Integer.toString(Engine.getInstance())).append("</p>").toString();
        return info;
    }
    private String taskLog(String msg)
    {
        StringTokenizer st = new StringTokenizer(msg, "?&=");
        while(st.hasMoreTokens())
        {
            String token = st.nextToken();
            if (token.equals("tasktitle"))
            {
                String tasktitle = st.nextToken().trim();
                File log = new File(Paths.TASKLOGS_FOLDER, tasktitle);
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
        return new StringBuffer("Unparseable message : ").append(escape(msg)).toString();
    }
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
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
    private String outputLog(File log)
    {
        String output = "";
        String line = "";
        try
        {
            BufferedReader br = new BufferedReader(new FileReader(log.getPath()));
            while((line = br.readLine())!=null)
            {
                output = new StringBuffer(output).append("<br>").append(escape(line)).toString();
            }
            br.close();
            return output;
        }
        catch(Exception e)
        {
            Log.debug(e);
            output = new StringBuffer(output).append(e.getMessage()).toString();
        }
        return output;

    }
    private String getEngineCode()
    {
        String engineCode = new StringBuffer("<FORM method=GET action=").append(getFormURL()).append(">").toString();
        engineCode = new StringBuffer(engineCode).append("<INPUT TYPE=SUBMIT VALUE=\"Engine Information\">").toString();
        engineCode = new StringBuffer(engineCode).append("<INPUT TYPE=HIDDEN name=command value=engineinfo>").toString();
        engineCode = new StringBuffer(engineCode).append("</FORM>").toString();
        
        engineCode = new StringBuffer(engineCode).append("<FORM method=GET action=").append(getFormURL()).append(">").toString();
        engineCode = new StringBuffer(engineCode).append("<INPUT TYPE=SUBMIT VALUE=\"Restart Engine\">").toString();
        engineCode = new StringBuffer(engineCode).append("<INPUT TYPE=HIDDEN name=command value=restartengine>").toString();
        engineCode = new StringBuffer(engineCode).append("</FORM>").toString();
        engineCode = new StringBuffer(engineCode).append("<br>Refresh browser about 30 seconds after Restart Engine Command").toString();
        
        return engineCode;
    }
    private String getTaskCode()
    {
        String taskCode = new StringBuffer("<FORM method=GET action=").append(getFormURL()).append(">").toString();
        taskCode = new StringBuffer(taskCode).append("<INPUT TYPE=SUBMIT VALUE=\"Run Task\">").toString();
        taskCode = new StringBuffer(taskCode).append("<INPUT TYPE=HIDDEN name=command value=runtask>").toString();
        taskCode = new StringBuffer(taskCode).append("<INPUT TYPE=TEXT name=tasktitle VALUE=\"Enter task title\">").toString();
        taskCode = new StringBuffer(taskCode).append("</FORM>").toString();
        taskCode = new StringBuffer(taskCode).append("<FORM method=GET action=").append(getFormURL()).append(">").toString();
        taskCode = new StringBuffer(taskCode).append("<INPUT TYPE=SUBMIT VALUE=\"Stop Task\">").toString();
        taskCode = new StringBuffer(taskCode).append("<INPUT TYPE=HIDDEN name=command value=stoptask>").toString();
        taskCode = new StringBuffer(taskCode).append("<INPUT TYPE=TEXT name=tasktitle VALUE=\"Enter task title\">").toString();
        taskCode = new StringBuffer(taskCode).append("</FORM>").toString();
        
        return taskCode;
    }
    private String getScheduleCode()
    {
        String taskCode = new StringBuffer("<FORM method=GET action=").append(getFormURL()).append(">").toString();
        taskCode = new StringBuffer(taskCode).append("<INPUT TYPE=SUBMIT VALUE=\"Suspend Schedule\">").toString();
        taskCode = new StringBuffer(taskCode).append("<INPUT TYPE=HIDDEN name=command value=suspendschedule>").toString();
        taskCode = new StringBuffer(taskCode).append("<INPUT TYPE=TEXT name=scheduletitle VALUE=\"Enter schedule title\">").toString();
        taskCode = new StringBuffer(taskCode).append("</FORM>").toString();
        
        taskCode = new StringBuffer(taskCode).append("<FORM method=GET action=").append(getFormURL()).append(">").toString();
        taskCode = new StringBuffer(taskCode).append("<INPUT TYPE=SUBMIT VALUE=\"Resume Schedule\">").toString();
        taskCode = new StringBuffer(taskCode).append("<INPUT TYPE=HIDDEN name=command value=resumeschedule>").toString();
        taskCode = new StringBuffer(taskCode).append("<INPUT TYPE=TEXT name=scheduletitle VALUE=\"Enter schedule title\">").toString();
        taskCode = new StringBuffer(taskCode).append("</FORM>").toString();
        
        taskCode = new StringBuffer(taskCode).append("<FORM method=GET action=").append(getFormURL()).append(">").toString();
        taskCode = new StringBuffer(taskCode).append("<INPUT TYPE=SUBMIT VALUE=\"Schedule All\">").toString();
        taskCode = new StringBuffer(taskCode).append("<INPUT TYPE=HIDDEN name=command value=scheduleall>").toString();
        taskCode = new StringBuffer(taskCode).append("</FORM>").toString();
        
        taskCode = new StringBuffer(taskCode).append("<FORM method=GET action=").append(getFormURL()).append(">").toString();
        taskCode = new StringBuffer(taskCode).append("<INPUT TYPE=SUBMIT VALUE=\"Suspend All\">").toString();
        taskCode = new StringBuffer(taskCode).append("<INPUT TYPE=HIDDEN name=command value=suspendall>").toString();
        taskCode = new StringBuffer(taskCode).append("</FORM>").toString();
        
        return taskCode;
    }
    
    private String getLogButtonsCode()
    {
        String logButtonsCode = new StringBuffer("<FORM method=GET action=").append(getFormURL()).append(">").toString();
        logButtonsCode = new StringBuffer(logButtonsCode).append("<INPUT TYPE=SUBMIT VALUE=\"Activity Log\">").toString();
        logButtonsCode = new StringBuffer(logButtonsCode).append("<INPUT TYPE=HIDDEN name=command value=activitylog>").toString();
        logButtonsCode = new StringBuffer(logButtonsCode).append("</FORM>").toString();
        
        logButtonsCode = new StringBuffer(logButtonsCode).append("<FORM method=GET action=").append(getFormURL()).append(">").toString();
        logButtonsCode = new StringBuffer(logButtonsCode).append("<INPUT TYPE=SUBMIT VALUE=\"Output Log\">").toString();
        logButtonsCode = new StringBuffer(logButtonsCode).append("<INPUT TYPE=HIDDEN name=command value=outputlog>").toString();
        logButtonsCode = new StringBuffer(logButtonsCode).append("</FORM>").toString();
        
        logButtonsCode = new StringBuffer(logButtonsCode).append("<FORM method=GET action=").append(getFormURL()).append(">").toString();
        logButtonsCode = new StringBuffer(logButtonsCode).append("<INPUT TYPE=SUBMIT VALUE=\"Debug Log\">").toString();
        logButtonsCode = new StringBuffer(logButtonsCode).append("<INPUT TYPE=HIDDEN name=command value=debuglog>").toString();
        logButtonsCode = new StringBuffer(logButtonsCode).append("</FORM>").toString();
        
        logButtonsCode = new StringBuffer(logButtonsCode).append("<FORM method=GET action=").append(getFormURL()).append(">").toString();
        logButtonsCode = new StringBuffer(logButtonsCode).append("<INPUT TYPE=SUBMIT VALUE=\"Task Log\">").toString();
        logButtonsCode = new StringBuffer(logButtonsCode).append("<INPUT TYPE=HIDDEN name=command value=tasklog>").toString();
        logButtonsCode = new StringBuffer(logButtonsCode).append("<INPUT TYPE=TEXT name=tasktitle VALUE=\"Enter task title\">").toString();
        
        logButtonsCode = new StringBuffer(logButtonsCode).append("</FORM>").toString();
        
        return logButtonsCode;
    }
    private String getVariableButtonsCode()
    {
        String logButtonsCode = new StringBuffer("<FORM method=GET action=").append(getFormURL()).append(">").toString();
        logButtonsCode = new StringBuffer(logButtonsCode).append("<INPUT TYPE=SUBMIT VALUE=\"User Variables\">").toString();
        logButtonsCode = new StringBuffer(logButtonsCode).append("<INPUT TYPE=HIDDEN name=command value=uservariables>").toString();
        logButtonsCode = new StringBuffer(logButtonsCode).append("</FORM>").toString();
        
        logButtonsCode = new StringBuffer(logButtonsCode).append("<FORM method=GET action=").append(getFormURL()).append(">").toString();
        logButtonsCode = new StringBuffer(logButtonsCode).append("<INPUT TYPE=SUBMIT VALUE=\"Task Variables\">").toString();
        logButtonsCode = new StringBuffer(logButtonsCode).append("<INPUT TYPE=HIDDEN name=command value=taskvariables>").toString();
        logButtonsCode = new StringBuffer(logButtonsCode).append("<INPUT TYPE=TEXT name=tasktitle VALUE=\"Enter task title\">").toString();
        
        logButtonsCode = new StringBuffer(logButtonsCode).append("</FORM>").toString();
        
        return logButtonsCode;
    }
    private String getSchedulelistCode()
    {
        String schedulelistCode = "<p><bold>SCHEDULE LIST: </bold>";
        Vector v = ReadData.getScheduleFiles();
        for(int i=0;i<v.size();i++)
        {
            File f = (File)v.get(i);
            schedulelistCode = new StringBuffer(schedulelistCode).append(f.getName()).append(" , ").toString();
        }
        
        return new StringBuffer(schedulelistCode).append("</p>").toString();
    }
    private String getTasklistCode()
    {
        String tasklistCode = "<p><bold>Task LIST: </bold>";
        Vector v = ReadData.getTaskFiles();
        for(int i=0;i<v.size();i++)
        {
            File f = (File)v.get(i);
            tasklistCode = new StringBuffer(tasklistCode).append(f.getName()).append(" , ").toString();
        }
        tasklistCode = new StringBuffer(tasklistCode).append("</p>").toString();
        tasklistCode = new StringBuffer(tasklistCode).append("<p><bold>Currently running tasks: </bold>").toString();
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
                 runningTasks = new StringBuffer(runningTasks).append(",").append(running.get(i).toString()).toString();
             }
         }
         tasklistCode = new StringBuffer(tasklistCode).append(runningTasks).toString();
        return new StringBuffer(tasklistCode).append("</p>").toString();
    }
    
    private String trimHttpMsg(String msg)
    {
        try
        {
            msg = URLDecoder.decode(msg,"UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
            Log.debug(e);
        }
        int start = msg.indexOf("GET /");
        if (start == -1)
        {
            start = msg.toLowerCase().indexOf("get /");
        }
        start += 5;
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
