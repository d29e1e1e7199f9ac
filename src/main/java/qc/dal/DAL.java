package qc.dal;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import qc.dal.db.MSSqlServerDAL;
import qc.dal.db.OracleDAL;
import qc.dal.dto.ParameterDTO;
import qc.dal.exception.DBConnectionException;
import qc.dal.util.DBConnection;

/**
 * Entry point for calling stored procedures on the configured database server.
 */
public class DAL {
	
	protected static Logger log = Logger.getLogger(DAL.class);

	
	/**
	 * Upper-cases every non-null parameter value in place.
	 *@param colParameter :ArrayList of ParameterDTO
	 *@return colParameter :ArrayList of ParameterDTO
	 */	
    public ArrayList convertIntoUPPER(ArrayList colParameter) {
		log.info("convertIntoUPPER - Start");
		
		// Upper-cases the DTOs in the caller's list and returns that same list. An empty list is
		// returned unchanged. A value that is not a String is replaced by the upper-cased text of
		// its toString(), so an Integer 12 becomes the String "12".
		Iterator itr = colParameter.iterator();
		ParameterDTO parameterDTO = null;
		
		while (itr.hasNext()) {
				parameterDTO = (ParameterDTO) itr.next();
				
				if (parameterDTO.getParameterValue() != null) {
					parameterDTO.setParameterValue(parameterDTO
							.getParameterValue().toString().toUpperCase());
				}
		}

		log.info("convertIntoUPPER - End");
        return colParameter; 
	}  
	
	/**
	 * Replaces empty parameter values with null in place.
	 *@param colParameter :ArrayList of ParameterDTO
	 *@return colParameter :ArrayList of ParameterDTO
	 */	
	public ArrayList convertIntoNULL(ArrayList colParameter) {
		log.info("convertIntoNULL - Start");
		
		Iterator itr = colParameter.iterator();
		ParameterDTO parameterDTO = null;
		
		while (itr.hasNext()) {
				parameterDTO = (ParameterDTO) itr.next();
				// Only a value whose text is exactly empty becomes null. A value of " " stays as
				// it is, and a null value is left untouched.
				if (parameterDTO.getParameterValue() != null &&
						parameterDTO.getParameterValue().toString().equals("")) {
					parameterDTO.setParameterValue(null);
				}
		}

		log.info("convertIntoNULL - End");
        return colParameter; 
	}   
	
