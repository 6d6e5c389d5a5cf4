package com.torrodor.intravue.threshold;

import com.torrodor.intravue.topology.IntravueNetworkInfo;
import com.torrodor.intravue.topology.IntravueTopology;
import com.torrodor.intravue.topology.IntravueTopologyXmlTree;
import com.torrodor.mysql.MysqlConnection;
import com.torrodor.utils.XmlUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** A set of static utility functions to get bandwidth data from the
 * threshold db tables.
 *
 *
 */
public class BwThresholdUtil {
	/**
	 * Gates only the "No samples" messages in the ThresholdMinuteDataManager form of
	 * getBwForDevice; every other message here always prints.
	 */
	static boolean verbose=false;

	/**  Find the network in the topology with a top that has the given descid.
	 *   Fill in the threshid's and IP addresses for every device on that network.
	 *
	 * @param ivTopo            Topology
	 * @param source            1 (adjthr tables) or 2 (thrsample tables)
	 * @param ivConn            MySQL connection
	 * @param nwDescid          Descid of the net.top.
	 * @return                  (threshid,IP) pairs for all devices on that network.
	 */
	public static HashMap<Integer, String> getNetworkBwThreshidsAndIps( IntravueTopology ivTopo,
			                                                            int source, MysqlConnection ivConn, int nwDescid)
	{
		// The result is never null. It stays empty when the topology is null, no network matches,
		// or the tree reports an error.
		HashMap<Integer,String> idIpTable = new HashMap<Integer,String>();

		boolean found = false;
		if ( ivTopo != null ) {
			ArrayList<IntravueNetworkInfo> networks = ivTopo.getIntravueNetworks();
			for ( int nw = 0; nw < networks.size(); nw++ ){
				IntravueNetworkInfo nwInfo = networks.get(nw);
				if ( nwInfo.descid == nwDescid ) {
					found = true;
					IntravueTopologyXmlTree xmlTree = new IntravueTopologyXmlTree( ivTopo );
					// The tree starts as an empty root element, and fillTreenodes adds the
					// network's device elements beneath it.
					Document doc = XmlUtil.stringToDom( "<ivnetwork-devices/>" );
					xmlTree.fillTreenodes( doc, nwDescid, nwInfo.name );
					if ( doc == null ) {
						System.out.println( "getNetworkBwThreshidsAndIps:  doc is null" );
						return idIpTable;
					}
					// Errors come back as "error" elements inside the tree. The first one is
					// logged and the map is returned empty, because nothing has been put yet.
					NodeList nl = doc.getElementsByTagName( "error" );
					if ( nl.getLength() > 0 ) {
						Element el = (Element) nl.item(0);
						System.out.println( "getNetworkBwThreshidsAndIps: Error getting HostStatusInfo: " +
								             el.getAttribute( "error" ) );
						return idIpTable;
					}
					nl = doc.getElementsByTagName( "device" );
					// Now we have list of devices for our network, get all names/ips.

					for ( int device = 0; device < nl.getLength(); device++ ) {
						Element el = (Element) nl.item(device);
						// A missing or non-numeric descid attribute throws NumberFormatException,
						// which is not caught here.
						int descid = new Integer(el.getAttribute( "descid" ));

						int ifdescid = new Integer( el.getAttribute( "ifdescid" ));
						String ip = el.getAttribute( "ip" );
						String type = el.getAttribute( "type" );

						if ( ip == null ) {
							System.out.println( "getNetworkBwThreshidsAndIps: Note: the ip for this device is null, if ALWAYS and ONLY error "+
									" follows, replace with continue:  descid " + descid );
						}

						int threshid = 0;
						// Switches take the threshold of their uplink port. Other devices try
						// their own bandwidth threshold first, then their parent switch's.
						if ( type.toUpperCase().equals( "SWITCH" ) ) {
							threshid = getBwThreshidForUplinkPortOfSwitch( ivConn, descid );
							if ( threshid == 0 )
								System.out.println( "getNetworkBwThreshidsAndIps: Error no thresid for Switch " + ip +
										            " descid "+descid );
						} else {
							threshid = getBwThreshidForDevice( ivConn, source, descid );
							if ( threshid == 0 ) {
								threshid = getBwThreshidFromParentSwitchOfDevice( ivConn, source, descid );
							}
						}
						// The map is keyed by threshid, so devices that share one, including every
						// device that resolved to 0, keep only the last IP put.
						idIpTable.put( threshid, ip );

					}  // end for all devices in the topology.
				}
				// Only the first network whose descid matches is used.
				if ( found )
					break;
			}
			if ( !found )
				System.out.println( "getNetworkBwThreshidsAndIps: Did not find a network with a top " +
						            "having descid " + nwDescid );
		} else {
			System.out.println( "getNetworkBwThreshidsAndIps: Topology was null" );
		}
		return idIpTable;
	}

