package com.galbelor.engine.mods.windows;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * <p>
 * Description: base of the tasks that run an outside program and wait for it. The program's
 * output goes to the task log and its exit value is the task's exit code.
 * </p>
 * The commands of the hosts (Office applications, shell, shutdown, document opener, ...) are kept
 * in the settings file externalProcessSettings.jsd, one key per command; a key that is missing or
 * empty there means its default, the real command.
 */
public abstract class ExternalProcessTask extends Thread {

	public static final String SHELL_COMMAND = "SHELL_COMMAND";
	public static final String OPEN_DOCUMENT_COMMAND = "OPEN_DOCUMENT_COMMAND";
	public static final String SHUTDOWN_COMMAND = "SHUTDOWN_COMMAND";
	public static final String RESTART_COMMAND = "RESTART_COMMAND";
	public static final String LOG_OFF_COMMAND = "LOG_OFF_COMMAND";
	public static final String ACCESS_COMMAND = "ACCESS_COMMAND";
	public static final String EXCEL_COMMAND = "EXCEL_COMMAND";
	public static final String WORD_COMMAND = "WORD_COMMAND";
	public static final String POWERPOINT_COMMAND = "POWERPOINT_COMMAND";
	public static final String MACRO_PLAYER_COMMAND = "MACRO_PLAYER_COMMAND";
	public static final String MAC_OPEN_COMMAND = "MAC_OPEN_COMMAND";
	public static final String PRINT_COMMAND = "PRINT_COMMAND";

	static final String[][] DEFAULT_COMMANDS = {
		{ SHELL_COMMAND, "cmd.exe /c" },
		{ OPEN_DOCUMENT_COMMAND, "xdg-open" },
		{ SHUTDOWN_COMMAND, "shutdown -h now" },
		{ RESTART_COMMAND, "shutdown -r now" },
		{ LOG_OFF_COMMAND, "loginctl terminate-session \"\"" },
		{ ACCESS_COMMAND, "msaccess.exe" },
		{ EXCEL_COMMAND, "excel.exe" },
		{ WORD_COMMAND, "winword.exe" },
		{ POWERPOINT_COMMAND, "powerpnt.exe" },
		{ MACRO_PLAYER_COMMAND, "MacroPlayer.exe" },
		{ MAC_OPEN_COMMAND, "open -a" },
		{ PRINT_COMMAND, "lp" } };

	protected String[] par;

	protected String taskType;

	protected String taskTitle;

	protected String header;

	protected File taskLogFile;

	public int exitCode = 0;

	protected ExternalProcessTask(String[] par, String taskType) {
		this.par = par;
		this.taskType = taskType;
	}

	public void run() {
		externalProcessTask();
	}

	/**
	 * Exit codes: those of runTask, 101 when the program could not be started or another error
	 * occurred (the message is kept in <title>::ErrorMsg).
	 */
	int externalProcessTask() {
		exitCode = 0;
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
		VariableUtilities.setDynamicVariable(taskTitle + "::ErrorMsg", "");
		try {
			exitCode = runTask();
		} catch (Exception e) {
			Log.debug(e);
			String error = Messages.getString("ExternalProcessTask.errMsg") + e.getLocalizedMessage();
			logResponseData(error);
			VariableUtilities.setDynamicVariable(taskTitle + "::ErrorMsg", error);
			exitCode = 101;
		}
		return exitCode;
	}

	/**
	 * Reads the parameters, runs the program(s) and returns the exit code.
	 */
	protected abstract int runTask() throws Exception;

	/**
	 * @return the command line kept under the key, or its default
	 */
	public static String getCommandSetting(String key) {
		Properties props = UtilityMethods.loadProperties(Paths.EXTERNAL_PROCESS_SETTINGS_FILEPATH);
		String value = props == null ? null : props.getProperty(key);
		if (value != null && !value.trim().equals(""))
			return value.trim();
		for (int i = 0; i < DEFAULT_COMMANDS.length; i++) {
			if (DEFAULT_COMMANDS[i][0].equals(key))
				return DEFAULT_COMMANDS[i][1];
		}
		return "";
	}

	/**
	 * @return the command of the setting split into its words
	 */
	protected static List<String> getCommand(String key) {
		return splitCommandLine(getCommandSetting(key));
	}

	/**
	 * Splits a command line into words at blanks; text in double quotes is one word (the quotes
	 * are dropped, "" is an empty word). For example: copy "a b" c gives copy, a b and c.
	 */
	public static List<String> splitCommandLine(String line) {
		List<String> words = new ArrayList<String>();
		StringBuffer word = new StringBuffer();
		boolean inWord = false;
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '"') {
				quoted = !quoted;
				inWord = true;
			} else if (!quoted && Character.isWhitespace(c)) {
				if (inWord)
					words.add(word.toString());
				word.setLength(0);
				inWord = false;
			} else {
				word.append(c);
				inWord = true;
			}
		}
		if (inWord)
			words.add(word.toString());
		return words;
	}

	/**
	 * Runs a program in a folder (null: the current one), writes its output to the task log and
	 * waits for it.
	 *
	 * @return the exit value of the program
	 * @throws IOException when the program cannot be started
	 */
	protected int runProcess(List<String> command, File dir) throws IOException, InterruptedException {
		logResponseData(Messages.getString("ExternalProcessTask.runMsg") + command);
		ProcessBuilder pb = new ProcessBuilder(command);
		if (dir != null)
			pb.directory(dir);
		pb.redirectErrorStream(true);
		final Process process = pb.start();
		process.getOutputStream().close();
		// The output is read beside the wait: a program that hands the work to another one (a
		// document opener) may leave the output open after it has ended.
		Thread reader = new Thread() {
			public void run() {
				try {
					BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
					String line;
					while ((line = br.readLine()) != null)
						logResponseData(line);
				} catch (IOException e) {
					Log.debug(e);
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
		int code = process.waitFor();
		reader.join(2000);
		logResponseData(Messages.getString("ExternalProcessTask.exiCodMsg") + code);
		return code;
	}

	/**
	 * Logs the message and returns 3: the folder does not exist.
	 */
	protected int invalidFolder(String folder) {
		logResponseData(Messages.getString("ExternalProcessTask.invDirMsg") + folder);
		return 3;
	}

	/**
	 * Logs the message and returns 100: a parameter the task needs is empty.
	 */
	protected int missingParameter(String message) {
		logResponseData(message);
		return 100;
	}

	// log output to console and task log
	protected void logResponseData(String message) {
		message = header + message;
		Log.log(Log.out, message);
		Log.log(taskLogFile, message);
	}
}
