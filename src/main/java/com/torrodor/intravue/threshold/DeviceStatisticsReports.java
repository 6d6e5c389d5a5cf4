/*
 * Builds CSV report text, with CRLF line ends, from the descid, sampleno, type and value rows of
 * the devicestats table. getTypeSummaryByTime sums values into periods found by
 * getPeriodIndexForSample. getDeviceSummaryByType and getDetailsByDevice stream sorted rows and
 * sum each group into six 60-sample buckets. They insert each group into the temporary table
 * tempstats, then read it back sorted by ip. getRawReport counts rows per type for each device and
 * sample. Both tempstats methods drop and recreate that table on the given connection, and on an
 * SQLException the error is logged and the text built so far is returned.
 */
package com.torrodor.intravue.threshold;

import com.torrodor.intravue.ParentInfo;
import com.torrodor.mysql.MysqlConnection;
import com.torrodor.utils.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * methods for generating various report CSV strings
 */
public class DeviceStatisticsReports {
	/**
	 * Turns on the per-row and tempstats count logging in getDeviceSummaryByType,
	 * getDetailsByDevice and getRawReport; the local debug flags inside methods are separate from
	 * it.
	 */
	static boolean debugCSV = false;
	
	/**
	 * Writes to standard output with the class name as prefix; every error path in this class
	 * reports through here.
	 */
	private static void log2(String msg) {
		System.out.println("DeviceStatisticsReports: "+msg);
	}
	
	/**
	 * report the totals of each statistics type per period, oldest period first
	 * 
	 * @param conn
	 * @param lastSample
	 * @param numPeriods number of periods to report
	 * @param samplesPerPeriod number of samples in each period
	 * @param piTable devices to include
	 * @return comma separated values in a single string
	 */
	public static String getTypeSummaryByTime( MysqlConnection conn, int lastSample, int numPeriods, int samplesPerPeriod, 
			Hashtable<Integer, ParentInfo> piTable ) {
		// Local switch for per-row logging only; the message for a sample with no period prints
		// whatever its value.
		boolean debug = false;
		
		// round the last sample down to a multiple of 10
		int maxSampleTime = lastSample / 10 * 10;
		// For example lastSample 1237 gives maxSampleTime 1230, which anchors both the period
		// lookup and the printed times, so samples 1231 to 1237 still fall in period 0.
		if ( debug ) log2("getTypeSummaryByTime:  lastsample "+lastSample+", maxSampleTime "+maxSampleTime );
		StringBuilder sb = new StringBuilder();
		// One row per period, index 0 newest; seven columns, one per stored type 1 to 7, so every
		// stored type must lie in that range for the add below to stay in bounds.
		int data[][] = new int[numPeriods][7];
		for ( int period=0; period<numPeriods; period++) {
			data[period][0] = 0;
			data[period][1] = 0;
			data[period][2] = 0;
			data[period][3] = 0;
			data[period][4] = 0;
			data[period][5] = 0;
			data[period][6] = 0;
		}
		// Each device key is queried on its own; a device with no devicestats rows adds nothing,
		// and the ParentInfo values are not read here.
		Enumeration e = piTable.keys();
		while ( e.hasMoreElements() ) {
			Integer descid = (Integer)e.nextElement();
			try {
				String sql = "SELECT descid, sampleno, type, value FROM devicestats WHERE descid="+descid+" ORDER BY sampleno ASC ";
				Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery( sql );
				while ( rs.next()) {
					int sampleno = rs.getInt(2);
					int type = rs.getInt(3)-1;		// subtract one since stored types start at 1, but array starts at 0
					// With maxSampleTime 1230 and 60 samples per period, sample 1100 gives index 2
					// (1100 > 1050); a sample at or below maxSampleTime minus numPeriods times
					// samplesPerPeriod gives -1.
					int period = getPeriodIndexForSample( maxSampleTime, sampleno, numPeriods, samplesPerPeriod );
					if ( debug ) log2("getTypeSummaryByTime:  processing descid "+descid+", sample "+sampleno+", type "+type+" = "+rs.getInt(4) );

					// Samples older than the reported window are logged and dropped instead of
					// being summed.
					if ( period < 0 ) {
						log2("getTypeSummaryByTime:  Could not get period for sample "+sampleno+", last "+lastSample+" period "+numPeriods+" samples per "+samplesPerPeriod );
					} else {
						data[period][type] += rs.getInt(4);
					}
				}
				rs.close();
				stmt.close();
			} catch( SQLException se) {
				log2("getTypeSummaryByTime:  SQLException: "+se.getMessage());
			}
		} // for each device
		
		// Header: period index, its sample number, that sample as formatted time, then the seven
		// sums in array column order, stored type 1 first.
		sb.append("period,");
		sb.append("time,");
		sb.append("time,");

		sb.append("fail,");
		sb.append("disc,");
		sb.append("conn,");
		sb.append("move,");
		sb.append("ping,");
		sb.append("bw,");
		sb.append("change,");
		sb.append("\r\n");
		int oldestPeriod = numPeriods -1;
		// Rows run from the oldest period down to period 0, so the CSV reads forward in time.
		for ( int period=oldestPeriod; period >=0; period-- ) {
			sb.append(period);
			sb.append(",");
			// The upper sample edge of the period: with maxSampleTime 1230 and 60 samples per
			// period, period 2 prints 1110, the top of the span 1051 to 1110.
			int data_time = maxSampleTime - (samplesPerPeriod*period);

			sb.append(data_time);
			sb.append(",");
			sb.append(TimeUtil.samplenoAsTime(data_time));
			
			sb.append(",");
			sb.append(data[period][0]);
			sb.append(",");
			sb.append(data[period][1]);
			sb.append(",");
			sb.append(data[period][2]);
			sb.append(",");
			sb.append(data[period][3]);
			sb.append(",");
			sb.append(data[period][4]);
			sb.append(",");
			sb.append(data[period][5]);
			sb.append(",");
			sb.append(data[period][6]);
			sb.append("\r\n");			
		}
		return sb.toString();
	}
	
	
	/**
	 * Returns the first index whose lower edge, maxSampleTime minus (index+1) times increment,
	 * lies below the sample, so index 0 holds the newest increment samples and samples newer than
	 * maxSampleTime also land there. With maxSampleTime 1000 and increment 60, sample 940 gives 1
	 * and sample 941 gives 0. Zero numIndexes, or a sample too old, gives -1.
	 */
	public static int getPeriodIndexForSample( int maxSampleTime, int sample, int numIndexes, int increment ) {
		for ( int index=0; index<numIndexes; index++ ) {
			if ( sample > maxSampleTime - ((index+1)*increment))
				return( index );
		}
		return( -1 );
		
	}

