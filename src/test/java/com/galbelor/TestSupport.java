package com.galbelor;

import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.core.WriteData;

import java.io.File;
import java.util.Properties;

/**
 * Task files for tests, written as the program writes them.
 */
public class TestSupport {

	/**
	 * Writes data/tasks/<title> with the given type ("TaskTypes.X" or "X") and parameters; par[0]
	 * is the title.
	 */
	public static String writeTask(String title, String type, String... par) {
		Properties props = new Properties();
		props.setProperty(Task.TASK_TYPE, type.startsWith("TaskTypes.") ? type : "TaskTypes." + type);
		props.setProperty(Task.TASK_TITLE, title);
		props.setProperty(Task.PARAMETERS[0], title);
		for (int i = 0; i < par.length; i++)
			props.setProperty(Task.PARAMETERS[i + 1], par[i]);
		String path = Paths.TASKS_FOLDER + File.separator + title;
		WriteData.writeTaskData(path, props);
		return path;
	}
}
