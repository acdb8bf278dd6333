/*
 * Decides whether the program may run by combining a stored registration key with a trial window
 * kept as serialized dates. The constructor loads (or on first run creates) the install, expiry
 * and warning dates from the expiry settings file and caches the key from the registration
 * properties file. runPermit and expireWarning compare the current time with those dates unless a
 * key passes isValid, which looks for version, program, edition and host-name codes inside the
 * key. Most remaining members read or write one entry of the registration properties file,
 * reloading the file on each call, while data and info decide when to start RegisterToWebsite
 * threads that report back through setRegistered, setInstalled and setPostDate.
 */
package com.galbelor.engine.utils;

import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.Programs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Properties;

public class Registration {

	private static String POST_DATE_KEY = "POSTED";

	private static String USAGE_KEY = "USAGE";
	private static String INSTALLED_KEY = "INSTALLED";
	private static String INSTALL_POST_ATTEMPTS_KEY = "COUNT";
	private static String REGISTERED_KEY = "REGISTERED";
	private static String IS_LICENSED_KEY = "LICENSED";
	/**
	 * getISLICENSED compares against this value exactly; any other stored value, including the
	 * default "no", counts as unlicensed.
	 */
	private static String IS_LICENSED_YES_VALUE = "UNJAPEET";

	/**
	 * Static fields initialize in textual order, so this must stay below the two keys
	 * getISLICENSED reads; it is evaluated once per class load, and setLICENSED keeps it current
	 * afterwards.
	 */
	private static boolean isLicensed = getISLICENSED();

	private static String EULA_ACCEPTED_ON_FIRST_USE = "EULA_ACCEPTED_ON_FIRST_USE";
	private static String EULA_ACCEPTED_IN_REGISTER_WINDOW = "EULA_ACCEPTED_IN_REGISTER_WINDOW";
	private static String CONFIRMED_KEY_GENERATED_LEGALLY_IN_REGISTER_WINDOW = "CONFIRMED_KEY_GENERATED_LEGALLY_IN_REGISTER_WINDOW";
	private static String CONFIRMED_NUMBER_LICENSES = "CONFIRMED_NUMBER_LICENSES";

	/**
	 * Shared by every instance; the constructor and getStoredRegistrationKey overwrite it from the
	 * file each time they run.
	 */
	private static String registrationKey;
	private static String REGISTRATION_KEY_KEY = "REGISTRATION_KEY";

	/**
	 * Program codes, one of which isValid requires inside a key; getProgramCode picks it by exact
	 * program name.
	 */
	private static final String automizeCode = "QXY8R-RQRXR";
	private static final String ableftpCode = "QXA6J-EFT8J";
	private static final String jasftpCode = "QXY8R-W4DRM";
	private static final String autokryptCode = "QSD9P-FGY8K";
	private static final String xmlmotorCode = "QUZS8-CF6GK";
	private static final String zipkryptCode = "QVZS9-DR6HK";
	/**
	 * A key containing this marker passes satisfiesComputerName on any host.
	 */
	private static final String computerCode = "SITE";
	private static final String baseCode = "RTH4U";
	private static final String enterpriseCode = "SR5GY";
	/**
	 * Every valid key must contain this code, so changing it rejects keys that lack the new value.
	 */
	private final String currentVersionCode = "X1STU";

	private static int trialPeriod = 30; // number of days trial period lasts unless the registration key is entered
	/**
	 * Days after install at which expireWarning starts returning true; with a 30-day trial this
	 * leaves nine days of warning.
	 */
	private static int warningPeriod = 21;
	/**
	 * Calendar field both periods are added to, so they count days.
	 */
	private static int trialFreq = Calendar.DATE;

	/**
	 * Written and read in the order install, expire, warning; null until the expiry settings have
	 * been loaded.
	 */
	private static Date installDate;
	private static Date expireDate;
	private static Date warningDate;

	private static String propFileHeader = "USER_SETTINGS";

