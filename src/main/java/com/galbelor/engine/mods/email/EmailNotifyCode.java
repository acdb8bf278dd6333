package com.galbelor.engine.mods.email;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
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

	/**
	 * Mails the end of a task to every notification profile ("profile_<n>" = name) whose task
	 * list ("<name>_taskList") holds the title and whose exit codes ("<name>_exitCodes",
	 * ','-separated; empty for all) hold the exit code. The mail goes through the e-mail server
	 * profile "<name>_emailProfile" to "<name>_recipients".
	 */
	public static void emailNotify(String taskType, String taskTitle, int exitCode) {
		try {
			Properties props = UtilityMethods.loadProperties(Paths.EMAIL_NOTIFY_PROFILES_FILEPATH);
			File taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
			Enumeration enumer = props.propertyNames();
			while (enumer.hasMoreElements()) {
				String key = (String) enumer.nextElement();
				if (!key.startsWith("profile_"))
					continue;
				String profile = props.getProperty(key);
				if (!satisfyTaskCrit(taskTitle, props.getProperty(profile + "_taskList")))
					continue;
				String codes = "," + props.getProperty(profile + "_exitCodes", "").replace(" ", "") + ",";
				if (!codes.equals(",,") && codes.indexOf("," + exitCode + ",") < 0)
					continue;
				String subject = Messages.getString(taskType) + " - " + taskTitle + " - "
						+ Messages.getString("Task.exiCodMsg") + " = " + exitCode;
				EmailCode.emailProfile(props.getProperty(profile + "_emailProfile", ""),
						EmailCode.getAddresses(props.getProperty(profile + "_recipients")), new ArrayList(), subject,
						subject + Paths.line + new Date(), new ArrayList(), taskLogFile);
			}
		} catch (Exception e) {
			Log.debug(e);
		}
	}
}
