/*
 * Holds the fixed locations of the engine's data as strings: folder names, settings file paths and
 * platform separators. Loading the class runs its static initializers in textual order.
 * DATA_FOLDER is asked of Engine first. Each folder below it is then built and created on disk
 * with mkdirs, and only after that are the file paths that depend on those folders computed. The
 * one static File, temp, is reused by every block, so the blocks rely on running one after another
 * as written.
 */
package com.galbelor.engine.core;

import com.galbelor.engine.Engine;

import java.io.File;

/**
 * Contains paths to various data files in the Automize program
 * <p>
 * The static code in this class creates these locations if they don't exist
 */
public class Paths {
	/**
	 * user.dir is the JVM's working directory; because System.getProperty is a method call this is
	 * not a compile-time constant, so reading MAIN_FOLDER from another class loads Paths and with
	 * it runs the folder creation below.
	 */
	public static final String MAIN_FOLDER = System.getProperty("user.dir");
	public static final String IMAGES_FOLDER = "images";
	public static final String HELP_FOLDER = "help";
	
	// Paths to various Engine files
	public static final String ENGINE_SETTINGS_FILEPATH = "engineSettings.jsd";
	/**
	 * This and the bare names around it are compile-time constants, so other classes get them
	 * inlined and reading only them does not load Paths; as relative paths they resolve against
	 * the working directory, not against DATA_FOLDER.
	 */
	public static final String ENGINE_INSTANCE_FILEPATH = "engineInstance.jsd";
	public static final String REGISTRATION_SETTINGS_FILEPATH = "userSettings.jsd";  // stores registration info
	public static final String ENCRYPT_PASSWORDS_SETTINGS_FILEPATH = "encPwd.jsd";
	/**
	 * Not final, but every folder below is built from the value read here at class load, so
	 * reassigning it later does not move any of them.
	 */
	public static String DATA_FOLDER = Engine.getDataFolder();
	/**
	 * Scratch File shared by all the static blocks; each block points it at its own folder before
	 * checking whether that folder exists.
	 */
	static File temp = new File(DATA_FOLDER);
	static {
		// mkdirs also creates any missing parent directories; when the folder already exists
		// nothing is done.
		if (!temp.exists()){
			temp.mkdirs();
			}
	}
	/**
	 * Declared after the block above so DATA_FOLDER is already set; e.g. with DATA_FOLDER as
	 * /home/u/data on Unix this gives /home/u/data/settings.
	 */
	public static final String SETTINGS_FOLDER = DATA_FOLDER + File.separator + "settings";
	static {
		temp = new File(SETTINGS_FOLDER);
		if (!temp.exists()) {
			temp.mkdirs();
			}
	}
	public static final String TASKS_FOLDER = DATA_FOLDER + File.separator + "tasks";
	static {
		temp = new File(TASKS_FOLDER);
		if (!temp.exists()) {
			temp.mkdirs();
			}
	}
	public static final String SCHEDULES_FOLDER = DATA_FOLDER + File.separator + "schedules";
	static {
		temp = new File(SCHEDULES_FOLDER);
		if (!temp.exists()) {
			temp.mkdirs();
			}
	}
	public static final String LOGS_FOLDER = DATA_FOLDER + File.separator + "logs";
	static {
		temp = new File(LOGS_FOLDER);
		if (!temp.exists()) {
			temp.mkdirs();
			}
	}
	public static final String TASKLOGS_FOLDER = DATA_FOLDER + File.separator + "tasklogs";
	static {
		temp = new File(TASKLOGS_FOLDER);
		if (!temp.exists()) {
			temp.mkdirs();
			}
	}
	public static final String VARIABLES_FOLDER = DATA_FOLDER + File.separator + "variables";
	static {
		temp = new File(VARIABLES_FOLDER);
		if (!temp.exists()) {
			temp.mkdirs();
			}
	}
	public static final String FTPLOGS_FOLDER = DATA_FOLDER + File.separator + "ftplogs";
	static {
		temp = new File(FTPLOGS_FOLDER);
		if (!temp.exists()) {
			temp.mkdirs();
			}
	}
	public static final String ENCRYPTLOGS_FOLDER = DATA_FOLDER + File.separator + "encryptlogs";
	static {
		temp = new File(ENCRYPTLOGS_FOLDER);
		if (!temp.exists()) {
			temp.mkdirs();
			}
	}
	public static final String SCRIPTS_FOLDER = DATA_FOLDER + File.separator + "scripts";
	static {
		temp = new File(SCRIPTS_FOLDER);
		if (!temp.exists()) {
			temp.mkdirs();
			}
	}
	/**
	 * Unlike the folders above, temp lives under the working directory, so it is created there
	 * even when DATA_FOLDER points somewhere else.
	 */
	public static final String TEMP_FOLDER = MAIN_FOLDER + File.separator + "temp";
	static {
		temp = new File(TEMP_FOLDER);
		if (!temp.exists()) {
			temp.mkdirs();
			}
	}
	