	/**
	 * Reads every devicestats row, not only those of piTable devices, sorted by device, type and
	 * sample, and writes one tempstats row per device and type with six bucket sums and a total.
	 * piTable only supplies the ip, and a device missing from it is shown as unknown with its id.
	 * If an SQL step fails before the header is appended, the result is an empty string.
	 */
	public static String getDeviceSummaryByType(MysqlConnection conn, int lastSample, Hashtable<Integer, ParentInfo> piTable ) {
		StringBuilder sb = new StringBuilder();
		
		//
		//	Create a temporary table for our results
		//
		try {
			Statement stmt = conn.createStatement();
			
			// Dropping first lets the table be recreated on a connection that already built it,
			// for example after getDetailsByDevice, which uses the same name with an extra column.
			stmt.executeUpdate("DROP TEMPORARY TABLE IF EXISTS tempstats ");
			stmt.executeUpdate("CREATE TEMPORARY TABLE tempstats ( descid int, ip varchar(16), type int, orderby int, h6 int, h5 int, h4 int, h3 int, h2 int, h1 int, total int) ");
			// Under JDBC, parameters keep their values between executes, so the descid, ip, type
			// and orderby set when a group opens are reused by the insert that closes it; orderby
			// is filled with the type number.
			PreparedStatement pStmt = conn.prepareStatement("INSERT INTO tempstats VALUES ( ?, ?, ?,   ?, ?, ?,   ?, ?, ?,   ?, ? )");

			//
			//	Get the raw data
			//
			String sql = "SELECT descid, sampleno, type, value from devicestats ORDER BY descid, type, sampleno ";
			ResultSet rs = stmt.executeQuery( sql);
			// lastDevice 0 means no group is open yet; lastType is only compared once a device is
			// open.
			int lastDevice = 0;
			int lastType = -1;
			int h1 = 0;
			int h2 = 0;
			int h3 = 0;
			int h4 = 0;
			int h5 = 0;
			int h6 = 0;
			String ip = "";
			int count = 0;
			while ( rs.next()  ) {
				int d = rs.getInt(1);
				int s = rs.getInt(2);
				int t = rs.getInt(3);
				int v = rs.getInt(4);
				// A change of device closes the open group, since the sort puts all rows of one
				// device together.
				if ( d != lastDevice ) {
					//  if not first run, write out to temp table
					if ( lastDevice != 0 ) {
						if ( debugCSV ) log2("inserting on new device");
						
						pStmt.setInt(5, h6);
						pStmt.setInt(6, h5);
						pStmt.setInt(7, h4);
						pStmt.setInt(8, h3);
						pStmt.setInt(9, h2);
						pStmt.setInt(10, h1);
						pStmt.setInt(11, h1+h2+h3+h4+h5+h6);
						pStmt.executeUpdate();
					}
					lastDevice = d ;
					pStmt.setInt(1, d);
					/*
					 *  get ip for this device
					 */
					ip = "unknown ("+d+")";
					if ( piTable.containsKey(d)) {
						ParentInfo info =  piTable.get(d);
						ip = info.ip;
					}
					pStmt.setString(2, ip);
					if ( debugCSV ) log2("new device "+ip+" "+d);
					
					lastType = t;
					pStmt.setInt(3, t);
					pStmt.setInt(4, t);
					h6 = 0;
					h5 = 0;
					h4 = 0;
					h3 = 0;
					h2 = 0;
					h1 = 0;
					// Buckets are 60 samples wide, counted back from lastSample: with lastSample
					// 1000, sample 990 goes to h1, 900 to h2 (900 < 940), 700 to h5, and anything
					// below 700 to h6, which has no lower bound.
					if ( s < lastSample -300 ) h6 += v;
					else if ( s < lastSample-240 )  h5 += v ;
					else if ( s < lastSample-180 )  h4 += v;
					else if ( s < lastSample-120 )  h3 += v;
					else if ( s < lastSample-60 )  h2 += v;
					else  h1 += v;
					
					
				} else {
					// Within a device the sort keeps each type together, so a new type closes the
					// previous type's row and opens a fresh one.
					if ( t != lastType ) {
						if ( debugCSV ) log2("new type ");
						//  write out the previous type to temp table
						{
							pStmt.setInt(5, h6);
							pStmt.setInt(6, h5);
							pStmt.setInt(7, h4);
							pStmt.setInt(8, h3);
							pStmt.setInt(9, h2);
							pStmt.setInt(10, h1);
							pStmt.setInt(11, h1+h2+h3+h4+h5+h6);
							pStmt.executeUpdate();
							if ( debugCSV ) {
								ResultSet testRs = stmt.executeQuery("SELECT count(*) from tempstats");
								if ( testRs.next() ) {
									log2("Count of tempstats table is "+testRs.getInt(1));
								} else
									log2("No result for Count of tempstats table ");
								testRs.close();
							}

						}
						lastType = t;
						pStmt.setInt(3, t);
						pStmt.setInt(4, t);
						h6 = 0;
						h5 = 0;
						h4 = 0;
						h3 = 0;
						h2 = 0;
						h1 = 0;
						if ( s < lastSample -300 ) h6 += v;
						else if ( s < lastSample-240 )  h5 += v ;
						else if ( s < lastSample-180 )  h4 += v;
						else if ( s < lastSample-120 )  h3 += v;
						else if ( s < lastSample-60 )  h2 += v;
						else  h1 += v;
			
					} else {
						// adding to existing types for this device
						if ( debugCSV ) log2("same type ");
						if ( s < lastSample-300 ) h6 += v;
						else if ( s < lastSample-240 )  h5 += v ;
						else if ( s < lastSample-180 )  h4 += v;
						else if ( s < lastSample-120 )  h3 += v;
						else if ( s < lastSample-60 )  h2 += v;
						else  h1 += v;
					}	
				}
				
				if ( debugCSV ) log2("count "+count+" counters h1 "+h1+" h2 "+h2+" h3 "+h3+" h4 "+h4+" h5 "+h5+" h6 "+h6 );

				count++;
				
				
			}
			// write the last check
			if ( count > 0 ) {
				// Groups are written only when the next group starts, so the last one is flushed
				// here; with no rows, count stays 0 and no insert is made.
				if ( debugCSV ) log2("writing last device to temp table");
				pStmt.setInt(5, h6);
				pStmt.setInt(6, h5);
				pStmt.setInt(7, h4);
				pStmt.setInt(8, h3);
				pStmt.setInt(9, h2);
				pStmt.setInt(10, h1);
				pStmt.setInt(11, h1+h2+h3+h4+h5+h6);
				pStmt.executeUpdate();
				if ( debugCSV ) {
					ResultSet testRs = stmt.executeQuery("SELECT count(*) from tempstats");
					if ( testRs.next() ) {
						log2("Count of tempstats table is "+testRs.getInt(1));
					} else
						log2("No result for Count of tempstats table ");
					testRs.close();
				}

			}
			pStmt.close();
			rs.close();
			
			//
			//	gather the report
			//
			
			sb.append("id ,");			
			sb.append("IP ,");
			sb.append("type ,");
			sb.append("order ,");
			sb.append("h6 ,");
			sb.append("h5 ,");
			sb.append("h4 ,");
			sb.append("h3 ,");
			sb.append("h2 ,");
			sb.append("h1 ,");
			sb.append("total ");
			sb.append("\r\n");
			// ip is a varchar, so rows sort by the text of the address, with type ascending within
			// each address.
			sql = "SELECT * from tempstats ORDER BY ip, type ";
			rs = stmt.executeQuery(sql);
			count = 0;
			while ( rs.next() ) {
				sb.append(rs.getInt("descid"));
				sb.append(",");
				sb.append(rs.getString("ip"));
				sb.append(",");
				sb.append(rs.getInt("type"));
				sb.append(",");
				sb.append(rs.getInt("orderby"));
				sb.append(",");
				sb.append(rs.getInt("h6"));
				sb.append(",");
				sb.append(rs.getInt("h5"));
				sb.append(",");
				sb.append(rs.getInt("h4"));
				sb.append(",");
				sb.append(rs.getInt("h3"));
				sb.append(",");
				sb.append(rs.getInt("h2"));
				sb.append(",");
				sb.append(rs.getInt("h1"));
				sb.append(",");
				sb.append(rs.getInt("total"));
				sb.append("\r\n");			
				
				if ( debugCSV ) log2("tempstats count "+count);
				count++;
			}
				
			rs.close();
			stmt.close();
		} catch( SQLException se) {
			// Anything appended before the failure is still returned.
			log2("getDeviceSummaryByType:  SQLException: "+se.getMessage());
		}
		return( sb.toString() );
	}
	
	
	
