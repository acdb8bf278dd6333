package com.galbelor.gui.core;

import com.galbelor.engine.core.Paths;
import com.galbelor.engine.utils.PasswordEncDec;
import com.galbelor.engine.utils.Registration;
import com.galbelor.engine.utils.UtilityMethods;

import java.util.Properties;

/**
 * Web interface settings (Paths.WEB_INTERFACE_SETTINGS_FILEPATH) and its licence state, as the
 * engine's WebInterface reads them.
 */
public class WebInterfaceWindow
{
    private static final String USING_PASSWORD_KEY = "USING_PASSWORD";
    private static final String PASSWORD_KEY = "PASSWORD";

    /**
     * @return "true" when the web interface asks for its password, otherwise "false"
     */
    public static String getUsingPassword()
    {
        Properties props = UtilityMethods.loadProperties( Paths.WEB_INTERFACE_SETTINGS_FILEPATH );
        return Boolean.toString( Boolean.parseBoolean( props.getProperty( USING_PASSWORD_KEY, "false" ) ) );
    }

    /**
     * @return the plain web interface password; a value stored as "***"+Base64 is decoded
     */
    public static String getPassword()
    {
        Properties props = UtilityMethods.loadProperties( Paths.WEB_INTERFACE_SETTINGS_FILEPATH );
        String password = props.getProperty( PASSWORD_KEY, "" );
        if ( password.startsWith( "***" ) )
        {
            return PasswordEncDec.decodePassword( password );
        }
        return password;
    }

    /**
     * @return true when the stored registration key is valid
     */
    public static boolean isRegistered()
    {
        return new Registration().isTheStoredRegistrationKeyValid();
    }

    /**
     * @return true when the trial period is over and no valid key is stored
     */
    public static boolean isTrialExpired()
    {
        return !new Registration().runPermit();
    }
}
