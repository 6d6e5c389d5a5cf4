/*
 * Maintains a dashboard table of per-minute event counts, keyed by descriptor id, minute number
 * (sampleno) and statistic type, built from rows read on a second connection. initialize must run
 * first: it loads the threshold-to-descriptor map from the first connection and empties
 * devicestats on the dashboard connection. Events are read from the event table and classified by
 * class code into a type; the count for that descriptor, minute and type is inserted at 1 or
 * incremented. Ping failures arrive separately by threshold id and are charged to the interface's
 * parent. dropOldStatistics trims samples older than a sliding window, while getStatsForDescid and
 * outputStatisticsAsCSV read the table back, the latter through DeviceStatisticsReports, and SQL
 * failures are logged to standard output and never rethrown.
 */
package com.torrodor.intravue.threshold;

import com.torrodor.intravue.ChildInfo;
import com.torrodor.intravue.ParentInfo;
import com.torrodor.intravue.db.IvEvent;
import com.torrodor.mysql.MysqlConnection;
import com.torrodor.utils.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Keeps per-minute device statistics in the devicestats table.
 * The manager has methods to clear(), getCount(), addPingFailure() and checkEventForNewStatistics()
 */
public class DeviceStatisticsManager 
{
	// maps threshold ids to descriptor ids
	private HashMap<Integer,Integer>    threshToDescidMap;
	/**
	 * When true, initialize, createStatisticsTable, clear and outputStatisticsAsCSV log extra
	 * progress; clear and outputStatisticsAsCSV then also run extra COUNT queries.
	 */
	boolean debug = false;

    /**
     * Largest minute seen by addPingFailure, reset to 0 by initialize; it is not raised when
     * addPingFailure returns early or hits an SQLException.
     */
    int    newestMinute = 0;
    /**
     * Width of the window, in samples, that dropOldStatistics keeps behind the last sample.
     */
    int    minutesToKeep;

    /**
     * The map starts empty and stays so until initialize fills it, so addPingFailure called before
     * initialize finds no threshold.
     */
    public DeviceStatisticsManager( int minutesToKeep )
	{
		this.minutesToKeep = minutesToKeep;
		threshToDescidMap = new HashMap<Integer,Integer>();
	}
	
    /**
     * Returns true only when the DELETE succeeds; a failure loading the threshold map is only
     * logged, leaving the map empty or partly filled, and does not change the result.
     */
    public boolean initialize( MysqlConnection ivConn, MysqlConnection dashboardConn )
    {
    	boolean success = false;
    	Statement stmt;

    	// Resets the newest-minute tracker so a restart begins a fresh record.
    	newestMinute = 0;
    	
    	getThreshidDescids( ivConn );

        try
        {
           if( debug == true ) log2( "clearing devicestats");
           stmt = dashboardConn.createStatement();
           stmt.executeUpdate( "DELETE FROM devicestats" );
           stmt.close();
           success = true;
        }
        catch( SQLException e ) 
        {
        	log2( "initialize:  SQLException: " + e.getMessage() );
        }


     	
    	return success;
    }
    
    private void getThreshidDescids( MysqlConnection ivConn )
    {
		
		try
		{
	   	   // Clearing first means thresholds removed from the threshold table drop out of the map
	   	   // on each reload; if a threshid repeats, the last row read wins.
	   	   threshToDescidMap.clear();
	       Statement stmt   = ivConn.createStatement();
	       ResultSet result = stmt.executeQuery( "select threshid, descid from threshold order by threshid" );
	       while( result.next() == true )
		   {
	    	   threshToDescidMap.put( result.getInt(1), result.getInt(2));
		   }
	       result.close();
	       stmt.close();

		} 
		catch (SQLException se) 
		{
			log2( "getThreshidDescids:  SQLException: " + se.getMessage() );
		}
	
    }
    
