/*
 * Four static readers over the ifdesc table. Each creates a statement, copies rows into a fresh
 * collection and returns it, and on an exception it logs the error and returns whatever it
 * collected before the failure. getIfdescList keeps every row in result order and getIfdescTable
 * keys rows by IP. The last two read only pinged interfaces and map IP to MAC or MAC to IP.
 */
package com.torrodor.intravue.db;

import com.torrodor.mysql.MysqlConnection;
import com.torrodor.utils.MonitorLogger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;

public class IfDescTable {

	int descid;
	  
    // get list of ip macs ids from ifdesc table
    public static ArrayList<IfDescRow> getIfdescList(MysqlConnection ivConn,
    		MonitorLogger logger) {

            // Empty when ifdesc has no rows or the query fails.
            ArrayList<IfDescRow> descs = new ArrayList<IfDescRow>();

            try {
            		Statement stmt = ivConn.createStatement();
                    ResultSet rs = stmt
                                    .executeQuery("SELECT descid, ipaddress, macaddress, ifwaspinged FROM ifdesc");

                    while (rs.next()) {

                    	    // getInt gives 0 for an SQL NULL, so a NULL ifwaspinged reads the same
                    	    // as not pinged.
                    	    IfDescRow row = new IfDescRow( rs.getInt(1), rs.getString(2),
                                            rs.getString(3), rs.getInt(4) );


                            descs.add(row);
                    }

                    rs.close();
                    stmt.close();
            } catch (Exception ex) {
                    logger.log("IfDescTable:getIfdescListException " + ex.toString());
            }
            return descs;
    }

    // get hashtable of ifdesctable containing descid, ip, mac and ifwaspinged, keyed by ip
    public static Hashtable<String, IfDescRow> getIfdescTable(MysqlConnection ivConn,
            MonitorLogger logger) {

    	Hashtable<String, IfDescRow> descTable = new Hashtable<String, IfDescRow>();

            try {
                    Statement stmt = ivConn.createStatement();
                    ResultSet rs = stmt
                                    .executeQuery("SELECT descid, ipaddress, macaddress, ifwaspinged FROM ifdesc");

                    while (rs.next()) {

                    	String ip = rs.getString(2);
                        IfDescRow row = new IfDescRow( rs.getInt(1), ip,
                                        rs.getString(3), rs.getInt(4) );

                        // Rows sharing an IP keep only the last one read. A NULL ip makes
                        // Hashtable throw NullPointerException, which this handler catches, so the
                        // table then holds only the rows read before it.
                        descTable.put(ip, row);
                    }

                    rs.close();
                    stmt.close();
            } catch (Exception ex) {
                    logger.log("IfDescTable:getIfdescTable Exception " + ex.toString());
            }
            return descTable;
    }


    /**
     * Get MACs of pinged interfaces, keyed by IP address
     *
     * @return table mapping IP address to MAC address
     */

    public static Hashtable<String, String> getMacsFromHostByIp(MysqlConnection ivConn,
                    MonitorLogger logger) {

            Hashtable<String, String> htIpMac = new Hashtable<String, String>();

            try {
                    Statement stmt = ivConn.createStatement();
                    // Only interfaces with ifwaspinged=1 are read, so an unpinged interface is
                    // never in the result.
                    ResultSet rs = stmt
                                    .executeQuery("SELECT ipAddress, macAddress from ifdesc WHERE ifwaspinged=1");

                    while (rs.next()) {

                            // A repeated IP keeps the MAC of the last row read. A NULL ip or mac
                            // throws NullPointerException, which escapes the SQLException handler
                            // and reaches the caller.
                            htIpMac.put(rs.getString(1), rs.getString(2));
                    }

                    rs.close();
                    stmt.close();
            } catch (SQLException se) {
                    logger.log("MacTable:getMacsFromHostByIp Exception " + se.toString());
            }
            return htIpMac;
    }
    
    /**
     * Get IPs of pinged interfaces, keyed by MAC address
     *
     * @return table mapping MAC address to IP address
     */

    public static Hashtable<String, String> getIpsFromHostByMac(MysqlConnection ivConn,
                    MonitorLogger logger) {

            Hashtable<String, String> htIpMac = new Hashtable<String, String>();

            try {
                    Statement stmt = ivConn.createStatement();
                    ResultSet rs = stmt
                                    .executeQuery("SELECT ipAddress, macAddress from ifdesc WHERE ifwaspinged=1");

                    while (rs.next()) {

                            htIpMac.put(rs.getString(2), rs.getString(1));
                    }

                    rs.close();
                    stmt.close();
            } catch (SQLException se) {
                    // The log prefix is the same as in getMacsFromHostByIp, and only the method
                    // name tells the two messages apart.
                    logger.log("MacTable:getIpsFromHostByMac Exception " + se.toString());
            }
            return htIpMac;
    }

}
