/*
 * Reads a named connection profile and the firewall profile it points to from two properties
 * files, then opens and logs in an Apache Commons Net FTPClient: directly, over FTPS, or through
 * one of four firewall login styles. connect() is the entry point. It has loadProfileData fill the
 * shared fields, sets encoding and server type on a new client, picks the login path by firewall
 * type, and then sets data timeout and passive mode. All steps write to the shared ftp, message
 * and code fields, which the getters expose once connect returns. Any exception is logged and ends
 * in a quiet disconnect and a null result.
 */
package com.galbelor.engine.mods.ftp.commons;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.PasswordEncDec;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * This class is responsible for connecting to a remote FTP server. 
 *
 */
public class FtpConnect {
    
    /**
     * Stage reached, set to 2 just before the TCP connect and 3 just before login and never reset,
     * so after a null result a caller can tell a connect failure from a login failure.
     */
    private int code;
    /**
     * Overwritten by every reply and error, so it holds only the last server reply or exception
     * text.
     */
    private String message;
    private String listStyle;
    private String host;
    private String serverType;

    /**
     * Replaced by an FTPSClient on the SSL path and set to null after a refused direct or SSL
     * login.
     */
    private FTPClient ftp;
	
    private String user;
    private String password;
    /**
     * Kept as raw property text; setPassiveMode compares it to the exact string "true".
     */
    private String passive;
    private String firewall;
    private String port;
    private String account;
    private String timeout;
    private String encoding;

	/**
	 * Loaded from the firewall profiles file; its entries are keyed by the firewall name held in
	 * firewall.
	 */
	private Properties fireProps;
	private String fireHost;
	private String firePassword;
	private String fireType;
	private String firePort;
	private String customCommands;
	private String sslType;
	private boolean usingSSL = false;
	
	// default keys
	public static final String lastProfileKey = "last_profile";
	public static final String profileKey = "profile_";
	/**
	 * Suffixes appended to a profile name to form property keys; for profile "p1" the host is read
	 * from "p1_host".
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
	public static final String asciiExtKey = "_asciiExtensions";
	public static final String binaryExtKey = "_binaryExtensions";
	/**
	 * Marker value meaning the client's control encoding is left unchanged.
	 */
	public static final String DEFAULT_ENCODING = "DEFAULT_ENCODING";
	
	// firewall keys
	public static Object[] fireTypeItems = {"USER","OPEN","SITE","CUSTOM"};
	/**
	 * Firewall-only suffixes; firewall entries also reuse hostKey, portKey and passwordKey with
	 * the firewall name as prefix.
	 */
	public static final String firewallTypeKey = "_type";
	public static final String customCommandsKey = "_customCommands";
	public static final String firewallKey = "_firewall";
	
	/**
	 * Attempts to connect to FTP server with specified profile. 
	 * 
	 * Returns the FTP client object if connected successfully,
	 * otherwise returns null on error.  
	 *  
	 * Call getMessage() to get the error message or reason.
	 */
	public FTPClient connect(String profile){
	    
		message = Messages.getString("FtpConnect.connFtpProfMsg") + profile;
		Log.log(Log.out, message);
		
		try { 
			
			// loadProfileData returns 1 when any exception occurred while reading either file.
			if(loadProfileData(profile)>0){
	            Log.log(Log.out,"Incorrect Settings");
	            return null;
	        }
						
			// A new client is made on every call, so nothing from an earlier connection carries
			// over.
			ftp = new FTPClient();
			
			setEncoding();
			setServerType();
			
	        // fireType is uppercased when loaded; any other value, including the empty string when
	        // the firewall profile has no type, means a direct or SSL connection.
	        if(fireType.equalsIgnoreCase("USER")){
	        	connectFirewallUser();
	        }else if(fireType.equalsIgnoreCase("OPEN")){
	        	connectFirewallOpen();
	        }else if(fireType.equalsIgnoreCase("SITE")){
	        	connectFirewallSite();
	        }else if(fireType.equalsIgnoreCase("CUSTOM")){
	        	connectFirewallCustom();
	        }else{
	        	
	        	if(usingSSL){
	        		ftp = connectFTPS();
	        	}else{
	        		connectNormally();
	        	}
	        	if(ftp==null){
	        		return null;
	        	}
	        }
	        
	        // Both settings go on the client after login; the data timeout and passive mode only
	        // shape later data transfers.
	        setTimeout();
	        setPassiveMode();
	        	        	        
	        // The direct and SSL paths return null when the server refused the login. The firewall
	        // paths do not check any reply codes. Callers should use getMessage() for the last
	        // server reply.
	        return ftp;
		
		} catch(java.net.SocketException se){
			Log.log(Log.out,se.getMessage());
			message = se.getMessage();
			Log.debug(se);
			disconnectQuietly();
			return null;
        
		} catch(NumberFormatException nfe){
			Log.log(Log.out,nfe.getMessage());
			message = nfe.getMessage();
			Log.debug(nfe);
			disconnectQuietly();
			return null;
		
		} catch(IOException ioe){
			Log.log(Log.out,ioe.getMessage());
			message = ioe.getMessage();
			Log.debug(ioe);
			disconnectQuietly();
			return null;
		
		} catch(Exception e) {
			Log.log(Log.out,e.getMessage());
			message = e.getMessage();
			Log.debug(e);
			disconnectQuietly();
			return null;
		} 
		
	}
	
