package com.galbelor.gui.utils;

import com.galbelor.gui.MessagesGui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Small helpers shared by the windows.
 */
public class GuiUtils {

	private GuiUtils() {
	}

	/**
	 * Places a window in the middle of the screen, keeping its size.
	 */
	public static void centerMe(Window w) {
		Dimension scrnSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension size = w.getSize();
		w.setLocation(Math.max(0, (scrnSize.width - size.width) / 2), Math.max(0, (scrnSize.height - size.height) / 2));
	}

	/**
	 * Esc closes the frame (dispose).
	 */
	public static void addEscapeListener(final JFrame f) {
		f.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
		f.getRootPane().getActionMap().put("escape", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				f.dispose();
			}
		});
	}

	/**
	 * Adds a labelled field as one row of a GridBagLayout form.
	 */
	public static void addRow(JPanel form, int row, String key, JComponent field) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = row;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(2, 2, 2, 8);
		form.add(new JLabel(MessagesGui.getString(key)), c);
		c.gridx = 1;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		form.add(field, c);
	}

	/**
	 * A button with a text from the bundle and an action command.
	 */
	public static JButton button(String key, String cmd, ActionListener listener) {
		JButton b = new JButton(MessagesGui.getString(key));
		b.setActionCommand(cmd);
		b.addActionListener(listener);
		return b;
	}

	/**
	 * The profile names of a profile file: the keys that end with suffix, without it.
	 */
	public static TreeSet<String> getProfileNames(Properties props, String suffix) {
		TreeSet<String> names = new TreeSet<String>();
		for (Enumeration<?> e = props.propertyNames(); e.hasMoreElements();) {
			String key = e.nextElement().toString();
			if (key.endsWith(suffix) && key.length() > suffix.length())
				names.add(key.substring(0, key.length() - suffix.length()));
		}
		return names;
	}
}
