/*
 * Runs the VARIABLES, VARIABLES_OUTPUT, VARIABLES_MANIPULATE and VARIABLES_MATH task types through
 * the engine and reads the results from the shared variable store with GetVariables. The store is
 * shared across tests, so each test sets the variables it reads before launching.
 */
package com.galbelor.engine.mods.var;

import com.galbelor.TestSupport;
import com.galbelor.engine.core.Task;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

class VariableTasksTest {

	@Test
	void variablesAreSetAndWrittenToAFile(@TempDir File tmp) throws Exception {
		// Pairs are written as name|#|value and each ends with |@|. The second value refers to
		// varCity, set earlier in the same list, so assignments take effect in order. A name may
		// carry a task prefix, as in "var set::Own".
		TestSupport.writeTask("var set", "VARIABLES",
				"varCity|#|Lyon|@|varGreeting|#|hello %varCity%|@|var set::Own|#|7|@|");
		assertEquals(0, Task.launchTask("var set"));
		assertEquals("hello Lyon", GetVariables.getValue("varGreeting"));
		assertEquals("7", GetVariables.getValue("var set::Own"));

		File out = new File(tmp, "vars.txt");
		TestSupport.writeTask("var output", "VARIABLES_OUTPUT", out.getPath(), "varCity, var set::Own", "false");
		assertEquals(0, Task.launchTask("var output"));
		// The second launch still leaves only two lines, so with "false" the file is written anew
		// rather than appended to.
		assertEquals(0, Task.launchTask("var output"));
		// One name=value line per listed variable, in the order of the list.
		assertEquals(java.util.List.of("varCity=Lyon", "var set::Own=7"), Files.readAllLines(out.toPath()));
	}

	@Test
	void manipulateAppliesOneOperation() {
		UserVariable.setUserVariable("varText", "  Hello World ");
		// With an empty last parameter the trimmed text is written back to varText itself.
		TestSupport.writeTask("var trim", "VARIABLES_MANIPULATE", "varText", VariablesManipulateTask.TRIM, "", "", "");
		assertEquals(0, Task.launchTask("var trim"));
		assertEquals("Hello World", GetVariables.getValue("varText"));

		// Substring from index 6 of "Hello World" is "World". The last parameter names the
		// variable that receives it.
		TestSupport.writeTask("var sub", "VARIABLES_MANIPULATE", "varText", VariablesManipulateTask.SUBSTRING, "6", "",
				"varWord");
		assertEquals(0, Task.launchTask("var sub"));
		assertEquals("World", GetVariables.getValue("varWord"));

		TestSupport.writeTask("var sub bad", "VARIABLES_MANIPULATE", "varText", VariablesManipulateTask.SUBSTRING, "40",
				"", "varWord");
		// Start index 40 is past the 11-character text, so the task returns 2 and varWord keeps
		// "World".
		assertEquals(2, Task.launchTask("var sub bad"));
		assertEquals("World", GetVariables.getValue("varWord"));

		TestSupport.writeTask("var bad op", "VARIABLES_MANIPULATE", "varText", "REVERSE", "", "", "");
		// An operation name the task does not know gives 100.
		assertEquals(100, Task.launchTask("var bad op"));
	}

	@Test
	void mathComputesAndReportsErrors() {
		UserVariable.setUserVariable("varCount", "7");
		// %varCount% is replaced by 7, and 7 / 2 = 3.5. The result goes to varHalf and to the
		// task's own Result.
		TestSupport.writeTask("var math", "VARIABLES_MATH", "%varCount%", "/", "2", "varHalf");
		assertEquals(0, Task.launchTask("var math"));
		assertEquals("3.5", GetVariables.getValue("varHalf"));
		assertEquals("3.5", GetVariables.getValue("var math::Result"));

		TestSupport.writeTask("var math zero", "VARIABLES_MATH", "%varCount%", "/", "0", "varHalf");
		// Dividing by zero returns 3 and leaves varHalf unchanged.
		assertEquals(3, Task.launchTask("var math zero"));
		assertEquals("3.5", GetVariables.getValue("varHalf"));

		TestSupport.writeTask("var math nan", "VARIABLES_MATH", "%varMissing%", "*", "2", "");
		// The unset variable leaves a non-numeric operand, which returns 2 with a non-empty
		// ErrorMsg.
		assertEquals(2, Task.launchTask("var math nan"));
		assertNotEquals("", GetVariables.getValue("var math nan::ErrorMsg"));

		TestSupport.writeTask("var math op", "VARIABLES_MATH", "1", "^", "2", "");
		// An operator the task does not support gives 100.
		assertEquals(100, Task.launchTask("var math op"));
	}
}
