/*
 * Writes dated messages to the engine's activity, output and debug files, and to any other file a
 * caller passes, and keeps the log settings. Settings are read on first use from
 * Paths.LOG_SETTINGS_FILEPATH into a cached Properties object. Every getter reads that cache, and
 * every setter rewrites the file and replaces the cache. Each write goes through the same steps:
 * the combine options pick the file (getTarget), the file is cut if it has outgrown its maximum
 * (trim), and then the message is appended with a date in the configured format.
 */
package com.galbelor.engine.utils;

import com.galbelor.engine.core.Paths;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * The engine's logs: activity (act), output (out) and debug files in the logs folder, plus the
 * per-task logs that callers name. Settings live in Paths.LOG_SETTINGS_FILEPATH.
 */
public class Log {
	/**
	 * These three files are the only ones getTarget redirects. It compares them by File.equals, so
	 * a caller must pass these objects or files with the same path.
	 */
	public static File act = new File(Paths.LOGS_FOLDER, "activity.log");
	public static File out = new File(Paths.LOGS_FOLDER, "output.log");
	public static File debug = new File(Paths.LOGS_FOLDER, "debug.log");

	private static final String propFileHeader = "LOG_SETTINGS";
	private static final String FONT_SIZE_KEY = "FONT_SIZE";
	private static final String FONT_TYPE_KEY = "FONT_TYPE";
	private static final String MAX_LOG_SIZE_KEY = "MAX_LOG_SIZE";
	/**
	 * Prefix of the per-file size key: the file's name is appended, as in
	 * MAX_LOG_SIZE_activity.log, which getStoredMaxLogFileSize reads before falling back to
	 * MAX_LOG_SIZE.
	 */
	private static final String MAX_LOG_FILE_SIZE_KEY = "MAX_LOG_SIZE_";
	private static final String TRIM_LOG_SIZE_KEY = "TRIM_LOG_SIZE";
	private static final String DATE_FORMAT_KEY = "DATE_FORMAT";
	private static final String INSERT_LINE_KEY = "INSERT_LINE";
	private static final String SAME_LINE_KEY = "SAME_LINE";
	private static final String COMBINE_OUT_ACT_KEY = "COMBINE_OUT_ACT";
	private static final String COMBINE_OUT_ERR_KEY = "COMBINE_OUT_ERR";
	private static final String COMBINE_ACT_ERR_KEY = "COMBINE_ACT_ERR";
	private static final String COMBINE_ALL_KEY = "COMBINE_ALL";
	private static final String DEL_TASK_LOG_KEY = "DEL_TASK_LOG";
	private static final String EMAIL_DEBUG_KEY = "EMAIL_DEBUG";
	private static final String DIR_LISTING_DEBUG_KEY = "DIR_LISTING_DEBUG";
	private static final String SYNC_DEBUG_KEY = "SYNC_DEBUG";
	private static final String VAR_DEBUG_KEY = "VAR_DEBUG";
	private static final String SCHED_DEBUG_KEY = "SCHED_DEBUG";
	private static final String STATS_ENABLED_KEY = "STATS_ENABLED";

	/**
	 * Cache of the settings file: null until first use, filled by initialize and replaced by each
	 * call to set.
	 */
	private static Properties settings = null;

	private Log() {
	}

	/**
	 * Creates the logs folder and (re)reads the settings.
	 */
	public static synchronized void initialize() {
		new File(Paths.LOGS_FOLDER).mkdirs();
		settings = UtilityMethods.loadProperties(Paths.LOG_SETTINGS_FILEPATH);
		if (settings == null)
			settings = new Properties();
	}

	/**
	 * Loads the settings on first use, so callers need not call initialize first.
	 */
	private static synchronized Properties getSettings() {
		if (settings == null)
			initialize();
		return settings;
	}

	private static String get(String key, String def) {
		return getSettings().getProperty(key, def);
	}

	/**
	 * Boolean.parseBoolean reads any stored value other than "true" (in any case) as false.
	 */
	private static boolean is(String key, boolean def) {
		return Boolean.parseBoolean(get(key, Boolean.toString(def)));
	}

