package com.galbelor.engine.utils;

import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * File name filters. "REGEXF=<regex>" matches names the whole regular expression matches,
 * "REGEXM=<regex>" names that contain a match; "#name1^#name2" lists exact names (the form of the
 * name-list variables the tasks set); any other filter is a list of wildcard patterns
 * separated by ';' ('*' any text, '?' one character), compared without regard to case. An empty
 * filter accepts every name.
 */
public class FilenameFilter {

	private FilenameFilter() {
	}

	public static boolean accept(String name, String filter) {
		try {
			if (filter == null || filter.trim().equals(""))
				return true;
			if (filter.startsWith("REGEXF="))
				return Pattern.compile(filter.substring(7)).matcher(name).matches();
			if (filter.startsWith("REGEXM="))
				return Pattern.compile(filter.substring(7)).matcher(name).find();
			if (filter.startsWith("#"))
				return ("^" + filter + "^").indexOf("^#" + name + "^") > -1;
			StringTokenizer st = new StringTokenizer(filter, ";");
			while (st.hasMoreTokens()) {
				if (wildcardToRegex(st.nextToken().trim()).matcher(name).matches())
					return true;
			}
		} catch (Exception e) {
			Log.debug(e);
		}
		return false;
	}

	static Pattern wildcardToRegex(String wildcard) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < wildcard.length(); i++) {
			char c = wildcard.charAt(i);
			if (c == '*')
				sb.append(".*");
			else if (c == '?')
				sb.append('.');
			else
				sb.append(Pattern.quote(String.valueOf(c)));
		}
		return Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
	}
}
