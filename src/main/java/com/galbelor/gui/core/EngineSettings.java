/*
 * A non-modal Swing dialog that shows and edits engine and scheduler settings, which it reads from
 * and writes to static getters and setters on the engine classes, spread over three tabs. The
 * constructor builds the widgets, lays them out, registers itself as listener for its three
 * buttons, fills the widgets through load and then shows itself. Save parses and checks the
 * numbers, asks a running engine to shut down, hands every value to its setter and then ends the
 * JVM. Combo boxes show localized texts while the engine keeps message keys, so load converts with
 * Messages.getString and save converts back with Messages.getKey. The start-on-GUI-startup flag
 * lives in the scheduler settings properties file and is handled by two static methods that work
 * without a dialog instance.
 */
package com.galbelor.gui.core;

import com.galbelor.engine.Engine;
import com.galbelor.engine.Messages;
import com.galbelor.engine.core.EngineLauncher;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.Schedule;
import com.galbelor.engine.core.ScheduleRunner;
import com.galbelor.engine.core.ScheduleValidator;
import com.galbelor.engine.core.ShutdownEngine;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;
import com.galbelor.gui.MessagesGui;
import com.galbelor.gui.utils.FeedBack;
import com.galbelor.gui.utils.GuiUtils;
import com.galbelor.gui.utils.HelpFile;
import com.galbelor.gui.utils.IntegerDocument;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Properties;
import java.util.TimeZone;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * The dialog is its own ActionListener, so actionPerformed must tell the buttons apart by their
 * action command.
 */
