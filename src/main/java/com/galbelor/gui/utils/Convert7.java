/*
 * A Swing window that copies an older 7.x data directory into the current data folder. The user
 * types a path or picks one with targetBrowse, which only fills the text field. Import runs
 * importData, which reads that field. importData first checks that the current settings folder
 * exists and that the path is a directory. It then counts known folder names inside the path,
 * copies the whole tree with CopyDirTree, reports the count in the shared status area, and offers
 * to stop the engine and exit.
 */
package com.galbelor.gui.utils;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.EngineLauncher;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.archive.CopyDirTree;
import com.galbelor.engine.mods.archive.CopyTask;
import com.galbelor.engine.utils.Log;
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

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class Convert7 extends JFrame implements ActionListener
{
	private static final long serialVersionUID = 1L;
	
	JButton importButton;
	JButton helpButton;
	JButton oldInputsDirButton;		
	JLabel oldInputsDirLabel;

	private JTextField oldDataDir;
	/**
	 * Static, so each new Convert7 replaces it, and every open instance writes to the area of the
	 * window built last.
	 */
	static JTextArea statusArea;

	public Convert7()
	{
		setTitle("Convert 7.x data");
		// window dimensions
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension scrnSize = toolkit.getScreenSize();
		// Sized to 17/20 of the screen width and 8/10 of its height, e.g. 1920x1080 gives
		// 1632x864.
		int frameWidth = (scrnSize.width * 17) / 20;
		int frameHeight = (scrnSize.height * 8) / 10;
		setBounds(new Rectangle(0, 0, frameWidth, frameHeight));
		getContentPane().setLayout(new BorderLayout(10, 5));
		// START -- myCPanel
		helpButton = new JButton(MessagesGui.getString("All.help"));
		importButton = new JButton(MessagesGui.getString("ImportExport.import"));
		oldInputsDirButton  = new JButton(Images.DIR24);
		// The icon button has no text, so it gets an explicit command that actionPerformed
		// matches.
		oldInputsDirButton.setActionCommand("targetBrowse");
		oldInputsDirButton.setBorderPainted(false);
		oldInputsDirLabel = new JLabel("7.x 'data' directory", JLabel.RIGHT);
		oldDataDir = new JTextField(25);
		oldDataDir.setToolTipText("Enter full path to 7.x 'data' directory");
		// enable copy and paste
		oldDataDir.addMouseListener(new com.galbelor.gui.utils.CopyPasteClipboard(oldDataDir));
		
		JPanel p1 = new JPanel(new FlowLayout(FlowLayout.CENTER));
		p1.add(importButton);
		p1.add(helpButton);
		p1.add(new FeedBack(getClass().getName()).getButton());
		
		JPanel p5 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		p5.add(oldInputsDirLabel);
		p5.add(oldDataDir);
		p5.add(oldInputsDirButton);
		
		// Three rows but only two panels, so the third row stays empty.
		JPanel p11 = new JPanel(new GridLayout(3, 1, 5, 0));		
		p11.add(p1);
		p11.add(p5);
		getContentPane().add(p11, BorderLayout.NORTH);

		statusArea = new JTextArea(20, 48);		
		// enable copy and paste
		statusArea.addMouseListener(new com.galbelor.gui.utils.CopyPasteClipboard(statusArea));
		JScrollPane resultsPane = new JScrollPane(statusArea);
		getContentPane().add(resultsPane, BorderLayout.CENTER);
		// END -- myCPanel
		
		importButton.addActionListener(this);
		helpButton.addActionListener(this);
		oldInputsDirButton.addActionListener(this);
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
			
			// The import and help buttons set no action command, so Swing reports their label
			// text, which these comparisons rebuild from the same message keys.
			if (cmd.equals(MessagesGui.getString("ImportExport.import")))
				importData();
			
			else if (cmd.equals(MessagesGui.getString("All.help")))
				new HelpFile(MessagesGui.getString("Automize.fileConvert"));
			
			else if (cmd.equals("targetBrowse"))
				targetBrowse();
						
		}
		catch (Exception e)
		{
			// Exceptions from any handler are only passed to Log.debug; the user sees no dialog.
			Log.debug(e);
		}
	}
	
	private void importData()
	{
		try
		{
			// Nothing is copied unless the current installation's settings folder already exists.
			File f = new File(Paths.SETTINGS_FOLDER);			 
			if (!f.isDirectory())
			{
				JOptionPane.showMessageDialog(null, MessagesGui.getString("BackupRestore.illegalCurrentDir"), MessagesGui.getString("All.error"),
						JOptionPane.INFORMATION_MESSAGE);
				return;			
			}		
			
			String backupDir = oldDataDir.getText();
			
			// verify user input
			f = new File(backupDir);
			if (!f.isDirectory())
			{
				// alert user
				statusArea.setText(MessagesGui.getString("BackupRestore.notValidDir"));
				return;
			}
			
			statusArea.setText(MessagesGui.getString("BackupRestore.backupDirExists"));
		
			File[] folders = f.listFiles();
			int found = 0;
			// verify user input
			for (int i = 0; i < folders.length; i++)
			{
				String name = folders[i].getName();
					// Every entry is matched by its last name component only, against five known
					// folder names. For example, a path holding settings, tasks and logs counts 3.
					if (name.equals(new File(Paths.SETTINGS_FOLDER).getName()) 
						|| name.equals(new File(Paths.TASKS_FOLDER).getName()) 
						|| name.equals(new File(Paths.SCHEDULES_FOLDER).getName())
						|| name.equals(new File(Paths.VARIABLES_FOLDER).getName())
						|| name.equals(new File(Paths.LOGS_FOLDER).getName())
					   )
					{
						statusArea.append(Paths.line + MessagesGui.getString("BackupRestore.foldVerMsg") + name);
						found++;
					}								
			}
			
			// At least three of the five names must be present, so a path with only two matches
			// stops here before any copy.
			if (found < 3)
			{
				statusArea.append(Paths.line + MessagesGui.getString("BackupRestore.failVerMsg"));
				return;
			}		
			
			// Do restore
			
			Log.log(Log.out, MessagesGui.getString("BackupRestore.copyingDataFolderMsg")); 
			
			// The whole chosen directory is copied into the data folder, with the remaining
			// arguments passed as fixed literals.
			CopyDirTree cdt = new CopyDirTree(CopyTask.COPY_ACTION,
											  backupDir, 
											  Paths.DATA_FOLDER, 
											  "",
											  "", 
											  "AppendFilenameCode.APPEND_NONE", 
											  true, 
											  false, 
											  "", 
											  "1", "", true, null);

			cdt.setTaskStopper(null);
			// filesCopied is read only after startFileWalker returns.
			cdt.startFileWalker();			
			
			
			statusArea.append(Paths.line + Messages.getString("CopyTask.numCopMsg") + Integer.toString(cdt.filesCopied));			
								
			if (cdt.filesCopied > 0)
			{								
				String confirmExit = MessagesGui.getString("BackupRestore.finishRestore1") + Paths.line + 
				 					 MessagesGui.getString("BackupRestore.finishRestore2") + Paths.line + 
				 					 MessagesGui.getString("BackupRestore.finishRestore3");   		
				
				int answer = JOptionPane.showConfirmDialog(null, confirmExit,
	                	MessagesGui.getString("BackupRestore.finishRestoreTitle"),       	
	                	JOptionPane.YES_NO_OPTION);	
	        	// Yes tells the engine to shut down and then exits this JVM; No leaves the window
	        	// open with the status text.
	        	if (answer == JOptionPane.YES_OPTION)
	        	{
					EngineLauncher.sendEngineServerMsg("SHUTDOWN_ENGINE");
					System.exit(0); // exit gui and engine
	        	}	
			}
			
			// A count of zero adds the no-data message after the existing status text instead of
			// replacing it.
			if (cdt.filesCopied == 0)
				statusArea.setText(statusArea.getText() + Paths.line + MessagesGui.getString("BackupRestore.noDataFilesFound"));			

		}
		catch (Exception e)
		{
			Log.debug(e);
		}
	}

	private void targetBrowse()
	{
	   	JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	   	// On cancel the text field keeps its old value, and a path typed by hand is used just the
	   	// same.
	   	int returnVal = chooser.showOpenDialog(this);
	   	if(returnVal == JFileChooser.APPROVE_OPTION)
	   	{	   	   
	   	   	String file = chooser.getSelectedFile().getPath();
	   	   	oldDataDir.setText(file);
		}
	}
}