	/**
	 * Logs an Oracle PL/SQL script that reproduces the procedure call.
	 *@param procNameOrig:String
	 *@param colParameter :ArrayList
	 */	
	public void debugOracleProcedureScript(String procNameOrig,ArrayList colParameter ) {
		String procedure = null;

		log.info("debugOracleProcedureScript - Start");

		procedure = "CREATE OR REPLACE PROCEDURE PR_DEBUG_PROCEDURE\r\n";
		procedure += "AS\r\n ";

		String procName = procNameOrig;
		// Reduces the JDBC escape form to a bare name for the script, e.g. "{call
		// PKG.PROC(?,?,?)}" becomes "PKG.PROC".
		procName = procName.replaceAll("\\?", "");
		procName = procName.replaceAll(",", "");
		procName = procName.replaceAll("call ", "");
		procName = procName.replaceAll("\\(", "");
		procName = procName.replaceAll("\\)", "");
		procName = procName.replaceAll("\\{", "");
		procName = procName.replaceAll("\\}", "");

		// The first pass declares one V_n per OUT or IN OUT parameter, numbered in list order. The
		// second pass walks the same order, so V_n names the same parameter in both places.
		int i = 1;
		Iterator itr = colParameter.iterator();
		ParameterDTO parameterDTO = null;
		while (itr.hasNext()) {
				parameterDTO = (ParameterDTO) itr.next();
				if (parameterDTO.getParameterType().equals("OUT")) {
					// -10 is the Oracle ref cursor type
					if (parameterDTO.getParameterDataType() == -10) {
						procedure += "V_" + i+"   SYS_REFCURSOR;\r\n";
						
					} else {
						procedure += "V_" + i+"   VARCHAR2(4000);\r\n";
					}
					++i;
				} else if (parameterDTO.getParameterType().equals("IN OUT")) {
					if (parameterDTO.getParameterValue() != null) {
						// A value of any type is written as its text.
						procedure += "V_" + i+ "   VARCHAR2(4000):='"+ parameterDTO.getParameterValue()+"';\r\n";
					} else {
						procedure += "V_" + i+"   VARCHAR2(4000):=NULL;\r\n";
					}
					++i;
				}
		}

		procedure += "BEGIN\r\n";
		procedure += procName + "(\r\n";

		itr = colParameter.iterator();
		// j records whether any argument has been written yet, so that only later arguments get a
		// leading comma. i restarts at 1 so the numbering matches the declarations.
		int j = 1;
		i = 1;
		while (itr.hasNext()) {
				parameterDTO = (ParameterDTO) itr.next();

				if (parameterDTO.getParameterType().equals("IN")) {

					if (j == 1) {
						if (parameterDTO.getParameterValue() != null) {
							procedure += "'"+ parameterDTO.getParameterValue()+ "'";
						} else {
							procedure += "NULL";
						}
						++j;
					} else {
						if (parameterDTO.getParameterValue() != null) {
							procedure += ",'"+ parameterDTO.getParameterValue()+ "'";
						} else {
							procedure += ",NULL";
						}
					}

				} else {
					// Any type other than IN is passed as the next V_n variable, in the same order
					// as it was declared.
					if (j == 1) {
						procedure += "V_" + i;
						++j;
					} else {
						procedure += ",V_" + i;
					}
					++i;
				}

		}

		procedure += ");\r\n";

		procedure += "EXCEPTION\r\n";
		procedure += "WHEN OTHERS THEN\r\n";
		procedure += "DBMS_OUTPUT.PUT_LINE('SQLERRM   : '||SQLERRM);\r\n";
		procedure += "END;\r\n";

		// The script is only written to the log at debug level and is never executed.
		log.debug("debugOracleProcedureScript - Final Procedure  Script -    \r\n"+ procedure);

		log.info("debugOracleProcedureScript - End");
	} 
	
	/**
	 * Logs a T-SQL script that reproduces the procedure call.
	 *@param procNameOrig:String
	 *@param colParameter :ArrayList
	 */	
	public void debugSQLProcedureScript(String procNameOrig,ArrayList colParameter ) {
		String procedure = null;

		log.info("debugSQLProcedureScript - Start");

		procedure = " CREATE PROCEDURE PR_DEBUG_PROCEDURE\r\n";
		procedure += "AS\r\n";


		String procName = procNameOrig;
		procName = procName.replaceAll("\\?", "");
		procName = procName.replaceAll(",", "");
		procName = procName.replaceAll("call ", "");
		procName = procName.replaceAll("\\(", "");
		procName = procName.replaceAll("\\)", "");
		procName = procName.replaceAll("\\{", "");
		procName = procName.replaceAll("\\}", "");

		// Only OUTPUT parameters get a declared @V_n. When the parameter already has a value, it
		// is preloaded with SET.
		int i = 1;
		Iterator itr = colParameter.iterator();
		ParameterDTO parameterDTO = null;
		while (itr.hasNext()) {
				parameterDTO = (ParameterDTO) itr.next();
				if (parameterDTO.getParameterType().equals("OUTPUT") ) {
					procedure += "DECLARE    @V_"+i+"   VARCHAR(MAX);\r\n";
					if (parameterDTO.getParameterValue() != null) {
						procedure +="SET    @V_"+i+" = '"+ parameterDTO.getParameterValue()+"';\r\n";
					}
					++i;
				}
		}
		procedure += "BEGIN TRY\r\n";
		procedure += "EXEC   " + procName + "\r\n";

		itr = colParameter.iterator();
		int j = 1;
		i = 1;
		while (itr.hasNext()) {
				parameterDTO = (ParameterDTO) itr.next();

				// RESULTSET parameters are written as literals like INPUT ones, because their
				// value is the POS number that MSSqlServerDAL binds.
				if (parameterDTO.getParameterType().equals("INPUT") || 
						parameterDTO.getParameterType().equals("RESULTSET") ) {
					if (j == 1) {
						if (parameterDTO.getParameterValue() != null) {
							procedure += "'"+ parameterDTO.getParameterValue()+ "'\r\n";
						} else {
							procedure += "NULL\r\n";
						}
						++j;
					} else {
						if (parameterDTO.getParameterValue() != null) {
							procedure += ",'"+ parameterDTO.getParameterValue()+ "'\r\n";
						} else {
							procedure += ",NULL\r\n";
						}
					}

				} else {
					// Every other type is passed as @V_n OUTPUT, numbered to match the
					// declarations.
					if (j == 1) {
						procedure += "@V_" + i+"   OUTPUT\r\n";
						++j;
					} else {
						procedure += ",@V_" + i+"  OUTPUT\r\n";
					}
					++i;
				}

		}

		procedure += "END TRY\r\n";
		procedure += "BEGIN CATCH\r\n";
		procedure += "SELECT\tERROR_MESSAGE(),ERROR_NUMBER()\r\n";
		procedure += "END CATCH\r\n";

		log.debug("debugSQLProcedureScript - Final Procedure  Script -    \r\n"+ procedure);

		log.info("debugSQLProcedureScript - End");
	} 
	
