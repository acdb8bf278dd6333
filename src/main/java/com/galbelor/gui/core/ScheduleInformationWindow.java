/*
 * Shows three tabbed tables of schedule information and lets the user reload or export them. The
 * active and completed/suspended tables come from the running engine: a request string is sent
 * through EngineLauncher.getEngineReply and the reply is parsed into a Vector of row Vectors. The
 * third table has one row per schedule file from ReadData, mixing file parameters with engine
 * variables. Each row Vector is also its DefaultTableModel's data, so refreshing means clearing
 * and refilling it, then calling setDataVector again.
 */
package com.galbelor.gui.core;

import com.galbelor.engine.Engine;
import com.galbelor.engine.Messages;
import com.galbelor.engine.core.EngineLauncher;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.ReadData;
import com.galbelor.engine.core.Schedule;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.utils.Log;
import com.galbelor.gui.MessagesGui;
import com.galbelor.gui.utils.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

/**
 * <p>
 * Title: ScheduleInformationWindow
 * </p>
 * <p>
 * Description: Displays current schedule information for this (engine) instance. Can display information
 * for recent schedules.
 * </p>
 */
public class ScheduleInformationWindow extends JFrame implements ActionListener {

  private static final long serialVersionUID = 1L;

  private JTable               currentSchedulesTable;

  private JTable               recentSchedulesTable;

  private JTable               allSchedulesTable;

  private DefaultTableModel    currentSchedulesModel;

  private DefaultTableModel    recentSchedulesModel;

  private DefaultTableModel    allSchedulesModel;

  /**
   * Rows for the active tab, one Vector of String cells per "#"-separated record. The model keeps
   * this same Vector as its data, so saveData exports exactly what the table was last given.
   */
  private Vector               currentSchedulesVectorData;

  /**
   * Same shape as currentSchedulesVectorData, filled from the engine's recent-schedules reply.
   */
  private Vector               recentSchedulesVectorData;

  /**
   * Rows for the All Schedules tab, one Vector per schedule file, in the column order of
   * allSchedulesColumnNames.
   */
  private Vector               allSchedulesVectorData;

  /**
   * setDataVector pads or trims every row to the number of names here, so a record "A#10:00#x"
   * keeps only [A, 10:00] in a two-column table.
   */
  private Vector               currentSchedulesColumnNames;

  private Vector               recentSchedulesColumnNames;

  private Vector               allSchedulesColumnNames;

  private JButton              refreshButton;

  private JButton              saveButton;

  /**
   * Used both as header text and as the identifiers that getColumn looks up when the minimum
   * widths are set.
   */
  private String               scheduleTitle = "Schedule Title";

  private String               scheduleTime  = "Start Time";

