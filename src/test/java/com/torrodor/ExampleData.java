package com.torrodor;

import com.torrodor.mysql.MysqlConnection;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Connections to the server that db/start.sh starts, and the example data set db/example.sql.
 */
public class ExampleData {

    public static final String PASSWORD = "DB_PASSWORD_PLACEHOLDER";
    /** 2026-12-01 10:00 UTC, the first sampleno of the example data; it runs to FIRST + 9. */
    public static final int FIRST = 29935320;

    public static MysqlConnection intravue() {
        return new MysqlConnection( "intravue", "127.0.0.1", "netvue", PASSWORD );
    }

    public static MysqlConnection monitor() {
        return new MysqlConnection( "IvMonitor", "127.0.0.1", "netvue", PASSWORD );
    }

    /** Loads db/example.sql into the intravue database, replacing what it held. */
    public static MysqlConnection load() throws Exception {
        MysqlConnection conn = intravue();
        String sql = new String( Files.readAllBytes( Paths.get( "db/example.sql" ) ), "UTF-8" );
        Statement stmt = conn.createStatement();
        for( String s : sql.replaceAll( "(?m)^--.*$", "" ).split( ";" ) ) {
            if( !s.trim().isEmpty() )
                stmt.executeUpdate( s );
        }
        stmt.close();
        return conn;
    }

    public static void update( MysqlConnection conn, String sql ) throws Exception {
        Statement stmt = conn.createStatement();
        stmt.executeUpdate( sql );
        stmt.close();
    }

    public static int count( MysqlConnection conn, String sql ) throws Exception {
        Statement stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery( sql );
        rs.next();
        int n = rs.getInt( 1 );
        stmt.close();
        return n;
    }
}
