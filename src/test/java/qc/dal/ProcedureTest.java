/*
 * Runs the procedures of sample.sql through DAL on the MariaDB named by the db.* system
 * properties, loading the sample again before each test. The tests cover the SQL Server path
 * (OUTPUT values, result sets grouped by POS, and the logged EXEC script and map), the Oracle path
 * (CLOB, BLOB and ref cursor), number binding on both paths, a connection owned by the caller, and
 * DBConnection's transaction helpers. The helpers turn rows into "POS:NAME;" text and look for
 * open files under /proc, which ties one test to Linux.
 */
package qc.dal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import qc.dal.dto.ParameterDTO;
import qc.dal.example.Example;
import qc.dal.exception.DBConnectionException;
import qc.dal.util.DBConnection;

/**
 * Procedures called through DAL on MariaDB, which stands in for SQL Server and Oracle.
 */
public class ProcedureTest {

	@Before
	public void loadSample() throws Exception {
		Example.loadSample();
	}

	/** The OUTPUT count of PR_SQL_ITEMS, called through a connection of its own. */
	static Object countItems(Map connectionMap, String maxPrice) throws Exception {
		// After the call, the OUTPUT at index 1 holds the count.
		ArrayList colParameter = Example.sqlParameters(maxPrice);
		new DAL().processSPROC(Example.SQL_PROCEDURE, colParameter, connectionMap);
		return DALTest.value(colParameter, 1);
	}

	static String names(Object rows) {
		String names = "";
		for (int i = 0; i < ((List) rows).size(); ++i) {
			Map row = (Map) ((List) rows).get(i);
			// Each row is a map keyed by column name; e.g. POS 1 and PEN give "1:PEN;".
			names += row.get("POS") + ":" + row.get("ITEM_NAME") + ";";
		}
		return names;
	}

	/** Whether this process still holds the file open. */
	static boolean isOpen(File file) throws Exception {
		// Each entry of /proc/self/fd is a link to a file this process holds open; canonical paths
		// resolve the link for the comparison.
		File[] descriptors = new File("/proc/self/fd").listFiles();
		for (int i = 0; i < descriptors.length; ++i) {
			if (descriptors[i].getCanonicalPath().equals(file.getCanonicalPath())) {
				return true;
			}
		}
		return false;
	}

	/** The sum that PR_ADD_NUMBERS returns for a BIGINT, a NUMERIC and a FLOAT. */
	static Object addNumbers(String dbServer, String big, String decimal, String single) throws Exception {
		boolean oracle = "ORACLE".equals(dbServer);
		// The Oracle path uses the IN and IN OUT directions and the SQL Server path uses INPUT and
		// OUTPUT; the sum comes back in the fourth parameter.
		ArrayList colParameter = DALTest.parameters(new ParameterDTO(1, oracle ? "IN" : "INPUT", Types.BIGINT, big),
				new ParameterDTO(2, oracle ? "IN" : "INPUT", Types.NUMERIC, decimal),
				new ParameterDTO(3, oracle ? "IN" : "INPUT", Types.FLOAT, single),
				new ParameterDTO(4, oracle ? "IN OUT" : "OUTPUT", Types.NUMERIC, null));
		new DAL().processSPROC("{call " + Example.DATABASE + ".PR_ADD_NUMBERS(?,?,?,?)}", colParameter,
				Example.connectionMap(dbServer));
		return DALTest.value(colParameter, 3);
	}

	@Test
	public void sqlServerPathReturnsOutputAndRowsByPos() throws Exception {
		StringWriter log = DALTest.captureLog();
		ArrayList colParameter = Example.sqlParameters("50");
		new DAL().processSPROC(Example.SQL_PROCEDURE, colParameter, Example.connectionMap("MSSQLSERVER"));
		// With a max price of 50, two items qualify, and the OUTPUT comes back as an Integer.
		assertEquals(2, DALTest.value(colParameter, 1));
		assertEquals("1:PEN;1:BOOK;", names(DALTest.value(colParameter, 2)));
		assertEquals("2:LAMP;", names(DALTest.value(colParameter, 3)));
		// The logged EXEC passes the INPUT quoted, the OUTPUT as @V_1, and the POS values as
		// literals.
		assertTrue(log.toString(), log.toString().contains("EXEC   " + Example.DATABASE + ".PR_SQL_ITEMS\r\n'50'\r\n"
				+ ",@V_1  OUTPUT\r\n,'1'\r\n,'2'\r\n"));
		assertTrue(log.toString(), log.toString().contains("DB_SERVER= MSSQLSERVER;"));
		// Each parameter is logged as "Serial= ,Type= ,DataType= ,Value= ;". Types.INTEGER is 4.
		assertTrue(log.toString(), log.toString().contains("\r\nSerial= 1,Type= INPUT,DataType= 4,Value= 50.;"));
	}

	@Test
	public void sqlServerPathLeavesAnEmptyResultSetNull() throws Exception {
		ArrayList colParameter = Example.sqlParameters("100");
		new DAL().processSPROC(Example.SQL_PROCEDURE, colParameter, Example.connectionMap("MSSQLSERVER"));
		// With 100, all three items qualify, so the POS 2 set has no rows and is left null rather
		// than an empty list.
		assertEquals(3, DALTest.value(colParameter, 1));
		assertEquals("1:PEN;1:BOOK;1:LAMP;", names(DALTest.value(colParameter, 2)));
		assertNull(DALTest.value(colParameter, 3));
	}

