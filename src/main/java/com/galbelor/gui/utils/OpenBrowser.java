package com.galbelor.gui.utils;

import com.galbelor.engine.utils.Log;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;

/**
 * Opens a URL or a local file in the desktop's browser.
 */
public class OpenBrowser {

	private OpenBrowser() {
	}

	/**
	 * @param url an address ("http://...", "file:...") or a plain file path
	 */
	public static void displayURL(String url) {
		try {
			URI uri = url.matches("^[A-Za-z][A-Za-z0-9+.-]+:.*") && !new File(url).exists() ? new URI(url.replace(" ", "%20"))
					: new File(url).toURI();
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(uri);
			} else {
				new ProcessBuilder("xdg-open", uri.toString()).start();
			}
		} catch (Exception e) {
			Log.debug(e);
		}
	}
}
