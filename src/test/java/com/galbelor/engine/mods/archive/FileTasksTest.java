/*
 * Drives the COPY, SYNCHRONIZE, DELETE_FILE, BACKUP, ZIP and UNZIP tasks against temporary
 * folders, with file ages set through modification times. Each test writes a task with
 * TestSupport.writeTask and launches it. It then checks the exit code, the files left behind and
 * the counters the task stores as variables. The copy and sync tests run a second time to show
 * that a pass over files already in place copies nothing.
 */
package com.galbelor.engine.mods.archive;

import com.galbelor.TestSupport;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.mods.var.GetVariables;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.*;

class FileTasksTest {
	/**
	 * One day in milliseconds, used to age files.
	 */
	static final long DAY = 24L * 3600 * 1000;

	static File write(File dir, String name, String text, long age) throws Exception {
		File f = new File(dir, name);
		// Parent folders are created so that names like "sub/deep.txt" can be written directly.
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
		// Backdating the modification time makes a file count as older than a given number of
		// days.
		f.setLastModified(System.currentTimeMillis() - age);
		return f;
	}

	@Test
	void copyKeepsFilterAndDateCriteriaAndMoveRemovesSource(@TempDir File tmp) throws Exception {
		File src = new File(tmp, "src");
		write(src, "old.txt", "old", 3 * DAY);
		write(src, "new.txt", "new", 0);
		write(src, "old.log", "log", 3 * DAY);
		write(src, "sub/deep.txt", "deep", 3 * DAY);
		File dst = new File(tmp, "dst");
		// The task uses filter *.txt, includes subfolders and takes only files older than one day.
		// old.txt and sub/deep.txt qualify, new.txt is too new and old.log fails the filter, so
		// two files are copied.
		TestSupport.writeTask("files copy", "COPY", CopyTask.COPY_ACTION, src.getPath(), dst.getPath(),
				"*.txt", "", "", "true", "true", "VariablesTask.OLDER_THAN", "1", "Schedule.DAY", "");
		assertEquals(0, Task.launchTask("files copy"));
		assertTrue(new File(dst, "old.txt").isFile());
		assertTrue(new File(dst, "sub/deep.txt").isFile());
		assertFalse(new File(dst, "new.txt").exists());
		assertFalse(new File(dst, "old.log").exists());
		assertTrue(new File(src, "old.txt").isFile());
		assertEquals("2", GetVariables.getValue("files copy::FilesCopied"));

		// The same target is not older now, so a second copy skips the files.
		assertEquals(0, Task.launchTask("files copy"));
		assertEquals("0", GetVariables.getValue("files copy::FilesCopied"));
		// Both files that passed the filter and age test are counted as skipped.
		assertEquals("2", GetVariables.getValue("files copy::FilesSkipped"));

		File moved = new File(tmp, "moved");
		// With the subfolder flag false and no age limit, both top-level .txt files move, while
		// old.log and sub/deep.txt stay.
		TestSupport.writeTask("files move", "COPY", CopyTask.MOVE_ACTION, src.getPath(), moved.getPath(),
				"*.txt", "", "", "false", "", "", "", "", "");
		assertEquals(0, Task.launchTask("files move"));
		assertTrue(new File(moved, "new.txt").isFile());
		assertFalse(new File(src, "new.txt").exists());
		assertFalse(new File(src, "old.txt").exists());
		assertTrue(new File(src, "old.log").exists());
		assertTrue(new File(src, "sub/deep.txt").exists());
	}

	@Test
	void renameUsesTheRegexInPlace(@TempDir File tmp) throws Exception {
		write(tmp, "a.txt", "a", DAY);
		// Rename works in the source folder: the REGEXF pattern captures the base name and $1.bak
		// rebuilds it with the new extension.
		TestSupport.writeTask("files rename", "COPY", CopyTask.RENAME_ACTION, tmp.getPath(), "",
				"REGEXF=(.*)\\.txt", "$1.bak", "", "", "", "", "", "", "");
		assertEquals(0, Task.launchTask("files rename"));
		assertTrue(new File(tmp, "a.bak").isFile());
		assertFalse(new File(tmp, "a.txt").exists());

		TestSupport.writeTask("files copy bad", "COPY", CopyTask.COPY_ACTION, new File(tmp, "none").getPath(),
				tmp.getPath(), "", "", "", "", "", "", "", "", "");
		// A missing source folder ends the copy with exit code 3.
		assertEquals(3, Task.launchTask("files copy bad"));
	}

