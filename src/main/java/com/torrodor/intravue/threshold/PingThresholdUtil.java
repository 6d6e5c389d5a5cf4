/*
 * Looks up ping threshids for the devices of one Intravue network and reads ping response samples
 * for a threshid. The network lookups build a device tree with IntravueTopologyXmlTree, walk its
 * device elements, and resolve each device's ifdescid to a threshid through
 * getPingThreshidForIfdescid, one query per device. The sample readers fill caller-supplied maps
 * according to a type string ("sum", "details" or "pingmax"), reading either from MySQL sample
 * tables chosen by ThresholdUtil.TYPE_IV or TYPE_IVM, or from a ThresholdMinuteDataManager. No
 * state is kept between calls; every method is static and reports problems through log rather than
 * exceptions, except uncaught number-parsing errors.
 */
package com.torrodor.intravue.threshold;

import com.torrodor.intravue.topology.IntravueNetworkInfo;
import com.torrodor.intravue.topology.IntravueTopology;
import com.torrodor.intravue.topology.IntravueTopologyXmlTree;
import com.torrodor.mysql.MysqlConnection;
import com.torrodor.utils.XmlUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Helpers for looking up ping threshids and ping response samples.
 **/
public class PingThresholdUtil {

    /**
     Return a list of ping threshids for all the devices in the indicated Intravue network.
     **/
    public static ArrayList<Integer> getNetworkPingThreshids(IntravueTopology ivTopo, int source, 
            MysqlConnection ivConn, int nwDescid) {
        // Threshids are appended in document order, top element first and then each device, and
        // the list is not deduplicated, so two devices that resolve to the same threshid give two
        // entries.
        ArrayList<Integer> list = new ArrayList<Integer>();
        boolean found = false;
        if (ivTopo != null) {
            
            ArrayList<IntravueNetworkInfo> networks = ivTopo.getIntravueNetworks();
            for (int nw = 0; nw < networks.size(); nw++) {
                IntravueNetworkInfo nwInfo = networks.get(nw);
                // Networks are matched on their top descid, and the loop does not break on a
                // match, so every network with this descid is processed and its threshids are
                // appended to the same list.
                if (nwInfo.descid == nwDescid) {
                    found = true;
                    IntravueTopologyXmlTree xmlTree = new IntravueTopologyXmlTree(ivTopo);
                    // A fresh document holding only the root element is created for each matching
                    // network; fillTreenodes adds the network's elements to it in place.
                    Document doc = XmlUtil.stringToDom("<ivnetwork-devices/>");

                    xmlTree.fillTreenodes(doc, nwDescid, nwInfo.name);

                    // Returns whatever the list holds so far, which is empty unless an earlier
                    // matching network already added threshids.
                    if (doc == null) {
                        log(" doc is null");
                        return list;
                    }
                    NodeList nl;
                    Element el;
      	
                    // An error element in the tree aborts the lookup, returning the list without
                    // this network's device threshids.
                    nl = doc.getElementsByTagName("error");
                    if (nl.getLength() > 0) {
                        el = (Element) nl.item(0);
                        log("Error getting HostStatusInfo: " + el.getAttribute("error"));
                        return list;
                    }
                    
                    // Add the top parent, if it is valid.
                    nl = doc.getElementsByTagName("top");
                    // Only the first top element is used, even if the tree holds more than one.
                    if (nl.getLength() > 0) {  // better be 1
                        el = (Element) nl.item(0);
                        // A missing ifdescid attribute reads as an empty string under DOM rules,
                        // and parsing it throws NumberFormatException, which is not caught in this
                        // method.
                        int ifdescid = new Integer(el.getAttribute("ifdescid"));
                        String ip = el.getAttribute("ip");
                        // Devices without an address carry the literal text "null" and are skipped
                        // without a database query; an empty ip string is still looked up here.
                        if (!ip.equals("null")){
                            // A result of 0 means no ping threshold row matched this ifdescid, so
                            // nothing is added and the device is only logged.
                            int threshid = getPingThreshidForIfdescid(ivConn, source, ifdescid);
                            if (threshid != 0){
                                list.add(new Integer(threshid));
                            }else{
                                log("Ping threshid ZERO TOP PARENT for IP= " + ip + " ifdescid="+ifdescid);
                            }
                        }
                    }
                    
                    // get attribute values for all the devices in this network
                    // you are only interested in IP and threshold, build a list as you go
                    nl = doc.getElementsByTagName("device");

                    // Each device element follows the same rule as the top element: skip "null"
                    // IPs, query the threshid, and add it only when it is non-zero.
                    for(int device = 0; device < nl.getLength(); device++) {
                        el = (Element) nl.item(device);
                        int ifdescid = new Integer(el.getAttribute("ifdescid"));
                        String ip = el.getAttribute("ip");
                        if (!ip.equals("null")){
                            int threshid = getPingThreshidForIfdescid(ivConn, source, ifdescid);
                            if (threshid != 0){
                                list.add(new Integer(threshid));
                            }else{
                                log("Ping threshid ZERO for IP= " + ip + " ifdescid=" + ifdescid);
                            }
                        }
                    }
                }
            }
            // Only logged when no network in the topology had this descid; the empty list is still
            // returned.
            if (! found) {
                log("Did not find a network with a top having descid " + nwDescid);
            }
        } else {
            log("Topology was null");
        }
        return list;
    }
    