	/**
	 * Generic, return all for devices for specified type and networkid.
	 * A networkid of -1 selects all networks.
	 * 
	 * @param networkid
	 * @param type
	 * @param lastSample
	 * @param piTable
	 * @return comma separated values in a single string
	 */
	public static String getDetailsByDevice(MysqlConnection conn, int networkid,
			int type , int lastSample, Hashtable<Integer, ParentInfo> piTable  ) {
		boolean debug = false;
		if ( debug ) log2("getDetailsByDevice, type "+type );
		StringBuilder sb = new StringBuilder();
		
		//
		//	Create a temporary table for our results
		//
		try {
			Statement stmt = conn.createStatement();
			
			stmt.executeUpdate("DROP TEMPORARY TABLE IF EXISTS tempstats ");
			// Same table name as in getDeviceSummaryByType but with a twelfth name column; the
			// drop above discards whichever layout was left on the connection.
			stmt.executeUpdate("CREATE TEMPORARY TABLE tempstats ( descid int, ip varchar(16), type int, orderby int, h6 int, h5 int, h4 int, h3 int, h2 int, h1 int, total int, name varchar(255)) ");
			PreparedStatement pStmt = conn.prepareStatement("INSERT INTO tempstats VALUES ( ?, ?, ?,    ?, ?, ?,   ?, ?, ?,   ?, ?, ? )");

			// Every selected row has the requested type, so type and orderby are set once and stay
			// in force for every insert.
			pStmt.setInt(3, type);
			pStmt.setInt(4, type);
			//
			//	Get the raw data
			//
			String sql = "";
			// networkid -1 leaves out the nwid filter, giving rows from every network.
			if ( networkid == -1 )
				sql = "SELECT descid, sampleno, value from devicestats WHERE type="+type+" ORDER BY descid, sampleno ";
			else
				sql = "SELECT descid, sampleno, value from devicestats WHERE type="+type +" AND nwid="+networkid+" ORDER BY descid, sampleno ";
			ResultSet rs = stmt.executeQuery( sql);
			int lastDevice = 0;
			int h1 = 0;
			int h2 = 0;
			int h3 = 0;
			int h4 = 0;
			int h5 = 0;
			int h6 = 0;
			String ip = "";
			String name="";
			int count = 0;
			while ( rs.next()  ) {
				int d = rs.getInt(1);
				// Rows of devices not in piTable are skipped before any state changes, so they
				// neither open a group nor add to count.
				if ( !piTable.containsKey( d ) ){
					log2(" No key found in piTable for id + "+d);
					continue;
				}
				int s = rs.getInt(2);
				int v = rs.getInt(3);
				// Rows come sorted by device, so each device forms one group of six buckets.
				if ( d != lastDevice ) {
					//  if not first run, write out to temp table
					if ( lastDevice != 0 ) {
						if ( debugCSV ) log2("inserting on new device");
						
						pStmt.setInt(5, h6);
						pStmt.setInt(6, h5);
						pStmt.setInt(7, h4);
						pStmt.setInt(8, h3);
						pStmt.setInt(9, h2);
						pStmt.setInt(10, h1);
						pStmt.setInt(11, h1+h2+h3+h4+h5+h6);
						pStmt.executeUpdate();
					}
					lastDevice = d ;
					pStmt.setInt(1, d);
					
					// get ip from piTable for this device
					ip = "unknown ("+d+")";
					name = "";
					ParentInfo info = piTable.get(d);
					// Hashtable holds no null values and the key was checked above, so info is
					// non-null. The ip and name replace the placeholder.
					ip = info.ip ;
					name = info.name;
					if ( debug ) log2("ParentInfo for "+d+"  "+info.toString() );

					pStmt.setString(2, ip);
					pStmt.setString(12, name);
					if ( debugCSV ) log2("new device "+ip+" "+d);
					
					h6 = 0;
					h5 = 0;
					h4 = 0;
					h3 = 0;
					h2 = 0;
					h1 = 0;
					// Same 60-sample buckets as in getDeviceSummaryByType: with lastSample 1000,
					// sample 930 lands in h2 and sample 650 in h6.
					if ( s < lastSample -300 ) h6 += v;
					else if ( s < lastSample-240 )  h5 += v ;
					else if ( s < lastSample-180 )  h4 += v;
					else if ( s < lastSample-120 )  h3 += v;
					else if ( s < lastSample-60 )  h2 += v;
					else  h1 += v;
					
					
				} else {
						// adding to existing types for this device
						if ( debugCSV ) log2("same type ");
						if ( s < lastSample-300 ) h6 += v;
						else if ( s < lastSample-240 )  h5 += v ;
						else if ( s < lastSample-180 )  h4 += v;
						else if ( s < lastSample-120 )  h3 += v;
						else if ( s < lastSample-60 )  h2 += v;
						else  h1 += v;
				}
				
				if ( debugCSV ) log2("count "+count+" counters h1 "+h1+" h2 "+h2+" h3 "+h3+"h4 "+h4+" h5 "+h5+" h6 "+h6 );

				count++;
				
				
			}
			// write the last check
			if ( count > 0 ) {
				// Flushes the last open group, which no device change wrote.
				if ( debugCSV ) log2("writing last device to temp table");
				pStmt.setInt(5, h6);
				pStmt.setInt(6, h5);
				pStmt.setInt(7, h4);
				pStmt.setInt(8, h3);
				pStmt.setInt(9, h2);
				pStmt.setInt(10, h1);
				pStmt.setInt(11, h1+h2+h3+h4+h5+h6);
				pStmt.executeUpdate();
				if ( debugCSV ) {
					ResultSet testRs = stmt.executeQuery("SELECT count(*) from tempstats");
					if ( testRs.next() ) {
						log2("Count of tempstats table is "+testRs.getInt(1));
					} else
						log2("No result for Count of tempstats table ");
					testRs.close();
				}

			} else if ( debug ) log2("getDetailsByDevice, type "+type+". No results, count 0 ");
			pStmt.close();
			rs.close();
			
			//
			//	gather the report, order by ip
			//
			if ( count > 0 ) {
				sb.append("IP ,");
				sb.append("name ,");
				// Each heading gives the first and last time of one bucket: with lastSample 1000,
				// the h2 heading shows the times of samples 880 and 939, the same range that h2
				// collects.
				sb.append(getTopHourPeriodString(lastSample, 6) +" "+ getBottomHourPeriodString(lastSample,6)+",");
				sb.append(getTopHourPeriodString(lastSample, 5) +" "+ getBottomHourPeriodString(lastSample,5)+",");
				sb.append(getTopHourPeriodString(lastSample, 4) +" "+ getBottomHourPeriodString(lastSample,4)+",");
				sb.append(getTopHourPeriodString(lastSample, 3) +" "+ getBottomHourPeriodString(lastSample,3)+",");
				sb.append(getTopHourPeriodString(lastSample, 2) +" "+ getBottomHourPeriodString(lastSample,2)+",");
				sb.append(getTopHourPeriodString(lastSample, 1) +" "+ getBottomHourPeriodString(lastSample,1)+",");
				sb.append("total ");
				sb.append("\r\n");
				// All rows share one type, so only the ip text decides the order.
				sql = "SELECT * from tempstats ORDER BY ip, type ";
				rs = stmt.executeQuery(sql);
				count = 0;
				while ( rs.next() ) {
					sb.append(rs.getString("ip"));
					sb.append(",");
					sb.append(rs.getString("name"));
					sb.append(",");
					sb.append(rs.getInt("h6"));
					sb.append(",");
					sb.append(rs.getInt("h5"));
					sb.append(",");
					sb.append(rs.getInt("h4"));
					sb.append(",");
					sb.append(rs.getInt("h3"));
					sb.append(",");
					sb.append(rs.getInt("h2"));
					sb.append(",");
					sb.append(rs.getInt("h1"));
					sb.append(",");
					sb.append(rs.getInt("total"));
					sb.append("\r\n");			
					
					if ( debugCSV ) log2("tempstats count "+count);
					count++;
				}
				rs.close();
			}	// if ( count > 0 )
			stmt.close();
		} catch( SQLException se) {
			log2("getDetailsByDevice:  SQLException: "+se.getMessage());
			// This method alone also prints the stack trace.
			se.printStackTrace();
		}
		return( sb.toString() );
	}
	
	
	
