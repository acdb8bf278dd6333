package com.galbelor.gui.mods.script;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.ReadData;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.core.WriteData;
import com.galbelor.engine.mods.script.VisualScriptTask;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;
import com.galbelor.gui.MessagesGui;
import com.galbelor.gui.core.MainToolbar;
import com.galbelor.gui.core.TaskPane;
import com.galbelor.gui.core.TaskTree;
import com.galbelor.gui.utils.FeedBack;
import com.galbelor.gui.utils.GuiUtils;
import com.galbelor.gui.utils.HelpFile;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Collections;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * Editor window for a visual script task: its title, the steps (existing tasks, run in table
 * order), each step's options, and a test tab that runs the saved script. It saves the task in the
 * layout VisualScriptTask reads: PARAMETERS0 title, 1 step count, 2 comma-separated step titles,
 * 3 email notify flag, 4 start step, 5 stop exit code flag, plus the per-step keys.
 */
public class VisualScript extends JFrame implements ActionListener
{
	private static final long serialVersionUID = 1L;

	JButton saveButton, closeButton, helpButton;
	JButton addStepButton, newScriptStepButton, removeStepButton, upButton, downButton,
			optionsButton, enableButton;
	JTextField titleText, startStepText;
	JCheckBox emailNotifyCheck, stopStepExitCodeCheck;
	JComboBox taskBox;
	JTable stepTable;
	ScriptTableModel tableModel;
	TaskTester taskTester;

	/** Step titles in run order. */
	private Vector stepTitles = new Vector();

	/** Task file of this script, "" until a new script is saved. */
	private String path;

	JFrame parentFrame;

