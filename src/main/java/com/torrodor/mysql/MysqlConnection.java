/*
 * Wraps one JDBC connection whose database, credentials, host and port come from one of four
 * constructors and the setters. Only the four-argument constructor connects at once; the others
 * wait for getConnection(host). Between getConnection and close, createStatement and
 * prepareStatement delegate to the open connection. bConnected tracks this, so a second
 * getConnection without close does nothing. getValidDbName is a static helper that stands apart
 * from the connection.
 */
package com.torrodor.mysql;

import com.torrodor.utils.TimeUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class MysqlConnection implements WbcSqlConnection {

    /**
     * Null until getConnection succeeds, and null again after close. The statement methods
     * dereference it directly.
     */
    private Connection myConn;
    boolean bConnected;//if connected to database
    boolean debug = false;
    boolean showQueries = false;
    String user;
    String password;
    String database;
    String host;
    /**
     * Kept as text because it is concatenated into the JDBC URL. A change only takes effect on the
     * next getConnection.
     */
    String port = "3306";
    boolean bShowConnections;
    String description;
    long startTime;

    /**
     * The host starts as the text none and is replaced by the argument of getConnection. No
     * connection is opened here.
     */
    public MysqlConnection(String db, String u, String pw) {
        this.bConnected = false; // never open
        this.database = new String( db );
        this.user = new String( u );
        this.password  = new String( pw );
        this.host = new String("none");
        this.bShowConnections = false;
        this.description = "no description";
        startTime = System.currentTimeMillis();
        myConn = null;

    }
    /**
     * Defaults to database IvMonitor and user root; no connection is opened.
     */
    public MysqlConnection( ) {
        startTime = System.currentTimeMillis();
        this.bConnected = false; // never open
        this.database = new String( "IvMonitor" );
        this.user = new String( "root" );
        this.password  = new String( "DB_PASSWORD_PLACEHOLDER" );
        this.host = new String("none");
        this.bShowConnections = false;
        this.description = "no description";
        myConn = null;
    }
    /**
     * Same defaults as the no-argument constructor, but with the given database name.
     */
    public MysqlConnection(String db ) {
        startTime = System.currentTimeMillis();
        this.bConnected = false; // never open
        this.database = new String( db );
        this.user = new String( "root" );
        this.password  = new String( "DB_PASSWORD_PLACEHOLDER" );
        this.host = new String("none");
        this.bShowConnections = false;
        this.description = "no description";
        myConn = null;
    }
    /**
     * Connects immediately on port 3306, since setPort cannot run before the constructor. Success
     * or failure is only printed, so callers should check isConnected afterwards.
     */
    public MysqlConnection( String db, String host, String u, String pw  ) {
        startTime = System.currentTimeMillis();
        final boolean debug2 = false;
        if( debug2 )
            showConnections( true );
        
        this.bConnected = false; // never open
        this.database = new String( db );
        this.user = new String( u );
        this.password  = new String( pw );
        this.description = "no description";
        myConn = null;
        this.host = host;
        try {
            if( getConnection( host ) ) {
                if( debug2 )
                    System.out.println("MysqlConnection new ctor, got connection." );
            }
            else    
                System.out.println("MysqlConnection new ctor, FAILED TO GET connection." );
        }
        catch(SQLException se) {
            System.out.println("MysqlConnection new ctor, GOT EXCEPTION: " + se.toString()   );
        }
    }
    
    public void setDescription( String d ) {
        description = d;
    }
    
    public String getDescription( ) {
        return description;
    }
    
    /**
     * When on, getConnection and close print the host, the database and the description, with
     * timestamps.
     */
    public void showConnections( boolean state ) {
        bShowConnections = state;
    }
    
    public void showQueries( boolean b ) {
        showQueries = b;
    }
    
    public boolean isConnected() {
        return bConnected;
    }
    public void setPort( String port ) {
        this.port = port;
    }
    /**
     * The number is turned into text for the URL; for example, 3307 becomes "3307".
     */
    public void setPort( int p ) {
        this.port = ""+p;
    }
    
    public boolean getConnection( String sHost) throws SQLException {
        host = new String( sHost );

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
                // useMaria is always true, so only the MariaDB driver class is loaded. A missing
                // class is only printed, and DriverManager is left to find any registered driver
                // for the URL.
                boolean useMaria = true;
                if( useMaria ) {
                    Class.forName("org.mariadb.jdbc.Driver");
                }
                else {
                    Class.forName("com.mysql.jdbc.Driver");
                }
            } catch (ClassNotFoundException classNotFoundException) {
                System.out.println("Connection failed - jdbc.Driver not found");
            }
            url = "jdbc:mysql://"+ host +":" + port + "/" + database ;
            myConn = DriverManager.getConnection(url, user, password);
            bConnected = true;
            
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
     * Closing twice, or before connecting, only nulls myConn. If myConn.close throws, the
     * exception is printed, bConnected stays true and myConn stays set. The logged duration counts
     * from construction, not from connecting.
     */
    public void close( ) {
        try {
            if( !bConnected) {
                myConn = null;
                if( bShowConnections ) {
                    System.out.println("MysqlConnection: close  host " + host + ", db " + database  + " > " +  description + " NEVER CONNECTED"  );
                }
            }
            else {
                if( bShowConnections ) {
                    System.out.println("MysqlConnection: " + TimeUtil.getTimeStamp() + " close  host " + host + ", db " + database  + " > " + description + " started at " +  TimeUtil.getTimeStampFromLong( startTime ) + " duration " + (System.currentTimeMillis() - startTime) );
                }
               myConn.close();
                bConnected = false;
                myConn = null;
            }                 
        }
        catch( Exception e) {
            System.out.println("MysqlConnection: close Exception for " + description + " > " + e.toString() );
        } 
    }
    
    
    
    /**
     * Returns null instead of throwing when myConn is null or creation fails, so callers must
     * check before use.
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
     * A SQLException is printed with its SQL and rethrown. Called before connecting, the null
     * myConn throws NullPointerException, which this catch does not handle.
     */
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        try {
            return myConn.prepareStatement(sql);
        } catch (SQLException e) {
           System.out.println("Error executing prepareStatement request = "  + sql + "\r\n" + e.toString());
           e.printStackTrace();
           throw e;
        }
    }

    
    /**
     * Only a failure whose text contains SocketException past its first character leads to close
     * followed by getConnection on the stored host. The result is the connected state afterwards.
     * Any other exception prints and returns false.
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

    /**
     * Replaces each character that is not an ASCII letter or digit with an underscore and keeps
     * the length; for example, plant-1 west becomes plant_1_west. A null argument throws
     * NullPointerException.
     */
    public static String getValidDbName(String inName) {
        return inName.replaceAll("[^A-Za-z0-9]", "_") ;
    }

}
