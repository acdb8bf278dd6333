package com.galbelor.gui.utils;

import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.ReadData;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.mods.script.VisualScriptTask;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;
import com.galbelor.gui.MessagesGui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;

/**
 * Window that turns every Chain task, and the schedules matching it, into Visual Script task and
 * schedule files, following the selected option.
 */
public class ConvertChainToVisualScript extends JFrame implements ActionListener
{
	private static final long serialVersionUID = 1L;
	
	JButton convertButton;
	JButton helpButton;
	
	private JRadioButton radio1;
	private JRadioButton radio2;
	ButtonGroup group;
	
	String option1 = "Keep original chain tasks as they are, and append _vs to new VisualScript tasks" + Paths.line +
					 "Same Chain schedules are automatically created (but suspended) for the new VisualScript schedules";

	
	String option2 = "Set new VisualScript task titles as original chain task titles.  Append _old to Chain tasks" + Paths.line +
					 "Same Chain schedules are automatically maintained for new VisualScript task schedules.  " +
					 "Original chain schedules suspended.";

	public ConvertChainToVisualScript()
	{
		setTitle("Convert Chain Tasks to Visual Script Tasks. Please backup data first!");
		// window dimensions
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension scrnSize = toolkit.getScreenSize();
		int frameWidth = (scrnSize.width * 17) / 20;
		int frameHeight = (scrnSize.height * 5) / 10;
		setBounds(new Rectangle(0, 0, frameWidth, frameHeight));
		getContentPane().setLayout(new BorderLayout(10, 5));
		// START -- myCPanel
		
		helpButton = new JButton(MessagesGui.getString("All.help"));
		convertButton = new JButton("Convert");
		
		radio1 = new JRadioButton("Option1");
		radio2 = new JRadioButton("Option2");
		
		group = new ButtonGroup();
		group.add(radio1);
		group.add(radio2);
		// The ButtonGroup keeps exactly one option selected. Option1 is the default, so convert()
		// takes the _vs branch unless Option2 is chosen.
		radio1.setSelected(true);
		
		JPanel p1 = new JPanel(new FlowLayout(FlowLayout.CENTER));
		p1.add(convertButton);
		p1.add(helpButton);
		
		JPanel p8a = new JPanel(new FlowLayout(FlowLayout.LEFT));
		p8a.add(radio1);
		p8a.add(new JTextArea(option1));
		
		JPanel p8b = new JPanel(new FlowLayout(FlowLayout.LEFT));
		p8b.add(radio2);
		p8b.add(new JTextArea(option2));
		
		JPanel p2 = new JPanel(new GridLayout(2, 10));
		p2.add(p8a);
		p2.add(p8b);
		
		getContentPane().add(p1, BorderLayout.NORTH);
		getContentPane().add(p2, BorderLayout.CENTER);
		// END -- myCPanel
		
		convertButton.addActionListener(this);
		helpButton.addActionListener(this);
		pack();
		GuiUtils.centerMe(this);
		setVisible(true);
		
		// help file
		new HelpFile(this);
	}
	
	public void actionPerformed(ActionEvent ae)
	{
		try
		{
			String cmd = ae.getActionCommand();
			
			if (cmd.equals("Convert"))
			{	
				// convert() catches and logs its own exceptions and tells here whether it finished.
				if (convert())
					JOptionPane.showMessageDialog(this, "Chains Converted. Click on the REFRESH button to reload the data");
				else
					JOptionPane.showMessageDialog(this, MessagesGui.getString("ConvertChainToVisualScript.notConvertedMsg"),
							MessagesGui.getString("All.error"), JOptionPane.ERROR_MESSAGE);
			}				
			else if (cmd.equals(MessagesGui.getString("All.help")))
				new HelpFile(getTitle());
		}
		catch (Exception e)
		{
			Log.debug(e);
		}
	}
	
