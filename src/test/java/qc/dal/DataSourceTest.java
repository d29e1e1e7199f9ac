/*
 * Tests the DATASOURCE connection type. Before any test, one MariaDbDataSource is bound under each
 * app server's JNDI name in the in-memory naming of MemoryInitialContextFactory, and then DAL
 * connects by APP_SERVER and data source name.
 */
package qc.dal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mariadb.jdbc.MariaDbDataSource;

import qc.dal.example.Example;
import qc.dal.exception.DBConnectionException;
import qc.dal.stubs.MemoryInitialContextFactory;

/**
 * DATASOURCE connections, looked up in the stand-in naming of stubs/ under each app server's name.
 */
public class DataSourceTest {

	/**
	 * Each pair holds an APP_SERVER value and the full name it is bound under. The map passes only
	 * the short name, such as "JBOSSDS", so DAL must build the rest of the name to find the
	 * binding.
	 */
	static final String[][] NAMES = { { "JBOSS", "java:/JBOSSDS" }, { "TOMCAT", "java:/comp/env/jdbc/TOMCATDS" },
			{ "WEBSPHERE", "jdbc/WEBSPHEREDS" }, { "WEBLOGIC", "WEBLOGICDS" } };

	@BeforeClass
	public static void bindDataSources() throws Exception {
		// This must be set before any InitialContext is created, because each new context reads
		// the factory from this property.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, MemoryInitialContextFactory.class.getName());
		Example.loadSample();
		Map connectionMap = Example.connectionMap("MSSQLSERVER");
		// Unlike the connection map, this url carries the database in its path.
		MariaDbDataSource dataSource = new MariaDbDataSource("jdbc:mariadb://" + connectionMap.get("DB_SERVERIP")
				+ ":" + connectionMap.get("DB_SERVERPORT") + "/" + Example.DATABASE);
		dataSource.setUser((String) connectionMap.get("DB_USERNAME"));
		dataSource.setPassword((String) connectionMap.get("DB_PASSWORD"));
		for (int i = 0; i < NAMES.length; ++i) {
			new InitialContext().bind(NAMES[i][1], dataSource);
		}
	}

	static Map dataSourceMap(String appServer, String dataSourceName) {
		Map connectionMap = Example.connectionMap("MSSQLSERVER");
		connectionMap.put("DB_CONNECTIONTYPE", "DATASOURCE");
		connectionMap.put("APP_SERVER", appServer);
		connectionMap.put("DB_DATASOURCENAME", dataSourceName);
		return connectionMap;
	}

	@Test
	public void eachAppServerFindsItsDataSource() throws Exception {
		for (int i = 0; i < NAMES.length; ++i) {
			// Every server should count 2 items priced at most 50.
			assertEquals(NAMES[i][0], 2, ProcedureTest.countItems(dataSourceMap(NAMES[i][0], NAMES[i][0] + "DS"), "50"));
		}
	}

	@Test
	public void unboundNameIsRefused() {
		try {
			// An empty parameter list is enough, because the lookup fails before any call.
			new DAL().processSPROC(Example.SQL_PROCEDURE, new ArrayList(), dataSourceMap("JBOSS", "MISSINGDS"));
			fail("connected through an unbound name");
		} catch (DBConnectionException e) {
			assertEquals("Not Connect with database", e.getMessage());
		}
	}
}
