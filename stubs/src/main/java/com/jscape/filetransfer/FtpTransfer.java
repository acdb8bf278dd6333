/*
 * Stand-in for the commercial jscape file transfer library (com.jscape.*), which cannot be had.
 * Written from the calls this program makes; FTP/FTPS work is handed on to Apache commons-net,
 * SFTP work to JSch.
 */
package com.jscape.filetransfer;

import com.jscape.inet.ftp.Ftp;
import com.jscape.inet.ftp.FtpException;
import com.jscape.inet.ftp.FtpFile;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPHTTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.TimeZone;

/**
 * An FTP session over an Apache commons-net FTPClient. getImplementation() gives the Ftp view
 * (raw commands, connect without login, active-mode settings, MLST facts).
 */
public class FtpTransfer extends FileTransfer {

	private static final int TIMEOUT_MS = 60000;

	FTPClient client;

	private final Object implementation;

	private boolean passive = true;
	private String encoding;
	private int activeStart;
	private int activeEnd;
	private String natAddress;
	private PrintCommandListener debugListener;

	private final ProtocolCommandListener events = new ProtocolCommandListener() {
		public void protocolCommandSent(ProtocolCommandEvent event) {
			final String command = event.getMessage().trim();
			fire(l -> l.commandSent(new FileTransferCommandEvent(command)));
		}

		public void protocolReplyReceived(ProtocolCommandEvent event) {
			final String reply = event.getMessage().trim();
			fire(l -> l.responseReceived(new FileTransferResponseEvent(reply)));
		}
	};

	public FtpTransfer() {
		this("", "", "", 21);
	}

	public FtpTransfer(String hostname, String username, String password, int port) {
		super(hostname, username, password, port);
		client = newClient();
		implementation = newImplementation();
	}

	FTPClient newClient() {
		return new Client();
	}

	Object newImplementation() {
		return new FtpView();
	}

	public Object getImplementation() {
		return implementation;
	}

	public void connect() throws FileTransferException {
		open(true);
	}