	/**
	 * Only files whose Task.TASK_TYPE is exactly "TaskTypes.CHAIN" are converted. Option1 writes
	 * name_vs copies and leaves the originals as they are. Option2 saves a name_old copy and then
	 * overwrites the original file with the Visual Script version. Running Option2 again converts
	 * the _old Chain copies it left behind. A file that cannot be read or written stops the
	 * conversion there.
	 *
	 * @return false when the conversion stopped at an error
	 */
	public boolean convert()
	{
		try
		{				

			// Both lists are read once, before anything is written, so files created during this
			// run are never revisited.
			Vector taskFiles = ReadData.getTaskFiles();
			Vector scheduleFiles = ReadData.getScheduleFiles();
				
			for (int i = 0; i < taskFiles.size(); i++)
			{
				File file = (File) taskFiles.get(i);					
				String parentFolder = file.getParent();

				String name = file.getName();
				String filepath = file.getAbsolutePath();

				String taskType = ReadData.getPar(filepath, "Task.TASK_TYPE");
				
				if (taskType.equals("TaskTypes.CHAIN"))
				{
					if (radio1.isSelected())
					{
						String newName = name + "_vs";									
						String newFilepath = parentFolder + File.separator + newName;

						// create new chain with _vs title and modify steps so they are vs steps
						
						Properties props = UtilityMethods.loadProperties(filepath);							
						Properties newProps = convertProperties(props, newName);
						
						if (!UtilityMethods.saveProperties(newProps, newFilepath, "Converted Chain to Visual Script task"))
							throw new IOException(newFilepath);							
						
						// ===== IMPORTANT =====
						//
						// The original Chain schedules are kept as they are; a suspended copy
						// of each is created for the new Visual Script
						
						for (int j = 0; j < scheduleFiles.size(); j++)
						{
							File schedFile = (File) scheduleFiles.get(j);

							// A schedule belongs to a task when its file name is identical to the
							// task's file name. The folder does not matter.
							if (file.getName().equals(schedFile.getName()))
							{
								String schedParentFolder = schedFile.getParent();
								String schedName = schedFile.getName();								

								Properties schedProps = UtilityMethods.loadProperties(schedFile.getAbsolutePath());
																
								String newSchedName = schedName + "_vs";									
								String newSchedFilepath = schedParentFolder + File.separator + newSchedName;

								// match original schedule  and modify as necessary
								schedProps.setProperty("Task.TASK_TYPE", "TaskTypes.VISUAL_SCRIPT");
								// The title is the schedule file name plus "_vs", which equals the
								// new task's file name.
								schedProps.setProperty("Task.TASK_TITLE", newSchedName);
								// The copy is suspended so it does not run alongside the original
								// Chain schedule.
								schedProps.setProperty("Schedule.RUN", "false");
																
								if (!UtilityMethods.saveProperties(schedProps, newSchedFilepath, "Converted Chain to Visual Script schedule"))
									throw new IOException(newSchedFilepath);
							}
						}					
					}
					else
					{
						String oldName = name + "_old";
						String oldFilepath = parentFolder + File.separator + oldName;
						
						// set properties for old chain 
						Properties oldProps = UtilityMethods.loadProperties(filepath);
						oldProps.setProperty("Task.TASK_TITLE", oldName);							
						oldProps.setProperty(Task.PARAMETERS[0], oldName);														
						if (!UtilityMethods.saveProperties(oldProps, oldFilepath, "Converted original Chain to Visual Script task. Renamed this chain task aaa_old"))
							throw new IOException(oldFilepath);
						
						// change task type of same old chain to vs and change steps to vs
						
						Properties props = UtilityMethods.loadProperties(filepath);							
						Properties newProps = convertProperties(props, name);
						
						if (!UtilityMethods.saveProperties(newProps, filepath, "Converted Chain to Visual Script task"))
							throw new IOException(filepath);							
						
						// ===== IMPORTANT =====
						//
						// When we mod the original chain to a vs then we must set the schedule to this new 
						// vs but leave a copy of the old chain schedule file present (so the user can delete it later) 
						// but suspend it
		
						// find corresponding schedule and set task type to visual script.  Then suspend the old schedule
						
						for (int j = 0; j < scheduleFiles.size(); j++)
						{
							File schedFile = (File) scheduleFiles.get(j);

							if (file.getName().equals(schedFile.getName()))
							{
								String schedParentFolder = schedFile.getParent();
								String schedName = schedFile.getName();

								// create a duplicate schedule file (but append _old to it) and suspend it
								
								Properties oldSchedProps = UtilityMethods.loadProperties(schedFile.getAbsolutePath());
								
								String oldSchedName = schedName + "_old";									
								String oldSchedFilepath = schedParentFolder + File.separator + oldSchedName;
								
								// Only the _old copy is suspended. The original schedule keeps its
								// Schedule.RUN value and now runs the Visual Script task under the
								// same name.
								oldSchedProps.setProperty("Schedule.RUN", "false");
								oldSchedProps.setProperty("Task.TASK_TITLE", oldName);
								if (!UtilityMethods.saveProperties(oldSchedProps, oldSchedFilepath, "Converted Chain to Visual Script schedule"))
									throw new IOException(oldSchedFilepath);								
																
								// match original schedule  and modify as necessary
								Properties schedProps = UtilityMethods.loadProperties(schedFile.getAbsolutePath());
								schedProps.setProperty("Task.TASK_TYPE", "TaskTypes.VISUAL_SCRIPT");
								schedProps.setProperty("Task.TASK_TITLE", schedName);
								
								if (!UtilityMethods.saveProperties(schedProps, schedFile.getAbsolutePath(), "Converted Chain to Visual Script schedule"))
									throw new IOException(schedFile.getAbsolutePath());
							}
						}					
						
					}						
				}				
			}			
			return true;
		}
		catch (Exception e)
		{
			Log.debug(e);
			return false;
		}
	}
	
