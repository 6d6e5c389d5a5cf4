package com.torrodor.intravue.db;

import com.torrodor.mysql.MysqlConnection;
import com.torrodor.utils.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * Static helpers over a MysqlConnection. Apart from getFirstTimestampFromSignature, they log
 * SQLExceptions to stdout and return a default value instead of throwing.
 */
public class IvDatabase {
	
	/**
	 * Get an event 
	 * @param conn  Mysql connection
	 * @param eventId id of the event to read
	 * @return event, or null if not found
	 */
	public static IvEvent getEvent( MysqlConnection conn , long eventId ) {
		IvEvent event = null;
		
		try {
			Statement stmt = conn.createStatement();
			// Only the first matching row is used. On no row or an SQLException, the caller gets
			// null.
			ResultSet rs = stmt.executeQuery("SELECT * FROM event WHERE eventid=" + eventId );
			if ( rs.next() ) {
				event = new IvEvent( rs.getInt("EventId") , rs.getInt("Descid") ,
						  rs.getTimestamp("occurred") , rs.getString("ipAddress") , rs.getString("description"),
						  rs.getInt("type"), rs.getInt("class") );
			}
			else {
				System.out.println("IvDatabase:getEvent No event for eventid " + eventId  + " returning null " );
			}
			rs.close();
			stmt.close();
		} 
		catch (SQLException se) {
			System.out.println("IvDatabase:getEvent SQLException for eventid " + eventId  + " >> " + se.toString());
		}
		
		return event;
	}	 // end of getEvent()
	
	
	/**
	 * Get first eventid
	 * @param conn
	 * @return  given database first event ID
	 */
	public static int getFirstEventId(  MysqlConnection conn  ) {
		// This is -1 only when the query throws. An empty table yields NULL, which getInt reads as
		// 0.
		int id = -1;
		
		try {
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT MIN(eventId) FROM event" );
			if ( rs.next()  ) 
				id = rs.getInt(1);
			rs.close();
			stmt.close();
		} 
		catch (SQLException se) {
			System.out.println("IvDatabase:getEvent getFirstEventId " + se.toString());
		}
		
		return id;
	}
	
	
	/**
	 * Get last eventid
	 * @param conn
	 * @return  given database last event ID
	 */
	public static int getLastEventId(  MysqlConnection conn  ) {
		int id = -1;
		
		try {
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT MAX(eventId) FROM event" );
			if ( rs.next()  ) 
				id = rs.getInt(1);
			rs.close();
			stmt.close();
		} 
		catch (SQLException se) {
			System.out.println("IvDatabase:getEvent getLastEventId " + se.toString());
		}
		
		return id;
	}
	
	
	/**
	 * Get Mac address associated with IP
	 * @param conn
	 * @param ip
	 * @return mac address, or "" if not found
	 */
	public static String getMacFromIp( MysqlConnection conn , String ip ) {
		String mac = "";
		try {
			PreparedStatement psMac = conn.prepareStatement("SELECT macaddress FROM ifdesc WHERE ipaddress=?");
			psMac.setString(1, ip);
			ResultSet rs = psMac.executeQuery();
			if ( rs.next() )
				mac = rs.getString(1);
			else 
				System.out.println("IvDatabase:getMacFromIp failed to get mac for ip [" + ip + "]."  );
			// Closing the Statement also closes its current ResultSet under JDBC, so the
			// rs.close() that follows has nothing left to close.
			psMac.close();
			rs.close();
		}
		catch( SQLException se ) {
			// Every failure, including runtime exceptions caught below, returns "" just like a
			// missing ip.
			System.out.println("IvDatabase:getMacFromIp SQLException " + se.toString());
		}
		catch( Exception ex ) {
			System.out.println("IvDatabase:getMacFromIp Exception " + ex.toString());
		}
		return mac;
	}
	
	
	/**
	 * Get a database signature from the intravue event table
	 * @param ivConn connection to database to get signature from
	 * @return signature from passed-in database, "firstEventId , occurred , description"
	 */
	public static String getDatabaseSignatureFromHost(MysqlConnection ivConn) {
		String signature = "";
		try {
			// An empty event table makes MIN return SQL NULL, which getInt reads as 0. The lookup
			// then uses eventid 0. The id is -1 only if that query threw.
			long first = getFirstEventId(ivConn);
			
			Statement stmt = ivConn.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT occurred, description FROM event WHERE eventid=" + first );
			if ( rs.next() )
				signature = "" + first + " , " + rs.getString(1) + " , " + rs.getString(2);
			else 
				System.out.println("IvDatabase:getDatabaseSignatureFromHost failed to get signature for database.  ?? no eventid = " + first );
			

			rs.close();
			stmt.close();
		} 
		catch (SQLException se) {
			System.out.println("IvDatabase:getDatabaseSignatureFromHost SQLException " + se.toString());
		}
		
		return signature;
	}
	
	
	/**
	 * Validate the tables descriptor, ifdesc, portdesc and devicedesc on given database.
	 * @param ivConn connection to the database to get signature from
	 * @return descriptorCount = ifdescCount + portdescCount + devicedescCount ?   "ok" or "bad"
	 */
	public static String[] validateDescCoounts( MysqlConnection ivConn ) {
		// The result is {status, descriptorCount, sum of desc counts}. After an SQLException it is
		// {"error","-1","-1"}. A count query that returns no row leaves that count at 0.
		String[] result = new String[3];
		long ifdescCount = 0;
		long portdescCount = 0;
		long devicedescCount = 0;
		long descriptorCount = 0;
		
		// run the following query and get the scalar return values:
		// SELECT count(*) FROM ifdesc
		// SELECT count(*) FROM portdesc
		// SELECT count(*) FROM devicedesc
		// SELECT count(*) FROM descriptor
		
		try {
			Statement stmt = ivConn.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT count(*) FROM ifdesc" );
			if ( rs.next() )
				ifdescCount = rs.getLong(1);
			else 
				System.out.println("IvDatabase:validateDescCoounts failed to get ifdesc count "   );
			rs.close();

			rs = stmt.executeQuery("SELECT count(*) FROM portdesc" );
			if ( rs.next() )
				portdescCount = rs.getLong(1);
			else 
				System.out.println("IvDatabase:validateDescCoounts failed to get portdesc count "   );
			rs.close();
			
			rs = stmt.executeQuery("SELECT count(*) FROM devicedesc" );
			if ( rs.next() )
				devicedescCount = rs.getLong(1);
			else 
				System.out.println("IvDatabase:validateDescCoounts failed to get devicedesc count "   );
			rs.close();
			
			rs = stmt.executeQuery("SELECT count(*) FROM descriptor" );
			if ( rs.next() )
				descriptorCount = rs.getLong(1);
			else 
				System.out.println("IvDatabase:validateDescCoounts failed to get descriptor count "   );
			rs.close();
			
			stmt.close();
		} 
		catch (SQLException se) {
			System.out.println("IvDatabase:getCurrentDatabaseSignature SQLException " + se.toString());
			result[0] = "error";
			result[1] = "-1";
			result[2] = "-1";
			return result;
		}
		
		// The descriptor count is expected to equal the sum of the three desc tables. For example,
		// 10 ifdesc, 4 portdesc and 6 devicedesc give 20, and result[0] is "ok" only if descriptor
		// also holds 20.
		long shouldBe = ifdescCount + portdescCount + devicedescCount;
		result[1] = "" +  descriptorCount;
		result[2] = "" + shouldBe;
		if (  shouldBe == descriptorCount  )
			result[0] = "ok";
		else
			result[0] = "bad";
		
		return result;
	}
	
	
	/**
	 * Get a database name from database signature
	 * @param url of database
	 * @param sig signature
	 * @return database name composed of url and signature 
	 */
	public static String getHostDbNameFromSignature(String url , String sig ) {
		//  signature format: firstEventId , occurred , description
		//  result: url and occurred timestamp with '.', ':', '-' and ' ' replaced by '_'
		
		String[] parts = sig.split(",");

		// join the url with the timestamp string 
		String sig1 = url + " " + parts[1].trim();
		
		// replace any '.'s with '_'
		String sig2 = sig1.replace(".", "_");
		
		// replace any ':'s with '_'
		sig1 = sig2.replace(":", "_");
		
		// replace any '-'s with '_'
		sig2 = sig1.replace("-", "_");
		
		// replace any space with '_'
		sig1 = sig2.replace(" ", "_");
		
		// sig must contain at least one comma, or parts[1] throws ArrayIndexOutOfBoundsException.
		// Every '.', ':', '-' and space becomes '_'. For example, url "db-1" with occurred
		// "12:30:00.0" gives "db_1_12_30_00_0".
		return sig1;
	}
	
	
	/**
	 * get first timestamp from signature
	 * @param sig
	 * @return Timestamp
	 * @throws Exception of invalid signature passed
	 */
	public static Timestamp getFirstTimestampFromSignature( String sig ) throws Exception {
		boolean debug = false;
		
		// Strings shorter than 10 characters are rejected before splitting.
		if ( sig == null || sig.length() < 10)
			throw new Exception("invalid signature passed to getFirstTimestampFromSignature()");
		
		if ( debug ) System.out.println("Sig >" + sig);
		
		// signature format: firstEventId , occurred , description
		String[] parts = sig.split(",");
		// Exactly three parts are required, so a description that contains a comma makes the
		// signature invalid here.
		if ( parts.length != 3 )
			throw new Exception("invalid signature passed to getFirstTimestampFromSignature(), parts size " + parts.length );
		
		String sTimestamp = parts[1].trim();
		
		if ( debug ) System.out.println("SsTimestampg >" + sTimestamp);
		
		// Only the trimmed middle part, the occurred text, is converted.
		return TimeUtil.convertTimestampString(sTimestamp);
	}
	
	
	// escape a value for use inside a single-quoted SQL literal
	private static String quoteValue( String value ) {
		if ( value == null )
			return null;
		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		// not doubled again. For example, O'Neil becomes O\'Neil and a\b becomes a\\b. A null
		// input is returned as null, and StringBuffer.append writes it as the text null inside the
		// quotes.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
	
	
	/**
	 * Copy the device tables (desclink, descriptor, devicedesc, ifdesc, network, portdesc,
	 * scanrange, threshold) from the source database to the target database.
	 * @param hostDbConn connection to target database
	 * @param ivConn connection to source database
	 * @return true if all eight tables were copied, false if the copy failed and was rolled back
	 */
	public static boolean getDeviceDataFromHost(MysqlConnection hostDbConn  , MysqlConnection ivConn ) {
		boolean debug = false;
		int inCount = 0;
		int upCount = 0;
		Statement ivStmt = null;
		Statement hostStmt = null;

		try {
			ivStmt = ivConn.createStatement();
			hostStmt = hostDbConn.createStatement();
			
			// All eight target tables are emptied before any row is copied, so the inserts replace
			// their contents rather than merge with them. The copy is one transaction: any
			// SQLException ends it at that point and rolls back, so the target keeps what it held.
			hostStmt.executeUpdate("START TRANSACTION" );
			hostStmt.executeUpdate("DELETE FROM desclink" );
			hostStmt.executeUpdate("DELETE FROM descriptor" );
			hostStmt.executeUpdate("DELETE FROM devicedesc" );
			hostStmt.executeUpdate("DELETE FROM ifdesc" );
			hostStmt.executeUpdate("DELETE FROM network" );
			hostStmt.executeUpdate("DELETE FROM portdesc" );
			hostStmt.executeUpdate("DELETE FROM scanrange" );
			hostStmt.executeUpdate("DELETE FROM threshold" );
			
			
			// Inserts without a column list rely on the target table having the same column count
			// and order as the values built here.
			ResultSet rs = ivStmt.executeQuery("SELECT * FROM desclink" );
			StringBuffer updateBuffer = new StringBuffer( );
			updateBuffer.append( "INSERT INTO desclink VALUES " );
			while (rs.next()) {
				++inCount;
				updateBuffer.append(  "("  + rs.getInt(1) + "," + rs.getInt(2) + "," + rs.getInt(3) + ")," );
			}
			rs.close();
			// Every row appends a trailing comma, so deleting the last character turns
			// "(1,2,3),(4,5,6)," into "(1,2,3),(4,5,6)". Each table is sent as one multi-row
			// INSERT built in memory, and a table with no rows sends none.
			updateBuffer.deleteCharAt( updateBuffer.length( ) - 1);  // remove trailing comma
			if ( inCount > 0 )
				upCount = hostStmt.executeUpdate( updateBuffer.toString() );
			if ( debug )
				System.out.println("getDeviceDataFromHost desclink inCount = " + inCount + ", upCount = " + upCount );

			
			rs = ivStmt.executeQuery("SELECT descid, networkid, desctype FROM descriptor" );
			updateBuffer = new StringBuffer( );
			updateBuffer.append( "INSERT INTO descriptor VALUES " );
			inCount = 0;
			upCount = 0;
			while (rs.next()) {
				++inCount;
				updateBuffer.append(  "(")
					.append( rs.getInt(1) ).append(",")
					.append( rs.getInt(2) ).append(",'")
					.append( quoteValue( rs.getString(3) ) ).append("'),")
				;
			}
			rs.close();
			updateBuffer.deleteCharAt( updateBuffer.length( ) - 1);  // remove trailing comma
			if ( inCount > 0 )
				upCount = hostStmt.executeUpdate( updateBuffer.toString() );
			if ( debug )
				System.out.println("getDeviceDataFromHost descriptor inCount = " + inCount + ", upCount = " + upCount );

			
			rs = ivStmt.executeQuery("SELECT deviceid, descid, name, verified FROM devicedesc" );
			updateBuffer = new StringBuffer( );
			updateBuffer.append( "INSERT INTO devicedesc VALUES " );
			inCount = 0;
			upCount = 0;
			while (rs.next()) {
				++inCount;
				updateBuffer.append(  "(")
					.append( rs.getInt(1) ).append(",")
					.append( rs.getInt(2) ).append(",'")
					.append( quoteValue( rs.getString(3) ) ).append("',")
					.append( rs.getInt(4) ).append("),")
				;
			}
			rs.close();
			updateBuffer.deleteCharAt( updateBuffer.length( ) - 1);  // remove trailing comma
			if ( inCount > 0 )
				upCount = hostStmt.executeUpdate( updateBuffer.toString() );
			if ( debug )
				System.out.println("getDeviceDataFromHost devicedesc inCount = " + inCount + ", upCount = " + upCount );

			
			rs = ivStmt.executeQuery("SELECT ifid, descid, ipaddress, macaddress, ifwaspinged FROM ifdesc" );
			updateBuffer = new StringBuffer( );
			updateBuffer.append( "INSERT INTO ifdesc VALUES " );
			inCount = 0;
			upCount = 0;
			while (rs.next()) {
				++inCount;
				updateBuffer.append(  "(")
					.append( rs.getInt(1) ).append(",")
					.append( rs.getInt(2) ).append(",'")
					.append( quoteValue( rs.getString(3) ) ).append("','")
					.append( quoteValue( rs.getString(4) ) ).append("',")
					.append( rs.getInt(5) ).append("),")
				;
			}
			rs.close();
			updateBuffer.deleteCharAt( updateBuffer.length( ) - 1);  // remove trailing comma
			if ( inCount > 0 )
				upCount = hostStmt.executeUpdate( updateBuffer.toString() );
			if ( debug )
				System.out.println("getDeviceDataFromHost ifdesc inCount = " + inCount + ", upCount = " + upCount + " update > " + updateBuffer.toString() );
			

			rs = ivStmt.executeQuery("SELECT nwid, networkid, name FROM network" );
			updateBuffer = new StringBuffer( );
			// Unlike most tables here, network and scanrange name their columns, so any other
			// target columns take their defaults.
			updateBuffer.append( "INSERT INTO network (nwid, networkid, name) VALUES " );
			inCount = 0;
			upCount = 0;
			while (rs.next()) {
				++inCount;
				updateBuffer.append(  "(")
					.append( rs.getInt(1) ).append(",")
					.append( rs.getInt(2) ).append(",'")
					.append( quoteValue( rs.getString(3) ) ).append("'),")
				;
			}
			rs.close();
			updateBuffer.deleteCharAt( updateBuffer.length( ) - 1);  // remove trailing comma
			if ( inCount > 0 )
				upCount = hostStmt.executeUpdate( updateBuffer.toString() );
			if ( debug )
				System.out.println("getDeviceDataFromHost network inCount = " + inCount + ", upCount = " + upCount + " update > " + updateBuffer.toString() );
			

			rs = ivStmt.executeQuery("SELECT portid, descid, isUplinkport, portno FROM portdesc" );
			updateBuffer = new StringBuffer( );
			updateBuffer.append( "INSERT INTO portdesc VALUES " );
			inCount = 0;
			upCount = 0;
			while (rs.next()) {
				++inCount;
				updateBuffer.append(  "(")
					.append( rs.getInt(1) ).append(",")
					.append( rs.getInt(2) ).append(",")
					.append( rs.getInt(3) ).append(",")
					.append( rs.getInt(4) ).append("),")
				;
			}
			rs.close();
			updateBuffer.deleteCharAt( updateBuffer.length( ) - 1);  // remove trailing comma
			if ( inCount > 0 )
				upCount = hostStmt.executeUpdate( updateBuffer.toString() );
			if ( debug )
				System.out.println("getDeviceDataFromHost portdesc inCount = " + inCount + ", upCount = " + upCount );
			

			
			rs = ivStmt.executeQuery("SELECT NetworkId, IpAddressFrom, IpAddressTo, TopParent FROM scanrange" );
			updateBuffer = new StringBuffer( );
			updateBuffer.append( "INSERT INTO scanrange (NetworkId, IpAddressFrom, IpAddressTo, TopParent ) VALUES " );
			inCount = 0;
			upCount = 0;
			while (rs.next()) {
				++inCount;
				updateBuffer.append(  "(")
					.append( rs.getInt(1) ).append(",'")
					.append( quoteValue( rs.getString(2) ) ).append("','")
					.append( quoteValue( rs.getString(3) ) ).append("','")
					.append( quoteValue( rs.getString(4) ) ).append("'),")
				;
			}
			rs.close();
			updateBuffer.deleteCharAt( updateBuffer.length( ) - 1);  // remove trailing comma
			if ( inCount > 0 )
				upCount = hostStmt.executeUpdate( updateBuffer.toString() );
			if ( debug )
				System.out.println("getDeviceDataFromHost scanrange inCount = " + inCount + ", upCount = " + upCount );
			
			
			rs = ivStmt.executeQuery("SELECT threshid, descid FROM threshold" );
			updateBuffer = new StringBuffer( );
			updateBuffer.append( "INSERT INTO threshold VALUES " );
			inCount = 0;
			upCount = 0;
			while (rs.next()) {
				++inCount;
				updateBuffer.append(  "(")
					.append( rs.getInt(1) ).append(",")
					.append( rs.getInt(2) ).append("),")
				;
			}
			rs.close();
			updateBuffer.deleteCharAt( updateBuffer.length( ) - 1);  // remove trailing comma
			if ( inCount > 0 )
				upCount = hostStmt.executeUpdate( updateBuffer.toString() );
			if ( debug )
				System.out.println("getDeviceDataFromHost threshold inCount = " + inCount + ", upCount = " + upCount );
			
			
			hostStmt.executeUpdate("COMMIT" );
			hostStmt.close();
			ivStmt.close();
		} 
		catch (SQLException se) {
			System.out.println("IvDatabase:getDeviceDataFromHost SQLException " + se.toString());
			try {
				hostStmt.executeUpdate("ROLLBACK" );
				hostStmt.close();
				ivStmt.close();
			}
			catch (SQLException rse) {
				System.out.println("IvDatabase:getDeviceDataFromHost ROLLBACK SQLException " + rse.toString());
			}
			return false;
		}
		return true;
	}

	
	/**
	 * Determine which database version the database schema uses. 
	 * @param ivConn the connection for the intravue database being checked
	 * @return -1= no "strings" table,
	 *          0= no valid return from query that should have worked (but the table exists)
	 *         otherwise the version number stored in the strings table
	 */
	public static int getDatabaseVersionNumber( MysqlConnection ivConn ) {
		// Stays 0 when the query returns no row.
		int version = 0;
		try {
			Statement stmt = ivConn.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT string from strings where rowindex=19" );
			if ( rs.next() )
				version = rs.getInt(1);
			rs.close();
			stmt.close();
		} 
		catch (SQLException se)  {
			// 1146 is the server's "table doesn't exist" error. Any other error gets logged and
			// the version stays 0.
			if ( se.getErrorCode() == 1146 )
				version =  -1;
			else
				System.out.println( "IvDatabase:getVersionNumber SQLException " + se.toString() );
		}
		
		return version;
	}
	
	
	/**
	 * Check if database is valid (zzmarker table has the marker row)
	 * @param ivConn the connection for the intravue database being checked
	 * @return boolean result
	 */
	public static boolean isDatabaseValid( MysqlConnection ivConn ) {
		boolean result = false;

		try {
			Statement stmt = ivConn.createStatement();
			// Checking for the table first gives false for a missing table without going through
			// the exception path.
			ResultSet rs = stmt.executeQuery("show tables like 'zzmarker' " );
			if ( rs.next() ) {
				rs.close();
				// Only a row with dummy=1 counts as the marker. The table existing by itself is
				// not enough.
				rs = stmt.executeQuery("select dummy from zzmarker where dummy=1 " );
				if  ( rs.next() )
					result =  true;
			}

			rs.close();
			stmt.close();
		} 
		catch (SQLException se) {
			if ( ! se.toString().equals("Table 'intravue."+"zzmarker' doesn't exist")  )
				System.out.println( "IvDatabase:isDatabaseValid SQLException " + se.toString() );
		}

		return result;
	}
	
	
	/**
	 * Check if database is online (aamarker table has the marker row)
	 * @param ivConn the connection for the intravue database being checked
	 * @return boolean result
	 */
	public static boolean isDatabaseOnline( MysqlConnection ivConn ) {
		boolean result = false;

		try {
			Statement stmt = ivConn.createStatement();
			// Same two-step check as isDatabaseValid, here against the aamarker table.
			ResultSet rs = stmt.executeQuery("show tables like 'aamarker' " );
			if ( rs.next() ) {
				rs.close();
				rs = stmt.executeQuery("select dummy from aamarker where dummy=1 " );
				if  ( rs.next() )
					result =  true;
			}

			rs.close();
			stmt.close();
		} 
		catch (SQLException se) {
			if ( ! se.toString().equals("Table 'intravue."+"aamarker' doesn't exist")  )
				System.out.println( "IvDatabase:isDatabaseOnline SQLException " + se.toString() );
		}

		return result;
	}
	
}
