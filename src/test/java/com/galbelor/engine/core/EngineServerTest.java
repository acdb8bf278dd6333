/*
 * Runs one EngineServer inside the test JVM on a free loopback port and drives it two ways:
 * one-line socket commands of the form "password^COMMAND^argument", and HTTP requests to its web
 * interface. While no admin password is set, "***" is accepted as the password. The engine port is
 * swapped in before the server starts and put back after it is closed. The tests cover password
 * checks, running and stopping tasks, settings reloads, the schedule lifecycle, web pages, HTML
 * escaping and the web password.
 */
package com.galbelor.engine.core;

import com.galbelor.TestSupport;
import com.galbelor.engine.Engine;
import com.galbelor.engine.Messages;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.UserVariable;
import com.galbelor.engine.utils.UtilityMethods;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import static com.galbelor.engine.core.ScheduleRunnerTest.waitFor;
import static com.galbelor.engine.core.ScheduleRunnerTest.writeSchedule;
import static org.junit.jupiter.api.Assertions.*;

class EngineServerTest {

	/**
	 * Set once in startServer and read by both send and get.
	 */
	static int port;
	static int portBefore;

	@BeforeAll
	static void startServer() throws Exception {
		// Saved so stopServer can restore the port that other tests read from Engine.
		portBefore = Engine.getEnginePort();
		// Port 0 lets the OS pick a free port; the socket is closed again before the server binds,
		// so the port is known free only at that moment.
		try (ServerSocket free = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			port = free.getLocalPort();
		}
		Engine.setEnginePort(port);
		new EngineServer().start();
	}

	/** other tests of this JVM must not reach this server (SHUTDOWN_ENGINE would end the JVM) */
	@AfterAll
	static void stopServer() throws Exception {
		EngineServer.getServer().close();
		Engine.setEnginePort(portBefore);
	}

