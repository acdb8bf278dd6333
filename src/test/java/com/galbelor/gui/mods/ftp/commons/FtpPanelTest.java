package com.galbelor.gui.mods.ftp.commons;

import com.galbelor.TestSupport;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.utils.UtilityMethods;

import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * The FTP browser panel transfers several selected items at once over its one connection.
 */
class FtpPanelTest {

	/** The table of the panel that lists name; its rows named in names are selected. */
	private static JTable select(Container c, String... names) {
		for (Component child : c.getComponents()) {
			if (child instanceof JTable) {
				JTable t = (JTable) child;
				for (int r = 0; r < t.getRowCount(); r++)
					if (names[0].equals(t.getValueAt(r, 1))) {
						t.clearSelection();
						for (int s = 0; s < t.getRowCount(); s++)
							for (String name : names)
								if (name.equals(t.getValueAt(s, 1)))
									t.addRowSelectionInterval(s, s);
						return t;
					}
			} else if (child instanceof Container) {
				JTable t = select((Container) child, names);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	private static String read(File f) {
		try {
			return Files.readString(f.toPath());
		} catch (Exception e) {
			return null;
		}
	}

	@Test
	void getAndPutTwoFilesAndAFolderSelectedTogether(@TempDir File tmp) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		File remote = new File(tmp, "remote");
		File local = new File(tmp, "local");
		new File(remote, "rdir").mkdirs();
		new File(local, "ldir").mkdirs();
		for (String name : new String[] { "r1.txt", "r2.bin", "rdir/r3.txt" })
			Files.writeString(new File(remote, name).toPath(), "remote " + name);
		for (String name : new String[] { "l1.txt", "l2.bin", "ldir/l3.txt" })
			Files.writeString(new File(local, name).toPath(), "local " + name);
		FtpServer server = TestSupport.startFtpServer(remote, "browser", "pw");
		int port = TestSupport.ftpPort(server);
		try {
			Properties props = UtilityMethods.loadProperties(Paths.FTP_PROFILES_FILEPATH);
			props.setProperty("panelftp_host", "127.0.0.1");
			props.setProperty("panelftp_port", Integer.toString(port));
			props.setProperty("panelftp_username", "browser");
			props.setProperty("panelftp_password", FtpProfiles.encodePassword("pw"));
			props.setProperty("panelftp_listStyle", "FtpDirectoryListParser.FULL_LISTING");
			props.setProperty("panelftp_locDir", local.getPath());
			props.setProperty("panelftp_remDir", "");
			UtilityMethods.saveProperties(props, Paths.FTP_PROFILES_FILEPATH, "FTP_PROFILES");

			FtpPanel panel = new FtpPanel(null);
			Container pane = panel.getFtpPane();
			panel.connectHost("panelftp");
			boolean[] listed = new boolean[1];
			for (int i = 0; i < 100 && !listed[0]; i++) {
				Thread.sleep(100);
				SwingUtilities.invokeAndWait(() -> listed[0] = select(pane, "l1.txt") != null
						&& select(pane, "r1.txt") != null);
			}
			assertTrue(listed[0]);

			SwingUtilities.invokeAndWait(() -> {
				select(pane, "r1.txt", "r2.bin", "rdir");
				panel.actionPerformed(new ActionEvent(pane, 0, "putRem"));
				select(pane, "l1.txt", "l2.bin", "ldir");
				panel.actionPerformed(new ActionEvent(pane, 0, "putLoc"));
			});
			for (String name : new String[] { "r1.txt", "r2.bin", "rdir/r3.txt", "l1.txt", "l2.bin", "ldir/l3.txt" }) {
				String text = (name.startsWith("r") ? "remote " : "local ") + name;
				for (int i = 0; i < 100 && !(text.equals(read(new File(local, name))) && text.equals(read(new File(remote, name)))); i++)
					Thread.sleep(100);
				assertEquals(text, read(new File(local, name)), name);
				assertEquals(text, read(new File(remote, name)), name);
			}
		} finally {
			server.stop();
		}
	}
}
