/*
 * Starts the Manager and builds its main frame. main selects the stored program, initializes the
 * log and the locale, then builds the window; any exception from these steps is only logged. The
 * constructor places the tool bar at the top, the Tasks and Schedules tabs in the center and the
 * shared GlobalsGui status label at the bottom. It then shows the frame and, when
 * EngineSettings.startEngine() is true, starts the engine through startEngine. That method runs
 * the launcher on its own thread and reports the outcome to the status label on the Swing event
 * thread.
 */
package com.galbelor.gui.core;

import com.galbelor.engine.Engine;
import com.galbelor.engine.core.EngineLauncher;
import com.galbelor.engine.core.Programs;
import com.galbelor.engine.utils.Log;
import com.galbelor.gui.MessagesGui;
import com.galbelor.gui.utils.GuiUtils;
import com.galbelor.gui.utils.HelpFile;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * The Manager's main window: tool bar, a Tasks tab, a Schedules tab and the status bar. It starts
 * the engine when the engine settings say so.
 */
public class MainWindow extends JFrame {

	private static final long serialVersionUID = 1L;

	public static void main(String[] args) {
		try {
			Programs.setStoredProgram(Programs.Automize);
			Log.initialize();
			Engine.resetApplicationLocale();
			new MainWindow();
		} catch (Exception ex) {
			Log.debug(ex);
		}
	}

	public MainWindow() {
		super(Programs.getProgramDisplayString() + " " + Engine.getVersion());
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		Dimension scrnSize = Toolkit.getDefaultToolkit().getScreenSize();
		// The frame takes three quarters of each screen dimension, e.g. 1920x1080 gives 1440x810.
		// The origin at 0,0 is replaced when GuiUtils.centerMe runs below.
		setBounds(new Rectangle(0, 0, scrnSize.width * 15 / 20, scrnSize.height * 15 / 20));
		setIconImage(MainToolbar.getApplicationImage());
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new MainToolbar(this), BorderLayout.NORTH);
		JTabbedPane tabs = new JTabbedPane();
		tabs.add(MessagesGui.getString("MainWindow.tasksTab"), new TaskPane(this).getTaskPane());
		tabs.add(MessagesGui.getString("MainWindow.schedulesTab"), new SchedulePane(this).getMainSplitPane());
		getContentPane().add(tabs, BorderLayout.CENTER);
		// The status label is a static shared with the other panes (ScheduleWindow and TaskPane
		// set its text), so this frame only borders it and places it.
		GlobalsGui.statusLabel.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
		getContentPane().add(GlobalsGui.statusLabel, BorderLayout.SOUTH);
		GuiUtils.centerMe(this);
		setVisible(true);
		SchedulePane.startupConfiguration();
		new HelpFile(this);
		if (EngineSettings.startEngine())
			startEngine();
	}

	/**
	 * Starts the engine unless it runs, and shows the launcher's outcome in the status bar.
	 */
	private void startEngine() {
		GlobalsGui.statusLabel.setText(MessagesGui.getString("MainWindow.startingEngine"));
		final EngineLauncher launcher = new EngineLauncher();
		launcher.start();
		// A separate waiting thread makes join block that thread rather than the constructor's
		// caller, so the window stays responsive while the launcher runs.
		new Thread() {
			public void run() {
				try {
					launcher.join();
				} catch (InterruptedException e) {
					Log.debug(e);
				}
				// The label is a Swing component touched from a non-event thread, so the update is
				// queued with invokeLater; status is read after join, so it holds the launcher's
				// final value.
				SwingUtilities.invokeLater(() -> GlobalsGui.statusLabel.setText(launcher.status));
			}
		}.start();
	}
}
