package com.galbelor.gui.utils;

import com.galbelor.engine.Messages;
import com.galbelor.gui.MessagesGui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;

/**
 * The help of a screen: a short plain page, text key "HelpFile.<class of the screen>".
 * new HelpFile(window) makes F1 open the page of that window; new HelpFile(title) opens the page
 * of the open window with that title (or message key), or of the active window, at once.
 */
public class HelpFile {

	/**
	 * F1 in the window shows its help page.
	 */
	public HelpFile(final Window w) {
		if (!(w instanceof RootPaneContainer))
			return;
		JComponent root = ((RootPaneContainer) w).getRootPane();
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "help");
		root.getActionMap().put("help", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				show(titleOf(w), w.getClass().getSimpleName());
			}
		});
	}

	/**
	 * Shows the help page now.
	 * @param helpTitle a window title, or the message key of one
	 */
	public HelpFile(String helpTitle) {
		String title = helpTitle;
		if (!MessagesGui.getString(helpTitle).startsWith("!"))
			title = MessagesGui.getString(helpTitle);
		else if (!Messages.getString(helpTitle).startsWith("!"))
			title = Messages.getString(helpTitle);
		// The page is that of the window with this title, else that of the active window, whose
		// Help button was pressed.
		String topic = null;
		for (Window w : Window.getWindows()) {
			if (w.isShowing() && title.equals(titleOf(w)))
				topic = w.getClass().getSimpleName();
		}
		Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		if (topic == null && active != null)
			topic = active.getClass().getSimpleName();
		show(title, topic == null ? helpTitle : topic);
	}

	private static String titleOf(Window w) {
		if (w instanceof Frame)
			return ((Frame) w).getTitle();
		if (w instanceof Dialog)
			return ((Dialog) w).getTitle();
		return "";
	}

	private static void show(String title, String topic) {
		String text = MessagesGui.getString("HelpFile." + topic);
		if (text.startsWith("!"))
			text = MessagesGui.getString("HelpFile.noPage");
		final JFrame page = new JFrame(MessagesGui.getString("All.help") + " - " + title);
		JTextArea area = new JTextArea(text);
		area.setEditable(false);
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		area.setMargin(new java.awt.Insets(10, 10, 10, 10));
		JButton close = new JButton(MessagesGui.getString("All.close"));
		close.addActionListener(e -> page.dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttons.add(close);
		page.getContentPane().setLayout(new BorderLayout());
		page.getContentPane().add(new JScrollPane(area), BorderLayout.CENTER);
		page.getContentPane().add(buttons, BorderLayout.SOUTH);
		page.setBounds(new Rectangle(0, 0, 520, 380));
		GuiUtils.centerMe(page);
		GuiUtils.addEscapeListener(page);
		page.setVisible(true);
	}
}
