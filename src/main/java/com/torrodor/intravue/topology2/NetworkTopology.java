/*
 * Reads the device links of one network, fixed at construction, as a map from parent device id to
 * its child device ids. The query is the same two-hop desclink join used for all networks,
 * narrowed by tor1.networkid. The second method returns a new empty sorted map.
 */
package com.torrodor.intravue.topology2;

import com.torrodor.mysql.MysqlConnection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

public class NetworkTopology {
   
    /**
     * The value is appended straight into the SQL text. An id with no matching descriptors yields
     * an empty map.
     */
    private int networkId;

    public NetworkTopology(int networkId) {
        this.networkId = networkId;
    }
    
    /**
     * Each row appends dl2.child to the list of dl1.parent. A child reached through several
     * intermediate links appears once per path. Unlike the all-network query, there is no filter
     * on network ids below 1. On SQLException the stack trace is printed and whatever was
     * collected is returned.
     */
    public HashMap<Integer, ArrayList<Integer>> getNetworkDeviceTopology(MysqlConnection conn) {
        HashMap<Integer, ArrayList<Integer>> deviceTopologyMap = new HashMap<Integer, ArrayList<Integer>>();
        StringBuilder sql = new StringBuilder();
        
        sql.append( "select dl1.parent, tor1.DescType, dl2.Child, tor2.DescType " );
        sql.append( " from desclink as dl1, desclink as dl2, descriptor as tor1, descriptor as tor2 " );
        sql.append( " where " );
        sql.append( " dl1.Parent = tor1.DescId " );
        sql.append( " and " );
        sql.append( " tor1.networkid=" );
        sql.append( networkId );
        sql.append( " and " );
        sql.append( " dl2.Child = tor2.DescId " );
        sql.append( " and " );
        sql.append( " tor1.desctype='D' " );
        sql.append( " and " );
        sql.append( " tor2.desctype='D' " );
        sql.append( " and " );
        sql.append( " dl1.child=dl2.parent " );
        sql.append( " order by dl1.parent ASC " );
        try {
            Statement stmt = conn.createStatement();
            
            ResultSet rs = stmt.executeQuery(sql.toString());
            while (rs.next()) {
                int parentDevice = rs.getInt(1);
                int childDevice = rs.getInt(3);
                if(deviceTopologyMap.containsKey(parentDevice)) {
                    deviceTopologyMap.get(parentDevice).add(childDevice);
                } else {
                    ArrayList<Integer> children = new ArrayList<Integer>();
                    children.add(childDevice);
                    deviceTopologyMap.put(parentDevice,children);
                }
            }
            
            rs.close();
            stmt.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        
        return deviceTopologyMap;
        
    }
    
    
    /**
     * Returns a new empty TreeMap on every call; no query runs.
     */
    public  TreeMap<Integer, Integer>  getNetworkConnectionTopology( ) {
        TreeMap<Integer, Integer> connectionTopologyMap = new TreeMap<Integer, Integer>();
        return connectionTopologyMap;
    }
    

}
