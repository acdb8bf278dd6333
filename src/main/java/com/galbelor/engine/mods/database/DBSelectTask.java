package com.galbelor.engine.mods.database;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.PasswordEncDec;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Properties;

/**
 * Runs a SELECT, exactly as the task gives it, through the JDBC connection of a database
 * profile. The rows go to a CSV file; the row count and the first row's columns go to the task's
 * variables. Result codes: 0 done, 1 the statement failed, 2 no connection, 3 the CSV file could
 * not be written, 100 task data or profile not usable.
 */
public class DBSelectTask extends Thread {

	String header;
	String taskTitle;
	File taskLogFile;
	String[] par;

	public int exitCode = 0;

	public void run() {
		dbSelectTask(par);
	}

	public DBSelectTask(String[] par) {
		this.par = par;
	}

	// par: [1] database profile, [2] SELECT statement, [3] CSV file, [4] "true" = column names
	// as the first CSV line
	int dbSelectTask(String[] par) {
		exitCode = 0;
		taskTitle = par[0];
		header = Messages.getString("TaskTypes.DATABASE_SELECT") + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
		String profile = par[1];
		String sql = par[2];
		String csvFile = GetVariables.parseVariables(par[3]).trim();
		boolean columnNames = par[4].equals("true");
		Properties props = UtilityMethods.loadProperties(Paths.DATABASE_PROFILES_FILEPATH);
		String url = props == null ? "" : props.getProperty(profile + "_url", "").trim();
		if (url.equals("") || sql.trim().equals("")) {
			logResponseData(Messages.getString("DBSelectTask.invProMsg") + profile);
			return exitCode = 100;
		}
		String password = props.getProperty(profile + "_password", "");
		if (password.startsWith("***"))
			password = PasswordEncDec.decodePassword(password);
		Connection con = null;
		try {
			String driver = props.getProperty(profile + "_driver", "").trim();
			if (!driver.equals(""))
				Class.forName(driver);
			con = DriverManager.getConnection(url, props.getProperty(profile + "_username", ""), password);
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(Messages.getString("DBSelectTask.conFaiMsg") + e.toString());
			return exitCode = 2;
		}
		Writer csv = null;
		try {
			logResponseData(Messages.getString("DBSelectTask.runMsg") + sql);
			Statement st = con.createStatement();
			ResultSet rs = st.executeQuery(sql);
			ResultSetMetaData md = rs.getMetaData();
			int columns = md.getColumnCount();
			if (!csvFile.equals("")) {
				try {
					csv = new FileWriter(csvFile);
				} catch (Exception e) {
					Log.debug(e);
					logResponseData(Messages.getString("DBSelectTask.csvFaiMsg") + csvFile);
					return exitCode = 3;
				}
			}
			String[] row = new String[columns];
			if (csv != null && columnNames) {
				for (int i = 0; i < columns; i++)
					row[i] = md.getColumnLabel(i + 1);
				writeRow(csv, row);
			}
			int rows = 0;
			while (rs.next()) {
				for (int i = 0; i < columns; i++)
					row[i] = rs.getString(i + 1) == null ? "" : rs.getString(i + 1);
				if (rows == 0) {
					for (int i = 0; i < columns; i++)
						VariableUtilities.setDynamicVariable(taskTitle + "::" + md.getColumnLabel(i + 1), row[i]);
				}
				if (csv != null)
					writeRow(csv, row);
				rows++;
			}
			rs.close();
			st.close();
			VariableUtilities.setDynamicVariable(taskTitle + "::RowCount", Integer.toString(rows));
			VariableUtilities.setDynamicVariable(taskTitle + "::ColumnCount", Integer.toString(columns));
			logResponseData(Messages.getString("DBSelectTask.rowMsg") + rows);
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(Messages.getString("DBSelectTask.sqlFaiMsg") + e.toString());
			exitCode = 1;
		} finally {
			try {
				if (csv != null)
					csv.close();
				con.close();
			} catch (Exception e) {
				Log.debug(e);
			}
		}
		return exitCode;
	}

	/**
	 * One CSV line: a value holding a comma, quote or line break is quoted, its quotes doubled.
	 */
	static void writeRow(Writer w, String[] row) throws Exception {
		for (int i = 0; i < row.length; i++) {
			String v = row[i];
			if (v.indexOf(',') > -1 || v.indexOf('"') > -1 || v.indexOf('\n') > -1 || v.indexOf('\r') > -1)
				v = "\"" + v.replace("\"", "\"\"") + "\"";
			w.write((i > 0 ? "," : "") + v);
		}
		w.write(Paths.line);
	}

	void logResponseData(String message) {
		message = header + message;
		Log.log(Log.out, message);
		Log.log(taskLogFile, message);
	}
}
