/*
 * Writes three small files to a temp folder and runs TEXT_SEARCH tasks over them. The tasks vary
 * the file pattern, case sensitivity and regular-expression switches, and the test checks the exit
 * code and the variables a hit sets.
 */
package com.galbelor.engine.mods.text;

import com.galbelor.TestSupport;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.mods.var.GetVariables;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

class TextSearchTaskTest {

	@Test
	void findsTextInMatchingFilesOnly(@TempDir File tmp) throws Exception {
		Files.writeString(new File(tmp, "a.txt").toPath(), "first\nan ERROR here\nlast\n");
		Files.writeString(new File(tmp, "b.txt").toPath(), "nothing\n");
		Files.writeString(new File(tmp, "c.log").toPath(), "error too\n");
		TestSupport.writeTask("text search", "TEXT_SEARCH", tmp.getPath(), "*.txt", "false", "error", "false", "false");
		// The case-insensitive "error" hits only a.txt: b.txt has no such text, and c.log is
		// outside *.txt. So FilesFound is 1, and a run with a hit returns -100, not 0.
		assertEquals(-100, Task.launchTask("text search"));
		assertEquals("1", GetVariables.getValue("text search::FilesFound"));
		// Each found file name is prefixed with #.
		assertEquals("#a.txt", GetVariables.getValue("text search::FoundFileNames"));
		assertEquals("an ERROR here", GetVariables.getValue("text search::FirstFoundLine"));

		// Case-sensitive: "error" is not in a.txt.
		TestSupport.writeTask("text search case", "TEXT_SEARCH", tmp.getPath(), "*.txt", "false", "error", "true", "false");
		assertEquals(0, Task.launchTask("text search case"));

		// Here the first parameter is a single file with no pattern. The case-sensitive regex
		// matches "error" at the start of the line, with "." standing for the "o".
		TestSupport.writeTask("text search regex", "TEXT_SEARCH", new File(tmp, "c.log").getPath(), "", "",
				"^err.r\\b", "true", "true");
		assertEquals(-100, Task.launchTask("text search regex"));
	}
}
