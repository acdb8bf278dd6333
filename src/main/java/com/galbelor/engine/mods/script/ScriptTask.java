package com.galbelor.engine.mods.script;

import bsh.EvalError;
import bsh.Interpreter;

import com.galbelor.engine.core.Paths;
import com.galbelor.engine.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Task type: Script. Runs the BeanShell script that the Scripts editor saved in
 * Paths.SCRIPTS_FOLDER under the task title. The static methods of Script are the API the
 * script calls.
 *
 * par[0] task title (also the name of the script file), par[1] "true" sends what the script
 * prints (print(), System.out, System.err) to the task log; any other value leaves it on the
 * engine's console.
 *
 * Exit codes: 0, or the int the script leaves in its variable exitCode; 1 when the script
 * throws or has an error; 101 when the script file is missing.
 */
public class ScriptTask extends Thread {

	private String[] par;

	public int exitCode;

	/**
	 * Where System.out and System.err go for the threads of a script that redirects its output.
	 * Threads the script starts inherit it.
	 */
	private static final InheritableThreadLocal<PrintStream> TARGET = new InheritableThreadLocal<PrintStream>();

	public ScriptTask(String[] par) {
		this.par = par;
	}

	public void run() {
		exitCode = 0;
		String taskTitle = par[0];
		File taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
		File script = new File(Paths.SCRIPTS_FOLDER + File.separator + taskTitle);
		if (!script.isFile()) {
			logResponseData(taskLogFile, "Script file not found: " + script.getPath());
			exitCode = 101;
			return;
		}
		boolean redirect = par[1].equals("true");
		PrintStream taskLog = null;
		try {
			Interpreter interpreter = new Interpreter();
			if (redirect) {
				taskLog = new PrintStream(new TaskLogStream(taskLogFile), true);
				interpreter.setOut(taskLog);
				interpreter.setErr(taskLog);
				routeSystemStreams();
				TARGET.set(taskLog);
			}
			interpreter.source(script.getAbsolutePath());
			Object ec = interpreter.get("exitCode");
			if (ec instanceof Integer) {
				exitCode = ((Integer) ec).intValue();
			}
		} catch (EvalError e) {
			logResponseData(taskLogFile, "Script error: " + e.getMessage());
			exitCode = 1;
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(taskLogFile, "Script error: " + e.toString());
			exitCode = 1;
		} finally {
			TARGET.remove();
			if (taskLog != null) {
				taskLog.close();
			}
		}
	}

	private void logResponseData(File taskLogFile, String s) {
		Log.log(Log.out, s);
		Log.log(taskLogFile, s);
	}

	/**
	 * Puts a stream in front of System.out and System.err, once, that hands each write of a
	 * redirected script thread to that script's task log and every other write to the stream
	 * that was there before.
	 */
	private static synchronized void routeSystemStreams() {
		if (!(System.out instanceof RoutedStream)) {
			System.setOut(new RoutedStream(System.out));
		}
		if (!(System.err instanceof RoutedStream)) {
			System.setErr(new RoutedStream(System.err));
		}
	}

	private static class RoutedStream extends PrintStream {
		RoutedStream(final PrintStream original) {
			super(new OutputStream() {
				public void write(int b) throws IOException {
					PrintStream target = TARGET.get();
					(target != null ? target : original).write(b);
				}

				public void write(byte[] b, int off, int len) throws IOException {
					PrintStream target = TARGET.get();
					(target != null ? target : original).write(b, off, len);
				}

				public void flush() throws IOException {
					PrintStream target = TARGET.get();
					(target != null ? target : original).flush();
				}
			}, true);
		}
	}

	/**
	 * Writes each complete line to the task log.
	 */
	private static class TaskLogStream extends OutputStream {
		private final File taskLogFile;
		private final ByteArrayOutputStream line = new ByteArrayOutputStream();

		TaskLogStream(File taskLogFile) {
			this.taskLogFile = taskLogFile;
		}

		public synchronized void write(int b) {
			if (b == '\n') {
				flushLine();
			} else if (b != '\r') {
				line.write(b);
			}
		}

		/**
		 * A line left without its line end is written when the script ends.
		 */
		public synchronized void close() {
			flushLine();
		}

		private void flushLine() {
			if (line.size() > 0) {
				Log.log(taskLogFile, line.toString());
				line.reset();
			}
		}
	}
}
