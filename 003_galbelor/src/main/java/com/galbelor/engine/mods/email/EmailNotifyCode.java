package com.galbelor.engine.mods.email;

import com.galbelor.engine.utils.FilenameFilter;

import java.util.StringTokenizer;

/**
 * Task criteria of notification and synchronize profiles.
 */
public class EmailNotifyCode {

	/**
	 * @param criteria task titles or wildcard patterns, separated by ','
	 * @return true when the title matches one of them
	 */
	public static boolean satisfyTaskCrit(String taskTitle, String criteria) {
		if (criteria == null)
			return false;
		StringTokenizer st = new StringTokenizer(criteria, ",");
		while (st.hasMoreTokens()) {
			String crit = st.nextToken().trim();
			if (crit.length() > 0 && FilenameFilter.accept(taskTitle, crit))
				return true;
		}
		return false;
	}
}
