/*
 * Starts an in-process Apache SSHD server on a loopback port, accepting one user and password and
 * running each command as a local process. It then adds two SSH profiles for that server to the
 * shared profiles file and launches SSH2 tasks through the engine. The assertions pin down three
 * cases: a command list that stops at its first failing command, a profile whose password the
 * server rejects, and a profile name missing from the file.
 */
package com.galbelor.engine.mods.sftp;

import com.galbelor.TestSupport;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.utils.UtilityMethods;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class SSH2TaskTest {

	@TempDir
	File tmp;

	@Test
	void commandsRunUntilOneFails() throws Exception {
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		// With port 0 the system picks a free port, so the profiles read the real port from
		// getPort only after start.
		sshd.setPort(0);
		// The generated host key is kept in the temp folder, so each run starts with a new key
		// file.
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(tmp, "host.ser").toPath()));
		sshd.setPasswordAuthenticator((user, password, session) -> user.equals("bob") && password.equals("pw"));
		sshd.setCommandFactory(new ProcessShellCommandFactory());
		sshd.start();
		try {
			// The profiles are loaded and extended, not replaced, so other profiles in the shared
			// file survive the save.
			Properties props = UtilityMethods.loadProperties(Paths.SSH_PROFILES_FILEPATH);
			props.setProperty("netssh_host", "127.0.0.1");
			props.setProperty("netssh_port", "" + sshd.getPort());
			props.setProperty("netssh_username", "bob");
			props.setProperty("netssh_password", "***cHc=");
			props.setProperty("netsshbad_host", "127.0.0.1");
			props.setProperty("netsshbad_port", "" + sshd.getPort());
			props.setProperty("netsshbad_username", "bob");
			props.setProperty("netsshbad_password", "wrong");
			UtilityMethods.saveProperties(props, Paths.SSH_PROFILES_FILEPATH, null);
			File out = new File(tmp, "out.txt");
			// The command parameter holds three commands joined by *EOL*. The ls of a missing
			// folder fails, so exit code 2 is expected, and "echo never" must add nothing to
			// Output.
			TestSupport.writeTask("net ssh", "SSH2", "netssh", "echo hi*EOL*ls /no/such/dir*EOL*echo never", out.getPath());
			assertEquals(2, Task.launchTask("net ssh"));
			assertEquals("hi\n", GetVariables.getValue("net ssh::Output"));
			assertTrue(out.isFile());
			TestSupport.writeTask("net ssh auth", "SSH2", "netsshbad", "echo hi", "");
			// netsshbad sends a password the authenticator rejects, which must give 102.
			assertEquals(102, Task.launchTask("net ssh auth"));
			TestSupport.writeTask("net ssh noprofile", "SSH2", "no such profile", "echo hi", "");
			// A profile name absent from the file gives 100, before any connection is tried.
			assertEquals(100, Task.launchTask("net ssh noprofile"));
		} finally {
			// The server is stopped right away (true), even when an assertion failed.
			sshd.stop(true);
		}
	}
}
