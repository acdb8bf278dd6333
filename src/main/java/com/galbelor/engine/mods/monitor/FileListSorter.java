package com.galbelor.engine.mods.monitor;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Sorts a file list in place by name, date or size, ascending or descending.
 */
public class FileListSorter {
	public static final String SORT_BY_SIZE = "FileListSorter.SORT_BY_SIZE";
	public static final String SORT_BY_NAME = "FileListSorter.SORT_BY_NAME";
	public static final String SORT_BY_DATE = "FileListSorter.SORT_BY_DATE";

	/**
	 * @param sortOrder "VariablesTask.DESCENDING_ORDER" for descending, anything else ascending
	 */
	public FileListSorter(File[] files, String sortType, String sortOrder) {
		if (files == null)
			return;
		Comparator c;
		if (SORT_BY_DATE.equals(sortType))
			c = Comparator.comparingLong(File::lastModified);
		else if (SORT_BY_SIZE.equals(sortType))
			c = Comparator.comparingLong(File::length);
		else
			c = Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER);
		if ("VariablesTask.DESCENDING_ORDER".equals(sortOrder))
			c = c.reversed();
		Arrays.sort(files, c);
	}
}
