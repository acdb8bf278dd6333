/*
 * Keeps which product the engine runs as and its edition, caching both in static fields and
 * storing them as the PROGRAM and EDITION keys of the engine settings properties file. getProgram
 * and getEdition read the file only while their cached field is null, whereas the getStored
 * methods go to the file on every call. The setters update the cache before writing to the file.
 * When the file or its PROGRAM key is missing, the program name is guessed from the working
 * directory path.
 */
package com.galbelor.engine.core;

import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;
import com.galbelor.gui.MessagesGui;

import java.util.Properties;

import javax.swing.JOptionPane;

/**
 * Class to store information about the Automize Engine: program name and edition
 */

public class Programs {
		
	// Automize program includes AbleFtp, Automize, JaBack, JaSFtp, AutoKrypt
	private static String program; 
	private static String PROGRAM_KEY = "PROGRAM";
	public static final String Automize = "Automize";
	public static final String AbleFtp = "AbleFtp";
	public static final String JaSFtp = "JaSFtp";
	public static final String JaBack = "JaBack";
	public static final String AutoKrypt = "AutoKrypt";
	public static final String InvalidProgram = "InvalidProgram";
	
	// Automize edition is in Set Edition menu on File menu
	private static String edition; // Standard, Professional, Enterprise
	private static String EDITION_KEY = "EDITION";
	public static final String EDITION_STANDARD = "Standard";
	public static final String EDITION_PROFESSIONAL = "Professional";
	public static final String EDITION_ENTERPRISE = "Enterprise";

	/**
	 * Header text handed to saveProperties each time the settings file is written.
	 */
	private static final String propFileHeader = "ENGINE_SETTINGS";
	
	public static String getStoredProgram(){
		Properties props = UtilityMethods.loadProperties(Paths.ENGINE_SETTINGS_FILEPATH);
		// A null from loadProperties means the settings could not be read; the directory guess is
		// returned but never written back to the file here.
		if (props == null) {
			// Failed to read settings file.  Try to get program name based on working directory instead
			Log.log(Log.debug, "Failed to read Engine Settings file for stored program.  Trying to " +
					"obtain program name based on working directory.");
			return getProgramNameFromWorkingDirectory();
			}
		
		String storedProgram = props.getProperty(PROGRAM_KEY);
		if (storedProgram == null){
			// Program name not set.  Try to get program name based on working directory
			Log.log(Log.debug, "Engine settings: Program name not set (null).  Trying to " +
					"obtain program name based on working directory.");
			return getProgramNameFromWorkingDirectory();
			}
		
		return storedProgram;	
		}

	/**
	 * The checks run in this order and the first match wins, so a path containing both ableftp and
	 * jaback gives AbleFtp; e.g. C:\Program Files\JaBack lowercases to contain jaback and returns
	 * JaBack, and a path matching none gives InvalidProgram.
	 */
	private static String getProgramNameFromWorkingDirectory(){
		// Get program name based on working directory
		String mainDirName = Paths.MAIN_FOLDER.toLowerCase();
		if (mainDirName.contains("ableftp")) {
			return AbleFtp;
			}
		else if (mainDirName.contains("automize")) {
			return Automize;
			}
		else if (mainDirName.contains("autokrypt")) {
			return AutoKrypt;
			}
		else if (mainDirName.contains("jasftp")) {
			return JaSFtp;
			}
		else if (mainDirName.contains("jaback")) {
			return JaBack;
			}
		return InvalidProgram;
		}

	public static String getProgram() {
		// Cached after the first call, InvalidProgram included, so later edits to the file are not
		// seen until setProgram or setStoredProgram replaces the field.
		if (program == null) program = getStoredProgram();
		return program;
		}

	public static void setStoredProgram(String program){
		try {
			// The cache is set before any file work, so it holds the new name even if loading or
			// saving then throws and is only logged below.
			Programs.program = program;
			Properties props = UtilityMethods.loadProperties(Paths.ENGINE_SETTINGS_FILEPATH);
			if (props == null) {
				props = new Properties();
				props.put(PROGRAM_KEY, program);
				UtilityMethods.saveProperties(props, Paths.ENGINE_SETTINGS_FILEPATH, propFileHeader);
				}
			else {
				// The file is rewritten only when the key is missing or holds a different name; an
				// equal stored value causes no write.
				String storedProgram = props.getProperty(PROGRAM_KEY);
				if (storedProgram == null){
					props.put(PROGRAM_KEY, program);
					UtilityMethods.saveProperties(props, Paths.ENGINE_SETTINGS_FILEPATH, propFileHeader);
					}
				else if (!storedProgram.equals(program)) {
					props.put(PROGRAM_KEY, program);
					UtilityMethods.saveProperties(props, Paths.ENGINE_SETTINGS_FILEPATH, propFileHeader);
					}
				}
			}
		catch (RuntimeException e) {
			Log.log(Log.debug, "Programs.java: SetProgram(): Error in setting program name");
			Log.debug(e);
			}		
		}

	/**
	 * Changes only the cached name; the settings file keeps whatever it held before.
	 */
	public static void setProgram(String program){
		Programs.program = program;
		}

	public static final String getEdition() {
		if (edition == null) edition = getStoredEdition();
		return edition;
		}
	
	public static String getStoredEdition(){
		try {
			Properties props = UtilityMethods.loadProperties(Paths.ENGINE_SETTINGS_FILEPATH);
			// An unreadable file returns "" without touching the edition field, so getEdition
			// keeps rereading; a readable file without the key caches "", after which getEdition
			// stops reading.
			if (props == null) {
				return "";
				}
			else {
				edition = props.getProperty(EDITION_KEY, "");
				return edition;
				}
			}
		catch (RuntimeException e) {
			Log.debug(e);
			JOptionPane.showMessageDialog(null, 
						"Please select correct edition: File menu / Set Edition menu", 
						MessagesGui.getString("All.error"), JOptionPane.INFORMATION_MESSAGE);
			return "";
			}
		}
	
	public static final void setEdition(String edition) {
		try {
			Programs.edition = edition;
			Properties props = UtilityMethods.loadProperties(Paths.ENGINE_SETTINGS_FILEPATH);
			if (props == null) {
				props = new Properties();
				}
			// Unlike setStoredProgram this saves on every call, even when the value is unchanged,
			// and starts from an empty Properties when the file cannot be read.
			props.put(EDITION_KEY, edition);
			UtilityMethods.saveProperties(props, Paths.ENGINE_SETTINGS_FILEPATH, propFileHeader);
			}
		catch (RuntimeException e) {
			Log.debug(e);
			JOptionPane.showMessageDialog(null, 
					"Failed to set edition. Please try again: File menu / Set Edition menu", 
					MessagesGui.getString("All.error"), JOptionPane.INFORMATION_MESSAGE);
			}
		}
	
	public static String getProgramDisplayString(){
		// The text comes from the file on each call while the Automize check uses the cached name;
		// each getStoredEdition call rereads the file and overwrites the cached edition, e.g.
		// stored Automize with Enterprise gives "Automize Enterprise", while Standard or an empty
		// edition adds nothing.
		String display = getStoredProgram();
		if (getProgram().equals(Automize)){
			if (getStoredEdition().equals(EDITION_PROFESSIONAL)){
				display += " Professional";
				}
			if (getStoredEdition().equals(EDITION_ENTERPRISE)){
				display += " Enterprise";
				}
			}
		return display;
		
		}
	
	}
