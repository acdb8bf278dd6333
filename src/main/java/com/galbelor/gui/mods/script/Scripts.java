/*
 * Edits one script task in a window with a title field, a checkbox for redirecting standard
 * output, a syntax-highlighted script pane and an output area beneath it. The constructor builds
 * the layout, stores the task settings path and calls loadData, which fills the fields from that
 * settings file and from the script file in the scripts folder named by the title. Button clicks
 * come back through actionPerformed. save writes the settings through TaskPane and the script text
 * to the scripts folder. test writes the text to a scratch file and runs it with a BeanShell
 * interpreter, with both System.out and System.err pointed at a stream built on the output area.
 */
package com.galbelor.gui.mods.script;

import bsh.Interpreter;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.ReadData;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.utils.Log;
import com.galbelor.gui.MessagesGui;
import com.galbelor.gui.core.MainToolbar;
import com.galbelor.gui.core.TaskPane;
import com.galbelor.gui.core.TaskTree;
import com.galbelor.gui.mods.script.syntax.Syntax.HighlightedDocument;
import com.galbelor.gui.utils.CopyPasteClipboard;
import com.galbelor.gui.utils.FeedBack;
import com.galbelor.gui.utils.GuiUtils;
import com.galbelor.gui.utils.HelpFile;
import com.galbelor.gui.utils.OpenBrowser;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;

/**
 * The frame is its own ActionListener for all six buttons, so actionPerformed tells them apart by
 * source identity.
 */
public class Scripts extends JFrame implements ActionListener
{
	private static final long serialVersionUID = 1L;
	JButton      closeButton;
	JButton      applyButton;
	JButton      testButton;
	JButton      helpButton;
	JButton      examplesButton;
	JButton      reviewButton;
	JCheckBox    redirectCheck;

	JLabel       titleLabel;
	JTextField   titleText;
	JTextPane    scriptText;
	JTextArea    outputText;
	/**
	 * Settings file of the task being edited; loadData and save treat an empty string as a new
	 * task, and save swaps it for the real file path once the task exists.
	 */
	String       path;
	/**
	 * When this is a VisualScript, save also adds the saved task as a step of that script.
	 */
	JFrame       parentFrame;

	/*
	 *        Task.TASK_TITLE          - Title Of The Task to be Created
	 *        Task.COMMENT             - Comment for this Task
	 *        Task.TASK_TYPE           - TaskType specific to this Task
	 */

