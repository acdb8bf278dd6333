/*
 * Starts an in-process Apache MINA SSHD server with SFTP on loopback, whose virtual root is a
 * temporary "remote" folder. Two connection profiles go into the profiles file, then the test
 * drives the panel's connect, get, put and delete actions. Results are checked on disk in the
 * temporary folders and in the panel's output area. Panel work can finish through queued
 * event-thread tasks, so every action is followed by settle before anything is checked.
 */
package com.galbelor.gui.mods.sftp.jscape;

import com.galbelor.engine.core.Paths;
import com.galbelor.engine.utils.UtilityMethods;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The SFTP browser panel's actions against an Apache MINA SSHD server on 127.0.0.1.
 */
class SFtpPanelTest {

	/**
	 * Clears the selection, then selects each row whose column 1 equals name. If no row matches,
	 * the selection stays empty.
	 */
	private static void select(JTable table, String name) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			table.clearSelection();
			for (int r = 0; r < table.getRowCount(); r++)
				if (name.equals(table.getValueAt(r, 1)))
					table.addRowSelectionInterval(r, r);
		});
	}

	/**
	 * Each empty invokeAndWait returns only after the events queued before it have run. The second
	 * also covers events that the first batch queued.
	 */
	private static void settle() throws Exception {
		SwingUtilities.invokeAndWait(() -> { });
		SwingUtilities.invokeAndWait(() -> { });
	}

	@Test
	void connectGetPutAndDeleteThroughThePanel(@TempDir File tmp) throws Exception {
		File remote = new File(tmp, "remote");
		new File(remote, "docs").mkdirs();
		Files.writeString(new File(remote, "report.txt").toPath(), "remote report");
		Files.writeString(new File(remote, "docs/a.txt").toPath(), "in docs");
		File local = new File(tmp, "local");
		local.mkdirs();
		Files.writeString(new File(local, "upload.bin").toPath(), "local data");

		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		// Port 0 lets the system pick a free port, which getPort reads back after start.
		sshd.setPort(0);
		// The generated host key is kept in the temporary folder, so no shared file is touched.
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(tmp, "hostkey.ser").toPath()));
		sshd.setPasswordAuthenticator((user, password, session) -> "tester".equals(user) && "secret".equals(password));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		// Clients see the remote folder as "/", which the remote directory field must then show.
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(remote.toPath()));
		sshd.start();
		try {
			// The existing profiles file is loaded and extended, so entries already in it are
			// kept. Keys are the profile name followed by "_host", "_port", "_username" or
			// "_password".
			Properties props = UtilityMethods.loadProperties(Paths.SSH_PROFILES_JSCAPE_FILEPATH);
			props.setProperty("sftptest_host", "127.0.0.1");
			props.setProperty("sftptest_port", Integer.toString(sshd.getPort()));
			props.setProperty("sftptest_username", "tester");
			props.setProperty("sftptest_password", "***c2VjcmV0");
			props.setProperty("sftpbad_host", "127.0.0.1");
			props.setProperty("sftpbad_port", Integer.toString(sshd.getPort()));
			props.setProperty("sftpbad_username", "tester");
			props.setProperty("sftpbad_password", "wrong");
			UtilityMethods.saveProperties(props, Paths.SSH_PROFILES_JSCAPE_FILEPATH, "SSH_PROFILES");

			SFtpPanel_jscape panel = new SFtpPanel_jscape(null);
			// The authenticator accepts only the password "secret" for "tester", so this profile's
			// login fails and no transfer object is kept.
			panel.connectHost("sftpbad");
			settle();
			assertNull(panel.getFileTransfer());

			panel.connectHost("sftptest");
			panel.displayLocalDir(local.getPath());
			settle();
			assertTrue(panel.getFileTransfer().isConnected());
			assertEquals("/", panel.remDirText.getText());
			assertEquals(3, panel.remTable.getRowCount()); // up row, docs, report.txt

			// get a file and a folder
			select(panel.remTable, "report.txt");
			// Adds row 1, the docs folder in the listing order noted above, to the selection. One
			// get then fetches a file and a whole folder tree.
			SwingUtilities.invokeAndWait(() -> panel.remTable.addRowSelectionInterval(1, 1));
			assertTrue(panel.getFiles());
			settle();
			assertEquals("remote report", Files.readString(new File(local, "report.txt").toPath()));
			assertEquals("in docs", Files.readString(new File(local, "docs/a.txt").toPath()));

			// put a file
			select(panel.locTable, "upload.bin");
			assertTrue(panel.putFiles());
			settle();
			assertEquals("local data", Files.readString(new File(remote, "upload.bin").toPath()));

			// delete it, and a folder that is not empty stays
			select(panel.remTable, "upload.bin");
			panel.deleteRemoteObject();
			settle();
			assertFalse(new File(remote, "upload.bin").exists());
			// docs still holds a.txt, so deleting it must leave the folder and its file in place.
			select(panel.remTable, "docs");
			panel.deleteRemoteObject();
			settle();
			assertTrue(new File(remote, "docs/a.txt").exists());

			String log = panel.outputArea.getText();
			assertTrue(log.contains("SFTP: Connected to : 127.0.0.1"), log);
			assertTrue(log.contains("SFTP: File deleted : upload.bin"), log);
			panel.disconnect();
			assertFalse(panel.getFileTransfer().isConnected());
		} finally {
			// Stops the server at once, in finally, so it is released even when an assertion
			// fails.
			sshd.stop(true);
		}
	}
}
