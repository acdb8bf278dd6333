/*
 * Builds a Swing window that edits the logging settings held by the static Log class and sends
 * them to the engine. The constructor builds the controls, fills the log file list from the fixed
 * Log files and the task log folder, then calls setSelected to copy the current Log values into
 * the controls. Most edits stay in the controls until Save runs save, which writes every value
 * back through Log setters, sends a reload message to the engine and closes the window. Three
 * paths write at once instead: choosing a trim size, the Set Size button for one file, and
 * choosing a file to load its stored size.
 */
package com.galbelor.gui.mods.log;

import com.galbelor.engine.core.EngineLauncher;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.utils.Log;
import com.galbelor.gui.MessagesGui;
import com.galbelor.gui.core.MainToolbar;
import com.galbelor.gui.utils.FeedBack;
import com.galbelor.gui.utils.GuiUtils;
import com.galbelor.gui.utils.HelpFile;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class LogfileDialog extends JFrame implements ActionListener { 
  
  private static final long serialVersionUID = 1L;

  /**
   * Buttons routed through actionPerformed; their label text is what that method matches on, so
   * renaming a label also changes the command string it must compare.
   */
  JButton
    applyButton,
    helpButton,
    setSizeButton;
    
  /**
   * Font and size pickers; maxSize is editable, so its value may be any typed text and is parsed
   * as an int wherever it is read.
   */
  JComboBox
    fontSize,
    fontType,
    maxSize,
    trimSize,
    logFilesCombo;

  JLabel
    fontSizeLabel,
    fontTypeLabel,
    maxSizeLabel,
    trimSizeLabel;
    
  /**
   * One check box per boolean Log setting; setSelected and save read and write them in matching
   * pairs.
   */
  JCheckBox
    insertLineCheck,
    sameLineCheck,
    combineOutAct,
    combineOutErr,
    combineActErr,
    combineAll,
    delTaskLog,
    emailDebugCheck,
	dirListingDebugCheck,
	syncDebugCheck,
	varDebugCheck,
	schedDebugCheck,
	enableStatsCheck;

	/**
	 * Free-text date format passed unchanged to Log.setDateFormat on save.
	 */
	JTextField dateFormatText;

  /*****************************************
  * Constructor
  *****************************************/

  public LogfileDialog() {
  
    setTitle(MessagesGui.getString("Automize.logfileDialog"));

	setBounds(new Rectangle(0,0,900,800));

    getContentPane().setLayout(new BorderLayout(10,10));

    helpButton      = new JButton(MessagesGui.getString("All.help"));
    applyButton     = new JButton(MessagesGui.getString("All.save"));
    setSizeButton   = new JButton("Set Size");
    
    /* Setup Font Size Combo Box */
    
    fontSize = new JComboBox<String>();
    // Offers font sizes 10 through 15; the upper bound is exclusive.
    for (int i=10; i<16; i++) {
      fontSize.addItem(Integer.toString(i));
    }

    /* Setup Font Type Combo Box */
    
    fontType = new JComboBox<String>();
    fontType.addItem(MessagesGui.getString("LogfileDialog.timesRoman"));
    fontType.addItem(MessagesGui.getString("LogfileDialog.courier"));
    fontType.addItem(MessagesGui.getString("LogfileDialog.arial"));

    /* Setup Log Files Combo Box */
    
    logFilesCombo = new JComboBox<String>();
    logFilesCombo.addItem(Log.act.getName());
    logFilesCombo.addItem(Log.out.getName());
    logFilesCombo.addItem(Log.debug.getName());
    // File.list returns null when the folder is missing or unreadable, hence the null check;
    // listed names come in no guaranteed order.
    File dir = new File(Paths.TASKLOGS_FOLDER);
    String[] listNames = dir.list();
    if (listNames!=null) for (int i=0; i<listNames.length; i++) {
      logFilesCombo.addItem(listNames[i]);
    }
    
    /* Setup Max Log Size Combo */
    
    maxSize       = new JComboBox<String>();
    maxSize.setEditable(true);
    // Offers 200000, 400000, 600000, 800000 and 1000000; other values can be typed because the box
    // is editable.
    for (int i=1; i<6; i++) {
      maxSize.addItem(Integer.toString(i*200000));
    }

    /* Setup Trim Log File Size Combo */
    trimSize      = new JComboBox<String>();
    trimSize      .addItem("0");
    trimSize      .addItem("10");
    trimSize      .addItem("25");
    trimSize      .addItem("50");
    
    /* Setup Miscellaneous */
    
    fontSizeLabel        = new JLabel(MessagesGui.getString("LogfileDialog.fontSize"));
    fontTypeLabel        = new JLabel(MessagesGui.getString("LogfileDialog.fontType"));
    maxSizeLabel         = new JLabel(MessagesGui.getString("LogfileDialog.maxSize"));
    trimSizeLabel         = new JLabel(MessagesGui.getString("FtpLog.trimSize"));
    insertLineCheck      = new JCheckBox(MessagesGui.getString("LogfileDialog.insertLine"));
    sameLineCheck        = new JCheckBox(MessagesGui.getString("LogfileDialog.sameLine"));    
    combineOutAct        = new JCheckBox(MessagesGui.getString("LogfileDialog.combineOutAct"));    
    combineOutErr        = new JCheckBox(MessagesGui.getString("LogfileDialog.combineOutErr"));    
    combineActErr        = new JCheckBox(MessagesGui.getString("LogfileDialog.combineActErr"));
    combineAll           = new JCheckBox(MessagesGui.getString("LogfileDialog.combineAll"));
    delTaskLog           = new JCheckBox(MessagesGui.getString("LogfileDialog.delTaskLog"));
    emailDebugCheck      = new JCheckBox(MessagesGui.getString("LogfileDialog.emailDebug"));
	dirListingDebugCheck = new JCheckBox(MessagesGui.getString("LogfileDialog.dirListingDebug"));
	syncDebugCheck       = new JCheckBox(MessagesGui.getString("LogfileDialog.syncDebug"));
	varDebugCheck        = new JCheckBox(MessagesGui.getString("LogfileDialog.varDebug"));
	schedDebugCheck      = new JCheckBox(MessagesGui.getString("LogfileDialog.schedDebug"));
	enableStatsCheck     = new JCheckBox("Enable Engine Statistics (Engine restart needed)");

	// The placeholder text is replaced by Log.getDateFormat when setSelected runs at the end of
	// the constructor.
	dateFormatText		 = new JTextField("default",20);
	JLabel dateFormatLabel	= new JLabel("Logging Date Format");




	/* Assemble Frame */

    JPanel p4 = new JPanel(new FlowLayout(FlowLayout.CENTER));
    p4.add(applyButton);
    p4.add(helpButton);
	p4.add(new FeedBack(this.getClass().getName()).getButton());

	// Each row's strut width is strut minus its label width plus the widest label, so every combo
	// starts at the same x; for labels 80 and 120 wide the struts are 45 and 5, both ending at
	// 125.
	int	strut = 5;
	//find the biggestLabelSize
	int biggestLabelSize = Math.max(fontSizeLabel.getPreferredSize().width, fontTypeLabel.getPreferredSize().width);
	biggestLabelSize = Math.max(biggestLabelSize, maxSizeLabel.getPreferredSize().width);
	biggestLabelSize = Math.max(biggestLabelSize, trimSizeLabel.getPreferredSize().width);
	biggestLabelSize = Math.max(biggestLabelSize, dateFormatLabel.getPreferredSize().width);

    JPanel p1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
    p1.add(fontSizeLabel);

    p1.add(Box.createHorizontalStrut(strut - fontSizeLabel.getPreferredSize().width + biggestLabelSize));	//add some space (the min length of this strut.
    p1.add(fontSize);

    JPanel p2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
    p2.add(fontTypeLabel);
    p2.add(Box.createHorizontalStrut(strut - fontTypeLabel.getPreferredSize().width + biggestLabelSize));	//add some space (the min length of this strut.
    p2.add(fontType);

    JPanel p3 = new JPanel(new FlowLayout(FlowLayout.LEFT));
    p3.add(maxSizeLabel);
    p3.add(Box.createHorizontalStrut(strut - maxSizeLabel.getPreferredSize().width + biggestLabelSize));	//add some space (the min length of this strut.
    // This row pairs a log file chooser with a size box and button, so a size can be set per file
    // here, apart from the global max size that save writes.
    p3.add(logFilesCombo);
    p3.add(maxSize);
    p3.add(setSizeButton);

    JPanel p3a = new JPanel(new FlowLayout(FlowLayout.LEFT));
    p3a.add(trimSizeLabel);
    p3a.add(Box.createHorizontalStrut(strut - trimSizeLabel.getPreferredSize().width + biggestLabelSize));	//add some space (the min length of this strut.
    p3a.add(trimSize);

    JPanel p9 = new JPanel(new FlowLayout(FlowLayout.LEFT));
    p9.add(dateFormatLabel);
    p9.add(Box.createHorizontalStrut(strut - dateFormatLabel.getPreferredSize().width + biggestLabelSize));	//add some space (the min length of this strut.
    p9.add(dateFormatText);

    // Twelve rows hold exactly the twelve components added below; the debug panel uses the same
    // grid so both tabs share row heights even though it fills only six.
    JPanel p7 = new JPanel(new GridLayout(12,1,10,10));
    p7.add(p1);
    p7.add(p2);
    p7.add(p3);
    p7.add(p3a);
    p7.add(p9);
    p7.add(insertLineCheck);
    p7.add(sameLineCheck);
    p7.add(combineOutAct);
    p7.add(combineOutErr);
    p7.add(combineActErr);
    p7.add(combineAll);
    p7.add(delTaskLog);
    
    JPanel p8 = new JPanel(new GridLayout(12,1,10,10));
    p8.add(emailDebugCheck);
    p8.add(dirListingDebugCheck);
    p8.add(syncDebugCheck);
    p8.add(varDebugCheck);
    p8.add(schedDebugCheck);
    p8.add(enableStatsCheck);

	JTabbedPane tp = new JTabbedPane();
	tp.add(p7, MessagesGui.getString("LogfileDialog.optionsTab"));
	tp.add(p8, MessagesGui.getString("LogfileDialog.debugTab"));

    getContentPane().add(p4, BorderLayout.NORTH);
    getContentPane().add(tp, BorderLayout.CENTER);

    
    /* Add Listeners */
    applyButton.addActionListener(this);
    helpButton.addActionListener(this);
    setSizeButton.addActionListener(this);
    
    logFilesCombo.addItemListener(new ItemListener() {
      @Override
	  public void itemStateChanged(ItemEvent e) {
        // Combo boxes fire one event for the deselected item and one for the selected item; only
        // the selection is handled, so the size lookup runs once per change.
        if (e.getID()!=ItemEvent.ITEM_STATE_CHANGED || e.getStateChange()!=ItemEvent.SELECTED) return;
        JComboBox<String> cb = (JComboBox<String>) e.getSource();
        String filename = (String) cb.getSelectedItem();
        // Shows the stored limit of the chosen file in maxSize, so Set Size starts from that
        // file's current value.
        int size = Log.getStoredMaxLogFileSize(filename);
        maxSize.setSelectedItem(Integer.toString(size));
      }
    });
    // Selecting the current trim size before the listener is attached keeps this initial fill from
    // writing it straight back to Log.
    trimSize.setSelectedItem(Integer.toString(Log.getTrimLogSize()));
    trimSize.addItemListener(new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
          if (e.getID()!=ItemEvent.ITEM_STATE_CHANGED || e.getStateChange()!=ItemEvent.SELECTED) return;
          // Unlike most fields, the trim size goes to Log as soon as it is chosen, without waiting
          // for Save; the items are all numeric, so parseInt cannot fail here.
          Log.setTrimLogSize(Integer.parseInt(trimSize.getSelectedItem().toString()));
        }
      });
    
    GuiUtils.centerMe(this);
    // Runs after the listeners are attached, so any change it makes to the log file or trim
    // selection goes through them.
    setSelected();
    setIconImage(MainToolbar.getApplicationImage());
    setVisible(true);
    new HelpFile(this);
	GuiUtils.addEscapeListener(this);

  }

  /*****************************************
  * actionPerformed
  *****************************************/

  @Override