	/**
	 * @param path
	 */
	public Scripts(JFrame parent, String path)
	{
		super();

		parentFrame = parent;
		setTitle(Messages.getString("TaskTypes.SCRIPT")); //$NON-NLS-1$

		setBounds(new Rectangle(0, 0, 640, 640));

		getContentPane().setLayout(new BorderLayout(10, 10));

		// Buttons
		closeButton    = new JButton(MessagesGui.getString("All.close")); //$NON-NLS-1$
		applyButton    = new JButton(MessagesGui.getString("All.save")); //$NON-NLS-1$
		testButton     = new JButton(MessagesGui.getString("Scripts.testButton")); //$NON-NLS-1$
		examplesButton = new JButton(MessagesGui.getString("Scripts.examplesButton")); //$NON-NLS-1$
		reviewButton   = new JButton(MessagesGui.getString("Scripts.reviewButton")); //$NON-NLS-1$
		helpButton     = new JButton(MessagesGui.getString("All.help")); //$NON-NLS-1$

		// Labels
		titleLabel = new JLabel(Messages.getString("Task.TASK_TITLE"), JLabel.RIGHT); //$NON-NLS-1$

		// Entry fields
		titleText = new JTextField(10);
		titleText.setToolTipText(MessagesGui.getString("All.taskTitleToolTip"));

		// Checkbox
		redirectCheck = new JCheckBox(MessagesGui.getString("Scripts.redirectStdoutCheck"),
				true);

		HighlightedDocument doc = new HighlightedDocument();
		scriptText = new JTextPane();
		scriptText.setDocument(doc);
		scriptText.addMouseListener(new CopyPasteClipboard(scriptText));

		scriptText.setSize(640, 480);

		JScrollPane scriptScroller = new JScrollPane(scriptText);

		scriptScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scriptScroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

		outputText = new JTextArea(8, 50);
		outputText.addMouseListener(new CopyPasteClipboard(outputText));

		JScrollPane outputScroller = new JScrollPane(outputText);

		outputScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		outputScroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

		// Button panel
		JPanel buttonsPanel = null;

		JPanel topButtons = new JPanel(new FlowLayout());
		topButtons.add(applyButton);
		topButtons.add(closeButton);
		topButtons.add(helpButton);
		topButtons.add(new FeedBack(this.getClass().getName()).getButton());

		JPanel scriptButtons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		scriptButtons.add(testButton);
		scriptButtons.add(examplesButton);
		scriptButtons.add(reviewButton);

		// Two rows: save, close, help and feedback on top, then the script actions test, examples
		// and review.
		buttonsPanel = new JPanel(new GridLayout(2, 1, 10, 10));
		buttonsPanel.add(topButtons);
		buttonsPanel.add(scriptButtons);

		getContentPane().add(buttonsPanel, BorderLayout.NORTH);

		// Entry panel
		JPanel settingsPanel = new JPanel(new GridLayout(10, 1, 10, 10));

		JPanel titlePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		titlePanel.add(titleLabel);
		titlePanel.add(titleText);

		// Blank label fills the first row of the ten-row grid, so the title sits on the second row
		// and the checkbox on the third.
		settingsPanel.add((new JLabel("")));
		settingsPanel.add(titlePanel);
		settingsPanel.add(redirectCheck);

		JTabbedPane     outputTab = new JTabbedPane();
		outputTab.add(outputScroller, "output");

		// Script editor on top and output tab below; the true argument keeps the layout updating
		// while the divider is dragged.
		JSplitPane scriptSplitpane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
				true);
		scriptSplitpane.setOneTouchExpandable(true);

		scriptSplitpane.add(scriptScroller);
		scriptSplitpane.add(outputTab);

		JTabbedPane mainTabpane = new JTabbedPane();
		mainTabpane.add(settingsPanel, "Settings");
		mainTabpane.add(scriptSplitpane, "Script");

		getContentPane().add(mainTabpane, BorderLayout.CENTER);

		// Add event listeners to the buttons
		applyButton.addActionListener(this);
		closeButton.addActionListener(this);
		testButton.addActionListener(this);
		examplesButton.addActionListener(this);
		reviewButton.addActionListener(this);
		helpButton.addActionListener(this);

		//Save the path
		this.path = path;

		//Load data
		loadData();

		//Show us!
		GuiUtils.centerMe(this);
		// The window is made visible before the divider is set, because a proportional divider
		// location is only applied once the split pane has a size.
		setVisible(true);

		setIconImage(MainToolbar.getApplicationImage());

		new HelpFile(this);

