package com.galbelor.gui.core;

import javax.swing.JLabel;

/**
 * What the Manager's panes share.
 */
public class GlobalsGui {

	/** The main window's status bar. */
	public static JLabel statusLabel = new JLabel(" ");

	private GlobalsGui() {
	}
}
