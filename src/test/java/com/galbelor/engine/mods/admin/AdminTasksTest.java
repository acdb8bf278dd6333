/*
 * Runs the log-archive and automatic-backup admin tasks through Task.launchTask, then inspects the
 * zip files they produce and the files they clear or remove.
 */
package com.galbelor.engine.mods.admin;

import com.galbelor.TestSupport;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.utils.Log;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.*;

/**
 * RESTART is not run here: it would end this JVM. It is checked by hand against an engine
 * process (README).
 */
class AdminTasksTest {

	@Test
	void archiveLogsZipsThenClearsTheLogs(@TempDir File tmp) throws Exception {
		Log.log(Log.act, "admin archive marker");
		File taskLog = new File(Paths.TASKLOGS_FOLDER, "admin other task");
		Log.log(taskLog, "other task line");
		// The task writes "old logs.zip" into the temporary folder, and exit code 0 means success.
		TestSupport.writeTask("admin archive", "ARCHIVE_LOGS", tmp.getPath(), "old logs.zip", "");
		assertEquals(0, Task.launchTask("admin archive"));
		File zip = new File(tmp, "old logs.zip");
		try (ZipFile zf = new ZipFile(zip)) {
			assertNotNull(zf.getEntry("logs/activity.log"));
			assertNotNull(zf.getEntry("tasklogs/admin other task"));
		}
		assertFalse(taskLog.exists());
		// After zipping, the task log is removed and the activity log no longer holds its earlier
		// lines.
		assertFalse(Files.readString(Log.act.toPath()).contains("admin archive marker"));
	}

	@Test
	void autoBackupZipsTheDataFoldersAndKeepsTheNewest(@TempDir File tmp) throws Exception {
		TestSupport.writeTask("admin backup", "AUTO_BACKUP");
		// The old file also matches the backup name pattern. The later check that the survivor
		// opens as a zip holding this task's file is what shows the newest archive was kept.
		File old = new File(tmp, "backup_19990101_000000.zip");
		Files.writeString(old.toPath(), "old");
		old.setLastModified(System.currentTimeMillis() - 3600000);
		File settings = new File(Paths.BACKUP_SETTINGS_FILEPATH);
		// Backslashes are doubled because properties files treat them as escapes. The settings
		// file is deleted afterwards so later backups do not go to this folder.
		Files.writeString(settings.toPath(), "BACKUP_FOLDER=" + tmp.getPath().replace("\\", "\\\\") + "\nMAX_BACKUPS=1\n");
		try {
			assertEquals(0, Task.launchTask("admin backup"));
		} finally {
			settings.delete();
		}
		File[] zips = tmp.listFiles();
		assertEquals(1, zips.length);
		assertTrue(zips[0].getName().matches("backup_\\d{8}_\\d{6}\\.zip"));
		try (ZipFile zf = new ZipFile(zips[0])) {
			assertNotNull(zf.getEntry("tasks/admin backup"));
			assertNotNull(zf.getEntry("settings/backup.jsd"));
		}
	}
}