	@Test
	public void sqlServerPathTakesPosNumbersThatAreNotStrings() throws Exception {
		ArrayList colParameter = Example.sqlParameters("50");
		((ParameterDTO) colParameter.get(2)).setParameterValue(Integer.valueOf(1));
		((ParameterDTO) colParameter.get(3)).setParameterValue(Integer.valueOf(2));
		// POS values given as Integer instead of String still pick the right set.
		new DAL().processSPROC(Example.SQL_PROCEDURE, colParameter, Example.connectionMap("MSSQLSERVER"));
		assertEquals("2:LAMP;", names(DALTest.value(colParameter, 3)));
	}

	@Test
	public void bothPathsBindLargeAndDecimalNumbersAndMissingOnesAsZero() throws Exception {
		String[] dbServers = { "ORACLE", "MSSQLSERVER" };
		for (int i = 0; i < dbServers.length; ++i) {
			// 3000000000 is beyond int range, so the BIGINT must bind as a long. 3000000000 + 0.25
			// + 0.5 gives 3000000000.75 as a BigDecimal.
			assertEquals(new BigDecimal("3000000000.75"), addNumbers(dbServers[i], "3000000000", "0.25", "0.5"));
			// Empty strings for the BIGINT and the FLOAT bind as zero, so the sum is just 0.25.
			assertEquals(new BigDecimal("0.25"), addNumbers(dbServers[i], "", "0.25", ""));
		}
	}

	@Test
	public void oraclePathReturnsEachType() throws Exception {
		File file = File.createTempFile("blob", ".bin");
		file.deleteOnExit();
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		ArrayList colParameter = Example.oracleParameters("3", "Item: ", file);
		new DAL().processSPROC(Example.ORACLE_PROCEDURE, colParameter, Example.connectionMap("ORACLE"));
		// Item 3 is LAMP, priced 90. The note gets its name appended, the bytes 1,2,3 come back
		// reversed, and the ref cursor gives an empty list.
		assertEquals(90, DALTest.value(colParameter, 1));
		assertEquals("Item: LAMP", DALTest.value(colParameter, 2));
		assertArrayEquals(new byte[] { 3, 2, 1 }, (byte[]) DALTest.value(colParameter, 3));
		assertEquals(new ArrayList(), DALTest.value(colParameter, 5));
		((ParameterDTO) colParameter.get(1)).setParameterDataType(-10);
		// With the price read as a ref cursor type, DAL hits a ClassCastException and wraps it in
		// a DBConnectionException that names the cause.
		try {
			new DAL().processSPROC(Example.ORACLE_PROCEDURE, colParameter, Example.connectionMap("ORACLE"));
			fail("read a price as a ref cursor");
		} catch (DBConnectionException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("ClassCastException"));
		}
		// The BLOB input file must be closed even after the failed call.
		assertFalse(isOpen(file));
	}

	@Test
	public void callersConnectionStaysOpenAndFailuresReachTheCaller() throws Exception {
		Map connectionMap = Example.connectionMap("MSSQLSERVER");
		Connection connection = DBConnection.getConnection(connectionMap);
		try {
			ArrayList colParameter = Example.sqlParameters("50");
			// The four-argument form uses the caller's connection and must leave it open, whether
			// the call succeeds or fails.
			new DAL().processSPROC(Example.SQL_PROCEDURE, colParameter, connectionMap, connection);
			assertEquals(2, DALTest.value(colParameter, 1));
			assertFalse(connection.isClosed());
			try {
				new DAL().processSPROC("{call " + Example.DATABASE + ".PR_MISSING()}", new ArrayList(), connectionMap, connection);
				fail("called a missing procedure");
			} catch (DBConnectionException e) {
				// The database error reaches the caller with the procedure's name in its message.
				assertTrue(e.getMessage(), e.getMessage().contains("PR_MISSING"));
			}
			assertFalse(connection.isClosed());
		} finally {
			DBConnection.closeConnection(connection);
		}
	}

	@Test
	public void rollbackDropsTheChangeAndCommitKeepsItOrFails() throws Exception {
		Map connectionMap = Example.connectionMap("MSSQLSERVER");
		Connection connection = DBConnection.getConnection(connectionMap);
		try {
			// With auto-commit off, the inserts stay pending until rollbackTransaction or
			// commitTransaction.
			connection.setAutoCommit(false);
			PreparedStatement insert = connection.prepareStatement(
					"INSERT INTO " + Example.DATABASE + ".SAMPLE_ITEM VALUES (?, ?, ?)");
			insert.setInt(1, 4);
			insert.setString(2, "DESK");
			insert.setInt(3, 70);
			insert.executeUpdate();
			DBConnection.rollbackTransaction(connection);
			// countItems opens its own connection, so it sees only committed rows: 3 after the
			// rollback and 4 after the commit.
			assertEquals(3, countItems(connectionMap, "1000"));
			insert.executeUpdate();
			DBConnection.commitTransaction(connection);
			assertEquals(4, countItems(connectionMap, "1000"));
			insert.setInt(1, 5);
			insert.executeUpdate();
			// The session is killed from a second connection, so the next commit must throw
			// SQLException.
			ResultSet connectionId = connection.createStatement().executeQuery("SELECT CONNECTION_ID()");
			connectionId.next();
			Connection other = DBConnection.getConnection(connectionMap);
			PreparedStatement kill = other.prepareStatement("KILL ?");
			kill.setLong(1, connectionId.getLong(1));
			kill.execute();
			DBConnection.closeConnection(other);
			try {
				DBConnection.commitTransaction(connection);
				fail("committed on a killed connection");
			} catch (SQLException e) {
			}
			// The count stays at 4, so the row with id 5 was not kept.
			assertEquals(4, countItems(connectionMap, "1000"));
		} finally {
			DBConnection.closeConnection(connection);
		}
	}
}