	/**
	 * return a raw report with on row per sample per parent with columns for each type raw count value
	 * 
	 * @param dashboardConn
	 * @param piTable
	 * @param orderby  "time" or "ip"
	 * @return assorted comma separated values in a single string
	 */
	public static String getRawReport(MysqlConnection dashboardConn, 
			Hashtable<Integer, ParentInfo> piTable,
			String orderby ) {
		
		// The header is built first, so an invalid orderby or an SQL failure still returns at
		// least this line.
		StringBuilder sb = new StringBuilder();
		sb.append("IP Address,");
		sb.append("Time ,");
		sb.append("Conn ,");
		sb.append("Disc ,");
		sb.append("BW ,");
		sb.append("Ping ,");
		sb.append("Move ,");
		sb.append("Fail,");
		sb.append("Change");
		sb.append("\r\n");
		try {
			StringBuilder sql = new StringBuilder();
			//
			//	Get the raw data into an array
			//

			sql.append("SELECT descid, sampleno, type, value FROM devicestats ");
			// The orderby value picks the SQL sort; either way a row is written for each sample of
			// each device. Any other value returns just the header and an error line.
			if ( orderby.equalsIgnoreCase("ip") ) {
				sql.append(" ORDER BY descid, sampleno");
			} else if ( orderby.equalsIgnoreCase("time")) {
				sql.append(" ORDER BY sampleno, descid");
			} else {
				sb.append("Invalid order by '"+orderby+"' \r\n");
				return( sb.toString() );
			}
			if ( debugCSV ) log2("DEBUG SQL > "+sql.toString() );
			Statement stmt = dashboardConn.createStatement();
			ResultSet rs = stmt.executeQuery( sql.toString() ); 
			// lastSample 0 means no row is pending, so nothing is written before the first data
			// row arrives.
			int lastDescid = 0;
			int lastSample = 0;
			int conn = 0;
			int disc = 0;
			int bw = 0;
			int ping = 0;
			int move = 0;
			int fail = 0;
			int change = 0;
			while ( rs.next()  ) {
				int descid = rs.getInt(1);
				int sampleno = rs.getInt(2);
				int type = rs.getInt(3);
				int value = rs.getInt(4);
				
				// a new device or a new sample starts a new row, whichever the sort
				boolean reset = false;

				if ( descid != lastDescid ) reset = true;
				if ( sampleno != lastSample ) reset = true;			
				// Sorted by time, devices 5 and 7 within sample 100 give two rows; sorted by ip,
				// samples 100 and 110 of device 5 give two rows.
				if ( reset ) {
					// write the last data out to csv
					if ( lastSample != 0) {
						// Rows of a device missing from piTable are logged and left out of the
						// output.
						if ( piTable.containsKey(lastDescid)) {
							ParentInfo info = piTable.get(lastDescid);
							sb.append(info.ip);
							sb.append(",");
							sb.append(lastSample);
							sb.append(",");
							sb.append(conn);
							sb.append(",");
							sb.append(disc);
							sb.append(",");
							sb.append(bw);
							sb.append(",");
							sb.append(ping);
							sb.append(",");
							sb.append(move);
							sb.append(",");
							sb.append(fail);
							sb.append(",");
							sb.append(change);
							sb.append("\r\n");
						
						} else {
							log2("ERROR: no ParentInfo in table for descid "+lastDescid);
						}
					}
					
					// reset everything
					conn = 0;
					disc = 0;
					bw = 0;
					ping = 0;
					move = 0;
					fail = 0;
					change = 0;
					lastSample = sampleno;
					lastDescid = descid;

				}
				
				// Each row adds one to the counter of its type; the value column is not summed,
				// and a type matching none of the constants is counted nowhere.
				if ( type == DeviceStat.TYPE_CONN ) {
					conn++;
				} else if ( type == DeviceStat.TYPE_DISC ) {
					disc++;
				} else if ( type == DeviceStat.TYPE_BW ) {
					bw++;
				} else if ( type == DeviceStat.TYPE_PING ) {
					ping++;
				} else if ( type == DeviceStat.TYPE_MOVE ) {
					move++;
				} else if ( type == DeviceStat.TYPE_FAIL ) {
					fail++;
				} else if ( type == DeviceStat.TYPE_CHANGE ) {
					change++;
				}
					
			}
			
			rs.close();
			stmt.close();
			
			// when loop is done, write the last data out to csv
			if ( lastSample != 0 ) {
				// The final pending row is written here, since inside the loop only a change of
				// device or sample writes one; a missing ParentInfo at this point drops it without
				// a log line.
				if ( piTable.containsKey(lastDescid))  {
					ParentInfo info = piTable.get(lastDescid);
					sb.append(info.ip);
					sb.append(",");
					sb.append(lastSample);
					sb.append(",");
					sb.append(conn);
					sb.append(",");
					sb.append(disc);
					sb.append(",");
					sb.append(bw);
					sb.append(",");
					sb.append(ping);
					sb.append(",");
					sb.append(move);
					sb.append(",");
					sb.append(fail);
					sb.append(",");
					sb.append(change);
					sb.append("\r\n");
				}
			}
		} catch( SQLException se) {
			// The header and any rows already built are still returned.
			log2("getRawReport:  SQLException: "+se.getMessage());
		}

		return( sb.toString() );
		
	}

	
	/**
	 * return the sample time for the start of a period 
	 * 
	 * @param last
	 * @param offsetHour
	 * @return formatted sample time
	 */
	private static String getTopHourPeriodString( int last, int offsetHour ) {
		// Steps back 60 samples for each offsetHour from last: last 1000 and offsetHour 3 format
		// sample 820.
		return(TimeUtil.samplenoAsTime(last - offsetHour*60 ));
	}

	
	/**
	 * return the sample time for the end of a period 
	 * 
	 * @param last
	 * @param offsetHour
	 * @return formatted sample time
	 */
	private static String getBottomHourPeriodString( int last, int offsetHour ) {
		// Adds 59 to reach the last sample of the same 60-sample span: last 1000 and offsetHour 3
		// format sample 879.
		return(TimeUtil.samplenoAsTime(last - offsetHour*60 + 59));
	}

	
	
	
}