	private void connectNormally() throws SocketException, IOException,
			NumberFormatException {
		
		boolean loggedIn;
		
		setCode(2);
		// Port parsing happens here, so a bad port surfaces as NumberFormatException in connect.
		ftp.connect(host,Integer.parseInt(port));
		
		message=ftp.getReplyString();
		Log.log(Log.out,message);
		
		setCode(3);
		// The three-argument login sends ACCT with account if the server asks for it.
		loggedIn=ftp.login(user,password,account);
		
		if(!loggedIn){
			message=Messages.getString("FtpConnect.logFailErrMsg") + ftp.getReplyString();
			Log.log(Log.out,message);
			// Disconnecting and nulling ftp is what makes connect return null for a refused login.
			ftp.disconnect();
			ftp = null;
		
		}else{
			message=ftp.getReplyString();
			Log.log(Log.out,message);
		}
	}
	
	private FTPClient connectFTPS(){
		
		boolean loggedIn;
		
		try {
			
			FTPSClient ftps;
			// IMPLICIT_SSL gives implicit SSL, EXPLICIT_SSL explicit SSL, and anything else,
			// including the default EXPLICIT_TLS, explicit TLS.
			if (sslType.equals("IMPLICIT_SSL")){
				ftps = new FTPSClient("SSL",true);
			}else if (sslType.equals("EXPLICIT_SSL")){
				ftps = new FTPSClient("SSL",false);
			} else {
				ftps = new FTPSClient("TLS",false);
			}
			// Stored in the shared field so that disconnectQuietly and the later timeout and
			// passive steps act on the FTPS client.
			ftp = ftps;
			
			
			setCode(2);
			ftp.connect(host,Integer.parseInt(port));
			
			message=ftp.getReplyString();
			Log.log(Log.out,message);
			
			setCode(3);
			loggedIn=ftp.login(user,password,account);
			
			if(!loggedIn){
				message=Messages.getString("FtpConnect.logFailErrMsg") + ftp.getReplyString();
				Log.log(Log.out,message);
				ftp.disconnect();
				ftp = null;
			
			}else{
				message=ftp.getReplyString();
				Log.log(Log.out,message);
			}
	
		} catch (Exception e){
			Log.log(Log.out,e.getMessage());
			message = e.getMessage();
			Log.debug(e);
			disconnectQuietly();
			ftp = null;
		}
		
		return ftp;
	}
	
	private void disconnectQuietly(){
		
		// Disconnect is tried only on a live connection; a failing disconnect is ignored.
		if(ftp!=null && ftp.isConnected()){
			try {
				ftp.disconnect();
			} catch (IOException e){
				// the connection is given up in any case
			}
		}
	}