    /**
     * Drops devicestats with all its rows and builds it again, with indexes on (descid, type) and
     * (sampleno, type) for per-device and per-minute lookups; an exception part way through is
     * logged and leaves the table as the earlier statements left it.
     */
    private void createStatisticsTable( MysqlConnection dashboardConn )
    {
    	Statement stmt;

		try 
		{
		   stmt   = dashboardConn.createStatement();
		   stmt.executeQuery( "DROP TABLE IF EXISTS devicestats" );
		   
		   if( debug == true ) log2( "Before create devicestats table" );

		   StringBuilder sb = new StringBuilder();
		   sb.append( "CREATE TABLE devicestats (" );
		   sb.append( "descid int, sampleno int, type int, value int, PRIMARY KEY( descid, sampleno) )" );

		   stmt.executeUpdate( sb.toString() );
		   sb.delete( 0, sb.length() );
		   
		   
		   sb.append( "CREATE INDEX desc_type ON devicestats ( descid, type)" );
		   stmt.executeUpdate( sb.toString() );
		   
		   sb.delete( 0, sb.length() );
		   sb.append( "CREATE INDEX sample_type ON devicestats ( sampleno, type)" );
		   stmt.executeUpdate( sb.toString() );
		   
		   if( debug == true ) log2( "After create devicestats table" );
		   
		   stmt.close();
		} 
		catch( SQLException se ) 
		{
			log2( "createStatisticsTable:  SQLException: " + se.getMessage() );
		}
    	
    }
    
       
    /**
     * Adds the failed ping statistic to the devicestats table, if not already present in the table
     */
    public boolean addPingFailure( MysqlConnection dashboardConn, Hashtable<Integer,ChildInfo> childInfoTable, 
    							int threshid, int minute )
    {
       	boolean success = false;
	    // Every ping failure is stored under the TYPE_FAIL type.
	    int type = DeviceStat.TYPE_FAIL;
	    int rows;
	    Statement       stmt;
       	ResultSet       result;
       	PreparedStatement pStmt;
       	ChildInfo       ci;
       	String          sql;
       	
    	try
    	{
    		int ifDescid = -1;
    		int parentDescid = -1;
    		int networkid    = -1;
    		// Two lookups: threshold id to the interface descid via the map, then interface descid
    		// to its ChildInfo for the parent descid and networkid.
    		if( threshToDescidMap.containsKey( threshid ) == true )
    		{
    			ifDescid = threshToDescidMap.get( threshid );
    			// Failed ping events are registered to the interface device.  Find the parent
    			// so we can register with the parent stat info.
    			if( childInfoTable.containsKey( ifDescid ) == true )
    			{
    				ci = childInfoTable.get( ifDescid );
    				parentDescid = ci.parent;
    				networkid = ci.networkid;
    			}
    			else
    			{
    				// Returning here skips the newestMinute update below.
    				log2( "!!!! ABORTING addPingFailure, FAILED TO GET PARENT FOR ifDescid " + ifDescid );
    				return false;
    			}
	    	
	    		// E X I S T S
	    	
    			sql = "SELECT value FROM devicestats WHERE descid=" + 
    					parentDescid + " AND sampleno=" + minute + " AND type=" + type;
    			stmt = dashboardConn.createStatement();
    			result = stmt.executeQuery( sql );
    			// A row already present for this parent, minute and type is only logged and
    			// success stays false; the count is not incremented, unlike in
    			// checkEventForNewStatistics.
    			if( result.next() == true )
    			{
    		    	log2( "ERROR: it is not expected that a failure would previously exist !!  " + 
    		    			"parentDescid " + parentDescid + 
    		    			", sampleno " + minute + " " + " value " + result.getInt( "value" ));
    			}
    			else
    			{
    				// N E W

    		        pStmt = dashboardConn.prepareStatement( "INSERT INTO devicestats VALUES ( ?, ?, ?, ?, 1 )" );
    		        pStmt.setInt( 1, parentDescid );
    		        pStmt.setInt( 2, minute );
    		        pStmt.setInt( 3, type );
    		        pStmt.setInt( 4, networkid );
    		        rows = pStmt.executeUpdate();
    		        if( rows != 1 )
   					{
    		        	log2( "addPingFailure: failed to insert ");
    				}
    		        // success is true only when exactly one row was inserted.
    		        success = ( rows == 1 );
    		        pStmt.close();
    			}
    			result.close();
    			stmt.close();
    		
    		}
    		else
    		{
    			// This branch leaves success false but still falls through to the newestMinute
    			// update.
    			log2( "FAILURE !! threshToDescidMap did not contain a descid for threshid " + threshid + ".  " +
    					"ADD routine to update table!!! getThreshidDescids() " );
    		}
    		
    		// track the newest minute seen
    		
    		if( minute > newestMinute ) newestMinute = minute;
    	} 
		catch (SQLException se) 
		{
			log2( "addPingFailure:  SQLException: " + se.getMessage() );
		}

    	return success;
    }

   
   
 
    /*
     * Clear all records
     */
    public void clear( MysqlConnection dashboardConn )
    {
    	Statement       stmt;

    	try
    	{
    	   // With debug on, the counts before and after show whether the delete took effect; each
    	   // getCount is a separate query.
    	   if( debug == true ) log2( "BEFORE clear, count " + getCount( dashboardConn ) );
	       stmt   = dashboardConn.createStatement();
	       stmt.executeUpdate( "DELETE FROM devicestats" );
	       if( debug == true ) log2( "AFTER  clear, count " + getCount( dashboardConn ) );
	       stmt.close();
    	}
		catch (SQLException se) 
		{
			log2( "clear:  SQLException: " + se.getMessage() );
		}

    }
   
