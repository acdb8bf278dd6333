/*
 * Runs DATABASE_SELECT against an H2 in-memory database registered as connection profiles. It
 * checks the CSV output and stored variables, and the exit codes for bad SQL, an unreachable
 * server and an unknown profile.
 */
package com.galbelor.engine.mods.database;

import com.galbelor.TestSupport;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.utils.UtilityMethods;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class DBSelectTaskTest {

	@TempDir
	File tmp;

	@Test
	void selectWritesCsvAndVariables() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections, so the
		// task's own connection sees this table. This connection stays open until the end.
		Connection con = DriverManager.getConnection("jdbc:h2:mem:netdb;DB_CLOSE_DELAY=-1", "sa", "");
		con.createStatement().execute("CREATE TABLE PEOPLE(ID INT, NAME VARCHAR(40));"
				+ "INSERT INTO PEOPLE VALUES (1, 'Ann'), (2, 'Smith, \"Bo\"'), (3, NULL)");
		Properties props = UtilityMethods.loadProperties(Paths.DATABASE_PROFILES_FILEPATH);
		props.setProperty("netdb_driver", "org.h2.Driver");
		props.setProperty("netdb_url", "jdbc:h2:mem:netdb");
		props.setProperty("netdb_username", "sa");
		// This profile points at port 1 on the local host, where the connection is expected to
		// fail.
		props.setProperty("netdbclosed_url", "jdbc:h2:tcp://127.0.0.1:1/none");
		UtilityMethods.saveProperties(props, Paths.DATABASE_PROFILES_FILEPATH, null);
		File csv = new File(tmp, "people.csv");
		TestSupport.writeTask("net db", "DATABASE_SELECT", "netdb", "SELECT ID, NAME FROM PEOPLE ORDER BY ID", csv.getPath(), "true");
		assertEquals(0, Task.launchTask("net db"));
		// The field with a comma is quoted with its inner quotes doubled, and NULL becomes an
		// empty field. Every line, the last included, ends with Paths.line.
		assertEquals(String.join(Paths.line, "ID,NAME", "1,Ann", "2,\"Smith, \"\"Bo\"\"\"", "3,", ""), Files.readString(csv.toPath()));
		assertEquals("3", GetVariables.getValue("net db::RowCount"));
		// A column variable holds the first row's value.
		assertEquals("Ann", GetVariables.getValue("net db::NAME"));

		TestSupport.writeTask("net db badsql", "DATABASE_SELECT", "netdb", "SELECT * FROM NO_SUCH_TABLE", "", "");
		// Bad SQL gives 1, an unreachable server 2 and an unknown profile 100.
		assertEquals(1, Task.launchTask("net db badsql"));
		TestSupport.writeTask("net db closed", "DATABASE_SELECT", "netdbclosed", "SELECT 1", "", "");
		assertEquals(2, Task.launchTask("net db closed"));
		TestSupport.writeTask("net db noprofile", "DATABASE_SELECT", "no such profile", "SELECT 1", "", "");
		assertEquals(100, Task.launchTask("net db noprofile"));
		con.close();
	}
}
