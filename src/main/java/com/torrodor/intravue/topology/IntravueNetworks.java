/*
 * Loads network records and keeps them in a map keyed by network id, filled from a MySQL database
 * or from the nwinfo elements of a parsed XML document. The database path runs a join query for
 * top-level descriptors. For each row it uses a second statement to look up the scanrange
 * topparent, and it drops rows that have none. Show numbers count only the rows that are kept.
 * getNetworkList and getNetworkInfoFromNetworkId read the map afterwards, while the static
 * getIntravueNetworks runs the same query but returns a list in query order and touches no map.
 */
package com.torrodor.intravue.topology;

import com.torrodor.mysql.MysqlConnection;
import com.torrodor.utils.TimeUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class IntravueNetworks {
	/**
	 * A later entry with the same network id replaces the earlier one, both through addNetwork and
	 * in the database loop.
	 */
	protected HashMap<Integer,IntravueNetworkInfo> networksMap = new HashMap<Integer,IntravueNetworkInfo>();	// key=networkId
	
	public IntravueNetworks() {
	}
	
	public IntravueNetworks(MysqlConnection ivConn) {
		getIntravueNetworksMap(ivConn);
	}
	
	/**
	 * Each nwinfo element becomes one entry, keyed by its networkId attribute. A missing or
	 * non-numeric descid, networkId or showNumber makes parseInt throw NumberFormatException,
	 * which ends construction.
	 */
	public IntravueNetworks(Document doc) {
		networksMap.clear();
    	NodeList nl = doc.getElementsByTagName("nwinfo");
    	for( int item=0; item<nl.getLength(); item++) {
    		Element el = (Element) nl.item(item);	// should always be an "nwinfo" element
    		IntravueNetworkInfo network = new IntravueNetworkInfo(
    				el.getAttribute("name"), 
    				Integer.parseInt(el.getAttribute("descid")), 
    				Integer.parseInt(el.getAttribute("networkId")), 
    				el.getAttribute("topParent"),
    				Integer.parseInt(el.getAttribute("showNumber")) );
    		addNetwork(network.networkId, network);
    	}
	}
	
	public int getNetworkCount() { return networksMap.size();
	}
	
	/*
	 * Construct the information.
	 */
	private void getIntravueNetworksMap(MysqlConnection ivConn) {
		// Clearing first makes a fresh load replace any earlier contents. On SQLException the map
		// keeps the rows added before the failure.
		networksMap.clear();
		
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("select net.name, net.networkid, dl.child ");
			sb.append("from network as net, desclink as dl, descriptor as des where ");
			// Only children of descriptor 1 are selected, and the ascending descid order fixes the
			// order in which show numbers are handed out.
			sb.append("dl.parent=1 ");
			sb.append("and des.networkid>-1 ");
			sb.append("and net.NetworkId=des.NetworkId ");
			sb.append("and des.descid=dl.child ");
			sb.append("and dl.child=des.descid ");
			sb.append("order by dl.child ASC ");			
	        Statement stmt = ivConn.createStatement();
	        // A separate statement is needed because running another query on stmt would close rs
	        // while it is still being iterated.
	        Statement stmt2 = ivConn.createStatement();
	    	ResultSet rs = stmt.executeQuery(sb.toString());
            int showNumber = 1;
	    	while(rs.next()) {
	    		// Get the information
	    		String name = rs.getString(1);
	    		int netid = rs.getInt(2);
	    		int descid = rs.getInt(3);
	    		
	    		// get the topparent for this network id
	    		String query = "select topparent from scanrange where networkid="+netid+" LIMIT 1 "; // get host ip from scanrange based on network id
	    		ResultSet rs2 = stmt2.executeQuery(query); // run the query
	    		if ( rs2.next() ) {		// should be only one host ip (tophost) for this netid
	    			// showNumber only advances when a topparent row is found. For example, netids
	    			// 5, 7 and 9 where 7 has no scanrange row get show numbers 1 and 2 for 5 and
	    			// 9.
	    			IntravueNetworkInfo network = new IntravueNetworkInfo(name, descid, netid,rs2.getString(1), showNumber++);
	    			networksMap.put(netid, network);
	    		}
	    		rs2.close();
	    	}
	    	rs.close();
	    	stmt.close();
	    	stmt2.close();
		}
		catch(SQLException se) {
		      // The failure is only logged, so the caller is left with a partly filled or empty
		      // map.
		      System.out.println(TimeUtil.getTimeStamp()+"  getIntravueNetworksMap:  SQLException: "+se.getMessage());
		}
	}
	
	public void addNetwork(int networkid, IntravueNetworkInfo network) {
		networksMap.put(networkid, network);
	}
	
	public ArrayList<IntravueNetworkInfo> getNetworkList() {
		ArrayList<IntravueNetworkInfo> networks = new ArrayList<IntravueNetworkInfo>();
		
		// The list follows HashMap key order, not showNumber or query order.
		Set<Integer> keys = networksMap.keySet();
		Iterator it = keys.iterator();
		while ( it.hasNext() ) {
			Integer networkid = (Integer)it.next();
			IntravueNetworkInfo nwInfo = networksMap.get(networkid);
			networks.add(nwInfo);
		}
		return networks;
	}
	
	protected IntravueNetworkInfo getNetworkInfoFromNetworkId(int networkid) {
		// Stays null when the id is absent, so callers must check for null.
		IntravueNetworkInfo nwInfo = null;
		
		Integer iNetwork = Integer.valueOf(networkid);
		if ( networksMap.containsKey(iNetwork) ) {
			nwInfo = networksMap.get(iNetwork);
		}
		else {
			System.out.println("IntravueNetworks:getNetworkInfoFromNetworkId > request made for network id which does not exist: "+networkid);
		}
		
		return nwInfo;
	}
	
	/*
	 * Static version
	 */
	public static ArrayList<IntravueNetworkInfo> getIntravueNetworks(MysqlConnection ivConn) {
		// Uses the same query and filtering as getIntravueNetworksMap, but results stay in descid
		// order and rows sharing a network id are all kept.
		ArrayList<IntravueNetworkInfo> networks = new ArrayList<IntravueNetworkInfo>();

		try {
			StringBuffer sb = new StringBuffer();
			sb.append("select net.name, net.networkid, dl.child ");
			sb.append("from network as net, desclink as dl, descriptor as des where ");
			sb.append("dl.parent=1 ");
			sb.append("and des.networkid>-1 ");
			sb.append("and net.NetworkId=des.NetworkId ");
			sb.append("and des.descid=dl.child ");
			sb.append("and dl.child=des.descid ");
			sb.append("order by dl.child ASC ");
			
	        Statement stmt = ivConn.createStatement();
	        Statement stmt2 = ivConn.createStatement();
	    	ResultSet rs = stmt.executeQuery(sb.toString());
            int showNumber = 1;
	    	while(rs.next()) {
	    		// Get the information
	    		String name = rs.getString(1);
	    		int netid = rs.getInt(2);
	    		int descid = rs.getInt(3);
	    		
	    		// get the topparent for this network id
	    		String query = "select topparent from scanrange where networkid="+netid+" LIMIT 1 "; // get host ip from scanrange based on network id
	    		ResultSet rs2 = stmt2.executeQuery(query); // run the query
	    		if ( rs2.next() ) {		// should be only one host ip (tophost) for this netid
                    System.out.println(TimeUtil.getTimeStamp()+"  getIntravueNetworks:  name "+name+", descid "+descid+", netid "+rs2.getString(1));
	    			IntravueNetworkInfo network = new IntravueNetworkInfo(name, descid, netid,rs2.getString(1), showNumber++);
	    			networks.add(network);
	    		}
	    		rs2.close();
	    	}
	    	rs.close();
	    	stmt.close();
	    	stmt2.close();
		}
		catch(SQLException se) {
		      System.out.println(TimeUtil.getTimeStamp()+"  getIntravueNetworks:  SQLException: "+se.getMessage());
		}
		
		// After an SQLException this holds only the networks collected before the failure,
		// possibly none.
		return networks;
	}
}
