/*
 * Stand-in for the commercial jscape file transfer library (com.jscape.*), which cannot be had.
 * Written from the calls this program makes; FTP/FTPS work is handed on to Apache commons-net,
 * SFTP work to JSch.
 */
package com.jscape.filetransfer;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Logger;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.ProxySOCKS5;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpProgressMonitor;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;
import com.jscape.inet.sftp.Sftp;
import com.jscape.inet.sftp.SftpException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * An SFTP session over JSch. Logs in with the password, or with a private key file when one is
 * set (setPrivateKey). The server's host key is accepted without a known-hosts check.
 * getImplementation() gives the Sftp view. ASCII mode rewrites line ends: uploads to the line
 * terminator ("\n" unless set through Sftp.setLineTerminator), downloads to the local one.
 */
public class SftpTransfer extends FileTransfer {

	private static final int TIMEOUT_MS = 60000;

	private final Sftp implementation = new SftpView();

	private String keyFile;
	private String keyPassphrase;
	private String lineTerminator = "\n";

	private Session session;
	private ChannelSftp channel;

	public SftpTransfer(String hostname, String username, String password, int port) {
		super(hostname, username, password, port);
	}

	/**
	 * Log in with this private key file (OpenSSH or PuTTY format); passphrase may be empty.
	 */
	public void setPrivateKey(String keyFile, String passphrase) {
		this.keyFile = keyFile;
		this.keyPassphrase = passphrase;
	}

	public Object getImplementation() {
		return implementation;
	}

	public void connect() throws FileTransferException {
		try {
			JSch jsch = new JSch();
			if (debug) {
				jsch.setInstanceLogger(new Logger() {
					public boolean isEnabled(int level) {
						return true;
					}

					public void log(int level, String message) {
						System.out.println("SFTP: " + message);
					}
				});
			}
			if (keyFile != null && keyFile.length() > 0) {
				if (keyPassphrase != null && keyPassphrase.length() > 0) {
					jsch.addIdentity(keyFile, keyPassphrase);
				} else {
					jsch.addIdentity(keyFile);
				}
			}
			session = jsch.getSession(username, hostname, port);
			if (password != null && password.length() > 0) {
				session.setPassword(password);
			}
			session.setUserInfo(new Login());
			session.setConfig("StrictHostKeyChecking", "no");
			if ("HTTP".equals(proxyType)) {
				ProxyHTTP proxy = new ProxyHTTP(proxyHost, proxyPort);
				if (proxyUser != null && proxyUser.length() > 0) {
					proxy.setUserPasswd(proxyUser, proxyPassword);
				}
				session.setProxy(proxy);
			} else if ("SOCKS5".equals(proxyType)) {
				ProxySOCKS5 proxy = new ProxySOCKS5(proxyHost, proxyPort);
				if (proxyUser != null && proxyUser.length() > 0) {
					proxy.setUserPasswd(proxyUser, proxyPassword);
				}
				session.setProxy(proxy);
			}
			fire(l -> l.commandSent(new FileTransferCommandEvent("SSH login " + username + "@" + hostname + ":" + port)));
			session.connect(TIMEOUT_MS);
			channel = (ChannelSftp) session.openChannel("sftp");
			channel.connect(TIMEOUT_MS);
		} catch (JSchException e) {
			if (session != null) {
				session.disconnect();
			}
			throw failure("Cannot connect to " + hostname + ":" + port, e);
		}
		fire(l -> l.connected(new FileTransferConnectedEvent(hostname)));
	}

	public boolean isConnected() {
		return session != null && session.isConnected() && channel != null && channel.isConnected();
	}

	public void disconnect() {
		boolean was = isConnected();
		if (channel != null) {
			channel.disconnect();
		}
		if (session != null) {
			session.disconnect();
		}
		if (was) {
			fire(l -> l.disconnected(new FileTransferDisconnectedEvent(hostname)));
		}
	}

	/**
	 * SFTP has no active/passive modes.
	 */
	public void setPassive(boolean passive) {
	}

	public void setWireEncoding(String encoding) {
		try {
			channel.setFilenameEncoding(encoding);
		} catch (Exception e) {
			// JSch accepts it only on a protocol version that allows it
		}
	}

	private ChannelSftp channel() throws FileTransferException {
		if (!isConnected()) {
			throw new FileTransferException("Not connected");
		}
		return channel;
	}