	/**
	 * Opens a connection, calls the procedure and closes the connection.
	 *@param procName:String
	 *@param colParameter :ArrayList
	 *@param connectionMap :Map
	 */	
	public void processSPROC(String procName,ArrayList colParameter,Map connectionMap) throws DBConnectionException{
		log.info("processSPROC - Start");
	
		// The connection opened here is owned by this method and is closed in finally, even when
		// the call throws.
		Connection connection = DBConnection.getConnection(connectionMap);
		try {
			processSPROC(procName,colParameter,connectionMap,connection);
		} finally {
			//Now we can close the connection after exiting from method
			DBConnection.closeConnection(connection);
		}
		
	
		log.info("processSPROC - End.");
		return;
	}
	
	
	/**
	 * Uses a connection owned by the caller and never closes it. A null connection throws
	 * DBConnectionException before any parameter is touched.
	 */
	public void processSPROC(String procName,ArrayList colParameter,Map connectionMap, Connection connection) throws DBConnectionException{
		log.info("processSPROC - Start");
	
		if(connection != null){
			try{
				//----------- Replace null in colParameter Start
				colParameter = this.convertIntoNULL(colParameter);
				//----------- Replace null in colParameter End
				String dbServer = (String) connectionMap.get("DB_SERVER");
				// DB_SERVER is matched ignoring case. MYSQL, any other value or a missing key does
				// nothing and returns normally. Empty strings have already been turned into null
				// for both drivers, and only the SQL Server path logs a debug script.
				if("ORACLE".equalsIgnoreCase(dbServer)){
					// ----- Calling of method processSPROC(String procName, ArrayList colParameter, Connection connection) 
					//  of class OracleDAL action starts
					new OracleDAL().processSPROC(procName, colParameter, connection);
					// ----- Calling of method processSPROC(String procName, ArrayList colParameter, Connection connection) 
					//  of class OracleDAL action ends.
				}else if("MSSQLSERVER".equalsIgnoreCase(dbServer)){
					// -------  This debugSQLProcedureScript() method will print the procedure 
					// script in log.
					this.debugSQLProcedureScript(procName, colParameter);
					// ----- Calling of method processSPROC(String procName, ArrayList colParameter, Connection connection) 
					//  of class MSSqlServerDAL action starts
					new MSSqlServerDAL().processSPROC(procName, colParameter, connection);
					// ----- Calling of method processSPROC(String procName, ArrayList colParameter, Connection connection) 
					//  of class MSSqlServerDAL action ends.
				}else if("MYSQL".equalsIgnoreCase(dbServer)){
									
				}
			}catch(Exception e){
				log.error("processSPROC - Exception - "+e.getMessage());
				// Every failure, SQLException included, reaches the caller as
				// DBConnectionException carrying only the class name and message text.
				throw new DBConnectionException(e.getClass()+":"+e.getMessage());
			}
		
			log.info("processSPROC - End");
			return;
			
		}else{
			throw new DBConnectionException("Not Connect with database");
		}
	}
	

}
