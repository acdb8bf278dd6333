/*
 * Builds one popup menu for one text component, with each item acting directly on that component,
 * and shows it from both mouse press and mouse release because platforms differ in which of the
 * two events reports the popup trigger. Before each showing, cut and paste are enabled or disabled
 * to match whether the component is editable.
 */
package com.galbelor.gui.utils;

import com.galbelor.gui.MessagesGui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

/**
 * Right-click menu (cut, copy, paste, select all) for a text component; add it as its mouse
 * listener.
 */
public class CopyPasteClipboard extends MouseAdapter {

	private final JTextComponent text;
	private final JPopupMenu menu = new JPopupMenu();

	public CopyPasteClipboard(final JTextComponent text) {
		this.text = text;
		JMenuItem cut = new JMenuItem(MessagesGui.getString("CopyPasteClipboard.cut"));
		cut.addActionListener(e -> text.cut());
		JMenuItem copy = new JMenuItem(MessagesGui.getString("CopyPasteClipboard.copy"));
		copy.addActionListener(e -> text.copy());
		JMenuItem paste = new JMenuItem(MessagesGui.getString("CopyPasteClipboard.paste"));
		paste.addActionListener(e -> text.paste());
		JMenuItem all = new JMenuItem(MessagesGui.getString("CopyPasteClipboard.selectAll"));
		all.addActionListener(e -> text.selectAll());
		menu.add(cut);
		menu.add(copy);
		menu.add(paste);
		menu.addSeparator();
		menu.add(all);
	}

	public void mousePressed(MouseEvent e) {
		showMenu(e);
	}

	public void mouseReleased(MouseEvent e) {
		showMenu(e);
	}

	private void showMenu(MouseEvent e) {
		if (e.isPopupTrigger()) {
			// Indexes 0 and 2 are cut and paste by the order of the adds in the constructor, with
			// copy at 1 and the separator at 3; adding an item ahead of them would shift these
			// indexes.
			menu.getComponent(0).setEnabled(text.isEditable());
			menu.getComponent(2).setEnabled(text.isEditable());
			menu.show(text, e.getX(), e.getY());
		}
	}
}