	/**
	 * Connects (through the proxy if one is set) and logs in when asked.
	 */
	void open(boolean login) throws FileTransferException {
		try {
			if ("HTTP".equals(proxyType)) {
				if (!(client instanceof FTPHTTPClient)) {
					client = proxyClient();
				}
			} else if ("SOCKS5".equals(proxyType)) {
				client.setProxy(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(proxyHost, proxyPort)));
			}
			client.removeProtocolCommandListener(events);
			client.addProtocolCommandListener(events);
			setDebug(debug);
			client.setConnectTimeout(TIMEOUT_MS);
			client.setDefaultTimeout(TIMEOUT_MS);
			client.setDataTimeout(TIMEOUT_MS);
			client.setControlEncoding(encoding == null ? "UTF-8" : encoding);
			client.connect(hostname, port);
			if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
				String reply = client.getReplyString();
				client.disconnect();
				throw new FileTransferException("Connection refused: " + reply.trim());
			}
			fire(l -> l.connected(new FileTransferConnectedEvent(hostname)));
			if (login) {
				if (!client.login(username, password, account)) {
					String reply = client.getReplyString();
					close();
					throw new FileTransferException("Login failed: " + reply.trim());
				}
				loggedIn();
			}
			setPassive(passive);
			if (activeStart > 0) {
				client.setActivePortRange(activeStart, activeEnd);
			}
			if (natAddress != null) {
				client.setActiveExternalIPAddress(natAddress);
			}
		} catch (IOException e) {
			close();
			throw failure("Cannot connect to " + hostname + ":" + port, e);
		}
	}

	FTPClient proxyClient() throws FileTransferException {
		return new HttpClient(proxyHost, proxyPort, proxyUser, proxyPassword);
	}

	/**
	 * Runs once the login went through.
	 */
	void loggedIn() throws IOException {
		client.setFileType(FTP.BINARY_FILE_TYPE);
	}

	private void close() {
		try {
			if (client.isConnected()) {
				client.disconnect();
			}
		} catch (IOException e) {
			// already closing
		}
	}

	public boolean isConnected() {
		return client.isConnected();
	}

	public void disconnect() throws FileTransferException {
		try {
			try {
				client.logout();
			} catch (IOException e) {
				// the connection may already be gone; close it anyway
			}
			client.disconnect();
			fire(l -> l.disconnected(new FileTransferDisconnectedEvent(hostname)));
		} catch (IOException e) {
			throw failure("Disconnect failed", e);
		}
	}

	public void setDebug(boolean debug) {
		super.setDebug(debug);
		if (debugListener != null) {
			client.removeProtocolCommandListener(debugListener);
			debugListener = null;
		}
		if (debug) {
			debugListener = new PrintCommandListener(new PrintWriter(System.out, true), true);
			client.addProtocolCommandListener(debugListener);
		}
	}

	public void setPassive(boolean passive) {
		this.passive = passive;
		if (passive) {
			client.enterLocalPassiveMode();
		} else {
			client.enterLocalActiveMode();
		}
	}

	/**
	 * Character set of commands, replies and listings (file names); UTF-8 until set. On an open
	 * connection it applies from the next command on.
	 */
	public void setWireEncoding(String encoding) {
		this.encoding = encoding;
		client.setControlEncoding(encoding);
		if (client.isConnected() && client instanceof Rewirable) {
			try {
				((Rewirable) client).rewire();
			} catch (IOException e) {
				// the old streams stay in use
			}
		}
	}

	/**
	 * A client whose control streams can be rebuilt in the current control encoding.
	 */
	interface Rewirable {
		void rewire() throws IOException;
	}

	static class Client extends FTPClient implements Rewirable {
		public void rewire() throws IOException {
			_controlInput_ = new BufferedReader(new InputStreamReader(_socket_.getInputStream(), getControlEncoding()));
			_controlOutput_ = new BufferedWriter(new OutputStreamWriter(_socket_.getOutputStream(), getControlEncoding()));
		}
	}

	static class HttpClient extends FTPHTTPClient implements Rewirable {
		HttpClient(String host, int port, String user, String password) {
			super(host, port, user, password);
		}

		public void rewire() throws IOException {
			_controlInput_ = new BufferedReader(new InputStreamReader(_socket_.getInputStream(), getControlEncoding()));
			_controlOutput_ = new BufferedWriter(new OutputStreamWriter(_socket_.getOutputStream(), getControlEncoding()));
		}
	}

	public String getDir() throws FileTransferException {
		try {
			String dir = client.printWorkingDirectory();
			if (dir == null) {
				throw new FileTransferException("PWD failed: " + client.getReplyString().trim());
			}
			return dir;
		} catch (IOException e) {
			throw failure("PWD failed", e);
		}
	}

	public void setDir(String dir) throws FileTransferException {
		try {
			if (!client.changeWorkingDirectory(dir)) {
				throw new FileTransferException("Cannot change to directory " + dir + ": "
						+ client.getReplyString().trim());
			}
		} catch (IOException e) {
			throw failure("Cannot change to directory " + dir, e);
		}
		final String now = dir;
		fire(l -> l.changeDir(new FileTransferChangeDirEvent(now)));
	}

	public Enumeration getDirListing() throws FileTransferException {
		try {
			FTPFile[] files = null;
			// MLSD gives exact UTC times; plain LIST is the fallback
			if (client.hasFeature("MLST")) {
				files = client.mlistDir();
				if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
					files = null;
				}
			}
			if (files == null) {
				files = client.listFiles();
				if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
					throw new FileTransferException("Listing failed: " + client.getReplyString().trim());
				}
			}
			List<FileTransferRemoteFile> list = new ArrayList<FileTransferRemoteFile>();
			for (int i = 0; i < files.length; i++) {
				if (files[i] == null || files[i].getName() == null
						|| files[i].getName().equals(".") || files[i].getName().equals("..")) {
					continue;
				}
				list.add(toRemoteFile(files[i]));
			}
			return Collections.enumeration(list);
		} catch (IOException e) {
			throw failure("Listing failed", e);
		}
	}

	static FileTransferRemoteFile toRemoteFile(FTPFile f) {
		Calendar c = f.getTimestamp();
		return new FileTransferRemoteFile(baseName(f.getName()), Math.max(0, f.getSize()),
				c == null ? new Date(0) : c.getTime(), f.isDirectory(), f.isSymbolicLink(), f.getLink());
	}

	public Enumeration getNameListing() throws FileTransferException {
		try {
			String[] names = client.listNames();
			if (names == null) {
				throw new FileTransferException("Listing failed: " + client.getReplyString().trim());
			}
			List<FileTransferRemoteFile> list = new ArrayList<FileTransferRemoteFile>();
			for (int i = 0; i < names.length; i++) {
				String name = baseName(names[i]);
				if (!name.equals(".") && !name.equals("..")) {
					list.add(new FileTransferRemoteFile(name, 0, null, false, false, null));
				}
			}
			return Collections.enumeration(list);
		} catch (IOException e) {
			throw failure("Listing failed", e);
		}
	}

	/**
	 * MDTM; when the server has no time for the path (a directory on some servers), the parent's
	 * listing entry is used.
	 */
	public Date getFileTimestamp(String path) throws FileTransferException {
		try {
			Calendar c = client.mdtmCalendar(path);
			if (c != null) {
				return c.getTime();
			}
			int slash = path.lastIndexOf('/');
			String parent = slash > 0 ? path.substring(0, slash) : (slash == 0 ? "/" : null);
			String name = baseName(path);
			FTPFile[] files = parent == null ? client.listFiles() : client.listFiles(parent);
			for (int i = 0; files != null && i < files.length; i++) {
				if (files[i] != null && name.equals(files[i].getName()) && files[i].getTimestamp() != null) {
					return files[i].getTimestamp().getTime();
				}
			}
			throw new FileTransferException("No timestamp for " + path + ": " + client.getReplyString().trim());
		} catch (IOException e) {
			throw failure("No timestamp for " + path, e);
		}
	}

	public void setFileTimestamp(String path, Date date) throws FileTransferException {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			if (!client.setModificationTime(path, f.format(date))) {
				throw new FileTransferException("Cannot set time of " + path + ": " + client.getReplyString().trim());
			}
		} catch (IOException e) {
			throw failure("Cannot set time of " + path, e);
		}
	}

	public void deleteFile(String path) throws FileTransferException {
		try {
			if (!client.deleteFile(path)) {
				throw new FileTransferException("Cannot delete " + path + ": " + client.getReplyString().trim());
			}
		} catch (IOException e) {
			throw failure("Cannot delete " + path, e);
		}
		fire(l -> l.deleteFile(new FileTransferDeleteFileEvent(path)));
	}

	public void deleteDir(String path) throws FileTransferException {
		try {
			if (!client.removeDirectory(path)) {
				throw new FileTransferException("Cannot remove directory " + path + ": " + client.getReplyString().trim());
			}
		} catch (IOException e) {
			throw failure("Cannot remove directory " + path, e);
		}
		fire(l -> l.deleteDir(new FileTransferDeleteDirEvent(path)));
	}

	public void makeDir(String path) throws FileTransferException {
		try {
			if (!client.makeDirectory(path)) {
				throw new FileTransferException("Cannot create directory " + path + ": " + client.getReplyString().trim());
			}
		} catch (IOException e) {
			throw failure("Cannot create directory " + path, e);
		}
		fire(l -> l.createDir(new FileTransferCreateDirEvent(path)));
	}

	public void renameFile(String from, String to) throws FileTransferException {
		try {
			if (!client.rename(from, to)) {
				throw new FileTransferException("Cannot rename " + from + " to " + to + ": " + client.getReplyString().trim());
			}
		} catch (IOException e) {
			throw failure("Cannot rename " + from, e);
		}
		fire(l -> l.renameFile(new FileTransferRenameFileEvent(from, to)));
	}

	void put(File local, String remote) throws FileTransferException {
		try (InputStream in = new BufferedInputStream(new FileInputStream(local))) {
			client.setFileType(isAscii(local.getName()) ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE);
			OutputStream out = client.storeFileStream(remote);
			if (out == null) {
				throw new FileTransferException("Upload of " + local + " refused: " + client.getReplyString().trim());
			}
			try {
				copy(in, out, local.getName(), local.length());
			} finally {
				out.close();
			}
			if (!client.completePendingCommand()) {
				throw new FileTransferException("Upload of " + local + " failed: " + client.getReplyString().trim());
			}
		} catch (IOException e) {
			throw failure("Upload of " + local + " failed", e);
		}
		fire(l -> l.upload(new FileTransferUploadEvent(remote)));
	}

	void get(String remote, File local) throws FileTransferException {
		boolean done = false;
		try {
			client.setFileType(isAscii(remote) ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE);
			long total = -1;
			if (hasListeners()) {
				try {
					String size = client.getSize(remote);
					total = size == null ? -1 : Long.parseLong(size.trim());
				} catch (NumberFormatException e) {
					total = -1;
				}
			}
			InputStream in = client.retrieveFileStream(remote);
			if (in == null) {
				throw new FileTransferException("Download of " + remote + " refused: " + client.getReplyString().trim());
			}
			try (OutputStream out = new BufferedOutputStream(new FileOutputStream(local))) {
				copy(in, out, remote, total);
			} finally {
				in.close();
			}
			if (!client.completePendingCommand()) {
				throw new FileTransferException("Download of " + remote + " failed: " + client.getReplyString().trim());
			}
			done = true;
		} catch (IOException e) {
			throw failure("Download of " + remote + " failed", e);
		} finally {
			if (!done && local.isFile()) {
				local.delete();
			}
		}
		fire(l -> l.download(new FileTransferDownloadEvent(local.getAbsolutePath())));
	}

	// ---- the Ftp view's operations, shared with FtpsTransfer ----

	String issue(String command) throws FtpException {
		try {
			int code = client.sendCommand(command);
			String reply = client.getReplyString();
			if (FTPReply.isNegativeTransient(code) || FTPReply.isNegativePermanent(code)) {
				throw new FtpException(reply.trim());
			}
			return reply.trim();
		} catch (IOException e) {
			throw new FtpException(command + ": " + e.getMessage());
		}
	}

	void connectView(boolean login) throws FtpException {
		try {
			open(login);
		} catch (FileTransferException e) {
			throw new FtpException(e.getMessage());
		}
	}

	void dataPortRange(int start, int end) {
		activeStart = start;
		activeEnd = end;
		client.setActivePortRange(start, end);
	}

	void natAddress(String address) {
		natAddress = address;
		try {
			client.setActiveExternalIPAddress(address);
		} catch (IOException e) {
			// an unknown address is reported again by the connect that uses it
		}
	}

	void changeDir(String dir) throws FtpException {
		try {
			setDir(dir);
		} catch (FileTransferException e) {
			throw new FtpException(e.getMessage());
		}
	}

	FtpFile machineListing(String name) throws FtpException {
		try {
			FTPFile f = client.mlistFile(name);
			if (f == null) {
				throw new FtpException("No MLST facts for " + name + ": " + client.getReplyString().trim());
			}
			return new Facts(f, name);
		} catch (IOException e) {
			throw new FtpException(name + ": " + e.getMessage());
		}
	}

	/**
	 * Octal mode ("644") from "rw-r--r--" (also with a leading type letter) or from octal digits.
	 */
	static String octal(String permission) {
		String p = permission.trim();
		if (p.matches("[0-7]{3,4}")) {
			return p;
		}
		if (p.length() == 10) {
			p = p.substring(1);
		}
		if (p.length() != 9) {
			throw new IllegalArgumentException("Bad permission " + permission);
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 9; i += 3) {
			int v = (p.charAt(i) == 'r' ? 4 : 0) + (p.charAt(i + 1) == 'w' ? 2 : 0)
					+ (p.charAt(i + 2) == '-' ? 0 : 1);
			sb.append(v);
		}
		return sb.toString();
	}

	private class FtpView extends Ftp {
		public void connect(boolean login) throws FtpException {
			connectView(login);
		}

		public String issueCommand(String command) throws FtpException {
			return issue(command);
		}

		public void setDataPortRange(int startPort, int endPort) {
			dataPortRange(startPort, endPort);
		}

		public void setNATAddress(String address) {
			natAddress(address);
		}

		public void setDir(String dir) throws FtpException {
			changeDir(dir);
		}

		public void setDebug(boolean debug) {
			FtpTransfer.this.setDebug(debug);
		}

		public FtpFile getMachineFileListing(String name) throws FtpException {
			return machineListing(name);
		}
	}

	/**
	 * MLST facts of one file.
	 */
	class Facts extends FtpFile {
		private final FTPFile file;
		private final String name;

		Facts(FTPFile file, String name) {
			this.file = file;
			this.name = name;
		}

		public String getPermission() {
			String raw = file.getRawListing() == null ? "" : file.getRawListing().toLowerCase();
			if (raw.indexOf("unix.mode=") < 0 && raw.indexOf("perm=") < 0) {
				return null;
			}
			StringBuilder sb = new StringBuilder();
			int[] access = { FTPFile.USER_ACCESS, FTPFile.GROUP_ACCESS, FTPFile.WORLD_ACCESS };
			for (int i = 0; i < access.length; i++) {
				sb.append(file.hasPermission(access[i], FTPFile.READ_PERMISSION) ? 'r' : '-');
				sb.append(file.hasPermission(access[i], FTPFile.WRITE_PERMISSION) ? 'w' : '-');
				sb.append(file.hasPermission(access[i], FTPFile.EXECUTE_PERMISSION) ? 'x' : '-');
			}
			return sb.toString();
		}

		public void setPermission(String permission) throws FtpException {
			try {
				if (!client.sendSiteCommand("CHMOD " + octal(permission) + " " + name)) {
					throw new FtpException("SITE CHMOD failed for " + name + ": " + client.getReplyString().trim());
				}
			} catch (IOException e) {
				throw new FtpException(name + ": " + e.getMessage());
			}
		}
	}
}
