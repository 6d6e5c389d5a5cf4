package com.torrodor.intravue.threshold;

import com.torrodor.intravue.ChildInfo;
import com.torrodor.intravue.topology.IntravueNetworkInfo;
import com.torrodor.intravue.topology.IntravueTopology;
import com.torrodor.mysql.MysqlConnection;
import com.torrodor.utils.TimeUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Builds descid -> threshid lookups once, at construction, from the database. Threshid -> IP maps
 * are then built per network on demand and cached by network id.
 */
public class IntravueThresholdInfo {
    HashMap<Integer, Integer> bwDescidThreshidMap;
    HashMap<Integer, Integer> bwSwitchDescidThreshidMap;
    HashMap<Integer, Integer> pingDescidThreshidMap;
    IntravueTopology ivTopo;
    HashMap<Integer, String> bwThreshidIpMap;
    HashMap<Integer, String> pingThreshidIpMap;
    HashMap<Integer, HashMap> networkBwThreshidsToIps;
    HashMap<Integer, HashMap> networkPingThreshidsToIps;
    
    /** Constructor **/
    public IntravueThresholdInfo(IntravueTopology ivTopo, MysqlConnection ivConn) {
        this.ivTopo = ivTopo;
        // Template 5 is bandwidth and 7 is ping. A failed query is logged and leaves that map
        // empty; it does not throw.
        bwDescidThreshidMap = getThreshids(ivConn, ivTopo, 5);
        bwSwitchDescidThreshidMap = getThreshidsForSwitchUplinks(ivConn, ivTopo);
        pingDescidThreshidMap = getThreshids(ivConn, ivTopo, 7);
        networkBwThreshidsToIps = new HashMap<Integer, HashMap>();
    	networkPingThreshidsToIps = new HashMap<Integer, HashMap>();
    }
    
    /** 
     Get a HashMap of Mysql threshids -> IP for all of the devices belonging
     to a given Intravue network. The result is cached per network.
     **/
    public HashMap<Integer, String> getNetworkBwThreshidsAndIps(int source, IntravueNetworkInfo nwInfo){
    	HashMap<Integer, String> ti = new HashMap<Integer, String>();
    	Integer iNetwork = nwInfo.networkId;
    	// The cache is never cleared, so topology changes after the first call for a network are
    	// not seen by this instance. An empty map from a null or error tree is cached too, so that
    	// network is not retried.
    	if (networkBwThreshidsToIps.containsKey(iNetwork)){
    		ti = networkBwThreshidsToIps.get(iNetwork);
    	}else{
    		ti = getBwThreshidsAndIpsForNetwork(source, nwInfo);
    		networkBwThreshidsToIps.put(iNetwork,ti);
    	}
    	return ti;
    }
    
