package com.galbelor.engine.utils;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Builds the parameter string that RegisterToWebsite hands to PostData, and the line it records
 * in installs.jsd once a post succeeds.
 */
public class CollectData
{
    /** an HTTP GET query string ("?name=value&...") */
    public final String GET = "GET";

    /** the record of the last built parameter string: date, mode, program, version */
    public String dataLine = "";

    /**
     * @param method  GET gives a query string starting with "?"; any other method gives the bare
     *                form body
     * @param name    user name ("***" when not given)
     * @param email   user e-mail ("***" when not given)
     * @param mode    install, register, usage or eula
     * @param program program display name
     * @param version engine version
     * @param key     registration key
     * @param comment free text ("-" when none)
     * @return the URL-encoded parameter string, or null when there is no mode to post
     */
    public String GetParameterString( String method, String name, String email, String mode, String program,
                                      String version, String key, String comment )
    {
        try
        {
            if ( mode == null || mode.length() == 0 )
            {
                return null;
            }
            String[][] pars = { { "mode", mode }, { "program", program }, { "version", version },
                    { "key", key }, { "name", name }, { "email", email }, { "comment", comment } };
            StringBuffer sb = new StringBuffer( GET.equals( method ) ? "?" : "" );
            for ( int i = 0; i < pars.length; i++ )
            {
                if ( i > 0 )
                {
                    sb.append( "&" );
                }
                String value = pars[i][1] == null ? "" : pars[i][1];
                sb.append( pars[i][0] ).append( "=" ).append( URLEncoder.encode( value, "UTF-8" ) );
            }
            DateFormat df = DateFormat.getDateTimeInstance( DateFormat.LONG, DateFormat.FULL, Locale.US );
            dataLine = df.format( new Date() ) + " " + mode + " " + program + " " + version;
            return sb.toString();
        }
        catch ( Exception e )
        {
            Log.debug( e );
            return null;
        }
    }
}
