package com.galbelor.engine;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Engine message texts, read from the bundle com/galbelor/engine/messages.properties.
 */
public class Messages {
	private static final String BUNDLE_NAME = "com.galbelor.engine.messages";

	private Messages() {
	}

	private static ResourceBundle getBundle() {
		return ResourceBundle.getBundle(BUNDLE_NAME);
	}

	/**
	 * @param key message key
	 * @return the text, or "!key!" when the bundle has no such key
	 */
	public static String getString(String key) {
		try {
			return getBundle().getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		} catch (NullPointerException e) {
			return "!null!";
		}
	}

	/**
	 * Reverse lookup: the key whose text is the one given, or the text itself when none has it.
	 */
	public static String getKey(String text) {
		ResourceBundle bundle = getBundle();
		Enumeration keys = bundle.getKeys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			if (bundle.getString(key).equals(text))
				return key;
		}
		return text;
	}
}