	/**
	 * A stored value that is not a whole number, such as "12pt", gives def instead of throwing.
	 */
	private static int getInt(String key, int def) {
		try {
			return Integer.parseInt(get(key, Integer.toString(def)).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * Rereads the file rather than the cache before changing one key, so keys written to the file
	 * since the last load are kept. The saved object then becomes the cache.
	 */
	private static synchronized void set(String key, String value) {
		Properties props = UtilityMethods.loadProperties(Paths.LOG_SETTINGS_FILEPATH);
		if (props == null)
			props = new Properties();
		props.setProperty(key, value);
		UtilityMethods.saveProperties(props, Paths.LOG_SETTINGS_FILEPATH, propFileHeader);
		settings = props;
	}

	/**
	 * The file a message for target is written to once the combine options are applied.
	 */
	static File getTarget(File target) {
		if (target == null)
			return out;
		// Only the three engine logs are redirected; per-task logs are returned as given.
		if (target.equals(act) || target.equals(out) || target.equals(debug)) {
			// The checks run in order and the first match wins: with COMBINE_ACT_ERR and
			// COMBINE_OUT_ERR both on, debug goes to act, not out.
			if (isCombineAll())
				return act;
			if (target.equals(out) && isCombineOutAct())
				return act;
			if (target.equals(debug) && isCombineActErr())
				return act;
			if (target.equals(debug) && isCombineOutErr())
				return out;
		}
		return target;
	}

	/**
	 * Appends a dated line to a log file, trimming the file first when it has outgrown its
	 * maximum size.
	 */
	public static synchronized void log(File target, String msg) {
		File f = getTarget(target);
		try {
			File dir = f.getAbsoluteFile().getParentFile();
			if (dir != null && !dir.exists())
				dir.mkdirs();
			// Trimming happens before the append, so a file can end one message beyond its maximum
			// until the next write.
			trim(f);
			String date = formatDate(new Date());
			String nl = System.getProperty("line.separator");
			StringBuffer sb = new StringBuffer();
			// With the default settings (no inserted line, same line on) a message becomes "<date>
			// - msg" on one line. With SAME_LINE off, the date and the message take two lines.
			if (isInsertLine())
				sb.append(nl);
			if (isSameLine())
				sb.append(date).append(" - ").append(msg).append(nl);
			else
				sb.append(date).append(nl).append(msg).append(nl);
			FileWriter fw = new FileWriter(f, true);
			fw.write(sb.toString());
			fw.close();
		} catch (Exception e) {
			// Failures are reported on standard error and never thrown, so a failed write does not
			// stop the caller.
			System.err.println(f + ": " + msg);
		}
	}

	/**
	 * Writes an exception and its stack trace to the debug log.
	 */
	public static void debug(Throwable e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		// Goes through log, so the combine options may send the trace to act or out instead.
		log(debug, sw.toString());
	}

	static String formatDate(Date date) {
		String format = getDateFormat();
		// Both "default" and a pattern that SimpleDateFormat rejects give the locale's default
		// date-time format.
		if (!format.equals("default")) {
			try {
				return new SimpleDateFormat(format).format(date);
			} catch (IllegalArgumentException e) {
				// an invalid pattern falls back to the default format
			}
		}
		return DateFormat.getDateTimeInstance().format(date);
	}

	/**
	 * When the file is larger than its maximum size, the oldest part is cut: the trim percentage
	 * of the maximum size, or the whole file when the percentage is 0.
	 */
	static void trim(File f) throws Exception {
		long max = getStoredMaxLogFileSize(f.getName());
		// A maximum of 0 or less turns trimming off for that file.
		if (!f.exists() || max <= 0 || f.length() <= max)
			return;
		// Example: with max 1000000 and trim 25, the last 750000 bytes are kept. With trim 0, keep
		// is forced to 0 and the file is emptied.
		long keep = max * (100 - getTrimLogSize()) / 100;
		if (getTrimLogSize() == 0)
			keep = 0;
		RandomAccessFile raf = new RandomAccessFile(f, "rw");
		byte[] tail = new byte[(int) Math.min(keep, raf.length())];
		raf.seek(raf.length() - tail.length);
		raf.readFully(tail);
		// When something was cut, the kept part starts after its first newline, so no half line
		// remains. A tail with no newline leaves nothing.
		int start = 0;
		// start the kept part at a line boundary
		while (start < tail.length && tail.length < raf.length() && tail[start] != '\n')
			start++;
		if (start < tail.length && tail.length < raf.length())
			start++;
		// Moves the kept bytes to the start of the file and cuts its length, editing the file in
		// place.
		raf.seek(0);
		raf.write(tail, start, tail.length - start);
		raf.setLength(tail.length - start);
		raf.close();
	}

	public static int getFontSize() { return getInt(FONT_SIZE_KEY, 12); }
	/**
	 * Each setter rewrites the settings file and refreshes the cache through set.
	 */
	public static void setFontSize(int size) { set(FONT_SIZE_KEY, Integer.toString(size)); }
	public static String getFontType() { return get(FONT_TYPE_KEY, "Courier"); }
	public static void setFontType(String type) { set(FONT_TYPE_KEY, type); }
	public static String getDateFormat() { return get(DATE_FORMAT_KEY, "default"); }
	public static void setDateFormat(String format) { set(DATE_FORMAT_KEY, format); }

	/** The maximum size of a log file in bytes, for files that have no size of their own. */
	public static int getStoredMaxLogSize() { return getInt(MAX_LOG_SIZE_KEY, 1000000); }
	public static void setMaxLogSize(int size) { set(MAX_LOG_SIZE_KEY, Integer.toString(size)); }
	public static int getStoredMaxLogFileSize(String fileName) { return getInt(MAX_LOG_FILE_SIZE_KEY + fileName, getStoredMaxLogSize()); }
	public static void setMaxLogFileSize(int size, String fileName) { set(MAX_LOG_FILE_SIZE_KEY + fileName, Integer.toString(size)); }

	/** The share (percent) of a full log that trimming removes; 0 clears the whole file. */
	public static int getTrimLogSize() { return getInt(TRIM_LOG_SIZE_KEY, 25); }
	public static void setTrimLogSize(int percent) { set(TRIM_LOG_SIZE_KEY, Integer.toString(percent)); }

	public static boolean isInsertLine() { return is(INSERT_LINE_KEY, false); }
	public static void setInsertLine(boolean b) { set(INSERT_LINE_KEY, Boolean.toString(b)); }
	/**
	 * Defaults to true, unlike every other flag here, which defaults to false.
	 */
	public static boolean isSameLine() { return is(SAME_LINE_KEY, true); }
	public static void setSameLine(boolean b) { set(SAME_LINE_KEY, Boolean.toString(b)); }
	public static boolean isCombineOutAct() { return is(COMBINE_OUT_ACT_KEY, false); }
	public static void setCombineOutAct(boolean b) { set(COMBINE_OUT_ACT_KEY, Boolean.toString(b)); }
	public static boolean isCombineOutErr() { return is(COMBINE_OUT_ERR_KEY, false); }
	public static void setCombineOutErr(boolean b) { set(COMBINE_OUT_ERR_KEY, Boolean.toString(b)); }
	public static boolean isCombineActErr() { return is(COMBINE_ACT_ERR_KEY, false); }
	public static void setCombineActErr(boolean b) { set(COMBINE_ACT_ERR_KEY, Boolean.toString(b)); }
	public static boolean isCombineAll() { return is(COMBINE_ALL_KEY, false); }
	public static void setCombineAll(boolean b) { set(COMBINE_ALL_KEY, Boolean.toString(b)); }
	public static boolean isDelTaskLog() { return is(DEL_TASK_LOG_KEY, false); }
	public static void setDelTaskLog(boolean b) { set(DEL_TASK_LOG_KEY, Boolean.toString(b)); }
	public static boolean isEmailDebug() { return is(EMAIL_DEBUG_KEY, false); }
	public static void setEmailDebug(boolean b) { set(EMAIL_DEBUG_KEY, Boolean.toString(b)); }
	public static boolean isDirListingDebug() { return is(DIR_LISTING_DEBUG_KEY, false); }
	public static void setDirListingDebug(boolean b) { set(DIR_LISTING_DEBUG_KEY, Boolean.toString(b)); }
	public static boolean isSyncDebug() { return is(SYNC_DEBUG_KEY, false); }
	public static void setSyncDebug(boolean b) { set(SYNC_DEBUG_KEY, Boolean.toString(b)); }
	public static boolean isVarDebug() { return is(VAR_DEBUG_KEY, false); }
	public static void setVarDebug(boolean b) { set(VAR_DEBUG_KEY, Boolean.toString(b)); }
	public static boolean isSchedDebug() { return is(SCHED_DEBUG_KEY, false); }
	public static void setSchedDebug(boolean b) { set(SCHED_DEBUG_KEY, Boolean.toString(b)); }
	public static boolean isStatsEnabled() { return is(STATS_ENABLED_KEY, false); }
	public static void setStatsEnabled(boolean b) { set(STATS_ENABLED_KEY, Boolean.toString(b)); }
}