	public String getDir() throws FileTransferException {
		try {
			return channel().pwd();
		} catch (com.jcraft.jsch.SftpException e) {
			throw failure("PWD failed", e);
		}
	}

	public void setDir(String dir) throws FileTransferException {
		try {
			channel().cd(dir);
		} catch (com.jcraft.jsch.SftpException e) {
			throw failure("Cannot change to directory " + dir, e);
		}
		fire(l -> l.changeDir(new FileTransferChangeDirEvent(dir)));
	}

	public Enumeration getDirListing() throws FileTransferException {
		try {
			Vector<ChannelSftp.LsEntry> entries = channel().ls(".");
			List<FileTransferRemoteFile> list = new ArrayList<FileTransferRemoteFile>();
			for (ChannelSftp.LsEntry e : entries) {
				String name = e.getFilename();
				if (name.equals(".") || name.equals("..")) {
					continue;
				}
				SftpATTRS a = e.getAttrs();
				boolean dir = a.isDir();
				String target = null;
				if (a.isLink()) {
					try {
						target = channel.readlink(name);
						dir = channel.stat(name).isDir();
					} catch (com.jcraft.jsch.SftpException broken) {
						// a dangling link stays a plain entry
					}
				}
				list.add(new FileTransferRemoteFile(name, a.getSize(), new Date(a.getMTime() * 1000L), dir,
						a.isLink(), target));
			}
			return Collections.enumeration(list);
		} catch (com.jcraft.jsch.SftpException e) {
			throw failure("Listing failed", e);
		}
	}

	public Enumeration getNameListing() throws FileTransferException {
		List<FileTransferRemoteFile> list = new ArrayList<FileTransferRemoteFile>();
		for (Enumeration e = getDirListing(); e.hasMoreElements();) {
			FileTransferRemoteFile f = (FileTransferRemoteFile) e.nextElement();
			list.add(new FileTransferRemoteFile(f.getFilename(), 0, null, false, false, null));
		}
		return Collections.enumeration(list);
	}

	public Date getFileTimestamp(String path) throws FileTransferException {
		try {
			return new Date(channel().stat(path).getMTime() * 1000L);
		} catch (com.jcraft.jsch.SftpException e) {
			throw failure("No timestamp for " + path, e);
		}
	}

	public void setFileTimestamp(String path, Date date) throws FileTransferException {
		try {
			channel().setMtime(path, (int) (date.getTime() / 1000L));
		} catch (com.jcraft.jsch.SftpException e) {
			throw failure("Cannot set time of " + path, e);
		}
	}

	public void deleteFile(String path) throws FileTransferException {
		try {
			channel().rm(path);
		} catch (com.jcraft.jsch.SftpException e) {
			throw failure("Cannot delete " + path, e);
		}
		fire(l -> l.deleteFile(new FileTransferDeleteFileEvent(path)));
	}

	public void deleteDir(String path) throws FileTransferException {
		try {
			channel().rmdir(path);
		} catch (com.jcraft.jsch.SftpException e) {
			throw failure("Cannot remove directory " + path, e);
		}
		fire(l -> l.deleteDir(new FileTransferDeleteDirEvent(path)));
	}

	public void makeDir(String path) throws FileTransferException {
		try {
			channel().mkdir(path);
		} catch (com.jcraft.jsch.SftpException e) {
			throw failure("Cannot create directory " + path, e);
		}
		fire(l -> l.createDir(new FileTransferCreateDirEvent(path)));
	}

	public void renameFile(String from, String to) throws FileTransferException {
		try {
			channel().rename(from, to);
		} catch (com.jcraft.jsch.SftpException e) {
			throw failure("Cannot rename " + from + " to " + to, e);
		}
		fire(l -> l.renameFile(new FileTransferRenameFileEvent(from, to)));
	}

	void put(File local, String remote) throws FileTransferException {
		try (InputStream in = new BufferedInputStream(new FileInputStream(local))) {
			OutputStream out = channel().put(remote, new Progress(local.getName(), local.length()),
					ChannelSftp.OVERWRITE);
			try {
				if (isAscii(local.getName())) {
					OutputStream eol = new EolOutputStream(new BufferedOutputStream(out), lineTerminator);
					in.transferTo(eol);
					eol.flush();
				} else {
					in.transferTo(out);
				}
			} finally {
				out.close();
			}
		} catch (com.jcraft.jsch.SftpException | IOException e) {
			throw failure("Upload of " + local + " failed", e);
		}
		fire(l -> l.upload(new FileTransferUploadEvent(remote)));
	}