	/**
	 * These file paths come after all the static blocks, so the folders they name already exist by
	 * the time anything reads them; the files themselves are not created here.
	 */
	public static final String SCHEDULER_SETTINGS_FILEPATH = SETTINGS_FOLDER + File.separator + "schedulerSettings.jsd";
	public static final String TASK_SETTINGS_FILEPATH = SETTINGS_FOLDER + File.separator + "taskSettings.jsd";
	public static final String EXTERNAL_PROCESS_SETTINGS_FILEPATH = SETTINGS_FOLDER + File.separator + "externalProcessSettings.jsd";
	public static final String FRONT_PANEL_SETTINGS_FILEPATH = SETTINGS_FOLDER + File.separator + "frontPanel.jsd";
	public static final String LOG_SETTINGS_FILEPATH = SETTINGS_FOLDER + File.separator + "logSettings.jsd";
	/**
	 * The one file path kept under VARIABLES_FOLDER rather than SETTINGS_FOLDER.
	 */
	public static final String USER_VARIABLES_FILEPATH = VARIABLES_FOLDER + File.separator + "userVariables.jsd";
	public static final String SCHEDULE_PANE_SETTINGS_FILEPATH = SETTINGS_FOLDER + File.separator + "schedulePane.jsd";
	public static final String TASK_PANE_SETTINGS_FILEPATH = SETTINGS_FOLDER + File.separator + "taskPane.jsd";
	public static final String SYNCHRONIZE_PROFILES_FILEPATH = SETTINGS_FOLDER + File.separator + "synchronizeProfiles.jsd";
	public static final String EMAIL_SERVER_PROFILES_FILEPATH = SETTINGS_FOLDER + File.separator + "emailServerProfiles.jsd";
	public static final String EMAIL_NOTIFY_PROFILES_FILEPATH = SETTINGS_FOLDER + File.separator + "emailNotifyProfiles.jsd";
	public static final String FTP_PROFILES_JSCAPE_FILEPATH = SETTINGS_FOLDER + File.separator + "ftpProfiles-j.jsd";
	public static final String FTP_FIREWALL_PROFILES_JSCAPE_FILEPATH = SETTINGS_FOLDER + File.separator + "ftpFirewallProfiles-j.jsd";
	public static final String FTP_PANEL_SETTINGS_JSCAPE_FILEPATH = SETTINGS_FOLDER + File.separator + "ftpPanel-j.jsd";
	public static final String FTP_PROFILES_FILEPATH = SETTINGS_FOLDER + File.separator + "ftpProfiles.jsd";
	public static final String FTP_FIREWALL_PROFILES_FILEPATH = SETTINGS_FOLDER + File.separator + "ftpFirewallProfiles.jsd";
	public static final String FTP_PANEL_SETTINGS_FILEPATH = SETTINGS_FOLDER + File.separator + "ftpPanel.jsd";
	public static final String SFTP_PANEL_SETTINGS_FILEPATH = SETTINGS_FOLDER + File.separator + "sftpPanel.jsd";
	public static final String SSH_PROFILES_FILEPATH = SETTINGS_FOLDER + File.separator + "sshProfiles.jsd";
	public static final String SSH_FIREWALL_PROFILES_FILEPATH = SETTINGS_FOLDER + File.separator + "sshFirewallProfiles.jsd";
	public static final String SSH_PROFILES_JSCAPE_FILEPATH = SETTINGS_FOLDER + File.separator + "sshProfiles-j.jsd";
	public static final String SSH_FIREWALL_PROFILES_JSCAPE_FILEPATH = SETTINGS_FOLDER + File.separator + "sshFirewallProfiles-j.jsd";
	/**
	 * Built from MAIN_FOLDER and, unlike the data folders, never created by this class.
	 */
	public static final String GNUPG_FOLDER = MAIN_FOLDER + File.separator + "gnupg";
	public static final String ENCRYPTION_PROFILES_FILEPATH = SETTINGS_FOLDER + File.separator + "encryptionProfiles.jsd";
	public static final String ENCRYPT_PANEL_SETTINGS_FILEPATH = SETTINGS_FOLDER + File.separator + "encryptPanel.jsd";
	public static final String KEYSTORE_SETTINGS_FILEPATH = SETTINGS_FOLDER + File.separator + "keyStore.jsd";
	public static final String HTTP_PROXY_SETTINGS_FILEPATH = SETTINGS_FOLDER + File.separator + "httpProxy.jsd";
	public static final String DATABASE_PROFILES_FILEPATH = SETTINGS_FOLDER + File.separator + "database.jsd";
	public static final String BACKUP_SETTINGS_FILEPATH = SETTINGS_FOLDER + File.separator + "backup.jsd";
	public static final String PASSWORDS_SETTINGS_FILEPATH = SETTINGS_FOLDER + File.separator + "passManager.jsd";
	public static final String APPEND_FILENAME_SETTINGS_FILEPATH = SETTINGS_FOLDER + File.separator + "appendFilename.jsd";
	public static final String STARTUP_TASKS_SETTINGS_FILEPATH = SETTINGS_FOLDER + File.separator + "startupTasks.jsd";
	public static final String FILE_IN_USE_SETTINGS_FILEPATH = SETTINGS_FOLDER + File.separator + "fileInUseSettings.jsd";
	public static final String WEB_INTERFACE_SETTINGS_FILEPATH = SETTINGS_FOLDER + File.separator + "webInterfaceSettings.jsd";
	public static final String CONFIRM_MESSAGES_SETTINGS_FILEPATH = SETTINGS_FOLDER + File.separator + "confirmMessages.jsd";
	public static final String addonsDataFile = SETTINGS_FOLDER + File.separator + "addons.jsd";
	
	// Other paths
	public static final String path_sep = System.getProperty("path.separator");
	/**
	 * Platform line separator, \n on Unix-like systems and \r\n on Windows; path_sep above is : or
	 * ; on those same systems.
	 */
	public static final String line = System.getProperty("line.separator");
	
	
	
	/**
	 * There should be no reason to create an instance of this class
	 */
	private Paths() {
	}
}
