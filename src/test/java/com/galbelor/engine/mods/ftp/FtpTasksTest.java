/*
 * Tests the FTP, FTP_COMMAND and FTP_MONITOR tasks against an embedded FTP server whose root is a
 * temporary home folder. startServer writes two profiles into the jscape profiles file, ftpok with
 * the right login and ftpbad with a wrong password. Each test then lays out remote files under
 * home with write, builds the task's positional parameters (mostly from ftpPar), saves the task
 * with TestSupport.writeTask, runs it through Task.launchTask, and checks the exit code, the files
 * on both sides and the task's variables read through GetVariables. The server, home and work are
 * shared by every test, so each test uses its own remote and local subfolders.
 */
package com.galbelor.engine.mods.ftp;

import com.galbelor.TestSupport;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.utils.UtilityMethods;
import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The FTP, FTP_COMMAND and FTP_MONITOR tasks against an FTP server on 127.0.0.1.
 */
class FtpTasksTest {

	/**
	 * Started once for the class and stopped in stopServer.
	 */
	static FtpServer server;
	/**
	 * The server's root folder; a remote path such as "/get" is the folder home/get.
	 */
	static File home;
	/**
	 * Parent of home and of every local folder the tasks read or write.
	 */
	static File work;

	@BeforeAll
	static void startServer() throws Exception {
		work = Files.createTempDirectory("ftptest").toFile();
		home = new File(work, "home");
		home.mkdirs();
		server = TestSupport.startFtpServer(home, "tester", "secret");
		// Read from the running server, since the profiles need the port it listens on.
		int port = TestSupport.ftpPort(server);

		// Loads the existing profiles file so entries already in it survive the save below.
		Properties p = UtilityMethods.loadProperties(Paths.FTP_PROFILES_JSCAPE_FILEPATH, null);
		p.setProperty("ftpok_host", "127.0.0.1");
		p.setProperty("ftpok_port", Integer.toString(port));
		p.setProperty("ftpok_username", "tester");
		// A stored password is "***" followed by the Base64 of the plain password.
		p.setProperty("ftpok_password", "***" + Base64.getEncoder().encodeToString("secret".getBytes(StandardCharsets.UTF_8)));
		p.setProperty("ftpok_passive", "true");
		p.setProperty("ftpok_listStyle", "FtpDirectoryListParser.FULL_LISTING");
		// Same server and user as ftpok but a wrong password, for the login failure cases.
		p.setProperty("ftpbad_host", "127.0.0.1");
		p.setProperty("ftpbad_port", Integer.toString(port));
		p.setProperty("ftpbad_username", "tester");
		p.setProperty("ftpbad_password", "wrong");
		UtilityMethods.saveProperties(p, Paths.FTP_PROFILES_JSCAPE_FILEPATH, "FTP profiles");
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	/** par[1..33] of an FTP task with everything optional off. */
	static String[] ftpPar(String remoteDir, String localDir, String filter, String option) {
		// Index 0 is the remote folder, 1 the local folder, 2 the file filter, 3 the transfer
		// mode, 4 the operation and 9 the profile; the tests set 5 and 24 to append codes, 7
		// transfer new, 8 subdirectories, 12 delete source, 13 and 14 the temp name and its
		// suffix, 15 and 16 a local backup and its folder, 19 keep local time and 30 a rename
		// rule. All 33 values are given.
		String[] p = { remoteDir, localDir, filter, "FtpTask.AUTO_MODE", option, "AppendFilenameCode.APPEND_NONE",
				"false", "false", "false", "ftpok", "false", "", "false", "false", "", "false", "", "false", "",
				"false", "false", "", "", "false", "AppendFilenameCode.APPEND_NONE", "false", "", "", "0", "", "",
				"true", "false" };
		return p;
	}

	/**
	 * Creates the parent folders, writes the text as UTF-8, and sets the time an hour back so a
	 * copy made by a task, or a file touched later, counts as newer; f is returned so a caller can
	 * set its time again.
	 */
	static File write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		f.setLastModified(System.currentTimeMillis() - 3600000L);
		return f;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	void getDownloadsMatchingTreeThenOnlyNewFiles() throws Exception {
		// Two of the three remote files match "*.txt", one of them in a subfolder, and b.log does
		// not match.
		write(new File(home, "get/a.txt"), "alpha");
		write(new File(home, "get/b.log"), "beta");
		write(new File(home, "get/sub/c.txt"), "gamma");
		File local = new File(work, "getLocal");
		String[] par = ftpPar("/get", local.getPath(), "*.txt", "FtpTask.GET_FILES");
		par[7] = "true"; // transfer new
		par[8] = "true"; // subdirectories
		TestSupport.writeTask("ftp get", "FTP", par);

		// These tests expect -100 from a run that transferred files and 0 from one that had
		// nothing to do; FilesXfered then holds the count, here a.txt and sub/c.txt.
		assertEquals(-100, Task.launchTask("ftp get"));
		assertEquals("alpha", read(new File(local, "a.txt")));
		assertEquals("gamma", read(new File(local, "sub/c.txt")));
		assertFalse(new File(local, "b.log").exists());
		assertEquals("2", GetVariables.getValue("ftp get::FilesXfered"));

		// the local copies are newer now: nothing to do
		assertEquals(0, Task.launchTask("ftp get"));
		// The remote a.txt is set two minutes into the future, newer than the local copy, so the
		// next run fetches only that file.
		write(new File(home, "get/a.txt"), "alpha2").setLastModified(System.currentTimeMillis() + 120000L);
		assertEquals(-100, Task.launchTask("ftp get"));
		assertEquals("alpha2", read(new File(local, "a.txt")));
		assertEquals("1", GetVariables.getValue("ftp get::FilesXfered"));
	}

	@Test
	void putUploadsTreeThroughTempNamesAndKeepsTimes() throws Exception {
		File local = new File(work, "putLocal");
		File a = write(new File(local, "a.txt"), "one");
		write(new File(local, "skip.bin"), "two");
		// A name with a non-ASCII letter checks that file names survive the transfer.
		write(new File(local, "\u00e4rger.txt"), "umlaut");
		write(new File(local, "deep/d.txt"), "three");
		new File(home, "put").mkdirs();
		String[] par = ftpPar("/put", local.getPath(), "*.txt", "FtpTask.PUT_FILES");
		par[8] = "true"; // subdirectories
		par[13] = "true"; // temp name
		par[14] = ".part";
		par[19] = "true"; // remote keeps the local time
		TestSupport.writeTask("ftp put", "FTP", par);

		assertEquals(-100, Task.launchTask("ftp put"));
		assertEquals("one", read(new File(home, "put/a.txt")));
		assertEquals("three", read(new File(home, "put/deep/d.txt")));
		assertEquals("umlaut", read(new File(home, "put/\u00e4rger.txt")));
		assertFalse(new File(home, "put/skip.bin").exists());
		// The ".part" name the upload went through is gone once the file is renamed to a.txt.
		assertFalse(new File(home, "put/a.txt.part").exists());
		// Times are compared in whole seconds, dropping any milliseconds the remote copy does not
		// keep.
		assertEquals(a.lastModified() / 1000, new File(home, "put/a.txt").lastModified() / 1000);
	}

	@Test
	void putWithASubdirectoryCodePutsIntoTheNewFolder() throws Exception {
		File local = new File(work, "putSubLocal");
		write(new File(local, "s.txt"), "sub");
		new File(home, "in2").mkdirs();
		String[] par = ftpPar("/in2", local.getPath(), "*.txt", "FtpTask.PUT_FILES");
		// Index 24 takes a subdirectory code; APPEND_DATE makes the upload go into a new folder
		// inside /in2.
		par[24] = "AppendFilenameCode.APPEND_DATE";
		TestSupport.writeTask("ftp put subdir", "FTP", par);

		assertEquals(-100, Task.launchTask("ftp put subdir"));
		// The new folder's name is not fixed by the test, so it expects exactly one entry in /in2
		// and reads s.txt from it.
		File[] made = new File(home, "in2").listFiles();
		assertEquals(1, made.length);
		assertEquals("sub", read(new File(made[0], "s.txt")));
	}

	@Test
	void deleteRemovesMatchingFilesAndReportsIt() throws Exception {
		write(new File(home, "del/x.tmp"), "x");
		write(new File(home, "del/y.tmp"), "y");
		write(new File(home, "del/keep.txt"), "k");
		// Only the two "*.tmp" files match; keep.txt must stay.
		TestSupport.writeTask("ftp delete", "FTP", ftpPar("/del", new File(work, "delLocal").getPath(), "*.tmp",
				"FtpTask.DELETE_FILES"));

		assertEquals(-100, Task.launchTask("ftp delete"));
		assertFalse(new File(home, "del/x.tmp").exists());
		assertFalse(new File(home, "del/y.tmp").exists());
		assertTrue(new File(home, "del/keep.txt").exists());
		assertEquals("2", GetVariables.getValue("ftp delete::FilesDeleted"));
		// With the matching files gone, the second run has nothing to delete and gives 0.
		assertEquals(0, Task.launchTask("ftp delete"));
	}

	@Test
	void commandScriptRunsKeywordsAndRawCommands() throws Exception {
		write(new File(home, "cmd/r1.txt"), "r1");
		write(new File(home, "cmd/r2.dat"), "r2");
		File local = new File(work, "cmdLocal");
		write(new File(local, "up.txt"), "up");
		// Script lines are joined by "*EOL*"; "$$NAME::argument" lines are keywords and "MKD made"
		// goes to the server as written, so the order is LCD, CD, MGET, PUT, MKD, MDEL.
		String script = "$$LCD::" + local.getPath() + "*EOL*$$CD::/cmd*EOL*$$MGET::*.txt*EOL*$$PUT::up.txt"
				+ "*EOL*MKD made*EOL*$$MDEL::*.dat";
		TestSupport.writeTask("ftp command", "FTP_COMMAND", "ftpok", script);

		assertEquals(0, Task.launchTask("ftp command"));
		assertEquals("r1", read(new File(local, "r1.txt")));
		assertEquals("up", read(new File(home, "cmd/up.txt")));
		assertTrue(new File(home, "cmd/made").isDirectory());
		assertFalse(new File(home, "cmd/r2.dat").exists());
		// MKD is the fifth line, and Response5 holds its reply, 257 being the FTP reply for a
		// created pathname.
		assertTrue(GetVariables.getValue("ftp command::Response5").startsWith("257"));

		TestSupport.writeTask("ftp command bad", "FTP_COMMAND", "ftpok", "$$NOSUCH::x");
		// An unknown keyword gives exit code 4.
		assertEquals(4, Task.launchTask("ftp command bad"));
		TestSupport.writeTask("ftp command refused", "FTP_COMMAND", "ftpok", "RMD /no/such/dir");
		// A raw command the server rejects gives exit code 1.
		assertEquals(1, Task.launchTask("ftp command refused"));
	}

	@Test
	void monitorMeetsFileExistsOnlyForMatchingFiles() throws Exception {
		write(new File(home, "mon/in.csv"), "1,2");
		// Monitor parameters are positional: 0 is the remote folder, 1 the file pattern and 15 the
		// profile.
		String[] met = { "/mon", "*.csv", "true", "false", "", "", "false", "", "", "", "false", "", "", "false",
				"All.none", "ftpok", "", "", "false" };
		TestSupport.writeTask("ftp monitor met", "FTP_MONITOR", met);
		assertEquals(-100, Task.launchTask("ftp monitor met"));
		// FileFound holds the name of the file that met the condition.
		assertEquals("in.csv", GetVariables.getValue("ftp monitor met::FileFound"));

		// The clone differs only in the pattern, which no remote file matches.
		String[] notMet = met.clone();
		notMet[1] = "*.xml";
		TestSupport.writeTask("ftp monitor not met", "FTP_MONITOR", notMet);
		assertEquals(0, Task.launchTask("ftp monitor not met"));
		assertEquals("No_FILE_FOUND", GetVariables.getValue("ftp monitor not met::FileFound"));
	}

	@Test
	void renameAndAppendCodesNameTheCopies() throws Exception {
		write(new File(home, "ren/report.txt"), "r");
		File local = new File(work, "renLocal");
		String[] par = ftpPar("/ren", local.getPath(), "*.txt", "FtpTask.GET_FILES");
		// The rule reads "pattern<REPLACE>replacement"; the Java string gives the regex "\.txt".
		// Together with APPEND_DATE, report.txt is saved as report_yyyyMMdd.dat, the date coming
		// before the new extension.
		par[30] = "\\.txt<REPLACE>.dat"; // rename
		par[5] = "AppendFilenameCode.APPEND_DATE";
		TestSupport.writeTask("ftp rename", "FTP", par);

		assertEquals(-100, Task.launchTask("ftp rename"));
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		assertEquals("r", read(new File(local, "report_" + day + ".dat")));

		// the rename also holds when subdirectories are walked
		write(new File(home, "ren/sub/deep.txt"), "d");
		// A fresh local folder for the walk of subdirectories; the same par array is saved under a
		// new task name.
		par[1] = new File(work, "renSubLocal").getPath();
		par[8] = "true"; // subdirectories
		TestSupport.writeTask("ftp rename subdirs", "FTP", par);
		assertEquals(-100, Task.launchTask("ftp rename subdirs"));
		assertEquals("r", read(new File(work, "renSubLocal/report_" + day + ".dat")));
		assertEquals("d", read(new File(work, "renSubLocal/sub/deep_" + day + ".dat")));
	}

	@Test
	void oneFailedBackupKeepsOnlyThatSourceOnGetWithDelete() throws Exception {
		write(new File(home, "dsrc/a.txt"), "a");
		write(new File(home, "dsrc/b.txt"), "b");
		File backup = new File(work, "dsrcBackup");
		// A folder named a.txt sits where the backup copy of a.txt must go, so only that backup
		// fails.
		new File(backup, "a.txt").mkdirs(); // the backup copy of a.txt cannot be written
		String[] par = ftpPar("/dsrc", new File(work, "dsrcLocal").getPath(), "*.txt", "FtpTask.GET_FILES");
		par[12] = "true"; // delete source
		par[15] = "true"; // local backup
		par[16] = backup.getPath();
		TestSupport.writeTask("ftp get delete", "FTP", par);

		// Exit code 1, and the source whose backup failed stays on the server, while b.txt, whose
		// backup was written, is deleted.
		assertEquals(1, Task.launchTask("ftp get delete"));
		assertTrue(new File(home, "dsrc/a.txt").exists());
		assertFalse(new File(home, "dsrc/b.txt").exists());
		assertEquals("b", read(new File(backup, "b.txt")));
	}

	@Test
	void failedLoginAndMissingDirectoryGiveTheirCodes() throws Exception {
		String[] par = ftpPar("/get", new File(work, "badLocal").getPath(), "*", "FtpTask.GET_FILES");
		// Index 9 selects the profile; a refused login gives 2 for an FTP task.
		par[9] = "ftpbad";
		TestSupport.writeTask("ftp bad login", "FTP", par);
		assertEquals(2, Task.launchTask("ftp bad login"));
		// The same bad login gives 1 for an FTP_MONITOR task.
		TestSupport.writeTask("ftp monitor bad login", "FTP_MONITOR", "/", "*", "true", "false", "", "", "false", "",
				"", "", "false", "", "", "false", "All.none", "ftpbad", "", "", "false");
		assertEquals(1, Task.launchTask("ftp monitor bad login"));

		// A remote folder that does not exist gives exit code 1.
		TestSupport.writeTask("ftp no dir", "FTP", ftpPar("/no/such", new File(work, "badLocal").getPath(), "*",
				"FtpTask.GET_FILES"));
		assertEquals(1, Task.launchTask("ftp no dir"));
	}
}
