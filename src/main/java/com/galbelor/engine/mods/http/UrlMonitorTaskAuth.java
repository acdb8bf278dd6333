package com.galbelor.engine.mods.http;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers servers and proxies that ask for a login with the username and password of a URL
 * monitor task; none when the task has no username.
 */
public class UrlMonitorTaskAuth extends Authenticator {

	UrlMonitorTask task;

	public UrlMonitorTaskAuth(UrlMonitorTask task) {
		this.task = task;
	}

	protected PasswordAuthentication getPasswordAuthentication() {
		if (task.username == null || task.username.equals(""))
			return null;
		return new PasswordAuthentication(task.username, task.password == null ? new char[0] : task.password.toCharArray());
	}
}
