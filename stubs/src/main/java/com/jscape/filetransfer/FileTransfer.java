/*
 * Stand-in for the commercial jscape file transfer library (com.jscape.*), which cannot be had.
 * Written from the calls this program makes; FTP/FTPS work is handed on to Apache commons-net,
 * SFTP work to JSch.
 */
package com.jscape.filetransfer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * A file transfer session (FTP, FTPS or SFTP, see FtpTransfer, FtpsTransfer, FtpsImplicitTransfer
 * and SftpTransfer). Remote names are taken relative to the remote working directory (setDir),
 * local names relative to the local directory (setLocalDir, the user's home until set).
 * Transfers are binary until setAscii or setAuto(true); in auto mode text extensions go as ASCII.
 */
public abstract class FileTransfer {

	static final int BINARY = 0;
	static final int ASCII = 1;

	private static final long PROGRESS_STEP = 256 * 1024;

	/** Extensions sent as ASCII in auto mode. */
	private static final String[] TEXT_EXTENSIONS = { "txt", "text", "csv", "tab", "log", "ini",
			"cfg", "conf", "properties", "xml", "htm", "html", "css", "js", "json", "sql", "bat",
			"cmd", "sh", "java", "c", "h", "cpp", "pl", "py", "php", "asp", "jsp" };

	private final List<FileTransferListener> listeners = new CopyOnWriteArrayList<FileTransferListener>();

	String hostname;
	int port;
	String username;
	String password;
	String account = "";

	String proxyHost;
	int proxyPort;
	String proxyUser;
	String proxyPassword;
	String proxyType;

	boolean debug;

	File localDir = new File(System.getProperty("user.home"));

	private int mode = BINARY;
	private boolean auto;

	FileTransfer(String hostname, String username, String password, int port) {
		this.hostname = hostname;
		this.username = username;
		this.password = password;
		this.port = port;
	}

	public void addFileTransferListener(FileTransferListener listener) {
		listeners.add(listener);
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Sent (ACCT) when the server asks for an account after the password.
	 */
	public void setAccount(String account) {
		this.account = account;
	}

	public void setProxyHost(String host, int port) {
		proxyHost = host;
		proxyPort = port;
	}

	public void setProxyAuthentication(String user, String password) {
		proxyUser = user;
		proxyPassword = password;
	}

	/**
	 * "HTTP" or "SOCKS5".
	 */
	public void setProxyType(String type) {
		proxyType = type == null ? null : type.toUpperCase(Locale.ROOT);
	}

	/**
	 * Protocol traffic is printed to standard output while on.
	 */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void setLocalDir(File dir) {
		localDir = dir;
	}

	public void setBinary() {
		mode = BINARY;
		auto = false;
	}

	public void setAscii() {
		mode = ASCII;
		auto = false;
	}

	public void setAuto(boolean auto) {
		this.auto = auto;
	}

	/**
	 * Opens the session and logs in.
	 */
	public abstract void connect() throws FileTransferException;

	/**
	 * The protocol object behind this session: com.jscape.inet.ftp.Ftp, com.jscape.inet.ftps.Ftps
	 * or com.jscape.inet.sftp.Sftp.
	 */
	public abstract Object getImplementation();

	public abstract boolean isConnected();

	public abstract void disconnect() throws FileTransferException;

	public abstract void setPassive(boolean passive);

	public abstract void setWireEncoding(String encoding);

	public abstract String getDir() throws FileTransferException;

	public abstract void setDir(String dir) throws FileTransferException;

	/**
	 * The entries (FileTransferRemoteFile) of the remote working directory, without "." and "..".
	 */
	public abstract Enumeration getDirListing() throws FileTransferException;

	/**
	 * The names of the remote working directory as FileTransferRemoteFile entries that carry only
	 * a name.
	 */
	public abstract Enumeration getNameListing() throws FileTransferException;

	public abstract Date getFileTimestamp(String path) throws FileTransferException;

	public abstract void setFileTimestamp(String path, Date date) throws FileTransferException;

	public abstract void deleteFile(String path) throws FileTransferException;

	public abstract void deleteDir(String path) throws FileTransferException;

	public abstract void makeDir(String path) throws FileTransferException;

	public abstract void renameFile(String from, String to) throws FileTransferException;

	/** Sends one local file to the given remote name. */
	abstract void put(File local, String remote) throws FileTransferException;

	/** Fetches one remote file into the given local file. */
	abstract void get(String remote, File local) throws FileTransferException;

	/**
	 * Uploads a local file (relative to the local directory unless absolute) under its own name.
	 */
	public void upload(File file) throws FileTransferException {
		File local = localFile(file.getPath());
		put(local, local.getName());
	}

	public void upload(String localName) throws FileTransferException {
		File local = localFile(localName);
		put(local, local.getName());
	}

	public void upload(String localName, String remoteName) throws FileTransferException {
		put(localFile(localName), remoteName);
	}

	/**
	 * Downloads a remote file into the local directory under its own name.
	 */
	public void download(String remoteName) throws FileTransferException {
		get(remoteName, localFile(baseName(remoteName)));
	}

	public void download(String localName, String remoteName) throws FileTransferException {
		get(remoteName, localFile(localName));
	}

	/**
	 * Downloads a remote directory and everything below it into the local directory.
	 */
	public void downloadDir(String remoteDir) throws FileTransferException {
		String back = getDir();
		File saved = localDir;
		File target = localFile(baseName(remoteDir));
		target.mkdirs();
		if (!target.isDirectory()) {
			throw new FileTransferException("Cannot create local directory " + target);
		}
		try {
			setDir(remoteDir);
			localDir = target;
			List<FileTransferRemoteFile> entries = new ArrayList<FileTransferRemoteFile>();
			for (Enumeration e = getDirListing(); e.hasMoreElements();) {
				entries.add((FileTransferRemoteFile) e.nextElement());
			}
			for (FileTransferRemoteFile f : entries) {
				if (f.isDirectory()) {
					downloadDir(f.getFilename());
				} else {
					download(f.getFilename());
				}
			}
		} finally {
			localDir = saved;
			setDir(back);
		}
	}

	File localFile(String name) {
		File f = new File(name);
		return f.isAbsolute() ? f : new File(localDir, name);
	}

	static String baseName(String path) {
		String p = path;
		while (p.length() > 1 && p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		return p.substring(p.lastIndexOf('/') + 1);
	}

	/**
	 * True when this file goes in ASCII mode.
	 */
	boolean isAscii(String name) {
		if (auto) {
			String n = name.toLowerCase(Locale.ROOT);
			for (int i = 0; i < TEXT_EXTENSIONS.length; i++) {
				if (n.endsWith("." + TEXT_EXTENSIONS[i])) {
					return true;
				}
			}
			return false;
		}
		return mode == ASCII;
	}

	/**
	 * Copies in to out, firing progress events; total is -1 when unknown.
	 */
	long copy(InputStream in, OutputStream out, String name, long total) throws IOException {
		byte[] buffer = new byte[32768];
		long done = 0;
		long reported = 0;
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
			done += n;
			reported = progress(name, done, total, reported);
		}
		return done;
	}

	/**
	 * Fires a progress event every 256 KB and at the end of the file; returns the count last
	 * reported.
	 */
	long progress(String name, long done, long total, long reported) {
		if (done - reported < PROGRESS_STEP && done != total) {
			return reported;
		}
		fire(l -> l.progress(new FileTransferProgressEvent(name, done, total)));
		return done;
	}

	boolean hasListeners() {
		return !listeners.isEmpty();
	}

	void fire(Consumer<FileTransferListener> event) {
		for (FileTransferListener l : listeners) {
			try {
				event.accept(l);
			} catch (RuntimeException e) {
				// a failing listener must not break the transfer
			}
		}
	}

	static FileTransferException failure(String what, Exception e) {
		String m = e.getMessage();
		return new FileTransferException(what + (m == null ? "" : ": " + m), e);
	}
}
