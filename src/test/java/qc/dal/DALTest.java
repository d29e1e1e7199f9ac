/*
 * Tests DAL's value conversions, its debug script builders and its refusal to call a procedure
 * without a connection. The debug tests add an appender to the root log4j logger and search the
 * captured text for the script DAL logs. The helpers build a mutable parameter list and read a
 * value back by list index, which is the parameter's serial minus one.
 */
package qc.dal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringWriter;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

import qc.dal.dto.ParameterDTO;
import qc.dal.example.Example;
import qc.dal.exception.DBConnectionException;

/**
 * The jobs of DAL that need no database.
 */
public class DALTest {

	/** What every logger writes from now on. */
	static StringWriter captureLog() {
		StringWriter out = new StringWriter();
		// The "%m%n" layout keeps bare messages. The appender is never removed, so later tests in
		// the same JVM keep writing into it, which is why assertions use contains rather than
		// equals.
		Logger.getRootLogger().addAppender(new WriterAppender(new PatternLayout("%m%n"), out));
		return out;
	}

	static ArrayList parameters(ParameterDTO... parameterDTOs) {
		// Arrays.asList gives a fixed-size view, and copying it yields the ArrayList type that DAL
		// takes.
		return new ArrayList(Arrays.asList(parameterDTOs));
	}

	static Object value(ArrayList colParameter, int index) {
		// The index is zero-based, so value(list, 1) reads the parameter with serial 2.
		return ((ParameterDTO) colParameter.get(index)).getParameterValue();
	}

	@Test
	public void convertIntoUPPERUpperCasesEveryValueInPlace() {
		ArrayList colParameter = parameters(new ParameterDTO(1, "IN", Types.VARCHAR, "abc"),
				new ParameterDTO(2, "IN", Types.VARCHAR, ""), new ParameterDTO(3, "IN", Types.VARCHAR, null),
				new ParameterDTO(4, "IN", Types.INTEGER, 12));
		// assertSame shows the list is edited in place and returned, not copied.
		assertSame(colParameter, new DAL().convertIntoUPPER(colParameter));
		assertEquals("ABC", value(colParameter, 0));
		assertEquals("", value(colParameter, 1));
		// A null value stays null instead of failing.
		assertNull(value(colParameter, 2));
		// The Integer 12 comes back as the String "12", so values go through their string form.
		assertEquals("12", value(colParameter, 3));
	}

	@Test
	public void convertIntoNULLTurnsOnlyEmptyValuesIntoNull() {
		ArrayList colParameter = parameters(new ParameterDTO(1, "IN", Types.VARCHAR, ""),
				new ParameterDTO(2, "IN", Types.VARCHAR, " "), new ParameterDTO(3, "IN", Types.VARCHAR, null),
				new ParameterDTO(4, "IN", Types.VARCHAR, "x"));
		assertSame(colParameter, new DAL().convertIntoNULL(colParameter));
		assertNull(value(colParameter, 0));
		// A single space is not treated as empty; only "" and null end up null.
		assertEquals(" ", value(colParameter, 1));
		assertNull(value(colParameter, 2));
		assertEquals("x", value(colParameter, 3));
	}

	@Test
	public void debugOracleProcedureScriptDeclaresOutParametersAndPassesThemInOrder() {
		StringWriter log = captureLog();
		new DAL().debugOracleProcedureScript("{call PKG.PROC(?,?,?,?,?)}", parameters(
				new ParameterDTO(1, "IN", Types.VARCHAR, "a"), new ParameterDTO(2, "OUT", Types.VARCHAR, null),
				new ParameterDTO(3, "IN OUT", Types.VARCHAR, "b"), new ParameterDTO(4, "OUT", -10, null),
				new ParameterDTO(5, "IN", Types.VARCHAR, null), new ParameterDTO(6, "IN", Types.INTEGER, 7)));
		// Traced from the input: OUT serial 2 becomes V_1, IN OUT serial 3 becomes V_2 initialised
		// to 'b', and type -10 becomes V_3 as SYS_REFCURSOR. IN values are passed quoted, so the
		// integer 7 gives '7', and a null IN gives NULL. Lines end in \r\n.
		assertTrue(log.toString(), log.toString().contains("V_1   VARCHAR2(4000);\r\n"
				+ "V_2   VARCHAR2(4000):='b';\r\nV_3   SYS_REFCURSOR;\r\nBEGIN\r\nPKG.PROC(\r\n'a',V_1,V_2,V_3,NULL,'7');"));
	}

	@Test
	public void debugSQLProcedureScriptDeclaresOutputParametersAndPassesThemInOrder() {
		StringWriter log = captureLog();
		new DAL().debugSQLProcedureScript("{call PR_X(?,?,?,?)}", parameters(
				new ParameterDTO(1, "OUTPUT", Types.VARCHAR, "5"), new ParameterDTO(2, "INPUT", Types.VARCHAR, null),
				new ParameterDTO(3, "RESULTSET", Types.INTEGER, "1"), new ParameterDTO(4, "OUTPUT", Types.VARCHAR, null)));
		// The OUTPUT holding "5" gets a SET, the null INPUT is passed as NULL, the RESULTSET value
		// is passed as the literal '1', and the empty OUTPUT gets only a DECLARE.
		assertTrue(log.toString(), log.toString().contains("DECLARE    @V_1   VARCHAR(MAX);\r\nSET    @V_1 = '5';\r\n"
				+ "DECLARE    @V_2   VARCHAR(MAX);\r\nBEGIN TRY\r\nEXEC   PR_X\r\n@V_1   OUTPUT\r\n,NULL\r\n,'1'\r\n,@V_2  OUTPUT\r\n"));
	}

	@Test
	public void processSPROCRefusesWhenThereIsNoConnection() {
		// An unknown server name and an unknown connection type must both end in the same
		// DBConnectionException message.
		Map unknownServer = Example.connectionMap("SYBASE");
		Map unknownType = Example.connectionMap("MSSQLSERVER");
		unknownType.put("DB_CONNECTIONTYPE", "ODBC");
		Map[] connectionMaps = { unknownServer, unknownType };
		for (int i = 0; i < connectionMaps.length; ++i) {
			try {
				new DAL().processSPROC(Example.SQL_PROCEDURE, Example.sqlParameters("50"), connectionMaps[i]);
				fail("connected with " + connectionMaps[i]);
			} catch (DBConnectionException e) {
				assertEquals("Not Connect with database", e.getMessage());
			}
		}
		try {
			// A null connection with an empty map is refused with that same message.
			new DAL().processSPROC(Example.SQL_PROCEDURE, Example.sqlParameters("50"), new HashMap(), null);
			fail("called without a connection");
		} catch (DBConnectionException e) {
			assertEquals("Not Connect with database", e.getMessage());
		}
	}
}
