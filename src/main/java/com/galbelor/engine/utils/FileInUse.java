/*
 * Decides whether a file can be processed now: it must exist, be readable and writable, and pass
 * the optional checks turned on in a settings properties file. The settings are static fields
 * shared by every instance. A static block sets defaults, the first constructor call reloads three
 * of them from the settings file through the is and get methods, and the setters write a value to
 * that file and update the field. isFileProcessable runs the append-open test when the writeable
 * check is on, and then the copy-and-watch test when the property-change check is on.
 */
package com.galbelor.engine.utils;

import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.archive.CopyFile;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

public class FileInUse {
String filePath;
/**
 * Static, so a setter call on any instance changes the behaviour of every instance.
 */
static boolean doWriteableCheck;
static boolean doPropertyChangeCheck;
static int  propertyChangeTestTime;
static boolean doRenameableCheck;

static String propFileHeader = "FileInUseSettings";
static String propertiesChangeKey = "CHECK_FOR_PROPERTIES_CHANGE";
static String propertiesChangeTestTimeKey = "PROPERTIES_CHANGE_TEST_TIME";
static String writeableCheckKey = "CHECK_WRITEABLE";
static String renameableCheckKey = "CHECK_RENAMEABLE";
/**
 * Set once the settings have been loaded, so the first instance reads the file and later instances
 * keep the values already in the static fields.
 */
static boolean readFromFile = false;

    static {
        doWriteableCheck = true;
        doPropertyChangeCheck = false;
        propertyChangeTestTime = 3; // Number of 500 ms checks.
        doRenameableCheck = false;
    }

    public FileInUse() {
        if (! readFromFile) { // Only read from the file once.
            isDoWriteableCheck();
            isDoPropertyChangeCheck();
            getPropertyChangeTestTime();
            readFromFile = true;
        }
    }

    public FileInUse(String filePath) {
        this.filePath = filePath;

        if (! readFromFile) { // Only read from the file once.
            isDoWriteableCheck();
            isDoPropertyChangeCheck();
            getPropertyChangeTestTime();
            readFromFile = true;
        }
    }

    public boolean isFileProcessable() {
        File file = new File(filePath);

        // These File checks only look at permissions; the open test that follows catches a file
        // that is permitted but cannot be opened for writing now.
        if (file.exists() && file.canRead() && file.canWrite()) {

            if (doWriteableCheck) {
                if (!isWriteable()) {
                    return false;
                }
            }

            if (doPropertyChangeCheck) {
                if (isPropertiesChanging(propertyChangeTestTime)) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }

    }

    public boolean isWriteable() {
        try {
            // Opened in append mode and closed at once, so the contents are not changed; any
            // IOException during opening or closing counts as not writeable.
            BufferedWriter bw = new BufferedWriter(new FileWriter(new File(filePath), true));
            bw.close();
        } catch(IOException e) {
            Log.log(Log.out, "File is not writeable");
            return false;
        }
        Log.log(Log.out, "File is writeable");
        return true;
    }


    /**
     * Copies the file to the temp folder, then samples the original every 500 ms up to monitorTime
     * times and returns true at the first change of size or modification time. With the default of
     * 3, the watch lasts at most about 1.5 seconds. A failed copy counts as changing, while any
     * exception counts as not changing.
     */
    public boolean isPropertiesChanging(int monitorTime) {

        try {
            String name  = new File(filePath).getName();
            File f1 = new File(Paths.TEMP_FOLDER + File.separator + name);

       	    CopyFile copyFile = new CopyFile();
       	    boolean copied = copyFile.copyFile(new File (filePath).getPath(), f1.getPath(), null);

       	    if (! copied) {
                Log.log(Log.debug, "File cannot be copied to test for property changes..probably in use");
                return true;
            }

            // The baseline size is taken from the copy, so each sample compares the original's
            // current length with the length that was copied.
            long size1 = f1.length();
            long time1 = new File(filePath).lastModified();

            f1.setLastModified(time1);

            Log.log(Log.debug, "initial size = " + Long.toString(size1));
            Log.log(Log.debug, "initial timestamp = " + Long.toString(time1));

            long size2 = 0;
            long time2 = 0;

            for (int i=0; i<monitorTime; i++) {
                try {
                    Thread.sleep(500);
                        size2 = (new File(filePath)).length();
                        Log.log(Log.debug, "current size = " + Long.toString(size2));

                        time2 = (new File(filePath)).lastModified();
                        Log.log(Log.debug, "current time = " + Long.toString(time2));

                        if ((size2 != size1) || time2 != time1) {
                            return true;
                        }

                } catch(InterruptedException e) {
                    Log.debug(e);
                }
            }
        } catch (Exception e) {
            Log.debug(e);
            return false;
        }

        return false;
    }

    public void setFilepath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilepath() {
        return filePath;
    }

    public void setDoWriteableCheck(boolean writeableCheck) {
         // The whole settings file is loaded and saved again with this key changed, so the other
         // keys are kept.
         Properties props = UtilityMethods.loadProperties(Paths.FILE_IN_USE_SETTINGS_FILEPATH);
         props.put(writeableCheckKey, Boolean.toString(writeableCheck));
         UtilityMethods.saveProperties(props, Paths.FILE_IN_USE_SETTINGS_FILEPATH, propFileHeader );
         doWriteableCheck = writeableCheck;
    }

    public boolean isDoWriteableCheck() {
        Properties props = UtilityMethods.loadProperties(Paths.FILE_IN_USE_SETTINGS_FILEPATH);
        // A missing key means true; any value other than "true", ignoring case, reads as false.
        doWriteableCheck =  Boolean.parseBoolean(props.getProperty(writeableCheckKey,"true"));
        return doWriteableCheck;
    }


    public void setDoPropertyChangeCheck(boolean propertyChangeCheck) {
         Properties props = UtilityMethods.loadProperties(Paths.FILE_IN_USE_SETTINGS_FILEPATH);
         props.put(propertiesChangeKey, Boolean.toString(propertyChangeCheck));
         UtilityMethods.saveProperties(props, Paths.FILE_IN_USE_SETTINGS_FILEPATH, propFileHeader );
         doPropertyChangeCheck = propertyChangeCheck;
    }

    public boolean isDoPropertyChangeCheck() {
        Properties props = UtilityMethods.loadProperties(Paths.FILE_IN_USE_SETTINGS_FILEPATH);
        // A missing key means false, so this check stays off unless the settings file turns it on.
        doPropertyChangeCheck =  Boolean.parseBoolean(props.getProperty(propertiesChangeKey, "false"));
        return doPropertyChangeCheck;
    }

    public void setPropertyChangeTestTime(int time) {
         Properties props = UtilityMethods.loadProperties(Paths.FILE_IN_USE_SETTINGS_FILEPATH);
         props.put(propertiesChangeTestTimeKey, Integer.toString(time));
         UtilityMethods.saveProperties(props, Paths.FILE_IN_USE_SETTINGS_FILEPATH, propFileHeader );
         propertyChangeTestTime = time;
    }

    public int getPropertyChangeTestTime() {
        Properties props = UtilityMethods.loadProperties(Paths.FILE_IN_USE_SETTINGS_FILEPATH);
        // A missing key gives 3 samples; a value that is not an integer throws
        // NumberFormatException, which also reaches a constructor during the first load.
        propertyChangeTestTime =  Integer.parseInt(props.getProperty(propertiesChangeTestTimeKey, "3"));
        return propertyChangeTestTime;
    }
}
