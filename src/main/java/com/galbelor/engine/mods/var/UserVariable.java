/*
 * Keeps user variables in one properties file: setUserVariable loads the whole file, sets one key
 * and saves it back, synchronized so two calls never interleave their load and save.
 */
package com.galbelor.engine.mods.var;

import com.galbelor.engine.core.Paths;
import com.galbelor.engine.utils.UtilityMethods;

import java.util.Properties;

/**
 * User variables, kept in Paths.USER_VARIABLES_FILEPATH.
 */
public class UserVariable {
	private static final String propFileHeader = "USER_VARIABLES";

	private UserVariable() {
	}

	public static synchronized void setUserVariable(String name, String value) {
		Properties props = UtilityMethods.loadProperties(Paths.USER_VARIABLES_FILEPATH);
		props.setProperty(name, value == null ? "" : value);
		UtilityMethods.saveProperties(props, Paths.USER_VARIABLES_FILEPATH, propFileHeader);
	}
}
