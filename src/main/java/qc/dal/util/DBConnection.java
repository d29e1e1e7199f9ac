/*
 * Turns a map of string settings into a JDBC connection in one of two ways. It either goes through
 * DriverManager with a URL built from host, port and SID, or looks up a JNDI DataSource whose name
 * depends on the application server. The JNDI context is created lazily and kept in one static
 * field shared by all lookups. getConnection returns null on any failure or unmatched setting, so
 * callers must check the result before use. They then pair the connection with commitTransaction
 * or rollbackTransaction and finally closeConnection.
 */
package qc.dal.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Static helpers to get, commit, roll back and close JDBC connections; every method but
 * commitTransaction logs failures instead of throwing them.
 */
public class DBConnection{

    protected static Logger log =
        Logger.getLogger(DBConnection.class);
    

    /**
     * Stays null if InitialContext creation failed, so the next getContext call tries again.
     */
    private static Context context;

    /**
     * If creation throws, the error is logged and null is returned. The later context.lookup in
     * getConnection then throws NullPointerException, which is caught there as a generic
     * Exception.
     */
    public static Context getContext() {

        log.info("getContext - Start");
        try {
            if (context == null) {
                context = new InitialContext();
            }

        } catch (NamingException ne) {
            log.error("getContext - NamingException - " + ne.getMessage());
        } catch (Exception e) {
            log.error("getContext - Exception - " + e.getMessage());

        }

        log.info("getContext - End");

        return context;
    }


    /**
     * Every map value is cast to String, so a value of any other type throws ClassCastException
     * inside the try, which is logged and yields null.
     */
    public static Connection getConnection(Map connectionMap) {

        log.info("getConnection - Start.");

        log.debug("getConnection - Parameter : \r\n 1. connectionMap=( " + 
                      PrintDBConnectionMap.printMap(connectionMap) + ");");
        Connection connection = null;
        
        Context context = null;

        String lookupName = null;
        
        DataSource dataSource = null;
        try {

            // A missing key gives null here and takes none of the branches that compare against
            // it.
            String dbServer =  (String)connectionMap.get("DB_SERVER");
            String appServer =  (String)connectionMap.get("APP_SERVER");
            String dbConnectionType =  (String)connectionMap.get("DB_CONNECTIONTYPE");
            String dbDataSourceName =  (String)connectionMap.get("DB_DATASOURCENAME");
            String dbDriverClassName =  (String)connectionMap.get("DB_DRIVERCLASS");
            String dbServerIP =  (String)connectionMap.get("DB_SERVERIP");
            String dbPortNumber =  (String)connectionMap.get("DB_SERVERPORT");
            String dbSid =  (String)connectionMap.get("DB_SID");
            String dbDriver =  (String)connectionMap.get("DB_DRIVER");
            String dbUserName =  (String)connectionMap.get("DB_USERNAME");
            String dbPassword =  (String)connectionMap.get("DB_PASSWORD");

            
            String url = null;

            // Only these three server names, in any letter case, are handled. Any other DB_SERVER
            // value, including a missing one, leaves connection null without logging an error.
            if ("ORACLE".equalsIgnoreCase(dbServer) ||
                "MSSQLSERVER".equalsIgnoreCase(dbServer) ||
                "MYSQL".equalsIgnoreCase(dbServer)) {

                if ("CONNECTIONSTRING".equalsIgnoreCase(dbConnectionType)) {

                    // Loading the driver class lets older JDBC drivers register themselves with
                    // DriverManager; a wrong class name raises ClassNotFoundException.
                    Class.forName(dbDriverClassName);
                    url =
                            dbDriver + dbServerIP + ":" + dbPortNumber + ":" + dbSid;
                    connection =
                            DriverManager.getConnection(url, dbUserName, dbPassword);

                } else if ("DATASOURCE".equalsIgnoreCase(dbConnectionType)) {

                    // Each application server has its own naming prefix. A DB_DATASOURCENAME of
                    // "appDS" is looked up as java:/appDS under JBOSS, java:/comp/env/jdbc/appDS
                    // under TOMCAT, jdbc/appDS under WEBSPHERE and plain appDS under WEBLOGIC. Any
                    // other APP_SERVER value leaves connection null.
                    if ("JBOSS".equalsIgnoreCase(appServer)) {
                        context = getContext();
                        lookupName = "java:/" + dbDataSourceName;
                        // If the bound object is not a DataSource, the cast throws
                        // ClassCastException, which falls to the generic catch below.
                        dataSource =  (DataSource) context.lookup(lookupName);
                        connection = dataSource.getConnection();

                    } else if ("TOMCAT".equalsIgnoreCase(appServer)) {
                        context = getContext();
                        lookupName = "java:/comp/env/jdbc/" + dbDataSourceName;
                        dataSource =  (DataSource) context.lookup(lookupName);
                        connection = dataSource.getConnection();
                    } else if ("WEBSPHERE".equalsIgnoreCase(appServer)) {
                        context = getContext();
                        lookupName = "jdbc/" + dbDataSourceName;
                        dataSource =  (DataSource) context.lookup(lookupName);
                        connection = dataSource.getConnection();
                    } else if ("WEBLOGIC".equalsIgnoreCase(appServer)) {
                        context = getContext();
                        lookupName = dbDataSourceName;
                        dataSource =  (DataSource) context.lookup(lookupName);
                        connection = dataSource.getConnection();
                    }
                }
            }

        } catch (ClassNotFoundException cnfe) {
            // Each catch logs and prints the failure without rethrowing it, so control reaches the
            // end and the method returns null.
            log.error("getConnection - ClassNotFoundException - " + 
                      cnfe.getMessage());
            cnfe.printStackTrace();
        } catch (NamingException ne) {
            log.error("getConnection - NamingException - " + ne.getMessage());
            ne.printStackTrace();
        } catch (SQLException se) {
            log.error("getConnection - SQLException - " + se.getMessage());
            se.printStackTrace();
        } catch (Exception e) {
            log.error("getConnection - Exception - " + e.getMessage());

            e.printStackTrace();

        }

        log.info("getConnection - End");

        return connection;
    }

