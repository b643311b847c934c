/*
 * Opens and closes a connection to an embedded Apache Derby database through JDBC. The constructor
 * loads the embedded driver class, createConn connects to the named database (creating it if
 * absent) and keeps that connection for getConn. closeConn shuts the Derby engine down and forgets
 * the connection, so getConn returns null again until createConn is called.
 */
package com.prisaro.api.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DerbyDB implements SQLDatabaseConnector {

    private static final String PROTOCOL = "jdbc:derby:";
    /**
     * Database name used by the no-argument constructor.
     */
    private static final String DEFAULT_DB = "KinectDB";
    private static final String DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";
    private static final String INIT_STRING = ";create=true";
    private static final String CLOSE_STRING = ";shutdown=true";
    private final String db;
    private Connection conn;

    public DerbyDB(String database) throws InstantiationException {
        db = database;
        try {
            // instantiate the driver class
            Class.forName(DRIVER).newInstance();
        } catch (InstantiationException ex) {
            // Each of the three reflection failures is logged and rethrown as an
            // InstantiationException that carries only the original message.
            Logger.getLogger(DerbyDB.class.getName()).log(Level.SEVERE, null, ex);
            throw new InstantiationException(ex.getMessage());
        } catch (IllegalAccessException ex) {
            Logger.getLogger(DerbyDB.class.getName()).log(Level.SEVERE, null, ex);
            throw new InstantiationException(ex.getMessage());
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(DerbyDB.class.getName()).log(Level.SEVERE, null, ex);
            throw new InstantiationException(ex.getMessage());
        }
    }
    
    public DerbyDB() throws InstantiationException {
        this(DEFAULT_DB);
    }

    public Connection createConn() throws SQLException {
        Properties props = new Properties();
        props.put("user", "user1");
        props.put("password", "user1");
        // The ;create=true suffix makes Derby create the database if it does not exist. Each call
        // replaces the stored connection.
        conn = DriverManager.getConnection(PROTOCOL + db + INIT_STRING, props);
        conn.setAutoCommit(true);
        return conn;
    }

    public void closeConn() throws SQLException {
        // Shutting down the embedded engine reports success with
        // an SQLException of error code 50000; anything else is a real error.
        try {
            // The URL names no database, so this shuts down the whole embedded engine rather than
            // a single database.
            DriverManager.getConnection(PROTOCOL + CLOSE_STRING);
        } catch (SQLException se) {
            if (se.getErrorCode() != 50000) {
                throw se;
            }
        }
        conn = null;
    }

    public Connection getConn() {
        // Before createConn, or after closeConn, this logs an error and returns null.
        if (conn == null) {
            Logger.getLogger(DerbyDB.class.getName()).log(Level.SEVERE, "Connection was NOT established prior to use");
        }
        return conn;
    }
}