    /**
     * Returns -1 when the query fails or yields no row, so callers can tell an error from an empty
     * table, which gives 0.
     */
    public int getCount( MysqlConnection dashboardConn )
    {
    	int     count = -1;
    	Statement stmt;
    	ResultSet result;

    	try
    	{
	    	stmt   = dashboardConn.createStatement();
	    	result = stmt.executeQuery( "SELECT COUNT(*) FROM devicestats" );
	    	if( result.next() == true )
	    	{
	    		count = result.getInt( 1 );
	    	}
	    	result.close();
	    	stmt.close();
    	}
		catch (SQLException se) 
		{
			log2( "getCount:  SQLException: " + se.getMessage() );
		}
    	
    	return count;
    }



    /**
     * Deletes every row whose sampleno is below lastSample minus minutesToKeep; for example
     * lastSample 1000 and minutesToKeep 60 give a cutoff of 940, so samples 940 through 1000
     * remain.
     */
    public void dropOldStatistics( MysqlConnection dashboardConn, int lastSample )
    {
        Statement stmt;
        int       oldestToKeep;
        
        try
        {
           	// keeping the last minutesToKeep samples
        	oldestToKeep = lastSample - minutesToKeep;

 	       stmt = dashboardConn.createStatement();
 	       stmt.executeUpdate( "DELETE FROM devicestats where sampleno < " + oldestToKeep );
 	       stmt.close();
        }
        catch( SQLException se ) 
        {
        	log2( "dropOldStatistics:  SQLException: " + se.getMessage() );
        }
       
    }


    /**
     * Reads events that occurred after the timestamp for minute firstSamplenoToCheck - 1, joined
     * with descriptor for each event's networkid, in occurrence order, and passes each to
     * checkEventForNewStatistics with that networkid.
     */
    public void processEventsForStatistics( MysqlConnection ivConn, 
    		                                MysqlConnection dashboardConn, 
    		                                int firstSamplenoToCheck )
    {
        int numFound = 0;
        Timestamp firstTime;
        StringBuilder sql;
        Statement stmt;
        ResultSet rs;
    	
   	    try 
   	    {
	   	 	// start at time = (first sampleno to check - 1), leaving a minute of overlap
	   	   firstTime = TimeUtil.convertMinuteTimeToTimestamp( firstSamplenoToCheck - 1 );
	    	   
	   	   sql = new StringBuilder();
	       sql.append( "select e.eventid, e.descid, e.Occurred, e.ipaddress, e.Description, e.type, e.class, d.networkid " );
	       // The Timestamp is written into the SQL as text through its toString form, yyyy-mm-dd
	       // hh:mm:ss.fffffffff.
	       sql.append( "from event as e, descriptor as d WHERE e.Occurred >'" );
	       sql.append( firstTime );
	       sql.append( "' AND e.descid=d.descid ORDER BY e.occurred  " );
	       stmt = ivConn.createStatement();
	       rs   = stmt.executeQuery( sql.toString() );
		   while( rs.next() == true  )
		   {
			    // Column 8 is the networkid from the joined descriptor row, passed separately
			    // since IvEvent is built from the event columns only.
			    int nwid = rs.getInt( 8 );
				IvEvent  e = new IvEvent( rs.getInt(1), //eventid
		    	  	   				  rs.getInt(2), //descid
		    	  	   				  rs.getTimestamp(3), // occurred
		    	  	   				  rs.getString(4), // ipaddress
			    	  	   		      rs.getString(5), // description
			    	  	   		      rs.getInt(6),
			    	  	   		      rs.getInt(7));
				if( checkEventForNewStatistics( dashboardConn, nwid, e ) == true )
				{
					numFound++;
				}
		   }
		   rs.close();
		   stmt.close();
	
		} 
	    catch( SQLException se ) 
	    {
			log2( "processEventsForStatistics:  SQLException: " + se.getMessage() );
		}
	    
    }
    
