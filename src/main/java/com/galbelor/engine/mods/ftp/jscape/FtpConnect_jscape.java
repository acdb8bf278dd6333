/*
 * Reads a named connection profile from the FTP profiles properties file, and the firewall profile
 * it names from a second properties file, then builds and opens a JSCAPE FileTransfer over plain
 * FTP or FTPS. Each setting is looked up as the profile name plus a key suffix, so profile "prod"
 * with hostKey reads "prod_host". connect is the entry point. It fills the host, list style,
 * server type and timeout fields that the getters report afterwards. On failure it does not throw:
 * it sets code and message, closes any open connection and returns null. Progress lines go to the
 * console log and, when one is given, to the task log.
 */
package com.galbelor.engine.mods.ftp.jscape;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.PasswordEncDec;
import com.galbelor.engine.utils.UtilityMethods;
import com.jscape.filetransfer.FileTransfer;
import com.jscape.filetransfer.FileTransferListener;
import com.jscape.filetransfer.FtpTransfer;
import com.jscape.filetransfer.FtpsImplicitTransfer;
import com.jscape.filetransfer.FtpsTransfer;
import com.jscape.inet.ftp.Ftp;
import com.jscape.inet.ftps.Ftps;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

public class FtpConnect_jscape {

	/**
	 * Failure and progress marker, read through getCode. It stays 0 unless connect fails or starts
	 * a firewall login. It is 2 while connecting to a USER, OPEN, SITE or CUSTOM firewall and 3
	 * while logging in through it. A failure before either stage sets it to 1.
	 */
	private int code;

	/**
	 * Text of the exception that made connect return null.
	 */
	private String message;

	/**
	 * Trimmed list style from the profile; connect only stores it for getListStyle.
	 */
	private String listStyle;

	/**
	 * Transfer built by the latest connect. It is returned to the caller on success and
	 * disconnected by the failure path if it got connected.
	 */
	private FileTransfer fileTransfer;

	private String host;

	private String serverType;

	private int timeout;

	/**
	 * Set from the profile's _useSsl value; it decides whether connect takes the FTPS branch.
	 */
	private boolean usingSSL = false;

	/**
	 * Optional second log target; when it is null, messages go only to the console log.
	 */
	private File taskLogFile;

	// -- profiles content keys
	// All profile keys use "_" (underscore) as separator
	public static final String lastProfileKey = "last_profile";

	public static final String profileKey = "profile_";

	/**
	 * Suffix keys appended to a profile name or a firewall name. hostKey, usernameKey, passwordKey
	 * and portKey are used in both property files.
	 */
	public static final String hostKey = "_host";

	public static final String portKey = "_port";

	public static final String usernameKey = "_username";

	public static final String passwordKey = "_password";

	public static final String serverTypeKey = "_serverType";

	public static final String languageKey = "_language";

	public static final String timezoneKey = "_timezone";

	public static final String dateFormatKey = "_dateFormat";

	public static final String accountKey = "_account";

	public static final String listStyleKey = "_listStyle";

	public static final String locDirKey = "_locDir";

	public static final String remDirKey = "_remDir";

	public static final String passiveKey = "_passive";

	public static final String timeoutKey = "_timeout";

	public static final String encodingKey = "_encoding";

	 public static final String dataPortRangeKey = "_dataPortRange";

     public static final String natAddressKey = "_natAddress";

	public static final String useSSLKey = "_useSsl";

	public static final String sslTypeKey = "_sslType";

	/**
	 * Accepted _sslType values. connect compares them as literal strings, and any other value
	 * falls back to explicit TLS.
	 */
	public static final String authSslKey = "EXPLICIT_SSL";

	public static final String authTlsKey = "EXPLICIT_TLS";

	public static final String authImplicitKey = "IMPLICIT_SSL";

	public static final String useClientCertKey = "_useClientCert";

	public static final String keystoreFilepathKey = "_keystoreFilepath";

	public static final String keystorePasswordKey = "_keystorePassword";

	public static final String keystoreTypeKey = "_keystoreType";

	public static final String useServerCertKey = "_useServerCert";

	/**
	 * Keystore type used when the profile has no _keystoreType entry.
	 */
	public static final String keystoreTypeJKSKey = "jks";

