package com.galbelor.engine.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Passwords kept in settings and task files are stored as "***" followed by their Base64 form,
 * so they are not shown as plain text. This is an encoding, not encryption.
 */
public class PasswordEncDec {
	private static final String PREFIX = "***";

	private PasswordEncDec() {
	}

	/**
	 * @param password a stored password, with or without the "***" prefix
	 * @return the plain password
	 */
	public static String decodePassword(String password) {
		if (password == null)
			return "";
		String s = password.startsWith(PREFIX) ? password.substring(PREFIX.length()) : password;
		try {
			return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}
}
