package com.galbelor.engine.mods.var;

import com.galbelor.engine.core.Paths;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.util.Properties;

/**
 * Stores the dynamic (run) variables. A variable "<title>::<name>" is kept under that key in the
 * file Paths.VARIABLES_FOLDER/<title>; a name without "::" is kept in
 * Paths.VARIABLES_FOLDER/dynamicVariables.jsd.
 */
public class VariableUtilities {
	static final String DYNAMIC_VARIABLES_FILE = "dynamicVariables.jsd";
	private static final String propFileHeader = "DYNAMIC_VARIABLES";

	private VariableUtilities() {
	}

	/**
	 * @return the file that holds the variable
	 */
	static String getVariableFilepath(String name) {
		int index = name.indexOf("::");
		String file = index > -1 ? name.substring(0, index) : DYNAMIC_VARIABLES_FILE;
		return Paths.VARIABLES_FOLDER + File.separator + file;
	}

	public static synchronized void setDynamicVariable(String name, String value) {
		try {
			String path = getVariableFilepath(name);
			Properties props = UtilityMethods.loadProperties(path);
			if (props == null)
				props = new Properties();
			props.setProperty(name, value == null ? "" : value);
			UtilityMethods.saveProperties(props, path, propFileHeader);
			if (Log.isVarDebug())
				Log.log(Log.debug, "Variable set: " + name + "=" + value);
		} catch (Exception e) {
			Log.debug(e);
		}
	}
}
