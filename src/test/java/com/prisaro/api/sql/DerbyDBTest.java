/*
 * Checks that a table written through a DerbyDB opened on a directory in a temporary folder can be
 * read back by a second DerbyDB on the same path once the first has closed its connection, and
 * that closing also drops the held connection.
 */
package com.prisaro.api.sql;

import static org.junit.Assert.*;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DerbyDBTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesATableThatOutlivesTheEngineShutdown() throws Exception {
        // Points the engine's error log into the temporary folder, so the run leaves no log file
        // behind.
        System.setProperty("derby.stream.error.file", tmp.newFile("derby.log").getPath());
        String path = new File(tmp.getRoot(), "db").getPath();
        DerbyDB db = new DerbyDB(path);
        Connection c = db.createConn();
        try (Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE hands (id INT, x DOUBLE)");
            s.executeUpdate("INSERT INTO hands VALUES (7, 2.5)");
        }
        db.closeConn();
        assertTrue(c.isClosed());
        assertNull(db.getConn());

        DerbyDB again = new DerbyDB(path);
        try (Statement s = again.createConn().createStatement();
                ResultSet rs = s.executeQuery("SELECT id, x FROM hands")) {
            assertTrue(rs.next());
            assertEquals(7, rs.getInt(1));
            assertEquals(2.5, rs.getDouble(2), 0);
            assertFalse(rs.next());
        }
        again.closeConn();
    }
}
