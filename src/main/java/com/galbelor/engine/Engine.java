package com.galbelor.engine;

import com.galbelor.engine.core.EngineServer;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.Programs;
import com.galbelor.engine.core.Schedule;
import com.galbelor.engine.core.ScheduleValidator;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Main class for the Engine. Implements the main() method that starts
 * up the Engine server. Holds methods for setting and modifying
 * engine settings.
 *
 */
public class Engine {
	
	//engine version
	private static final String version = "7.06";
	
	//default engine port
	private static final int defaultEnginePort = 1967;
	
	//engine port
	private static int ENGINE_PORT = -1;
	private static final String ENGINE_PORT_KEY = "ENGINE_PORT";  //key for server port in the settings file
	
	//Time zone
	private static String TIME_ZONE = "default";
	private static final String TIME_ZONE_KEY = "TIME_ZONE"; //key for time zone
	
	//Language
	private static String LANGUAGE = "english";
	private static final String LANGUAGE_KEY = "LANGUAGE"; //key for Language
    
    //Data folder
    private static String DATA_FOLDER = "data";
    private static final String DATA_FOLDER_KEY = "DATA_FOLDER"; //key for Data folder
	
	//Number of times engine started (initial value = 0)
	private static final String INSTANCE_KEY = "INSTANCE"; //key for instance
	
	//Engine settings file
	private static final String propFileHeader = "ENGINE_SETTINGS";
	//password settings file
	public static String ADMIN_PASSWORD_KEY = "ADMIN_PASSWORD"; //key for Admin password
	public static String propFileHeaderPass = "PASSWORD_SETTINGS";
    
	//the engine starts here
    public static void main(String[] args) {
        try 
		{
			//set the application program
			String program = Programs.getStoredProgram();
			Programs.setProgram(program);
            
            //start up the logging facility
			Log.initialize();
			
			//count how many times the engine has been started
			int instance = getInstance();
			instance ++;
			setInstance(instance);
			
			//set the server port
            ENGINE_PORT = getStoredEnginePort();
            if(ENGINE_PORT > 3000 || ENGINE_PORT < 1100) //check for sensible values
                ENGINE_PORT = defaultEnginePort;            

			//change the default system language to the Engine defined default language
			resetApplicationLocale(); 
                        
			//change the default system time zone to the Engine defined default time zone
			resetApplicationTimeZone();
			
			String s = Messages.getString("Engine.engineStartedMsg") + " = ";
			s += Integer.toString(getInstance());
			Log.log(Log.act, s);
			    		    	
			//schedule the schedules in the schedule file 
			Schedule.scheduleAll();
			new ScheduleValidator().startTimer();
			
            //start the server
            EngineServer es = new EngineServer();
			es.start();
        }
        catch(Exception e) { Log.debug(e); }
    }
    
    
    
    ////////////////////////////////////setup methods//////////////////////
    
    /**
	 * use the engine LANGUAGE setting to set the java application LANGUAGE.
	 */
	  public static void resetApplicationLocale() 
	  {
		  try
		  {
			  //get the system default LANGUAGE
              Locale currentLocale = Locale.getDefault();
			  String s = "System default LANGUAGE = ";
			  s += currentLocale.getDisplayLanguage();
			  Log.log( Log.act, s );
				
			  //convert the engine language to a Java locale
			  currentLocale = new Locale(getLocaleFromLanguage(getLanguage()));
              s = "Setting Engine LANGUAGE = ";
              s += currentLocale.getDisplayLanguage();
	          Log.log( Log.act, s );
				
			  //set the application default LANGUAGE
			  Locale.setDefault(currentLocale);
		  }
		  catch(Exception e){ Log.debug(e); }
	  }
	  
