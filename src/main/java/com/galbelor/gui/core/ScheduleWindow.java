/*
 * Edits one schedule in a modeless dialog. The constructor loads an existing schedule file or
 * starts a new Properties seeded with the task's title and type. It fills the widgets from the
 * Schedule.* keys, decoding the restriction lists with tick. Save calls save(), which validates
 * the fields, copies every widget back into the same props object (lists through ticked), writes
 * the file, notifies a running engine and refreshes the schedule tree. The dialog closes only when
 * save() returns true, so invalid input leaves it open for correction.
 */
package com.galbelor.gui.core;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.EngineLauncher;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.ReadData;
import com.galbelor.engine.core.Schedule;
import com.galbelor.engine.core.WriteData;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;
import com.galbelor.gui.MessagesGui;
import com.galbelor.gui.utils.FeedBack;
import com.galbelor.gui.utils.GuiUtils;
import com.galbelor.gui.utils.HelpFile;
import com.galbelor.gui.utils.IntegerDocument;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.DateFormatSymbols;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * The schedule editor: the task a schedule runs and the Schedule.* keys from which the engine
 * computes its runs. Save writes the schedule file and tells a running engine
 * (MODIFY_SCHEDULE for the edited file, ADD_SCHEDULE for a new one). A new schedule title saves
 * a new schedule beside the edited one.
 */
