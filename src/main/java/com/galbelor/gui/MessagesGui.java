package com.galbelor.gui;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Window texts, read from the bundle com/galbelor/gui/messages.properties.
 */
public class MessagesGui {
	private static final String BUNDLE_NAME = "com.galbelor.gui.messages";

	private MessagesGui() {
	}

	/**
	 * @param key message key
	 * @return the text, or "!key!" when the bundle has no such key
	 */
	public static String getString(String key) {
		try {
			return ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		} catch (NullPointerException e) {
			return "!null!";
		}
	}
}
