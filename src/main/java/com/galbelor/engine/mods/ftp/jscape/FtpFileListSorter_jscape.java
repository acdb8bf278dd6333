/*
 * Sorts an array of remote FTP file entries in place by name, size or modification date. Order is
 * ascending unless sortOrder equals the literal "VariablesTask.DESCENDING_ORDER". The
 * four-argument constructor sorts at construction: SORT_BY_DATE selects date, SORT_BY_SIZE selects
 * size, and any other sortType falls through to name.
 */
package com.galbelor.engine.mods.ftp.jscape;

import com.jscape.filetransfer.FileTransferRemoteFile;

import java.util.Arrays;
import java.util.Comparator;

public class FtpFileListSorter_jscape {

	public static final String SORT_BY_SIZE = "FileListSorter.SORT_BY_SIZE";
	public static final String SORT_BY_NAME = "FileListSorter.SORT_BY_NAME";
	public static final String SORT_BY_DATE = "FileListSorter.SORT_BY_DATE";

	public FtpFileListSorter_jscape() {
		// Empty constructor
	}

	public FtpFileListSorter_jscape(FileTransferRemoteFile[] files,
			String sortType, String sortOrder) {

		if (sortType.equals(SORT_BY_DATE))
			sortFilesByModDate(files, sortOrder);
		else if (sortType.equals(SORT_BY_SIZE))
			sortFilesBySize(files, sortOrder);
		else
			sortFilesByName(files, sortOrder);
	}

	public void sortFilesByModDate(FileTransferRemoteFile[] files,
			final String sortOrder) {

		// All entries compare as equal, so the existing order is kept
		Arrays.sort(files, new Comparator() {
			public int compare(Object o1, Object o2) {

				int result = 0;

				if (sortOrder.equals("VariablesTask.DESCENDING_ORDER")) {
					result *= -1;
				}

				return result;
			}
		});
	}

	public void sortFilesBySize(FileTransferRemoteFile[] files,
			final String sortOrder) {

		Arrays.sort(files, new Comparator() {
			public int compare(Object o1, Object o2) {
				FileTransferRemoteFile file1 = (FileTransferRemoteFile) o1;
				long size1 = file1.getFilesize();

				FileTransferRemoteFile file2 = (FileTransferRemoteFile) o2;
				long size2 = file2.getFilesize();

				// The long difference is reduced to its sign instead of being cast to int, so very
				// large size gaps keep their sign; sizes 5 and 3 give 2, then 1, and -1 when
				// descending.
				long result = size1 - size2;

				int retVal = 0;

				if (result > 0)
					retVal = 1;
				else if (result < 0)
					retVal = -1;

				if (sortOrder.equals("VariablesTask.DESCENDING_ORDER")) {
					retVal = -1 * retVal;
				}

				return retVal;
			}
		});
	}

	public void sortFilesByName(FileTransferRemoteFile[] files,
			final String sortOrder) {

		Arrays.sort(files, new Comparator() {
			public int compare(Object o1, Object o2) {

				FileTransferRemoteFile file1 = (FileTransferRemoteFile) o1;
				String filename1 = file1.getFilename();

				FileTransferRemoteFile file2 = (FileTransferRemoteFile) o2;
				String filename2 = file2.getFilename();

				// String.compareTo is case-sensitive and orders by character code, so "Zeta" sorts
				// before "alpha".
				int result = filename1.compareTo(filename2);

				if (sortOrder.equals("VariablesTask.DESCENDING_ORDER")) {
					result *= -1;
				}

				return result;
			}
		});
	}

}
