/*
 * Builds the main window's tool bar from labelled buttons with their icons on top, and opens the
 * matching window when one is pressed. The constructor gives each button an action command, and
 * actionPerformed, registered on every button, compares that command with the same strings to
 * choose which window object to create. A new button therefore needs a matching branch there.
 * getApplicationImage supplies a title-bar icon that is drawn once and cached.
 */
package com.galbelor.gui.core;

import com.galbelor.engine.utils.Log;
import com.galbelor.gui.MessagesGui;
import com.galbelor.gui.mods.log.LogfileDialog;
import com.galbelor.gui.mods.script.Scripts;
import com.galbelor.gui.mods.script.VisualScript;
import com.galbelor.gui.utils.Convert7;
import com.galbelor.gui.utils.ConvertChainToVisualScript;
import com.galbelor.gui.utils.Images;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

/**
 * The main window's tool bar: buttons that open the settings, log settings, schedule
 * information, the script editors and the data converters.
 */
public class MainToolbar extends JToolBar implements ActionListener {

	private static final long serialVersionUID = 1L;
	/**
	 * Built on the first getApplicationImage call and shared by every later caller.
	 */
	private static Image applicationImage;
	private final JFrame mainFrame;

	public MainToolbar(JFrame f) {
		mainFrame = f;
		setFloatable(false);
		add(button("MainToolbar.engineSettings", Images.TOOLS24, "engineSettings"));
		add(button("MainToolbar.logSettings", Images.VIEW24, "logSettings"));
		add(button("MainToolbar.scheduleInformation", Images.SCHEDULE24, "scheduleInformation"));
		addSeparator();
		add(button("MainToolbar.newScript", Images.NEW24, "newScript"));
		add(button("MainToolbar.newVisualScript", Images.EDIT24, "newVisualScript"));
		addSeparator();
		add(button("MainToolbar.convert7", Images.DIR24, "convert7"));
		add(button("MainToolbar.convertChain", Images.FORWARD24, "convertChain"));
	}

	/**
	 * The label and tool tip come from key and key + "Tooltip" in the window texts; a missing key
	 * shows as "!key!".
	 */
	private JButton button(String key, Icon icon, String cmd) {
		JButton b = new JButton(MessagesGui.getString(key), icon);
		b.setToolTipText(MessagesGui.getString(key + "Tooltip"));
		b.setActionCommand(cmd);
		b.setBorderPainted(false);
		b.setHorizontalTextPosition(SwingConstants.CENTER);
		b.setVerticalTextPosition(SwingConstants.BOTTOM);
		b.addActionListener(this);
		return b;
	}

	public void actionPerformed(ActionEvent ae) {
		try {
			// A command that matches no branch does nothing.
			String cmd = ae.getActionCommand();
			if (cmd.equals("engineSettings")) {
				// Only the settings window and the two script editors receive mainFrame; the other
				// windows are created without it.
				new EngineSettings(mainFrame);
			} else if (cmd.equals("logSettings")) {
				new LogfileDialog();
			} else if (cmd.equals("scheduleInformation")) {
				new ScheduleInformationWindow();
			} else if (cmd.equals("newScript")) {
				new Scripts(mainFrame, "");
			} else if (cmd.equals("newVisualScript")) {
				new VisualScript(mainFrame, "");
			} else if (cmd.equals("convert7")) {
				new Convert7();
			} else if (cmd.equals("convertChain")) {
				new ConvertChainToVisualScript();
			}
		} catch (Exception e) {
			// Any exception thrown while a window is created is shown in an error dialog and
			// written to the debug log, so it does not reach the event thread.
			JOptionPane.showMessageDialog(null, e.toString(), MessagesGui.getString("All.error"), JOptionPane.ERROR_MESSAGE);
			Log.debug(e);
		}
	}

	/**
	 * The program's icon for the windows' title bars: a blank placeholder made in code.
	 */
	public static synchronized Image getApplicationImage() {
		if (applicationImage == null) {
			// A 32 by 32 transparent image with a gray outline that covers pixels 1 to 30 on each
			// side.
			BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			g.setColor(Color.GRAY);
			g.drawRect(1, 1, 29, 29);
			g.dispose();
			applicationImage = img;
		}
		return applicationImage;
	}
}
