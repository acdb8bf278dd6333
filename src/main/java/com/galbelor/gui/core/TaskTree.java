package com.galbelor.gui.core;

import com.galbelor.engine.core.ReadData;
import com.galbelor.gui.MessagesGui;

import java.io.File;

import javax.swing.JOptionPane;

/**
 * Task title and comment rules used by the task editors.
 */
public class TaskTree {

	private TaskTree() {
	}

	/**
	 * A title is valid when it can be a file name and no other task file holds it.
	 * @param path the edited task's file ("" for a new task)
	 * @param quiet false tells the user why a title is refused
	 */
	public static boolean checkValidTitle(String title, String path, boolean quiet) {
		String reason = null;
		if (title == null || title.trim().equals("") || title.matches(".*[\\\\/:*?\"<>|].*")) {
			reason = MessagesGui.getString("TaskTree.invalidTitle");
		} else {
			String other = ReadData.getTaskFilepath(title);
			if (!other.equals("") && !new File(other).getAbsoluteFile().equals(new File(path).getAbsoluteFile()))
				reason = MessagesGui.getString("TaskTree.duplicateTitle");
		}
		if (reason != null && !quiet)
			JOptionPane.showMessageDialog(null, reason + " " + title, MessagesGui.getString("All.error"), JOptionPane.ERROR_MESSAGE);
		return reason == null;
	}

	/**
	 * @return the Task.COMMENT of the task file, "" for a new task
	 */
	public static String getTaskComment(String path) {
		return ReadData.getPar(path, "Task.COMMENT");
	}
}