	/** Print the (threshid,IP) pairs to stdout.
	 * @param idipTable
	 */
	public static void printIdIpTable( final HashMap<Integer,String> idipTable ) {
		System.out.println( "size " + idipTable.size() );
		// HashMap iteration order is not defined, so pairs print in no particular order.
		Iterator it = idipTable.keySet().iterator();
		while ( it.hasNext() ){
			Integer threshid = (Integer)it.next();
			String ip = idipTable.get( threshid );
			System.out.println( "threshid " + threshid + " IP " + ip );
		}
	}

	public static String idIpTableToString( final HashMap<Integer,String> idipTable ) {
	    StringBuilder sb = new StringBuilder();
		sb.append( "size " ).append(idipTable.size());
		Iterator it = idipTable.keySet().iterator();
		while ( it.hasNext() ){
			Integer threshid = (Integer)it.next();
			String ip = idipTable.get( threshid );
			// No separator is written between entries. One entry with threshid 7 gives "size
			// 1threshid 7 IP " followed by the IP.
			sb.append( "threshid " ).append( threshid ).append( " IP " ).append( ip );
		}
		return sb.toString();
	}

	/** Search for the unique bandwidth threshold for the uplink port of the give descid.
	 *
	 * @param ivConn     MySQL connection
	 * @param deviceDescid  Descid of the switch we want to get the bandwidth data for.
	 * @return           The threshid that holds bandwidth data for this (switch's uplink) port
	 *                   or zero if no such threshid
	 */
	public static int getBwThreshidForUplinkPortOfSwitch( MysqlConnection ivConn, int deviceDescid ) {
		int threshid = 0;
		try {
			StringBuilder sb = new StringBuilder();

			sb.append( "select t.ThreshId from desclink as d, portdesc as p, threshold as t " );
			sb.append( "where d.parent = ").append( deviceDescid).append( " " );
			sb.append( "and d.child=p.DescId " );
			sb.append( "and p.IsUplinkPort=1 " );
			sb.append( "and t.DescId=d.child " );

			Statement stmt = ivConn.createStatement();
			ResultSet rs = stmt.executeQuery( sb.toString() );
			// Only the first row is used. With no matching uplink port row the result stays 0.
			if ( rs.next() ) {
				threshid = rs.getInt( 1 );
			}
			rs.close();
			stmt.close();

		} catch ( SQLException se ) {
			System.out.println( "doesDescidHaveBandwidth:  SQLException: " + se.getMessage() );
		}

		return threshid;
	}

