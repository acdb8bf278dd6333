package com.galbelor.engine.mods.var;

import com.galbelor.engine.core.Paths;
import com.galbelor.engine.utils.UtilityMethods;

import java.util.Properties;

/**
 * Reads variables and puts their values into text. In a task parameter %name% stands for the
 * value of a user variable or a dynamic variable ("<title>::<name>" or a plain name such as
 * LastExitCode); a name that has no value is left as it is written.
 */
public class GetVariables {

	private GetVariables() {
	}

	/**
	 * @return the value of a task variable "<title>::<name>", or ""
	 */
	public static String getTaskVariableValue(String name) {
		Properties props = UtilityMethods.loadProperties(VariableUtilities.getVariableFilepath(name));
		return props == null ? "" : props.getProperty(name, "");
	}

	/**
	 * @return the value of a variable, or null when it has none: a name with "::" is a task
	 *         variable; any other name is a user variable, else a plain dynamic variable
	 */
	static String lookup(String name) {
		Properties props = UtilityMethods.loadProperties(
				name.indexOf("::") > -1 ? VariableUtilities.getVariableFilepath(name) : Paths.USER_VARIABLES_FILEPATH);
		String value = props == null ? null : props.getProperty(name);
		if (value == null && name.indexOf("::") < 0) {
			props = UtilityMethods.loadProperties(VariableUtilities.getVariableFilepath(name));
			value = props == null ? null : props.getProperty(name);
		}
		return value;
	}

	/**
	 * @return the value of a variable, or "" when it has none
	 */
	public static String getValue(String name) {
		String value = lookup(name);
		return value == null ? "" : value;
	}

	/**
	 * Replaces every %name% whose variable has a value.
	 */
	public static String parseVariables(String text) {
		if (text == null || text.indexOf('%') < 0)
			return text;
		StringBuffer sb = new StringBuffer();
		int pos = 0;
		while (true) {
			int start = text.indexOf('%', pos);
			int end = start < 0 ? -1 : text.indexOf('%', start + 1);
			if (end < 0) {
				sb.append(text.substring(pos));
				return sb.toString();
			}
			String value = end > start + 1 ? lookup(text.substring(start + 1, end)) : null;
			if (value == null) {
				// not a variable: keep the first '%' and look again from the second
				sb.append(text.substring(pos, end));
				pos = end;
			} else {
				sb.append(text.substring(pos, start)).append(value);
				pos = end + 1;
			}
		}
	}
}
