/*
 * Runs the ENCRYPT and DECRYPT tasks end to end against a real gpg command. The test makes a GnuPG
 * home in a temporary folder, generates a key there, points the encrypt panel settings and three
 * encryption profiles at it, and then launches tasks through Task.launchTask, checking their exit
 * codes and the files they write. Both settings files are shared with other tests, so the finally
 * block puts PASSWORD_METHOD back and stops the gpg-agent that this home started.
 */
package com.galbelor.engine.mods.encrypt.gpg;

import com.galbelor.TestSupport;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.utils.UtilityMethods;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class GpgTasksTest {

	@TempDir
	File tmp;

	/**
	 * Loads the properties file, sets kv as key and value pairs taken two at a time, and saves it
	 * again, so other keys in the file are kept; an odd kv length runs kv[i + 1] past the end.
	 */
	static void set(String path, String... kv) {
		Properties props = UtilityMethods.loadProperties(path);
		for (int i = 0; i < kv.length; i += 2)
			props.setProperty(kv[i], kv[i + 1]);
		UtilityMethods.saveProperties(props, path, null);
	}

	/**
	 * Runs args as a process with GNUPGHOME set to home, discards its merged output, and blocks
	 * until it exits, returning its exit status.
	 */
	int gpg(File home, String... args) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(args).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
		pb.environment().put("GNUPGHOME", home.getPath());
		return pb.start().waitFor();
	}

	@Test
	void encryptThenDecryptWithAKeyOfTheTest() throws Exception {
		File home = new File(tmp, "gnupg");
		home.mkdirs();
		// Limits the directory to its owner, the permissions GnuPG expects of its home; this call
		// throws UnsupportedOperationException on a file system without POSIX permissions.
		Files.setPosixFilePermissions(home.toPath(), java.nio.file.attribute.PosixFilePermissions.fromString("rwx------"));
		// Loopback pinentry lets --passphrase supply the key's passphrase with no prompt; the
		// other arguments give the user id, the algorithm, the usage and no expiry.
		assertEquals(0, gpg(home, "gpg", "--batch", "--passphrase", "secret", "--pinentry-mode", "loopback",
				"--quick-gen-key", "Net Test <net@example.com>", "future-default", "default", "never"));
		// The finally block runs even when an assertion fails, so a failed run still restores the
		// shared setting and stops the agent.
		try {
			set(Paths.ENCRYPT_PANEL_SETTINGS_FILEPATH, "GNUPG_HOME", home.getPath());
			set(Paths.ENCRYPTION_PROFILES_FILEPATH, "netenc_encryptionMethod", "Encrypt",
					"netenc_recipientIdentity", "net@example.com", "netdec_encryptionMethod", "Decrypt",
					"netdec_recipientIdentity", "net@example.com", "netdec_password", "***c2VjcmV0",
					"netdecbad_encryptionMethod", "Decrypt", "netdecbad_recipientIdentity", "net@example.com",
					"netdecbad_password", "wrong");
			File plain = new File(tmp, "plain.txt");
			Files.writeString(plain.toPath(), "secret text");
			// The destination is empty, and the next lines expect the encrypted copy beside the
			// source with ".gpg" appended.
			TestSupport.writeTask("net encrypt", "ENCRYPT", "netenc", plain.getPath(), "");
			assertEquals(0, Task.launchTask("net encrypt"));
			File enc = new File(tmp, "plain.txt.gpg");
			// ISO_8859_1 maps every byte to a character, so the binary output reads without a
			// decoding error before the plaintext is searched for.
			assertTrue(enc.length() > 0 && !Files.readString(enc.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1).contains("secret text"));

			File out = new File(tmp, "out.txt");
			// a wrong passphrase first: a right one stays in gpg-agent's cache
			TestSupport.writeTask("net decrypt bad", "DECRYPT", "netdecbad", enc.getPath(), out.getPath());
			assertNotEquals(0, Task.launchTask("net decrypt bad"));
			TestSupport.writeTask("net decrypt", "DECRYPT", "netdec", enc.getPath(), out.getPath());
			assertEquals(0, Task.launchTask("net decrypt"));
			assertEquals("secret text", Files.readString(out.toPath()));
			// the command scripts, which hold the passphrase in echo mode, are not left behind
			set(Paths.ENCRYPT_PANEL_SETTINGS_FILEPATH, "PASSWORD_METHOD", "ECHO");
			assertEquals(0, Task.launchTask("net decrypt"));
			// Any file named gpgscript_ still in TEMP_FOLDER after the ECHO run would make this
			// count nonzero.
			assertEquals(0, new File(Paths.TEMP_FOLDER).list((d, n) -> n.startsWith("gpgscript_")).length);

			TestSupport.writeTask("net decrypt noprofile", "DECRYPT", "no such profile", enc.getPath(), "");
			// A profile name that is not in the profiles file gives exit code 100.
			assertEquals(100, Task.launchTask("net decrypt noprofile"));
			TestSupport.writeTask("net encrypt nofile", "ENCRYPT", "netenc", new File(tmp, "none").getPath(), "");
			// A source file that does not exist gives exit code 3.
			assertEquals(3, Task.launchTask("net encrypt nofile"));
		} finally {
			set(Paths.ENCRYPT_PANEL_SETTINGS_FILEPATH, "PASSWORD_METHOD", "PASSPHRASE_FILE");
			// The agent was started for this test's GnuPG home; its exit status is ignored.
			gpg(home, "gpgconf", "--kill", "gpg-agent");
		}
	}
}