    /* 
     * Will only handle events we are tracking
     */
    public boolean checkEventForNewStatistics( MysqlConnection dashboardConn, int networkid, IvEvent event  )
    {
    	boolean isNew = false;
		boolean debugAddEvent = false;
	    ResultSet        result;
	    PreparedStatement pStmt = null;
	    int rows;
	    
		if( debugAddEvent ) log2( "Checking event for stats: type " + 
				event.classtype + "  " + event.toString() );
		
    	String fieldToUpdate = "";   // used for debugging/printouts
	 	String insertString  = "";
	 	
	 	int type = 0; // events of other classes are not counted
	 	// map the event class to a statistic type
	 	switch( event.classtype )
		{
	     	// Classes 4 and 6 count as connection events.
	     	case 4:
	     	case 6:
					isNew = true;
					type = DeviceStat.TYPE_CONN;
	     			break;
	     	case 19:
	     	case 20:
	    		type = DeviceStat.TYPE_CHANGE;
	     		isNew = true;
	    		break;
	     	case 101:
	     		// For classes 101 and 102 only descriptions containing the case-sensitive text Exc
	     		// are counted; description must be non-null for classes 101 to 103, since indexOf
	     		// is called on it.
	     		if( event.description.indexOf( "Exc" ) >= 0 )
	     		{
	     			type = DeviceStat.TYPE_PING;
	    			isNew = true;
	     		}
	    		break;

	     	case 102:
	     		if( event.description.indexOf( "Exc" ) >= 0 )
				{
	     			type = DeviceStat.TYPE_BW;
					isNew = true;
				}
	    		break;

	     	// Class 103 is always counted: a description containing disc gives TYPE_DISC, anything
	     	// else TYPE_CONN, so it shares a row with classes 4 and 6.
	     	case 103:
	     		if( event.description.indexOf( "disc" ) >= 0 )
				{
	     			type = DeviceStat.TYPE_DISC;
	     		}
	     		else
	     		{
	     			type = DeviceStat.TYPE_CONN;
	     		}
				isNew = true;
				break;
	     	case 104:
	     		type = DeviceStat.TYPE_MOVE;
	 			isNew = true;
	 			break;
	     	default:
	     		break;
	    }

	    if( isNew )
	    {
		     	// Integer division by 60000L truncates, so datetime values from the same
		     	// 60000-wide span get the same sampleno; for example 125000 and 179999 both give
		     	// minute 2.
		     	int minute = (int)(TimeUtil.datetime( event.occurred ) / 60000L);
		     	
				if( debugAddEvent ) log2( "Checking event for stats: its new, minute " + minute + 
						" descid " + event.descid + "  type " + type + ",  class " + event.classtype );

			   	try
			   	{
					// check if it is existing
				    pStmt = dashboardConn.prepareStatement( 
				    		"SELECT value FROM devicestats WHERE descid=? AND sampleno=? AND type=?" );
				    pStmt.setInt( 1, event.descid );
				    pStmt.setInt( 2, minute );
				    pStmt.setInt( 3, type );
				    result = pStmt.executeQuery();
				    // Read-then-write increment: an existing count, say 3, is rewritten as 4; with
				    // no row a new one starts at 1.
				    if( result.next() == true )
				    {
				    	if( debugAddEvent ) log2( "stat exists" );
				    	int newVal = result.getInt( 1 ) + 1;
				    	// The value has already been read, so the select statement is closed
				    	// before pStmt is reused for the update.
				    	pStmt.close();
				    	
				    	// update value
						pStmt = dashboardConn.prepareStatement( "UPDATE devicestats " +
								"SET value=? WHERE descid=? AND sampleno=? AND type=?" );
				        pStmt.setInt( 1, newVal );
				        pStmt.setInt( 2, event.descid );
				        pStmt.setInt( 3, minute );
				        pStmt.setInt( 4, type );
				        rows = pStmt.executeUpdate();
				        if( rows != 1 )
				        {
				        	log2( "checkEventForNewStatistics: failed to update ");
				        }
				    }
				    else
				    {
				    	pStmt.close();
				    	if( debugAddEvent ) log2( "stat is new" );
				    	// new
				        pStmt = dashboardConn.prepareStatement( "INSERT INTO devicestats VALUES ( ?, ?, ?, ?, ? )" );
				        pStmt.setInt( 1, event.descid );
				        pStmt.setInt( 2, minute );
				        pStmt.setInt( 3, type );
				        pStmt.setInt( 4, networkid );
				        pStmt.setInt( 5, 1 );
				        rows = pStmt.executeUpdate();
				        if( rows != 1 )                
				        {
				        	log2( "checkEventForNewStatistics: failed to insert ");
				        }
				    }
				    
				    pStmt.close();
				    result.close();
				    
					if( debugAddEvent ) log2( "Incremented " + fieldToUpdate + " by 1 for " + event.ipAddress + " at " + minute );
					return true;
			    } 
			    catch( SQLException se ) 
			    {
					log2( "checkEventForNewStatistics:  SQLException: " + se.getMessage() );
			      	// pStmt holds whichever statement was last prepared, so its text shows which
			      	// step failed.
			      	if( pStmt != null ) log2( "Prepared Statement > " + pStmt.toString() );
					return false;
			    } 
	    } 

	    return false;
    }

