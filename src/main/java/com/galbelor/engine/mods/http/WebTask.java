package com.galbelor.engine.mods.http;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.PasswordEncDec;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Properties;
import java.util.regex.Matcher;

/**
 * Downloads a URL to a file, through a proxy and with a login when set. With
 * DOWNLOAD_LOCAL_TIMESTAMP it downloads only when the remote file is newer than the local one;
 * with DOWNLOAD_REMOTE_TIMESTAMP only when the remote time differs from the one seen at the last
 * download. Result codes: 0 downloaded, 4 not downloaded because not newer, an HTTP status of
 * 400 or more as the server sent it, 1 transfer or file error, 2 server not reached, 100 task
 * data not usable.
 */
public class WebTask extends Thread {

	public static final String DOWNLOAD_LOCAL_TIMESTAMP = "WebTask.DOWNLOAD_LOCAL_TIMESTAMP";
	public static final String DOWNLOAD_REMOTE_TIMESTAMP = "WebTask.DOWNLOAD_REMOTE_TIMESTAMP";

	String header;
	String taskTitle;
	File taskLogFile;
	String[] par;

	public int exitCode = 0;

	public void run() {
		webTask(par);
	}

	public WebTask(String[] par) {
		this.par = par;
	}

	// par: [1] URL, [2] local file or folder, [3] "true" = proxy, [4] proxy host, [5] proxy port,
	// [6] username, [7] password, [8] download option, [9] "true" = keep the remote file time
	int webTask(String[] par) {
		exitCode = 0;
		taskTitle = par[0];
		header = Messages.getString("TaskTypes.WEB") + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
		VariableUtilities.setDynamicVariable(taskTitle + "::FilesDownloaded", "0");
		URL url;
		String filepath;
		URLConnection c;
		String downloadOption = par[8];
		try {
			url = new URL(GetVariables.parseVariables(par[1]).trim());
			filepath = GetVariables.parseVariables(par[2]).trim();
			if (filepath.equals("") || new File(filepath).isDirectory()) {
				String name = url.getPath().substring(url.getPath().lastIndexOf('/') + 1);
				filepath = new File(filepath.equals("") ? "." : filepath, name.equals("") ? "index.htm" : name).getPath();
			}
			if (par[3].equals("true"))
				c = url.openConnection(new Proxy(Proxy.Type.HTTP,
						new InetSocketAddress(par[4].trim(), Integer.parseInt(par[5].trim()))));
			else
				c = url.openConnection();
			String username = par[6];
			String password = par[7];
			if (password.startsWith("***"))
				password = PasswordEncDec.decodePassword(password);
			if (!username.equals(""))
				c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
						.encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8)));
			// the login is the one set here, whatever default Authenticator another task has set
			if (c instanceof HttpURLConnection)
				((HttpURLConnection) c).setAuthenticator(new Authenticator() {
				});
			c.setConnectTimeout(60000);
			c.setReadTimeout(60000);
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.toString());
			return exitCode = 100;
		}
		try {
			logResponseData(Messages.getString("WebTask.conMsg") + url);
			c.connect();
			if (c instanceof HttpURLConnection) {
				int status = ((HttpURLConnection) c).getResponseCode();
				if (status >= 400) {
					logResponseData(Messages.getString("WebTask.httErrMsg") + status + " "
							+ ((HttpURLConnection) c).getResponseMessage());
					((HttpURLConnection) c).disconnect();
					return exitCode = status;
				}
			}
			long lastModified = c.getLastModified();
			if ((downloadOption.equals(DOWNLOAD_LOCAL_TIMESTAMP) && !downloadLocal(filepath, lastModified))
					|| (downloadOption.equals(DOWNLOAD_REMOTE_TIMESTAMP) && !downloadArchive(url, lastModified))) {
				logResponseData(Messages.getString("WebTask.notNewMsg") + url);
				c.getInputStream().close();
				return exitCode = 4;
			}
			File f = new File(filepath);
			if (f.getAbsoluteFile().getParentFile() != null)
				f.getAbsoluteFile().getParentFile().mkdirs();
			long size;
			try (InputStream in = c.getInputStream()) {
				size = Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			if (par[9].equals("true") && lastModified > 0)
				f.setLastModified(lastModified);
			logResponseData(Messages.getString("UrlMonitorTask.dowFilMsg") + " = " + filepath
					+ Messages.getString("UrlMonitorTask.sizMsg") + " = " + size);
			VariableUtilities.setDynamicVariable(taskTitle + "::FilesDownloaded", "1");
			VariableUtilities.setDynamicVariable(taskTitle + "::FilePath", f.getAbsolutePath());
			String type = c.getContentType();
			if (type != null && type.toLowerCase().startsWith("text/html"))
				webDownloadList(taskTitle, filepath);
		} catch (ConnectException | UnknownHostException | NoRouteToHostException e) {
			Log.debug(e);
			logResponseData(Messages.getString("WebTask.conFaiMsg") + e.toString());
			exitCode = 2;
		} catch (SocketTimeoutException e) {
			Log.debug(e);
			logResponseData(Messages.getString("WebTask.conFaiMsg") + e.toString());
			exitCode = 2;
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.toString());
			exitCode = 1;
		}
		return exitCode;
	}

	/**
	 * Keeps the links of a downloaded page in <title>::DownloadList, as written in the page:
	 * "#link1^#link2".
	 */
	public static void webDownloadList(String taskTitle, String filepath) {
		try {
			String page = new String(Files.readAllBytes(new File(filepath).toPath()), StandardCharsets.ISO_8859_1);
			String list = "";
			for (Matcher m = UrlMonitorCode.HREF.matcher(page); m.find();)
				list = list + (list.equals("") ? "#" : "^#") + m.group(1);
			VariableUtilities.setDynamicVariable(taskTitle + "::DownloadList", list);
		} catch (Exception e) {
			Log.debug(e);
		}
	}

	/**
	 * @return true when there is no local file, the remote time is unknown (0) or newer
	 */
	public static boolean downloadLocal(String filepath, long lastModified) {
		File f = new File(filepath);
		return !f.exists() || lastModified == 0 || f.lastModified() < lastModified;
	}

	/**
	 * Keeps the remote time of each URL in the URL monitor data file.
	 * @return true when the remote time is unknown (0) or differs from the one kept
	 */
	public static synchronized boolean downloadArchive(URL url, long lastModified) {
		if (lastModified == 0)
			return true;
		Properties props = UtilityMethods.loadProperties(UrlMonitorTask.urlsMonitorData);
		if (props == null)
			props = new Properties();
		if (Long.toString(lastModified).equals(props.getProperty(url.toString())))
			return false;
		props.setProperty(url.toString(), Long.toString(lastModified));
		UtilityMethods.saveProperties(props, UrlMonitorTask.urlsMonitorData, "URL_MONITOR");
		return true;
	}

	void logResponseData(String message) {
		message = header + message;
		Log.log(Log.out, message);
		Log.log(taskLogFile, message);
	}
}
