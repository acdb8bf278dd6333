package com.galbelor.gui.utils;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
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
}