    /**
     * use the engine time zone setting to set the java application time zone.
     * This method should be called only AFTER the LANGUAGE is set.
     */
    public static void resetApplicationTimeZone()
    {
    	try
    	{
    		//get the platform default time zone
	        TimeZone tz = TimeZone.getDefault();
			String s = Messages.getString("Engine.defTimeZoneMsg") + " = ";
			s += tz.getDisplayName(true, TimeZone.LONG) + " - " + tz.getID();
			Log.log( Log.act, s );
    		
    		//reset the default time zone with the value from the engine settings file
			TIME_ZONE = getTimeZone();
			if(!TIME_ZONE.equals("default"))
			{
				TimeZone tz1 = TimeZone.getTimeZone(TIME_ZONE);
		        TimeZone.setDefault(tz1);
		        s = Messages.getString("Engine.settAppTimeZoneMsg") + " = ";
				s += tz1.getDisplayName(true, TimeZone.LONG) + " - " + tz1.getID();
				Log.log( Log.act, s );
			}
    	}
		catch(Exception e){ Log.debug(e); }
    }
    

    	

    /////////////////////////////////getter / setter methods////////////////
    
    /**
     * Get the engine port
     * @return engine port
     */
    public static int getEnginePort()
    {
    	if(ENGINE_PORT == -1)
    	{
			getStoredEnginePort();
            if(ENGINE_PORT > 3000 || ENGINE_PORT < 1100) //the same check as main, so a client finds the engine
                ENGINE_PORT = defaultEnginePort;
    	}
    	return ENGINE_PORT;
    }    
          
    
    /**
    * Get the port used to run the Engine from the settings file.
    * @return the port
    */
    private static int getStoredEnginePort()
    {
        Properties props = UtilityMethods.loadProperties( "engineSettings.jsd" );
		String temp = props.getProperty( ENGINE_PORT_KEY, Integer.toString(defaultEnginePort) );
		ENGINE_PORT = Integer.parseInt(temp);
		return ENGINE_PORT;
    }
    

    /**
     * persistently set the port number and also reset the engine port variable
     * @param enginePort Port to assign to Engine
     */
    public static void setEnginePort( int enginePort )
    {
		ENGINE_PORT = enginePort;        
        Properties props = UtilityMethods.loadProperties( "engineSettings.jsd" );
        props.put( ENGINE_PORT_KEY, Integer.toString(ENGINE_PORT) );
        UtilityMethods.saveProperties( props, "engineSettings.jsd", propFileHeader );
	}
    
    
	/**
	 * Get the current time zone for the Engine.
	 * @return java specific time zone code String.
	 */
	public static String getTimeZone()
	{
        Properties props = UtilityMethods.loadProperties( "engineSettings.jsd" );
		TIME_ZONE = props.getProperty( TIME_ZONE_KEY, "default" );
		return TIME_ZONE;
	}

	/**
	 * Set the time zone for the Engine.
	 * @param timeZone assign to the time zone:  "default" or a java time zone ID
	 */
	public static void setTimeZone( String timeZone )
    {
		TIME_ZONE = timeZone;

		Properties props = UtilityMethods.loadProperties( "engineSettings.jsd" );
		props.put( TIME_ZONE_KEY, TIME_ZONE );		
        UtilityMethods.saveProperties( props, "engineSettings.jsd", propFileHeader );

	}
	

	
	/**
	 * Get the LANGUAGE setting for the Engine.
	 * @return engine LANGUAGE name String (e.g. Engine.EN), or "" if not set.
	 */
	public static String getLanguage()
	{
        Properties props = UtilityMethods.loadProperties( "engineSettings.jsd" );
		LANGUAGE = props.getProperty( LANGUAGE_KEY, "" );
		return LANGUAGE;
	}

	/**
	 * Set the LANGUAGE for the Engine.
	 * @param language assign to the LANGUAGE:  e.g. Engine.EN
	 */
	public static void setLanguage( String language )
    {
		LANGUAGE = language;

		Properties props = UtilityMethods.loadProperties( "engineSettings.jsd" );
		props.put( LANGUAGE_KEY, LANGUAGE );		
        UtilityMethods.saveProperties( props, "engineSettings.jsd", propFileHeader );

	}
	
