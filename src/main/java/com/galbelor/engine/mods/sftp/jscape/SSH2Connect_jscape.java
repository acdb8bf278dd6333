package com.galbelor.engine.mods.sftp.jscape;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.ftp.jscape.FtpConnect_jscape;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.PasswordEncDec;
import com.galbelor.engine.utils.UtilityMethods;
import com.jscape.filetransfer.FileTransfer;
import com.jscape.filetransfer.FileTransferListener;
import com.jscape.filetransfer.SftpTransfer;

import java.io.File;
import java.util.Properties;

/**
 * The SSH counterpart of FtpConnect_jscape: reads one named profile from the SSH profiles file
 * (Paths.SSH_PROFILES_JSCAPE_FILEPATH) and its firewall from Paths.SSH_FIREWALL_PROFILES_JSCAPE_FILEPATH,
 * then opens an SFTP session. Profile keys are the profile name plus _host, _port (22), _username,
 * _password, _usePvtKey ("true" logs in with the key file), _pvtKeyFile, _pvtKeyPassword and
 * _firewall (All.none); firewall keys are the firewall name plus _type (HTTP or SOCKS5), _host,
 * _port, _username and _password. Host, user, password, port and key file may hold variables;
 * passwords starting with "***" are encoded.
 */
public class SSH2Connect_jscape {

	public static final String usePvtKeyKey = "_usePvtKey";

	public static final String pvtKeyFileKey = "_pvtKeyFile";

	public static final String pvtKeyPasswordKey = "_pvtKeyPassword";

	private File taskLogFile;

	/**
	 * Returns the connected transfer, or null (logged) when the profile cannot be read or the
	 * server cannot be reached or refuses the login.
	 */
	public FileTransfer connect(String profile, File taskLogFile, String header, FileTransferListener ftl, boolean debug) {
		this.taskLogFile = taskLogFile;
		if (header == null) {
			header = "";
		}
		logResponseData(header + Messages.getString("FtpConnect.connFtpProfMsg") + profile);
		try {
			Properties props = UtilityMethods.loadProperties(Paths.SSH_PROFILES_JSCAPE_FILEPATH, null);

			String host = GetVariables.parseVariables(props.getProperty(profile + FtpConnect_jscape.hostKey, ""));
			String port = GetVariables.parseVariables(props.getProperty(profile + FtpConnect_jscape.portKey, "22"));
			String user = GetVariables.parseVariables(props.getProperty(profile + FtpConnect_jscape.usernameKey, ""));
			String password = decode(GetVariables.parseVariables(props.getProperty(profile + FtpConnect_jscape.passwordKey, "")));
			boolean usePvtKey = props.getProperty(profile + usePvtKeyKey, "false").equalsIgnoreCase("true");
			String keyFile = GetVariables.parseVariables(props.getProperty(profile + pvtKeyFileKey, ""));
			String keyPassword = decode(props.getProperty(profile + pvtKeyPasswordKey, ""));
			String firewall = props.getProperty(profile + FtpConnect_jscape.firewallKey, "All.none");

			if (host.length() == 0) {
				logResponseData(header + "No host in SSH profile: " + profile);
				return null;
			}

			SftpTransfer transfer = new SftpTransfer(host, user, password, Integer.parseInt(port.trim()));
			if (usePvtKey) {
				transfer.setPrivateKey(keyFile, keyPassword);
			}
			if (ftl != null) {
				transfer.addFileTransferListener(ftl);
			}

			if (!firewall.equalsIgnoreCase("All.none") && !firewall.equalsIgnoreCase("none")
					&& !firewall.equalsIgnoreCase(Messages.getString("All.none"))) {
				Properties fireProps = UtilityMethods.loadProperties(Paths.SSH_FIREWALL_PROFILES_JSCAPE_FILEPATH, null);
				String fireType = fireProps.getProperty(firewall + FtpConnect_jscape.firewallTypeKey, "");
				if (fireType.equalsIgnoreCase("HTTP") || fireType.equalsIgnoreCase("SOCKS5")) {
					transfer.setProxyHost(fireProps.getProperty(firewall + FtpConnect_jscape.hostKey, ""),
							Integer.parseInt(fireProps.getProperty(firewall + FtpConnect_jscape.portKey, "1080").trim()));
					String fireUser = fireProps.getProperty(firewall + FtpConnect_jscape.usernameKey, "");
					if (fireUser.length() > 0) {
						transfer.setProxyAuthentication(fireUser,
								decode(fireProps.getProperty(firewall + FtpConnect_jscape.passwordKey, "")));
					}
					transfer.setProxyType(fireType);
				}
			}

			transfer.setDebug(debug);
			transfer.connect();
			return transfer;
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(header + e.getMessage());
			return null;
		}
	}

	private static String decode(String password) {
		if (password.startsWith("***")) {
			return PasswordEncDec.decodePassword(password);
		}
		return password;
	}

	private void logResponseData(String message) {
		Log.log(Log.out, message);
		if (taskLogFile != null) {
			Log.log(taskLogFile, message);
		}
	}
}
