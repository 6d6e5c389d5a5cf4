/*
 * Holds one JDBC connection to a database on the local host, with user, database, host and port
 * fixed in the constructor. getConnection opens the connection once and sets bConnected, and close
 * releases it and resets the flag. Statements are created from the open connection in between, so
 * callers must connect first. A private helper can close and reopen the connection after a socket
 * failure.
 */
package com.torrodor.mysql;

import com.torrodor.utils.TimeUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class IntravueLocalhostConnection implements WbcSqlConnection {

    private Connection myConn;
    /**
     * This statement is created right after connecting and closed by close. createStatement hands
     * out fresh statements instead of this one.
     */
    private Statement stmt;
    /**
     * Set only after DriverManager returns a connection, and cleared only when close succeeds.
     * While it is true, getConnection does nothing and returns false.
     */
    boolean bConnected;//if connected to database
    boolean debug = false;
    boolean showQueries = false;
    String user;
    String password;
    String database;
    String host;
    String port;
    boolean bShowConnections;
    String description;
    long startTime;

    

    /**
     * Only sets fields; no connection is opened until getConnection is called. startTime marks
     * construction, and close reports the time elapsed since then.
     */
    public IntravueLocalhostConnection( ) {
        this.bConnected = false; // never open
        user = "netvue";
        password = "DB_PASSWORD_PLACEHOLDER";
        database = "intravue";
        host = "127.0.0.1";
        port = "3306";
        this.bShowConnections = false;
        this.description = "localhost conn to Intravue";
        startTime = System.currentTimeMillis(); 

    }

    public boolean isConnected() {
        return bConnected;
    }

    public boolean getConnection() throws SQLException {
        return getConnection( host );
    }
    
    /**
     * The host is stored before the bConnected check, so a call with a new host while connected
     * changes the logged host but not the live connection. Returns true only when a connection was
     * newly opened. False covers both already connected and a failed connect, and isConnected
     * tells them apart.
     */
    public boolean getConnection( String sHost) throws SQLException {
        host = sHost;

        if( bConnected ) {  // skip
            if( debug )
                System.out.println("DEBUG MysqlConnection: getConnection called when connection existed");   
           if( bShowConnections ) {
                System.out.println("MysqlConnection: getConnection called when connection existed. host " + host + ", db " + database  + " > " + description  );
            }
            return false;
        }
        String url = "";
        try {
            try {
                // A missing driver class is only printed. DriverManager then needs some registered
                // driver for the URL, or it throws SQLException and false is returned.
                Class.forName("org.mariadb.jdbc.Driver");
            } catch (ClassNotFoundException classNotFoundException) {
                System.out.println("Connection failed - org.mariadb.jdbc.Driver not found");
            }
            url = "jdbc:mysql://"+ host +":" + port + "/" + database ;
            myConn = DriverManager.getConnection(url, user, password);
            // The flag is set before createStatement runs. If that call throws, the method returns
            // false while bConnected stays true and myConn stays open.
            bConnected = true;
            stmt = myConn.createStatement();
            
            if( bShowConnections ) {
                System.out.println("MysqlConnection: " + TimeUtil.getTimeStamp() + " getConnection  host " + host + ", db " + database + " to " + url + " > " +  description  );
            }
            return true;
        } catch (SQLException se) {
            if( debug )
                System.out.println("Connection couldn't be established to " + url + "user " + user);
            return false;
        }
    }
    
    /**
     * A second call, or a call before connecting, takes the first branch and only nulls the
     * fields. Exceptions are printed, not thrown. If stmt.close throws, myConn is not closed and
     * bConnected stays true.
     */
    public void close( ) {
        try {
            if( !bConnected) {
                if( bShowConnections ) {
                    System.out.println("MysqlConnection: close  host " + host + ", db " + database  + " > " +  description + " NEVER CONNECTED"  );
                }
                stmt = null;
                myConn = null;
            }
            else {
                if( bShowConnections ) {
                    System.out.println("MysqlConnection: " + TimeUtil.getTimeStamp() + " close  host " + host + ", db " + database  + " > " + description + " started at " +  TimeUtil.getTimeStampFromLong( startTime ) + " duration " + (System.currentTimeMillis() - startTime) );
                }
                stmt.close();
                myConn.close();
                bConnected = false;
                stmt = null;
                myConn = null;

            }                 
        }
        catch( Exception e) {
            System.out.println("MysqlConnection: close Exception for " + description + " > " + e.toString() );  
        } 
    }
    
    /**
     * Needs an open connection. A failure is printed along with its SQL and then rethrown to the
     * caller.
     */
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        try {
            PreparedStatement ps = myConn.prepareStatement(sql);
            return ps;
        } catch (SQLException e) {
           System.out.println("Error executing prepareStatement request = "  + sql + "\r\n" + e.toString());
           e.printStackTrace();
           throw e;
        }
    }


    /**
     * Returns null instead of throwing when myConn is null or creation fails, so callers must
     * check the result.
     */
    public Statement createStatement() {
        Statement stmt = null;
        try {
            stmt = myConn.createStatement();
        }
        catch( Exception e) {
            System.out.println("MysqlConnection: createStatement Exception  > " + e.toString() );  
        } 
        return stmt;
    }


    /**
     * Reconnects only when the exception text contains SocketException after its first character.
     * It closes, reopens on the same host and returns the new connected state. Any other exception
     * returns false and changes nothing.
     */
    private boolean handleSqlException(SQLException sqle) {
        if( sqle.toString().indexOf("SocketException") > 0) {
             System.out.println( "MysqlConnection: handleSqlException!!!!!!!!!! attempting reconnect after failure: " + sqle.toString() );
             close();
             try {
                 getConnection(host);
                 return bConnected;
             }
             catch( Exception e) {
                 System.out.println( "MysqlConnection: handleSqlException!!!!!!!!!! failed reconnect after failure: " + e.toString() );
                 return false;
             }
        }
        else {
             System.out.println( "MysqlConnection: can't handle exception after failure: " + sqle.toString() );
                return false;
        }
    }

    

}