public void actionPerformed(ActionEvent ae) {
    // Action commands default to the button text, so the localized Save and Help labels are
    // compared through the same message keys used to create them.
    String cmd = ae.getActionCommand();
    if (cmd.equals(MessagesGui.getString("All.save"))) {
      save();
    }
    else if (cmd.equals(MessagesGui.getString("All.help"))) {
      new HelpFile(MessagesGui.getString("Automize.logfileDialog"));
    }
    else if (cmd.equals("Set Size")) {
      setLogSize();
    }
  }

  
  private void setLogSize() {
    // Applies the size only to the file selected in logFilesCombo and takes effect at once; text
    // in maxSize that is not a number makes parseInt throw before anything is stored.
    Log.setMaxLogFileSize(Integer.parseInt(maxSize.getSelectedItem().toString()),logFilesCombo.getSelectedItem().toString());
    JOptionPane.showMessageDialog(null,"Size set!");
  }

 /*****************************************
  * setSelected
  *****************************************/

  void setSelected() {
    fontType             .setSelectedItem(Log.getFontType());
    fontSize             .setSelectedItem(Integer.toString(Log.getFontSize()));
    // Shows the global max size here, while choosing a file in logFilesCombo later replaces it
    // with that file's own stored size.
    maxSize           .setSelectedItem(Integer.toString(Log.getStoredMaxLogSize()));
    trimSize          .setSelectedItem(Integer.toString(Log.getTrimLogSize()));
    insertLineCheck      .setSelected(Log.isInsertLine());
    sameLineCheck        .setSelected(Log.isSameLine());            
    combineOutAct        .setSelected(Log.isCombineOutAct());
    combineOutErr        .setSelected(Log.isCombineOutErr(	));
    combineActErr        .setSelected(Log.isCombineActErr());
    combineAll           .setSelected(Log.isCombineAll());
    delTaskLog           .setSelected(Log.isDelTaskLog());
    dateFormatText		.setText(Log.getDateFormat());

    emailDebugCheck      .setSelected(Log.isEmailDebug());
	dirListingDebugCheck .setSelected(Log.isDirListingDebug());
	syncDebugCheck       .setSelected(Log.isSyncDebug());
	varDebugCheck        .setSelected(Log.isVarDebug());
	schedDebugCheck      .setSelected(Log.isSchedDebug());
	enableStatsCheck     .setSelected(Log.isStatsEnabled());

  }
    
  /*****************************************
  * save
  *****************************************/

  void save() {
    Log.setFontSize(Integer.parseInt(fontSize.getSelectedItem().toString()));
    Log.setFontType(fontType.getSelectedItem().toString());
    Log.setMaxLogSize(Integer.parseInt(maxSize.getSelectedItem().toString()));
    Log.setTrimLogSize(Integer.parseInt(trimSize.getSelectedItem().toString()));
    Log.setInsertLine(insertLineCheck.isSelected());
    Log.setSameLine(sameLineCheck.isSelected());     
    Log.setCombineOutAct(combineOutAct.isSelected());
    Log.setCombineOutErr(combineOutErr.isSelected());
    Log.setCombineActErr(combineActErr.isSelected());
    Log.setCombineAll(combineAll.isSelected());
    Log.setDelTaskLog(delTaskLog.isSelected());

	Log.setDateFormat(dateFormatText .getText());

    Log.setEmailDebug(emailDebugCheck.isSelected());
    Log.setDirListingDebug(dirListingDebugCheck.isSelected());
	Log.setSyncDebug(syncDebugCheck.isSelected());
    Log.setVarDebug(varDebugCheck.isSelected());
    Log.setSchedDebug(schedDebugCheck.isSelected());
    Log.setStatsEnabled(enableStatsCheck.isSelected());

    // Sent only after every setter above has run, so the engine is told to reload after all new
    // values are in Log; the window then closes.
    EngineLauncher.sendEngineServerMsg("RELOAD_LOG_SETTINGS");
    dispose();
  }

}