  /**
   * Creates a new frame.
   */
  public ScheduleInformationWindow() {

    setTitle("Schedule information - current engine instance");

    Toolkit toolkit = Toolkit.getDefaultToolkit();
    Dimension scrnSize = toolkit.getScreenSize();
    // Integer arithmetic gives 75% of the screen width and 65% of its height; a 1920x1080 screen
    // yields a 1440x702 frame.
    int frameWidth = scrnSize.width * 15 / 20;
    int frameHeight = scrnSize.height * 13 / 20;
    setBounds(new Rectangle(0, 0, frameWidth, frameHeight));

    getContentPane().setLayout(new BorderLayout(10, 10));

    setIconImage(MainToolbar.getApplicationImage());

    // Current schedules table
    currentSchedulesColumnNames = new Vector();
    currentSchedulesColumnNames.add(scheduleTitle);
    currentSchedulesColumnNames.add(scheduleTime);
    currentSchedulesVectorData = new Vector();
    currentSchedulesModel = new DefaultTableModel();
    // Columns are set before the engine is queried, so if refreshCurrentVectorData returns early
    // the table still has both headers and no rows.
    currentSchedulesModel.setDataVector(currentSchedulesVectorData, currentSchedulesColumnNames);
    refreshCurrentVectorData();
    currentSchedulesTable = new JTable(currentSchedulesModel);
    currentSchedulesTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    currentSchedulesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    currentSchedulesTable.getTableHeader().setReorderingAllowed(false);
    // getColumn finds a column by its identifier, which here is the header text, so these strings
    // must match the names added above.
    currentSchedulesTable.getColumn(scheduleTitle).setMinWidth(200);
    currentSchedulesTable.getColumn(scheduleTime).setMinWidth(200);
    JScrollPane currentSchedulesScrollPane = new JScrollPane(currentSchedulesTable,
        JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
    JPanel currentSchedulesPanel = new JPanel(new BorderLayout());
    currentSchedulesPanel.add(currentSchedulesScrollPane, BorderLayout.CENTER);

    // Recent schedules table
    recentSchedulesColumnNames = new Vector();
    recentSchedulesColumnNames.add(scheduleTitle);
    recentSchedulesColumnNames.add(scheduleTime);
    recentSchedulesVectorData = new Vector();
    recentSchedulesModel = new DefaultTableModel();
    // The refresh comes first here; the next call installs the headers when the refresh returns
    // early, and otherwise repeats the model update with the same Vector.
    refreshRecentVectorData();
    recentSchedulesModel.setDataVector(recentSchedulesVectorData, recentSchedulesColumnNames);
    recentSchedulesTable = new JTable(recentSchedulesModel);
    recentSchedulesTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    recentSchedulesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    recentSchedulesTable.getTableHeader().setReorderingAllowed(false);
    JScrollPane recentSchedulesScrollPane = new JScrollPane(recentSchedulesTable,
        JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
    JPanel recentSchedulesPanel = new JPanel(new BorderLayout());
    recentSchedulesPanel.add(recentSchedulesScrollPane, BorderLayout.CENTER);

    // All schedules table
    allSchedulesColumnNames = new Vector();
    allSchedulesColumnNames.add(Messages.getString("Task.TASK_TYPE"));
    allSchedulesColumnNames.add(Messages.getString("Schedule.SCHEDULE_TITLE"));
    allSchedulesColumnNames.add(Messages.getString("Task.TASK_TITLE"));
    allSchedulesColumnNames.add(Messages.getString("Task.COMMENT"));
    allSchedulesColumnNames.add(Messages.getString(Schedule.NEXT_RUN));
    allSchedulesColumnNames.add(Messages.getString(Schedule.LAST_SCHEDULED_RUN));
    allSchedulesColumnNames.add(Messages.getString(Schedule.LAST_SCHEDULED_RUN_EXIT_CODE));
    allSchedulesColumnNames.add(Messages.getString("Schedule.FREQUENCY"));
    allSchedulesColumnNames.add(Messages.getString("Schedule.PERIOD"));
    allSchedulesColumnNames.add(Messages.getString("Schedule.HOUR"));
    allSchedulesColumnNames.add(Messages.getString("Schedule.MINUTE"));
    allSchedulesColumnNames.add(Messages.getString("Schedule.RUN_HOURS"));
    allSchedulesColumnNames.add(Messages.getString("Schedule.RUN_DAYS"));
    allSchedulesColumnNames.add(Messages.getString("Schedule.RUN_MONTHS"));
    allSchedulesColumnNames.add(Messages.getString("Schedule.RUN_DATES"));
    allSchedulesColumnNames.add(Messages.getString("Schedule.RUN_WEEKS"));
    allSchedulesColumnNames.add(Messages.getString("Schedule.START_DATE"));
    allSchedulesColumnNames.add(Messages.getString("Schedule.END_DATE"));
    allSchedulesVectorData = new Vector();
    allSchedulesModel = new DefaultTableModel();
    allSchedulesModel.setDataVector(allSchedulesVectorData, allSchedulesColumnNames);
    allSchedulesTable = new JTable(allSchedulesModel);
    // With auto resize off the 18 columns are not squeezed into the frame width; the horizontal
    // scroll bar is used instead.
    allSchedulesTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    allSchedulesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    allSchedulesTable.getTableHeader().setReorderingAllowed(false);
    // This table is read from the schedule files only here; the Refresh button does not reload it.
    refreshAllVectorData();
    JScrollPane allSchedulesScrollPane = new JScrollPane(allSchedulesTable,
        JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
    JPanel allSchedulesPanel = new JPanel(new BorderLayout());
    allSchedulesPanel.add(allSchedulesScrollPane, BorderLayout.CENTER);

    // Tabbed
    JTabbedPane tp = new JTabbedPane();
    tp.addTab("Active Schedules", currentSchedulesPanel);
    tp.addTab("Completed/Suspended Schedules", recentSchedulesPanel);
    tp.addTab("All Schedules", allSchedulesPanel);

    getContentPane().add(tp, BorderLayout.CENTER);

    // Buttons
    refreshButton = new JButton("Refresh");
    refreshButton.addActionListener(this);
    saveButton = new JButton("Save");
    saveButton.addActionListener(this);

    JPanel topPanel = new JPanel(new FlowLayout());
    topPanel.add(refreshButton);
    topPanel.add(saveButton);

    getContentPane().add(topPanel, BorderLayout.NORTH);

    GuiUtils.centerMe(this);

    // The frame shows itself when constructed, so callers only need to create it.
    setVisible(true);

  }

  /**
   * Called when action happens.
   * 
   * @param e
   *          ActionEvent
   */
  public void actionPerformed(ActionEvent e) {

    Object evt = e.getSource();

    // Refresh
    if (evt == refreshButton) {
      // Each call queries the engine separately; if it gives no reply, each shows its own error
      // dialog and leaves its table unchanged.
      refreshCurrentVectorData();
      refreshRecentVectorData();
    }
    else if (evt == saveButton) {
      saveData();
    }

  }

  /**
   * Export data to file.
   */
  private void saveData() {
    try {
      JFileChooser chooser = new JFileChooser();
      chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      // The open dialog picks the target file; FileWriter then creates it or overwrites its
      // contents.
      int returnVal = chooser.showOpenDialog(this);
      if (returnVal == JFileChooser.APPROVE_OPTION) {
        String file = chooser.getSelectedFile().getPath();
        BufferedWriter bw = new BufferedWriter(new FileWriter(file));

        // Currently active schedules
        bw.write("Current Schedules");
        bw.newLine();

        // Rows are written as last loaded, not re-queried, and column headers are not written; the
        // row [A, 10:00] becomes "A", tab, "10:00", tab.
        for (int i = 0; i < currentSchedulesVectorData.size(); i++) {
          Vector v = (Vector) currentSchedulesVectorData.get(i);
          for (int j = 0; j < v.size(); j++) {
            // Cells are tokens from StringTokenizer, but the model pads a short record with null
            // cells, which are written as empty fields. Every cell, including the last, is
            // followed by a tab.
            if (v.get(j) != null)
              bw.write(v.get(j).toString());
            bw.write("\t");
          }
          bw.newLine();
        }

        // A blank line separates the three sections.
        bw.newLine();

        // Recently completed schedules
        bw.write("Recent Schedules");
        bw.newLine();

        for (int i = 0; i < recentSchedulesVectorData.size(); i++) {
          Vector v = (Vector) recentSchedulesVectorData.get(i);
          for (int j = 0; j < v.size(); j++) {
            if (v.get(j) != null)
              bw.write(v.get(j).toString());
            bw.write("\t");
          }
          bw.newLine();
        }

        bw.newLine();

        // All schedules
        bw.write("All Schedules");
        bw.newLine();

        // Null cells from model padding become empty fields here as well, so all three sections
        // share one layout.
        for (int i = 0; i < allSchedulesVectorData.size(); i++) {
          Vector v = (Vector) allSchedulesVectorData.get(i);
          for (int j = 0; j < v.size(); j++) {
            Object cell = v.get(j);
            if (cell != null) {
              bw.write(cell.toString());
            }
            else {
              bw.write("");
            }
            bw.write("\t");
          }
          bw.newLine();
        }

        bw.close();
        JOptionPane.showMessageDialog(this, "Schedule information saved to: " + file);
      }

    }
    catch (Exception e) {
      // Any failure, including one from FileWriter or a write, only goes to Log.debug; no dialog
      // appears and the success message is skipped.
      Log.debug(e);
    }
  }

  /**
   * Reads currently active schedules from engine.
   */
  private void refreshCurrentVectorData() {
    // The whole reply is one string; null means the engine gave no reply.
    String info = EngineLauncher.getEngineReply("GET_ACTIVE_SCHEDULES_INFORMATION");
    if (info == null) {
      // The message names the engine port; it is logged and shown, and the return leaves the
      // previous rows in place.
      String out = MessagesGui.getString("GuiEngineUtils.engSerNoRepMsg")
          + Paths.line + MessagesGui.getString("GuiEngineUtils.engSerFai1Msg")
          + Engine.getEnginePort()
          + MessagesGui.getString("GuiEngineUtils.engSerFai2Msg");
      Log.log(Log.act, out);
      JOptionPane.showMessageDialog(null, out, MessagesGui.getString("All.error"),
          JOptionPane.ERROR_MESSAGE);
      return;
    }
    // A reply equal to the engine's shutdown message is an error, not schedule data.
    if (info.equals(Messages.getString("EngineLauncher.engShutdownMsg"))) {
      JOptionPane.showMessageDialog(null, Messages.getString("EngineLauncher.engShutdownMsg"),
          MessagesGui.getString("All.error"), JOptionPane.ERROR_MESSAGE);
      return;
    }
    // Rows are cleared only once the reply is known to be usable, so a failed refresh keeps the
    // old table.
    currentSchedulesVectorData.removeAllElements();
    // Records split on "^", fields on "#". StringTokenizer skips empty tokens, so "A##x" gives [A,
    // x] with later cells shifted left, and an empty reply gives no rows.
    StringTokenizer st = new StringTokenizer(info, "^");
    while (st.hasMoreTokens()) {
      // Prepending reverses the reply order: "A#10:00^B#11:00" gives the row [B, 11:00] above [A,
      // 10:00].
      StringTokenizer st1 = new StringTokenizer(st.nextToken(), "#");
      Vector currentVector = new Vector();
      while (st1.hasMoreTokens()) {
        currentVector.add(st1.nextToken());
      }
      // Insert at the beginning
      currentSchedulesVectorData.add(0, currentVector);
    }
    // Passing the same Vector again makes the model pad or trim the new rows and tell the table
    // its data changed.
    currentSchedulesModel.setDataVector(currentSchedulesVectorData, currentSchedulesColumnNames);
  }

  /**
   * Reads recently completed schedules from engine.
   */
  private void refreshRecentVectorData() {
    // Same checks and parsing as refreshCurrentVectorData, applied to the recent-schedules reply.
    String info = EngineLauncher.getEngineReply("GET_RECENT_SCHEDULES_INFORMATION");
    if (info == null) {
      String out = MessagesGui.getString("GuiEngineUtils.engSerNoRepMsg")
          + Paths.line + MessagesGui.getString("GuiEngineUtils.engSerFai1Msg")
          + Engine.getEnginePort()
          + MessagesGui.getString("GuiEngineUtils.engSerFai2Msg");
      Log.log(Log.act, out);
      JOptionPane.showMessageDialog(null, out, MessagesGui.getString("All.error"),
          JOptionPane.ERROR_MESSAGE);
      return;
    }
    if (info.equals(Messages.getString("EngineLauncher.engShutdownMsg"))) {
      JOptionPane.showMessageDialog(null, Messages.getString("EngineLauncher.engShutdownMsg"),
          MessagesGui.getString("All.error"), JOptionPane.ERROR_MESSAGE);
      return;
    }
    // Cleared after both checks pass, for the same reason as in refreshCurrentVectorData.
    recentSchedulesVectorData.removeAllElements();
    StringTokenizer st = new StringTokenizer(info, "^");
    while (st.hasMoreTokens()) {
      StringTokenizer st1 = new StringTokenizer(st.nextToken(), "#");
      Vector currentVector = new Vector();
      while (st1.hasMoreTokens()) {
        currentVector.add(st1.nextToken());
      }
      // Insert at the beginning
      recentSchedulesVectorData.add(0, currentVector);
    }
    recentSchedulesModel.setDataVector(recentSchedulesVectorData, recentSchedulesColumnNames);
  }

  /**
   * Reads all schedule files and extracts information for schedules.
   */
  private void refreshAllVectorData() {
    // Rebuilt from scratch each call; rows follow the order of the list from
    // ReadData.getScheduleFiles.
    allSchedulesVectorData.removeAllElements();
    Vector fileList = ReadData.getScheduleFiles();
    for (int i = 0; i < fileList.size(); i++) {
      Vector currentTaskVector = new Vector();
      File f = (File) fileList.get(i);
      // Each value is read from the schedule file by its key; the task title is read first but
      // added third, after the schedule title.
      String taskTitle = ReadData.getPar(f.getAbsolutePath(), "Task.TASK_TITLE");
      // The stored task type is itself used as a message key, so the localized text is shown.
      currentTaskVector.add(Messages.getString(ReadData.getPar(f.getAbsolutePath(), "Task.TASK_TYPE")));
      // The schedule title (the file name) comes before the task title, as in the headers.
      currentTaskVector.add(f.getName());
      currentTaskVector.add(taskTitle);
      currentTaskVector.add(ReadData.getPar(f.getAbsolutePath(), "Task.COMMENT"));
      // The schedule variables are named "<schedule file name>::<name>", as the engine writes them.
      currentTaskVector
          .add(GetVariables.getTaskVariableValue(f.getName() + "::NextScheduledRun"));
      currentTaskVector.add(GetVariables.getTaskVariableValue(f.getName() + "::LastScheduledRun"));
      currentTaskVector.add(GetVariables.getTaskVariableValue(f.getName() + "::LastScheduledRunExitCode"));
      currentTaskVector.add(ReadData.getPar(f.getAbsolutePath(), "Schedule.FREQUENCY"));
      // The period is stored as a code from "0" to "5" and shown as a localized unit name, so "3"
      // becomes the text for Schedule.DAY; any other value is shown unchanged.
      String period = ReadData.getPar(f.getAbsolutePath(), "Schedule.PERIOD");
      if (period.equals("0"))
        period = Messages.getString("Schedule.SECOND");
      else if (period.equals("1"))
        period = Messages.getString("Schedule.MINUTE");
      else if (period.equals("2"))
        period = Messages.getString("Schedule.HOUR");
      else if (period.equals("3"))
        period = Messages.getString("Schedule.DAY");
      else if (period.equals("4"))
        period = Messages.getString("Schedule.WEEK");
      else if (period.equals("5"))
        period = Messages.getString("Schedule.MONTH");
      currentTaskVector.add(period);
      currentTaskVector.add(ReadData.getPar(f.getAbsolutePath(), "Schedule.HOUR"));
      currentTaskVector.add(ReadData.getPar(f.getAbsolutePath(), "Schedule.MINUTE"));
      currentTaskVector.add(ReadData.getPar(f.getAbsolutePath(), "Schedule.RUN_HOURS"));
      currentTaskVector.add(ReadData.getPar(f.getAbsolutePath(), "Schedule.RUN_DAYS"));
      currentTaskVector.add(ReadData.getPar(f.getAbsolutePath(), "Schedule.RUN_MONTHS"));
      currentTaskVector.add(ReadData.getPar(f.getAbsolutePath(), "Schedule.RUN_DATES"));
      currentTaskVector.add(ReadData.getPar(f.getAbsolutePath(), "Schedule.RUN_WEEKS"));
      currentTaskVector.add(ReadData.getPar(f.getAbsolutePath(), "Schedule.START_DATE"));
      currentTaskVector.add(ReadData.getPar(f.getAbsolutePath(), "Schedule.END_DATE"));
      // Each row has 18 cells, matching the 18 headers; adding or moving a column needs the same
      // change in both lists.
      allSchedulesVectorData.add(currentTaskVector);
    }
    // Hands the refilled Vector back to the model so the table shows the new rows.
    allSchedulesModel.setDataVector(allSchedulesVectorData, allSchedulesColumnNames);
  }

}