    /**
     * Collects the rows for one descid with sampleno in the half-open range (first, last]; for
     * example first 100 and last 105 give samples 101 through 105. Minutes with no rows have no
     * key, and an SQL failure returns whatever was collected so far.
     */
    public HashMap<Integer,ArrayList<DeviceStat>> getStatsForDescid( MysqlConnection dashboardConn, int descid, int first, int last )
    {
    	HashMap<Integer,ArrayList<DeviceStat>> statsMap = new HashMap<Integer,ArrayList<DeviceStat>>();
    	DeviceStat       stat;
        Statement        stmt;
        ResultSet        result;
		String           sql;
    	
    	
   	    try
	    {
		    // find existing
			sql = "SELECT sampleno, type, value FROM devicestats WHERE descid=" + descid + 
			       " AND sampleno>" + first + " AND sampleno <=" + last;
			
			stmt = dashboardConn.createStatement();
			result = stmt.executeQuery( sql );
			while( result.next() == true )
			{
				stat = new DeviceStat( descid, 
    					result.getInt( 1 ),
    					result.getInt( 2 ),
    					result.getInt( 3 ));
				// The map is keyed by sampleno, and each sample lists its stats of every type.
				if( statsMap.containsKey( result.getInt( 1 ) ) == false )
					statsMap.put( result.getInt( 1 ), new ArrayList<DeviceStat>() );
				statsMap.get( result.getInt( 1 ) ).add( stat );
			}
			
			result.close();
			stmt.close();
	    } 
	    catch( SQLException se ) 
	    {
			log2( "getStatsForDescid:  SQLException: " + se.getMessage() );
	    } 
   	    
    	return statsMap;
    }

    /**
     * Dispatches on reportType: raw matches case-sensitively, the other two names ignore case, and
     * any other value returns an empty string. networkid and statType are used only by
     * DetailsByDevice, orderby only by the raw report.
     */
    public String outputStatisticsAsCSV( MysqlConnection dashboardConn, int networkid, int statType, int lastMinute, 
    		                             Hashtable<Integer,ParentInfo> piTable, String orderby, String reportType )
    {
    	String data = "";
     	
    	if( debug == true ) log2( " count " + getCount( dashboardConn ));
    	
    	if( reportType.equals( "raw" ))
    	{
    		return DeviceStatisticsReports.getRawReport( dashboardConn, piTable, orderby );
    	}
    	
    	if( reportType.equalsIgnoreCase( "DeviceSummaryByType" ))
    	{
          	return DeviceStatisticsReports.getDeviceSummaryByType( dashboardConn, lastMinute, piTable );
        }
    	
    	if( reportType.equalsIgnoreCase( "DetailsByDevice" ))
    	{
          	return DeviceStatisticsReports.getDetailsByDevice( dashboardConn, networkid, statType, lastMinute, piTable );
        }
  	
    	return data;
    }
   
  
    
    /**
     * Each message goes to standard output with a class-name prefix; nothing is thrown to callers.
     */
    private void log2( String msg )
    {
		 System.out.println( "DeviceStatisticsManager: " + msg );
    }
   
   
}