	/**
	 * Both steps fill static fields, so constructing any instance refreshes the state seen by all
	 * instances.
	 */
	public Registration() {
		readExpirySettings();
		registrationKey = getStoredRegistrationKey();
	}

	/**
	 * Returns true from the cached licensed flag, or from a stored key that validates, which also
	 * persists the flag so later checks stop early; otherwise the trial runs until the current
	 * time passes expireDate.
	 */
	public boolean runPermit() {

		try {
			if (isLicensed) {
				return true;
			}
			if (isTheStoredRegistrationKeyValid()) {
				setLICENSED();
				return true;
			}

			GregorianCalendar current = new GregorianCalendar();
			GregorianCalendar expDate = new GregorianCalendar();
			expDate.setTime(expireDate);

			// after is strict, so at the exact expiry instant the program may still run; one
			// millisecond later it may not.
			if (current.after(expDate)) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			Log.debug(e);
			return true;
		}
	}

	/**
	 * Validates the cached key for the program Programs reports; the file is read only when no key
	 * has been cached yet, and any exception yields false.
	 */
	public boolean isTheStoredRegistrationKeyValid() {
		try {
			if (registrationKey == null) {
				registrationKey = getStoredRegistrationKey();
			}
			return isValid(Programs.getProgram(), registrationKey);

		} catch (Exception e) {
			Log.debug(e);
		}

		return false;
	}

	/**
	 * On success the key and the licensed flag are written to the properties file, so later
	 * runPermit calls return true without validating again.
	 */
	public boolean isThisKeyEnteredByUserValid(String program, String keyEntered) {
		boolean valid = false;
		try {
			if (isValid(program, keyEntered)) {
				setRegistrationKey(keyEntered);
				setLICENSED();
				valid = true;
			}
		} catch (Exception e) {
			Log.debug(e);
		}

		return valid;
	}

	/**
	 * Each code is found by substring search, so the codes may appear in any order and position; a
	 * null program or key throws inside the try and yields false. One program name is accepted
	 * without looking at the key.
	 */
	private boolean isValid(String program, String key) {
		boolean valid = false;
		try {
			if (program.equals("JaBack")) {
				return true;
			}

			String programCode = getProgramCode(program);
			String editionCode = getEditionCode();

			if (key.indexOf(currentVersionCode) > -1 && key.indexOf(programCode) > -1
					&& key.indexOf(editionCode) > -1) {
				if (satisfiesComputerName(key)) {
					valid = true;
				}
			}
		} catch (Exception e) {
			Log.debug(e);
		}

		return valid;
	}

	/**
	 * The host name is transformed by PasswordEncDec with a prefix, and the key matches if it
	 * contains the result, ignoring case; otherwise one of the two fixed site markers must appear.
	 */
	public boolean satisfiesComputerName(String key) {

		try {
			String name = InetAddress.getLocalHost().getHostName();
			String encryptedName = PasswordEncDec.decodePassword("***" + name);
			if (key.toUpperCase().contains(encryptedName.toUpperCase())) {
				return true;
			}
			// The first marker is compared in lower case so it matches in any case, while
			// computerCode must appear exactly as written.
			if ((key.toLowerCase().contains("etis")) || key.contains(computerCode)) {
				return true;
			}
			return false;
		} catch (UnknownHostException e) {
			return true;
		} catch (Exception e) {
			return true;
		}
	}

	// is this an enterprise key
	public String getEditionCode() {
		// The enterprise code is kept only when the edition is Enterprise and the program is the
		// one checked below; for example, Enterprise edition with any other program ends with the
		// base code because the second test resets it.
		String editionCode = "RTH4U";
		if (Programs.getEdition().equals("Enterprise")) {
			editionCode = "SR5GY";
		}

		if (!Programs.getProgram().equals("Automize")) {
			editionCode = "RTH4U";
		}
		return editionCode;
	}