    /**
     Filter the list of devices in the selected Intravue network, then return a hashmap 
     that maps the ping thresholds to IP addresses
     */
    public static HashMap<Integer, String> getNetworkPingThreshidsAndIps(IntravueTopology ivTopo, int source, MysqlConnection ivConn, int nwDescid) {
    	boolean debug = false;
        // Keyed by threshid, so if two devices resolve to the same threshid the later device's IP
        // replaces the earlier one.
        HashMap<Integer, String> idIpTable = new HashMap<Integer, String>();
        boolean found = false;
        if (ivTopo != null) {
        	if (debug) {log("DEBUG getNetworkPingThreshidsAndIps "+ivTopo.showInfo());}
            ArrayList<IntravueNetworkInfo> networks = ivTopo.getIntravueNetworks();
            for (int nw = 0; nw < networks.size(); nw++) {
                IntravueNetworkInfo nwInfo = networks.get(nw);
                // Same network match as getNetworkPingThreshidsAndIps' list counterpart, but the
                // break further down stops after the first match.
                if (nwInfo.descid == nwDescid) {
                    found = true;
                    if (debug) {log("getNetworkPingThreshidsAndIps Found network "+nwInfo.name+", top descid = "+ nwInfo.descid+" top parent "+nwInfo.topParent);}
                    IntravueTopologyXmlTree xmlTree = new IntravueTopologyXmlTree(ivTopo);
                    Document doc = XmlUtil.stringToDom("<ivnetwork-devices/>");

                    xmlTree.fillTreenodes(doc, nwDescid, nwInfo.name);

                    // Returns the empty map, since nothing has been added before this check.
                    if (doc == null) {
                        log("getNetworkPingThreshidsAndIps doc is null");
                        return idIpTable;
                    }
                    if (debug) {
                    	System.out.print(XmlUtil.domToString(doc));
                    }
                    NodeList nl;
                    Element el;
      	
                    nl = doc.getElementsByTagName("error");
                    if (nl.getLength() > 0) {
                        el = (Element) nl.item(0);
                        // On an error element in the tree no device is read and the map comes back
                        // empty.
                        log("getNetworkPingThreshidsAndIps Error getting HostStatusInfo: " + el.getAttribute("error"));
                        return idIpTable;
                    }

                    // get attribute values for all the devices in this network
                    // you are only interested in IP and threshold, build a list as you go
                    nl = doc.getElementsByTagName("device");

                    for(int device = 0; device < nl.getLength(); device++) {
                        el = (Element) nl.item(device);
                        // A missing ifdescid attribute throws NumberFormatException here, which is
                        // not caught.
                        int ifdescid = new Integer(el.getAttribute("ifdescid"));
                        String ip = el.getAttribute("ip");
                        if (debug) {
                        	log("getNetworkPingThreshidsAndIps device " + device + 
                        			" Name= "+ el.getAttribute("name")+ " IP= [" + ip + "] descid " + el.getAttribute("descid") +
                        			" ifdescid=" + ifdescid);                        	
                        }
                        // Skip the ping threshid for the devices with a null IP
                        if (ip.equals("null") || ip.isEmpty()){
                        	if (debug){log("getNetworkPingThreshidsAndIps Ip null or zero for ifdescid "+ifdescid);}
                        }else{
                        	// Reached only when the IP is neither the text "null" nor empty; both
                        	// of those cases are skipped silently.
                        	int threshid = getPingThreshidForIfdescid(ivConn, source, ifdescid);
                        	// A zero threshid means no ping threshold was found, and such devices
                        	// are left out of the map rather than stored under key 0.
                        	if (threshid != 0) { idIpTable.put(threshid, ip); }
                        	if (debug) {
                        		log("getNetworkPingThreshidsAndIps Ping threshid found for IP= " + ip + " threshid="+threshid);
                        	}else if (debug){
                        		log("getNetworkPingThreshidsAndIps Ping threshid ZERO for IP= " + ip + " ifdescid="+ifdescid);
                        	}
                        }
                    }
                }
                // Stops the network scan at the first network whose descid matched.
                if (found) { break; }
            }
            if (! found) {
                log("getNetworkPingThreshidsAndIps Did not find a network with a top having descid " + nwDescid);
            }
        } else {
            log("getNetworkPingThreshidsAndIps Topology was null");
        }
        return idIpTable;
    }
    
    
    /**
     Return the threshid for a given ifdescid.
     Code returns zero if the threshid is not found. If multiple
     threshids are found, return the first one in the list.

     @param ivConn - connection to Intravue Mysql db
     @param dbType - ThresholdUtil.TYPE_IV or TYPE_IVM
     @param ifdescid - ifdescid (the key) for threshid lookup

     **/
    public static int getPingThreshidForIfdescid(MysqlConnection ivConn, int dbType, int ifdescid) {
        // Stays 0 when no row matches or the query fails, which callers treat as "no threshid".
        int threshid = 0;
        try {

        	StringBuilder sb = new StringBuilder();
            sb.append("select t.threshid from threshold as t, ");
        	// The joined table follows the database type: adjthr for TYPE_IV, thrsample for
        	// TYPE_IVM.
        	if (dbType == ThresholdUtil.TYPE_IV){
        		sb.append("adjthr as a ");
        	}else if (dbType ==  ThresholdUtil.TYPE_IVM){
        		sb.append("thrsample as a ");
        	}
        	sb.append("where t.descid=");
        	sb.append(ifdescid);
        	sb.append("  and t.ThreshId=a.threshid ");
        	// Template 7 selects ping thresholds, and the sampleno condition keeps only rows with
        	// a positive sample number.
        	sb.append("and a.tpl=7 ");
        	sb.append("and a.sampleno > 0 ");
        	
            Statement stmt = ivConn.createStatement();
            ResultSet rs = stmt.executeQuery(sb.toString());

            // The query has no ORDER BY, so with several matches the one returned is whichever row
            // the database yields first.
            if (rs.next()) {  // return first
                threshid = rs.getInt(1);
            }
            rs.close();
            stmt.close();
        } catch (SQLException se) {
            log("getPingThreshidForIfdescid:  SQLException: " + se.getMessage());
        }
        return threshid;
    }

    
    /**
     Get the ping responses for a device for the samples from
     * lastSampleno - limit up to, but not including, lastSampleno.
     * Type sum = put the sum of the response times into responseSamples, keyed by threshid.
     * Type details = put each response time into responseSamples, keyed by sampleno.
     * Type pingmax = the max response for each sample, plus a count of
     * failing samples per sampleno in failureSamples.
     */
    public static void getPingResponsesForDevice(
    		MysqlConnection ivConn, int dbType, SortedMap<Integer, Double> responseSamples,
    		SortedMap<Integer, Integer> failureSamples, int threshid, 
            String ip, int lastSampleno, int limit, String type) {

    	boolean debug = false;
    	// Both maps are cleared first, so after the call they hold only this threshid's results
    	// for the requested window.
    	responseSamples.clear();
    	failureSamples.clear();
        if (debug) {log("DEBUG getPingResponsesForDevice threshid "+ threshid + " ip "+ip+ " sample "+lastSampleno+" limit "+ limit+ " type " +type);}
 
        try {
            StringBuffer sb = new StringBuffer();

            if (type.equals("details")){
            	// For "details" every sample number in the window is pre-filled with 0.0, so
            	// samples with no row still appear; lastSampleno 100 and limit 5 give keys 95 to
            	// 99.
            	int first = lastSampleno - limit;
            	int last = lastSampleno;
            	for (int x = first; x< last; x++){
            		responseSamples.put(x, 0.0d);
            	}
            }

            ResultSet rs = null;
            
            sb.append("select ");
            sb.append("s.sampleno, s.v1, s.v2 ");
            sb.append("from ");
            
        	// The sample table follows the database type: adjthrsample for TYPE_IV, thrsample for
        	// TYPE_IVM.
        	if (dbType == ThresholdUtil.TYPE_IV){
        		sb.append("adjthrsample as s ");
        	}else if (dbType ==  ThresholdUtil.TYPE_IVM){
        		sb.append("thrsample as s ");
        	}

        	sb.append(
                    "where " +
                    "s.threshid=" + threshid + " ");
            // The window is half-open: with lastSampleno 100 and limit 5 it reads samplenos 95,
            // 96, 97, 98 and 99.
            sb.append(
            	   "and s.sampleno >= " + (lastSampleno - limit) + " " +
            	   "and s.sampleno < " + lastSampleno + " ");

            sb.append("ORDER BY s.sampleno ASC ");

            if (debug) {log("     " +sb.toString());}

            Statement stmt = ivConn.createStatement();
            rs = stmt.executeQuery(sb.toString());

            int count = 0;

            double sumForThreshid = 0.0d;
            while (rs.next()) {
                Integer sampleno = new Integer(rs.getString(1));
                // Column v1 is parsed as the response and divided by 1000 on the next lines, so a
                // stored 2500 becomes 2.5.
                Double response = new Double(rs.getString(2));
                // scale the response down by 1000
                response = response / 1000.0d;
                
                if (debug) {log("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX got sumtin'     " + sampleno.toString() +  "  " + response.toString());}
                if (type.equals("sum")) {
					// For "sum" the responses are only accumulated here; the total is stored once
					// after the loop.
					sumForThreshid = sumForThreshid + response;
				} else if (type.equals("details")){
					// response times for the threshid
                	responseSamples.put(sampleno.intValue(), response.doubleValue());
                	if (debug) {log("DEBUG DET: threshid "+threshid + " sampleno "+sampleno+" add "+response);}
                	
                } else if (type.equals("pingmax")){
                
                	// get the max pingReponses for 
                	Double max = responseSamples.get(sampleno);
                	// null when the first one is added 
                	if (max == null) {
                		// For "pingmax" the first row seen for a sampleno sets its value, and
                		// later rows replace it only when strictly larger.
                		responseSamples.put(sampleno.intValue(), response);
                	} else if (response.compareTo(max) > 0) {
                		if (debug){log("New max for sample "+sampleno +" = "+response.doubleValue()+" , old = "+max.doubleValue());}
                		responseSamples.put(sampleno.intValue(), response);
                	}

                	// Note v2 is ping failures (percent) per sample.
                	double failures = rs.getDouble(3);
                	// Only failure percentages strictly between 0 and 100 count, so both 0 and
                	// exactly 100 leave failureSamples unchanged for that sample.
                	if ( (failures > 0) && (failures < 100)) {
                		// NOTE we are reporting ping failures as a count of failing samples 
                		// Not summing the actual failure rates !!!
                		
                		// increment the failure sum for the sampleno
                		Integer failureSum = failureSamples.get(sampleno);
                		if (failureSum == null) {
                			failureSum = 0;
                		}
                		// Each qualifying row adds one to that sampleno's count, e.g. two rows at
                		// 20 and 50 percent give a count of 2, not 70.
                		failureSamples.put(sampleno, failureSum+1);
                	}
                }else{
                	log("Invalid or unhandled type passed to getPingResponsesForDevice = "+type);
                	// An unknown type logs once and stops reading after the first row; with no
                	// rows nothing is logged and the maps stay empty.
                	break;
                }
                count++;
            }
            rs.close();
            stmt.close();
            
            if (type.equals("sum")) {
            	if (debug) { log("The sum for this threshid "+ threshid +" is "+ sumForThreshid); }
            	// The sum is stored under the threshid, not a sampleno, so a "sum" call leaves a
            	// single entry such as threshid 42 mapped to 7.5.
            	responseSamples.put(threshid, sumForThreshid);
            }
            
            if (count > 0){
                if (debug) {
                    log("type "+type+" getPingResponsesForDevice:  PINGs for threshid " + threshid +
                    		" " + count);      
                }
            }            
        } catch (SQLException se) {
            log("getPingResponsesForDevice:  SQLException: " + se.getMessage());
        }
    }
    
    


