/*
 * Reads every desclink parent/child pair into a Hashtable keyed by the child descid as a string,
 * with the parent descid as the value.
 */
package com.torrodor.intravue.db;

import com.torrodor.mysql.MysqlConnection;
import com.torrodor.utils.MonitorLogger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

public class DescLink {

        /**
         *  Get the desclink table for a child/parent relationship
         * @return table mapping each child descid to its parent descid
         */

        public static Hashtable<String, String> getChildTable(MysqlConnection ivConn, MonitorLogger logger) {

                Hashtable<String, String> children = new Hashtable<String, String>();
                try {
                        Statement stmt = ivConn.createStatement();
                        ResultSet rs = stmt
                                        .executeQuery("SELECT parent, child FROM desclink ORDER BY child");

                        while (rs.next()) {
                                // A child listed under several parents keeps only the last row
                                // read, and the ORDER BY does not fix which of those rows that is.
                                // A NULL column throws NullPointerException from Hashtable, which
                                // the SQLException handler does not catch.
                                children.put(rs.getString(2), rs.getString(1));
                        }

                        rs.close();
                        stmt.close();
                } catch (SQLException se) {
                        logger.log("DescLink:getChildTable SQLException "
                                        + se.toString());
                }
                // Returns an empty table when the query fails, and the pairs read before an
                // SQLException if one occurs partway through.
                return children;
        }
}