		//Script pane takes 70% of the split pane so put divider there
		scriptSplitpane.setDividerLocation(.7);
	}

	/**
	 * Reads the title from the settings file, then the script file with that title in the scripts
	 * folder. Lines are joined with Paths.line after every line, so lines "a" and "b" become "a" +
	 * line + "b" + line. If the script file is missing, the exception is logged, the title stays
	 * filled in and the checkbox keeps its default. The caller must supply a non-null path.
	 */
	public void loadData()
	{
		// Load all data from path task file
		if (path.length() > 0)
		{
			try
			{
				String title = ReadData.getPar(path, "Task.TASK_TITLE");
				titleText.setText(title);

				// The script file name is the stored task title itself, not the settings file
				// name.
				File script = new File(Paths.SCRIPTS_FOLDER + File.separator + title);

				BufferedReader buff = new BufferedReader(new FileReader(script));

				String line = "";
				String scriptData = "";

				while ((line = buff.readLine()) != null)
				{
					scriptData = scriptData + line + Paths.line;
				}
				buff.close();

				scriptText.setText(scriptData);

				// Load redirectCheck
				String temp = ReadData.getPar(path, Task.PARAMETERS[1]);

				if (temp.equals("false"))
				{
					redirectCheck.setSelected(false);
				}
			}
			catch (Exception e)
			{
				Log.debug(e);
			}
		}
	}

	public void finalize() throws Throwable
	{
		dispose();
	}


	/** Called when a button is pressed */
	@Override
	public void actionPerformed(ActionEvent ae)
	{
		Object ob = ae.getSource();

		if (ob == closeButton)
		{
			close();
		}
		else if (ob == applyButton)
		{
			save();
		}
		else if (ob == testButton)
		{
			test();
		}
		else if (ob == examplesButton)
		{
			examples();
		}
		else if (ob == reviewButton)
		{
			review();
		}
		else if (ob == helpButton)
		{
			// Help for this button opens the TaskTypes.SCRIPT topic; the HelpFile created in the
			// constructor is bound to the frame instead.
			new HelpFile("TaskTypes.SCRIPT");
		}
	}


	//Display info on how to send a Script away for review
	private void review()
	{
		// Builds one multi-line message joined by Paths.line and shows it in an information
		// dialog; nothing is sent from here.
		String sInfo = "You can send your script to Acme Tools for review" + Paths.line; //$NON-NLS-1$
		sInfo = sInfo + "1) Send an email to support@acmetools.example" + Paths.line; //$NON-NLS-1$
		sInfo = sInfo + "2) Subject = Automize script review request" + Paths.line; //$NON-NLS-1$
		sInfo = sInfo + "3) Explain what your script does." + Paths.line; //$NON-NLS-1$
		sInfo = sInfo + "4) Copy and paste your script into the email message." + Paths.line; //$NON-NLS-1$
		sInfo = sInfo + "5) Copy and paste any output from your Test into the email message." + Paths.line; //$NON-NLS-1$
		sInfo = sInfo + "NOTE: This is a free service for licensed users ONLY, for small <30-50 line GENERIC scripts" + Paths.line; //$NON-NLS-1$
		sInfo = sInfo + "NOTE: Larger customer specific scripts will require a separate contract.  See help file for details"; //$NON-NLS-1$

		JOptionPane.showMessageDialog(null, sInfo, MessagesGui.getString("All.info"),
			JOptionPane.INFORMATION_MESSAGE); //$NON-NLS-1$
	}

	/**
	 * Opens the example scripts index in the browser.
	 */
	private void examples()
	{
		try
		{
		// A file: URL to example_scripts/index.htm under the main folder.
		String exampleScriptsFilepath = "file:" + Paths.MAIN_FOLDER + File.separator + "example_scripts" + File.separator + "index.htm";

		if (System.getProperty("os.name").toLowerCase().startsWith("windows")) //$NON-NLS-1$ //$NON-NLS-2$
		{
			// On Windows the URL is turned back into a plain path: getFile drops the file: scheme
			// and File.getPath gives the platform form, which is then passed to the browser
			// launcher.
			String path = new URL(exampleScriptsFilepath).getFile();

			File f = new File(path);
			exampleScriptsFilepath = f.getPath();
		}

		OpenBrowser.displayURL(exampleScriptsFilepath);
		}
		catch (MalformedURLException mgue)
		{
		String msg = "Failed to launch browser. Example Scripts are located in the 'example_scripts' folder"; //$NON-NLS-1$
		JOptionPane.showMessageDialog(null, msg, MessagesGui.getString("All.error"),
			JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
		}
	}

	/**
	 * Runs the script with BeanShell and shows its output and any errors.
	 */
	private void test()
	{
		try
		{
		// Output from the previous test run is cleared first.
		outputText.setText("");

		//Put script into the testing_script file and run it
		File script = new File(Paths.SCRIPTS_FOLDER + File.separator + "testing_script");
		// The text goes to a fixed scratch file, testing_script, opened to overwrite, so an
		// unsaved edit can be tested without touching the task's saved script file.
		BufferedWriter writeBuff = new BufferedWriter(new FileWriter(script, false));
		String scriptData = scriptText.getText();
		writeBuff.write(scriptData);
		writeBuff.close();

		// Everything the script prints to either standard stream goes through this stream, which
		// is built on the output area.
		PrintStream system_out = new PrintStream(new RedirectStream(outputText));
		System.setOut(system_out);
		System.setErr(system_out);

		Interpreter interpreter = new Interpreter();
		// source runs the file in a fresh interpreter, so no variables carry over between test
		// runs; any exception is caught below and shown as its message plus full stack trace.
		interpreter.source(script.getAbsolutePath());
		}
		catch (Exception e)
		{
		//Catch all errors
		outputText.append(Paths.line + "Error Message: " + e.getMessage() + Paths.line); //$NON-NLS-1$
		StringWriter stack = new StringWriter();
		e.printStackTrace(new PrintWriter(stack));
		String error = stack.toString();
		outputText.append(Paths.line + "Error stack trace: " + error + Paths.line); //$NON-NLS-1$
		}

		// Reached after both a clean run and a caught error, so every run ends with this line.
		outputText.append(Paths.line + "Finished Testing Scripts" + Paths.line); //$NON-NLS-1$
		return;
	}

	// Close window
	public void close()
	{
		// Closes without saving; unsaved edits are lost.
		dispose();
	}

	// Save the Task settings and the script file
	public void save()
	{
		// Checks the title, builds the settings, writes the script file, then updates the task
		// table. A title failing checkValidTitle returns with nothing written. The comment is kept
		// from the existing task, found through path.
		try
		{
		Properties props = new Properties();

		// Task title is missing
		String titleSelected = titleText.getText();

		if (titleSelected.equals(""))
		{
			JOptionPane.showMessageDialog(null,
		MessagesGui.getString("All.pleaseEnterTitle"), MessagesGui.getString("All.error"),
		JOptionPane.ERROR_MESSAGE);

			return;
		}

		//If we are here then we have a title
		//If we are saving then make sure title is not a duplicate.
		if (!TaskTree.checkValidTitle(titleSelected, path, false))
			return;

		//Put all data into props
		props.setProperty("Task.COMMENT", TaskTree.getTaskComment(path));

		// The type is always the script task type, whatever the existing settings hold.
		props.setProperty("Task.TASK_TYPE", "TaskTypes.SCRIPT");

		props.setProperty("Task.TASK_TITLE", titleText.getText());
		// The first parameter also stores the title, the same name used for the script file below.
		props.setProperty(Task.PARAMETERS[0], titleText.getText());

		// Save redirectCheck
		props.setProperty(Task.PARAMETERS[1], Boolean.toString(redirectCheck.isSelected()));

		// Now write the script file
		File script = new File(Paths.SCRIPTS_FOLDER + File.separator + titleSelected);
		// Written before the task table is updated, so a failed write goes to the catch and the
		// task settings are left unchanged.
		BufferedWriter writeBuff = new BufferedWriter(new FileWriter(script, false));
		String scriptData = scriptText.getText();
		writeBuff.write(scriptData);
		writeBuff.close();

		// Update Task Window
		TaskPane.updateTaskTable(props, path);
		// A new task now has its file, so a second save is not taken for a duplicate title.
		if (path.equals(""))
			path = ReadData.getTaskFilepath(titleSelected);

		// Add the task as a step when opened from a visual script
		if (parentFrame instanceof VisualScript)
		{
		((VisualScript) parentFrame).addNewStepToScript(titleText.getText());
		}
		}
		catch (Exception e)
		{
		// Any failure is logged and shown with the exception message; the window stays open so the
		// user can retry.
		Log.debug(e);
		JOptionPane.showMessageDialog(null, MessagesGui.getString("Scripts.notSavedMsg") + " " + e.getMessage(),
			MessagesGui.getString("All.error"), JOptionPane.ERROR_MESSAGE);
		}
	}
}
