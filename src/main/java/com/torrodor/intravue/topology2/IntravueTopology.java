/*
 * Builds a two-level map of device links grouped by network: network id, then parent device id,
 * then that parent's list of child device ids. One static method runs a self-join of desclink
 * against descriptor rows of type 'D' and folds each result row into the nested maps. Nothing is
 * kept between calls.
 */
package com.torrodor.intravue.topology2;

import com.torrodor.mysql.MysqlConnection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

public class IntravueTopology {
    
    
    /**
     * Each row links a device parent (dl1.parent) to a device two links below it (dl2.child),
     * reached through the intermediate descriptor where dl1.child = dl2.parent, whatever that
     * descriptor's type. The network id comes from the parent's descriptor. Rows are ordered by
     * parent, so each list keeps query order. On SQLException the stack trace is printed and the
     * partial map is returned.
     */
    public static HashMap<Integer, HashMap<Integer, ArrayList<Integer>>> getTopology(MysqlConnection conn) {
        HashMap <Integer, HashMap<Integer, ArrayList<Integer>>> topoMap = new HashMap <Integer, HashMap<Integer, ArrayList<Integer>>>();
        StringBuilder sql = new StringBuilder();
        
        sql.append( "select dl1.parent, dl2.Child, tor1.networkid " );
        sql.append( " from desclink as dl1, desclink as dl2, descriptor as tor1, descriptor as tor2 " );
        sql.append( " where " );
        sql.append( " dl1.Parent = tor1.DescId " );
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
                int nwid = rs.getInt(3);
                // Network ids below 1 are skipped, including a SQL NULL, for which getInt returns
                // 0. Such devices never appear in the result.
                if (nwid < 1)
                    continue;
                
                int parentDevice = rs.getInt(1);
                int childDevice = rs.getInt(2);
                
                // The per-network map and the per-parent list are each created on first sight. For
                // example, rows (nw 2, parent 5, child 9) then (2, 5, 12) give {2: {5: [9, 12]}}.
                // A duplicate row adds the same child again.
                if(topoMap.containsKey(nwid)) {
                    HashMap<Integer, ArrayList<Integer>> networkMap = topoMap.get(nwid);
                    if(networkMap.containsKey(parentDevice)) {
                        networkMap.get(parentDevice).add(childDevice);
                    } else {
                        ArrayList<Integer> children = new ArrayList<Integer>();
                        children.add(childDevice);
                        networkMap.put(parentDevice, children );
                    }
                } else {
                    HashMap<Integer, ArrayList<Integer>> networkMap = new HashMap<Integer, ArrayList<Integer>>();
                    ArrayList<Integer> children = new ArrayList<Integer>();
                    children.add(childDevice);
                    networkMap.put(parentDevice, children);
                    topoMap.put(nwid, networkMap);
                }
            }
            rs.close();
            stmt.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        
        return topoMap;
        
    }

}