	public String getProgramCode(String program) {
		// Unknown or differently cased names fall through to this default, which equals
		// automizeCode.
		String programCode = "QXY8R-RQRXR";
		if (program.equals("AbleFtp")) {
			programCode = ableftpCode;
		} else if (program.equals("AutoKrypt")) {
			programCode = autokryptCode;
		} else if (program.equals("JaSFtp")) {
			programCode = jasftpCode;
		} else if (program.equals("XMLmotor")) {
			programCode = xmlmotorCode;
		} else if (program.equals("ZipKrypt")) {
			programCode = zipkryptCode;
		}
		return programCode;
	}

	/**
	 * When the file is missing and can be created, fresh dates are written; otherwise the three
	 * Dates are deserialized, and any failure, such as an empty or unreadable file, falls back to
	 * setExpirySettings.
	 */
	private void readExpirySettings() {
		try {
			File f = new File(Paths.EXPIRY_SETTINGS_FILEPATH);

			// first time install or settings have been deleted
			if (!f.exists() && f.createNewFile()) {
				setExpirySettings();
			} else {
				// Read order must match the write order in setExpirySettings.
				ObjectInputStream in = new ObjectInputStream(new FileInputStream(f));
				installDate = (Date) in.readObject();
				expireDate = (Date) in.readObject();
				warningDate = (Date) in.readObject();
				in.close();
			}

		} catch (Exception e) {
			setExpirySettings();
			Log.debug(e);
		}
	}

