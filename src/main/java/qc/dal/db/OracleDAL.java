/*
 * Runs one stored procedure call on Oracle through JDBC. It binds IN and IN OUT values by their
 * java.sql.Types code and registers OUT and IN OUT slots. It then executes once and writes each
 * output back into its ParameterDTO, turning ref cursors into row lists and BLOBs into byte
 * arrays. The caller's list is changed in place. The statement and any file streams opened for
 * BLOB inputs are closed in finally, and the connection is left to the caller.
 */
package qc.dal.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

import qc.dal.dto.ParameterDTO;
import qc.dal.util.PrintParameterList;
import qc.dal.util.ResultSetGenerator;

/**
 * Calls stored procedures on Oracle.
 */
public class OracleDAL {
	
	protected static Logger log = Logger.getLogger(OracleDAL.class);

	
		
	/**
	 * Binds the parameters, executes the procedure and stores the OUT values back into the parameters.
	 *@param procName:String
	 *@param colParameter :ArrayList
	 *@param connection : Connection
	 */	
	public void processSPROC(String procName,ArrayList colParameter, Connection connection) throws Exception{
		log.info("processSPROC - Start");
	
		log.debug("processSPROC - Parameter : \r\n" +
					"1. procName= "+procName +"; \r\n" +
					"2. colParameter=( "+PrintParameterList.printParameterList(colParameter)+" );");
	
		ResultSetGenerator resultSetGenerator = new ResultSetGenerator();
		ArrayList resultSetData = null;


		CallableStatement cstmt = null;
		Iterator itr = colParameter.iterator();
		// Collects every FileInputStream opened for a BLOB input so finally can close it; each
		// stream has to stay open until execute has run, since the driver reads it during the
		// call.
		ArrayList fileStreams = new ArrayList();
		
		try{
			
			cstmt = connection.prepareCall(procName);
			
			while(itr.hasNext()){
				ParameterDTO parameterDTO = (ParameterDTO)itr.next();
				int parameterSrno = parameterDTO.getParameterSrno();
				String parameterType = parameterDTO.getParameterType();
				int parameterDataType = parameterDTO.getParameterDataType();
				Object parameterValue = parameterDTO.getParameterValue();
				
				// Binding matches "IN" and "IN OUT" with case-sensitive equals, while registration
				// and read-back below ignore case.
				if("IN".equals(parameterType)
						|| "IN OUT".equals(parameterType)){
					if(parameterDataType == Types.BOOLEAN){
						cstmt.setBoolean(parameterSrno, Boolean.parseBoolean(parameterValue+""));
					}else if(parameterDataType == Types.DATE){
						// Unlike the SQL Server class, a null DATE or VARCHAR binds an empty
						// string rather than SQL NULL; DAL has already turned empty strings into
						// null before this call.
						cstmt.setString(parameterSrno, parameterValue!= null?parameterValue+"":"");	
					}else if(parameterDataType == Types.INTEGER){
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
						cstmt.setString(parameterSrno, parameterValue != null?(String)parameterValue:"");	
					}else if(parameterDataType == Types.CLOB){
						// A String value is streamed through a StringReader with its character
						// count as length; any other value is cast to Clob and bound directly.
						if(parameterValue instanceof String){
							Reader clobReader = new StringReader((String)parameterValue);
							cstmt.setCharacterStream(parameterSrno, clobReader, ((String)parameterValue).length());
						}else{
							Clob clobValue = (Clob)parameterValue;
							cstmt.setClob(parameterSrno, clobValue);
						}
					}else if(parameterDataType == Types.BLOB){
						// The value must be a File, and the stream's available() count is sent as
						// the length. The stream is closed in finally, after the call.
						File file = (File)parameterValue;
						FileInputStream fis = new FileInputStream(file);
						fileStreams.add(fis);
						cstmt.setBinaryStream(parameterSrno, fis , fis.available());
					}
				}

				if("OUT".equalsIgnoreCase(parameterType)||
						"IN OUT".equalsIgnoreCase(parameterType)) {
					// OUT parameters are only registered, while IN OUT ones are both bound above
					// and registered here.
					cstmt.registerOutParameter(parameterSrno, parameterDataType);
				}
			}
			
			// A single execute with no result-set loop: data comes back only through registered
			// parameters, including ref cursors read below.
			cstmt.execute();
			itr = colParameter.iterator();
			while(itr.hasNext()){
				ParameterDTO parameterDTO = (ParameterDTO)itr.next();
				int parameterSrno = parameterDTO.getParameterSrno();
				String parameterType = parameterDTO.getParameterType();
				int parameterDataType = parameterDTO.getParameterDataType();

				if("OUT".equalsIgnoreCase(parameterType)||
						"IN OUT".equalsIgnoreCase(parameterType)){
				    
						// -10 is the Oracle ref cursor type
						if(parameterDataType == -10){
							try {
							    // If reading the ref cursor fails, the error is rethrown and the
							    // call fails.
							    resultSetData =  resultSetGenerator.populateResultSetDTO((ResultSet)cstmt.getObject(parameterSrno));
							    // The cursor's rows replace the parameter value as the list built
							    // by ResultSetGenerator.
							    parameterDTO.setParameterValue(resultSetData);
							} catch (Exception e) {
								log.info(e.getMessage());
								throw e;
							}
							
						} else if(parameterDataType == Types.CLOB) {
							
							// A CLOB output is read whole as a String, not as a Clob.
							parameterDTO.setParameterValue(cstmt.getString(parameterSrno));
							
						} else if(parameterDataType == Types.BLOB) {
							
							Blob blob = cstmt.getBlob(parameterSrno);
							if(blob!=null) {
								// Blob positions are 1-based, so getBytes(1, length) reads the
								// whole content; the length is cast to int. A null Blob leaves the
								// parameter's earlier value in place.
								parameterDTO.setParameterValue(blob.getBytes(1, (int)blob.length()));
							}
							
						}else{
							// Other types keep whatever Java object the driver returns for the
							// registered type.
							parameterDTO.setParameterValue(cstmt.getObject(parameterSrno));
						}
				}
			}			
		}catch(SQLException se){
			log.error("processSPROC - SQLException - "+se.getMessage());
			throw se;
		}catch(Exception e){
			log.error("processSPROC - Exception - "+e.getMessage());
			throw e;
		}finally{
			try{
				if(cstmt!=null)
					cstmt.close() ;
			}catch(SQLException se){
				log.error("processSPROC - SQLException - "+se.getMessage());
			}catch(Exception e){
				log.error("processSPROC - Exception - "+e.getMessage());
			}
			// Each stream is closed on its own, so one failed close is logged without stopping the
			// rest.
			itr = fileStreams.iterator();
			while(itr.hasNext()){
				try{
					((FileInputStream)itr.next()).close();
				}catch(Exception e){
					log.error("processSPROC - Exception - "+e.getMessage());
				}
			}
		}
		
		log.info("processSPROC - End");
	}

}
