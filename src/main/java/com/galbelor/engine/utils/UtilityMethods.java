package com.galbelor.engine.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

/**
 * Static helpers shared by the engine and the windows: property files, string tokens, date
 * criteria and directory listings.
 */
public class UtilityMethods {
	private static final String LINE = System.getProperty("line.separator");

	private UtilityMethods() {
	}

	/**
	 * Loads a property file. A file that does not exist gives empty properties; a file that cannot
	 * be read gives null.
	 */
	public static Properties loadProperties(String path) {
		return loadProperties(path, null);
	}

	/**
	 * Loads a property file over the given defaults (may be null).
	 */
	public static Properties loadProperties(String path, Properties defaults) {
		Properties props = new Properties(defaults);
		File f = new File(path);
		if (!f.exists())
			return props;
		try (InputStream in = new FileInputStream(f)) {
			props.load(in);
			return props;
		} catch (Exception e) {
			Log.debug(e);
			return null;
		}
	}

	/**
	 * Stores properties in a file, creating its folder when needed. The file is written beside
	 * its place and then moved there, so a reader never sees it half written.
	 *
	 * @return false when the file could not be written (the error is logged)
	 */
	public static synchronized boolean saveProperties(Properties props, String path, String header) {
		File f = new File(path).getAbsoluteFile();
		File dir = f.getParentFile();
		if (dir != null && !dir.exists())
			dir.mkdirs();
		File tmp = new File(dir, "." + f.getName() + ".tmp");
		try {
			try (OutputStream out = new FileOutputStream(tmp)) {
				props.store(out, header);
			}
			Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			return true;
		} catch (Exception e) {
			Log.debug(e);
			return false;
		}
	}

	/**
	 * Replaces every occurrence of find in src with replace.
	 */
	public static String replaceString(String src, String find, String replace) {
		if (src == null || find == null || find.length() == 0)
			return src;
		return src.replace(find, replace == null ? "" : replace);
	}

	/**
	 * Splits on a delimiter of any length. Empty tokens, the one after a trailing delimiter
	 * included, are kept, so "a|@|b|@|" gives "a", "b" and "".
	 */
	public static ArrayList getTokens(String src, String delimiter) {
		ArrayList tokens = new ArrayList();
		if (src == null)
			return tokens;
		int start = 0;
		int index;
		while ((index = src.indexOf(delimiter, start)) > -1) {
			tokens.add(src.substring(start, index));
			start = index + delimiter.length();
		}
		tokens.add(src.substring(start));
		return tokens;
	}

	/**
	 * Splits on a delimiter of any length and drops empty tokens.
	 */
	public static Vector getNonEmptyTokens(String src, String delimiter) {
		Vector tokens = new Vector();
		ArrayList all = getTokens(src, delimiter);
		for (int i = 0; i < all.size(); i++) {
			if (!all.get(i).toString().equals(""))
				tokens.add(all.get(i));
		}
		return tokens;
	}

	/**
	 * Date criterion on a file's modification time. crit1 is "VariablesTask.NEWER_THAN" (changed
	 * within the last value units) or "VariablesTask.OLDER_THAN" (not changed for value units);
	 * crit2 is the unit "Schedule.MINUTE", "Schedule.HOUR" or "Schedule.DAY" (minutes otherwise).
	 * Any other crit1 accepts the file.
	 */
	public static boolean acceptDate(File f, String crit1, String value, String crit2) {
		try {
			int field = Calendar.MINUTE;
			if ("Schedule.HOUR".equals(crit2))
				field = Calendar.HOUR;
			if ("Schedule.DAY".equals(crit2))
				field = Calendar.DAY_OF_MONTH;
			Calendar modified = Calendar.getInstance();
			modified.setTimeInMillis(f.lastModified());
			modified.add(field, Integer.parseInt(value.trim()));
			Calendar now = Calendar.getInstance();
			if ("VariablesTask.NEWER_THAN".equals(crit1))
				return modified.after(now);
			if ("VariablesTask.OLDER_THAN".equals(crit1))
				return modified.before(now);
			return true;
		} catch (Exception e) {
			Log.debug(e);
			return false;
		}
	}

	/**
	 * A listing of local files, one line each: date, size or <DIR>, name.
	 */
	public static String outputLocalDirList(File[] fileList, String dir) {
		StringBuffer sb = new StringBuffer("Directory listing of ").append(dir).append(LINE);
		if (fileList == null)
			return sb.toString();
		DateFormat df = DateFormat.getDateTimeInstance();
		for (int i = 0; i < fileList.length; i++) {
			File f = fileList[i];
			sb.append(df.format(new Date(f.lastModified()))).append("  ");
			sb.append(f.isDirectory() ? "<DIR>" : Long.toString(f.length())).append("  ");
			sb.append(f.getName()).append(LINE);
		}
		return sb.toString();
	}
}