    /**
	 * Convert an engine LANGUAGE name to a Java locale code.
	 * @param language engine LANGUAGE name (ex: Engine.IT for italian)
	 * @return Java locale code (ex: "it"), "en" for unknown languages
	 */
	public static String getLocaleFromLanguage(String language)
	{
		String locale = "en";
		
		if(language.equals(Engine.FR))
            locale = "fr";
        else if(language.equals(Engine.DE))
            locale = "de";
        else if(language.equals(Engine.ES))
            locale = "es";
        else if(language.equals(Engine.JA))
            locale = "ja";
        else if(language.equals(Engine.KO))
            locale = "ko";
        else if(language.equals(Engine.NL))
            locale = "nl";
        else if(language.equals(Engine.IT))
            locale = "it";
        else if(language.equals(Engine.PT))
            locale = "pt";
        else if(language.equals(Engine.ZH))
            locale = "zh";
        else if(language.equals(Engine.RU))
            locale = "ru";
        else if(language.equals(Engine.SV))
            locale = "sv";
        else
    		locale = "en";
		return locale;
	}
		
	/**
	 * Get the number of times that the engine has been started
	 * @return Instance
	 */
	 public static int getInstance()
	 {
        Properties props = UtilityMethods.loadProperties( "engineSettings.jsd" );
		String temp = props.getProperty( INSTANCE_KEY, "0" );
		return Integer.parseInt(temp);
	 }

	 /**
	  * Set the Instance number.  Causes the Properties file to be re-written.
	  * @param instance -- assign the number
	  */
	 public static void setInstance( int instance )
     {
        Properties props = UtilityMethods.loadProperties( "engineSettings.jsd" );
		props.put( INSTANCE_KEY, Integer.toString(instance) );
        UtilityMethods.saveProperties( props, "engineSettings.jsd", propFileHeader );
	 }
	 
     /**
      * Get the engine version.
      * @return Returns the engine version.
      */
      public static final String getVersion() 
      {
            return version;
      }

	 /**
	  * Get the encrypted Admin password.
	  * @return Returns the encrypted Admin password.
	  */
	 public static String getEncryptedAdminPassword()
	 {
        Properties props = UtilityMethods.loadProperties( Paths.PASSWORDS_SETTINGS_FILEPATH );
		return props.getProperty( ADMIN_PASSWORD_KEY, "" );
	 }
	 
	 /**
	  * Set the Admin password.
	  * @param password encrypted Admin password.
	  */
	 public static void setEncryptedAdminPassword(String password)
	 {
        Properties props = UtilityMethods.loadProperties( Paths.PASSWORDS_SETTINGS_FILEPATH );
		props.put( ADMIN_PASSWORD_KEY, password );
        UtilityMethods.saveProperties( props, Paths.PASSWORDS_SETTINGS_FILEPATH, propFileHeaderPass );
	 }
     
     
     /**
      * Get the data folder.
      * @return Returns the Data Folder
      */
      public static final String getDataFolder()
      {
            Properties props = UtilityMethods.loadProperties( "engineSettings.jsd" );
            DATA_FOLDER = props.getProperty( DATA_FOLDER_KEY, "data" );
            return DATA_FOLDER;
        }

       /**
        * Sets the data folder.
        * @param data_folder data folder.
        */
       public static final void setDataFolder(String data_folder)
       {
           DATA_FOLDER = data_folder;
            Properties props = UtilityMethods.loadProperties( "engineSettings.jsd" );
           props.put( DATA_FOLDER_KEY, data_folder );		
        UtilityMethods.saveProperties( props, "engineSettings.jsd", propFileHeader );
     }

	// Language key words used in the engine
	public static final String EN = "english";
	public static final String DE = "german";
    public static final String JA = "japanese";
	public static final String FR = "french";
	public static final String IT = "italian";
	public static final String NL = "dutch";
	public static final String ES = "spanish";
    public static final String SV = "swedish";
    public static final String RU = "russian";
    public static final String ZH = "chinese";
    public static final String KO = "korean";
    public static final String PT = "portuguese";

	//list of supported languages
	public static final Object [] LANGUAGES = { EN, DE, JA, FR, IT, NL, ES, SV, RU, ZH, KO, PT };
}
