/*
 * Tests the WEB and URL_MONITOR tasks against a JDK HttpServer on a free loopback port. The root
 * page links to an absolute path, a relative path, a protected path, another host and an image;
 * paths under "/secure/" return 401 unless the request carries one exact Basic Authorization
 * header; paths under "/files/", "/secure/" and "/img/" return "data of " plus the path; anything
 * else returns 404. Every reply carries the same Last-Modified header, so a second run finds
 * nothing newer. Each test saves a task with TestSupport.writeTask, launches it and checks its
 * exit code, the files and the task's variables.
 */
package com.galbelor.engine.mods.http;

import com.galbelor.TestSupport;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.mods.var.GetVariables;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

class WebTasksTest {

	@TempDir
	static File tmp;
	static HttpServer server;
	static String base;

	/**
	 * Headers must be set before sendResponseHeaders, which must come before the body is written;
	 * the length is the character count, which equals the byte count for these ASCII bodies.
	 */
	static void reply(HttpExchange ex, int status, String type, String body) throws java.io.IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		ex.getResponseHeaders().add("Last-Modified", "Wed, 01 Jan 2020 00:00:00 GMT");
		ex.sendResponseHeaders(status, body.length());
		ex.getResponseBody().write(body.getBytes());
		ex.close();
	}

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port, and backlog 0 keeps the default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/"))
				reply(ex, 200, "text/html", "<a href=\"/files/a.txt\">a</a> <a href='files/b.zip'>b</a>"
						+ " <a href=\"/secure/s.txt\">s</a> <a href=\"http://other.invalid/x.txt\">x</a> <img src=\"/img/logo.png\">");
			else if (path.startsWith("/secure/") && !"Basic Ym9iOnB3".equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"net\"");
				reply(ex, 401, "text/plain", "login");
			} else if (path.startsWith("/files/") || path.startsWith("/secure/") || path.startsWith("/img/"))
				reply(ex, 200, "application/octet-stream", "data of " + path);
			else
				reply(ex, 404, "text/plain", "none");
		});
		server.start();
		// Built from the port actually bound.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	@Test
	void webDownloadsOnlyWhenNewer() throws Exception {
		File dir = new File(tmp, "web");
		dir.mkdirs();
		// WEB parameters: URL, destination folder and the other positional options, ending with
		// the timestamp mode and "true".
		TestSupport.writeTask("net web", "WEB", base + "/files/a.txt", dir.getPath(), "false", "", "", "", "",
				"WebTask.DOWNLOAD_LOCAL_TIMESTAMP", "true");
		assertEquals(0, Task.launchTask("net web"));
		File a = new File(dir, "a.txt");
		assertEquals("data of /files/a.txt", Files.readString(a.toPath()));
		// The saved file's time is the Last-Modified header in milliseconds.
		assertEquals(1577836800000L, a.lastModified());
		// With an unchanged Last-Modified, the second run gives 4 and does not download again.
		assertEquals(4, Task.launchTask("net web"));
	}

	@Test
	void webLoginAndErrors() throws Exception {
		File s = new File(tmp, "s.txt");
		// The destination here is a file path, not a folder; "bob" and the encoded password
		// produce the header the server expects.
		TestSupport.writeTask("net web login", "WEB", base + "/secure/s.txt", s.getPath(), "false", "", "", "bob", "***cHc=", "", "");
		assertEquals(0, Task.launchTask("net web login"));
		assertEquals("data of /secure/s.txt", Files.readString(s.toPath()));
		TestSupport.writeTask("net web badlogin", "WEB", base + "/secure/s.txt", s.getPath(), "false", "", "", "bob", "x", "", "");
		// An HTTP error status becomes the task's exit code: 401 here and 404 below.
		assertEquals(401, Task.launchTask("net web badlogin"));
		TestSupport.writeTask("net web missing", "WEB", base + "/nothing", s.getPath(), "false", "", "", "", "", "", "");
		assertEquals(404, Task.launchTask("net web missing"));
		int closed;
		// Opening and closing a ServerSocket leaves a port with no listener, so the connection is
		// refused and the task gives 2.
		try (ServerSocket ss = new ServerSocket(0)) {
			closed = ss.getLocalPort();
		}
		TestSupport.writeTask("net web closed", "WEB", "http://127.0.0.1:" + closed + "/a", s.getPath(), "false", "", "", "", "", "", "");
		assertEquals(2, Task.launchTask("net web closed"));
	}

	@Test
	void urlMonitorDownloadsFilteredLinksPagesAndImages() throws Exception {
		File root = new File(tmp, "monitor");
		root.mkdirs();
		// The filter "*.txt^/" holds two parts split by "^"; the user and password let the monitor
		// through to /secure/.
		TestSupport.writeTask("net urlmon", "URL_MONITOR", base + "/", "1", root.getPath(), "AppendFilenameCode.APPEND_NONE",
				"false", "", "", "bob", "***cHc=", "*.txt^/", "WebTask.DOWNLOAD_REMOTE_TIMESTAMP", "true");
		assertEquals(-100, Task.launchTask("net urlmon"));
		// The .txt links under /files/ and /secure/ and the page's image are saved; b.zip does not
		// match the filter.
		assertEquals("3", GetVariables.getValue("net urlmon::FilesDownloaded"));
		assertEquals("data of /files/a.txt", Files.readString(new File(root, "files/a.txt").toPath()));
		assertEquals("data of /secure/s.txt", Files.readString(new File(root, "secure/s.txt").toPath()));
		// The root page itself is saved as rootURL1.htm.
		assertTrue(new File(root, "rootURL1.htm").isFile());
		assertFalse(new File(root, "files/b.zip").exists());
		// The image is saved directly in the root folder, not under img/.
		assertEquals("data of /img/logo.png", Files.readString(new File(root, "logo.png").toPath()));
		// Links are listed as they appear in the page, each led by "#" and separated by "^".
		assertTrue(GetVariables.getValue("net urlmon::DownloadList").startsWith("#/files/a.txt^#files/b.zip"));
		// the remote times are the same as at the last run
		assertEquals(0, Task.launchTask("net urlmon"));

		// A root folder that does not exist is an error, not "nothing downloaded".
		TestSupport.writeTask("net urlmon noroot", "URL_MONITOR", base + "/", "0", new File(tmp, "none").getPath(),
				"AppendFilenameCode.APPEND_NONE", "false", "", "", "", "", "/", "", "false");
		assertEquals(1, Task.launchTask("net urlmon noroot"));
	}
}