public class ScheduleWindow extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;
	/**
	 * The order must match the items of weeksOfYearBox (all, odd, even): save stores WEEKS_OF_YEAR
	 * at the box's selected index, and the constructor maps the stored value back to that index.
	 */
	private static final String[] WEEKS_OF_YEAR = { Schedule.ALL_WEEKS_OF_YEAR, Schedule.ODD_WEEKS_OF_YEAR,
			Schedule.EVEN_WEEKS_OF_YEAR };

	/** The edited schedule file, "" for a new schedule. */
	private final String path;
	/**
	 * The same object is read into the widgets and written back on save, so keys this dialog never
	 * shows are kept in the saved file.
	 */
	private final Properties props;

	JTextField scheduleTitleText, commentText, frequencyText, startDateText, endDateText;
	JComboBox taskBox, periodBox, hourBox, minuteBox, weeksOfYearBox;
	JCheckBox runCheck;
	JCheckBox[] hourChecks = new JCheckBox[24];
	JCheckBox[] dayChecks = new JCheckBox[7];
	JCheckBox[] weekChecks = new JCheckBox[5];
	JCheckBox[] dateChecks = new JCheckBox[31];
	JCheckBox[] monthChecks = new JCheckBox[12];
	JButton saveButton, cancelButton, helpButton;

	/**
	 * @param taskType type of the task the schedule runs (a new schedule's task)
	 * @param taskTitle title of that task
	 * @param edit true when path is an existing schedule file to edit
	 * @param path the schedule file
	 */
	public ScheduleWindow(JFrame frame, String taskType, String taskTitle, boolean edit, String path) {
		// The last argument false makes the dialog modeless, so the main window stays usable while
		// it is open.
		super(frame, MessagesGui.getString("ScheduleWindow.title"), false);
		// An edit whose path is null or names no file falls back to a new schedule, because loaded
		// stays null.
		Properties loaded = edit && path != null && new File(path).isFile() ? UtilityMethods.loadProperties(path) : null;
		this.path = loaded != null ? path : "";
		props = loaded != null ? loaded : new Properties();
		// Only a new schedule gets the task title and type from the arguments; an edited file
		// keeps its own.
		if (loaded == null) {
			props.setProperty("Task.TASK_TITLE", taskTitle == null ? "" : taskTitle);
			props.setProperty("Task.TASK_TYPE", taskType == null ? "" : taskType);
		}

		// Schedule tab
		String scheduleTitle = this.path.equals("") ? props.getProperty("Task.TASK_TITLE", "") : new File(this.path).getName();
		// The schedule title is the file name. A new schedule proposes its task's title, and an
		// edited one shows its current file name.
		scheduleTitleText = new JTextField(scheduleTitle, 25);
		Vector titles = new Vector();
		Vector taskFiles = ReadData.getTaskFiles();
		// Each distinct non-empty task title is added once, in the order ReadData.getTaskFiles
		// returns the files.
		for (int i = 0; i < taskFiles.size(); i++) {
			String t = ReadData.getPar(((File) taskFiles.get(i)).getPath(), "Task.TASK_TITLE");
			if (!t.equals("") && !titles.contains(t))
				titles.add(t);
		}
		String current = props.getProperty("Task.TASK_TITLE", "");
		// A title that no task file has, such as the title of a deleted task, is put first so it
		// can still be selected and kept.
		if (!current.equals("") && !titles.contains(current))
			titles.add(0, current);
		taskBox = new JComboBox(titles);
		taskBox.setSelectedItem(current);
		commentText = new JTextField(props.getProperty("Task.COMMENT", ""), 25);
		// The check box is ticked unless RUN is exactly "false"; a missing key counts as enabled.
		runCheck = new JCheckBox(MessagesGui.getString("ScheduleWindow.enabled"), !props.getProperty(Schedule.RUN, "true").equals("false"));
		periodBox = new JComboBox(new String[] { Messages.getString(Schedule.SECOND), Messages.getString(Schedule.MINUTE),
				Messages.getString(Schedule.HOUR), Messages.getString(Schedule.DAY), Messages.getString(Schedule.WEEK),
				Messages.getString(Schedule.MONTH) });
		// PERIOD is stored as this box's index, second through month. A missing value, or one
		// outside SCHEDULE_BY_SECOND..SCHEDULE_BY_MONTH, selects SCHEDULE_BY_DAY.
		periodBox.setSelectedIndex(parse(props.getProperty(Schedule.PERIOD), Schedule.SCHEDULE_BY_DAY, Schedule.SCHEDULE_BY_SECOND, Schedule.SCHEDULE_BY_MONTH));
		frequencyText = new JTextField(6);
		// The document is installed before setText, so the stored frequency is inserted through
		// it.
		frequencyText.setDocument(new IntegerDocument());
		frequencyText.setText(props.getProperty(Schedule.FREQUENCY, "1"));
		hourBox = new JComboBox(numbers(0, 23));
		// The items start at 0, so the index equals the hour, e.g. "7" selects "07". A bad or
		// out-of-range value selects 0.
		hourBox.setSelectedIndex(parse(props.getProperty(Schedule.HOUR), 0, 0, 23));
		minuteBox = new JComboBox(numbers(0, 59));
		minuteBox.setSelectedIndex(parse(props.getProperty(Schedule.MINUTE), 0, 0, 59));
		// The tooltip shows the current time in the same format that save validates dates against.
		String example = Schedule.SCHEDULE_CALCULATION_DATE_FORMAT.format(new Date());
		startDateText = new JTextField(props.getProperty(Schedule.START_DATE, ""), 20);
		startDateText.setToolTipText(MessagesGui.getString("ScheduleWindow.dateTooltip") + " " + example);
		endDateText = new JTextField(props.getProperty(Schedule.END_DATE, ""), 20);
		endDateText.setToolTipText(startDateText.getToolTipText());
		weeksOfYearBox = new JComboBox(new String[] { MessagesGui.getString("ScheduleWindow.allWeeks"),
				MessagesGui.getString("ScheduleWindow.oddWeeks"), MessagesGui.getString("ScheduleWindow.evenWeeks") });
		String woy = props.getProperty(Schedule.RUN_WEEKS_OF_YEAR, Schedule.ALL_WEEKS_OF_YEAR);
		// Any value other than the odd or even constant selects "all weeks".
		weeksOfYearBox.setSelectedIndex(woy.equals(Schedule.ODD_WEEKS_OF_YEAR) ? 1 : woy.equals(Schedule.EVEN_WEEKS_OF_YEAR) ? 2 : 0);

		JPanel schedulePanel = new JPanel(new GridBagLayout());
		int row = 0;
		// addRow returns the next free grid row, so each call places its field below the previous
		// one.
		row = addRow(schedulePanel, row, Messages.getString("Schedule.SCHEDULE_TITLE"), scheduleTitleText);
		row = addRow(schedulePanel, row, Messages.getString("Task.TASK_TITLE"), taskBox);
		row = addRow(schedulePanel, row, Messages.getString("Task.COMMENT"), commentText);
		row = addRow(schedulePanel, row, "", runCheck);
		row = addRow(schedulePanel, row, Messages.getString("Schedule.PERIOD"), periodBox);
		row = addRow(schedulePanel, row, Messages.getString("Schedule.FREQUENCY"), frequencyText);
		row = addRow(schedulePanel, row, Messages.getString("Schedule.HOUR"), hourBox);
		row = addRow(schedulePanel, row, Messages.getString("Schedule.MINUTE"), minuteBox);
		row = addRow(schedulePanel, row, Messages.getString("Schedule.START_DATE"), startDateText);
		row = addRow(schedulePanel, row, Messages.getString("Schedule.END_DATE"), endDateText);
		row = addRow(schedulePanel, row, MessagesGui.getString("ScheduleWindow.weeksOfYear"), weeksOfYearBox);
		JLabel note = new JLabel(MessagesGui.getString("ScheduleWindow.listsNote"));
		// The note is the last row, so its returned row number is not needed.
		addRow(schedulePanel, row, "", note);

		// Restriction lists; none ticked means any.
		DateFormatSymbols symbols = new DateFormatSymbols();
		// Hour boxes stand for 0..23 directly (first = 0 in tick and ticked); the other lists are
		// stored starting from 1.
		for (int i = 0; i < 24; i++)
			hourChecks[i] = new JCheckBox(Integer.toString(i));
		for (int i = 0; i < 7; i++)
			dayChecks[i] = new JCheckBox(symbols.getWeekdays()[i + 1]);
		for (int i = 0; i < 5; i++)
			weekChecks[i] = new JCheckBox(MessagesGui.getString("ScheduleWindow.week") + " " + (i + 1));
		for (int i = 0; i < 31; i++)
			dateChecks[i] = new JCheckBox(Integer.toString(i + 1));
		// getMonths is indexed from 0, so box 0 is the first month and is stored as 1.
		for (int i = 0; i < 12; i++)
			monthChecks[i] = new JCheckBox(symbols.getMonths()[i]);
		// Example: RUN_DAYS "2,6" ticks dayChecks[1] and dayChecks[5]. An empty list ticks
		// nothing, which means any day.
		tick(hourChecks, props.getProperty(Schedule.RUN_HOURS, ""), 0);
		tick(dayChecks, props.getProperty(Schedule.RUN_DAYS, ""), 1);
		tick(weekChecks, props.getProperty(Schedule.RUN_WEEKS, ""), 1);
		tick(dateChecks, props.getProperty(Schedule.RUN_DATES, ""), 1);
		tick(monthChecks, props.getProperty(Schedule.RUN_MONTHS, ""), 1);
		JPanel daysPanel = new JPanel(new BorderLayout(10, 10));
		daysPanel.add(grid(dayChecks, 7, MessagesGui.getString("ScheduleWindow.weekdays")), BorderLayout.NORTH);
		daysPanel.add(grid(weekChecks, 5, Messages.getString("Schedule.RUN_WEEKS")), BorderLayout.CENTER);

		JTabbedPane tabs = new JTabbedPane();
		tabs.add(MessagesGui.getString("ScheduleWindow.scheduleTab"), schedulePanel);
		// Six columns put the 24 hours in four rows.
		tabs.add(Messages.getString("Schedule.RUN_HOURS"), grid(hourChecks, 6, Messages.getString("Schedule.RUN_HOURS")));
		tabs.add(Messages.getString("Schedule.RUN_DAYS"), daysPanel);
		tabs.add(Messages.getString("Schedule.RUN_DATES"), grid(dateChecks, 7, Messages.getString("Schedule.RUN_DATES")));
		tabs.add(Messages.getString("Schedule.RUN_MONTHS"), grid(monthChecks, 4, Messages.getString("Schedule.RUN_MONTHS")));

		saveButton = new JButton(MessagesGui.getString("All.save"));
		cancelButton = new JButton(MessagesGui.getString("All.cancel"));
		helpButton = new JButton(MessagesGui.getString("All.help"));
		saveButton.addActionListener(this);
		cancelButton.addActionListener(this);
		helpButton.addActionListener(this);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttons.add(saveButton);
		buttons.add(cancelButton);
		buttons.add(helpButton);
		buttons.add(new FeedBack(this.getClass().getName()).getButton());

		getContentPane().setLayout(new BorderLayout(10, 10));
		getContentPane().add(buttons, BorderLayout.NORTH);
		getContentPane().add(tabs, BorderLayout.CENTER);
		// pack sizes the dialog before centerMe, so the centering uses the real size.
		pack();
		GuiUtils.centerMe(this);
		setVisible(true);
		new HelpFile(this);
	}

	public void actionPerformed(ActionEvent ae) {
		Object src = ae.getSource();
		// The dialog closes only after a successful save; a failed save leaves the input in place
		// for correction.
		if (src == saveButton) {
			if (save())
				dispose();
		} else if (src == cancelButton) {
			dispose();
		} else if (src == helpButton) {
			new HelpFile(getTitle());
		}
	}

	/**
	 * Checks the fields, writes the schedule file and tells a running engine.
	 * @return true when saved
	 */
	boolean save() {
		try {
			String title = scheduleTitleText.getText().trim();
			// The title becomes a file name, so blanks and names containing \ / : * ? " < > | are
			// refused, e.g. "Daily/Backup".
			if (title.equals("") || title.matches(".*[\\\\/:*?\"<>|].*")) {
				error(MessagesGui.getString("ScheduleWindow.invalidTitle"));
				return false;
			}
			if (taskBox.getSelectedItem() == null) {
				error(MessagesGui.getString("ScheduleWindow.noTask"));
				return false;
			}
			// Text that is not a number parses to -1, so it is rejected together with 0 and
			// negative values.
			int frequency = parse(frequencyText.getText(), -1, Integer.MIN_VALUE, Integer.MAX_VALUE);
			if (frequency < 1) {
				error(MessagesGui.getString("ScheduleWindow.badFrequency"));
				return false;
			}
			String start = startDateText.getText().trim();
			String end = endDateText.getText().trim();
			for (String date : new String[] { start, end }) {
				// parse with a ParsePosition returns null instead of throwing on a date it cannot
				// read. An empty field is allowed and saved as "".
				if (!date.equals("") && Schedule.SCHEDULE_CALCULATION_DATE_FORMAT.parse(date, new java.text.ParsePosition(0)) == null) {
					error(MessagesGui.getString("ScheduleWindow.badDate") + " " + Schedule.SCHEDULE_CALCULATION_DATE_FORMAT.format(new Date()));
					return false;
				}
			}
			// The edited file keeps its path; a new title is a new schedule in the same folder.
			boolean add = path.equals("") || !new File(path).getName().equals(title);
			File folder = path.equals("") ? new File(Paths.SCHEDULES_FOLDER) : new File(path).getParentFile();
			String savePath = add ? new File(folder, title).getPath() : path;
			// An added schedule never overwrites an existing file. An edit under the same title
			// writes over its own file.
			if (add && new File(savePath).exists()) {
				error(MessagesGui.getString("ScheduleWindow.exists") + " " + title);
				return false;
			}
			String taskTitle = taskBox.getSelectedItem().toString();
			props.setProperty("Task.TASK_TITLE", taskTitle);
			// The type comes from the chosen task's file. An empty result keeps the type already
			// stored.
			String taskType = ReadData.getPar(ReadData.getTaskFilepath(taskTitle), "Task.TASK_TYPE");
			if (!taskType.equals(""))
				props.setProperty("Task.TASK_TYPE", taskType);
			props.setProperty("Task.COMMENT", commentText.getText());
			props.setProperty(Schedule.RUN, Boolean.toString(runCheck.isSelected()));
			// The period, hour and minute are stored as box indexes, which equal the values the
			// constructor reads back.
			props.setProperty(Schedule.PERIOD, Integer.toString(periodBox.getSelectedIndex()));
			props.setProperty(Schedule.FREQUENCY, Integer.toString(frequency));
			props.setProperty(Schedule.HOUR, Integer.toString(hourBox.getSelectedIndex()));
			props.setProperty(Schedule.MINUTE, Integer.toString(minuteBox.getSelectedIndex()));
			props.setProperty(Schedule.START_DATE, start);
			props.setProperty(Schedule.END_DATE, end);
			props.setProperty(Schedule.RUN_HOURS, ticked(hourChecks, 0));
			props.setProperty(Schedule.RUN_DAYS, ticked(dayChecks, 1));
			props.setProperty(Schedule.RUN_WEEKS, ticked(weekChecks, 1));
			props.setProperty(Schedule.RUN_DATES, ticked(dateChecks, 1));
			props.setProperty(Schedule.RUN_MONTHS, ticked(monthChecks, 1));
			props.setProperty(Schedule.RUN_WEEKS_OF_YEAR, WEEKS_OF_YEAR[weeksOfYearBox.getSelectedIndex()]);
			WriteData.writeScheduleData(savePath, props);

			String msg = MessagesGui.getString("ScheduleWindow.saved");
			if (EngineLauncher.isEngineRunning()) {
				// The engine receives the command and the saved file's path joined by "^", ADD for
				// a new or renamed schedule and MODIFY otherwise.
				EngineLauncher.sendEngineServerMsg((add ? "ADD_SCHEDULE^" : "MODIFY_SCHEDULE^") + savePath);
				msg = MessagesGui.getString("ScheduleWindow.sentToEngine");
			}
			GlobalsGui.statusLabel.setText(msg + " " + title);
			// The tree is refreshed only when a SchedulePane exists.
			if (SchedulePane.schedulePane != null)
				SchedulePane.refreshTree();
			return true;
		} catch (Exception e) {
			Log.debug(e);
			error(e.toString());
			return false;
		}
	}

	private void error(String msg) {
		JOptionPane.showMessageDialog(this, msg, MessagesGui.getString("All.error"), JOptionPane.ERROR_MESSAGE);
	}

	private static int addRow(JPanel p, int row, String label, JComponent field) {
		// The label goes in the first column, aligned right, and the field in column 1, aligned
		// left, on the given row.
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = row;
		c.insets = new Insets(3, 8, 3, 8);
		c.anchor = GridBagConstraints.EAST;
		p.add(new JLabel(label), c);
		c.gridx = 1;
		c.anchor = GridBagConstraints.WEST;
		p.add(field, c);
		return row + 1;
	}

	private static JPanel grid(JCheckBox[] checks, int columns, String title) {
		// A row count of 0 lets GridLayout add rows as needed, e.g. 31 dates in 7 columns take 5
		// rows.
		JPanel p = new JPanel(new GridLayout(0, columns, 4, 4));
		for (JCheckBox c : checks)
			p.add(c);
		JPanel outer = new JPanel(new BorderLayout(5, 5));
		outer.add(new JLabel(title + " (" + MessagesGui.getString("ScheduleWindow.noneIsAny") + ")"), BorderLayout.NORTH);
		outer.add(p, BorderLayout.CENTER);
		// The left-aligned FlowLayout keeps the grid at its preferred size instead of stretching
		// it across the tab.
		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
		top.add(outer);
		return top;
	}

	private static String[] numbers(int from, int to) {
		String[] n = new String[to - from + 1];
		for (int i = from; i <= to; i++)
			n[i - from] = (i < 10 ? "0" : "") + i;
		return n;
	}

	private static int parse(String s, int def, int min, int max) {
		try {
			int i = Integer.parseInt(s.trim());
			// An out-of-range value yields the default rather than the nearest bound, e.g.
			// parse("25", 0, 0, 23) gives 0. A null or non-numeric string also gives the default.
			return i < min || i > max ? def : i;
		} catch (Exception e) {
			return def;
		}
	}

	/** Ticks the boxes of a comma list; box i stands for the number i + first. */
	private static void tick(JCheckBox[] checks, String list, int first) {
		StringTokenizer st = new StringTokenizer(list, ", ");
		while (st.hasMoreTokens()) {
			// Commas and spaces both split tokens. A token out of range parses to -1 and is
			// skipped, since every valid value is at least first (0 or 1); e.g. hours "3, 25"
			// ticks only box 3.
			int i = parse(st.nextToken(), -1, first, first + checks.length - 1);
			if (i >= 0)
				checks[i - first].setSelected(true);
		}
	}

	/** The comma list of the ticked boxes, "" when none is ticked. */
	private static String ticked(JCheckBox[] checks, int first) {
		StringBuffer list = new StringBuffer();
		// Example: ticked hour boxes 0 and 13 give "0,13".
		for (int i = 0; i < checks.length; i++) {
			if (checks[i].isSelected())
				list.append(list.length() > 0 ? "," : "").append(i + first);
		}
		return list.toString();
	}
}
