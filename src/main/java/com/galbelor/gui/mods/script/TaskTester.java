package com.galbelor.gui.mods.script;

import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.ReadData;
import com.galbelor.engine.core.RunTask;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.core.TaskStopper;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;
import com.galbelor.gui.mods.log.LogViewer;
import com.galbelor.gui.utils.GuiUtils;
import com.galbelor.gui.utils.Images;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.Timer;

public class TaskTester extends JFrame implements ActionListener 
{
	private static final long serialVersionUID = 1L;

	private JButton runButton;
	
	private JButton pauseButton;
	
	private JButton continueButton;
	
	private JButton stopButton;
	
	private String taskTitle;
	
	private String currentStepTitle;
	
	private String previousStepTitle;
	
	private File scriptTasklogFile;
	
	private File currentStepTasklogFile;
	
	private File previousStepTasklogFile;
	
	private JTextArea variables;
	
	private volatile TaskStopper taskStopper;

	private JPanel mainPanel;
	
	private VisualScript visualScript;
	
	private int lastInstanceTested = 0;
	
	private JTabbedPane logTabbedPane;
	
	private LogViewer scriptLogViewer;
	
	private LogViewer currentStepLogViewer;
	
	private LogViewer previousStepLogViewer;
	
	private Timer timer;
	
	private long lastMod = 0;
	
	public TaskTester(VisualScript vs, boolean showFrame)
	{
		this.visualScript = vs;
		
		// Initialize main variables
		Toolkit toolkit =  Toolkit.getDefaultToolkit();
		Dimension scrnSize =  toolkit.getScreenSize();
		
		// 17/20 of the screen
		int frameWidth =  scrnSize.width * 17 / 20;
		// At 85 percent, a 1920x1080 screen gives a 1632x918 frame.
		int frameHeight = scrnSize.height * 17 / 20;

		// Place the top left corner of the frame at (0, 0) on the screen.
		setBounds(new Rectangle(0, 0, 
							frameWidth, frameHeight));

		// Create the content pane:
		getContentPane().setLayout(new BorderLayout(10, 5));

		// Create the Action buttons:
		this.runButton = new JButton("Run", Images.RUN24);
		runButton.setBorderPainted(false);
		runButton.setHorizontalTextPosition(SwingConstants.CENTER);
		runButton.setVerticalTextPosition(SwingConstants.BOTTOM);

		// Create the Action buttons:
		this.pauseButton = new JButton("Pause", Images.ENGINE_SUSPENDED24);
		pauseButton.setBorderPainted(false);
		pauseButton.setHorizontalTextPosition(SwingConstants.CENTER);
		pauseButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		
		// Create the Action buttons:
		this.continueButton = new JButton("Continue", Images.FORWARD24);
		continueButton.setBorderPainted(false);
		continueButton.setHorizontalTextPosition(SwingConstants.CENTER);
		continueButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		
		// Create the Action buttons:
		this.stopButton = new JButton("Stop", Images.ENGINE_STOPPED24);
		stopButton.setBorderPainted(false);
		stopButton.setHorizontalTextPosition(SwingConstants.CENTER);
		stopButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		
		// Create the tool bar
		JToolBar toolbar = new JToolBar();
		toolbar.add(runButton);
		toolbar.add(pauseButton);
		toolbar.add(continueButton);
		toolbar.add(stopButton);
		toolbar.addSeparator(new Dimension(120, 25));
		
		logTabbedPane = new JTabbedPane();
		
		scriptLogViewer = new LogViewer(null, null, false, false, false, false, 
				true);
		
		currentStepLogViewer = new LogViewer(null, null, false, false, false, false, 
				true);
		
		previousStepLogViewer = new LogViewer(null, null, false, false, false, false, 
				true);
		
		this.variables = new JTextArea(100, 100);
		
		JScrollPane varScrollPane = new JScrollPane(variables);
		
		logTabbedPane.add("Script log", scriptLogViewer.getLogViewerPanel());
		
		logTabbedPane.add("Current Step log", currentStepLogViewer.getLogViewerPanel());
		
		logTabbedPane.add("Previous step log", previousStepLogViewer.getLogViewerPanel());
		
		logTabbedPane.add("Variables", varScrollPane);
		
		
		mainPanel = new JPanel(new BorderLayout());
		
		mainPanel.add(toolbar, BorderLayout.NORTH);
		
		mainPanel.add(logTabbedPane, BorderLayout.CENTER);
		
		getContentPane().add(mainPanel);
		
		// Recentres the frame, replacing the (0, 0) placement above.
		GuiUtils.centerMe(this);
		
        if(showFrame)
        {
		    // Display frame:
            setVisible(true);
        }

        
        // Listen for button events
        runButton.addActionListener(this);
        
        pauseButton.addActionListener(this);
        
        continueButton.addActionListener(this);
        
        stopButton.addActionListener(this);
        
        // Refreshes the variables and logs every 5 seconds on the Swing event thread.
        timer = new Timer(5000, new ActionListener() {
            public void actionPerformed(ActionEvent ae) 
            {
            	 refresh();
            }
        });

       timer.start();
        
	} // End of constructor TaskTester(VisualScript, boolean)
	
