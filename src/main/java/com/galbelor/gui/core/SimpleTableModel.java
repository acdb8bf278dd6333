package com.galbelor.gui.core;

import javax.swing.table.DefaultTableModel;

/**
 * Read-only table model; a column's class is that of its first row's value, so icons are drawn
 * as icons.
 */
public class SimpleTableModel extends DefaultTableModel {

	private static final long serialVersionUID = 1L;

	public SimpleTableModel(Object[][] data, Object[] columnNames) {
		super(data, columnNames);
	}

	public boolean isCellEditable(int row, int column) {
		return false;
	}

	public Class getColumnClass(int column) {
		if (getRowCount() > 0 && getValueAt(0, column) != null)
			return getValueAt(0, column).getClass();
		return Object.class;
	}
}