	/** Search for the unique bandwidth threshold for the descid.
	 *
	 * @param ivConn     MySQL connection
	 * @param dbType  1 (adjthr tables) or 2 (thrsample tables)
	 * @param descid  The descid for which we want to search for bandwidth data
	 * @return  The threshid that gives bandwidth data for the given descid
	 * or zero if no such threshid exists on the device
	 */
	public static int getBwThreshidForDevice( MysqlConnection ivConn, int dbType, int descid ) {
		int threshid = 0;
		try {
			StringBuilder sb = new StringBuilder();

			sb.append( "select t.threshid from threshold as t, " );
			if ( dbType == ThresholdUtil.TYPE_IV )
				sb.append( "adjthr as a " );
			else if ( dbType == ThresholdUtil.TYPE_IVM )
				sb.append( "thrsample as a " );

			// For a dbType other than 1 or 2 no table is named, so the SQL fails and the caught
			// exception leaves the result 0.
			sb.append( "where t.descid=" ).append( descid ).append( " " );
			sb.append( "and t.ThreshId=a.threshid " );
			sb.append( "and a.tpl=5 " );           // bandwidth
			// Only rows with a.sampleno above zero count here.
			sb.append( "and a.sampleno > 0 " );

			Statement stmt = ivConn.createStatement();
			ResultSet rs = stmt.executeQuery( sb.toString() );
			if ( rs.next() ) {
				threshid = rs.getInt( 1 );
			}
			rs.close();
			stmt.close();

		} catch ( SQLException se ) {
			System.out.println( "getBwThreshidForDevice:  SQLException: " + se.getMessage() );
		}

		return threshid;
	}

	/** Search for the unique bandwidth threshold for the parent descid.
	 *
	 * @param ivConn     MySQL connection
	 * @param dbType  1 (adjthr tables) or 2 (thrsample tables)
	 * @param descid  The descid for which we want to search for bandwidth data
	 * @return  The threshid that gives bandwidth data for the parent switch of the given descid
	 * or zero if no such threshid exists on the device
	 */
	public static int getBwThreshidFromParentSwitchOfDevice( MysqlConnection ivConn, int dbType, int descid ) {
		int threshid = 0;
		try {
			StringBuffer sb = new StringBuffer( );

			// Only the first parent row found is used. With no parent the result stays 0.
			sb.append( "select parent from desclink where child=").append( descid );
			Statement stmt = ivConn.createStatement();
			ResultSet rs = stmt.executeQuery( sb.toString() );
			if ( rs.next() ) {
				int parentDescid = rs.getInt( 1 );
				rs.close();

				sb = new StringBuffer();

				sb.append( "select t.threshid from threshold as t, " );
				if ( dbType == ThresholdUtil.TYPE_IV )
					sb.append( "adjthr as a " );
				else if ( dbType == ThresholdUtil.TYPE_IVM )
					sb.append( "thrsample as a " );

				sb.append( "where t.descid=" ).append( parentDescid ).append( " " );
				sb.append( "and t.ThreshId=a.threshid " );
				// Unlike getBwForDevice's lookup, there is no sampleno filter, so any tpl 5 row of
				// the parent counts.
				sb.append( "and a.tpl=5 " );           // bandwidth

				rs = stmt.executeQuery( sb.toString() );
				if ( rs.next() ) {
					threshid = rs.getInt( 1 );
				}
			}
			rs.close();
			stmt.close();
		} catch ( SQLException se ) {
			System.out.println( "getBwThreshidFromParentSwitchOfDevice:  SQLException: " + se.getMessage() );
		}
		return threshid;
	}

	/** Return maps of numbers of recv-transmit bandwidth values, from a specified
	 *  sample # for a specific number of samples for a particular threshid
	 *
	 * @param ivConn        SQL connection
	 * @param dbType        1 (adjthrsample table) or 2 (thrsample table)
	 * @param recvSamples   Output container for receive bytes / sec
	 * @param xmitSamples   Output container for transmit bytes / sec
	 * @param threshid      Threshold id for which to find data
	 * @param ip            IP address of this device (debug)
	 * @param lastSampleno  Sample # after the last one to find
	 * @param limit         #samples before lastSampleno to find
	 *
	 * @param type sum              Return one value per direction, the sum over all samples, indexed by threshid
	 *             devicemax        Return one value per direction, the max over all samples, indexed by threshid
	 *             samplemax        Return array of values for each sampleno of the samples max over all devices
	 *             details          Return the values for every device on every sample.
	 */

