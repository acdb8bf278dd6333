package com.galbelor.gui.mods.email;

import com.galbelor.engine.core.Paths;
import com.galbelor.engine.utils.UtilityMethods;

import java.util.Properties;

/**
 * E-mail server profiles. A profile's settings are kept in the e-mail server profiles file as
 * "<profile><keySuffix>", e.g. "Office_host".
 */
public class EmailProfiles {

	/**
	 * @param profile the profile name
	 * @param keySuffix "_host", "_port", "_popHostName", "_popPort", "_authenticateType",
	 *            "_username", "_password", "_senderEmail" or "_senderName"
	 * @return the stored value, or "" when the profile or key is missing
	 */
	public static String getProfileParameter(String profile, String keySuffix) {
		Properties props = UtilityMethods.loadProperties(Paths.EMAIL_SERVER_PROFILES_FILEPATH);
		if (props == null)
			return "";
		return props.getProperty(profile + keySuffix, "").trim();
	}
}
