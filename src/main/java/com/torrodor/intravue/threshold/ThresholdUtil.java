/*
 * Holds the database-type constants that pick between adjthr/adjthrsample and thrsample tables,
 * plus two single-value queries on those tables. Both queries return a default value instead of
 * throwing when no row matches or SQL fails.
 */
package com.torrodor.intravue.threshold;

import com.torrodor.mysql.MysqlConnection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ThresholdUtil {

    /**
     * TYPE_IV selects the adjthrsample table and TYPE_IVM the thrsample table here and in
     * PingThresholdUtil.
     */
    public static final int TYPE_IV = 1;
    public static final int TYPE_IVM = 2;

    /**
     Get the highest sampleno in the thrsample, or adjthrsample table.
     **/   
    static public int getLastSampleno(MysqlConnection ivConn, int dbType) {
        // Returned unchanged on an SQL error; on an empty table MAX gives SQL NULL, which getInt
        // reads as 0, so 0 also means "no samples".
        int last = 0;
        try {
            String query = "";
            
            // For any other dbType the query stays empty, the resulting SQLException is caught,
            // and 0 is returned.
            if (dbType == ThresholdUtil.TYPE_IV){
                query = "SELECT MAX(sampleno) FROM adjthrsample";
            }else if (dbType == ThresholdUtil.TYPE_IVM){
                query = "SELECT MAX(sampleno) FROM thrsample";
            }
            
            Statement stmt = ivConn.createStatement();
            ResultSet rs = stmt.executeQuery(query);
            if (rs.next()) {
                last = rs.getInt(1);
            }
            rs.close();
            stmt.close();
        } catch (SQLException se) {
            System.out.println("getLastSampleno:  SQLException: " + se.getMessage());
        }
        return last;
    }
    
    /**
     Return the IP address for a given threshid. 
     Dependency ifdesc table
     * @param conn - connection to Intravue Mysql db
     * @param id - threshid
     **/
    public static String getIpForThreshid(MysqlConnection conn, int id) {
        // Returned when no ifdesc row matches the threshid's descid or the query fails.
        String ip = "0.0.0.0";
        try {
            StringBuffer query = new StringBuffer();
            query.append("SELECT ipaddress from ifdesc, threshold as t ");
            query.append("where t.threshid="+id + " AND t.descid=ifdesc.descid ");

            Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(query.toString());

            // With several matching rows only the first one returned is used.
            if (rs.next()) {
                ip = rs.getString(1);
            }
            rs.close();
            stmt.close();
        } catch (SQLException se) {
            System.out.println("getIpForThreshid:  SQLException: " + se.getMessage());
        }
        return ip;
    }
	
}
