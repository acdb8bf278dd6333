/*
 * Tests the ping, telnet and remote-task network tasks against servers this class starts on
 * 127.0.0.1. One server prompts "login: " and answers each line. The other accepts engine
 * connections through EngineServer_client in this same JVM, so a task it runs updates variables
 * this test can read. closedPort points at a port that was opened and closed again, and every
 * connection attempt to it is expected to end with exit code 2.
 */
package com.galbelor.engine.mods.net;

import com.galbelor.TestSupport;
import com.galbelor.engine.Engine;
import com.galbelor.engine.core.EngineServer_client;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.mods.var.GetVariables;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

class NetTasksTest {

	/**
	 * A static temp folder is shared by every test in the class.
	 */
	@TempDir
	static File tmp;
	static ServerSocket telnet;
	static ServerSocket engine;
	static int closedPort;

	/** A line server: "login: " first, then "got <line>" for each line. */
	@BeforeAll
	static void servers() throws Exception {
		telnet = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		engine = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		// try-with-resources closes the socket right away, leaving a port number that nothing in
		// this class listens on.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		// Each accepted client gets its own thread, so a slow client does not hold up the next
		// accept. The loop ends when close() makes accept throw.
		new Thread(() -> {
			try {
				while (true) {
					Socket s = telnet.accept();
					new Thread(() -> {
						// The socket closes once the client stops sending and readLine returns
						// null.
						try (s) {
							PrintStream ps = new PrintStream(s.getOutputStream(), true);
							BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream()));
							// The prompt has no line end, so a client reading by lines would not
							// see it on its own.
							ps.print("login: ");
							for (String line; (line = br.readLine()) != null;)
								ps.print("got " + line + "\r\n");
						} catch (Exception e) {
							// client gone
						}
					}).start();
				}
			} catch (Exception e) {
				// closed
			}
		}).start();
		// the other system's engine: its own connection handler on a port of ours
		new Thread(() -> {
			try {
				// Each engine connection is served by its own EngineServer_client thread.
				while (true)
					new EngineServer_client(engine.accept()).start();
			} catch (Exception e) {
				// closed
			}
		}).start();
	}

	/**
	 * Closing both server sockets makes the blocked accept calls throw, which ends the accept-loop
	 * threads.
	 */
	@AfterAll
	static void close() throws Exception {
		telnet.close();
		engine.close();
	}

	@Test
	void ping() {
		TestSupport.writeTask("net ping", "PING", "127.0.0.1", "2");
		assertEquals(0, Task.launchTask("net ping"));
		assertEquals("127.0.0.1", GetVariables.getValue("net ping::HostAddress"));
		// The ".invalid" top-level domain is reserved and never resolves, so the lookup fails and
		// the task returns 2.
		TestSupport.writeTask("net ping unknown", "PING", "no-such-host.invalid", "2");
		assertEquals(2, Task.launchTask("net ping unknown"));
	}

	@Test
	void telnetSendsCommandsAndKeepsReplies() throws Exception {
		File out = new File(tmp, "replies.txt");
		// "*EOL*" separates the two commands. The file receives the server's output, so it starts
		// with the prompt followed by the first answer.
		TestSupport.writeTask("net telnet", "TELNET", "127.0.0.1", "" + telnet.getLocalPort(), "hello*EOL*bye", "0.5",
				out.getPath());
		assertEquals(0, Task.launchTask("net telnet"));
		String replies = Files.readString(out.toPath());
		assertTrue(replies.startsWith("login: got hello") && replies.contains("got bye"), replies);
		// Connecting to the closed port fails, giving exit code 2 even though no output file is
		// named.
		TestSupport.writeTask("net telnet closed", "TELNET", "127.0.0.1", "" + closedPort, "hello", "0.5", "");
		assertEquals(2, Task.launchTask("net telnet closed"));
	}

	@Test
	void telnetAdvancedWaitsAndSends() {
		// Items are "expected text|#|text to send" pairs separated by "|@|". The task waits for
		// "login:", sends "bob", waits for "got bob", and so on, up to the final wait for "got
		// secret" with nothing to send.
		TestSupport.writeTask("net telnet adv", "TELNET_ADVANCED", "127.0.0.1", "" + telnet.getLocalPort(),
				"login:|#|bob|@|got bob|#|***c2VjcmV0|@|got secret|#|", "5", "");
		assertEquals(0, Task.launchTask("net telnet adv"));
		assertTrue(GetVariables.getValue("net telnet adv::Reply").contains("got secret"));
		// The server never prints "Password:", so the wait runs out after 0.5 and the task returns
		// 3.
		TestSupport.writeTask("net telnet adv nomatch", "TELNET_ADVANCED", "127.0.0.1", "" + telnet.getLocalPort(),
				"login:|#|bob|@|Password:|#|x", "0.5", "");
		assertEquals(3, Task.launchTask("net telnet adv nomatch"));
	}

	@Test
	void remoteTaskRunsOnTheOtherEngine() {
		String port = "" + engine.getLocalPort();
		String password = Engine.getEncryptedAdminPassword();
		TestSupport.writeTask("net remote target", "PING", "127.0.0.1", "2");
		TestSupport.writeTask("net remote", "REMOTE_TASK", "127.0.0.1", port, password, "net remote target");
		// The target's Instance value is read before and after; a change proves the target ran on
		// the other engine.
		String runs = GetVariables.getValue("net remote target::Instance");
		assertEquals(0, Task.launchTask("net remote"));
		assertNotEquals(runs, GetVariables.getValue("net remote target::Instance"));
		TestSupport.writeTask("net remote missing", "REMOTE_TASK", "127.0.0.1", port, password, "net no such task");
		// Exit codes for the failure cases: 1000 for an unknown task, 3 for a wrong password and 2
		// for a refused connection.
		assertEquals(1000, Task.launchTask("net remote missing"));
		TestSupport.writeTask("net remote badpw", "REMOTE_TASK", "127.0.0.1", port, "not the password", "net remote target");
		assertEquals(3, Task.launchTask("net remote badpw"));
		TestSupport.writeTask("net remote closed", "REMOTE_TASK", "127.0.0.1", "" + closedPort, "", "net remote target");
		assertEquals(2, Task.launchTask("net remote closed"));
	}
}
