/*
 * Decides whether the program may run and feeds its registration posts. A stored key passes when
 * it contains the version, program and edition codes plus either a host-derived fragment or
 * "SITE". Without a passing key, a trial window applies, read from a serialized date file in the
 * user's home. The key and every flag live in the userSettings.jsd properties file: each getter
 * reloads that file and each setter saves it. The static registrationKey caches the key across
 * instances, and data() sends install, register and usage posts through RegisterToWebsite.
 */
package com.galbelor.engine.utils;

import com.galbelor.engine.core.Programs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Registration {
	/**
	 * Property names under which the flags and counters below are stored in userSettings.jsd.
	 */
	private static String POST_DATE_KEY = "POSTED";
	private static String USAGE_KEY = "USAGE";
	private static String INSTALLED_KEY = "INSTALLED";
	private static String INSTALL_POST_ATTEMPTS_KEY = "COUNT";
	private static String REGISTERED_KEY = "REGISTERED";
	private static String EULA_ACCEPTED_ON_FIRST_USE = "EULA_ACCEPTED_ON_FIRST_USE";
	private static String EULA_ACCEPTED_IN_REGISTER_WINDOW = "EULA_ACCEPTED_IN_REGISTER_WINDOW";
	private static String CONFIRMED_KEY_GENERATED_LEGALLY_IN_REGISTER_WINDOW = "CONFIRMED_KEY_GENERATED_LEGALLY_IN_REGISTER_WINDOW";
	private static String CONFIRMED_NUMBER_LICENSES = "CONFIRMED_NUMBER_LICENSES";
	/**
	 * Key cache shared by every instance: null until loaded, and the empty string when nothing is
	 * stored.
	 */
	private static String registrationKey = null;
	private static String REGISTRATION_KEY_KEY = "REGISTRATION_KEY";

	/**
	 * Fragments isValid searches for inside a key: one program fragment chosen by getProgramCode
	 * and one edition fragment chosen by getEditionCode.
	 */
	private final static String automizeCode = "QXY8R-RQRXR";
	private final static String ableftpCode = "QXA6J-EFT8J";
	private final static String jasftpCode = "QXY8R-W4DRM";
	private final static String autokryptCode = "QSD9P-FGY8K";
	private final static String computerCode = "SITE";
	private final static String baseCode = "RTH4U";
	private final static String professionalCode = "GTK2K";
	private final static String enterpriseCode = "SR5GY";
	/**
	 * Every key must contain this fragment to pass isValid; getCurrentVersionCode exposes it.
	 */
	private final String currentVersionCode = "XRT8U";

	/**
	 * With trialFreq as days, a first run on day 0 shows warnings after day 21 and blocks running
	 * after day 30.
	 */
	private static int trialPeriod = 30;
	private static int warningPeriod = 21;
	private static int trialFreq = Calendar.DATE;
	/**
	 * Built from the home directory plus the first three characters of the program name, so each
	 * program keeps its own trial file; a program name shorter than three characters makes
	 * substring throw while the class loads.
	 */
	private static String expirySettingsFile = System.getProperty("user.home") + File.separator + ".userCfgIni9"
			+ Programs.getProgram().substring(0, 3);
	private static Date installDate;
	private static Date expireDate;
	private static Date warningDate;
	private static String propFileHeader = "USER_SETTINGS";
	
	/**
	 * Dates are loaded or created first so that expireDate is set before runPermit reads it, then
	 * the key is cached.
	 */
	public Registration() {
		readExpirySettings();
		Registration.registrationKey = getStoredRegistrationKey ();
	}
	
	/**
	 * Returns true for a valid key, or while the current time is not after expireDate, so the
	 * expiry instant itself still counts as inside the trial. Any exception, such as a null
	 * expireDate, yields true.
	 */
	public boolean runPermit() {
		try {
			if (isTheStoredRegistrationKeyValid()) {
				return true;
			} else {
				GregorianCalendar current = new GregorianCalendar();
				GregorianCalendar expDate = new GregorianCalendar();
				expDate.setTime(expireDate);
				if (!current.after(expDate)) {
					return true;
				} else
					return false;
			}
		} catch (Exception e) {
			Log.debug(e);
			return true;
		}

	}

	/**
	 * Loads the key lazily if the cache is empty, then validates it against the running program;
	 * failures give false.
	 */
	public boolean isTheStoredRegistrationKeyValid() {
		try {
			if (Registration.registrationKey == null) {
				Registration.registrationKey = this.getStoredRegistrationKey();
			}
			return isValid(Programs.getProgram(), Registration.registrationKey);
		} catch (Exception e) {
			Log.debug(e);
			return false;
		}
	}
	
	/**
	 * Checks a key for the given program and, only on success, saves it through setRegistrationKey
	 * so later checks and data() use it.
	 */
	public boolean isThisKeyEnteredByUserValid(String program, String keyEntered) {
		boolean valid = false;
		try {
			if (isValid (program, keyEntered)) {
				Registration.setRegistrationKey(keyEntered);
				valid = true;
			}
		} catch (Exception e) {
			Log.debug(e);
		}
		return valid;
	}

	/**
	 * The program "JaBack" passes with any key. Otherwise each fragment is a plain substring test,
	 * so order and position don't matter: for Automize Professional the key must hold XRT8U,
	 * QXY8R-RQRXR and GTK2K plus the host or site part. A null key throws, which is caught and
	 * gives false.
	 */
	private boolean isValid(String program, String key) {
		boolean valid=false;
		try {
			if(program.equals("JaBack")) return true;
			String programCode = getProgramCode(program);
			String editionCode = getEditionCode();
			if (key.indexOf (this.currentVersionCode) > -1 && key.indexOf (programCode) > -1 && key.indexOf (editionCode) > -1 && satisfiesComputerName (key)) {
				valid = true;
			}
		} catch (Exception e) {
			Log.debug(e);
		}
		return valid;
	}

	/**
	 * Takes at most the first five characters of the host name, passes them with a "***" prefix
	 * through PasswordEncDec.decodePassword, and looks for the result in the key
	 * case-insensitively. A key containing "SITE" or "site" passes on any host, and host lookup or
	 * decode failures return true.
	 */
	public boolean satisfiesComputerName(String key) {
		try {
			java.net.InetAddress localMachine;
			localMachine = java.net.InetAddress.getLocalHost();
			String name = localMachine.getHostName();
			if(name.length()>5) name=name.substring(0,5);
			String encryptedName = PasswordEncDec.decodePassword("***"+name);
			if(key.toUpperCase().contains(encryptedName.toUpperCase())) return true;
			if(key.contains("SITE") || key.contains("site") || key.contains("SITE")) return true;
			return false;
		} catch (java.net.UnknownHostException uhe) {
			return true;
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * The edition only matters for Automize; every other program always gets the base code,
	 * whatever edition is set.
	 */
	public String getEditionCode() {
		String editionCode = baseCode;
		if (Programs.getEdition().equals("Professional")) {
			editionCode = professionalCode;
		} else if (Programs.getEdition().equals("Enterprise")) {
			editionCode = enterpriseCode;
		}
		if (!Programs.getProgram().equals("Automize"))
			editionCode = baseCode;
		return editionCode;
	}

	/**
	 * Any name not matched here falls back to the Automize code.
	 */
	public String getProgramCode(String program) {
		String programCode = automizeCode;
		if (program.equals("AbleFtp")) {
			programCode = ableftpCode;
		}
		if (program.equals("AutoKrypt")) {
			programCode = autokryptCode;
		}
		if (program.equals("JaSFtp")) {
			programCode = jasftpCode;
		}
		return programCode;
	}

	/**
	 * On the first run the file is created and fresh dates are written. Otherwise three Dates are
	 * read in the order setExpirySettings writes them. Any failure, such as an empty or unreadable
	 * file, restarts the trial dates from now.
	 */
	private void readExpirySettings() {
		try {
			File f = new File(expirySettingsFile);
			if (!f.exists()) {
				if (f.createNewFile()) {
					setExpirySettings();
					return;
				}
			}
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(f));
			installDate = (Date) in.readObject();
			expireDate = (Date) in.readObject();
			warningDate = (Date) in.readObject();
			in.close();
		} catch (Exception e) {
			setExpirySettings();
			Log.debug(e);
		}
	}

	/**
	 * Both dates are counted from the current moment. The write order is install, expire, warning,
	 * and readExpirySettings depends on it.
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

			File f = new File(expirySettingsFile);
			if (!f.exists()) {
				f.createNewFile();
			}
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(expirySettingsFile));
			out.writeObject(installDate);
			out.writeObject(expireDate);
			out.writeObject(warningDate);
			out.close();
		} catch (Exception e) {
			Log.debug(e);
		}

	}

	/**
	 * Licensed keys never warn; otherwise true only once the current time is past warningDate.
	 * Exceptions give false.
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
			if (!current.after(warning)) {
				return false;
			} else
				return true;
		} catch (Exception e) {
			Log.debug(e);
			return false;
		}
	}
	
	/**
	 * With no stored key, shows either the expired message or the expiry date. With a key that
	 * fails runPermit, shows the expired message. Otherwise shows the licensee, which is empty
	 * when the key does not validate.
	 */
	public String getStatusBarLabel() {
	    String key = this.getStoredRegistrationKey ();
	    if(key.length()==0) {
		if(!this.runPermit()) return "Trial period has expired.  Please purchase a license";
		return "Trial version expires on: "+this.getExpireDate().toString();
	    } else if(key.length()>0 && !this.runPermit()) return "Trial period has expired.  Please purchase a license";
	    String licensee = this.getLicensee(key);	    
	    return "Licensed to: "+licensee;	    
	}
	
	/**
	 * The order id is the key's first 23 characters. It is returned only if the key matches a
	 * pattern such as "AB12-CD34-5678" and the stored key, not the argument, validates. A key
	 * shorter than 23 characters throws StringIndexOutOfBoundsException and gives "".
	 */
	public String getOrderId(String key) {
	    String errmsg="";
	    try{
	        String orderID = key.substring(0,23);
		if(orderID.length()<=0) return errmsg;

		Pattern pattern = Pattern.compile("[0-9A-Z]{1,}-[0-9A-Z]{1,}-[0-9]{1,}");
		Matcher matcher = pattern.matcher(key);
		if(matcher.find()==true && this.isTheStoredRegistrationKeyValid()) {	
		    return key.substring(0,23);
		} 
	    } catch(RuntimeException re) {}
	    return errmsg;
	}
	
	/**
	 * Everything after "-LIC-" is decoded through PasswordEncDec with a "***" prefix. The result
	 * is "" when the marker is missing, sits at position 0, or the stored key is invalid.
	 */
	public String getLicensee(String key) {
	    String errmsg="";
	    int licenseLocation = key.indexOf ("-LIC-");
	    if(licenseLocation>0) {
		try {
		    if(!this.isTheStoredRegistrationKeyValid()) return errmsg;

		    String licensee = key.substring(licenseLocation+5);		    
		    licensee=PasswordEncDec.decodePassword("***"+licensee);
		    return licensee;
		} catch (Exception e) {}
	    } else return errmsg;
	    return errmsg;
	}
	
	/**
	 * Validating first also re-saves a passing key. The install counter is raised before the post,
	 * so at most three install posts are ever attempted. A key containing "200" or "201" that has
	 * a licensee and order id and is not listed by isRefunded stops here. A valid but unregistered
	 * key triggers a register post, and an invalid key stops here.
	 */
	public void data() {
		try {
			boolean isValidCode = this.isThisKeyEnteredByUserValid(Programs.getProgram(), getRegistrationKey());
			int installPostAttempts = Registration.getInstallPostAttempts();

			if ((!this.isInstalled()) && installPostAttempts < 3) {
				Registration.setInstallPostAttempts(installPostAttempts + 1);
				info(RegisterToWebsite.INSTALL);
			}

			String key = getRegistrationKey ();
			if(((key.indexOf ("200")>-1 || key.indexOf ("201")>-1)&& this.getLicensee(key).length()>0 && this.getOrderId(key).length()>0) && !isRefunded (key)) return;
			if (isValidCode && !isRegistered()) {
				info(RegisterToWebsite.REGISTER);
			}
			if (!isValidCode) {
				return;
			}

			// Parsing below must use this same US LONG date and FULL time format that setPostDate
			// stores.
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.FULL, java.util.Locale.US);
			// The first valid run only stores the date. Later runs post usage once more than 31
			// days have passed since that stored date, which is not advanced here.
			if (!Registration.getPostDate().equals("")) {
				Date datePosted = df.parse(Registration.getPostDate());
				GregorianCalendar postDate = new GregorianCalendar();
				GregorianCalendar now = new GregorianCalendar();
				postDate.setTime(datePosted);
				postDate.add(Calendar.DATE, 31);
				if (postDate.before(now))
					info(RegisterToWebsite.USAGE);
				return;
			} else {
				Registration.setPostDate(df.format(new Date()));
			}
		} catch (Exception e) {
			Log.debug(e);
		}
	}
	
	/**
	 * Case-insensitive substring match of the key against a fixed list.
	 */
	private boolean isRefunded  (String key) {
	    ArrayList refundedOrdersV9 = new ArrayList ();
	    refundedOrdersV9.add("38Z6A63-GZLX4");
	    refundedOrdersV9.add("38UVRH9-E3N5J");
	    refundedOrdersV9.add("38LQMHL-85ZVP");
	    refundedOrdersV9.add("38SH34U-A8NX6");
	    refundedOrdersV9.add("1274619677-17278-903919");
	    for(int i=0;i<refundedOrdersV9.size ();i++) {
		if(key.toUpperCase ().contains(refundedOrdersV9.get(i).toString ().toUpperCase ())) return true;
	    }
	    return false;
	}

	/**
	 * For JaBack only install posts go out; errors from building or starting the sender are
	 * logged.
	 */
	public void info(String mode) {
		try {
			if (Programs.getProgram().equals("JaBack") && !mode.equals(RegisterToWebsite.INSTALL))
				return;
			RegisterToWebsite r = new RegisterToWebsite(mode);
			r.start();
		} catch (Exception e) {
			Log.debug(e);
		}
	}

	/**
	 * Always rereads the file and overwrites the cache; a missing property gives "".
	 */
	public String getStoredRegistrationKey() {
	    Properties props;
	    props = UtilityMethods.loadProperties("userSettings.jsd");
	    Registration.registrationKey = props.getProperty(REGISTRATION_KEY_KEY, "");
		return Registration.registrationKey;
	}
	
	public String getRegistrationKey() {
		if(Registration.registrationKey == null) Registration.registrationKey = getStoredRegistrationKey ();
		return Registration.registrationKey;
	}
	
	/**
	 * Persists first, then updates the cache so both agree.
	 */
	public static void setRegistrationKey(String registrationKey) {
	    Properties props;
	    props = UtilityMethods.loadProperties("userSettings.jsd");
	    props.put(REGISTRATION_KEY_KEY, registrationKey);
	    UtilityMethods.saveProperties(props, "userSettings.jsd", propFileHeader);
	    Registration.registrationKey=registrationKey;
	}

	public static Date getExpireDate() {
		return expireDate;
	}

	public static Date getInstallDate() {
		return installDate;
	}

	/**
	 * Flags are stored as "true"/"false" text; a missing property reads as false.
	 */
	public static boolean isInstalled() {
	    Properties props;
	    props = UtilityMethods.loadProperties("userSettings.jsd");
		return (new Boolean (props.getProperty(INSTALLED_KEY, "false"))).booleanValue();
	}

	public static void setInstalled(boolean installed) {
	    Properties props;
	    props = UtilityMethods.loadProperties("userSettings.jsd");
	    props.put(INSTALLED_KEY, (new Boolean (installed)).toString());
	    UtilityMethods.saveProperties(props, "userSettings.jsd", propFileHeader);
	}

	public static boolean isUsage() {
	    Properties props;
	    props = UtilityMethods.loadProperties("userSettings.jsd");
	    return (new Boolean (props.getProperty(USAGE_KEY, "false"))).booleanValue();
	}

	public static void setUsage(boolean usage) {
	    Properties props;
	    props = UtilityMethods.loadProperties("userSettings.jsd");
	    props.put(USAGE_KEY, (new Boolean (usage)).toString());
	    UtilityMethods.saveProperties(props, "userSettings.jsd", propFileHeader);
	}

	public static boolean isRegistered() {
	    Properties props;
	    props = UtilityMethods.loadProperties("userSettings.jsd");
	    return (new Boolean (props.getProperty(REGISTERED_KEY, "false"))).booleanValue();
	}

	public static void setRegistered(boolean registered) {
	    Properties props;
	    props = UtilityMethods.loadProperties("userSettings.jsd");
	    props.put(REGISTERED_KEY, (new Boolean (registered)).toString());
	    UtilityMethods.saveProperties(props, "userSettings.jsd", propFileHeader);
	}

	public static String getPostDate() {
	    Properties props;
	    props = UtilityMethods.loadProperties("userSettings.jsd");
	    return props.getProperty(POST_DATE_KEY, "");
	}

	public static void setPostDate(String postDate) {
	    Properties props;
	    props = UtilityMethods.loadProperties("userSettings.jsd");
	    props.put(POST_DATE_KEY, postDate);
	    UtilityMethods.saveProperties(props, "userSettings.jsd", propFileHeader);
	}

	/**
	 * A missing or non-numeric counter reads as 0.
	 */
	private static int getInstallPostAttempts() {
	    Properties props;
	    props = UtilityMethods.loadProperties("userSettings.jsd");
	    
	    String installAttempts = props.getProperty(INSTALL_POST_ATTEMPTS_KEY, "0");
		try {
			return Integer.parseInt(installAttempts);
		} catch (Exception e) {
			return 0;
		}
	}

	private static void setInstallPostAttempts(int install_post_attempts) {
	    Properties props;
	    props = UtilityMethods.loadProperties("userSettings.jsd");
	    props.put(INSTALL_POST_ATTEMPTS_KEY, Integer.toString (install_post_attempts));
	    UtilityMethods.saveProperties(props, "userSettings.jsd", propFileHeader);
	}
	
	public String getCurrentVersionCode () {
	    return currentVersionCode;
	}
	
	public static boolean getCONFIRMED_KEY_GENERATED_LEGALLY_IN_REGISTER_WINDOW() {
	    Properties props;
	    props = UtilityMethods.loadProperties("userSettings.jsd");
	    return (new Boolean (props.getProperty(CONFIRMED_KEY_GENERATED_LEGALLY_IN_REGISTER_WINDOW, "false"))).booleanValue();	   
	}

	public static void setCONFIRMED_KEY_GENERATED_LEGALLY_IN_REGISTER_WINDOW(boolean confirm) {
	    Properties props;
	    props = UtilityMethods.loadProperties("userSettings.jsd");
	    props.put(CONFIRMED_KEY_GENERATED_LEGALLY_IN_REGISTER_WINDOW, (new Boolean (confirm)).toString());
	    UtilityMethods.saveProperties(props, "userSettings.jsd", propFileHeader);
	}
	
	public static boolean getEULA_ACCEPTED_IN_REGISTER_WINDOW() {
	    Properties props;
	    props = UtilityMethods.loadProperties("userSettings.jsd");
	    return (new Boolean (props.getProperty(EULA_ACCEPTED_IN_REGISTER_WINDOW, "false"))).booleanValue();
	}

	public static void setEULA_ACCEPTED_IN_REGISTER_WINDOW(boolean confirm) {
	    Properties props;
	    props = UtilityMethods.loadProperties("userSettings.jsd");
	    props.put(EULA_ACCEPTED_IN_REGISTER_WINDOW, (new Boolean (confirm)).toString());
	    UtilityMethods.saveProperties(props, "userSettings.jsd", propFileHeader);
	}
	
	public static String getEULA_ACCEPTED_ON_FIRST_USE() {
	    Properties props;
	    props = UtilityMethods.loadProperties("userSettings.jsd");
	    return props.getProperty(EULA_ACCEPTED_ON_FIRST_USE, "");	    
	}

	public static void setEULA_ACCEPTED_ON_FIRST_USE(String version) {
	    Properties props;
	    props = UtilityMethods.loadProperties("userSettings.jsd");
	    props.put(EULA_ACCEPTED_ON_FIRST_USE, version);
	    UtilityMethods.saveProperties(props, "userSettings.jsd", propFileHeader);
	}

	public static boolean getCONFIRMED_NUMBER_LICENSES() {
	    Properties props;
	    props = UtilityMethods.loadProperties("userSettings.jsd");
	    return (new Boolean (props.getProperty(CONFIRMED_NUMBER_LICENSES, "false"))).booleanValue();	   
	}

	public static void setCONFIRMED_NUMBER_LICENSES(boolean confirm) {
	    Properties props;
	    props = UtilityMethods.loadProperties("userSettings.jsd");
	    props.put(CONFIRMED_NUMBER_LICENSES, (new Boolean (confirm)).toString());
	    UtilityMethods.saveProperties(props, "userSettings.jsd", propFileHeader);
	}
}