    /**
     * Reads the same ping window from a ThresholdMinuteDataManager instead of MySQL. Unlike the
     * database version it does not clear responseSamples, pre-fill zeros for "details", or track
     * failures, so entries already in the caller's map remain and "pingmax" compares against them.
     */
    public static void getPingResponsesForDevice(ThresholdMinuteDataManager tmdMgr,
            HashMap<Integer, Double> responseSamples, int threshid, 
            String ip, int lastSampleno, int limit, String type) {

        boolean debug = false;
 
        if (debug) {log("DEBUG getPingResponsesForDevice threshid "+ threshid 
                + " ip "+ip+ " sample "+lastSampleno+" limit "+ limit+" type "+type);}
 
        try {
            // The samples come back as sampleno to raw response, before the division by 1000
            // below.
            HashMap<Integer, Double> samplesMap = tmdMgr
                    .getSamplesForThreshid(threshid, "ping", lastSampleno, limit);

            int count = 0;

            double sumForThreshid = 0.0d;
            // HashMap iteration order is unspecified, which does not affect the sum, the
            // per-sample max or the per-sample details.
            for (Map.Entry<Integer, Double> pingValues : samplesMap.entrySet()) {
                Integer sampleno = pingValues.getKey();
                Double response = pingValues.getValue();
                // scale the response down by 1000
                response = response / 1000.0d;
                
                if (type.equals("sum")) {
					sumForThreshid = sumForThreshid + response;

				} else if (type.equals("details")){
					// response times for the threshid
                	responseSamples.put(sampleno.intValue(), response.doubleValue());
                	if (debug) {log("DEBUG DET: threshid "+threshid + " sampleno "+sampleno+" add "+response);}
                	
                }else if (type.equals("pingmax")){               
                    // get the max pingReponses for 
                    Double max = responseSamples.get(sampleno);
                    // null when the first one is added
                    if (max == null) {
                        // A sampleno with no entry yet in the caller's map takes this response; an
                        // existing entry, possibly from an earlier call, is replaced only by a
                        // larger one.
                        responseSamples.put(sampleno.intValue(), response);
                    }else if (response.compareTo(max) > 0) {
                		if (debug){log("New max for sample "+sampleno
                		        +" = "+response.doubleValue()+" , old = "+max.doubleValue());}
                		responseSamples.put(sampleno.intValue(), response);
                	}   

                }else{
                	log("Invalid or unhandled type passed to getPingResponsesForDevice = "+type);
                	break;
                }
                count++;
            }            
            
            if (type.equals("sum")) {
            	if (debug) { log("The sum for this threshid "+ threshid +" is "+ sumForThreshid); }
            	// As in the database version, the total is stored under the threshid key.
            	responseSamples.put(threshid, sumForThreshid);
            }
            
            if (count > 0){
                if (debug) {
                    log("type "+type+" getPingResponsesForDevice:  PINGs for threshid " + threshid +
                            " " + count);      
                }
            }            
        } catch (Exception se) {
            // Any exception from the manager or the loop is only logged, leaving responseSamples
            // with whatever was added before it.
            log("getPingResponsesForDevice:  Exception: " + se.getMessage());
        }
    }    
    

    /**
     * Every message is prefixed with the class name and written to standard output.
     */
    private static void log(String message) {
        System.out.println("PingThresholdUtil: " + message);
    }


}
