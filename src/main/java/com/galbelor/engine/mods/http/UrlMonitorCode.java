package com.galbelor.engine.mods.http;

import com.galbelor.engine.utils.Log;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Collects the URLs a URL monitor looks at: the given URLs (separated by spaces, ',' or ';') and,
 * for each level of depth, the links ("href") of the HTML pages found on the level before that
 * lead to the same host.
 */
public class UrlMonitorCode {

	static final Pattern HREF = Pattern.compile("(?i)\\bhref\\s*=\\s*[\"']?([^\"'\\s>]+)");
	static final Pattern IMG = Pattern.compile("(?i)<img\\b[^>]*?\\bsrc\\s*=\\s*[\"']?([^\"'\\s>]+)");

	/** URL elements, the given URLs first. */
	public Vector urlsLinks = new Vector();

	public UrlMonitorCode(String urls, int depth) {
		// URL.equals may look the host up, so the URLs are compared by their text
		HashSet seen = new HashSet();
		Vector level = new Vector();
		for (StringTokenizer st = new StringTokenizer(urls, " ,;\t\r\n"); st.hasMoreTokens();) {
			try {
				URL url = new URL(st.nextToken());
				if (seen.add(url.toString())) {
					urlsLinks.add(url);
					level.add(url);
				}
			} catch (Exception e) {
				Log.debug(e);
			}
		}
		for (int d = 0; d < depth && !level.isEmpty(); d++) {
			Vector next = new Vector();
			for (int i = 0; i < level.size(); i++) {
				URL page = (URL) level.elementAt(i);
				Vector links = getLinks(page, readPage(page), HREF);
				for (int j = 0; j < links.size(); j++) {
					URL link = (URL) links.elementAt(j);
					if (link.getHost().equalsIgnoreCase(page.getHost()) && seen.add(link.toString())) {
						urlsLinks.add(link);
						next.add(link);
					}
				}
			}
			level = next;
		}
	}

	/**
	 * @return the text of an HTML page, or "" when the URL is not one
	 */
	static String readPage(URL url) {
		try {
			URLConnection c = url.openConnection();
			c.setConnectTimeout(60000);
			c.setReadTimeout(60000);
			String type = c.getContentType();
			if (type == null || !type.toLowerCase().startsWith("text/html"))
				return "";
			try (InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
			}
		} catch (Exception e) {
			Log.debug(e);
		}
		return "";
	}

	/**
	 * @return the http and https links of a page matched by the pattern, made absolute against
	 *         the page's URL, without their "#" part
	 */
	static Vector getLinks(URL base, String page, Pattern pattern) {
		Vector links = new Vector();
		HashSet seen = new HashSet();
		Matcher m = pattern.matcher(page);
		while (m.find()) {
			try {
				URL link = base == null ? new URL(m.group(1)) : new URL(base, m.group(1));
				if (!link.getProtocol().equals("http") && !link.getProtocol().equals("https"))
					continue;
				link = new URL(link.getProtocol(), link.getHost(), link.getPort(), link.getFile());
				if (seen.add(link.toString()))
					links.add(link);
			} catch (Exception e) {
				// not a URL
			}
		}
		return links;
	}
}
