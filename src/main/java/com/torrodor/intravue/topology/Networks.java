/*
 * Reads, for each device that is the parent of a pinged interface, the device's verified flag and
 * the interface's ping time, and folds the two into one numeric state per device id. One query
 * runs over the given connection, and nothing is kept between calls.
 */
package com.torrodor.intravue.topology;

import com.torrodor.mysql.MysqlConnection;
import com.torrodor.utils.TimeUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

public class Networks {
    
    private void log2(String s) {
        System.out.println( "Networks: " + s);
    }

    /**
     * The result maps each parent descid to a state code, and devices with no pinged interface are
     * absent. The connection must already be open. On SQLException the message is printed and the
     * rows read so far are returned, so an empty or partial map can also mean a failed query.
     */
    public HashMap<Integer, Integer> getConnectionVerifiedStateForAllDevices(MysqlConnection conn ) {
        
        final boolean debugCS = false;
        // keep track of device id (descid) and what state it is in.
        HashMap<Integer,Integer> descidStates = new HashMap<Integer,Integer>();
        try {
            Statement stmt = conn.createStatement();
            final String qry =  "SELECT link.parent, dd.verified, i.pingtime from ifdesc as i, devicedesc as dd, desclink as link where i.descid = link.child AND link.parent=dd.descid and i.ifwaspinged=1 ";
            
            ResultSet rs = stmt.executeQuery( qry );

            // In each state code, the tens digit is 1 only when verified equals 1 (any other value
            // counts as unverified), and the units digit is 1 when pingtime is 0. For example,
            // verified=1 with pingtime=0 gives 11, and verified=0 with pingtime=37 gives 0.
            final int uDisc_state = 0;
            final int uConn_state = 1;
            final int vDisc_state = 10;
            final int vConn_state = 11;
            while(rs.next()) {
                int descid = rs.getInt("parent");
                int verified = rs.getInt("verified");
                long ping = rs.getLong("pingtime");
                int state = 0;
                if(verified != 1) {
                    if(ping==0) {
                        state = uConn_state;
                    } else {
                        state = uDisc_state;
                    }
                } else { // verified
                    if(ping==0) {
                        state = vConn_state;
                    } else {
                        state = vDisc_state;
                    }
                }
                if (debugCS) {
                    log2("DEBUG CS descid " + descid + " state " + state );
                }
                // A device with several pinged interfaces comes back in several rows. put keeps
                // the state from the last row returned, and the query sets no order, so which row
                // wins is not fixed.
                descidStates.put(descid,state);       
            }
            rs.close();
            stmt.close();
        } catch (SQLException se) {
            System.out.println(TimeUtil.getTimeStamp() +  "  IntravueInfo:  SQLException: " + se.getMessage());
        } 
        return descidStates;
    }
   
}