	void get(String remote, File local) throws FileTransferException {
		boolean done = false;
		try (OutputStream file = new BufferedOutputStream(new FileOutputStream(local))) {
			OutputStream out = isAscii(remote) ? new EolOutputStream(file, System.lineSeparator()) : file;
			long total = -1;
			try {
				total = channel().stat(remote).getSize();
			} catch (com.jcraft.jsch.SftpException e) {
				// the get below reports a missing file
			}
			channel().get(remote, out, new Progress(remote, total));
			out.flush();
			done = true;
		} catch (com.jcraft.jsch.SftpException | IOException e) {
			throw failure("Download of " + remote + " failed", e);
		} finally {
			if (!done && local.isFile()) {
				local.delete();
			}
		}
		fire(l -> l.download(new FileTransferDownloadEvent(local.getAbsolutePath())));
	}

	private static SftpException sftpFailure(String what, Exception e) {
		return new SftpException(what + ": " + e.getMessage());
	}

	private class Progress implements SftpProgressMonitor {
		private final String name;
		private final long total;
		private long done;
		private long reported;

		Progress(String name, long total) {
			this.name = name;
			this.total = total;
		}

		public void init(int op, String src, String dest, long max) {
		}

		public boolean count(long count) {
			done += count;
			reported = progress(name, done, total, reported);
			return true;
		}

		public void end() {
		}
	}

	/**
	 * Answers keyboard-interactive password prompts with the password.
	 */
	private class Login implements UserInfo, UIKeyboardInteractive {
		public String getPassphrase() {
			return keyPassphrase;
		}

		public String getPassword() {
			return password;
		}

		public boolean promptPassword(String message) {
			return password != null && password.length() > 0;
		}

		public boolean promptPassphrase(String message) {
			return keyPassphrase != null && keyPassphrase.length() > 0;
		}

		public boolean promptYesNo(String message) {
			return true;
		}

		public void showMessage(String message) {
		}

		public String[] promptKeyboardInteractive(String destination, String name, String instruction,
				String[] prompt, boolean[] echo) {
			if (password == null || password.length() == 0) {
				return null;
			}
			String[] answers = new String[prompt.length];
			for (int i = 0; i < prompt.length; i++) {
				answers[i] = password;
			}
			return answers;
		}
	}

	private class SftpView extends Sftp {
		public String getFilePermissions(String path) throws SftpException {
			try {
				return channel().stat(path).getPermissionsString();
			} catch (FileTransferException | com.jcraft.jsch.SftpException e) {
				throw sftpFailure("Cannot read permissions of " + path, e);
			}
		}

		public void setFilePermissions(String path, int permissions) throws SftpException {
			try {
				channel().chmod(Integer.parseInt(Integer.toString(permissions), 8), path);
			} catch (NumberFormatException e) {
				throw new SftpException("Bad permissions " + permissions + " for " + path);
			} catch (FileTransferException | com.jcraft.jsch.SftpException e) {
				throw sftpFailure("Cannot change permissions of " + path, e);
			}
		}

		public void setBinary() {
			SftpTransfer.this.setBinary();
		}

		public void setAscii() {
			SftpTransfer.this.setAscii();
		}

		public void setAuto(boolean auto) {
			SftpTransfer.this.setAuto(auto);
		}

		public void setLineTerminator(String terminator) {
			lineTerminator = terminator;
		}

		public boolean isDirectory(String path) {
			try {
				return channel().stat(path).isDir();
			} catch (FileTransferException | com.jcraft.jsch.SftpException e) {
				return false;
			}
		}

		public void deleteFile(String path) throws SftpException {
			try {
				SftpTransfer.this.deleteFile(path);
			} catch (FileTransferException e) {
				throw new SftpException(e.getMessage());
			}
		}

		public void makeDirRecursive(String path) throws SftpException {
			String done = path.startsWith("/") ? "" : null;
			for (String part : path.split("/")) {
				if (part.length() == 0) {
					continue;
				}
				done = done == null ? part : done + "/" + part;
				if (!isDirectory(done)) {
					try {
						makeDir(done);
					} catch (FileTransferException e) {
						throw new SftpException(e.getMessage());
					}
				}
			}
		}

		public void disconnect() {
			SftpTransfer.this.disconnect();
		}
	}
}