	protected void refresh() 
	{
		try
		{
			// Nothing is shown until Run has set taskTitle, so ticks before the first run do
			// nothing.
			if(taskTitle == null) return;
			
			refreshVariables();
			
			refreshLogs();
		}
		catch(Exception e) 
		{
			Log.debug(e);	
			// The script log is written only once a run has set its file.
			if(scriptTasklogFile != null)
				Log.log(scriptTasklogFile, e.getMessage());
		}
	} // End of method refresh()
	
	private void refreshLogs() 
	{
		scriptTasklogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
			 
		if(scriptTasklogFile.exists()) 
		{
			scriptLogViewer.setLogFile(scriptTasklogFile);
			scriptLogViewer.refresh();
		}
		
		// Step log files are named after the step titles the running task stores in its own
		// variables.
		currentStepTitle = GetVariables.getTaskVariableValue(taskTitle + "::CurrentStepTitle");
		
		currentStepTasklogFile = new File(Paths.TASKLOGS_FOLDER + File.separator 
		+ currentStepTitle);
		
		// When a log file does not exist yet, the viewer keeps showing the file it had before.
		if(currentStepTasklogFile.exists()) 
		{
			currentStepLogViewer.setLogFile(currentStepTasklogFile);
			currentStepLogViewer.refresh();
		}
		
		previousStepTitle = GetVariables.getTaskVariableValue(taskTitle + "::PreviousStepTitle");
		
		previousStepTasklogFile = new File(Paths.TASKLOGS_FOLDER + File.separator 
		+ previousStepTitle);
		
		if(previousStepTasklogFile.exists()) 
		{
			previousStepLogViewer.setLogFile(previousStepTasklogFile);
			previousStepLogViewer.refresh();
		}
	} // End of method refreshLogs()

	private void refreshVariables() 
	{
		try
		{
		    File dir = new File(Paths.VARIABLES_FOLDER);
			
			String names[] = dir.list();
			
			// Has the variable file been modified
			
			String taskFilepath = ReadData.getTaskFilepath(taskTitle);
			
		    String tasks = ReadData.getPar
		    					(taskFilepath, Task.PARAMETERS[2]);
		    
		    // Step titles come from the script's Task.PARAMETERS[2] value as a comma-separated
		    // list.
		    Vector taskTitles = UtilityMethods.getNonEmptyTokens(tasks, ",");
		    
		    // Index 0 is the script task itself and indexes 1 and up are its steps, which sets the
		    // step numbers shown below.
		    taskTitles.insertElementAt(taskTitle, 0);
		    
		    boolean varFileModified = false;
			
			for (int j = 0; j < taskTitles.size(); j++)
			{
				// Check for modified files
				long mod = new File(Paths.VARIABLES_FOLDER + 
					File.separator + taskTitles.get(j).toString()).lastModified();
				
				// Only a file newer than every file seen so far counts. The loop stops at the
				// first such file, so lastMod rises only to that file's time. A still newer later
				// file is picked up on a later tick.
				if(mod > lastMod)
				{
					// Update lastMod
					lastMod = mod;
					
					varFileModified = true;
					
					break;
				}
			}
			
			// When no variable file changed, the text area is left untouched, so the 5-second tick
			// stays cheap.
			if(!varFileModified)
			{ 
				return;
			}
			
			variables.setText("");
			
		    for (int j = 0; j < taskTitles.size(); j++)
			{
		    	String header = "Variables for script task: " 
		    			+ taskTitles.get(j).toString();
		    	
		    	// Steps are numbered from 1 in list order, for example the second title in the
		    	// list is step number 2.
		    	if(j > 0)
		    	{
		    		header = "Variables for step number = " + 
					Integer.toString(j) + " , step title = " + taskTitles.get(j).toString();
		    	}
		    	
		    	variables.append(header + 
		    			Paths.line);
		    	
		        for (int i = 0; i < names.length; i++)
				{
					// A title with no matching file in the variables folder gets only its header
					// and a blank line.
					if(names[i].equals(taskTitles.get(j).toString()))
					{
						Properties taskProps = UtilityMethods.loadProperties(Paths.VARIABLES_FOLDER + 
						File.separator + names[i]);
						
						Enumeration enumer = taskProps.propertyNames();
				
						while(enumer.hasMoreElements())
						{
							String key = (String)enumer.nextElement();
							
							String val = taskProps.getProperty(key);
							
							variables.append(key + " = " + val + Paths.line);
						}
					}
				}
		    	
		    	 variables.append(Paths.line);
			}
		    
		} // End of try block
		catch(RuntimeException e) 
		{
			Log.debug(e);		
			output(e.getMessage());
		}
	} // End of method refreshVariables()

	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();
		