	/**
	 * Logs in through a firewall by sending each line of the firewall profile's custom commands as
	 * a raw command, after variable expansion and placeholder substitution.
	 */
	private void connectFirewallCustom() throws SocketException, IOException,
			NumberFormatException {
		
		String command;
		setCode(2);
		ftp.connect(fireHost,Integer.parseInt(firePort));
		
		message = ftp.getReplyString();
		Log.log(Log.out, message);
		
		setCode(3);
		
		// One command per line of customCommands; an empty string yields no commands.
		ArrayList<?> al = UtilityMethods.getTokens(customCommands,"\n");
		
		command = "";
		
		for(int i=0; i<al.size(); i++){
			command = al.get(i).toString().trim();
			Log.log(Log.out,command);
			
			command = GetVariables.parseVariables(command);
			// A line "PASS $FIREPASSWORD$" is sent as "PASS " followed by the firewall password.
			command = UtilityMethods.replaceString(command,"$PASSWORD$",password);
			command = UtilityMethods.replaceString(command,"$FIREPASSWORD$",firePassword);
			
			ftp.sendCommand(command);
			// Each reply replaces message, so only the reply to the last command remains.
			message=ftp.getReplyString();
			Log.log(Log.out,message);
	
		}
	}

	/**
	 * Connects to the firewall, selects the target with SITE host, then sends USER and PASS for
	 * the target account.
	 */
	private void connectFirewallSite() throws SocketException, IOException,
			NumberFormatException {
		
		String command;
		setCode(2);
		ftp.connect(fireHost,Integer.parseInt(firePort));
		message=ftp.getReplyString();
		Log.log(Log.out,message);
		
		setCode(3);
		command = "SITE " + host;
		Log.log(Log.out,command);
		ftp.sendCommand(command);
		message=ftp.getReplyString();
		Log.log(Log.out,message);
		
		command = "USER " + user;
		Log.log(Log.out,command);
		ftp.sendCommand(command);
		message=ftp.getReplyString();
		Log.log(Log.out,message);
		
		command = "PASS " + password;
		// The log line masks the password while the real command carries it.
		Log.log(Log.out,"PASS " + Messages.getString("FtpCommandTask.hiddenMsg"));
		ftp.sendCommand(command);
		message=ftp.getReplyString();
		Log.log(Log.out,message);
		
	}
	
	/**
	 * Same sequence as the SITE style but names the target with OPEN host.
	 */
	private void connectFirewallOpen() throws SocketException, IOException,
			NumberFormatException {

		String command;
		setCode(2);
		ftp.connect(fireHost,Integer.parseInt(firePort));
		
		message=ftp.getReplyString();
		Log.log(Log.out,message);
		
		setCode(3);
		command = "OPEN " + host;
		Log.log(Log.out,command);
		ftp.sendCommand(command);
		message=ftp.getReplyString();
		Log.log(Log.out,message);
		
		command = "USER " + user;
		Log.log(Log.out,command);
		ftp.sendCommand(command);
		message=ftp.getReplyString();
		Log.log(Log.out,message);
		
		command = "PASS " + password;
		Log.log(Log.out,"PASS " + Messages.getString("FtpCommandTask.hiddenMsg"));
		ftp.sendCommand(command);
		message=ftp.getReplyString();
		Log.log(Log.out,message);
				
	}
	
	/**
	 * Connects to the firewall and names the target inside the user name, so user "u1" and host
	 * "h1" send "USER u1@h1", then PASS.
	 */
	private void connectFirewallUser() throws SocketException, IOException,
			NumberFormatException {
	    
		String command;
		
		setCode(2);
		ftp.connect(fireHost,Integer.parseInt(firePort));
		
		message = ftp.getReplyString();
		Log.log(Log.out,ftp.getReplyString());
		
		setCode(3);
		command = "USER " + user + "@" + host;
		Log.log(Log.out,command);
		ftp.sendCommand(command);
		message=ftp.getReplyString();
		Log.log(Log.out,message);
		
		command = "PASS " + password;
		Log.log(Log.out,"PASS " + Messages.getString("FtpCommandTask.hiddenMsg"));
		ftp.sendCommand(command);
		message=ftp.getReplyString();
		Log.log(Log.out,message);
		
	}
	
	private void setPassiveMode() {
		
		// Only the exact lowercase "true" enables passive mode; "TRUE" leaves the client active.
		if(passive.equals("true")){
			ftp.enterLocalPassiveMode();
            
		}
	}
	
	/**
	 * Converts the profile's timeout in seconds to milliseconds: "30" gives 30000, while "" and
	 * "0" both give 65000.
	 */
	private void setTimeout() throws NumberFormatException {
		
		if(timeout.equals("")){
			timeout = "65";
		}
		
		int dataTimeout = Integer.parseInt(timeout) * 1000;
		
		if(dataTimeout == 0){
			dataTimeout = 65000;
		}
		
		ftp.setDataTimeout(dataTimeout);
	}
	