	/**
	 * Dates count from the current moment: install on day 0 gives a warning date on day 21 and an
	 * expiry date on day 30, at the same time of day.
	 */
	private void setExpirySettings() {
		try {
			installDate = new Date();
			GregorianCalendar expDate = new GregorianCalendar();
			GregorianCalendar warnDate = new GregorianCalendar();

			expDate.add(trialFreq, trialPeriod);
			expireDate = expDate.getTime();
			warnDate.add(trialFreq, warningPeriod);
			warningDate = warnDate.getTime();

			File f = new File(Paths.EXPIRY_SETTINGS_FILEPATH);
			if (!f.exists()) {
				f.createNewFile();
			}

			// FileOutputStream truncates the file, so earlier dates are replaced, not appended.
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(Paths.EXPIRY_SETTINGS_FILEPATH));
			out.writeObject(installDate);
			out.writeObject(expireDate);
			out.writeObject(warningDate);
			out.close();

		} catch (Exception e) {
			Log.debug(e);
		}
	}

	/**
	 * Returns false when the stored key validates; otherwise true once the current time is
	 * strictly after warningDate, and false on any exception, such as dates not yet loaded.
	 */
	public boolean expireWarning() {
		try {
			if (isTheStoredRegistrationKeyValid()) {
				return false;
			}
			if (isTheStoredRegistrationKeyValid()) {
				return false;
			}

			GregorianCalendar current = new GregorianCalendar();
			GregorianCalendar warning = new GregorianCalendar();

			warning.setTime(warningDate);

			if (current.after(warning)) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			Log.debug(e);
			return false;
		}
	}

	/**
	 * With no stored key the label shows either the expiry notice or the trial end date; with a
	 * key it shows the expiry notice when runPermit refuses, otherwise the licensee.
	 */
	public String getStatusBarLabel() {
		String key = getStoredRegistrationKey();
		if (key.length() == 0) {
			if (!runPermit()) {
				return "Trial period has expired.  Please purchase a license";
			} else {
				return "Trial version expires on: " + getExpireDate().toString();
			}
		}

		if (key.length() > 0) {
			if (!runPermit()) {
				return "Trial period has expired.  Please purchase a license";
			}
		}
		String licensee = getLicensee(key);
		return "Licensed to: " + licensee;
	}

	/**
	 * The licensee is the text after the five-character "-LIC-" marker, decoded by PasswordEncDec;
	 * for "AB-LIC-XYZ" the marker is at index 2 and "XYZ" is decoded. The marker must not start
	 * the key, and the stored key, not the argument, must validate; any other case returns an
	 * empty string.
	 */
	public String getLicensee(String key) {
		String errmsg = "";
		int licenseLocation = key.indexOf("-LIC-");
		if (licenseLocation > 0) {
			try {
				if (!isTheStoredRegistrationKeyValid()) {
					return errmsg;
				}
				String licensee = key.substring(licenseLocation + 5);
				licensee = PasswordEncDec.decodePassword("***" + licensee);
				return licensee;
			} catch (Exception e) {
				return errmsg;
			}

		}
		return errmsg;
	}

	/**
	 * Runs its reports in order: the key is validated, which also persists it on success; then the
	 * install report; then a one-time register report; then a periodic usage report, sent only for
	 * a valid key.
	 */
	public void data() {
		try {

			boolean isValidCode = isThisKeyEnteredByUserValid(Programs.getProgram(), this.getRegistrationKey());

			int installPostAttempts = getInstallPostAttempts();
			// The counter rises before the thread starts, so failed posts count too; after five
			// attempts no further install reports are made until isInstalled turns true.
			if (!this.isInstalled() && installPostAttempts < 5) {
				setInstallPostAttempts(installPostAttempts + 1);
				info(RegisterToWebsite.INSTALL);
			}

			if (isValidCode) {
				if (!this.isRegistered()) {
					info(RegisterToWebsite.REGISTER);
				}
			}

			if (!isValidCode) {
				return;
			}
			// valid code at this point

			// post usage information if the last post is older than 31 (or 91) days
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.FULL, Locale.US);

			// An empty post date only records the current time as the starting point, so no usage
			// report is sent on that run.
			if (!getPostDate().equals("")) {
				Date datePosted = df.parse(getPostDate());
				GregorianCalendar postDate = new GregorianCalendar();
				GregorianCalendar now = new GregorianCalendar();
				postDate.setTime(datePosted);

				String key = getRegistrationKey();
				// Keys containing any of these substrings use the longer interval: with a last
				// post on day 0, usage is posted from day 91 at that time of day onward, otherwise
				// from day 31.
				if (key.indexOf("200") > -1 || key.indexOf("201") > -1 || key.indexOf("202") > -1) {
					postDate.add(Calendar.DATE, 91);
				} else {
					postDate.add(Calendar.DATE, 31);
				}

				if (postDate.before(now)) {
					info(RegisterToWebsite.USAGE);
				}
			} else {
				setPostDate(df.format(new Date()));
			}

		} catch (Exception e) {
			Log.debug(e);
		}
	}

	/**
	 * Each call starts a separate background thread and returns at once without waiting for the
	 * result.
	 */
	public void info(String mode) {
		try {
			if (Programs.getProgram().equals("JaBack") && !mode.equals(RegisterToWebsite.INSTALL)) {
				// JaBack does not register, just logs installs
				return;
			}

			new RegisterToWebsite(mode).start();

		} catch (Exception e) {
			Log.debug(e);
		}
	}

	/**
	 * Reads the file on every call and replaces the shared cache; a missing entry yields an empty
	 * string, not null, so later null checks in getRegistrationKey do not trigger.
	 */
	public String getStoredRegistrationKey() {
		// try to retrieve stored key from properties file
		Properties props = UtilityMethods.loadProperties(Paths.REGISTRATION_SETTINGS_FILEPATH);
		registrationKey = props.getProperty(REGISTRATION_KEY_KEY, "");
		return registrationKey;
	}

	public String getRegistrationKey() {
		if (registrationKey == null) {
			registrationKey = getStoredRegistrationKey();
		}
		return registrationKey;
	}

	/**
	 * Persists the key and updates the shared cache, so later reads agree with the file.
	 */
	public static void setRegistrationKey(String registrationKey) {
		Properties props = UtilityMethods.loadProperties(Paths.REGISTRATION_SETTINGS_FILEPATH);

		props.put(REGISTRATION_KEY_KEY, registrationKey);
		UtilityMethods.saveProperties(props, Paths.REGISTRATION_SETTINGS_FILEPATH, propFileHeader);
		Registration.registrationKey = registrationKey;
	}

	/**
	 * Null until a Registration has been constructed or getInstallDate has loaded the dates.
	 */
	public static Date getExpireDate() {
		return expireDate;
	}

	/**
	 * Constructing a Registration loads the dates as a side effect, and the explicit call loads
	 * them once more.
	 */
	public static Date getInstallDate() {
		if (installDate == null) {
			new Registration().readExpirySettings();
		}

		return installDate;
	}

	/**
	 * Flags are stored as text; a missing entry defaults to "false", and Boolean parsing yields
	 * true only for "true" in any case.
	 */
	public static boolean isInstalled() {
		Properties props = UtilityMethods.loadProperties(Paths.REGISTRATION_SETTINGS_FILEPATH);
		return new Boolean(props.getProperty(INSTALLED_KEY, "false"));
	}

	public static void setInstalled(boolean installed) {
		Properties props = UtilityMethods.loadProperties(Paths.REGISTRATION_SETTINGS_FILEPATH);

		props.put(INSTALLED_KEY, new Boolean(installed).toString());
		UtilityMethods.saveProperties(props, Paths.REGISTRATION_SETTINGS_FILEPATH, propFileHeader);
	}

	public static boolean isUsage() {
		Properties props = UtilityMethods.loadProperties(Paths.REGISTRATION_SETTINGS_FILEPATH);
		return new Boolean(props.getProperty(USAGE_KEY, "false"));
	}

	public static void setUsage(boolean usage) {
		Properties props = UtilityMethods.loadProperties(Paths.REGISTRATION_SETTINGS_FILEPATH);

		props.put(USAGE_KEY, new Boolean(usage).toString());
		UtilityMethods.saveProperties(props, Paths.REGISTRATION_SETTINGS_FILEPATH, propFileHeader);
	}

	public static boolean isRegistered() {
		Properties props = UtilityMethods.loadProperties(Paths.REGISTRATION_SETTINGS_FILEPATH);
		return new Boolean(props.getProperty(REGISTERED_KEY, "false"));
	}

	public static void setRegistered(boolean registered) {
		Properties props = UtilityMethods.loadProperties(Paths.REGISTRATION_SETTINGS_FILEPATH);

		props.put(REGISTERED_KEY, new Boolean(registered).toString());
		UtilityMethods.saveProperties(props, Paths.REGISTRATION_SETTINGS_FILEPATH, propFileHeader);
	}

	public static String getPostDate() {
		Properties props = UtilityMethods.loadProperties(Paths.REGISTRATION_SETTINGS_FILEPATH);
		return props.getProperty(POST_DATE_KEY, "");
	}

	public static void setPostDate(String postDate) {
		Properties props = UtilityMethods.loadProperties(Paths.REGISTRATION_SETTINGS_FILEPATH);

		props.put(POST_DATE_KEY, postDate);
		UtilityMethods.saveProperties(props, Paths.REGISTRATION_SETTINGS_FILEPATH, propFileHeader);
	}

	/**
	 * A missing or non-numeric value counts as zero attempts.
	 */
	private static int getInstallPostAttempts() {
		Properties props = UtilityMethods.loadProperties(Paths.REGISTRATION_SETTINGS_FILEPATH);
		String installAttempts = props.getProperty(INSTALL_POST_ATTEMPTS_KEY, "0");
		int install_post_attempts;

		try {
			install_post_attempts = Integer.parseInt(installAttempts);
		} catch (Exception e) {
			install_post_attempts = 0;
		}

		return install_post_attempts;
	}

	private static void setInstallPostAttempts(int install_post_attempts) {
		Properties props = UtilityMethods.loadProperties(Paths.REGISTRATION_SETTINGS_FILEPATH);

		props.put(INSTALL_POST_ATTEMPTS_KEY, Integer.toString(install_post_attempts));
		UtilityMethods.saveProperties(props, Paths.REGISTRATION_SETTINGS_FILEPATH, propFileHeader);
	}

	public String getCurrentVersionCode() {
		return currentVersionCode;
	}

	public static boolean getCONFIRMED_KEY_GENERATED_LEGALLY_IN_REGISTER_WINDOW() {
		Properties props = UtilityMethods.loadProperties(Paths.REGISTRATION_SETTINGS_FILEPATH);
		return new Boolean(props.getProperty(CONFIRMED_KEY_GENERATED_LEGALLY_IN_REGISTER_WINDOW, "false"));
	}

	public static void setCONFIRMED_KEY_GENERATED_LEGALLY_IN_REGISTER_WINDOW(boolean confirm) {
		Properties props = UtilityMethods.loadProperties(Paths.REGISTRATION_SETTINGS_FILEPATH);

		props.put(CONFIRMED_KEY_GENERATED_LEGALLY_IN_REGISTER_WINDOW, new Boolean(confirm).toString());
		UtilityMethods.saveProperties(props, Paths.REGISTRATION_SETTINGS_FILEPATH, propFileHeader);
	}

	public static boolean getEULA_ACCEPTED_IN_REGISTER_WINDOW() {
		Properties props = UtilityMethods.loadProperties(Paths.REGISTRATION_SETTINGS_FILEPATH);

		return new Boolean(props.getProperty(EULA_ACCEPTED_IN_REGISTER_WINDOW, "false"));
	}

	public static void setEULA_ACCEPTED_IN_REGISTER_WINDOW(boolean confirm) {
		Properties props = UtilityMethods.loadProperties(Paths.REGISTRATION_SETTINGS_FILEPATH);

		props.put(EULA_ACCEPTED_IN_REGISTER_WINDOW, new Boolean(confirm).toString());
		UtilityMethods.saveProperties(props, Paths.REGISTRATION_SETTINGS_FILEPATH, propFileHeader);
	}

	/**
	 * Stores a version string rather than a flag; empty when no acceptance has been recorded.
	 */
	public static String getEULA_ACCEPTED_ON_FIRST_USE() {
		Properties props = UtilityMethods.loadProperties(Paths.REGISTRATION_SETTINGS_FILEPATH);

		return props.getProperty(EULA_ACCEPTED_ON_FIRST_USE, "");
	}

	public static void setEULA_ACCEPTED_ON_FIRST_USE(String version) {
		Properties props = UtilityMethods.loadProperties(Paths.REGISTRATION_SETTINGS_FILEPATH);

		props.put(EULA_ACCEPTED_ON_FIRST_USE, version);
		UtilityMethods.saveProperties(props, Paths.REGISTRATION_SETTINGS_FILEPATH, propFileHeader);
	}

	public static boolean getCONFIRMED_NUMBER_LICENSES() {
		Properties props = UtilityMethods.loadProperties(Paths.REGISTRATION_SETTINGS_FILEPATH);

		return new Boolean(props.getProperty(CONFIRMED_NUMBER_LICENSES, "false"));
	}

	public static void setCONFIRMED_NUMBER_LICENSES(boolean confirm) {
		Properties props = UtilityMethods.loadProperties(Paths.REGISTRATION_SETTINGS_FILEPATH);

		props.put(CONFIRMED_NUMBER_LICENSES, new Boolean(confirm).toString());
		UtilityMethods.saveProperties(props, Paths.REGISTRATION_SETTINGS_FILEPATH, propFileHeader);
	}

	public static boolean getISLICENSED() {
		Properties props = UtilityMethods.loadProperties(Paths.REGISTRATION_SETTINGS_FILEPATH);
		String isLicensedValue = props.getProperty(IS_LICENSED_KEY, "no");

		if (isLicensedValue.equals(IS_LICENSED_YES_VALUE)) {
			return true;
		}
		return false;
	}

	/**
	 * Updates the file first and then the static flag, so runPermit returns early for the rest of
	 * the process and on later runs.
	 */
	public static void setLICENSED() {
		Properties props = UtilityMethods.loadProperties(Paths.REGISTRATION_SETTINGS_FILEPATH);
		props.put(IS_LICENSED_KEY, IS_LICENSED_YES_VALUE);
		UtilityMethods.saveProperties(props, Paths.REGISTRATION_SETTINGS_FILEPATH, propFileHeader);
		Registration.isLicensed = true;
	}

}
