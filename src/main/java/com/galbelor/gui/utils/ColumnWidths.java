package com.galbelor.gui.utils;

import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;
import com.galbelor.gui.MessagesGui;

import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

/**
 * Keeps a table's column widths in a settings file, one key per column:
 * "<tableName>.<column header>".
 */
public class ColumnWidths {

	private ColumnWidths() {
	}

	/**
	 * Sets the widths stored for the table; columns without a stored width keep theirs.
	 */
	public static void setColumnWidths(String tableName, JTable table, Object[] cols, String settingsFile) {
		try {
			Properties props = UtilityMethods.loadProperties(settingsFile);
			if (props == null)
				return;
			for (int i = 0; i < cols.length && i < table.getColumnModel().getColumnCount(); i++) {
				String width = props.getProperty(tableName + "." + cols[i]);
				if (width != null) {
					TableColumn column = table.getColumnModel().getColumn(i);
					column.setPreferredWidth(Integer.parseInt(width));
				}
			}
		} catch (Exception e) {
			Log.debug(e);
		}
	}

	/**
	 * Stores the table's present column widths.
	 * @param tell true shows a message that the widths were saved
	 */
	public static void saveColumnWidths(String tableName, JTable table, Object[] cols, String settingsFile,
			String propHeader, boolean tell) {
		try {
			Properties props = UtilityMethods.loadProperties(settingsFile);
			if (props == null)
				props = new Properties();
			for (int i = 0; i < cols.length && i < table.getColumnModel().getColumnCount(); i++) {
				props.setProperty(tableName + "." + cols[i], Integer.toString(table.getColumnModel().getColumn(i).getWidth()));
			}
			UtilityMethods.saveProperties(props, settingsFile, propHeader);
			if (tell)
				JOptionPane.showMessageDialog(null, MessagesGui.getString("ColumnWidths.saved"), MessagesGui.getString("All.info"),
						JOptionPane.INFORMATION_MESSAGE);
		} catch (Exception e) {
			Log.debug(e);
		}
	}
}