	static String send(String line) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			PrintStream ps = new PrintStream(s.getOutputStream());
			ps.println(line);
			ps.flush();
			return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
		}
	}

	@Test
	void passwordTasksAndSettingsCommands() throws Exception {
		assertEquals("CONFIRM_RUNNING_TO_CLM", send("***^CONFIRM_RUNNING"));
		// A wrong password and an unknown command both get "ERROR", so the reply does not say
		// which check failed.
		assertEquals("ERROR", send("nopass^CONFIRM_RUNNING"));
		assertEquals("ERROR", send("***^NO_SUCH_COMMAND"));
		// The stored form is "***" followed by the Base64 of the plain password. Once it is set,
		// "***" stops working and "s3cret" works. It is cleared in finally so the other tests can
		// keep sending "***".
		Engine.setEncryptedAdminPassword("***" + Base64.getEncoder().encodeToString("s3cret".getBytes(StandardCharsets.UTF_8)));
		try {
			assertEquals("ERROR", send("***^CONFIRM_RUNNING"));
			assertEquals("CONFIRM_RUNNING_TO_CLM", send("s3cret^CONFIRM_RUNNING"));
		} finally {
			Engine.setEncryptedAdminPassword("");
		}

		File out = new File("server-echo.txt").getAbsoluteFile();
		out.delete();
		TestSupport.writeTask("server echo", "ECHO", "run", out.getPath());
		// RUN_TASK replies "OK" without waiting for the task, hence the wait for the output file.
		// RUN_TASK_CROSS_SYSTEM returns the exit code instead: "0" for the echo and "1000" for a
		// title with no task file.
		assertEquals("OK", send("***^RUN_TASK^server echo"));
		waitFor(out::exists, 5000);
		assertTrue(out.exists());
		assertEquals("0", send("***^RUN_TASK_CROSS_SYSTEM^server echo"));
		assertEquals("1000", send("***^RUN_TASK_CROSS_SYSTEM^server no such task"));

		TestSupport.writeTask("server delay", "DELAY", "2");
		assertEquals("OK", send("***^RUN_TASK^server delay"));
		// The delay task is still running when IS_TASK_RUNNING is asked, while the echo has
		// already ended, giving "true" and "false".
		waitFor(() -> Task.isTaskRunning("server delay"), 3000);
		assertEquals("true", send("***^IS_TASK_RUNNING^server delay"));
		assertEquals("false", send("***^IS_TASK_RUNNING^server echo"));

		assertEquals("OK", send("***^RELOAD_LOG_SETTINGS"));
		assertEquals("OK", send("***^RELOAD_REG_SETTINGS"));
		assertEquals("OK", send("***^RELOAD_USER_SETTINGS"));
		// GENERATE_ENGINE_PROPERTIES writes engineSettings.jsd in the working directory, and its
		// ENGINE_PORT must equal the port set in startServer.
		assertEquals("OK", send("***^GENERATE_ENGINE_PROPERTIES"));
		Properties engine = UtilityMethods.loadProperties("engineSettings.jsd");
		assertEquals(Integer.toString(port), engine.getProperty("ENGINE_PORT"));
		assertNotNull(engine.getProperty("TIME_ZONE"));
		assertNotNull(engine.getProperty("DATA_FOLDER"));
	}

	@Test
	void scheduleCommands() throws Exception {
		String path = writeSchedule("server schedule", "server echo", "PERIOD", "3", "HOUR", "9");
		// A suspended schedule is listed as "title#" plus the localized suspended text in place of
		// its next run time.
		String suspended = "server schedule#" + Messages.getString("Schedule.suspended");
		try {
			assertEquals("OK", send("***^ADD_SCHEDULE^" + path));
			// The next run time is formatted with the same GUI date format the server uses, so the
			// "title#time" text can be matched exactly.
			String next = Schedule.GUI_DISPLAY_DATE_FORMAT.format(Schedule.getScheduleObject(path).getScheduleTime());
			assertTrue(send("***^GET_ACTIVE_SCHEDULES_INFORMATION").contains("server schedule#" + next));
			assertEquals("OK", send("***^SUSPEND_SCHEDULE^" + path));
			assertTrue(send("***^GET_ACTIVE_SCHEDULES_INFORMATION").contains(suspended));
			// The recent list keeps the run time even while the schedule is suspended.
			assertTrue(send("***^GET_RECENT_SCHEDULES_INFORMATION").contains("server schedule#" + next));
			assertEquals("OK", send("***^RESUME_SCHEDULE^" + path));
			assertTrue(send("***^GET_ACTIVE_SCHEDULES_INFORMATION").contains("server schedule#" + next));
			// another spelling of the same file names the same schedule
			assertEquals("OK", send("***^MODIFY_SCHEDULE^" + new File(path).getAbsolutePath()));
			String active = send("***^GET_ACTIVE_SCHEDULES_INFORMATION");
			// The first and last index are equal only if there is a single entry, so MODIFY
			// replaced the schedule rather than adding a second one.
			assertEquals(active.indexOf("server schedule#"), active.lastIndexOf("server schedule#"));
			assertEquals("OK", send("***^DELETE_SCHEDULE^" + path));
			assertFalse(send("***^GET_ACTIVE_SCHEDULES_INFORMATION").contains("server schedule#"));
			assertEquals("OK", send("***^CREATE_ALL_SCHEDULES"));
			assertTrue(send("***^GET_ACTIVE_SCHEDULES_INFORMATION").contains("server schedule#" + next));
			assertEquals("OK", send("***^SUSPEND_ALL_SCHEDULES"));
			// readLine gives "" for an empty reply line, which is what an empty active list sends.
			assertEquals("", send("***^GET_ACTIVE_SCHEDULES_INFORMATION"));
		} finally {
			// Clears every schedule even after a failed assertion, so later tests start with none
			// active.
			Schedule.cancelAll();
			new File(path).delete();
		}
	}

	static String get(String pathAndQuery) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + pathAndQuery).openConnection();
		// Every page is expected as 200 with an HTML content type, including the "incorrect
		// password" page.
		assertEquals(200, c.getResponseCode());
		assertTrue(c.getContentType().startsWith("text/html"));
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	void webInterfacePagesAndButtons() throws Exception {
		File out = new File("web-echo.txt").getAbsoluteFile();
		out.delete();
		TestSupport.writeTask("web echo", "ECHO", "web", out.getPath());
		String path = writeSchedule("web schedule", "web echo", "PERIOD", "3");
		try {
			Schedule.createSchedule(path);
			String page = get("/");
			assertTrue(page.contains("web echo") && page.contains("web schedule") && page.contains("command value=runtask"));
			// Web commands go to "/<program>?command=...", with "+" standing for spaces in titles.
			String form = "/" + Programs.getProgram() + "?command=";
			assertTrue(get(form + "runtask&tasktitle=web+echo").contains("Engine has been requested to run task"));
			waitFor(out::exists, 5000);
			assertTrue(out.exists());
			assertTrue(get(form + "suspendschedule&scheduletitle=web+schedule").contains("Schedule suspended"));
			// Suspending through the web removes the schedule object, and resuming creates it
			// again.
			assertNull(Schedule.getScheduleObject(path));
			assertTrue(get(form + "resumeschedule&scheduletitle=web+schedule").contains("Schedule resumed"));
			assertNotNull(Schedule.getScheduleObject(path));
			assertTrue(get(form + "engineinfo").contains("Engine Version = " + Engine.getVersion()));
		} finally {
			Schedule.cancelSchedule(path);
			new File(path).delete();
		}
	}

	@Test
	void webInterfaceEscapesRequestTextAndChecksThePasswordField() throws Exception {
		String form = "/" + Programs.getProgram() + "?command=";
		String page = get(form + "runtask&title=%3Ci%3Eweb%3C/i%3E");
		// The request text is echoed in the page, so "<i>" must come back as entities and never as
		// markup.
		assertTrue(page.contains("&lt;i&gt;web&lt;/i&gt;") && !page.contains("<i>web"));

		String settings = Paths.WEB_INTERFACE_SETTINGS_FILEPATH;
		Properties props = new Properties();
		props.setProperty("USING_PASSWORD", "true");
		props.setProperty("PASSWORD", "s3cret");
		UtilityMethods.saveProperties(props, settings, null);
		try {
			// With USING_PASSWORD on, the password travels as "&pwd=" in the path before "?". A
			// stored empty password still refuses a request that sends none. The settings file is
			// deleted in finally so the other web tests run without a password.
			assertTrue(get("/" + Programs.getProgram() + "&pwd=s3cret?command=engineinfo").contains("Engine Version"));
			assertTrue(get("/&pwd=s3cret2").contains("incorrect password"));
			props.setProperty("PASSWORD", "");
			UtilityMethods.saveProperties(props, settings, null);
			assertTrue(get("/").contains("incorrect password"));
		} finally {
			new File(settings).delete();
		}
	}

	@Test
	void webStopTaskEndsADirectoryLoopBeforeItsNextSubdirectory() throws Exception {
		File dir = new File("web-loop").getAbsoluteFile();
		for (String sub : new String[] { "a", "b", "c" })
			new File(dir, sub).mkdirs();
		UserVariable.setUserVariable("webLoopRuns", "0");
		TestSupport.writeTask("web loop followup", "VARIABLES_MATH", "%webLoopRuns%", "+", "1", "webLoopRuns");
		// Loop parameters by index: 0 is the folder, 1 the filter, 2 "true", 10 the task whose
		// runs the counter counts, and 12 "3"; all others stay "".
		String[] par = new String[18];
		Arrays.fill(par, "");
		par[0] = dir.getPath();
		par[1] = "*";
		par[2] = "true";
		par[10] = "web loop followup";
		par[12] = "3";
		TestSupport.writeTask("web loop", "DIRECTORY_LOOP", par);
		AtomicInteger exitCode = new AtomicInteger();
		// launchTask blocks until the loop ends, so it runs on its own thread while the test asks
		// the web page to stop it.
		Thread t = new Thread(() -> exitCode.set(Task.launchTask("web loop")));
		t.start();
		// The stop is sent once the follow-up has run for the first subdirectory. Exit code 99
		// with the counter still at 1 shows the loop ended before reaching the next one.
		waitFor(() -> "1".equals(GetVariables.getValue("webLoopRuns")), 3000);
		assertTrue(get("/" + Programs.getProgram() + "?command=stoptask&tasktitle=web+loop").contains("requested to stop task"));
		t.join(10000);
		assertEquals(99, exitCode.get());
		assertEquals("1", GetVariables.getValue("webLoopRuns"));
	}
}