	@Test
	void synchronizeCopiesChangedAndDeletesExtraFiles(@TempDir File tmp) throws Exception {
		File src = new File(tmp, "src");
		File dst = new File(tmp, "dst");
		write(src, "same.txt", "same", DAY);
		write(src, "sub/changed.txt", "new text", DAY);
		write(dst, "sub/changed.txt", "old", 0);
		write(dst, "extra.txt", "x", 0);
		write(dst, "keep.log", "x", 0);
		write(dst, "gone/x.txt", "x", 0);
		// Only .txt files are synchronized. same.txt is copied, changed.txt is replaced and
		// extra.txt and the gone folder are removed, which makes two copies and two deletions.
		// keep.log stays because it is outside the filter.
		TestSupport.writeTask("files sync", "SYNCHRONIZE", src.getPath(), dst.getPath(), "*.txt", "true", "true");
		assertEquals(0, Task.launchTask("files sync"));
		assertEquals("same", Files.readString(new File(dst, "same.txt").toPath()));
		// A newer target that differs is still made to match the source.
		assertEquals("new text", Files.readString(new File(dst, "sub/changed.txt").toPath()));
		assertFalse(new File(dst, "extra.txt").exists());
		assertFalse(new File(dst, "gone").exists());
		assertTrue(new File(dst, "keep.log").exists());
		assertEquals("2", GetVariables.getValue("files sync::FilesCopied"));
		assertEquals("2", GetVariables.getValue("files sync::FilesDeleted"));

		assertEquals(0, Task.launchTask("files sync"));
		// Once both folders match, a second run copies nothing.
		assertEquals("0", GetVariables.getValue("files sync::FilesCopied"));
	}

	@Test
	void deleteKeepsFilesOutsideFilterOrDate(@TempDir File tmp) throws Exception {
		write(tmp, "old.tmp", "x", 3 * DAY);
		write(tmp, "new.tmp", "x", 0);
		write(tmp, "old.txt", "x", 3 * DAY);
		write(tmp, "sub/old.tmp", "x", 3 * DAY);
		TestSupport.writeTask("files delete", "DELETE_FILE", tmp.getPath(), "*.tmp", "false", "true",
				"VariablesTask.OLDER_THAN", "2", "Schedule.DAY");
		assertEquals(0, Task.launchTask("files delete"));
		assertFalse(new File(tmp, "old.tmp").exists());
		assertTrue(new File(tmp, "new.tmp").exists());
		assertTrue(new File(tmp, "old.txt").exists());
		assertTrue(new File(tmp, "sub/old.tmp").exists());
		assertEquals("1", GetVariables.getValue("files delete::FilesDeleted"));
	}

	@Test
	void backupKeepsTheOldArchiveWhenItsCopyFails(@TempDir File tmp) throws Exception {
		File src = write(tmp, "src/a.txt", "alpha", 0).getParentFile();
		File zip = write(tmp, "keep.zip", "previous", DAY);
		// The old archive is to be renamed into a folder that does not exist. The task then fails
		// with exit code 1 and keep.zip keeps its content. The source field joins the folder path
		// with further fields in the task's own separators.
		TestSupport.writeTask("files backup", "BACKUP", "keep.zip", "AppendFilenameCode.APPEND_NONE", "", tmp.getPath(),
				"BackupTask.renameOldArchive", "no such folder/old.zip", src.getPath() + "|#||#|true|#|*|@|",
				"false", "", "", "false", "", "", "", "");
		assertEquals(1, Task.launchTask("files backup"));
		assertEquals("previous", Files.readString(zip.toPath()));
	}

	@Test
	void zipThenUnzip(@TempDir File tmp) throws Exception {
		File src = new File(tmp, "docs");
		write(src, "a.txt", "alpha", DAY);
		write(src, "b.log", "beta", DAY);
		write(src, "sub/c.txt", "gamma", DAY);
		// The archive is written inside the folder being zipped, and the entry list below shows
		// that it is not added to itself.
		File zip = new File(src, "out/docs.zip"); // inside the zipped folder
		// Several filters are joined with semicolons.
		TestSupport.writeTask("files zip", "ZIP", src.getPath(), "*.txt;*.log", "true", zip.getPath(), "", "",
				"", "", "", "");
		assertEquals(0, Task.launchTask("files zip"));
		List<String> names = new ArrayList<>();
		try (ZipFile zf = new ZipFile(zip)) {
			for (ZipEntry e : java.util.Collections.list(zf.entries()))
				names.add(e.getName());
		}
		names.sort(null);
		// Entry names start with the zipped folder's name, and b.log is included because it
		// matches the second filter.
		assertEquals(List.of("docs/a.txt", "docs/b.log", "docs/sub/c.txt"), names);

		File out = new File(tmp, "unzipped");
		write(out, "docs/a.txt", "local", 0);
		// Only .txt entries are extracted, with no overwrite, so the local a.txt survives,
		// sub/c.txt is extracted and the count is 1.
		TestSupport.writeTask("files unzip", "UNZIP", zip.getPath(), out.getPath(), "*.txt", "false");
		assertEquals(0, Task.launchTask("files unzip"));
		assertEquals("local", Files.readString(new File(out, "docs/a.txt").toPath()));
		assertEquals("gamma", Files.readString(new File(out, "docs/sub/c.txt").toPath()));
		assertFalse(new File(out, "docs/b.log").exists());
		assertEquals("1", GetVariables.getValue("files unzip::FilesUnzipped"));

		// With overwrite on, a.txt is replaced by the archived text.
		TestSupport.writeTask("files unzip over", "UNZIP", zip.getPath(), out.getPath(), "a.txt", "true");
		assertEquals(0, Task.launchTask("files unzip over"));
		assertEquals("alpha", Files.readString(new File(out, "docs/a.txt").toPath()));

		TestSupport.writeTask("files unzip none", "UNZIP", new File(tmp, "no.zip").getPath(), out.getPath(), "", "");
		// A missing archive ends with exit code 2.
		assertEquals(2, Task.launchTask("files unzip none"));
	}
}
