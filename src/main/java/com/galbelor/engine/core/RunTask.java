package com.galbelor.engine.core;

/**
 * Runs a task by its title through Task.launchTask, either in a thread of its own or in the
 * caller's thread.
 */
public class RunTask extends Thread {
	private String taskTitle;

	/**
	 * Starts the task in a new thread and returns at once.
	 */
	public void runTask(String taskTitle) {
		RunTask rt = new RunTask();
		rt.taskTitle = taskTitle;
		rt.start();
	}

	/**
	 * Runs the task and waits for it.
	 * @return the task's exit code
	 */
	public int runScriptTask(String taskTitle) {
		return Task.launchTask(taskTitle);
	}

	public void run() {
		Task.launchTask(taskTitle);
	}
}