	public static void getBwForDevice( MysqlConnection ivConn, int dbType, HashMap<Integer,Double> recvSamples,
			   		HashMap<Integer, Double> xmitSamples, int threshid, String ip, int lastSampleno, int limit, String type ) {
		boolean debug = false;
		try {
			StringBuffer sb = new StringBuffer();

			if ( type.equals( "details" ) ) {
				// Details seeds every sampleno in the half-open range with 0.0, so samples missing
				// from the table read as zero. lastSampleno 100 and limit 10 seed keys 90 to 99.
				int first = lastSampleno - limit;
				int last  = lastSampleno;
				for ( int x = first; x < last; x++ ) {
					recvSamples.put( x,0.0 );
					xmitSamples.put( x,0.0 );
				}
			}
			if ( type.equals( "sum" ) ) {
				sb.append( "select SUM( s.v1 ) from " );
			} else if ( type.equals( "devicemax" ) ) {
				sb.append( "select MAX( s.v1 ) from " );
			} else if ( type.equals( "details" ) || type.equals("samplemax") ) {
				// In every mode v1 lands in xmitSamples and v2 in recvSamples, as the puts below
				// show.
				sb.append( "select s.sampleno, s.v1, s.v2 from " );
			}

			if ( dbType == ThresholdUtil.TYPE_IV )
				sb.append( "adjthrsample as s " );
			else if ( dbType == ThresholdUtil.TYPE_IVM )
				sb.append( "thrsample as s " );

			sb.append( "where s.threshid=? " );
			// The range is [lastSampleno - limit, lastSampleno), the same range the details
			// seeding uses.
			sb.append( "and s.sampleno >= ? " );
			sb.append( "and s.sampleno < ? " );
			sb.append( "ORDER BY s.sampleno ASC " );


			PreparedStatement pStmt = ivConn.prepareStatement( sb.toString() );
			pStmt.setInt( 1,threshid );
			pStmt.setInt( 2,lastSampleno-limit );
			pStmt.setInt( 3,lastSampleno );
			ResultSet rs = pStmt.executeQuery( );

			int count = 0;

			System.out.println( " !!!!!! WARNING THIS CODE NEEDS REVIEW, see note, ");

			// The aggregate gives one row keyed by threshid. SUM or MAX over no rows is SQL NULL,
			// which getDouble reads as 0.0.
			if ( type.equals( "sum" ) || type.equals( "devicemax" ) ) {

				if ( rs.next() ) {
					xmitSamples.put( threshid, rs.getDouble( 1 ) );
				}
			} else {
				boolean done = false;
				if ( type.equals( "details" ) ) {
					while ( rs.next() ) {
						xmitSamples.put( Integer.valueOf( rs.getString( 1 ) ), Double.valueOf( rs.getString( 2 ) ) );
						recvSamples.put( Integer.valueOf( rs.getString( 1 ) ), Double.valueOf( rs.getString( 3 ) ) );
						count++;
					}
					done=true;
				} else if ( type.equals( "samplemax" ) ) {
					while ( rs.next() ) {
						double currentXmitMax;
						double currentRecvMax;
						Integer sampleno = rs.getInt( 1 );

						// Both maps must already hold an entry for every returned sampleno. A
						// missing one makes this unboxing throw NullPointerException, which the
						// SQLException catch does not handle.
						currentXmitMax = xmitSamples.get( sampleno );
						currentRecvMax = recvSamples.get( sampleno );
						double thisXmit = rs.getDouble( 2 );
						double thisRecv = rs.getDouble( 3 );

						if ( thisRecv > currentRecvMax )
							recvSamples.put( sampleno, thisRecv );
						if ( thisXmit > currentXmitMax )
							xmitSamples.put( sampleno, thisXmit );
						count++;
					}
					done=true;
				}
				// Details and samplemax finish after one query. Sum and devicemax go on to a
				// second query for v2.
				if ( done ) {
			        rs.close();
			        pStmt.close();
					return;
				}
			}
	        rs.close();
	        pStmt.close();
		    sb = new StringBuffer();
		    if ( type.equals( "sum" ) ) {
				sb.append( "select SUM( s.v2 ) from " );
			} else if ( type.equals( "devicemax" ) ) {
				sb.append( "select MAX( s.v2 ) from " );
			} else {
				// details and samplemax were handled above.
				System.out.println( "getBwForDevice:  BAD BAD unhandled type = " + type );
                return;
			}

			if ( dbType == ThresholdUtil.TYPE_IV )
				sb.append( "adjthrsample as s " );
			else if ( dbType == ThresholdUtil.TYPE_IVM )
				sb.append( "thrsample as s " );
			sb.append( "where s.threshid=? " );
			sb.append( "and s.sampleno >= ? " );
			sb.append( "and s.sampleno < ? " );

			pStmt = ivConn.prepareStatement( sb.toString() );
			pStmt.setInt( 1,threshid );
			pStmt.setInt( 2,lastSampleno-limit );
			pStmt.setInt( 3,lastSampleno );
			rs = pStmt.executeQuery( );

			// The v2 aggregate goes into recvSamples under the threshid key.
			if ( rs.next() ) {
				recvSamples.put( threshid, rs.getDouble( 1 ) );
			}
			pStmt.close();
			rs.close();

		} catch ( SQLException se ) {
			System.out.println( "getBwForDevice:  SQLException: " + se.getMessage() );
		}
	}