	public static final String keystoreTypePKCS12Key = "pkcs12";

	public static final String asciiExtKey = "_asciiExtensions";

	public static final String binaryExtKey = "_binaryExtensions";

	// Type of encoding used to convert bytes back into character data.
	public static final String DEFAULT_ENCODING = "DEFAULT_ENCODING";

	// -- FIREWALL RELATED CONSTANTS

	// -- supported firewall types
	public static Object[] fireTypeItems = new Object[] {
		"HTTP", "SOCKS5", "USER", "OPEN", "SITE", "CUSTOM"
	};

	/**
	 * Firewall profile key holding one of the fireTypeItems names; connect upper-cases it, and
	 * every comparison ignores case.
	 */
	public static final String firewallTypeKey = "_type";

	// -- custom commands for fireCustomType
	public static final String customCommandsKey = "_customCommands";

	/**
	 * Profile key naming the firewall profile; its value is the prefix for every lookup in the
	 * firewall file.
	 */
	public static final String firewallKey = "_firewall";

	/**
	 * Returns a logged-in transfer, or null after recording the error. Plain FTP has six firewall
	 * types. HTTP and SOCKS5 set a proxy and use the library's own login. USER, OPEN, SITE and
	 * CUSTOM open the control connection to the firewall host without logging in and send the
	 * login commands by hand. ftl may be null.
	 */
	public FileTransfer connect(String profile, File taskLogFile, String header, FileTransferListener ftl, boolean debug)  {
		// Stored first so that every logResponseData call below can also write to the task log.
		this.taskLogFile = taskLogFile;

		logResponseData(Messages.getString("FtpConnect.connFtpProfMsg")+profile);

		try {
			// get profile attributes
			Properties props = UtilityMethods.loadProperties(Paths.FTP_PROFILES_JSCAPE_FILEPATH, null);

			host = props.getProperty(profile+hostKey, "");
			// Only host, user, password and port have variable references expanded; the other
			// settings are used as stored.
			host = GetVariables.parseVariables(host);

			String user = props.getProperty(profile+usernameKey, "");
			user = GetVariables.parseVariables(user);

			String password = props.getProperty(profile+passwordKey, "");
			password = GetVariables.parseVariables(password);
			// A leading "***" marks an encoded password, which is decoded; any other value is used
			// as plain text.
			if (password.startsWith("***")) {
				password = PasswordEncDec.decodePassword(password);
			}

			String passive = props.getProperty(profile+passiveKey, "true");

			// A profile with no firewall entry defaults to "All.none", which means a direct
			// connection.
			String firewall = props.getProperty(profile+firewallKey, "All.none");

			// older profiles may store the firewall key as null or "none" instead of All.none,
			// so convert them to All.none to avoid a connection error
			if ((firewall==null) || firewall.equals("null") || firewall.equals("none")) {
				firewall = "All.none";
			}

			String port = props.getProperty(profile+portKey, "21");
			port = GetVariables.parseVariables(port);

			// retrieve account value; sent only when the server asks for one after the password
			String account = props.getProperty(profile+accountKey, "");

			// we need to trim the listStyle attribute since if the user hits
			// the space bar, extra spaces might be included which leads to
			// incorrect listing format passed on to the server
			listStyle = props.getProperty(profile+listStyleKey, "");
			listStyle = listStyle.trim();

			serverType = props.getProperty(profile+serverTypeKey, "");

			// Defaults to 65. A non-numeric value throws NumberFormatException, which the catch
			// turns into a null return with code 1.
			timeout = Integer.parseInt(props.getProperty(profile+timeoutKey, "65"));

			String encoding = props.getProperty(profile+encodingKey, DEFAULT_ENCODING);

			// get data port range
			String dataPortRange = props.getProperty(profile+dataPortRangeKey, "");

			// get nat address
			String natAddress = props.getProperty(profile+natAddressKey, "");

			// get ssl params
			String useSSLString = props.getProperty(profile+useSSLKey, "false");

			// Boolean.parseBoolean treats anything but "true" (in any case) as false, which selects
			// plain FTP.
			setUsingSSL(Boolean.parseBoolean(useSSLString));

			// With no _sslType entry, explicit TLS is used.
			String sslType = props.getProperty(profile+sslTypeKey, authTlsKey);

			boolean useClientCert = false;
			String useClientCertString = props.getProperty(profile+useClientCertKey, "false");
			useClientCert = Boolean.parseBoolean(useClientCertString);

			String keystoreFile = props.getProperty(profile+keystoreFilepathKey, "");

			String keystorePassword = props.getProperty(profile+keystorePasswordKey, "");
			if (keystorePassword.startsWith("***")) {
				keystorePassword = PasswordEncDec.decodePassword(keystorePassword);
			}

			String keystoreType = props.getProperty(profile+keystoreTypeKey, keystoreTypeJKSKey);

			boolean useServerCert = false;
			String useServerCertString = props.getProperty(profile+useServerCertKey, "false");
			useServerCert = Boolean.parseBoolean(useServerCertString);

			// -- get proxy values
			Properties fireProps = UtilityMethods.loadProperties(Paths.FTP_FIREWALL_PROFILES_JSCAPE_FILEPATH, null);

			// Firewall values are read on every path. Keys missing from the file give empty
			// strings, and the port defaults to "21".
			String fireHost = fireProps.getProperty(firewall+hostKey, "");

			String fireUser = fireProps.getProperty(firewall+usernameKey, "");

			String firePassword = fireProps.getProperty(firewall+passwordKey, "");
			if (firePassword.startsWith("***")) {
				firePassword = PasswordEncDec.decodePassword(firePassword);
			}

			String fireType = fireProps.getProperty(firewall+firewallTypeKey, "");
			fireType = fireType.toUpperCase();

			String firePort = fireProps.getProperty(firewall+portKey, "21");

			// -- firewall CUSTOM type related parameters
			String customCommands = fireProps.getProperty(firewall+customCommandsKey, "");

			// fireType can be empty when "All" firewall is selected
			if (fireType == null) {
				fireType = "";
			}

			if (isUsingSSL() == false) {
				Ftp ftp = null;

				// if the profile selects a firewall, connect through it; otherwise open connection normally.
				if (!firewall.equalsIgnoreCase("All.none") && !firewall.equalsIgnoreCase(Messages.getString("All.none")) && !firewall.equalsIgnoreCase("none")) {

					// HTTP and SOCKS5 differ only in the proxy type string. The transfer is built
					// for the real host and port, routed through fireHost:firePort, and logs in
					// through connect().
					if (fireType.equalsIgnoreCase("HTTP")) {
						fileTransfer = new FtpTransfer(host, user, password, Integer.parseInt(port));
						if (ftl != null) {
							fileTransfer.addFileTransferListener(ftl);
						}

						fileTransfer.setProxyHost(fireHost, Integer.parseInt(firePort));

						// only if pass defined
						if (firePassword.length() > 0) {
							// Proxy credentials are set only when the firewall password is
							// non-empty; the FTPS branch instead checks the firewall user name.
							fileTransfer.setProxyAuthentication(fireUser, firePassword);
						}

						fileTransfer.setProxyType("HTTP");

						fileTransfer.setDebug(debug);
						fileTransfer.setAccount(account);

						// -- connect and login
						fileTransfer.connect();
						// The underlying Ftp is kept so that the data port range and NAT address
						// can be set on it after the branches.
						ftp = (Ftp) fileTransfer.getImplementation();

					} else if (fireType.equalsIgnoreCase("SOCKS5")) {
						fileTransfer = new FtpTransfer(host, user, password, Integer.parseInt(port));
						if (ftl != null) {
							fileTransfer.addFileTransferListener(ftl);
						}

						fileTransfer.setProxyHost(fireHost, Integer.parseInt(firePort));

						// only if pass defined
						if (firePassword.length() > 0) {
							fileTransfer.setProxyAuthentication(fireUser, firePassword);
						}

						fileTransfer.setProxyType("SOCKS5");

						fileTransfer.setDebug(debug);
						fileTransfer.setAccount(account);

						// -- connect and login
						fileTransfer.connect();
						ftp = (Ftp) fileTransfer.getImplementation();

					} else if (fireType.equalsIgnoreCase("USER")) {
						// -- connect to the firewall without login (connect(false)),
						// -- then authenticate through it with custom commands
						code = 2; // custom connecting
						// No-arg transfer: the library is given only the firewall host and port,
						// because the login is sent as raw commands below.
						fileTransfer = new FtpTransfer();
						fileTransfer.setHostname(fireHost);

						// the firewall port is used for the connection
						fileTransfer.setPort(Integer.parseInt(firePort));

						if (ftl != null) {
							fileTransfer.addFileTransferListener(ftl);
						}

						ftp = (Ftp) fileTransfer.getImplementation();

						fileTransfer.setDebug(debug);
						// connect(false) opens the control connection without the library's login,
						// so the firewall receives the hand-built USER and PASS commands instead.
						ftp.connect(false);

						code = 3; // custom authenticating
						// For example, user "bob" and host "srv" give "USER bob@srv", which tells
						// the firewall both the user and the target server.
						String command = "USER " + user + "@" + host;
						logResponseData(command);
						ftp.issueCommand(command);

						command = "PASS " + password;
						// Only a hidden-text placeholder is logged in place of the password.
						logResponseData("PASS "+Messages.getString("FtpCommandTask.hiddenMsg"));
						// A 332 reply asks for an account, so ACCT is sent only in that case.
						if (ftp.issueCommand(command).startsWith("332")) {
							ftp.issueCommand("ACCT " + account);
						}

					} else if (fireType.equalsIgnoreCase("OPEN")) {
						code = 2; // custom connecting
						fileTransfer = new FtpTransfer();
						fileTransfer.setHostname(fireHost);

						// the firewall port is used for the connection
						fileTransfer.setPort(Integer.parseInt(firePort));

						if (ftl != null) {
							fileTransfer.addFileTransferListener(ftl);
						}

						ftp = (Ftp) fileTransfer.getImplementation();

						fileTransfer.setDebug(debug);
						ftp.connect(false);

						code = 3; // custom authenticating
						// OPEN names the target server first; USER and PASS then follow as they
						// would on a normal server.
						String command = "OPEN " + host;
						logResponseData(command);
						ftp.issueCommand(command);

						command = "USER " + user;
						logResponseData(command);
						ftp.issueCommand(command);

						command = "PASS " + password;
						logResponseData("PASS "+Messages.getString("FtpCommandTask.hiddenMsg"));
						if (ftp.issueCommand(command).startsWith("332")) {
							ftp.issueCommand("ACCT " + account);
						}

					} else if (fireType.equalsIgnoreCase("SITE")) {
						code = 2; // custom connecting
						fileTransfer = new FtpTransfer();
						fileTransfer.setHostname(fireHost);

						// the firewall port is used for the connection
						fileTransfer.setPort(Integer.parseInt(firePort));

						if (ftl != null) {
							fileTransfer.addFileTransferListener(ftl);
						}

						ftp = (Ftp) fileTransfer.getImplementation();

						fileTransfer.setDebug(debug);
						ftp.connect(false);

						code = 3; // custom authenticating
						// SITE variant: the same sequence as OPEN, with SITE naming the target
						// server.
						String command = "SITE " + host;
						logResponseData(command);
						ftp.issueCommand(command);

						command = "USER " + user;
						logResponseData(command);
						ftp.issueCommand(command);

						command = "PASS " + password;
						logResponseData("PASS "+Messages.getString("FtpCommandTask.hiddenMsg"));
						if (ftp.issueCommand(command).startsWith("332")) {
							ftp.issueCommand("ACCT " + account);
						}

					} else if (fireType.equalsIgnoreCase("CUSTOM")) {
						code = 2; // custom connecting
						fileTransfer = new FtpTransfer();
						fileTransfer.setHostname(fireHost);

						// the firewall port is used for the connection
						fileTransfer.setPort(Integer.parseInt(firePort));

						if (ftl != null) {
							fileTransfer.addFileTransferListener(ftl);
						}

						ftp = (Ftp) fileTransfer.getImplementation();

						fileTransfer.setDebug(debug);
						ftp.connect(false);

						code = 3; // custom authenticating

						// each line is a command; passwords are substituted after logging
						ArrayList al = UtilityMethods.getTokens(customCommands, "\n");
						String command = "";
						// Each line of customCommands is trimmed and logged before substitution,
						// so the log shows the placeholders rather than the passwords. Variables
						// are then expanded and $PASSWORD$ and $FIREPASSWORD$ are replaced.
						// Replies are not inspected; a step fails only if issueCommand throws.
						for (int i = 0; i < al.size(); i++) {
							command = al.get(i).toString().trim();
							logResponseData(command);

							command = GetVariables.parseVariables(command);
							command = UtilityMethods.replaceString(command, "$PASSWORD$", password);
							command = UtilityMethods.replaceString(command, "$FIREPASSWORD$", firePassword);
							ftp.issueCommand(command);

						}
					} else {
						// An unknown type jumps to the catch. code is still 0 there, so it becomes
						// 1.
						throw new Exception("Unsupported firewall type '" + fireType + "' in firewall profile " + firewall);
					}

				} else { // connection does not happen through a firewall
					// Direct path: the same setup as HTTP and SOCKS5, without any proxy settings.
					fileTransfer = new FtpTransfer(host, user, password, Integer.parseInt(port));
					if (ftl != null) {
						fileTransfer.addFileTransferListener(ftl);
					}
					fileTransfer.setDebug(debug);
					fileTransfer.setAccount(account);
					fileTransfer.connect();
					ftp = (Ftp) fileTransfer.getImplementation();
				}

				// set passive mode and data port range and also the NAT address
				if (passive.equalsIgnoreCase("true")) {
					// Active mode is used only when passive is not "true" and a data port range is
					// given. With no range, the connection stays passive and a note is logged.
					fileTransfer.setPassive(true);
				} else if (!passive.equalsIgnoreCase("true") && dataPortRange.length() == 0) {
					logResponseData("Passive mode not selected. But active mode data port range is not entered, so reverting to passive mode");
					fileTransfer.setPassive(true);
				} else {
					fileTransfer.setPassive(false);
				}

				// because only active ftp requires data port range, we don't need to check the passive
				// property.
				if (dataPortRange.length() > 0) {
					// Expects "start,end": for example, "5000,5050" gives ports 5000 to 5050, and
					// tokens after the second are ignored. A missing token or a non-number is
					// logged and skipped, so the connection remains usable without a range.
					try {
						StringTokenizer st = new StringTokenizer(dataPortRange, ",");
						int startPort = Integer.parseInt(st.nextToken());
						int endPort = Integer.parseInt(st.nextToken());
						ftp.setDataPortRange(startPort, endPort);
					} catch (Exception e) {
						logResponseData("Invalid data port range format entered. Use:  startPort,endPort , example:  5000,5050");
					}
				}

				if (natAddress.length() > 0) {
					// A NAT address is set only when the profile has one.
					ftp.setNATAddress(natAddress);
				}
			} else { // used SSL-secured session
				// In this branch the firewall profile name is never checked; only fireType
				// matters, and only HTTP and SOCKS5 add a proxy. All settings are applied before
				// connect(), unlike the plain FTP branch, where most of the setup happens after
				// login.
				logResponseData("Connecting using SSL");
				Ftps ftps = null;

				// Matching is exact and case-sensitive, so a lower-case value falls through to the
				// AUTH_TLS default.
				if (sslType.equals("EXPLICIT_TLS")) {
					fileTransfer = new FtpsTransfer(host, user, password, Integer.parseInt(port));
					ftps = (Ftps) fileTransfer.getImplementation();
					ftps.setConnectionType(Ftps.AUTH_TLS);
				} else if (sslType.equals("EXPLICIT_SSL")) {
					fileTransfer = new FtpsTransfer(host, user, password, Integer.parseInt(port));
					ftps = (Ftps) fileTransfer.getImplementation();
					ftps.setConnectionType(Ftps.AUTH_SSL);
				} else if (sslType.equals("IMPLICIT_SSL")) {
					// Implicit SSL uses its own transfer class, FtpsImplicitTransfer.
					fileTransfer = new FtpsImplicitTransfer(host, user, password, Integer.parseInt(port));
					ftps = (Ftps) fileTransfer.getImplementation();
					ftps.setConnectionType(Ftps.IMPLICIT_SSL);
				} else {
					logResponseData("FTPS type not set.  Setting default as AUTH_TLS");
					fileTransfer = new FtpsTransfer(host, user, password, Integer.parseInt(port));
					ftps = (Ftps) fileTransfer.getImplementation();
					ftps.setConnectionType(Ftps.AUTH_TLS);
				}

				if (ftl != null) {
					fileTransfer.addFileTransferListener(ftl);
				}

				if (fireType.equalsIgnoreCase("HTTP")) {
					fileTransfer.setProxyHost(fireHost, Integer.parseInt(firePort));

					// Here proxy credentials depend on a non-empty firewall user name.
					if (fireUser.length() > 0) {
						fileTransfer.setProxyAuthentication(fireUser, firePassword);
					}

					fileTransfer.setProxyType("HTTP");

				} else if (fireType.equalsIgnoreCase("SOCKS5")) {

					fileTransfer.setProxyHost(fireHost, Integer.parseInt(firePort));

					if (fireUser.length() > 0) {
						fileTransfer.setProxyAuthentication(fireUser, firePassword);
					}

					fileTransfer.setProxyType("SOCKS5");

				}

				// Client and server certificates share the same keystore file, password and type.
				if (useClientCert) {
					ftps.setClientCertificates(keystoreFile, keystorePassword, keystoreType);
				}

				if (useServerCert) {
					ftps.setServerCertificates(keystoreFile, keystorePassword, keystoreType);
				}

				// set passive mode and data port range
				if (passive.equalsIgnoreCase("true")) {
					fileTransfer.setPassive(true);
				} else if (!passive.equalsIgnoreCase("true") && dataPortRange.length() == 0) {
					logResponseData("Passive mode not selected. But active mode data port range is not entered, so reverting to passive mode");
					fileTransfer.setPassive(true);
				} else {
					fileTransfer.setPassive(false);
				}

				// because only active ftp requires data port range, we don't need to check the passive
				// property.
				if (dataPortRange.length() > 0) {
					try {
						StringTokenizer st = new StringTokenizer(dataPortRange, ",");
						int startPort = Integer.parseInt(st.nextToken());
						int endPort = Integer.parseInt(st.nextToken());
						// Same "start,end" parsing as the plain FTP branch, applied to the Ftps
						// object.
						ftps.setDataPortRange(startPort, endPort);
					} catch (Exception e) {
						logResponseData("Invalid data port range format entered. Use:  startPort,endPort , example:  5000,5050");
					}
				}

				if (natAddress.length() > 0) {
					ftps.setNATAddress(natAddress);
				}

				fileTransfer.setAccount(account);
				// Login happens only here, after the proxy, certificate, passive and range
				// settings are in place.
				fileTransfer.connect();
			}

			// set wire encoding
			if (encoding.equals(DEFAULT_ENCODING) || encoding.equals("")) {
			} else {
				// The wire encoding is set only for a value other than DEFAULT_ENCODING or empty.
				// It is set after connecting, so the login itself uses the library default.
				logResponseData("Setting Encoding = " + encoding);
				fileTransfer.setWireEncoding(encoding);
			}
			return fileTransfer;
		} catch (Exception e) {
			logResponseData(e.getMessage());
			Log.debug(e);
			// A failure before any firewall stage still reports a failure code to the caller.
			if (code == 0) {
				code = 1;
			}
			// Kept for getMessage so the caller can report why connect returned null.
			message = e.getMessage();
			// The control connection may already be open (firewall login or a later step failed).
			try {
				// isConnected is checked so that an unopened transfer is left alone. Disconnect
				// errors are only logged, so the caller sees the original failure in code and
				// message.
				if (fileTransfer != null && fileTransfer.isConnected()) {
					fileTransfer.disconnect();
				}
			} catch (Exception de) {
				Log.debug(de);
			}
			return null;
		}
	}

	/**
	 * Writes every message to the console log, and also to the task log when connect was given
	 * one.
	 */
	private void logResponseData(String message) {
		Log.log(Log.out, message);
		if (taskLogFile != null) {
			Log.log(taskLogFile, message);
		}
	}

	public boolean isUsingSSL() {
		return usingSSL;
	}

	public void setUsingSSL(boolean usingSSL) {
		this.usingSSL = usingSSL;
	}

	/**
	 * Callers read this after connect returns null, to tell which stage failed.
	 */
	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getListStyle() {
		return listStyle;
	}

	public void setListStyle(String listStyle) {
		this.listStyle = listStyle;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getServerType() {
		return serverType;
	}

	public void setServerType(String serverType) {
		this.serverType = serverType;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
