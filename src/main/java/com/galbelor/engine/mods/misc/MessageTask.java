package com.galbelor.engine.mods.misc;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.awt.GraphicsEnvironment;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * <p>
 * Description: Message Task. Shows a message in a dialog that closes by itself after a set time
 * and writes it to the logs. Without a display the message is only logged.
 * </p>
 * par: [1] message ("*EOL*" starts a new line), [2] seconds until the dialog closes (empty: 60).
 * Sets <title>::Response to OK (closed by the user) or TIMEOUT (closed after the time).
 */
public class MessageTask extends Thread {

	public static final String OK_RESPONSE = "OK";
	public static final String TIMEOUT_RESPONSE = "TIMEOUT";
	static final int DEFAULT_SECONDS = 60;

	String taskTitle;

	String header;

	File taskLogFile;

	String message;

	int seconds;

	String[] par;

	public int exitCode = 0;

	public void run() {
		messageTask(par);
	}

	public MessageTask(String[] par) {
		this.par = par;
	}

	/**
	 * Exit codes: 0 shown (or logged without a display), 100 invalid parameters, 1 error.
	 */
	int messageTask(String[] par) {
		exitCode = 0;
		String taskType = "TaskTypes.MESSAGE";
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
		try {
			message = UtilityMethods.replaceString(GetVariables.parseVariables(par[1]), "*EOL*", Paths.line);
			seconds = getSeconds(GetVariables.parseVariables(par[2]));
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(Messages.getString("MessageTask.invSecMsg") + par[2]);
			return exitCode = 100;
		}
		VariableUtilities.setDynamicVariable(taskTitle + "::Response", "");
		logResponseData(message);
		if (GraphicsEnvironment.isHeadless()) {
			logResponseData(Messages.getString("MessageTask.headlessMsg"));
			return exitCode;
		}
		try {
			String response = showMessage(Messages.getString(taskType) + " - " + taskTitle, message, seconds);
			VariableUtilities.setDynamicVariable(taskTitle + "::Response", response);
			logResponseData(Messages.getString("MessageTask.closedMsg") + response);
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.toString());
			exitCode = 1;
		}
		return exitCode;
	}

	/**
	 * @return the seconds of the text, DEFAULT_SECONDS when it is empty
	 * @throws NumberFormatException when the text is not a number above 0
	 */
	static int getSeconds(String text) {
		if (text.trim().equals(""))
			return DEFAULT_SECONDS;
		int s = Integer.parseInt(text.trim());
		if (s < 1)
			throw new NumberFormatException(text);
		return s;
	}

	/**
	 * Shows the message in a dialog and waits until the user closes it or the seconds have
	 * passed; the dialog is then closed.
	 *
	 * @return OK_RESPONSE or TIMEOUT_RESPONSE
	 */
	static String showMessage(final String title, final String message, int seconds) throws Exception {
		final JDialog[] dialog = new JDialog[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JOptionPane pane = new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE);
				dialog[0] = pane.createDialog(null, title);
				dialog[0].setModal(false);
				dialog[0].setAlwaysOnTop(true);
				dialog[0].setVisible(true);
			}
		});
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (dialog[0].isVisible() && System.currentTimeMillis() < end)
			Thread.sleep(100);
		String response = dialog[0].isVisible() ? TIMEOUT_RESPONSE : OK_RESPONSE;
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				dialog[0].dispose();
			}
		});
		return response;
	}

	// log output to console and task log
	void logResponseData(String message) {
		message = header + message;
		Log.log(Log.out, message);
		Log.log(taskLogFile, message);
	}
}
