/*
 * Contract for opening, closing and fetching a JDBC connection to an SQL database.
 */
package com.prisaro.api.sql;

import java.sql.Connection;
import java.sql.SQLException;

public interface SQLDatabaseConnector {

    Connection createConn() throws SQLException;
    void closeConn() throws SQLException;
    Connection getConn();
}
