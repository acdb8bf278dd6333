package com.galbelor;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.ValidTaskTypes;
import com.galbelor.gui.MessagesGui;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Every literal key that the main sources pass to Messages or MessagesGui, and every task type
 * that ValidTaskTypes accepts, has a text in its bundle (a missing key shows as "!key!").
 */
class MessageKeysTest {

	private static final Pattern CALL = Pattern.compile(
			"(?<!\\w)(Messages|MessagesGui)\\s*\\.\\s*getString\\s*\\(\\s*\"([^\"\\\\]*)\"\\s*\\)");
	private static final Pattern TYPE = Pattern.compile("\"(TaskTypes\\.[\\w-]+)\"");

	@Test
	void everyLiteralKeyAndValidTaskTypeHasAText() throws IOException {
		// Surefire names the project folder in "basedir"
		Path root = Path.of(System.getProperty("basedir", "")).toAbsolutePath();
		List<String> missing = new ArrayList<>();
		int calls = 0;
		for (Path dir : List.of(root, root.resolve("stubs"))) {
			try (Stream<Path> files = Files.walk(dir.resolve("src/main/java"))) {
				for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
					String text = new String(Files.readAllBytes(f), StandardCharsets.ISO_8859_1);
					Matcher m = CALL.matcher(text);
					for (; m.find(); calls++)
						check(m.group(1).equals("MessagesGui"), m.group(2), f, missing);
					for (m = TYPE.matcher(text); m.find();)
						if (ValidTaskTypes.isValidTaskType(m.group(1)))
							check(false, m.group(1), f, missing);
				}
			}
		}
		assertTrue(calls > 100, "message calls found under " + root);
		assertTrue(missing.isEmpty(), "keys without a text: " + missing);
	}

	private static void check(boolean gui, String key, Path file, List<String> missing) {
		String text = gui ? MessagesGui.getString(key) : Messages.getString(key);
		if (text.equals("!" + key + "!"))
			missing.add((gui ? "gui " : "engine ") + key + " (" + file.getFileName() + ")");
	}

	/** EngineSettings stores the key that Messages.getKey finds for the text chosen in its combo boxes. */
	@Test
	void engineSettingsChoicesMapBackToTheirKeys() {
		for (String key : new String[] {"Schedule.ERROR_LOG_ONLY", "Schedule.ERROR_RESCHEDULE_TASK",
				"Schedule.ERROR_RESCHEDULE_ALL_TASKS", "Task.NORMAL_PRIORITY", "Task.MIN_PRIORITY", "Task.MAX_PRIORITY"})
			assertEquals(key, Messages.getKey(Messages.getString(key)));
	}
}