	private void setServerType() {
		
		try {
		
        	// Any exception here is logged and the client keeps its default listing parser.
        	FTPClientConfig conf = new FTPClientConfig(serverType);
		    
            ftp.configure(conf);
			
		}catch(Exception e){
			Log.log(Log.out,e.getMessage());
			Log.debug(e);
		}
		
	}

	private void setEncoding() {
		
		try {
			
			// Control encoding is set only for a non-empty value other than the DEFAULT_ENCODING
			// marker.
			if(!encoding.equals(DEFAULT_ENCODING) && !encoding.equals("")){
				Log.log(Log.out, "Setting Encoding = " + encoding);
				ftp.setControlEncoding(encoding);
			}
			
		}catch(Exception e){
			Log.log(Log.out,e.getMessage());
			Log.debug(e);
		}
		
	}
	
	/**
	 * Fills every connection field from the two properties files, returning 0 on success and 1 if
	 * any exception was caught.
	 */
	private int loadProfileData(String profile) {
		
		try {
			
			Properties props = UtilityMethods.loadProperties(Paths.FTP_PROFILES_FILEPATH,null);
	        
	        // Host, user, password and port pass through variable expansion; account, timeout and
	        // the other values are used as stored.
	        host = props.getProperty(profile + hostKey,"");
			host = GetVariables.parseVariables(host);
			
	        user = props.getProperty(profile + usernameKey,"");
			user = GetVariables.parseVariables(user);
			
	        password = props.getProperty(profile + passwordKey,"");
			password = GetVariables.parseVariables(password);
			
			// stored passwords starting with "***" are encoded
			if(password.startsWith("***")){
				password = PasswordEncDec.decodePassword(password);
			}
			
	        passive = props.getProperty(profile + passiveKey,"true");
	        // A missing firewall entry, or "null" or "none", falls back to "All.none", which then
	        // names the firewall profile to look up.
	        firewall = props.getProperty(profile + firewallKey,"All.none");
	        
	        if(firewall==null || firewall.equals("null") || firewall.equals("none")){
	            firewall = "All.none";
	        }
	        
	        port = props.getProperty(profile + portKey,"21");
			port = GetVariables.parseVariables(port);
			
	        account = props.getProperty(profile + accountKey,"");
	        listStyle = props.getProperty(profile + listStyleKey,"");
	    	listStyle = listStyle.trim();
	    	
	    	serverType = props.getProperty(profile + serverTypeKey,"");
			timeout = props.getProperty(profile + timeoutKey, "65");
			encoding = props.getProperty(profile + encodingKey, DEFAULT_ENCODING);

			fireProps = UtilityMethods.loadProperties(Paths.FTP_FIREWALL_PROFILES_FILEPATH,null);
			fireHost = fireProps.getProperty(firewall + hostKey,"");
			firePassword = fireProps.getProperty(firewall + passwordKey,"");
	        
			if(firePassword.startsWith("***")){
				firePassword = PasswordEncDec.decodePassword(firePassword);
			}

			fireType = fireProps.getProperty(firewall + firewallTypeKey,"");
			// Uppercased so the comparisons in connect match whatever case the file uses.
			fireType = fireType.toUpperCase();
			firePort = fireProps.getProperty(firewall + portKey,"");
			customCommands = fireProps.getProperty(firewall + customCommandsKey,"");
			
			if(fireType==null){
				fireType = "";
			}
			
			String useSSLString = props.getProperty(profile + "_useSsl", "false");

			// Only "true" in any case enables SSL; other text counts as false.
			usingSSL = Boolean.valueOf(useSSLString);
			// Defaults to EXPLICIT_TLS, which connectFTPS treats as explicit TLS.
			sslType = props.getProperty(profile + "_sslType", "EXPLICIT_TLS");

			
			return 0;
		
		} catch(Exception e) {
			Log.log(Log.out,e.getMessage());
			Log.debug(e);
			return 1;
		}
		
		
	}

	public int getCode() {
        return code;
    }
    
    /**
     * Called by the connect paths to mark progress; getCode reads the last value.
     */
    public void setCode(int code) {
        this.code = code;
    }
    
    public String getMessage() {
        return message;
    }
    
    /**
     * Trimmed profile value, only read and returned here.
     */
    public String getListStyle() {
        return listStyle;
    }
    
    public String getHost() {
        return host;
    }
 
}
