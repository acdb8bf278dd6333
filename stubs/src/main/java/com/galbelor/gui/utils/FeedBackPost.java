package com.galbelor.gui.utils;

/**
 * Stand-in for the maker's feedback service, to which the FeedBack dialog sends its message.
 * That service is not rebuilt here: this stand-in refuses every message.
 */
public class FeedBackPost {

	/** Why nothing was sent. */
	public static final String REFUSED = "The feedback service is not available in this build; nothing was sent.";

	/**
	 * @return 0 when the message was taken, anything else when it was refused (always refused here)
	 */
	public int send(String className, String from, String message) {
		return 1;
	}
}
