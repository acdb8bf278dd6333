/*
 * Tests the commons-net FTP classes directly, and the upload step of a BACKUP task, against an
 * embedded FTP server rooted in a class-wide temporary folder. startServer saves the profile
 * ftptest and the global "_asciiExtensions" list in the FTP profiles file; FtpConnect reads
 * profiles by name from that file, and FtpUtilities.getAutoTransferMode picks text or binary from
 * the extension list. Tests that open a connection through connect own it and must log out and
 * disconnect in a finally block. The server root is shared, so each test writes under its own
 * remote paths.
 */
package com.galbelor.engine.mods.ftp.commons;

import com.galbelor.TestSupport;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.mods.ftp.jscape.FtpTask_jscape;
import com.galbelor.engine.utils.UtilityMethods;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The commons-net FTP classes against an Apache FtpServer on 127.0.0.1.
 */
class FtpCommonsTest {
	static FtpServer server;
	static File root;
	static int port;

	@BeforeAll
	static void startServer(@TempDir File tmp) throws Exception {
		root = new File(tmp, "ftproot");
		root.mkdirs();
		server = TestSupport.startFtpServer(root, "tester", "secret");
		port = TestSupport.ftpPort(server);

		// a browser profile, saved as the profile dialog saves it
		Properties props = UtilityMethods.loadProperties(Paths.FTP_PROFILES_FILEPATH);
		props.setProperty("ftptest_host", "127.0.0.1");
		props.setProperty("ftptest_port", Integer.toString(port));
		props.setProperty("ftptest_username", "tester");
		// The password is stored in the encoded form that the profile dialog writes.
		props.setProperty("ftptest_password", "***c2VjcmV0");
		props.setProperty("ftptest_passive", "true");
		props.setProperty("ftptest_listStyle", FtpDirectoryListParser.FULL_LISTING);
		// A key with no profile prefix, read for every profile: files ending in txt or csv go as
		// text.
		props.setProperty("_asciiExtensions", "txt,csv");
		UtilityMethods.saveProperties(props, Paths.FTP_PROFILES_FILEPATH, "FTP_PROFILES");
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	@Test
	void backupZipsAFolderAndUploadsTheArchive(@TempDir File tmp) throws Exception {
		File src = new File(tmp, "src");
		new File(src, "sub").mkdirs();
		Files.writeString(new File(src, "a.txt").toPath(), "alpha");
		Files.writeString(new File(src, "sub/b.txt").toPath(), "beta");
		new File(root, "backups").mkdirs();
		// BACKUP parameters in order: archive name, append code, path mode, archive folder,
		// overwrite option, an empty field, the source entry (folder, empty field, true and filter
		// "*" joined by "|#|" and ended by "|@|"), upload flag, profile and remote folder.
		TestSupport.writeTask("ftp backup", "BACKUP", "nightly.zip", "AppendFilenameCode.APPEND_NONE",
				"ZipDirTree.RELATIVE_PATH", tmp.getPath(), "BackupTask.overwriteOldArchive", "",
				src.getPath() + "|#||#|true|#|*|@|", "true", "ftptest", "/backups", "false", "", "", "", "");
		assertEquals(0, Task.launchTask("ftp backup"));
		File uploaded = new File(root, "backups/nightly.zip");
		assertTrue(uploaded.isFile());
		// Same length as the local archive, so the whole file arrived.
		assertEquals(new File(tmp, "nightly.zip").length(), uploaded.length());
		try (ZipFile zip = new ZipFile(uploaded)) {
			// Directory entries are filtered out, leaving a.txt and sub/b.txt.
			assertEquals(2, Collections.list(zip.entries()).stream().filter(e -> !e.isDirectory()).count());
		}
	}

	@Test
	void backupWithAnUnknownHostKeepsTheArchive(@TempDir File tmp) throws Exception {
		File src = new File(tmp, "src");
		src.mkdirs();
		Files.writeString(new File(src, "a.txt").toPath(), "alpha");
		// The archive name is empty and the profile does not exist.
		TestSupport.writeTask("ftp backup nohost", "BACKUP", "", "AppendFilenameCode.APPEND_NONE",
				"ZipDirTree.RELATIVE_PATH", tmp.getPath(), "BackupTask.overwriteOldArchive", "",
				src.getPath() + "|#||#|true|#|*|@|", "true", "no such profile", "/", "false", "", "", "", "");
		// The failed upload does not change the exit code, and with no name given the archive is
		// named after the task, as "ftp backup nohost.zip".
		assertEquals(0, Task.launchTask("ftp backup nohost"));
		assertTrue(new File(tmp, "ftp backup nohost.zip").isFile());
	}

	@Test
	void aRefusedLoginOrTlsGivesNoClientAndTheServerReply() {
		// ftpnotls needs no login fields, because the refusal comes at AUTH TLS before any login.
		Properties props = UtilityMethods.loadProperties(Paths.FTP_PROFILES_FILEPATH);
		props.setProperty("ftpwrong_host", "127.0.0.1");
		props.setProperty("ftpwrong_port", Integer.toString(port));
		props.setProperty("ftpwrong_username", "tester");
		props.setProperty("ftpwrong_password", "wrong");
		// the test server offers no TLS, so AUTH TLS is refused
		props.setProperty("ftpnotls_host", "127.0.0.1");
		props.setProperty("ftpnotls_port", Integer.toString(port));
		props.setProperty("ftpnotls_useSsl", "true");
		UtilityMethods.saveProperties(props, Paths.FTP_PROFILES_FILEPATH, "FTP_PROFILES");
		FtpConnect c = new FtpConnect();
		// connect returns null on failure and keeps the server's message and a code on the
		// FtpConnect object.
		assertNull(c.connect("ftpwrong"));
		assertTrue(c.getMessage().startsWith("Login failed: 530"), c.getMessage());
		assertEquals(3, c.getCode());
		// The same object is reused; its message now holds the reply to AUTH TLS.
		assertNull(c.connect("ftpnotls"));
		assertTrue(c.getMessage().startsWith("431"), c.getMessage());
	}

	/**
	 * Fails the test with FtpConnect's message when no client comes back; the caller must log out
	 * and disconnect.
	 */
	private FTPClient connect() {
		FtpConnect c = new FtpConnect();
		FTPClient ftp = c.connect("ftptest");
		assertNotNull(ftp, c.getMessage());
		return ftp;
	}

	@Test
	void getAndPutFilesWithTheAutomaticTransferType(@TempDir File tmp) throws Exception {
		FTPClient ftp = connect();
		try {
			FtpUtilities util = new FtpUtilities();
			// commons-net codes: text by the profile's ascii extensions, binary otherwise
			assertEquals(FTP.ASCII_FILE_TYPE, FtpUtilities.getAutoTransferMode("notes.txt"));
			assertEquals(FTP.BINARY_FILE_TYPE, FtpUtilities.getAutoTransferMode("image.png"));

			// i * 31 is cut to its low eight bits, so every byte value appears; for i = 9, 279
			// becomes 23.
			byte[] data = new byte[70000];
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) (i * 31);
			}
			File local = new File(tmp, "data.bin");
			Files.write(local.toPath(), data);
			// ".bin" is not in the ascii extension list, so the file goes as binary and its bytes
			// are not changed by line-end conversion.
			ftp.setFileType(FtpUtilities.getAutoTransferMode(local.getName()));
			assertTrue(util.putFile(ftp, local.getPath(), "/data.bin", false, 0L, null));
			assertArrayEquals(data, Files.readAllBytes(new File(root, "data.bin").toPath()));

			File back = new File(tmp, "back.bin");
			assertTrue(util.getFile(ftp, back.getPath(), "/data.bin", null, 0, null));
			assertArrayEquals(data, Files.readAllBytes(back.toPath()));

			// a missing remote file leaves no local file
			File none = new File(tmp, "none.bin");
			// A remote file that does not exist gives false and leaves no partial local file.
			assertFalse(util.getFile(ftp, none.getPath(), "/missing.bin", null, 0, null));
			assertFalse(none.exists());

			// the newer side wins: the local copy is newer now, the remote one is not
			FTPFile entry = new FtpDirectoryListParser(ftp, "/", FtpDirectoryListParser.FULL_LISTING).getFileList()[0];
			assertEquals("data.bin", entry.getName());
			// The permission string has the ten characters of a Unix mode string.
			assertEquals("-rw-------".length(), util.getPermissions(entry).length());
			// With the local copy an hour in the future, newLocFile returns false; for a local
			// path with no file it returns true.
			back.setLastModified(System.currentTimeMillis() + 3600000L);
			assertFalse(util.newLocFile(entry.getTimestamp().getTime(), back.getPath(), 0, null));
			assertTrue(util.newLocFile(entry.getTimestamp().getTime(), new File(tmp, "x").getPath(), 0, null));
			// With a local time an hour older than the upload, newRemFile returns false.
			local.setLastModified(System.currentTimeMillis() - 3600000L);
			assertFalse(util.newRemFile(ftp, new java.util.Date(local.lastModified()), "/", "/data.bin",
					FtpDirectoryListParser.FULL_LISTING, 0, null));
		} finally {
			ftp.logout();
			ftp.disconnect();
		}
	}

	@Test
	void directoryTreesGoUpAndComeBack(@TempDir File tmp) throws Exception {
		File tree = new File(tmp, "tree");
		new File(tree, "d1/d2").mkdirs();
		Files.writeString(new File(tree, "top.txt").toPath(), "one\ntwo\n");
		Files.writeString(new File(tree, "d1/d2/deep.bin").toPath(), "deep");
		FTPClient ftp = connect();
		try {
			// AUTO_MODE sends top.txt as text and deep.bin as binary, and the check below needs
			// the "\n" lines to arrive unchanged.
			FtpPutDirTree put = new FtpPutDirTree(ftp, tree.getPath(), "/up", null, FtpDirectoryListParser.FULL_LISTING);
			put.setTransferMode(FtpTask_jscape.AUTO_MODE);
			put.startFileWalker();
			// filesXfered counts files only: top.txt and deep.bin, not the folders d1 and d2.
			assertEquals(2, put.filesXfered);
			assertTrue(new File(root, "up/d1/d2/deep.bin").isFile());
			assertEquals("one\ntwo\n", Files.readString(new File(root, "up/top.txt").toPath()));

			File down = new File(tmp, "down");
			// Downloads the same tree into a new local folder, all of it in binary mode.
			FtpGetDirTree get = new FtpGetDirTree(ftp, down.getPath(), "/up", null, FtpDirectoryListParser.FULL_LISTING);
			get.setTransferMode(FtpTask_jscape.BINARY);
			get.startFileWalker();
			assertEquals(2, get.filesXfered);
			assertEquals("deep", Files.readString(new File(down, "d1/d2/deep.bin").toPath()));
			assertEquals("one\ntwo\n", Files.readString(new File(down, "top.txt").toPath()));

			// a second download finds the local copies as new and skips them
			FtpGetDirTree again = new FtpGetDirTree(ftp, down.getPath(), "/up", null, FtpDirectoryListParser.FULL_LISTING);
			again.setTransferMode(FtpTask_jscape.BINARY);
			again.startFileWalker();
			// Both files are still found, but none is transferred.
			assertEquals(2, again.totalFiles);
			assertEquals(0, again.filesXfered);
		} finally {
			ftp.logout();
			ftp.disconnect();
		}
	}
}