public class EngineSettings extends JDialog implements ActionListener
{

private static final long serialVersionUID = 1L;

/** GUI components */
JButton cancelButton, applyButton, helpButton;
JLabel enginePortLabel, maxWaitLabel, sleepLabel, timeZoneLabel, maxWaitShutdownTimeLabel,
 schedulerErrorActionLabel, priorityLabel, scheduleValidatorPeriodLabel;
JTextField enginePortText, maxWaitText, sleepText, maxWaitShutdownTimeText;
JComboBox timeZoneBox, schedulerErrorBox, priorityBox, scheduleValidatorPeriodBox;
/**
 * All check boxes start unchecked; load sets their real state before the dialog is shown.
 */
JCheckBox waitShutdownBox, multiTriggerCheck, multiTriggerExternalProcessesCheck, engineStartCheck;
/**
 * Load selects by String.valueOf of the stored period, so a stored value other than these four
 * leaves the box on its first item, "5", and a later save stores 5.
 */
Object scheduleValidatorItems[] = {"5", "15", "30", "60"};
/**
 * Load selects by the exact text Messages.getString returns for the stored key, and save turns the
 * chosen text back into a key, so these texts must match those lookups one to one.
 */
Object schedulerErrorItems[] = {Messages.getString("Schedule.ERROR_LOG_ONLY"),
                                Messages.getString("Schedule.ERROR_RESCHEDULE_TASK"),
                                Messages.getString("Schedule.ERROR_RESCHEDULE_ALL_TASKS")};

/**
 * Matched the same way as the error items: Task.getPriority gives a key, and Messages.getString
 * turns it into one of these texts.
 */
Object priorityItems[] = {Messages.getString("Task.NORMAL_PRIORITY"),
                          Messages.getString("Task.MIN_PRIORITY"),
                          Messages.getString("Task.MAX_PRIORITY")};


/** properties file header for scheduler settings */
private static String propFileHeader = "SCHEDULER_SETTINGS";


/**
 * Setting that tells whether to start the engine on GUI startup.
 */
private static String START_ENGINE_ON_GUI_STARTUP_KEY = "START_ENGINE_ON_GUI_STARTUP";

/**
 * Constructor
 */
    public EngineSettings(Frame f)
    {
        // The false argument makes the dialog non-modal, so the constructor returns after
        // setVisible and the owner frame stays usable.
        super(f, MessagesGui.getString("Automize.engineSettings"), false);

        setBounds(new Rectangle(0,0,350,250)); 
        
        getContentPane().setLayout(new BorderLayout(10,10));
        
     // operations panel
        cancelButton = new JButton(MessagesGui.getString("All.cancel"));
        // A JButton's action command defaults to its text, and actionPerformed compares against
        // these same message strings, so the labels double as commands.
        applyButton = new JButton(MessagesGui.getString("All.save"));
        helpButton = new JButton(MessagesGui.getString("All.help"));
     // engine port panel
        enginePortLabel = new JLabel(MessagesGui.getString("EngineSettings.enginePortLabel"), JLabel.RIGHT);
        enginePortText = new JTextField(4);
        enginePortText.setDocument(new IntegerDocument());
     // engine wait time after launch panel
        maxWaitLabel = new JLabel(MessagesGui.getString("EngineSettings.maxLaunchWaitTimeLabel"), JLabel.RIGHT);
        maxWaitText = new JTextField(4);
        maxWaitText.setDocument(new IntegerDocument());
     // sched thread sleep time
        sleepLabel = new JLabel(MessagesGui.getString("EngineSettings.schedulerSleepTimeLabel"), JLabel.RIGHT);
        sleepText = new JTextField(4);
        sleepText.setDocument(new IntegerDocument());
     // time zone panel
        timeZoneLabel  = new JLabel(MessagesGui.getString("EngineSettings.timeZoneLabel"), JLabel.RIGHT);
        scheduleValidatorPeriodLabel = new JLabel("Schedule Validator Period", JLabel.RIGHT);
        String[] zones = TimeZone.getAvailableIDs();
        Arrays.sort(zones);
        timeZoneBox = new JComboBox(zones);
        // Editable, so load can show a stored zone id that is not in the list and a typed id is
        // saved as typed.
        timeZoneBox.setEditable(true);
        // Inserted after the sort so "default" sits at index 0 rather than among the sorted ids.
        timeZoneBox.insertItemAt("default", 0);
     // schedule error action panel
        schedulerErrorActionLabel = new JLabel(MessagesGui.getString("EngineSettings.schedulerErrorActionLabel"), JLabel.RIGHT);
        schedulerErrorBox = new JComboBox(schedulerErrorItems);
     // scheduler priority
        priorityLabel = new JLabel(MessagesGui.getString("EngineSettings.threadPriorityLabel"), JLabel.RIGHT);
        priorityBox = new JComboBox(priorityItems);
     // max wait time for engine shutdown
        maxWaitShutdownTimeLabel = new JLabel(MessagesGui.getString("EngineSettings.maxWaitShutdownTimeLabel"), JLabel.RIGHT);
        maxWaitShutdownTimeText = new JTextField(4);
        maxWaitShutdownTimeText.setDocument(new IntegerDocument());
     // wait for shutdown
        waitShutdownBox = new JCheckBox(MessagesGui.getString("EngineSettings.waitShutdownLabel"), false);
        multiTriggerCheck = new JCheckBox(MessagesGui.getString("EngineSettings.multiTriggerCheckLabel"), false);
        multiTriggerExternalProcessesCheck = new JCheckBox(MessagesGui.getString("EngineSettings.multiTriggerExternalProcessesCheckLabel"), false);
     // start engine on GUI startup
        engineStartCheck = new JCheckBox(MessagesGui.getString("EngineSettings.startEngineLabel"), false);
        priorityLabel = new JLabel(MessagesGui.getString("EngineSettings.threadPriorityLabel"), JLabel.RIGHT);
        scheduleValidatorPeriodBox = new JComboBox(scheduleValidatorItems);

        // operations panel
        JPanel p1 = new JPanel(new FlowLayout(FlowLayout.CENTER));
        p1.add(applyButton);
        p1.add(cancelButton);
        p1.add(helpButton);
        // The feedback button is given this class's fully qualified name.
        p1.add(new FeedBack(this.getClass().getName()).getButton());
        getContentPane().add(p1, BorderLayout.NORTH);

     // strut to leave a space between text fields and labels
        int strut = 5;
     // find the biggest label
        int biggestLabelSize = Math.max(enginePortLabel.getPreferredSize().width, priorityLabel.getPreferredSize().width);
        // Only the port, time zone and priority rows are aligned: each of their struts is strut
        // minus the label's own width plus the widest of the three, so label plus strut is always
        // widest plus 5. Example: widths 80, 100 and 120 give struts 45, 25 and 5, each pair 125
        // pixels wide. The other rows use a plain 5 pixel strut.
        biggestLabelSize = Math.max(biggestLabelSize, timeZoneLabel.getPreferredSize().width);

     // engine port
        JPanel p2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        p2.add(enginePortLabel);
        p2.add(Box.createHorizontalStrut(strut -enginePortLabel.getPreferredSize().width+biggestLabelSize));
        p2.add(enginePortText);
    // max wait time
        JPanel p3 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        p3.add(maxWaitLabel);
        p3.add(Box.createHorizontalStrut(strut));
        p3.add(maxWaitText);
     // scheduler sleep
        JPanel p4 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        p4.add(sleepLabel);
        p4.add(Box.createHorizontalStrut(strut));
        p4.add(sleepText);
     // time zone
        JPanel p6 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        p6.add(timeZoneLabel);
        p6.add(Box.createHorizontalStrut(strut -timeZoneLabel.getPreferredSize().width+biggestLabelSize));
        p6.add(timeZoneBox);
        
        JPanel p6b = new JPanel(new FlowLayout(FlowLayout.LEFT));
        p6b.add(multiTriggerCheck);
        
        JPanel p6c = new JPanel(new FlowLayout(FlowLayout.LEFT));
        p6c.add(multiTriggerExternalProcessesCheck);
     // wait for shutdown
        JPanel p7 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        p7.add(waitShutdownBox);
     // max wait time for shutdown
        JPanel p8 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        p8.add(maxWaitShutdownTimeLabel);
        p8.add(maxWaitShutdownTimeText);
     // schedule error action
        JPanel p9 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        p9.add(schedulerErrorActionLabel);
        p9.add(Box.createHorizontalStrut(strut));
        p9.add(schedulerErrorBox);
        JPanel p10 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        p10.add(scheduleValidatorPeriodLabel);
        p10.add(scheduleValidatorPeriodBox);
        
        JPanel p9b = new JPanel(new FlowLayout(FlowLayout.LEFT));
        p9b.add(engineStartCheck);
     // priority
        JPanel p9c = new JPanel(new FlowLayout(FlowLayout.LEFT));
        p9c.add(priorityLabel);
        p9c.add(Box.createHorizontalStrut(strut -priorityLabel.getPreferredSize().width+biggestLabelSize));
        p9c.add(priorityBox);


    // All three tabs use five grid rows even with three or four panels, so unused rows stay empty
    // and every row is one fifth of the panel's height on each tab.
    JPanel enginePanel = new JPanel(new GridLayout(5,1,5,5));
    enginePanel.add(p2);
    enginePanel.add(p6);
    enginePanel.add(p9c);
    JPanel schedulerPanel = new JPanel(new GridLayout(5,1,5,5));
    schedulerPanel.add(p4);
    schedulerPanel.add(p6b);
    schedulerPanel.add(p6c);
    schedulerPanel.add(p9);
    schedulerPanel.add(p10);
    JPanel startStopPanel = new JPanel(new GridLayout(5,1,5,5));
    startStopPanel.add(p9b);
    startStopPanel.add(p3);
    startStopPanel.add(p7);
    startStopPanel.add(p8);
    JTabbedPane tp = new JTabbedPane();
    tp.add(enginePanel, MessagesGui.getString("Automize.engine"));
    tp.add(schedulerPanel, MessagesGui.getString("Automize.scheduler"));
    tp.add(startStopPanel, MessagesGui.getString("EngineSettings.startupShutdown"));
    getContentPane().add(tp, BorderLayout.CENTER);
        
    // add action listeners
        applyButton.addActionListener(this);
        cancelButton.addActionListener(this);
        helpButton.addActionListener(this);
    // load the elements
        this.load();
    // pack and show 
        this.pack();
        GuiUtils.centerMe(this);
        this.setVisible(true);
        new HelpFile(this);
    }
    
/** actionlistener */
    public void actionPerformed(ActionEvent ae)
    {
        String cmd = ae.getActionCommand();
        // A command matching none of the three texts does nothing.
        if(cmd.equals(MessagesGui.getString("All.cancel")))
            this.cancel();
        else if(cmd.equals(MessagesGui.getString("All.save")))
            this.save();
        else if(cmd.equals(MessagesGui.getString("All.help")))
            new HelpFile(MessagesGui.getString("Automize.engineSettings"));
    }
    
/** cancel the operation */
    void cancel()
    {
        // Nothing is written here; settings change only in save, so closing discards any edits.
        this.dispose();
    }
    
/** load the engine parameters */
    void load()
    {

        // Each call reads the live values from the static getters, overwriting whatever is in the
        // widgets.
        enginePortText.setText(Integer.toString(Engine.getEnginePort()));
        maxWaitText.setText(Integer.toString(EngineLauncher.getMaxLaunchWaitTime()));
        sleepText.setText(Integer.toString(ScheduleRunner.getSchedulerSleepTime()));
        // Because the box is editable, the stored zone is shown even when it is not one of the
        // listed ids.
        timeZoneBox.setSelectedItem(Engine.getTimeZone());
        multiTriggerCheck.setSelected(ScheduleRunner.isMultiTriggerCheck());
        multiTriggerExternalProcessesCheck.setSelected(ScheduleRunner.isMultiTriggerExternalProcessesCheck());
        waitShutdownBox.setSelected(ShutdownEngine.isWaitShutdown());
        maxWaitShutdownTimeText.setText(Integer.toString(ShutdownEngine.getMaxWaitShutdownTime()));
        // The stored key becomes its localized text; if that text is not one of the items, the
        // non-editable box ignores it and keeps its current item.
        schedulerErrorBox.setSelectedItem(Messages.getString(Schedule.getScheduleErrorAction()));
        // Reads the properties file on each call, so this reflects what is stored on disk.
        engineStartCheck.setSelected(EngineSettings.startEngine());
        priorityBox.setSelectedItem(Messages.getString(Task.getPriority()));
        // The period becomes a string to match the string items, for example 15 becomes "15".
        scheduleValidatorPeriodBox.setSelectedItem(String.valueOf(ScheduleValidator.getScheduleValidatorPeriod()));
    }

/** save the parameters */
    void save()
    {
        try{
            // IntegerDocument limits the fields to digits, but an empty field still makes parseInt
            // throw, and the catch below then tells the user. Every number is read here, before
            // the engine is told to shut down and before any setter runs, so a rejected entry
            // leaves the engine running and nothing saved.
            int ep = Integer.parseInt(enginePortText.getText());
            // Math.abs drops any sign from the three wait values; the port gets no abs and is
            // checked by range instead.
            int maxWait = Math.abs(Integer.parseInt(maxWaitText.getText()));
            int sleep = Math.abs(Integer.parseInt(sleepText.getText()));
            int maxWaitShutdown = Math.abs(Integer.parseInt(maxWaitShutdownTimeText.getText()));
            // Ports 1100 to 3000 inclusive are accepted, so 1099 and 3001 are refused. A refused
            // port returns before the engine is stopped and before any setter runs.
            if(ep > 3000 || ep < 1100)
            {
                JOptionPane.showMessageDialog(null, 
                                              MessagesGui.getString("EngineSettings.enterPortMsg"),
                                              MessagesGui.getString("All.error"),
                                              JOptionPane.INFORMATION_MESSAGE);
                return;                        
            } 
            // The shutdown message is sent only when the engine is running; otherwise the values
            // are simply written.
            if(EngineLauncher.isEngineRunning())
                EngineLauncher.sendEngineServerMsg("SHUTDOWN_ENGINE");

        // save the changes
            Engine.setEnginePort(ep);
            // The selected item may be typed text or the literal "default", and either is passed
            // on unchanged.
            Engine.setTimeZone(timeZoneBox.getSelectedItem().toString());
            EngineLauncher.setMaxLaunchWaitTime(maxWait);
            ScheduleRunner.setSchedulerSleepTime(sleep);
            ScheduleRunner.setMultiTriggerCheck(multiTriggerCheck.isSelected());
            ScheduleRunner.setMultiTriggerExternalProcessesCheck(multiTriggerExternalProcessesCheck.isSelected());
            ShutdownEngine.setWaitShutdown(waitShutdownBox.isSelected());
            ShutdownEngine.setMaxWaitShutdownTime(maxWaitShutdown);
            // Messages.getKey reverses the getString lookup that load used, storing a key rather
            // than the shown text.
            Schedule.setScheduleErrorAction(Messages.getKey(schedulerErrorBox.getSelectedItem().toString()));
            // The items are fixed digit strings, so this parse succeeds for any choice.
            long period = Long.parseLong(scheduleValidatorPeriodBox.getSelectedItem().toString());
            ScheduleValidator.setScheduleValidatorPeriod(period);
            // Writes the flag to the scheduler settings properties file through the static setter
            // below.
            setStartEngine(engineStartCheck.isSelected());
            Task.setPriority(Messages.getKey(priorityBox.getSelectedItem().toString()));
            // showMessageDialog blocks until the user closes it, so the process exit below comes
            // only after the message is read.
            JOptionPane.showMessageDialog(null, 
                                          MessagesGui.getString("EngineSettings.engShutdownMsg"),
                                          MessagesGui.getString("All.info"),
                                          JOptionPane.INFORMATION_MESSAGE);
            // Ends the whole GUI process after a save that got this far; the error paths above
            // keep the dialog open.
            System.exit(0);                        
        }
        catch(NumberFormatException e)
        {
            // An empty or too long number field: nothing was saved and the engine still runs.
            JOptionPane.showMessageDialog(null, 
                                          MessagesGui.getString("EngineSettings.enterNumberMsg"),
                                          MessagesGui.getString("All.error"),
                                          JOptionPane.INFORMATION_MESSAGE);
            Log.debug(e);
        }
        catch(Exception e)
        {
            // Other failures are only logged. The dialog stays open and the user sees no message.
            Log.debug(e);
        }
    }
    
    /** Returns the value of startEngineOnGUIStartup.  */
    public static boolean startEngine()
    {
        // The file is loaded again on every call, and a missing key counts as true, so the engine
        // starts by default.
        Properties props = UtilityMethods.loadProperties(Paths.SCHEDULER_SETTINGS_FILEPATH);
        // Boolean.parseBoolean is true only for "true" in any case, so a stored "yes" or "1" reads
        // as false.
        return Boolean.parseBoolean(props.getProperty(START_ENGINE_ON_GUI_STARTUP_KEY, "true"));
    }

    /** Sets the value of startEngineOnGUIStartup. */
    public static void setStartEngine(boolean start)
    {
        // Read-modify-write: the current file is loaded first so that other keys in it are kept
        // when it is saved again.
        Properties props = UtilityMethods.loadProperties(Paths.SCHEDULER_SETTINGS_FILEPATH);
        props.put(START_ENGINE_ON_GUI_STARTUP_KEY, Boolean.toString(start));
        // The file is rewritten with the SCHEDULER_SETTINGS header each time the flag is set.
        UtilityMethods.saveProperties(props, Paths.SCHEDULER_SETTINGS_FILEPATH, propFileHeader);
    }

}
