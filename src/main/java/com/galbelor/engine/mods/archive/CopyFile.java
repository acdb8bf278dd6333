/*
 * Copies files byte for byte through a fixed buffer and then gives the target the source's
 * modification time, reporting success as a boolean.
 */
package com.galbelor.engine.mods.archive;

import com.galbelor.engine.utils.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CopyFile {

	public static final int BUFFER_SIZE = 4096;

	/**
	 * Writes only bytesRead each pass, so the last partial buffer is not padded; the caller closes
	 * both streams.
	 */
	public static final void copyStream (InputStream input, OutputStream output, byte[] buffer) throws IOException {
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
	}

	public static final boolean copyFile(String sourcePath, String targetPath) {
		byte[] buffer = new byte[BUFFER_SIZE];
	    try {
	      	try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(sourcePath));
	      			BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(targetPath))) {
	      		copyStream (input, output, buffer);
	      	}
			// Runs after both streams are closed and flushed, so no later write resets the time;
			// the result of setLastModified is not checked.
			File source = new File(sourcePath);
			File target = new File(targetPath);
			target.setLastModified(source.lastModified());	
			return true;		      
		} catch(IOException e) {
	      	Log.debug(e);
	      	return false;
	    }
	}

	/**
	 * Same copy; a failure is also noted in the task log when one is given.
	 */
	public boolean copyFile(String sourcePath, String targetPath, File taskLogFile) {
		boolean copied = copyFile(sourcePath, targetPath);
		if (!copied && taskLogFile != null)
			Log.log(taskLogFile, "Failed to copy " + sourcePath + " to " + targetPath);
		return copied;
	}
}
