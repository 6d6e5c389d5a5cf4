/*
 * The contract the connection classes share: connect once to a host, check the state, create plain
 * or prepared statements, then close.
 */
package com.torrodor.mysql;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public interface WbcSqlConnection {
	    boolean isConnected();
	    boolean getConnection( String sHost) throws SQLException;
	    void close();
	    public PreparedStatement prepareStatement(String sql) throws SQLException;
	    public Statement createStatement() throws SQLException ;
	    
}
