package com.galbelor.engine.mods.encrypt.gpg;

import com.galbelor.engine.core.Paths;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

/**
 * Runs the gpg command line for EncryptDecrypt. Its settings are in the encrypt panel settings
 * file: GPG_PATH (default "gpg"), GNUPG_HOME (the keyring folder handed to gpg as GNUPGHOME;
 * empty for gpg's own), PASSWORD_METHOD ("PASSPHRASE_FILE", the default, or "ECHO") and
 * COMMAND_TIME (seconds a command may run, default 300).
 */
public class GnuPGBroker {

	/** Lines the last command wrote to its standard output and error streams. */
	ArrayList replies = new ArrayList();
	ArrayList errors = new ArrayList();

	private static String gpgCommand;

	static String getSetting(String key, String def) {
		Properties props = UtilityMethods.loadProperties(Paths.ENCRYPT_PANEL_SETTINGS_FILEPATH);
		return props == null ? def : props.getProperty(key, def).trim();
	}

	public static String getPasswordMethod() {
		return getSetting("PASSWORD_METHOD", "PASSPHRASE_FILE");
	}

	/**
	 * @return the gpg command, quoted for the shell. gpg 2.1 and later read a passphrase given
	 *         with --passphrase-fd only in loopback pinentry mode, so for them that mode is added.
	 */
	public static synchronized String getGpgPath() {
		String path = getSetting("GPG_PATH", "gpg");
		if (gpgCommand != null && gpgCommand.startsWith(path + "\u0000"))
			return gpgCommand.substring(path.length() + 1);
		boolean windows = System.getProperty("os.name").toLowerCase().startsWith("windows");
		String command = path.indexOf(' ') < 0 ? path : (windows ? processPath(path) : "'" + path.replace("'", "'\\''") + "'");
		GnuPGBroker broker = new GnuPGBroker();
		if (broker.command(new String[] { path, "--version" }, 30000L) == 0 && !broker.replies.isEmpty()) {
			// first line: "gpg (GnuPG) 2.2.40"
			String first = broker.replies.get(0).toString();
			String version = first.substring(first.lastIndexOf(' ') + 1);
			if (!version.startsWith("1.") && !version.startsWith("2.0"))
				command = command + " --pinentry-mode loopback";
		}
		gpgCommand = path + "\u0000" + command;
		return command;
	}

	public static String getShellCommand() {
		return System.getProperty("os.name").toLowerCase().startsWith("windows") ? "cmd /c" : "/bin/sh";
	}

	/**
	 * @return the path quoted for the Windows command line
	 */
	public static String processPath(String path) {
		return "\"" + path + "\"";
	}

	/**
	 * @return milliseconds a command may run
	 */
	public static long getCommandTime() {
		try {
			return Long.parseLong(getSetting("COMMAND_TIME", "300")) * 1000L;
		} catch (NumberFormatException e) {
			return 300000L;
		}
	}

	/**
	 * Runs a command line (split at white space) and collects its output lines.
	 * @return the command's exit code; 1 when it could not run or ran out of time
	 */
	public int command(String command, long time) {
		StringTokenizer st = new StringTokenizer(command);
		String[] cmd = new String[st.countTokens()];
		for (int i = 0; i < cmd.length; i++)
			cmd[i] = st.nextToken();
		return command(cmd, time);
	}

	int command(String[] cmd, long time) {
		replies = new ArrayList();
		errors = new ArrayList();
		try {
			ProcessBuilder pb = new ProcessBuilder(cmd);
			String home = getSetting("GNUPG_HOME", "");
			if (!home.equals(""))
				pb.environment().put("GNUPGHOME", home);
			Process p = pb.start();
			p.getOutputStream().close();
			Thread out = reader(p.getInputStream(), replies);
			Thread err = reader(p.getErrorStream(), errors);
			if (!p.waitFor(time, TimeUnit.MILLISECONDS)) {
				p.destroyForcibly();
				errors.add("Timed out after " + time + " ms: " + cmd[0]);
				return 1;
			}
			out.join(5000);
			err.join(5000);
			return p.exitValue();
		} catch (Exception e) {
			Log.debug(e);
			errors.add(e.toString());
			return 1;
		}
	}

	private static Thread reader(final InputStream in, final ArrayList lines) {
		Thread t = new Thread() {
			public void run() {
				try {
					BufferedReader br = new BufferedReader(new InputStreamReader(in));
					String line;
					while ((line = br.readLine()) != null) {
						synchronized (lines) {
							lines.add(line);
						}
					}
				} catch (Exception e) {
					Log.debug(e);
				}
			}
		};
		t.start();
		return t;
	}
}
