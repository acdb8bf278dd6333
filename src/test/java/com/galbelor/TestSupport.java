package com.galbelor;

import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.core.WriteData;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Properties;

/**
 * Task files for tests, written as the program writes them, and the FTP server of the FTP tests.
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

	/**
	 * Starts an FTP server on a free port of 127.0.0.1 with one user who may write below home.
	 */
	public static FtpServer startFtpServer(File home, String user, String password) throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		factory.setUserManager(users.createUserManager());
		BaseUser u = new BaseUser();
		u.setName(user);
		u.setPassword(password);
		u.setHomeDirectory(home.getPath());
		u.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		factory.getUserManager().save(u);
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}

	public static int ftpPort(FtpServer server) {
		return ((DefaultFtpServer) server).getListener("default").getPort();
	}
}
