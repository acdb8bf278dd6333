/*
 * Starts an Apache FtpServer over a temp remote folder, writes an FTP profile for it, and drives
 * an FtpPanel by selecting table rows and calling its actions, then polls the files on both sides.
 * connect saves the profile, connects, and waits until both tables list a known row. select finds
 * a table by one of its row names; it serves both as that probe and for choosing rows. The tests
 * cover several files and a folder sent each way at once, closing the delete question unanswered,
 * and downloading an entry listed as a link.
 */
package com.galbelor.gui.mods.ftp.commons;

import com.galbelor.TestSupport;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.utils.UtilityMethods;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * The FTP browser panel: several selected items transferred at once over its one connection, a
 * closed delete question, a link row.
 */
class FtpPanelTest {

	/** The table of the panel that lists name; its rows named in names are selected. */
	private static JTable select(Container c, String... names) {
		// Walks the components depth-first and returns the first table whose column 1 holds
		// names[0], or null when no table does.
		for (Component child : c.getComponents()) {
			if (child instanceof JTable) {
				JTable t = (JTable) child;
				for (int r = 0; r < t.getRowCount(); r++)
					if (names[0].equals(t.getValueAt(r, 1))) {
						// The old selection is cleared so only the named rows stay selected. Names
						// missing from the table are skipped.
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

	/**
	 * Returns null when the file is missing or unreadable, so the polling loops can compare
	 * without catching.
	 */
	private static String read(File f) {
		try {
			return Files.readString(f.toPath());
		} catch (Exception e) {
			return null;
		}
	}

	/** A panel connected to server, once both sides list the rows named. */
	private static FtpPanel connect(FtpServer server, File local, String... rows) throws Exception {
		// The profile is added to the existing profiles file rather than replacing it.
		Properties props = UtilityMethods.loadProperties(Paths.FTP_PROFILES_FILEPATH);
		props.setProperty("panelftp_host", "127.0.0.1");
		props.setProperty("panelftp_port", Integer.toString(TestSupport.ftpPort(server)));
		props.setProperty("panelftp_username", "browser");
		// The password is stored through FtpProfiles.encodePassword, the same way the panel's
		// profiles hold it.
		props.setProperty("panelftp_password", FtpProfiles.encodePassword("pw"));
		props.setProperty("panelftp_listStyle", "FtpDirectoryListParser.FULL_LISTING");
		props.setProperty("panelftp_locDir", local.getPath());
		props.setProperty("panelftp_remDir", "");
		UtilityMethods.saveProperties(props, Paths.FTP_PROFILES_FILEPATH, "FTP_PROFILES");

		FtpPanel panel = new FtpPanel(null);
		Container pane = panel.getFtpPane();
		// The connection and listings complete later, hence the polling below.
		panel.connectHost("panelftp");
		boolean[] listed = new boolean[1];
		// Tries up to 100 times at 100 ms, about ten seconds. rows[0] must appear in the local
		// table and rows[1] in the remote one. Each probe also changes the selection.
		for (int i = 0; i < 100 && !listed[0]; i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> listed[0] = select(pane, rows[0]) != null
					&& select(pane, rows[1]) != null);
		}
		assertTrue(listed[0]);
		return panel;
	}

	@Test
	void getAndPutTwoFilesAndAFolderSelectedTogether(@TempDir File tmp) throws Exception {
		// The panel needs real windows, so the test is skipped without a display.
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		File remote = new File(tmp, "remote");
		File local = new File(tmp, "local");
		// mkdirs also creates remote and local themselves.
		new File(remote, "rdir").mkdirs();
		new File(local, "ldir").mkdirs();
		for (String name : new String[] { "r1.txt", "r2.bin", "rdir/r3.txt" })
			Files.writeString(new File(remote, name).toPath(), "remote " + name);
		for (String name : new String[] { "l1.txt", "l2.bin", "ldir/l3.txt" })
			Files.writeString(new File(local, name).toPath(), "local " + name);
		FtpServer server = TestSupport.startFtpServer(remote, "browser", "pw");
		try {
			FtpPanel panel = connect(server, local, "l1.txt", "r1.txt");
			Container pane = panel.getFtpPane();

			SwingUtilities.invokeAndWait(() -> {
				// Both transfers are started in one event-thread call. putRem takes the selected
				// remote items to local, and putLoc takes local items to remote.
				select(pane, "r1.txt", "r2.bin", "rdir");
				panel.actionPerformed(new ActionEvent(pane, 0, "putRem"));
				select(pane, "l1.txt", "l2.bin", "ldir");
				panel.actionPerformed(new ActionEvent(pane, 0, "putLoc"));
			});
			// Every file, including those inside rdir and ldir, must end up on both sides with its
			// own text, which shows that folders are copied with their contents.
			for (String name : new String[] { "r1.txt", "r2.bin", "rdir/r3.txt", "l1.txt", "l2.bin", "ldir/l3.txt" }) {
				String text = (name.startsWith("r") ? "remote " : "local ") + name;
				// Waits up to about ten seconds until both copies hold the expected text.
				for (int i = 0; i < 100 && !(text.equals(read(new File(local, name))) && text.equals(read(new File(remote, name)))); i++)
					Thread.sleep(100);
				assertEquals(text, read(new File(local, name)), name);
				assertEquals(text, read(new File(remote, name)), name);
			}
		} finally {
			server.stop();
		}
	}

	@Test
	void closingTheDeleteQuestionDeletesNothing(@TempDir File tmp) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		File remote = new File(tmp, "remote");
		File local = new File(tmp, "local");
		remote.mkdirs();
		local.mkdirs();
		Files.writeString(new File(remote, "r1.txt").toPath(), "r");
		Files.writeString(new File(local, "l1.txt").toPath(), "l");
		FtpServer server = TestSupport.startFtpServer(remote, "browser", "pw");
		try {
			FtpPanel panel = connect(server, local, "l1.txt", "r1.txt");
			for (String name : new String[] { "l1.txt", "r1.txt" }) {
				SwingUtilities.invokeAndWait(() -> select(panel.getFtpPane(), name));
				// invokeLater is used so the question, which waits for an answer, does not block
				// the test thread.
				SwingUtilities.invokeLater(name.startsWith("l") ? panel::deleteLocalObject : panel::deleteRemoteObject);
				// the question's window is closed with its close button
				Window question = null;
				// Looks for the showing option-pane dialog for up to about ten seconds. If none
				// appears, question stays null and the closing call below throws.
				for (int i = 0; i < 100 && question == null; i++) {
					Thread.sleep(100);
					for (Window w : Window.getWindows())
						if (w instanceof JDialog && w.isShowing()
								&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane)
							question = w;
				}
				Window closing = question;
				// WINDOW_CLOSING is what the title bar's close button sends; the panel must treat
				// it as a refusal.
				SwingUtilities.invokeAndWait(() -> closing.dispatchEvent(new WindowEvent(closing, WindowEvent.WINDOW_CLOSING)));
			}
			// One second gives any delete time to happen before the files are checked.
			Thread.sleep(1000);
			assertTrue(new File(local, "l1.txt").exists());
			assertTrue(new File(remote, "r1.txt").exists());
		} finally {
			server.stop();
		}
	}

	@Test
	void aLinkIsDownloadedUnderItsOwnName(@TempDir File tmp) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		File remote = new File(tmp, "remote");
		File local = new File(tmp, "local");
		new File(remote, "ln").mkdirs();
		local.mkdirs();
		Files.writeString(new File(remote, "ln/r3.txt").toPath(), "r3");
		Files.writeString(new File(local, "l1.txt").toPath(), "l");
		FtpServer server = TestSupport.startFtpServer(remote, "browser", "pw");
		// the server lists its root with "ln" as a link to a folder
		((DefaultFtpServer) server).getFtplets().put("link", new DefaultFtplet() {
			@Override
			public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException {
				// Only a LIST of "/" is answered here; every other command goes on as usual.
				if (!request.getCommand().equals("LIST") || !"/".equals(request.getArgument()))
					return FtpletResult.DEFAULT;
				// The reply sequence is 150, the data line, closing the data connection, then 226.
				// SKIP keeps the server's own LIST from running as well.
				session.write(new DefaultFtpReply(150, "listing"));
				try {
					session.getDataConnection().openConnection().transferToClient(session,
							"lrwxrwxrwx 1 user group 4 Jan 01 2020 ln -> /ln\r\n");
				} catch (Exception e) {
					// beforeCommand may throw only FtpException or IOException, so other failures
					// are wrapped.
					throw new IOException(e);
				}
				session.getDataConnection().closeDataConnection();
				session.write(new DefaultFtpReply(226, "done"));
				return FtpletResult.SKIP;
			}
		});
		try {
			// The panel shows the link row as "ln->/ln".
			FtpPanel panel = connect(server, local, "l1.txt", "ln->/ln");
			SwingUtilities.invokeAndWait(() -> {
				select(panel.getFtpPane(), "ln->/ln");
				panel.actionPerformed(new ActionEvent(panel.getFtpPane(), 0, "putRem"));
			});
			// The link is saved under its own name, ln, with the contents of the folder it points
			// to.
			File copy = new File(local, "ln/r3.txt");
			for (int i = 0; i < 100 && !"r3".equals(read(copy)); i++)
				Thread.sleep(100);
			assertEquals("r3", read(copy));
		} finally {
			server.stop();
		}
	}
}
