package com.galbelor.engine.mods.sftp;

import com.galbelor.TestSupport;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.mods.sftp.jscape.SFtpGetDirTree_jscape;
import com.galbelor.engine.mods.sftp.jscape.SFtpListRemDirTree_jscape;
import com.galbelor.engine.mods.sftp.jscape.SFtpPutDirTree_jscape;
import com.galbelor.engine.mods.sftp.jscape.SSH2Connect_jscape;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.utils.UtilityMethods;
import com.jscape.filetransfer.FileTransfer;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.Handle;
import org.apache.sshd.sftp.server.SftpEventListener;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The SFTP, SFTP_MONITOR and SFTP_SYNCHRONIZE tasks against an SFTP server on 127.0.0.1.
 */
class SFtpTasksTest {

	/**
	 * The server is started once in startServer and shared by every test.
	 */
	static SshServer server;
	static File root;
	/**
	 * work holds the host key, the server root and every local folder the tests use.
	 */
	static File work;
	/** Uploads into the folder "gbk" so far: the server refuses the first one. */
	static final AtomicInteger gbkUploads = new AtomicInteger();

	@BeforeAll
	static void startServer() throws Exception {
		work = Files.createTempDirectory("sftptest").toFile();
		root = new File(work, "root");
		root.mkdirs();
		server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		// Port 0 lets the system pick a free port, and getPort gives the bound one once the server
		// has started.
		server.setPort(0);
		// The host key is created in work on first use and reused after that.
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(work, "hostkey.ser").toPath()));
		server.setPasswordAuthenticator((user, password, session) -> "tester".equals(user) && "secret".equals(password));
		SftpSubsystemFactory sftp = new SftpSubsystemFactory();
		// The server refuses to remove files named "locked*" and the first upload into "gbk".
		sftp.addSftpEventListener(new SftpEventListener() {
			@Override
			public void removing(ServerSession session, Path path, boolean isDirectory) throws IOException {
				if (path.getFileName().toString().startsWith("locked"))
					throw new AccessDeniedException(path.toString());
			}

			@Override
			public void opening(ServerSession session, String remoteHandle, Handle localHandle) throws IOException {
				Path parent = localHandle.getFile().getParent();
				// The parent is null for a path with no folder part. Path.endsWith compares whole
				// name elements, so only a folder named exactly "gbk" counts. Because the counter
				// is shared by the whole class, only the first such open is refused.
				if (parent != null && parent.endsWith("gbk") && gbkUploads.getAndIncrement() == 0)
					throw new AccessDeniedException(localHandle.getFile().toString());
			}
		});
		server.setSubsystemFactories(Collections.singletonList(sftp));
		// Remote paths are resolved inside root, so "/out" on the server is root/out on disk.
		server.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
		server.start();

		// The profile file is loaded and only these keys are set, so other profiles in it are
		// kept. Keys follow "<profile>_<field>".
		Properties p = UtilityMethods.loadProperties(Paths.SSH_PROFILES_JSCAPE_FILEPATH, null);
		p.setProperty("sshok_host", "127.0.0.1");
		p.setProperty("sshok_port", Integer.toString(server.getPort()));
		p.setProperty("sshok_username", "tester");
		p.setProperty("sshok_password", "secret");
		p.setProperty("sshbad_host", "127.0.0.1");
		p.setProperty("sshbad_port", Integer.toString(server.getPort()));
		p.setProperty("sshbad_username", "tester");
		p.setProperty("sshbad_password", "wrong");
		UtilityMethods.saveProperties(p, Paths.SSH_PROFILES_JSCAPE_FILEPATH, "SSH profiles");
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.stop(true);
	}

	/** par[1..33] of an SFTP task with everything optional off. */
	static String[] sftpPar(String remoteDir, String localDir, String filter, String option) {
		String[] p = { remoteDir, localDir, filter, "AppendFilenameCode.APPEND_NONE", option,
				"AppendFilenameCode.APPEND_NONE", "false", "false", "false", "sshok", "false", "", "false", "false",
				"", "false", "", "false", "", "false", "false", "", "", "", "false", "", "FtpTask.BINARY",
				"SFtpTask.EOL_DEFAULT", "0", "", "", "true", "false" };
		return p;
	}

	static File write(File f, String text, long ageMillis) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		// The modification time is moved back by ageMillis, so 3600000 makes a file look one hour
		// old. The sync test relies on this.
		f.setLastModified(System.currentTimeMillis() - ageMillis);
		return f;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	void getPutAndDeleteMoveRealFiles() throws Exception {
		write(new File(root, "out/a.txt"), "alpha", 3600000L);
		write(new File(root, "out/sub/b.txt"), "beta", 3600000L);
		write(new File(root, "out/c.bin"), "gamma", 3600000L);
		File local = new File(work, "getLocal");
		String[] get = sftpPar("/out", local.getPath(), "*.txt", "FtpTask.GET_FILES");
		get[8] = "true"; // subdirectories
		TestSupport.writeTask("sftp get", "SFTP", get);
		// The filter and the subdirectory flag together bring back a.txt and sub/b.txt with the
		// folder layout kept, while c.bin is left on the server.
		assertEquals(-100, Task.launchTask("sftp get"));
		assertEquals("alpha", read(new File(local, "a.txt")));
		assertEquals("beta", read(new File(local, "sub/b.txt")));
		assertFalse(new File(local, "c.bin").exists());

		File up = new File(work, "putLocal");
		write(new File(up, "u.txt"), "upload", 3600000L);
		new File(root, "in").mkdirs();
		String[] put = sftpPar("/in", up.getPath(), "*", "FtpTask.PUT_FILES");
		put[13] = "true"; // temp name
		put[14] = ".part";
		put[23] = "600"; // chmod
		TestSupport.writeTask("sftp put", "SFTP", put);
		assertEquals(-100, Task.launchTask("sftp put"));
		assertEquals("upload", read(new File(root, "in/u.txt")));
		// The upload is written under the ".part" name and then renamed, so no ".part" file is
		// left behind.
		assertFalse(new File(root, "in/u.txt.part").exists());

		TestSupport.writeTask("sftp delete", "SFTP", sftpPar("/out", local.getPath(), "*.bin", "FtpTask.DELETE_FILES"));
		assertEquals(-100, Task.launchTask("sftp delete"));
		assertFalse(new File(root, "out/c.bin").exists());
		assertTrue(new File(root, "out/a.txt").exists());
		// Only c.bin matches "*.bin", so one file is deleted and a.txt stays.
		assertEquals("1", GetVariables.getValue("sftp delete::FilesDeleted"));
	}

	@Test
	void getRenamesInSubfoldersAndKeepsOnlyTheSourceWhoseBackupFailed() throws Exception {
		write(new File(root, "gdel/sub/a.txt"), "a", 3600000L);
		write(new File(root, "gdel/sub/b.txt"), "b", 3600000L);
		new File(root, "gbk").mkdirs();
		File local = new File(work, "gdelLocal");
		String[] get = sftpPar("/gdel", local.getPath(), "*.txt", "FtpTask.GET_FILES");
		get[8] = "true"; // subdirectories
		get[12] = "true"; // delete source
		get[17] = "true"; // remote backup, the first one is refused
		get[18] = "/gbk";
		// The rename rule is "<regex><REPLACE><replacement>", turning a.txt into a.csv.
		get[30] = "\\.txt<REPLACE>.csv"; // rename
		TestSupport.writeTask("sftp get delete", "SFTP", get);
		// One backup is refused, so the run returns 1, but both files are still downloaded and
		// renamed.
		assertEquals(1, Task.launchTask("sftp get delete"));
		assertEquals("a", read(new File(local, "sub/a.csv")));
		assertEquals("b", read(new File(local, "sub/b.csv")));
		// One backup succeeded, and only its source was deleted. The source whose backup failed
		// stays in gdel/sub.
		assertEquals(1, new File(root, "gbk").list().length);
		assertEquals(1, new File(root, "gdel/sub").list().length);
	}

	@Test
	void deleteWithARefusedDeleteEndsWithOne() throws Exception {
		write(new File(root, "delf/ok.bin"), "x", 0);
		write(new File(root, "delf/locked.bin"), "y", 0);
		TestSupport.writeTask("sftp delete refused", "SFTP", sftpPar("/delf", work.getPath(), "*.bin", "FtpTask.DELETE_FILES"));
		// The refused delete of locked.bin makes the run return 1, but ok.bin is still deleted.
		assertEquals(1, Task.launchTask("sftp delete refused"));
		assertFalse(new File(root, "delf/ok.bin").exists());
		assertTrue(new File(root, "delf/locked.bin").exists());
	}

	@Test
	void shortFormsWalkWithoutTransferModeAndListCountsOnlyMatches() throws Exception {
		write(new File(work, "shortUp/s.txt"), "short", 3600000L);
		new File(root, "short").mkdirs();
		FileTransfer ft = new SSH2Connect_jscape().connect("sshok", null, "", null, false);
		try {
			// The put and get tree walkers are driven directly on one shared connection, which is
			// disconnected in finally.
			new SFtpPutDirTree_jscape(ft, new File(work, "shortUp").getPath(), "/short").startFileWalker();
			assertEquals("short", read(new File(root, "short/s.txt")));
			write(new File(root, "short/t.bin"), "other", 0);
			File down = new File(work, "shortDown");
			// The get walker takes no filter, so it downloads t.bin, which was written straight
			// into the server root.
			new SFtpGetDirTree_jscape(ft, down.getPath(), "/short").startFileWalker();
			assertEquals("other", read(new File(down, "t.bin")));
			SFtpListRemDirTree_jscape list = new SFtpListRemDirTree_jscape(ft, "", "/short", "*.txt", "", true, false, "");
			// The list counts only s.txt, which matches "*.txt", and its size is the 5 bytes of
			// "short".
			assertEquals(1, list.files);
			assertEquals(5L, list.size);
		} finally {
			ft.disconnect();
		}
	}

	@Test
	void asciiDownloadWritesLocalLineEnds() throws Exception {
		write(new File(root, "text/t.txt"), "one\r\ntwo\n", 0);
		File local = new File(work, "asciiLocal");
		String[] get = sftpPar("/text", local.getPath(), "*.txt", "FtpTask.GET_FILES");
		get[26] = "FtpTask.ASCII";
		TestSupport.writeTask("sftp ascii", "SFTP", get);
		assertEquals(-100, Task.launchTask("sftp ascii"));
		String nl = System.lineSeparator();
		// The remote file mixes CRLF and LF. In ASCII mode both come out as this system's line
		// separator.
		assertEquals("one" + nl + "two" + nl, read(new File(local, "t.txt")));
	}

	@Test
	void monitorMeetsFileExistsOnlyForMatchingFiles() throws Exception {
		write(new File(root, "mon/in.csv"), "1,2", 0);
		// Index 0 is the remote folder, 1 the pattern and 15 the profile. The rest are kept the
		// same in both runs so only the pattern differs.
		String[] met = { "/mon", "*.csv", "true", "false", "", "", "false", "", "", "", "false", "", "", "false",
				"All.none", "sshok", "", "", "false" };
		TestSupport.writeTask("sftp monitor met", "SFTP_MONITOR", met);
		assertEquals(-100, Task.launchTask("sftp monitor met"));
		assertEquals("in.csv", GetVariables.getValue("sftp monitor met::FileFound"));

		String[] notMet = met.clone();
		notMet[1] = "*.xml";
		TestSupport.writeTask("sftp monitor not met", "SFTP_MONITOR", notMet);
		assertEquals(0, Task.launchTask("sftp monitor not met"));
	}

	@Test
	void synchronizeCopiesNewerFilesBothWaysOnce() throws Exception {
		File local = new File(work, "syncLocal");
		// Ages: mine.txt and theirs.txt are two hours old, and the local both.txt is one minute
		// old against a remote copy one hour old, so the local copy should win.
		write(new File(local, "mine.txt"), "local", 7200000L);
		write(new File(local, "both.txt"), "local newer", 60000L);
		write(new File(root, "sync/theirs.txt"), "remote", 7200000L);
		write(new File(root, "sync/both.txt"), "remote older", 3600000L);
		write(new File(root, "sync/deep/d.txt"), "deep", 7200000L);
		TestSupport.writeTask("sftp sync", "SFTP_SYNCHRONIZE", "/sync", local.getPath(), "*.txt", "sshok", "true", "false");

		assertEquals(-100, Task.launchTask("sftp sync"));
		assertEquals("local", read(new File(root, "sync/mine.txt")));
		assertEquals("local newer", read(new File(root, "sync/both.txt")));
		assertEquals("remote", read(new File(local, "theirs.txt")));
		// deep/d.txt exists only in a remote subfolder and is copied down into the same layout.
		assertEquals("deep", read(new File(local, "deep/d.txt")));

		// After the first sync both sides hold the same files, so a second run finds nothing to
		// copy and returns 0.
		assertEquals(0, Task.launchTask("sftp sync"));
	}

	@Test
	void failedLoginEndsWithOne() throws Exception {
		String[] par = sftpPar("/", new File(work, "badLocal").getPath(), "*", "FtpTask.GET_FILES");
		// Index 9 is the profile, and sshbad's wrong password makes the login fail with 1.
		par[9] = "sshbad";
		TestSupport.writeTask("sftp bad login", "SFTP", par);
		assertEquals(1, Task.launchTask("sftp bad login"));
		TestSupport.writeTask("sftp sync bad login", "SFTP_SYNCHRONIZE", "/", work.getPath(), "*", "sshbad", "false", "false");
		assertEquals(1, Task.launchTask("sftp sync bad login"));
	}
}
