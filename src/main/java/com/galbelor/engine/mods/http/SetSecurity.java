package com.galbelor.engine.mods.http;

/**
 * Sets the proxy for https connections, which does not follow the http proxy settings.
 */
public class SetSecurity {

	public SetSecurity(String enableProxy, String host, String port) {
		if ("true".equals(enableProxy)) {
			System.setProperty("https.proxyHost", host);
			System.setProperty("https.proxyPort", port);
		} else {
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
	}
}
