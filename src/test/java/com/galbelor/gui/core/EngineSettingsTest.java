/*
 * Drives the EngineSettings dialog on the Swing event thread, then calls save from the test thread
 * while a daemon thread closes each option-pane dialog and counts it in shown. The first test
 * moves the engine port to a free port, makes System.exit throw so save cannot end the JVM, and
 * checks the saved values through the engine's static getters. The second uses a loopback socket
 * that records the lines sent to it, and checks that rejected entries change nothing and send no
 * shutdown. Both tests restore the engine port they changed.
 */
package com.galbelor.gui.core;

import com.galbelor.engine.Engine;
import com.galbelor.engine.core.EngineLauncher;
import com.galbelor.engine.core.ScheduleValidator;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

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
		// Counts down from 3000 to the first port that can be bound on loopback. free closes its
		// socket at once, so the port is known free only at that moment.
		while (!free(p))
			p--;
		int port = p;
		Engine.setEnginePort(port);
		// 77 is set here so the dialog's field can be checked against it.
		EngineLauncher.setMaxLaunchWaitTime(77);
		// A one-element array lets the event-thread lambdas hand the dialog back.
		EngineSettings[] es = new EngineSettings[1];
		SecurityManager sm = System.getSecurityManager();
		Thread closer = new Thread(EngineSettingsTest::closeMessages);
		closer.setDaemon(true);
		try {
			// Components are built and changed on the event thread. An assertion failing inside
			// reaches the test as an InvocationTargetException.
			SwingUtilities.invokeAndWait(() -> {
				es[0] = new EngineSettings(null);
				assertEquals(Integer.toString(port), es[0].enginePortText.getText());
				assertEquals("77", es[0].maxWaitText.getText());
				es[0].maxWaitText.setText("55");
				es[0].engineStartCheck.setSelected(false);
				es[0].scheduleValidatorPeriodBox.setSelectedItem("15");
			});
			try {
				// Every permission is granted except exit, which throws instead of ending the JVM.
				System.setSecurityManager(new SecurityManager() {
					public void checkPermission(Permission perm) {
					}

					public void checkExit(int status) {
						throw new SecurityException("exit " + status);
					}
				});
			} catch (UnsupportedOperationException e) {
				// The dialog is disposed before aborting because the finally block does not
				// dispose it. The abort marks the test as skipped, not failed.
				SwingUtilities.invokeAndWait(() -> es[0].dispose());
				Assumptions.abort("Save's System.exit cannot be turned away on this Java");
			}
			// The closer starts only now, so it handles just the messages shown by save.
			closer.start();
			es[0].save();
		} finally {
			// The security manager, closer and port are restored even when save or an assertion
			// throws.
			System.setSecurityManager(sm);
			closer.interrupt();
			Engine.setEnginePort(oldPort);
		}
		// The values typed into the dialog must now come back from the static getters.
		assertEquals(55, EngineLauncher.getMaxLaunchWaitTime());
		assertFalse(EngineSettings.startEngine());
		assertEquals(15L, ScheduleValidator.getScheduleValidatorPeriod());
		// The start-engine setting is set back to true for later tests.
		EngineSettings.setStartEngine(true);
		SwingUtilities.invokeAndWait(() -> es[0].dispose());
	}

	@Test
	void aRejectedEntryLeavesTheEngineRunningAndNothingSaved() throws Exception {
		int oldPort = Engine.getEnginePort();
		EngineLauncher.setMaxLaunchWaitTime(77);
		List<String> received = new CopyOnWriteArrayList<>();
		Thread closer = new Thread(EngineSettingsTest::closeMessages);
		closer.setDaemon(true);
		EngineSettings[] es = new EngineSettings[1];
		// stands for a running engine: it records the lines sent to it
		try (ServerSocket engine = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			// Accepts connections until the server socket closes and keeps the first line of each.
			// The exception that ends the loop is expected.
			Thread listener = new Thread(() -> {
				try {
					while (true)
						try (Socket s = engine.accept()) {
							received.add(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
						}
				} catch (Exception e) {
					// closed
				}
			});
			listener.setDaemon(true);
			listener.start();
			Engine.setEnginePort(engine.getLocalPort());
			SwingUtilities.invokeAndWait(() -> es[0] = new EngineSettings(null));
			closer.start();
			// Neither this save nor the next may change the port or send a line ending with
			// SHUTDOWN_ENGINE to the listener.
			SwingUtilities.invokeAndWait(() -> es[0].enginePortText.setText("3001"));
			es[0].save();
			SwingUtilities.invokeAndWait(() -> {
				es[0].enginePortText.setText("2000");
				es[0].maxWaitText.setText("55");
				es[0].maxWaitShutdownTimeText.setText("");
			});
			// The count is reset so only messages from the second save are counted.
			shown.set(0);
			es[0].save();
			// The emptied shutdown-wait field must cause at least one message, and the maximum
			// wait must stay at 77 rather than 55.
			assertTrue(shown.get() > 0, "no message for the empty field");
			assertEquals(77, EngineLauncher.getMaxLaunchWaitTime());
			assertEquals(engine.getLocalPort(), Engine.getEnginePort());
			assertTrue(received.stream().noneMatch(line -> line.endsWith("SHUTDOWN_ENGINE")), received.toString());
		} finally {
			closer.interrupt();
			Engine.setEnginePort(oldPort);
			SwingUtilities.invokeAndWait(() -> es[0].dispose());
		}
	}

	/**
	 * Returns true when a loopback socket can be bound to port; try-with-resources closes it
	 * again.
	 */
	private static boolean free(int port) {
		try (ServerSocket s = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** counts the message dialogs closeMessages closes */
	private static final AtomicInteger shown = new AtomicInteger();

	/** Closes the message dialogs that Save shows. */
	private static void closeMessages() {
		// Polls every 100 ms until interrupted. Disposal is queued on the event thread, so a
		// dialog still showing on the next pass can be counted twice; the count is only checked to
		// be above zero.
		try {
			while (true) {
				for (Window w : Window.getWindows()) {
					// Only showing dialogs whose first content component is a JOptionPane are
					// closed, so the settings dialog stays open.
					if (w instanceof JDialog && w.isShowing()
							&& ((JDialog) w).getContentPane().getComponentCount() > 0
							&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
						shown.incrementAndGet();
						SwingUtilities.invokeLater(w::dispose);
					}
				}
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			// done
		}
	}
}