	public static void getBwForDevice(ThresholdMinuteDataManager tmdMgr, HashMap<Integer, Double> recvSamples,
			HashMap<Integer, Double> xmitSamples, int threshid, String ip, int lastSampleno, int limit, String type) {
		// A threshid below 1, including the 0 that failed lookups return, adds nothing to either
		// map.
		if (threshid < 1)
			return;
		try {
			Double prev;
			HashMap<Integer, Double> samplesMap = tmdMgr.getSamplesForThreshid(threshid, "recv", lastSampleno, limit);

			if (samplesMap.isEmpty()) {
				if (verbose)
					System.out.println("getBwForDevice: No samples for " + threshid);
			} else {
				for (Map.Entry<Integer, Double> recvValues : samplesMap.entrySet()) {
					Integer sampleno = recvValues.getKey();
					Double response = recvValues.getValue();

					// Both sum and devicemax keep one value keyed by threshid, starting from any
					// value already there: sum adds every sample, devicemax keeps the largest.
					// Samples 2.0 and 3.0 onto an existing 1.0 give 6.0 and 3.0.
					if (type.equals("sum") || type.equals("devicemax")) {
						prev = recvSamples.get(threshid);
						if (prev == null)
							prev = 0.0;
						recvSamples.put(threshid, type.equals("sum") ? prev + response : Math.max(prev, response));
					} else {
						if (type.equals("details")) {
							// Details overwrites by sampleno with no zero seeding, so absent
							// samples leave no key.
							recvSamples.put(sampleno, response);
						} else if (type.equals("samplemax")) {
							double currentMax = 0.0;

							// An absent sampleno counts as a max of 0.0, so only positive values
							// get stored.
							if (recvSamples.containsKey(sampleno)) {
								currentMax = recvSamples.get(sampleno);
							}

							if (response > currentMax)
								recvSamples.put(sampleno, response);
						}
					}
				}
			}

			// Now get the xmit samples
			samplesMap = tmdMgr.getSamplesForThreshid(threshid, "xmit", lastSampleno, limit);

			if (samplesMap.isEmpty()) {
				if (verbose)
					System.out.println("getBwForDevice: No samples for " + threshid);
			} else {
				// Transmit values follow exactly the same rules as the receive values above.
				for (Map.Entry<Integer, Double> xmitValues : samplesMap.entrySet()) {
					Integer sampleno = xmitValues.getKey();
					Double response = xmitValues.getValue();

					if (type.equals("sum") || type.equals("devicemax")) {
						prev = xmitSamples.get(threshid);
						if (prev == null)
							prev = 0.0;
						xmitSamples.put(threshid, type.equals("sum") ? prev + response : Math.max(prev, response));
					} else {
						if (type.equals("details")) {
							xmitSamples.put(sampleno, response);
						} else if (type.equals("samplemax")) {
							double currentMax = 0.0;

							if (xmitSamples.containsKey(sampleno)) {
								currentMax = xmitSamples.get(sampleno);
							}

							if (response > currentMax)
								xmitSamples.put(sampleno, response);
						}
					}
				}
			}
		} catch (Exception se) {
			// Any exception is logged, and the maps keep whatever was put before it.
			System.out.println("getBwForDevice:  Exception: " + se.getMessage());
		}
	}