    /**
     * A null connection is ignored, and close failures are only logged, so this can be called from
     * a finally block without masking another exception.
     */
    public static void closeConnection(Connection connection) {

        log.info("closeConnection - Start");

        try {

            if (connection != null) {
                connection.close();
            }
        } catch (SQLException se) {
            log.error("closeConnection - SQLException - " + se.getMessage());
        } catch (Exception e) {
            log.error("closeConnection - Exception - " + e.getMessage());

        }

        log.info("closeConnection - End");
    }

    /**
     * A null connection is ignored and a failed rollback is only logged, so the caller cannot tell
     * from the return whether the rollback happened.
     */
    public static void rollbackTransaction(Connection connection) {
        log.info("rollbackTransaction - Start");

        log.debug("rollbackTransaction - Parameter : \r\n" + 
                      "1. connection= ; \r\n");
        try {
            if (connection != null) {
                connection.rollback();
            }
        } catch (SQLException se) {

            log.error("rollbackTransaction SQLException - " + 
                      se.getMessage());
        } catch (Exception e) {
            log.error("rollbackTransaction Exception - " + e.getMessage());
        }

        log.info("rollbackTransaction - End");
    }

    /**
     * Accepts null; a failed commit is logged and rethrown.
     */
    public static void commitTransaction(Connection connection) throws SQLException {

        log.info("commitTransaction - Start");

        log.debug("commitTransaction - Parameter : \r\n" + 
                      "1. connection= ; \r\n");
        try {
            if (connection != null) {
                connection.commit();
            }
        } catch (SQLException se) {

            log.error("commitTransaction - SQLException - " + 
                      se.getMessage());
            throw se;
        } catch (Exception e) {
            // Exceptions other than SQLException are only logged, so the caller sees a normal
            // return.
            log.error("commitTransaction - Exception - " + e.getMessage());
        }

        log.info("commitTransaction - End");
    }
}