		// Dispatch on the pressed button
		if(source == runButton)
		{
		    runTask();
			
			return;
		}
		
		if(source == pauseButton)
		{
		    pauseTask();
			
			return;
		}
		
		if(source == continueButton)
		{
		    continueTask();
			
			return;
		}
			
		if(source == stopButton)
		{
		    stopTask();
			
			return;
		}
		
	} // End of method actionPerformed(ActionEvent) 
	
	// Run this script task
	private void runTask()
	{
		try
		{
			// Saving first makes the run use the script as currently edited.
			visualScript.save(false);
			
			// Setting taskTitle here is what turns on the timer refresh.
			taskTitle = visualScript.getTaskTitle();
			
			scriptTasklogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
			
			new RunTask().runTask(taskTitle);
			
			// The stopper of an earlier run is dropped; Pause, Continue and Stop wait for the new one.
			taskStopper = null;
			
			// The wait for the new stopper runs on a thread of its own, so the window and its
			// refresh timer do not freeze while it lasts.
			new Thread()
			{
				public void run()
				{
					try
					{
						// get the task stopper
						int loops = 0;

						// Polls for the stopper of the run just started, up to 31 tries (loops 0 through 30)
						// one second apart, so the wait can last about 31 seconds.
						do 
						{
							// Get newest task stopper for this task
							TaskStopper stopper = TaskStopper.getNewestTaskStopper(taskTitle);

							int instance = -1;

							// Make sure we don't get an old task stopper already finished

							if(stopper == null || (instance = stopper.getInstance()) <= lastInstanceTested)
							{
								// Either no stopper exists yet or the newest one belongs to an earlier run,
								// because its instance is not above the last one seen, so wait and retry.
								Thread.sleep(1000);

								continue;
							}

							// Remembering this instance lets the next Run reject this stopper as stale.
							lastInstanceTested = instance;

							// Only the stopper of the new run is kept.
							taskStopper = stopper;

							break;
						} while(++loops <= 30);

					    // taskStopper stays null when no lookup found the new run's stopper.
					    if(taskStopper != null) 
					    	output("Task Stopper available for this task instance: " 
					    		+ Integer.toString(taskStopper.getInstance()));
					    else
					    	output("Failed to get task stopper for this task");
					}
					catch(Exception e) 
					{
						Log.debug(e);
					}
				}
			}.start();
		} // End of try block
		catch(Exception e) 
		{
			Log.debug(e);
		}		
	} // End of method runTask()
	
	// Stop the running script task
	private void stopTask() 
	{
		// Before a stopper has been found, the button does nothing.
		if(taskStopper != null)
		{
			taskStopper.stopTask();
			
			// Write out server response
			output(taskStopper.getLastResponse());
		}
	} // End of method stopTask()
	
	private void continueTask() 
	{
		if(taskStopper != null)
		{
			taskStopper.continueTask();
			
			// Write out server response
			output(taskStopper.getLastResponse());
		}
	} // End of method continueTask()
	
	private void pauseTask() 
	{
		if(taskStopper != null)
		{
			taskStopper.pauseTask();
			
			// Write out server response
			output(taskStopper.getLastResponse());
		}
	} // End of method pauseTask()
	
	public JPanel getMainPanel() 
	{
		return mainPanel;
	} // End of method getMainPanel()

	private void output(String message)
	{
		// Messages go to the task log only after a run. They always go to the out and act logs.
		if(taskTitle != null && scriptTasklogFile != null)
		{
			Log.log(scriptTasklogFile, message);
		}
		
		Log.log(Log.out, message);		
		Log.log(Log.act, message);
	} // End of method output(String)

	public Timer getTimer() {
		return timer;
	}
	
	

} // End of class TaskTester
