/*
 * Checks the MySQL connection wrappers against a running server. A MysqlConnection opened with the
 * netvue account runs plain and prepared SQL and reports itself closed afterwards, a wrong
 * password leaves it unconnected without throwing, and IntravueLocalhostConnection reaches the
 * intravue database.
 */
package com.torrodor.mysql;

import static org.junit.Assert.*;

import com.torrodor.ExampleData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

public class ConnectionTest {

    /**
     * Asks the server which database and account the session uses; CURRENT_USER comes back as
     * user@host, so only the user prefix is checked.
     */
    static void assertDatabaseAndUser( WbcSqlConnection conn, String database ) throws Exception {
        Statement stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery( "SELECT DATABASE(), CURRENT_USER()" );
        assertTrue( rs.next() );
        assertEquals( database, rs.getString( 1 ) );
        assertTrue( rs.getString( 2 ).startsWith( "netvue@" ) );
        stmt.close();
    }

    @Test
    public void mysqlConnectionRunsSqlAndCloses() throws Exception {
        WbcSqlConnection conn = new MysqlConnection( "IvMonitor", "127.0.0.1", "netvue", ExampleData.PASSWORD );
        assertTrue( conn.isConnected() );
        // already open: no second connection
        assertFalse( conn.getConnection( "127.0.0.1" ) );

        assertDatabaseAndUser( conn, "IvMonitor" );

        PreparedStatement ps = conn.prepareStatement( "SELECT ? + 1" );
        ps.setInt( 1, 41 );
        ResultSet rs = ps.executeQuery();
        assertTrue( rs.next() );
        assertEquals( 42, rs.getInt( 1 ) );
        ps.close();

        conn.close();
        assertFalse( conn.isConnected() );
        // After close, createStatement returns null rather than throwing.
        assertNull( conn.createStatement() );
    }

    @Test
    public void wrongPasswordLeavesItUnconnected() {
        MysqlConnection conn = new MysqlConnection( "IvMonitor", "127.0.0.1", "netvue", "wrong" );
        assertFalse( conn.isConnected() );
        // close is also called on the connection that never opened, so it must tolerate that
        // state.
        conn.close();
    }

    @Test
    public void localhostConnectionReachesIntravue() throws Exception {
        WbcSqlConnection conn = new IntravueLocalhostConnection();
        // getConnection opens this connection and returns true on success.
        assertTrue( ((IntravueLocalhostConnection) conn).getConnection() );
        assertDatabaseAndUser( conn, "intravue" );
        conn.close();
        assertFalse( conn.isConnected() );
    }
}
