package com.galbelor.engine.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Adds a date and/or time stamp to a file name, before its extension. The code is one of the key
 * strings below; an empty name gives the stamp alone (used for folder names).
 */
public class AppendFilenameCode {
	public static final String APPEND_NONE = "AppendFilenameCode.APPEND_NONE";
	public static final String APPEND_DATE = "AppendFilenameCode.APPEND_DATE";
	public static final String APPEND_TIME = "AppendFilenameCode.APPEND_TIME";
	public static final String APPEND_DATE_TIME = "AppendFilenameCode.APPEND_DATE_TIME";

	private AppendFilenameCode() {
	}

	public static String appendToFilename(String name, String code) {
		String pattern;
		if (APPEND_DATE.equals(code))
			pattern = "yyyyMMdd";
		else if (APPEND_TIME.equals(code))
			pattern = "HHmmss";
		else if (APPEND_DATE_TIME.equals(code))
			pattern = "yyyyMMdd_HHmmss";
		else
			return name;
		String stamp = new SimpleDateFormat(pattern).format(new Date());
		if (name.equals(""))
			return stamp;
		int dot = name.lastIndexOf('.');
		if (dot > 0)
			return name.substring(0, dot) + "_" + stamp + name.substring(dot);
		return name + "_" + stamp;
	}
}
