/*
 * Stand-in for the commercial jscape file transfer library (com.jscape.*), which cannot be had.
 * Written from the calls this program makes; FTP/FTPS work is handed on to Apache commons-net,
 * SFTP work to JSch.
 */
package com.jscape.filetransfer;

import com.jscape.inet.ftp.FtpException;
import com.jscape.inet.ftp.FtpFile;
import com.jscape.inet.ftps.Ftps;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.KeyManagerUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.KeyStore;
import java.util.Locale;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * An explicit FTPS session (AUTH TLS, or AUTH SSL) over an Apache commons-net FTPSClient; the data
 * connections are protected too (PROT P). getImplementation() gives the Ftps view.
 */
public class FtpsTransfer extends FtpTransfer {

	public FtpsTransfer(String hostname, String username, String password, int port) {
		super(hostname, username, password, port);
	}

	boolean implicit() {
		return false;
	}

	FTPClient newClient() {
		return new SecureClient(implicit());
	}

	static class SecureClient extends FTPSClient implements Rewirable {
		SecureClient(boolean implicit) {
			super("TLS", implicit);
		}

		public void rewire() throws IOException {
			_controlInput_ = new BufferedReader(new InputStreamReader(_socket_.getInputStream(), getControlEncoding()));
			_controlOutput_ = new BufferedWriter(new OutputStreamWriter(_socket_.getOutputStream(), getControlEncoding()));
		}
	}

	Object newImplementation() {
		return new FtpsView();
	}

	FTPClient proxyClient() throws FileTransferException {
		throw new FileTransferException("An HTTP proxy cannot carry FTPS here; use SOCKS5");
	}

	void loggedIn() throws IOException {
		FTPSClient ftps = (FTPSClient) client;
		ftps.execPBSZ(0);
		ftps.execPROT("P");
		super.loggedIn();
	}

	private static String storeType(String type) {
		return type == null || type.length() == 0 ? KeyStore.getDefaultType() : type.toUpperCase(Locale.ROOT);
	}

	private class FtpsView extends Ftps {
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
			FtpsTransfer.this.setDebug(debug);
		}

		public FtpFile getMachineFileListing(String name) throws FtpException {
			return machineListing(name);
		}

		public void setConnectionType(int type) {
			if (type == AUTH_SSL) {
				((FTPSClient) client).setAuthValue("SSL");
			} else if (type == AUTH_TLS) {
				((FTPSClient) client).setAuthValue("TLS");
			}
		}

		public void setClientCertificates(String keystoreFile, String password, String type) throws FtpException {
			try {
				((FTPSClient) client).setKeyManager(KeyManagerUtils.createClientKeyManager(storeType(type),
						new File(keystoreFile), password, null, password));
			} catch (Exception e) {
				throw new FtpException("Client certificate from " + keystoreFile + ": " + e.getMessage());
			}
		}

		public void setServerCertificates(String keystoreFile, String password, String type) throws FtpException {
			try (InputStream in = new FileInputStream(keystoreFile)) {
				KeyStore ks = KeyStore.getInstance(storeType(type));
				ks.load(in, password == null ? null : password.toCharArray());
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(ks);
				TrustManager[] tms = tmf.getTrustManagers();
				((FTPSClient) client).setTrustManager(tms[0]);
			} catch (Exception e) {
				throw new FtpException("Server certificates from " + keystoreFile + ": " + e.getMessage());
			}
		}
	}
}
