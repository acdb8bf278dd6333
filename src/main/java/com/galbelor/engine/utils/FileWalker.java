package com.galbelor.engine.utils;

import com.galbelor.engine.mods.monitor.FileListSorter;

import java.io.File;
import java.util.Observable;

/**
 * Walks depth-first. Observers receive each directory before its entries, and each file.
 */
public class FileWalker extends Observable {
String sortOrder = "";
String sortType = "";
boolean stopWalking = false;

    public FileWalker() {
    }

    public void walk(File dir, File root, boolean includeDirs) {
        boolean isRoot;

    	// Checked on entry to every call, so the rest of the walk is skipped. The flag is never
    	// reset, so this instance cannot walk again.
    	if (stopWalking ){
            return;
        }

        if (dir.isDirectory()) {
            // Without subdirectories included, only the listing of the root folder is walked.
            if (!includeDirs && root.getPath().equals(dir.getPath())) {
                isRoot = true;
            } else {
                isRoot = false;
            }

            // Report the directory to the observers.
            setChanged();
            notifyObservers(dir);

            // listFiles returns null if the directory cannot be listed. The directory is then
            // reported with no entries.
            File[] fileList = dir.listFiles();

            // Sorting happens only when both the type and the order hold accepted values.
            if (sortType.length() > 0 && sortOrder.length() > 0 && fileList != null) {
                new FileListSorter(fileList, sortType, sortOrder);
            }

            // Process the file listing only if WE are including directories OR this is the 'root' directory argument...
            if (fileList != null && (includeDirs || isRoot)) {
                for (int i = 0; i < fileList.length; i++) {
                    walk(new File(dir, fileList[i].getName()), root, includeDirs);
                }
            }

        } else {
            // Report the file to the observers.
            setChanged();
            notifyObservers(dir);
        }
    }



    /**
     * Only called when sorting is to be used
     *
     * @param sortOrder
     */
    public void setSortOrder(String sortOrder) {
        // An unrecognised value clears the order, which turns sorting off.
        if (sortOrder.equals("VariablesTask.ASCENDING_ORDER") || sortOrder.equals("VariablesTask.DESCENDING_ORDER")) {
            this.sortOrder = sortOrder;
        } else {
            Log.log(Log.debug, "Incorrect sort order set: " + sortOrder);
            this.sortOrder = "";
        }
    }

    public void setSortType(String sortType) {
        if (sortType.equals("FileListSorter.SORT_BY_NAME") || sortType.equals("FileListSorter.SORT_BY_DATE") || sortType.equals("FileListSorter.SORT_BY_SIZE")) {
            this.sortType = sortType;
        } else {
            Log.log(Log.debug, "Incorrect sort type set: " + sortType);
            this.sortType = "";
        }
    }

    /*
    * Stop walking the directory
    */
    public void stopWalking() {
        stopWalking = true;
    }
}
