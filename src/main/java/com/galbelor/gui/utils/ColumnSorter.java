/*
 * Lets the user sort a shown table by one column. The constructor finds the JTable in the frame
 * whose model is the given one, asks for a column and an order in an OK/Cancel dialog, and
 * installs a row sorter with that single key. Sorting changes only the view order; the model rows
 * stay where they are.
 */
package com.galbelor.gui.utils;

import com.galbelor.gui.MessagesGui;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Asks for a column and an order, then sorts the rows of the frame's table that shows the model.
 */
public class ColumnSorter {

	public ColumnSorter(JFrame frame, TableModel model, String[] columns) {
		JTable table = findTable(frame.getContentPane(), model);
		// When no table matches, no dialog is shown at all.
		if (table == null)
			return;
		JComboBox columnBox = new JComboBox(columns);
		JComboBox orderBox = new JComboBox(new String[] { MessagesGui.getString("ColumnSorter.ascending"),
				MessagesGui.getString("ColumnSorter.descending") });
		JPanel p = new JPanel();
		p.add(columnBox);
		p.add(orderBox);
		int answer = JOptionPane.showConfirmDialog(frame, p, MessagesGui.getString("ColumnSorter.title"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		// Cancel, or closing the dialog, leaves the table as it was.
		if (answer != JOptionPane.OK_OPTION)
			return;
		TableRowSorter sorter = new TableRowSorter(model);
		List keys = new ArrayList();
		// The column is taken by its position in columns, so that array must list names in model
		// column order; order index 0 means ascending.
		keys.add(new RowSorter.SortKey(columnBox.getSelectedIndex(),
				orderBox.getSelectedIndex() == 0 ? SortOrder.ASCENDING : SortOrder.DESCENDING));
		sorter.setSortKeys(keys);
		// Replaces any earlier sorter, so only the latest choice applies.
		table.setRowSorter(sorter);
	}

	private static JTable findTable(Container c, TableModel model) {
		// Depth-first search that returns the first table whose model is this exact instance,
		// compared by identity, or null when there is none.
		for (Component child : c.getComponents()) {
			if (child instanceof JTable && ((JTable) child).getModel() == model)
				return (JTable) child;
			if (child instanceof Container) {
				JTable t = findTable((Container) child, model);
				if (t != null)
					return t;
			}
		}
		return null;
	}
}
