/*
 * Starts the engine in a separate JVM whose working directory is a scratch folder. The settings,
 * task and schedule files are written there as properties files beforehand. The test then checks
 * through a file and the socket port that the engine fires a schedule, answers a command and an
 * HTTP request, and exits with 0 on shutdown. A second test points java.home at a folder holding a
 * shell script named java, so the command line built by EngineLauncher can be read back from the
 * arguments the script records.
 */
package com.galbelor.engine.core;

import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import static com.galbelor.engine.core.ScheduleRunnerTest.waitFor;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The engine as a user starts it: its own JVM in its own folder.
 */
class EngineProcessTest {

	/**
	 * pairs must alternate key and value; an odd count ends in ArrayIndexOutOfBoundsException on
	 * the last key.
	 */
	static void store(File file, String... pairs) throws Exception {
		file.getParentFile().mkdirs();
		Properties props = new Properties();
		for (int i = 0; i < pairs.length; i += 2)
			props.setProperty(pairs[i], pairs[i + 1]);
		try (OutputStream out = new FileOutputStream(file)) {
			props.store(out, null);
		}
	}

	static String send(int port, String line) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			PrintStream ps = new PrintStream(s.getOutputStream());
			ps.println(line);
			ps.flush();
			// Only the first reply line is returned, which for an HTTP request is the status line.
			return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
		}
	}

	static boolean isFree(int port) {
		// Binding and at once releasing only shows the port was free at that moment; another
		// process may still take it before the engine binds.
		try (ServerSocket s = new ServerSocket(port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	void engineStartsRunsAScheduleAndShutsDownOnRequest() throws Exception {
		File dir = new File("engine-process").getAbsoluteFile();
		File out = new File(dir, "fired.txt");
		out.delete();
		// the engine takes ports 1100..3000 only
		int port = 1100 + (int) (System.nanoTime() % 1900);
		while (!isFree(port))
			port++;
		store(new File(dir, "engineSettings.jsd"), "ENGINE_PORT", Integer.toString(port));
		store(new File(dir, "data/tasks/process echo"), "Task.TASK_TYPE", "TaskTypes.ECHO", "Task.TASK_TITLE", "process echo",
				"Task.PARAMETERS0", "process echo", "Task.PARAMETERS1", "fired", "Task.PARAMETERS2", out.getPath());
		store(new File(dir, "data/schedules/every second"), "DATA_FORMAT", "SCHEDULE_DATA_FORMAT_7",
				"Task.TASK_TITLE", "process echo", "Schedule.PERIOD", "0");
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		// The test class path is handed to the child JVM so it loads the same engine classes;
		// surefire.test.class.path is used when set, else java.class.path.
		Process engine = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp, "com.galbelor.engine.Engine")
				.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "console.txt")).start();
		try {
			waitFor(out::exists, 15000);
			assertTrue(Files.readAllLines(out.toPath()).contains("fired"));
			assertEquals("CONFIRM_RUNNING_TO_CLM", send(port, "***^CONFIRM_RUNNING"));
			assertTrue(send(port, "GET / HTTP/1.0\r\n").startsWith("HTTP/1.0 200 OK"));
			assertEquals("OK", send(port, "***^SHUTDOWN_ENGINE"));
			// waitFor with a timeout returns false if the engine is still running, so a hung
			// shutdown fails here instead of blocking the build.
			assertTrue(engine.waitFor(10, TimeUnit.SECONDS));
			assertEquals(0, engine.exitValue());
		} finally {
			// Runs even after a failed assertion, so an engine left running by a failure is killed
			// rather than left holding the port.
			engine.destroyForcibly();
		}
	}

	@Test
	void theLauncherStartsTheEngineFromAJavaHomeWithASpace() throws Exception {
		File home = new File("java home").getAbsoluteFile();
		File java = new File(home, "bin/java");
		File args = new File(home, "args.txt");
		args.delete();
		java.getParentFile().mkdirs();
		// stands for the java program: it writes down the arguments it was started with
		Files.write(java.toPath(), ("#!/bin/sh\nprintf '%s\\n' \"$@\" > '" + args + "'\n").getBytes());
		java.setExecutable(true);
		String javaHome = System.getProperty("java.home");
		// java.home is JVM-wide, so it is restored in finally even if launchEngine throws.
		System.setProperty("java.home", home.getPath());
		try {
			EngineLauncher.launchEngine();
		} finally {
			System.setProperty("java.home", javaHome);
		}
		waitFor(() -> args.length() > 0, 5000);
		assertTrue(args.exists(), "the launcher did not start " + java);
		assertTrue(Files.readAllLines(args.toPath()).contains("com.galbelor.engine.Engine"));
	}
}
