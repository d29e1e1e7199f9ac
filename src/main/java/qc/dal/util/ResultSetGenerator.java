/*
 * Copies each row of a JDBC result set into a HashMap keyed by column name, with every value read
 * as a string, and collects the maps in a list. Each row also gets a POS entry holding its first
 * column's value. The result set is closed in a finally block whether the copy succeeds or fails.
 * SQL and other errors are logged and rethrown, and a null result set gives an empty list.
 */
package qc.dal.util;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ResultSetGenerator {

    protected static Logger log =
        Logger.getLogger(ResultSetGenerator.class);
 
    public ResultSetGenerator() {
        
    }

    /**
     * Reads from the cursor's current position forward and closes the result set, so the caller
     * must not use it afterwards.
     */
    public ArrayList populateResultSetDTO(ResultSet rs) throws Exception {

        log.info("populateResultSetDTO - Start.");

        ArrayList list = new ArrayList();
        Map resultSetMap = null;

        ResultSetMetaData resultSetMetaData;
        int columnCount;
        if (rs != null) {

            try {
                // loop through the result set
                resultSetMetaData = rs.getMetaData();
                columnCount = resultSetMetaData.getColumnCount();
                while (rs.next()) {
                    resultSetMap = new HashMap();

                    // POS is put before the columns, so a column actually named POS overwrites
                    // this entry with its own value.
                    resultSetMap.put("POS", rs.getString(1));
                    for (int i = 1; i <= columnCount; ++i) {
                        // Columns sharing a name, as in a join, collapse into one key, and the
                        // last one wins. For example, columns ID, NAME, ID holding 1, a, 2 give
                        // ID=2, NAME=a.
                        resultSetMap.put(resultSetMetaData.getColumnName(i),
                                         rs.getString(i));
                    }
                    list.add(resultSetMap);
                }

            } catch (SQLException se) {
                log.error("populateResultSetDTO - SQLException - " + se.getMessage());
                throw se;

            } catch (Exception e) {
                log.error("populateResultSetDTO - Exception  - " + e.getMessage());
                throw e;

            } finally {
                // A close error is only logged here, so it cannot replace an exception already
                // being rethrown from the try block.
                try {
                    if (rs != null) {
                        rs.close();
                    }
                } catch (SQLException se) {
                    log.error("populateResultSetDTO - SQLException - " + se.getMessage());
                } catch (Exception e) {
                    log.error("populateResultSetDTO - Exception  - " + e.getMessage());

                }
            }
        }
        log.info("populateResultSetDTO - End.");

        return list;
    }
}
