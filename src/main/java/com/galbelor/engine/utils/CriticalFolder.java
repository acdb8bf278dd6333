/*
 * Decides whether a path names a filesystem root, an entry of java.library.path or the user home
 * folder, comparing absolute paths without regard to case. isCriticalFolder joins the three checks
 * with a short-circuit OR, so the later checks are skipped once one matches. Each check replaces
 * the shared path field with its absolute form before comparing, and it logs any match.
 */
package com.galbelor.engine.utils;

import java.io.File;
import java.util.StringTokenizer;

/**
 * Checks whether a path is a root, library or user home folder.
 * On errors during a check the folder is treated as critical.
 */

public class CriticalFolder {
/**
 * Overwritten with its absolute form by each check, so later checks and log lines see the resolved
 * path rather than the text the caller gave.
 */
String path;

	public CriticalFolder(String path) {
        this.path = path;
	}

	public boolean isCriticalFolder() {
	    if (isRootFolder() || isLibraryFolder() || isHomeFolder()) {
	        return true;
	    }

	    return false;
	}

	public boolean isRootFolder() {
	    try {
	        File f = new File(path);
	        // A relative path is resolved against the JVM's working directory, so ".." used from a
	        // folder just below a drive root compares equal to that root's absolute path.
	        path = f.getAbsolutePath();
            File[] roots = File.listRoots();

            for (int i = 0; i < roots.length; i++) {
                // Both the absolute and the raw form of each root are tried, so either spelling of
                // a root in the path matches.
                if (roots[i].getAbsolutePath().equalsIgnoreCase(path)) {
                    Log.log(Log.out,"Critical folder safety test:  Path entered matches root folder: " + path);
                    return true;
                } else if (roots[i].getPath().equalsIgnoreCase(path)) {
                    Log.log(Log.out,"Critical folder safety test:  Path entered matches root folder: " + path);
                    return true;
                }
            }
	    } catch (Exception e) {
            Log.debug(e);
	        Log.log(Log.out, "Error occurred during critical folder safety test for root folders.  For safety reasons, an alert is being generated.  Path entered: " + path);
	        return true;
	    }

	    return false;
	}

	public boolean isLibraryFolder() {
	    try {
	        File f = new File(path);
	        path = f.getAbsolutePath();
            String libraryPath = System.getProperty("java.library.path");
            // Entries are split on the platform path separator, for example ';' on Windows and ':'
            // on Unix-like systems; a relative entry is made absolute before the comparison.
            StringTokenizer st = new StringTokenizer(libraryPath, System.getProperty("path.separator"));

            while (st.hasMoreTokens()) {
                String libFolder = st.nextToken();
                File libDir = new File(libFolder);
                libFolder = libDir.getAbsolutePath();

                if (libFolder.equalsIgnoreCase(path)) {
                    Log.log(Log.out,"Critical folder safety test:  Path entered matches library folder: " + path);
                    return true;
                }
            }

	    } catch (Exception e) {
            Log.debug(e);
	        Log.log(Log.out, "Error occurred during critical folder safety test for system library paths.  For safety reasons, an alert is being generated.  Path entered: " + path);
	        return true;
	    }

	    return false;
	}

	public boolean isHomeFolder() {
	    try {
	        File f = new File(path);
	        path = f.getAbsolutePath();
            String userHome = System.getProperty("user.home");
            File userHomeFile = new File(userHome);
            userHome = userHomeFile.getAbsolutePath();

            // Only an exact match with the home folder counts; folders below the home folder are
            // not critical by this check.
            if (userHome.equalsIgnoreCase(path)) {
                Log.log(Log.out,"Critical folder safety test:  Path entered matches user home folder: " + path);
                return true;
            }

	    } catch (Exception e) {
            Log.debug(e);
	        Log.log(Log.out, "Error occurred during critical folder safety test for user home directory.  For safety reasons, an alert is being generated.  Path entered: " + path);
	        return true;
	    }

	    return false;
	}
}