	/**
	 * @param parent the Manager's window
	 * @param path   task file of the visual script to edit, or "" for a new one
	 */
	public VisualScript(JFrame parent, String path)
	{
		super();
		parentFrame = parent;
		this.path = path;
		setTitle(Messages.getString("TaskTypes.VISUAL_SCRIPT"));
		setBounds(new Rectangle(0, 0, 900, 640));
		getContentPane().setLayout(new BorderLayout(10, 10));

		saveButton = new JButton(MessagesGui.getString("All.save"));
		closeButton = new JButton(MessagesGui.getString("All.close"));
		helpButton = new JButton(MessagesGui.getString("All.help"));
		JPanel topButtons = new JPanel(new FlowLayout());
		topButtons.add(saveButton);
		topButtons.add(closeButton);
		topButtons.add(helpButton);
		topButtons.add(new FeedBack(this.getClass().getName()).getButton());
		getContentPane().add(topButtons, BorderLayout.NORTH);

		// Script settings
		titleText = new JTextField(20);
		titleText.setToolTipText(MessagesGui.getString("All.taskTitleToolTip"));
		startStepText = new JTextField(10);
		startStepText.setToolTipText(MessagesGui.getString("VisualScript.startStepToolTip"));
		emailNotifyCheck = new JCheckBox(MessagesGui.getString("VisualScript.emailNotifyCheck"), false);
		stopStepExitCodeCheck = new JCheckBox(MessagesGui.getString("VisualScript.stopStepExitCodeCheck"), true);

		JPanel titlePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		titlePanel.add(new JLabel(Messages.getString("Task.TASK_TITLE"), JLabel.RIGHT));
		titlePanel.add(titleText);
		titlePanel.add(new JLabel(MessagesGui.getString("VisualScript.startStepLabel"), JLabel.RIGHT));
		titlePanel.add(startStepText);
		JPanel checkPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		checkPanel.add(emailNotifyCheck);
		checkPanel.add(stopStepExitCodeCheck);
		JPanel settingsPanel = new JPanel(new GridLayout(2, 1));
		settingsPanel.add(titlePanel);
		settingsPanel.add(checkPanel);

		// Steps
		taskBox = new JComboBox();
		addStepButton = new JButton(MessagesGui.getString("VisualScript.addStep"));
		newScriptStepButton = new JButton(MessagesGui.getString("VisualScript.newScriptStep"));
		removeStepButton = new JButton(MessagesGui.getString("VisualScript.removeStep"));
		upButton = new JButton(MessagesGui.getString("VisualScript.moveUp"));
		downButton = new JButton(MessagesGui.getString("VisualScript.moveDown"));
		optionsButton = new JButton(MessagesGui.getString("VisualScript.stepOptions"));
		enableButton = new JButton(MessagesGui.getString("VisualScript.enableStep"));

		JPanel addPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		addPanel.add(taskBox);
		addPanel.add(addStepButton);
		addPanel.add(newScriptStepButton);
		JPanel stepButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		stepButtons.add(removeStepButton);
		stepButtons.add(upButton);
		stepButtons.add(downButton);
		stepButtons.add(optionsButton);
		stepButtons.add(enableButton);
		JPanel stepControls = new JPanel(new GridLayout(2, 1));
		stepControls.add(addPanel);
		stepControls.add(stepButtons);

		stepTable = new JTable();
		stepTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		stepTable.setRowHeight(26);

		JPanel scriptPanel = new JPanel(new BorderLayout(5, 5));
		scriptPanel.add(settingsPanel, BorderLayout.NORTH);
		scriptPanel.add(new JScrollPane(stepTable), BorderLayout.CENTER);
		scriptPanel.add(stepControls, BorderLayout.SOUTH);

		// The tester runs the saved script and shows its logs and variables.
		taskTester = new TaskTester(this, false);

		JTabbedPane tabs = new JTabbedPane();
		tabs.add(scriptPanel, MessagesGui.getString("VisualScript.stepsTab"));
		tabs.add(taskTester.getMainPanel(), MessagesGui.getString("VisualScript.testTab"));
		getContentPane().add(tabs, BorderLayout.CENTER);

		saveButton.addActionListener(this);
		closeButton.addActionListener(this);
		helpButton.addActionListener(this);
		addStepButton.addActionListener(this);
		newScriptStepButton.addActionListener(this);
		removeStepButton.addActionListener(this);
		upButton.addActionListener(this);
		downButton.addActionListener(this);
		optionsButton.addActionListener(this);
		enableButton.addActionListener(this);

		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});

		loadData();
		loadTaskTitles();
		refreshTable();

		GuiUtils.centerMe(this);
		setVisible(true);
		setIconImage(MainToolbar.getApplicationImage());
		new HelpFile(this);
	}

	/**
	 * Reads title, steps and flags from the task file.
	 */
	private void loadData()
	{
		if (path.length() == 0)
			return;
		try
		{
			titleText.setText(ReadData.getPar(path, Task.TASK_TITLE));
			stepTitles = UtilityMethods.getNonEmptyTokens(ReadData.getPar(path, Task.PARAMETERS[2]), ",");
			emailNotifyCheck.setSelected(ReadData.getPar(path, Task.PARAMETERS[3]).equals("true"));
			startStepText.setText(ReadData.getPar(path, Task.PARAMETERS[4]));
			stopStepExitCodeCheck.setSelected(!ReadData.getPar(path, Task.PARAMETERS[5]).equals("false"));
		}
		catch (Exception e)
		{
			Log.debug(e);
		}
	}

	/**
	 * Fills the task list that steps are added from: every task except this script.
	 */
	private void loadTaskTitles()
	{
		Vector titles = new Vector();
		Vector files = ReadData.getTaskFiles();
		for (int i = 0; i < files.size(); i++)
		{
			String title = ReadData.getPar(((File) files.get(i)).getPath(), Task.TASK_TITLE);
			if (title.length() > 0 && !title.equals(titleText.getText()) && !titles.contains(title))
				titles.add(title);
		}
		Collections.sort(titles);
		taskBox.removeAllItems();
		for (int i = 0; i < titles.size(); i++)
			taskBox.addItem(titles.get(i));
	}

	/**
	 * Shows the steps again, keeping the selected row.
	 */
	private void refreshTable()
	{
		int row = stepTable.getSelectedRow();
		tableModel = new ScriptTableModel(stepTitles, path);
		stepTable.setModel(tableModel);
		if (row >= 0 && row < stepTable.getRowCount())
			stepTable.setRowSelectionInterval(row, row);
	}

	public void actionPerformed(ActionEvent ae)
	{
		Object ob = ae.getSource();
		try
		{
			if (ob == saveButton)
				save(true);
			else if (ob == closeButton)
				close();
			else if (ob == helpButton)
				new HelpFile("TaskTypes.VISUAL_SCRIPT");
			else if (ob == addStepButton)
			{
				if (taskBox.getSelectedItem() != null)
				{
					stepTitles.add(taskBox.getSelectedItem().toString());
					refreshTable();
				}
			}
			else if (ob == newScriptStepButton)
				new Scripts(this, "");
			else if (ob == removeStepButton)
			{
				int row = selectedStep();
				if (row >= 0)
				{
					stepTitles.remove(row);
					refreshTable();
				}
			}
			else if (ob == upButton)
				moveStep(-1);
			else if (ob == downButton)
				moveStep(1);
			else if (ob == optionsButton)
			{
				int row = selectedStep();
				if (row >= 0 && save(false))
				{
					new StepOptions(this, stepTitles.get(row).toString(), path);
					refreshTable();
				}
			}
			else if (ob == enableButton)
			{
				int row = selectedStep();
				if (row >= 0 && save(false))
				{
					String key = stepTitles.get(row).toString() + VisualScriptTask.stepEnabledKey;
					Properties props = UtilityMethods.loadProperties(path);
					// A missing key means enabled, as VisualScriptTask reads it.
					props.setProperty(key, props.getProperty(key, "true").trim().equals("false") ? "true" : "false");
					WriteData.writeTaskData(path, props);
					refreshTable();
				}
			}
		}
		catch (Exception e)
		{
			Log.debug(e);
		}
	}

	/**
	 * @return the selected step row, or -1 after telling the user to select one
	 */
	private int selectedStep()
	{
		int row = stepTable.getSelectedRow();
		if (row < 0)
			JOptionPane.showMessageDialog(this, MessagesGui.getString("VisualScript.selectStep"),
					MessagesGui.getString("All.error"), JOptionPane.ERROR_MESSAGE);
		return row;
	}

	private void moveStep(int by)
	{
		int row = selectedStep();
		int to = row + by;
		if (row < 0 || to < 0 || to >= stepTitles.size())
			return;
		Object step = stepTitles.remove(row);
		stepTitles.add(to, step);
		refreshTable();
		stepTable.setRowSelectionInterval(to, to);
	}

	/**
	 * Adds a task as the last step, unless it is a step already. The Scripts editor calls this when
	 * a script made from here is saved.
	 */
	public void addNewStepToScript(String title)
	{
		if (!stepTitles.contains(title))
			stepTitles.add(title);
		loadTaskTitles();
		refreshTable();
	}

	/**
	 * @return the title in the editor
	 */
	public String getTaskTitle()
	{
		return titleText.getText();
	}

	/**
	 * Writes the visual script task file. The step options already in the file are kept.
	 *
	 * @param showMessage true to tell the user that the task was saved
	 * @return false when nothing was saved (no title, or one another task has)
	 */
	public boolean save(boolean showMessage)
	{
		String title = titleText.getText();
		if (title.equals(""))
		{
			JOptionPane.showMessageDialog(this, MessagesGui.getString("All.pleaseEnterTitle"),
					MessagesGui.getString("All.error"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// A title that another task has, or that cannot be a file name, is refused.
		if (!TaskTree.checkValidTitle(title, path, false))
			return false;
		try
		{
			if (path.length() == 0)
				path = Paths.TASKS_FOLDER + File.separator + title;
			Properties props = UtilityMethods.loadProperties(path);
			if (props == null)
				props = new Properties();
			String steps = "";
			for (int i = 0; i < stepTitles.size(); i++)
				steps = (i == 0) ? stepTitles.get(i).toString() : steps + "," + stepTitles.get(i);
			props.setProperty(Task.TASK_TYPE, "TaskTypes.VISUAL_SCRIPT");
			props.setProperty(Task.TASK_TITLE, title);
			props.setProperty(Task.COMMENT, props.getProperty(Task.COMMENT, ""));
			props.setProperty(Task.PARAMETERS[0], title);
			props.setProperty(Task.PARAMETERS[1], Integer.toString(stepTitles.size()));
			props.setProperty(Task.PARAMETERS[2], steps);
			props.setProperty(Task.PARAMETERS[3], Boolean.toString(emailNotifyCheck.isSelected()));
			props.setProperty(Task.PARAMETERS[4], startStepText.getText().trim());
			props.setProperty(Task.PARAMETERS[5], Boolean.toString(stopStepExitCodeCheck.isSelected()));
			WriteData.writeTaskData(path, props);
			TaskPane.updateTaskTable(props, path);
			refreshTable();
			if (showMessage)
				JOptionPane.showMessageDialog(this, MessagesGui.getString("VisualScript.saved") + " " + title,
						MessagesGui.getString("All.info"), JOptionPane.INFORMATION_MESSAGE);
			return true;
		}
		catch (Exception e)
		{
			Log.debug(e);
			return false;
		}
	}

	/**
	 * Closes the window and stops the tester's refresh timer.
	 */
	public void close()
	{
		taskTester.getTimer().stop();
		taskTester.dispose();
		dispose();
	}
}