    /**
     Create a HashMap that maps the Mysql threshids -> bandwidth IP addresses for a
     an Intravue network. The XML tree for the devices in the network is parsed for device Descids.
     Note that a device without snmp support will not have a snmp bandwidth threshid. If this
     is the case, the device's parent's threshid is used.
     **/
    private HashMap<Integer, String> getBwThreshidsAndIpsForNetwork(int source, IntravueNetworkInfo nwInfo){
        HashMap<Integer, String> idIpMap = new HashMap<Integer, String>();
        boolean debug1 = false;
        if (debug1) {
        	System.out.println("Found network "+nwInfo.name+", top descid = "+ nwInfo.descid+" top parent "+nwInfo.topParent);
        }
        Document xmlTreeDoc = ivTopo.getXmlTree(nwInfo);

        if (xmlTreeDoc == null){ 
            System.out.println("getNetworkBwThreshidsAndIps:  xmlTreeDoc is null");
            return idIpMap;
        }
        
        NodeList nl;
        Element el;
    	nl = xmlTreeDoc.getElementsByTagName("error");
    	if (nl.getLength() > 0){
    		el = (Element) nl.item(0);
    		System.out.println("getNetworkBwThreshidsAndIps: Error getting HostStatusInfo: "+el.getAttribute("error"));
    		return idIpMap;
    	}
        
        nl = xmlTreeDoc.getElementsByTagName("device");
        
        for(int device=0; device < nl.getLength(); device++) {
            el = (Element) nl.item(device);
            // A missing or non-numeric descid attribute throws NumberFormatException. It is not
            // caught here and ends the whole build.
            int descid = new Integer(el.getAttribute("descid"));
            String ip = el.getAttribute("ip");
            String type = el.getAttribute("type");
            int threshid = 0;

            // Switches use the threshid of their uplink port.
            if (type.toUpperCase().equals("SWITCH")) {
                // A switch with no uplink-port row in bwSwitchDescidThreshidMap gets threshid 0.
                threshid = bwSwitchDescidThreshidMap.getOrDefault(descid, 0);
                if (threshid == 0) { System.out.println("getNetworkBwThreshidsAndIps: Error no thresid for Switch "+ip+" descid "+descid); }
            } else {
                if (bwDescidThreshidMap.containsKey(descid)) {
                    threshid = bwDescidThreshidMap.get(descid);
                    System.out.println("Found threshid for a device with snmp "+ip);
                } else {
                    // No threshid of its own, so use the parent device's threshid.
                    Hashtable<Integer, ChildInfo> descInfoTable = ivTopo.getChildInfoTable();
                    if (descInfoTable.containsKey(descid)) {
                        ChildInfo ci = descInfoTable.get(descid);
                        Integer parent = ci.parent;
                        // Only one level up is tried. If the parent has no bandwidth threshid
                        // either, threshid stays 0.
                        if (bwDescidThreshidMap.containsKey(parent)) {
                            threshid = bwDescidThreshidMap.get(parent);
                        }
                    } else {
                        System.out.println(TimeUtil.getTimeStamp() + "  ERROR !! No childInfo for descid "+descid);
                    }
                    if (threshid == 0) {
                    	// If threshid = 0, don't output an error if ip is null.
                    	if (ip == null) {
                    	}else {
                    		System.out.println("getNetworkBwThreshidsAndIps: Error no thresid for Device "+ip+" descid "+descid); 
                    	}
                    }
                }
            }

            // Make the mapping of threshid -> ip. 
            // Note if threshid == zero, it will map to the last IP that has a zero threshid, really just ignore
            // the zero threshid.
            idIpMap.put(threshid, ip);
        }
        return idIpMap;
    }

    /**
     Return a hashmap of descid -> threshid for all thresholds using the given threshold 
     template (5 = bandwidth, 7 = ping).
     **/
    private HashMap<Integer, Integer> getThreshids(MysqlConnection conn, IntravueTopology ivTopo, int tplType) {
        HashMap<Integer, Integer> descidThreshidMap = new HashMap<Integer, Integer>();
       
        // tplType is an int, so it is appended unquoted.
        String sql = "select t.descid, t.threshid from threshold as t, adjthr as a where t.ThreshId=a.threshid and a.tpl= "+tplType;
      
        try {
        	Statement stmt = conn.createStatement();
        	ResultSet rs = stmt.executeQuery(sql);
        	while( rs.next() ) {
        		// If a descid has several thresholds for this template, the last row read wins. A
        		// NULL column makes new Integer throw NumberFormatException, which the
        		// SQLException handler does not catch.
        		descidThreshidMap.put(new Integer(rs.getString(1)), new Integer(rs.getString(2)));
        	}
            rs.close();
            stmt.close();
        } catch (SQLException ex){
            System.out.println(TimeUtil.getTimeStamp() + "  getThreshids:  SQLException: " + ex.getMessage());
        }
        return descidThreshidMap;
    }
    
    
    /**
     * Maps each switch descid to the threshid of its uplink port. The link's parent is the switch
     * and its child is the port. If a switch has several uplink-port thresholds, the last row read
     * wins.
     */
    private HashMap<Integer, Integer> getThreshidsForSwitchUplinks(MysqlConnection conn, IntravueTopology ivTopo) {
        HashMap<Integer, Integer> descidThreshidMap = new HashMap<Integer, Integer>();
       
        // Map each switch descid to the threshid of its uplink port.
        String sql = "select d.parent, t.ThreshId from desclink as d, portdesc as p, threshold as t where d.child=p.DescId and p.IsUplinkPort=1 and t.DescId=d.child ";
      
        try {
        	Statement stmt = conn.createStatement();
        	ResultSet rs = stmt.executeQuery(sql);
        	while( rs.next() ) {
        		descidThreshidMap.put(new Integer(rs.getString(1)), new Integer(rs.getString(2)));
            }
            rs.close();
            stmt.close();
        } catch (SQLException ex){
            System.out.println(TimeUtil.getTimeStamp() +
            		"  getThreshidsForSwitchUplinks:  SQLException: " + ex.getMessage());
        }
        return descidThreshidMap;
    }
    
}
