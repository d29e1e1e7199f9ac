/*
 * Runs one stored procedure call on SQL Server through JDBC in three passes over the same
 * parameter list. The first pass binds values and registers OUTPUT slots. Execution then collects
 * every returned result set, keyed by the integer in its POS column. A last pass writes output
 * values and result-set rows back into the ParameterDTO objects. The caller's list is changed in
 * place and is the only way results come back; the statement is closed here, but the connection is
 * left to the caller.
 */
package qc.dal.db;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import qc.dal.dto.ParameterDTO;
import qc.dal.util.PrintParameterList;
import qc.dal.util.ResultSetGenerator;

/**
 * Calls stored procedures on MS SQL Server.
 */
public class MSSqlServerDAL {
	
	protected static Logger log = Logger.getLogger(MSSqlServerDAL.class);

	
		
	/**
	 * Binds the parameters, executes the procedure and stores outputs and result sets back into the parameters.
	 *@param procName:String
	 *@param colParameter :ArrayList
	 *@param connection : Connection
	 */	
	public void processSPROC(String procName,ArrayList colParameter,Connection connection) throws Exception{
		log.info("processSPROC - Start");
	
		log.debug("processSPROC - Parameter : \r\n" +
					"1. procName= "+procName +"; \r\n" +
					"2. colParameter=( "+PrintParameterList.printParameterList(colParameter)+" );");
	
	
		ResultSetGenerator resultSetGenerator = new ResultSetGenerator();
		ArrayList resultSetData = null;
		// Holds the rows of each non-empty result set keyed by POS; it is filled during the
		// execute loop and read in the write-back loop.
		Map resultSetDataMap = new HashMap();

		CallableStatement cstmt = null;
		Iterator itr = colParameter.iterator();
		
		try{
			
			// procName goes to prepareCall unchanged, so it must already be a JDBC call string
			// with one placeholder per parameter; parameterSrno is the 1-based index of that
			// placeholder.
			cstmt = connection.prepareCall(procName);
			while(itr.hasNext()){
				ParameterDTO parameterDTO = (ParameterDTO)itr.next();
				int parameterSrno = parameterDTO.getParameterSrno();
				String parameterType = parameterDTO.getParameterType();
				int parameterDataType = parameterDTO.getParameterDataType();
				Object parameterValue = parameterDTO.getParameterValue();
				// OUTPUT parameters are bound as well as registered, so their current value is
				// sent in, and RESULTSET parameters are bound with their POS value; a data type
				// not listed below gets no value bound.
				if("INPUT".equalsIgnoreCase(parameterType)
						|| "RESULTSET".equalsIgnoreCase(parameterType)
						|| "OUTPUT".equalsIgnoreCase(parameterType)){
					if(parameterDataType == Types.BOOLEAN){
						cstmt.setBoolean(parameterSrno, Boolean.parseBoolean(parameterValue+""));
					}else if(parameterDataType == Types.DATE){
						cstmt.setString(parameterSrno, parameterValue!= null?parameterValue+"":null);	
					}else if(parameterDataType == Types.INTEGER){
						// Numeric types fall back to zero on null or empty values, so INTEGER ""
						// binds 0 and "42" binds 42; a non-numeric string throws
						// NumberFormatException, which is logged and rethrown below.
						cstmt.setInt(parameterSrno,parameterValue != null && !parameterValue.equals("")?Integer.parseInt(parameterValue+""):0);	
					}else if(parameterDataType == Types.NUMERIC){
						cstmt.setBigDecimal(parameterSrno,parameterValue != null && !parameterValue.equals("")?new BigDecimal(parameterValue+""):BigDecimal.ZERO);	
					}else if(parameterDataType == Types.BIGINT){
						cstmt.setLong(parameterSrno,parameterValue != null && !parameterValue.equals("")?Long.parseLong(parameterValue+""):0);	
					}else if(parameterDataType == Types.FLOAT){
						cstmt.setFloat(parameterSrno,parameterValue != null && !parameterValue.equals("")?Float.parseFloat(parameterValue+""):0 );	
					}else if(parameterDataType == Types.DOUBLE){
						cstmt.setDouble(parameterSrno, parameterValue != null && !parameterValue.equals("")?Double.parseDouble(parameterValue+""):0);	  
					}else if(parameterDataType == Types.VARCHAR){
						// A null VARCHAR binds SQL NULL and any other value must already be a
						// String; a null CLOB binds an empty string instead.
						cstmt.setString(parameterSrno, parameterValue != null?(String)parameterValue:null);	
					}else if(parameterDataType == Types.CLOB){
						cstmt.setString(parameterSrno, parameterValue != null?(String)parameterValue:"");	
					}
				}

				if("OUTPUT".equalsIgnoreCase(parameterType)){
					cstmt.registerOutParameter(parameterSrno, parameterDataType);
				}
			}
			
			// Loop over every result set and update count until none are left;
			// each result set is keyed by the value of its POS column
			boolean hasResultSet = cstmt.execute();
			// The loop ends only when the current result is neither a result set nor an update
			// count (-1), the JDBC sign that all results are consumed; e.g. a row count of 3 then
			// one result set gives count 3, set, then false with -1 and a break.
			int updateCount = -1;
			while (true) {
			    if (hasResultSet) {
			    	resultSetData =  resultSetGenerator.populateResultSetDTO(cstmt.getResultSet());
			    	// The first row of each result set must have a POS column; an empty result set
			    	// carries no POS and is skipped. A later set with the same POS replaces an
			    	// earlier one.
			    	if(!resultSetData.isEmpty()){
			    		int pos = Integer.parseInt(((Map)resultSetData.get(0)).get("POS").toString());
			    		resultSetDataMap.put(pos, resultSetData);
			    	}
			    } else {
			        updateCount = cstmt.getUpdateCount();
			    }
			    if (!hasResultSet && updateCount == -1) 
			        break;
			    hasResultSet = cstmt.getMoreResults();
			}			

			itr = colParameter.iterator();
			while(itr.hasNext()){
				ParameterDTO parameterDTO = (ParameterDTO)itr.next();
				int parameterSrno = parameterDTO.getParameterSrno();
				String parameterType = parameterDTO.getParameterType();

				if("OUTPUT".equalsIgnoreCase(parameterType)){
					// Output values are read only after the loop above has consumed every result.
					parameterDTO.setParameterValue(cstmt.getObject(parameterSrno));
				}
				
				if("RESULTSET".equalsIgnoreCase(parameterType)){
					// Before the call a RESULTSET parameter's value holds the POS number as text;
					// e.g. "2" is replaced by the rows of the set whose first row has POS 2, or by
					// null if no such set came back.
					int pos = Integer.parseInt(parameterDTO.getParameterValue().toString());  
					parameterDTO.setParameterValue(resultSetDataMap.get(pos));
				}
			}
		}catch(SQLException se){
			log.error("processSPROC - SQLException - "+se.getMessage());
			throw se;
		}catch(Exception e){
			log.error("processSPROC - Exception - "+e.getMessage());
			throw e;
		}finally{
			// Close failures are only logged, so they neither hide an earlier exception nor fail a
			// call that succeeded.
			try{
				if(cstmt!=null)
					cstmt.close() ;
			}catch(SQLException se){
				log.error("processSPROC - SQLException - "+se.getMessage());
			}catch(Exception e){
				log.error("processSPROC - Exception - "+e.getMessage());
			}
		}
		
		log.info("processSPROC - End");
	}

}
