/*
 * Starts an FTP server over a temp folder and writes an FTP profile for it. It then fills the Ftp
 * task editor on the event thread to fetch /out with subfolders into a local folder, saves the
 * task, and runs it through the engine. The assertions check that both files arrive locally in the
 * same layout.
 */
package com.galbelor.gui.mods.ftp.commons;

import com.galbelor.TestSupport;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.utils.UtilityMethods;

import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * The FTP task editor saves a task, with a profile made in the browser, that the engine runs.
 */
class FtpTaskEditorTest {

	@Test
	void aTaskSavedInTheEditorRunsWithTheBrowsersProfile(@TempDir File tmp) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		File root = new File(tmp, "root");
		new File(root, "out/deep").mkdirs();
		Files.writeString(new File(root, "out/a.txt").toPath(), "a");
		Files.writeString(new File(root, "out/deep/b.bin").toPath(), "b");
		FtpServer server = TestSupport.startFtpServer(root, "editor", "pw");
		int port = TestSupport.ftpPort(server);
		try {
			// The profile is added to the existing profiles file, as the browser would save it, so
			// the editor's profile box can offer it.
			Properties props = UtilityMethods.loadProperties(Paths.FTP_PROFILES_FILEPATH);
			props.setProperty("editorftp_host", "127.0.0.1");
			props.setProperty("editorftp_port", Integer.toString(port));
			props.setProperty("editorftp_username", "editor");
			// The password is stored through FtpProfiles.encodePassword, in the form the engine
			// reads.
			props.setProperty("editorftp_password", FtpProfiles.encodePassword("pw"));
			props.setProperty("editorftp_listStyle", "FtpDirectoryListParser.FULL_LISTING");
			UtilityMethods.saveProperties(props, Paths.FTP_PROFILES_FILEPATH, "FTP_PROFILES");

			// local is not created here, so the task run has to create it.
			File local = new File(tmp, "local");
			final Ftp[] editor = new Ftp[1];
			SwingUtilities.invokeAndWait(() -> {
				editor[0] = new Ftp(null, "");
				editor[0].remoteDirText.setText("/out");
				editor[0].localDirText.setText(local.getPath());
				editor[0].titleText.setText("editor ftp get");
				editor[0].profileBox.setSelectedItem("editorftp");
				// Subfolders are included, which brings deep/b.bin along.
				editor[0].subDirsBox.setSelected(true);
				// save returns true only when the editor accepted and wrote the task.
				assertTrue(editor[0].save());
				editor[0].dispose();
			});
			assertEquals(-100, Task.launchTask("editor ftp get"));
			// The contents of /out land directly in local, not in local/out.
			assertEquals("a", Files.readString(new File(local, "a.txt").toPath()));
			// b.bin keeps its place under the deep subfolder.
			assertEquals("b", Files.readString(new File(local, "deep/b.bin").toPath()));
		} finally {
			server.stop();
		}
	}
}