	/**  For a particular sampleno return the max receive bytes / sec
	 *   and the max transmit bytes / sec.
	 *
	 * @param ivConn        SQL connection
	 * @param dbType        1 (adjthrsample table) or 2 (thrsample table)
	 * @param recvSamples   Output container for receive bytes / sec, indexed by sampleno
	 * @param xmitSamples   Output container for transmit bytes / sec, indexed by sampleno
	 * @param ip            The ip of the host (not used in the queries)
	 * @param sampleno      Sample # for which you want stats.
	 *
	 *  For the given sampleno report the largest max over all thresholds in the table.
	 */
	public static void getBwMaxForHostForSample( MysqlConnection ivConn, int dbType,
			HashMap<Integer,Double> recvSamples,
		    HashMap<Integer, Double> xmitSamples, String ip, int sampleno )
	{
		try {
			StringBuffer sb = new StringBuffer( );

			// There is no threshid filter, so this is the max over all thresholds for the sample.
			// The ip parameter is not used.
			sb.append( "select MAX( s.v1 ) from " );

			if ( dbType == ThresholdUtil.TYPE_IV )
				sb.append( "adjthrsample as s " );
			else if ( dbType == ThresholdUtil.TYPE_IVM )
				sb.append( "thrsample as s ");

			sb.append( "where s.sampleno = ? ");

			PreparedStatement pStmt = ivConn.prepareStatement( sb.toString() );
			pStmt.setInt( 1,sampleno );
			ResultSet rs = pStmt.executeQuery( );

			// MAX over no rows is read as 0.0, so a successful query always stores an entry for
			// the sampleno.
			if ( rs.next() ) {
				// Here v1 goes to recvSamples and v2 to xmitSamples, the reverse of
				// getBwForDevice's SQL form.
				recvSamples.put( sampleno, rs.getDouble( 1 ) );
			}
			rs.close();
			pStmt.close();
			sb = new StringBuffer( );

			sb.append( "select MAX( s.v2 ) from " );
			if ( dbType == ThresholdUtil.TYPE_IV )
				sb.append( "adjthrsample as s ");
			else if ( dbType == ThresholdUtil.TYPE_IVM )
				sb.append( "thrsample as s ");

			sb.append( "where s.sampleno = ? ");

			pStmt = ivConn.prepareStatement( sb.toString() );
			pStmt.setInt( 1,sampleno );
			rs = pStmt.executeQuery( );

			if ( rs.next() ) {
				xmitSamples.put( sampleno, rs.getDouble( 1 ) );
			}

			pStmt.close();
			rs.close();

		} catch ( SQLException se ) {
			System.out.println( "getBwMaxForSample:  SQLException: " + se.getMessage() );
		}
	}


}
