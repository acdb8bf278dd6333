/*
 * Hands a SCRIPT task's properties to TaskPane.updateTaskTable on the event thread. It then checks
 * both the row the pane lists and the task file that ReadData finds by title.
 */
package com.galbelor.gui.core;

import com.galbelor.engine.core.ReadData;
import com.galbelor.engine.core.Task;
import org.junit.jupiter.api.Test;

import java.util.Properties;

import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Tasks tab writes the task an editor hands it and lists it (needs a display: Xvfb).
 */
class TaskPaneTest {

	@Test
	void editorsTaskIsSavedAndListed() throws Exception {
		Properties props = new Properties();
		props.setProperty(Task.TASK_TYPE, "TaskTypes.SCRIPT");
		props.setProperty(Task.TASK_TITLE, "tp script");
		props.setProperty(Task.COMMENT, "tp comment");
		props.setProperty(Task.PARAMETERS[0], "tp script");
		SwingUtilities.invokeAndWait(() -> {
			TaskPane pane = new TaskPane(null);
			TaskPane.updateTaskTable(props, "");
			// Every row is scanned because the new row's position is not fixed; the last match
			// wins.
			int row = -1;
			for (int i = 0; i < pane.model.getRowCount(); i++)
				if (pane.model.getValueAt(i, 1).equals("tp script"))
					row = i;
			assertTrue(row >= 0);
			// Column 0 shows the display name "Script" for TaskTypes.SCRIPT, not the stored type.
			assertEquals("Script", pane.model.getValueAt(row, 0));
			assertEquals("tp comment", pane.model.getValueAt(row, 2));
		});
		String path = ReadData.getTaskFilepath("tp script");
		// DATA_FORMAT was not among the properties handed over, so the saved file gains it on the
		// way.
		assertEquals("TASK_DATA_FORMAT_7", ReadData.getPar(path, "DATA_FORMAT"));
		assertEquals("tp comment", ReadData.getPar(path, Task.COMMENT));
	}
}