	/**
	 *  Converts existing chain steps to  VisualScript steps
	 */
	
	// Chain
	// =====
	// Property: Task.PARAMETERS[2] -- step rows separated by |@|, each row split into columns by |#|.
	//				Column 1 is the step title, the following columns hold the step settings.
	// 
	//	VisualScript
	// ==============
	//	Property: Task.PARAMETERS[2] -- comma separated list of step titles eg step1,step2,step3...
	//                       each step setting is stored under the key stepTitle+key
	
	private Properties convertProperties(Properties props, String newName)
	{
		// props is changed in place and returned. A RuntimeException is passed on, so the caller
		// saves none of the partly converted props.
		try
		{
			// reset props data to make vs data			
			props.setProperty("Task.TASK_TYPE", "TaskTypes.VISUAL_SCRIPT");
			props.setProperty("Task.TASK_TITLE", newName);							
			props.setProperty(Task.PARAMETERS[0], newName);
			
			String data = props.getProperty(Task.PARAMETERS[2]);
			String taskTitleList = "";
			
			ArrayList rows = UtilityMethods.getTokens(data, "|@|"); 			
			
		    for (int i = 0; i < rows.size(); i++)
		    {
		    	String row = rows.get(i).toString();

		    	if (!row.equals(""))
		    	{
		    		String currentStepTitle = "";
		    		
		    		ArrayList tokens = UtilityMethods.getTokens(row, "|#|"); 			
		    		
				    // Token 0 is skipped, token 1 becomes the step title, and tokens 2 to 13 map
				    // to the keys below. Tokens beyond 13 are ignored. For example, a row whose
				    // tokens are x, Step A, 60 stores "60" under "Step A" + terminateTimeKey. Two
				    // steps with the same title write to the same keys, so the later one wins.
				    for (int k = 0; k < tokens.size(); k++)
				    {
				    	if (k == 0)
				    		; // skip first token
				    	else if (k == 1)
				    	{
				    		currentStepTitle = tokens.get(k).toString(); // for this name set all the right props keys and values
				    		if (i == 0)
				    			taskTitleList = currentStepTitle;
				    		else
				    			taskTitleList = taskTitleList + "," + currentStepTitle;
				    	}
				    	else if (k == 2)
				    		props.setProperty(currentStepTitle + VisualScriptTask.terminateTimeKey, tokens.get(k).toString());
				    	else if (k == 3)
				    		props.setProperty(currentStepTitle + VisualScriptTask.skipToStepKey, tokens.get(k).toString());
				    	else if (k == 4)
				    		props.setProperty(currentStepTitle + VisualScriptTask.skipToStepExitCodeCriteriaKey, tokens.get(k).toString());
				    	else if (k == 5)
				    		props.setProperty(currentStepTitle + VisualScriptTask.skipToStepExitCodeValueKey, tokens.get(k).toString());
				    	else if (k == 6)
				    		props.setProperty(currentStepTitle + VisualScriptTask.skipToStepNumberOrTitleKey, tokens.get(k).toString());
				    	else if (k == 7)
				    		props.setProperty(currentStepTitle + VisualScriptTask.rerunStepKey, tokens.get(k).toString());
				    	else if (k == 8)
				    		props.setProperty(currentStepTitle + VisualScriptTask.rerunExitCodeCriteriaKey, tokens.get(k).toString());
				    	else if (k == 9)
				    		props.setProperty(currentStepTitle + VisualScriptTask.rerunExitCodeValueKey, tokens.get(k).toString());
				    	else if (k == 10)
				    		props.setProperty(currentStepTitle + VisualScriptTask.numberOfRerunsKey, tokens.get(k).toString());
				    	else if (k == 11)
				    		props.setProperty(currentStepTitle + VisualScriptTask.delayBetweenRerunsKey, tokens.get(k).toString());
				    	else if (k == 12)
				    		props.setProperty(currentStepTitle + VisualScriptTask.alwaysStopScriptAtThisStepKey, tokens.get(k).toString());
				    	else if (k == 13)
				    		props.setProperty(currentStepTitle + VisualScriptTask.stepEnabledKey, tokens.get(k).toString());				    	
				    }
				    // This is rewritten after every non-empty row, so the last write holds the
				    // full title list. If there are no non-empty rows, the original Chain string
				    // stays.
				    props.setProperty(Task.PARAMETERS[2], taskTitleList);				    
		    	}
		    }
			
		    return props;
		}
		catch (RuntimeException e)
		{
			throw e;
		}
	}
}
