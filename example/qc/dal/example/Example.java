package qc.dal.example;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import qc.dal.DAL;
import qc.dal.dto.ParameterDTO;
import qc.dal.util.DBConnection;

/**
 * Calls the procedures of example/sample.sql on MariaDB, which stands in for both Oracle and
 * SQL Server, once through each path of DAL, and prints every parameter after the call. The
 * system properties db.host, db.port, db.user, db.password and db.name say where MariaDB is.
 */
public class Example {

	public static final String DATABASE = System.getProperty("db.name", "test");

	/**
	 * A CONNECTIONSTRING map for the MariaDB driver. The driver ignores the DB_SID part of the
	 * url and selects no database, so procedures are named with their schema.
	 */
	public static Map connectionMap(String dbServer) {
		Map connectionMap = new HashMap();
		connectionMap.put("DB_SERVER", dbServer);
		connectionMap.put("DB_CONNECTIONTYPE", "CONNECTIONSTRING");
		connectionMap.put("DB_DRIVERCLASS", "org.mariadb.jdbc.Driver");
		connectionMap.put("DB_DRIVER", "jdbc:mariadb://");
		connectionMap.put("DB_SERVERIP", System.getProperty("db.host", "127.0.0.1"));
		connectionMap.put("DB_SERVERPORT", System.getProperty("db.port", "3306"));
		connectionMap.put("DB_SID", DATABASE);
		connectionMap.put("DB_USERNAME", System.getProperty("db.user", "root"));
		connectionMap.put("DB_PASSWORD", System.getProperty("db.password", ""));
		return connectionMap;
	}

	/**
	 * Creates the sample table and procedures from example/sample.sql.
	 */
	public static void loadSample() throws Exception {
		Connection connection = DBConnection.getConnection(connectionMap("MSSQLSERVER"));
		try {
			connection.setCatalog(DATABASE);
			Statement statement = connection.createStatement();
			String script = new String(Files.readAllBytes(new File("example/sample.sql").toPath()), "UTF-8");
			String[] statements = script.split("\n//\n");
			for (int i = 0; i < statements.length; ++i) {
				statement.execute(statements[i]);
			}
		} finally {
			DBConnection.closeConnection(connection);
		}
	}

	public static final String SQL_PROCEDURE = "{call " + DATABASE + ".PR_SQL_ITEMS(?,?,?,?)}";

	public static final String ORACLE_PROCEDURE = "{call " + DATABASE + ".PR_ORA_ITEM(?,?,?,?,?,?)}";

	/**
	 * Parameters of PR_SQL_ITEMS: the count of items priced at most maxPrice comes back in the
	 * OUTPUT, those items in the result set with POS 1 and the dearer ones in the one with POS 2.
	 */
	public static ArrayList sqlParameters(String maxPrice) {
		ArrayList colParameter = new ArrayList();
		colParameter.add(new ParameterDTO(1, "INPUT", Types.INTEGER, maxPrice));
		colParameter.add(new ParameterDTO(2, "OUTPUT", Types.INTEGER, null));
		colParameter.add(new ParameterDTO(3, "RESULTSET", Types.INTEGER, "1"));
		colParameter.add(new ParameterDTO(4, "RESULTSET", Types.INTEGER, "2"));
		return colParameter;
	}

	/**
	 * Parameters of PR_ORA_ITEM: the item's price, the note with its name appended, the file's
	 * bytes reversed and a ref cursor.
	 */
	public static ArrayList oracleParameters(String itemId, String note, File file) {
		ArrayList colParameter = new ArrayList();
		colParameter.add(new ParameterDTO(1, "IN", Types.INTEGER, itemId));
		colParameter.add(new ParameterDTO(2, "OUT", Types.INTEGER, null));
		colParameter.add(new ParameterDTO(3, "IN OUT", Types.CLOB, note));
		colParameter.add(new ParameterDTO(4, "OUT", Types.BLOB, null));
		colParameter.add(new ParameterDTO(5, "IN", Types.BLOB, file));
		colParameter.add(new ParameterDTO(6, "OUT", -10, null));
		return colParameter;
	}

	public static void main(String[] args) throws Exception {
		loadSample();
		DAL dal = new DAL();

		ArrayList sqlParameters = sqlParameters("50");
		dal.processSPROC(SQL_PROCEDURE, sqlParameters, connectionMap("MSSQLSERVER"));
		print("MSSQLSERVER", sqlParameters);

		File file = File.createTempFile("sample", ".bin");
		file.deleteOnExit();
		Files.write(file.toPath(), "ABC".getBytes("UTF-8"));
		ArrayList oracleParameters = oracleParameters("2", "Item: ", file);
		dal.processSPROC(ORACLE_PROCEDURE, oracleParameters, connectionMap("ORACLE"));
		print("ORACLE", oracleParameters);
	}

	private static void print(String dbServer, ArrayList colParameter) throws Exception {
		Iterator itr = colParameter.iterator();
		while (itr.hasNext()) {
			ParameterDTO parameterDTO = (ParameterDTO) itr.next();
			Object value = parameterDTO.getParameterValue();
			System.out.println(dbServer + " " + parameterDTO.getParameterSrno() + " "
					+ parameterDTO.getParameterType() + " = "
					+ (value instanceof byte[] ? new String((byte[]) value, "UTF-8") : value));
		}
	}
}
