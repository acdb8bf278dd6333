package com.galbelor.engine.mods.http;

import com.galbelor.engine.utils.Log;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

/**
 * Downloads the images ("img src") of a web page into a folder, each under its own file name.
 * A URL that is not an HTML page has none.
 */
public class DownloadImages {

	public static void downloadImages(String url, String dir) {
		try {
			URL page = new URL(url);
			Vector images = UrlMonitorCode.getLinks(page, UrlMonitorCode.readPage(page), UrlMonitorCode.IMG);
			for (int i = 0; i < images.size(); i++) {
				URL image = (URL) images.elementAt(i);
				String path = image.getPath();
				String name = path.substring(path.lastIndexOf('/') + 1);
				if (name.equals(""))
					continue;
				try (InputStream in = image.openStream()) {
					Files.copy(in, new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch (Exception e) {
					Log.debug(e);
				}
			}
		} catch (Exception e) {
			Log.debug(e);
		}
	}
}
