/*
 * Reports one event (register, usage, install or eula) to a web service on a background thread and
 * records success locally. CollectData builds the request string and PostData sends it; only a
 * result of 0 updates the registration flags and the post date through Registration and appends
 * the collected data line to an installs file in the settings folder and in the user's home
 * folder. Exceptions are only logged.
 */
package com.galbelor.engine.utils;

import com.galbelor.engine.Engine;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.Programs;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class RegisterToWebsite extends Thread {

	/**
	 * Compared with equals against the constants below; the eula mode sets no flag, but a
	 * successful post still appends the data line.
	 */
	String mode;
	public static String REGISTER = "register";
	public static String USAGE = "usage";
	public static String INSTALL = "install";
	public static String EULA = "eula";

	public RegisterToWebsite(String mode) {
		this.mode = mode;
	}

	@Override
	public void run() {
		try {
			CollectData cd = new CollectData();
			String parString = cd.GetParameterString(cd.GET, "***", "***", mode, Programs.getProgramDisplayString(),
					Engine.getVersion(), new Registration().getRegistrationKey(), "-");

			// A null request string ends the thread without posting or writing anything.
			if (parString == null) {
				return;
			}

			PostData pd = new PostData();
			int result = pd.GetMethod(parString);

			// Any other result leaves the flags unchanged, so Registration.data reports again on a
			// later run.
			if (result == 0) {
				Date date = new Date();
				DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.FULL, Locale.US);

				if (mode.equals(REGISTER)) {
					Registration.setRegistered(true);
					Registration.setPostDate(df.format(date));
				} else if (mode.equals(USAGE)) {
					Registration.setPostDate(df.format(date));
				} else if (mode.equals(INSTALL)) {
					Registration.setInstalled(true);
				}

				String dataLine = cd.dataLine;
				String instFile = Paths.SETTINGS_FOLDER + File.separator + "installs" + ".jsd";
				File inst = new File(instFile);

				if (!inst.exists()) {
					inst.createNewFile();
				}

				// FileWriter opens in append mode, so each successful post adds one line to the
				// existing file.
				BufferedWriter bw = new BufferedWriter(new FileWriter(instFile, true));
				bw.write(dataLine);
				bw.newLine();
				bw.close();

				instFile = System.getProperty("user.home") + File.separator + "installs" + ".jsd";
				inst = new File(instFile);

				if (!inst.exists()) {
					inst.createNewFile();
				}

				bw = new BufferedWriter(new FileWriter(instFile, true));
				bw.write(dataLine);
				bw.newLine();
				bw.close();
			}
		} catch (Exception e) {
			Log.debug(e);
		}
	}
}
