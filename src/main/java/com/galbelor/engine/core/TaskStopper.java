package com.galbelor.engine.core;

import java.util.Vector;

/**
 * Lets a running task instance be stopped, paused and continued from outside (web interface,
 * task tester). A task polls checkPoint() and ends when it answers SHOULD_STOP; pauseTask()
 * holds it inside checkPoint() until continueTask() or stopTask().
 */
public class TaskStopper {
	public static final int SHOULD_CONTINUE = 0;
	public static final int SHOULD_STOP = 1;

	/** Stoppers of the task instances that have not ended yet. */
	private static final Vector STOPPERS = new Vector();

	private final String taskTitle;
	private final int instance;
	private boolean stopRequested = false;
	private boolean paused = false;
	private boolean stopped = false;
	private String lastResponse = "";

	/**
	 * Registers a stopper for one run of a task.
	 */
	public TaskStopper(String taskTitle, int instance) {
		this.taskTitle = taskTitle;
		this.instance = instance;
		STOPPERS.add(this);
	}

	/**
	 * @return the stoppers of the running instances of a task
	 */
	public static Vector getTaskStoppers(String taskTitle) {
		Vector v = new Vector();
		synchronized (STOPPERS) {
			for (int i = 0; i < STOPPERS.size(); i++) {
				TaskStopper ts = (TaskStopper) STOPPERS.get(i);
				if (ts.taskTitle.equals(taskTitle))
					v.add(ts);
			}
		}
		return v;
	}

	/**
	 * @return the stopper of the highest instance of a task, or null
	 */
	public static TaskStopper getNewestTaskStopper(String taskTitle) {
		TaskStopper newest = null;
		Vector v = getTaskStoppers(taskTitle);
		for (int i = 0; i < v.size(); i++) {
			TaskStopper ts = (TaskStopper) v.get(i);
			if (newest == null || ts.instance > newest.instance)
				newest = ts;
		}
		return newest;
	}

	public int getInstance() {
		return instance;
	}

	public String getLastResponse() {
		return lastResponse;
	}

	public synchronized void stopTask() {
		stopRequested = true;
		paused = false;
		lastResponse = stopped ? "Task already ended: " + taskTitle
				: "Stop requested for task: " + taskTitle + " instance " + instance;
		notifyAll();
	}

	public synchronized void pauseTask() {
		if (!stopped)
			paused = true;
		lastResponse = stopped ? "Task already ended: " + taskTitle
				: "Pause requested for task: " + taskTitle + " instance " + instance;
	}

	public synchronized void continueTask() {
		paused = false;
		lastResponse = stopped ? "Task already ended: " + taskTitle
				: "Continue requested for task: " + taskTitle + " instance " + instance;
		notifyAll();
	}

	/**
	 * Called by the task between units of work. Waits while the task is paused.
	 * @return SHOULD_STOP or SHOULD_CONTINUE
	 */
	public synchronized int checkPoint() {
		while (paused && !stopRequested) {
			try {
				wait(1000);
			} catch (InterruptedException e) {
				break;
			}
		}
		return stopRequested ? SHOULD_STOP : SHOULD_CONTINUE;
	}

	/**
	 * Marks the instance as ended (stopped or finished) and drops it from the running stoppers.
	 */
	public synchronized void setTaskStopped(boolean stopped) {
		this.stopped = stopped;
		if (stopped) {
			if (stopRequested)
				lastResponse = "Task stopped: " + taskTitle + " instance " + instance;
			STOPPERS.remove(this);
		}
	}
}
