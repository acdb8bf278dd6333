/*
 * Supplies a button that opens a non-modal feedback dialog for one window. The send action appends
 * the program name, engine version, OS name and Java version to the typed text and passes it, with
 * the window's class name and the sender field, to FeedBackPost. On a result of 0 the dialog is
 * closed. On any other result it stays open with the text still in it, and the failure is logged
 * to the activity log and shown to the user.
 */
package com.galbelor.gui.utils;

import com.galbelor.engine.Engine;
import com.galbelor.engine.core.Programs;
import com.galbelor.engine.utils.Log;
import com.galbelor.gui.MessagesGui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Feedback button of a window: it opens a dialog whose message goes to the maker's feedback
 * service, naming the window it was sent from.
 */
public class FeedBack {

	private final String className;

	/**
	 * @param className the window's class, sent with the message
	 */
	public FeedBack(String className) {
		this.className = className;
	}

	public Component getButton() {
		JButton button = new JButton(MessagesGui.getString("FeedBack.button"));
		button.setToolTipText(MessagesGui.getString("FeedBack.tooltip"));
		button.addActionListener(e -> showDialog());
		return button;
	}

	private void showDialog() {
		// The null owner leaves the dialog ownerless, and false makes it non-modal, so the window
		// it was opened from stays usable while the dialog is up.
		final JDialog d = new JDialog((java.awt.Frame) null, MessagesGui.getString("FeedBack.title"), false);
		final JTextField from = new JTextField(30);
		final JTextArea text = new JTextArea(10, 40);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		JPanel top = new JPanel(new GridLayout(0, 1, 4, 4));
		top.add(new JLabel(MessagesGui.getString("FeedBack.about") + " " + className));
		top.add(new JLabel(MessagesGui.getString("FeedBack.from")));
		top.add(from);
		JButton send = new JButton(MessagesGui.getString("FeedBack.send"));
		JButton cancel = new JButton(MessagesGui.getString("All.cancel"));
		send.addActionListener(e -> {
			// The environment details follow a blank line after the user's text, so the receiver
			// gets the program, versions and OS without the user typing them.
			String message = text.getText() + "\n\n" + Programs.getProgramDisplayString()
					+ " " + Engine.getVersion() + ", " + System.getProperty("os.name")
					+ ", Java " + System.getProperty("java.version");
			// Only 0 counts as sent; for every other result the message shown is
			// FeedBackPost.REFUSED, not anything taken from result itself.
			int result = new FeedBackPost().send(className, from.getText(), message);
			if (result == 0) {
				JOptionPane.showMessageDialog(d, MessagesGui.getString("FeedBack.sent"));
				d.dispose();
			} else {
				Log.log(Log.act, MessagesGui.getString("FeedBack.notSent") + " " + FeedBackPost.REFUSED);
				JOptionPane.showMessageDialog(d, MessagesGui.getString("FeedBack.notSent") + "\n" + FeedBackPost.REFUSED,
						MessagesGui.getString("All.error"), JOptionPane.ERROR_MESSAGE);
			}
		});
		cancel.addActionListener(e -> d.dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttons.add(send);
		buttons.add(cancel);
		d.getContentPane().setLayout(new BorderLayout(10, 10));
		d.getContentPane().add(top, BorderLayout.NORTH);
		d.getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
		d.getContentPane().add(buttons, BorderLayout.SOUTH);
		// The size is set before centerMe because centerMe centers using the window's present
		// size; with a zero size the dialog's corner, not its middle, would land at the screen
		// center.
		d.setBounds(new Rectangle(0, 0, 520, 360));
		GuiUtils.centerMe(d);
		d.setVisible(true);
	}
}
