/*
 * Decides whether the program may run by combining a stored registration key with a trial window,
 * and reports install, registration and usage events through RegisterToWebsite. The constructor
 * loads or creates the three trial dates in a serialized file in the user's home directory and
 * caches the stored key in a static field. runPermit, expireWarning and getLicenseOrderLabel read
 * those shared static dates and key, so they depend on an instance having been constructed first.
 * Flags, counters, the post date and the key itself live in a properties file reached through
 * UtilityMethods, and every setter reloads and rewrites that whole file.
 */
package com.galbelor.engine.utils;

import com.galbelor.engine.core.Programs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Registration
{

    /**
     * Property names in the user settings file; INSTALL_POST_ATTEMPTS_KEY is stored under a short
     * name and holds how many install posts postData has started.
     */
    private static String POST_DATE_KEY = "POSTED";
    private static String USAGE_KEY = "USAGE";
    private static String INSTALLED_KEY = "INSTALLED";
    private static String INSTALL_POST_ATTEMPTS_KEY = "COUNT";
    private static String REGISTERED_KEY = "REGISTERED";
    private static String EULA_ACCEPTED_ON_FIRST_USE = "EULA_ACCEPTED_ON_FIRST_USE";
    private static String EULA_ACCEPTED_IN_REGISTER_WINDOW = "EULA_ACCEPTED_IN_REGISTER_WINDOW";
    private static String CONFIRMED_KEY_GENERATED_LEGALLY_IN_REGISTER_WINDOW = "CONFIRMED_KEY_GENERATED_LEGALLY_IN_REGISTER_WINDOW";
    /**
     * Cache shared by every instance and the static methods; null until first loaded, and the
     * empty string when no key is stored.
     */
    private static String registrationKey;
    private static String REGISTRATION_KEY_KEY = "REGISTRATION_KEY";

    /**
     * Per-program codes that a key must contain; getProgramCode selects one from the program name.
     */
    final private static String automizeCode = "QXY8R-RQRXR";
    final private static String ableftpCode = "QXA6J-EFT8J";
    final private static String jasftpCode = "QXY8R-W4DRM";
    final private static String autokryptCode = "QSD9P-FGY8K";
    /**
     * Edition codes chosen by getEditionCode; one of them must also appear in any valid key.
     */
    final private static String baseCode = "RTH4U";
    final private static String professionalCode = "GTK2K";
    final private static String enterpriseCode = "SR5GY";
    /**
     * The only instance field among these codes, and every valid key must contain it, so changing
     * it rejects keys that lack the new value.
     */
    final private String currentVersionCode = "GHTR7";

    /**
     * Trial length and warning offset, both counted in trialFreq units (days): a trial started on
     * day 0 expires on day 30 and starts warning on day 21, leaving nine days of warnings.
     */
    private static int trialPeriod = 30;
    private static int warningPeriod = 21;
    private static int trialFreq = Calendar.DATE;
    /**
     * Trial-date file in the user's home directory; the suffix is the first three characters of
     * the program name, so the program name must have at least three characters when this class
     * initializes.
     */
    private static String expirySettingsFile = new StringBuffer(String.valueOf(System
            .getProperty("user.home"))).append(File.separator).append(
                    ".userCfgIni8").append(Programs.getProgram().substring(0, 3)).toString();
    private static Date installDate;
    private static Date expireDate;
    private static Date warningDate;

    /**
     * Header passed to UtilityMethods.saveProperties on every save of the settings file.
     */
    private static String propFileHeader = "USER_SETTINGS";

    /**
     * creates the Registration object
     */
    public Registration()
    {
        // Dates are loaded before the key so the static trial state is ready for runPermit and
        // expireWarning.
        readExpirySettings();
        registrationKey = getStoredRegistrationKey();
    }

    /**
     * check if program can run
     * 
     * @return boolean true if permitted to run
     */
    public boolean runPermit()
    {
        try
        {
            // A valid key overrides the trial entirely, whatever the dates say.
            if (isTheStoredRegistrationKeyValid()) return true;
            GregorianCalendar current = new GregorianCalendar();
            GregorianCalendar expDate = new GregorianCalendar();
            expDate.setTime(expireDate);
            // Only a time strictly after the expiry instant refuses the run.
            if (current.after(expDate)) return false;
            return true;
        }
        catch (Exception e)
        {
            Log.debug(e);
        }
        // Reached only when the check above throws, for example when expireDate is still null, and
        // then the run is permitted.
        return true;
    }

    /**
     * checks validity of product key
     */
    public boolean isTheStoredRegistrationKeyValid()
    {
        try
        {
            // Lazy load for callers that reach this before any constructor has set the cache.
            if (registrationKey == null)
            {
                registrationKey = getStoredRegistrationKey();
            }
            
            boolean returnVal = (isValid(Programs.getProgram(), registrationKey));
            return returnVal;
        }
        catch (Exception e)
        {
            Log.debug(e);
            return false;
        }
    }

    /**
     * Validates a key typed by the user and, only when it passes, saves it and replaces the cached
     * key; a failing or throwing check leaves the stored key untouched and returns false.
     */
    public boolean isThisKeyEnteredByUserValid(String program,
            String keyEntered)
    {
        boolean valid = false;
        try
        {
            boolean isValid = isValid(program, keyEntered);
            if (isValid)
            {
                setRegistrationKey(keyEntered);
                valid = true;
            }
        }
        catch (Exception e)
        {
            Log.debug(e);
        }
        return valid;
    }

    /**
     * A key passes when it contains the version, program and edition codes anywhere and in any
     * order; a null key throws inside the try and yields false. One hard-coded program name is
     * accepted with any key.
     */
    private boolean isValid(String program, String key)
    {
        boolean valid = false;
        try
        {
            if (program.equals("JaBack"))
            {
                return true;
            }
            String programCode = getProgramCode(program);
            String editionCode = getEditionCode();
            if ((key.indexOf(currentVersionCode) > -1)
                    && (key.indexOf(programCode) > -1)
                    && (key.indexOf(editionCode) > -1))
            {
                valid = true;
            }
        }
        catch (Exception e)
        {
            Log.debug(e);
        }
        return valid;
    }

    /**
     * retrieves the edition code
     * 
     * @return String
     */
    public String getEditionCode()
    {
        // The edition picks a code first, but the program check below resets it to the base code
        // for every program except one, so editions only matter for that program.
        String editionCode = baseCode;
        if (Programs.getEdition().equals("Professional"))
        {
            editionCode = professionalCode;
        }
        else if (Programs.getEdition().equals("Enterprise"))
        {
            editionCode = enterpriseCode;
        }
        if (!Programs.getProgram().equals("Automize"))
        {
            editionCode = baseCode;
        }

        return editionCode;
    }

    /**
     * retrieves the code for the program
     * 
     * @return String
     */
    public String getProgramCode(String program)
    {
        // Any program name not tested below, including the one the default belongs to, maps to the
        // first code.
        String programCode = automizeCode;
        if (program.equals("AbleFtp"))
        {
            programCode = ableftpCode;
        }
        if (program.equals("AutoKrypt"))
        {
            programCode = autokryptCode;
        }
        if (program.equals("JaSFtp"))
        {
            programCode = jasftpCode;
        }
        return programCode;
    }

    /**
     * reads the expiry information and initilizes these variables
     * 
     */
    private void readExpirySettings()
    {
        // A missing file is created and filled with fresh dates; an existing one is read back. Any
        // read failure, such as an empty or corrupt file, lands in the catch, which starts a new
        // trial from now and rewrites the file.
        try
        {
            //	is there an expiry settings file
            File f = new File(expirySettingsFile);
            // When the file is missing and cannot be created, control falls to the read below,
            // which throws and takes the reset path in the catch.
            if (!f.exists() && f.createNewFile())
            {
                setExpirySettings();
                return;
            }
            //	read the settings file
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(f));
            // Read order must match the write order in setExpirySettings: install, expiry,
            // warning.
            installDate = (Date) in.readObject();
            expireDate = (Date) in.readObject();
            warningDate = (Date) in.readObject();
            in.close();
        }
        catch (Exception e)
        {
            setExpirySettings();
            Log.debug(e);
        }
    }

    /**
     * sets up the expiry information for the first time or if the settings file
     * has been removed
     * 
     */
    private void setExpirySettings()
    {
        try
        {
            installDate = new Date();
            GregorianCalendar expDate = new GregorianCalendar();
            GregorianCalendar warnDate = new GregorianCalendar();
            // Both dates are offset from the current moment, so a trial set on day 0 gets expiry
            // on day 30 and warning on day 21.
            expDate.add(trialFreq, trialPeriod);
            expireDate = expDate.getTime();
            warnDate.add(trialFreq, warningPeriod);
            warningDate = warnDate.getTime();

            //	if a settings file does not exist, then create it
            File f = new File(expirySettingsFile);
            if (!f.exists()) f.createNewFile();
            // Written in the order readExpirySettings reads them back.
            ObjectOutputStream out = new ObjectOutputStream(
                    new FileOutputStream(expirySettingsFile));
            out.writeObject(installDate);
            out.writeObject(expireDate);
            out.writeObject(warningDate);
            out.close();
        }
        catch (Exception e)
        {
            Log.debug(e);
        }
    }

    /**
     * checks to see if a warning message should be displayed
     * 
     * @return boolean
     */
    public boolean expireWarning()
    {
        try
        {
            // Registered users never see the warning; otherwise it is shown once the current time
            // passes the warning date, and stays shown after expiry as well.
            if (isTheStoredRegistrationKeyValid())
            {
                return false;
            }
            else
            {
                if (!isTheStoredRegistrationKeyValid())
                {
                    GregorianCalendar current = new GregorianCalendar();
                    GregorianCalendar warning = new GregorianCalendar();
                    warning.setTime(warningDate);
                    if (current.after(warning))
                    {
                        return true;
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.debug(e);
        }

        return false;
    }

    /**
     * Sends up to three install posts while the install flag is unset, then, for valid keys, a
     * one-time registration post and periodic usage posts. The attempt counter is saved before
     * each install post, so attempts count whatever the post's outcome.
     */
    public void postData()
    {
        try
        {
            // Re-validating through the user-entry path also rewrites the same key to the settings
            // file when it is valid.
            boolean isValidCode = isThisKeyEnteredByUserValid(Programs
                    .getProgram(), getRegistrationKey());

            int installPostAttempts = getInstallPostAttempts();

            if (!isInstalled() && installPostAttempts < 3)
            {
                setInstallPostAttempts(installPostAttempts + 1);

                postInformation(RegisterToWebsite.INSTALL);
            }

            // if the key contains 200 or 201, then don't post anything further
            String key = getRegistrationKey();
            // Keys containing either marker string stop all later posting; the install post above
            // has already been handled by then.
            if (key.indexOf("200") > -1 || key.indexOf("201") > -1)
                return;

            // If registration code and NOT already posted, then post
            if (isValidCode && !isRegistered())
            {
                postInformation(RegisterToWebsite.REGISTER);
            }

            // if valid registration code, then post usage after 31 days
            if (isValidCode)
            {
                // The stored date is parsed with this same format, so writing and reading must
                // keep the same style and locale; a fixed US locale keeps the text readable
                // whatever the user's locale is.
                DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG,
                        DateFormat.FULL, Locale.US);
                // The first run with a valid key only records the date; usage can only be posted
                // on later calls.
                if (getPostDate().equals(""))
                {
                    setPostDate(df.format(new java.util.Date()));
                    return;
                }
                Date datePosted = df.parse(getPostDate());

                GregorianCalendar postDate = new GregorianCalendar();
                GregorianCalendar now = new GregorianCalendar();
                postDate.setTime(datePosted);
                // A date recorded on day 0 plus 31 days lies before now from just after day 31
                // onward, and from then each call posts usage.
                postDate.add(Calendar.DATE, 31);
                if (postDate.before(now))
                {
                    postInformation(RegisterToWebsite.USAGE);
                }
            }
        }
        catch (Exception e)
        {
            Log.debug(e);
        }
    }

    /**
     * posts relevant information
     * 
     * @param type updator type
     */
    public void postInformation(String type)
    {
        try
        {
            // For one program every type except INSTALL is dropped; all others hand the type to a
            // new RegisterToWebsite and call start.
            if (Programs.getProgram().equals("JaBack")
                    && !type.equals(RegisterToWebsite.INSTALL))
            {
                //if JaBack and anything that is not install
                return;
            }
            RegisterToWebsite updator = new RegisterToWebsite(type);
            updator.start();
        }
        catch (Exception e)
        {
            Log.debug(e);
        }

    }

    /**
     * reads the stored registration key
     * 
     * @return String
     */
    public static String getStoredRegistrationKey()
    {
        // Returns the empty string when no key is stored, and refreshes the shared cache as a side
        // effect.
        Properties props = UtilityMethods.loadProperties("userSettings.jsd");
        registrationKey = props.getProperty(REGISTRATION_KEY_KEY, "");
        return registrationKey;
    }

    public static String getRegistrationKey()
    {
        if (registrationKey == null)
        {
            registrationKey = getStoredRegistrationKey();
        }

        return registrationKey;
    }

    public static void setRegistrationKey(String registrationKey)
    {
        // Saves the key to the file before updating the cache, so the cache matches what was
        // written.
        Properties props = UtilityMethods.loadProperties("userSettings.jsd");
        props.put(REGISTRATION_KEY_KEY, registrationKey);
        UtilityMethods.saveProperties(props, "userSettings.jsd", propFileHeader);
        Registration.registrationKey = registrationKey;
    }

    public static Date getExpireDate()
    {
        return expireDate;
    }

  
    public static Date getInstallDate()
    {
        return installDate;
    }

    public static boolean isInstalled()
    {
        Properties props = UtilityMethods.loadProperties("userSettings.jsd");
        // Flags are stored as text; only "true" in any letter case reads as true, and a missing
        // entry reads as false.
        Boolean installed = new Boolean(props.getProperty(INSTALLED_KEY, "false"));
        return installed;
    }

    public static void setInstalled(boolean installed)
    {
        Properties props = UtilityMethods.loadProperties("userSettings.jsd");
        props.put(INSTALLED_KEY, new Boolean(installed).toString());
        UtilityMethods.saveProperties(props, "userSettings.jsd", propFileHeader);
    }

    public static boolean isUsage()
    {
        Properties props = UtilityMethods.loadProperties("userSettings.jsd");
        Boolean usage = new Boolean(props.getProperty(USAGE_KEY, "false"));
        return usage;
    }

    public static void setUsage(boolean usage)
    {
        Properties props = UtilityMethods.loadProperties("userSettings.jsd");
        props.put(USAGE_KEY, new Boolean(usage).toString());
        UtilityMethods.saveProperties(props, "userSettings.jsd", propFileHeader);
    }

    public static boolean isRegistered()
    {
        Properties props = UtilityMethods.loadProperties("userSettings.jsd");
        Boolean registered = new Boolean(props.getProperty(REGISTERED_KEY, "false"));
        return registered;
    }

    public static void setRegistered(boolean registered)
    {
        Properties props = UtilityMethods.loadProperties("userSettings.jsd");
        props.put(REGISTERED_KEY, new Boolean(registered).toString());
        UtilityMethods.saveProperties(props, "userSettings.jsd", propFileHeader);
    }
    
    public static String getPostDate()
    {
        Properties props = UtilityMethods.loadProperties("userSettings.jsd");
        String postDate = props.getProperty(POST_DATE_KEY, "");
        return postDate;
    }

    public static void setPostDate(String postDate)
    {
        Properties props = UtilityMethods.loadProperties("userSettings.jsd");
        props.put(POST_DATE_KEY, postDate);
        UtilityMethods.saveProperties(props, "userSettings.jsd", propFileHeader);
    }

    private static int getInstallPostAttempts()
    {
        int install_post_attempts = 0;
        Properties props = UtilityMethods.loadProperties("userSettings.jsd");
        // A missing or non-numeric count reads as zero attempts.
        String installAttempts = props.getProperty(INSTALL_POST_ATTEMPTS_KEY, "0");
        try
        {
            install_post_attempts = Integer.parseInt(installAttempts);
        }
        catch (Exception e)
        {
            install_post_attempts = 0;
        }
        return install_post_attempts;
    }

    private static void setInstallPostAttempts(int install_post_attempts)
    {
        Properties props = UtilityMethods.loadProperties("userSettings.jsd");
        props.put(INSTALL_POST_ATTEMPTS_KEY, Integer.toString(install_post_attempts));
        UtilityMethods.saveProperties(props, "userSettings.jsd", propFileHeader);
    }

    public String getCurrentVersionCode(){
        return currentVersionCode;
    }
    
    public static boolean getCONFIRMED_KEY_GENERATED_LEGALLY_IN_REGISTER_WINDOW()
    {
        Properties props = UtilityMethods.loadProperties("userSettings.jsd");
        // Same load, read and save pattern as the other flags, under its own property name.
        Boolean registered = new Boolean(props.getProperty(CONFIRMED_KEY_GENERATED_LEGALLY_IN_REGISTER_WINDOW, "false"));
        return registered;
    }

    public static void setCONFIRMED_KEY_GENERATED_LEGALLY_IN_REGISTER_WINDOW(boolean confirm)
    {
        Properties props = UtilityMethods.loadProperties("userSettings.jsd");
        props.put(CONFIRMED_KEY_GENERATED_LEGALLY_IN_REGISTER_WINDOW, new Boolean(confirm).toString());
        UtilityMethods.saveProperties(props, "userSettings.jsd", propFileHeader);
    }

    public static boolean getEULA_ACCEPTED_IN_REGISTER_WINDOW()
    {
        Properties props = UtilityMethods.loadProperties("userSettings.jsd");
        Boolean registered = new Boolean(props.getProperty(EULA_ACCEPTED_IN_REGISTER_WINDOW, "false"));
        return registered;
    }

    public static void setEULA_ACCEPTED_IN_REGISTER_WINDOW(boolean confirm)
    {
        Properties props = UtilityMethods.loadProperties("userSettings.jsd");
        props.put(EULA_ACCEPTED_IN_REGISTER_WINDOW, new Boolean(confirm).toString());
        UtilityMethods.saveProperties(props, "userSettings.jsd", propFileHeader);
    }

    public static String getEULA_ACCEPTED_ON_FIRST_USE()
    {
        Properties props = UtilityMethods.loadProperties("userSettings.jsd");
        // Holds a text value rather than a flag; the empty string means nothing has been recorded.
        String version = props.getProperty(EULA_ACCEPTED_ON_FIRST_USE, "");
        return version;
    }

    public static void setEULA_ACCEPTED_ON_FIRST_USE(String version)
    {
        Properties props = UtilityMethods.loadProperties("userSettings.jsd");
        props.put(EULA_ACCEPTED_ON_FIRST_USE, version);
        UtilityMethods.saveProperties(props, "userSettings.jsd", propFileHeader);
    }
    
    /**
     * Form the All tab label for order id.
     * @return the label text
     */
    public String getLicenseOrderLabel()
    {
        // With no stored key the label reports the trial state instead, using runPermit and the
        // expiry date.
        String key = getStoredRegistrationKey();
        
        if (key.length() == 0)
        {
            if(!runPermit())
            {
                return ("Trial period has expired.  Please purchase a license");
            }
            else
            {
                return("Trial version expires on: ")+getExpireDate().toString();
            }
        }
        
        //Check Order Id.
        //Get the first 23 characters
        try
        {
            // Keys shorter than 23 characters throw here, and the catch leads to the empty label.
            String orderID = key.substring(0, 23);
            //check with regx
            if (orderID.length() > 0)
            {
                // Requires three digit runs joined by hyphens, such as "123-4567-89", found
                // anywhere in the whole key rather than only the prefix, and the key must also
                // pass validation.
                Pattern pattern = Pattern.compile("[0-9]{1,}-[0-9]{1,}-[0-9]{1,}");
                Matcher matcher = pattern.matcher(key);
                if((matcher.find()) && isTheStoredRegistrationKeyValid())  
                {
                    return("Order ID = ")+key.substring(0, 23);                      
                }
                else
                {
                    return ("Invalid Order ID. Contact us with your License Key");
                }
            }                
        }
        catch(RuntimeException e) {}
        
        // Reached only when the substring throws, since a successful prefix always has length 23.
        return "";
    }
}
