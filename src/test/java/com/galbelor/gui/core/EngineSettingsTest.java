package com.galbelor.gui.core;

import com.galbelor.engine.Engine;
import com.galbelor.engine.core.EngineLauncher;
import com.galbelor.engine.core.ScheduleValidator;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import java.awt.Window;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.Permission;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The engine settings dialog shows the stored settings and saves what it shows (needs a display:
 * Xvfb). Its Save ends the program with System.exit, which the test turns away.
 */
class EngineSettingsTest {

	@Test
	void showsAndSavesTheSettings() throws Exception {
		int oldPort = Engine.getEnginePort();
		// A free port: no engine gets the shutdown that Save sends to a running one.
		int p = 3000;
		while (!free(p))
			p--;
		int port = p;
		Engine.setEnginePort(port);
		EngineLauncher.setMaxLaunchWaitTime(77);
		EngineSettings[] es = new EngineSettings[1];
		SecurityManager sm = System.getSecurityManager();
		Thread closer = new Thread(EngineSettingsTest::closeMessages);
		closer.setDaemon(true);
		try {
			SwingUtilities.invokeAndWait(() -> {
				es[0] = new EngineSettings(null);
				assertEquals(Integer.toString(port), es[0].enginePortText.getText());
				assertEquals("77", es[0].maxWaitText.getText());
				es[0].maxWaitText.setText("55");
				es[0].engineStartCheck.setSelected(false);
				es[0].scheduleValidatorPeriodBox.setSelectedItem("15");
			});
			try {
				System.setSecurityManager(new SecurityManager() {
					public void checkPermission(Permission perm) {
					}

					public void checkExit(int status) {
						throw new SecurityException("exit " + status);
					}
				});
			} catch (UnsupportedOperationException e) {
				SwingUtilities.invokeAndWait(() -> es[0].dispose());
				Assumptions.abort("Save's System.exit cannot be turned away on this Java");
			}
			closer.start();
			es[0].save();
		} finally {
			System.setSecurityManager(sm);
			closer.interrupt();
			Engine.setEnginePort(oldPort);
		}
		assertEquals(55, EngineLauncher.getMaxLaunchWaitTime());
		assertFalse(EngineSettings.startEngine());
		assertEquals(15L, ScheduleValidator.getScheduleValidatorPeriod());
		EngineSettings.setStartEngine(true);
		SwingUtilities.invokeAndWait(() -> es[0].dispose());
	}

	private static boolean free(int port) {
		try (ServerSocket s = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Closes the message dialogs that Save shows. */
	private static void closeMessages() {
		try {
			while (true) {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing()
							&& ((JDialog) w).getContentPane().getComponentCount() > 0
							&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane)
						SwingUtilities.invokeLater(w::dispose);
				}
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			// done
		}
	}
}
