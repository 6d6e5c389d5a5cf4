/*
 * Reads threshold ids joined with their adjthr rows into a map from threshold id to a "descid,tpl"
 * string, logging any SQL error and returning whatever was read so far.
 */
package com.torrodor.intravue.db;

import com.torrodor.mysql.MysqlConnection;
import com.torrodor.utils.MonitorLogger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

public class ThresholdTable  {
	public static Hashtable<String,String> getThreshid2DescidTable(  MysqlConnection ivDbConn , MonitorLogger logger) {
		// one time read of threshold id, to descriptor id from threshold table
		Hashtable<String,String> table = new Hashtable<String,String>();
		String tid,did,tpl;
		
		try {
			Statement stmt = ivDbConn.createStatement();
			// The inner join drops thresholds with no adjthr row, and a threshid with several
			// adjthr rows keeps only the last one read.
			ResultSet rs = stmt.executeQuery("select t.threshid, t.descid, adj.tpl from threshold as t, adjthr as adj WHERE t.threshid=adj.threshid"  );
			while (rs.next()) {
				tid = rs.getString(1);
				did = rs.getString(2);
				tpl = rs.getString(3);
				// For threshid 7, descid 12 and tpl "x", this stores "7" mapped to "12,x"; a null
				// tpl gives "12,null".
				table.put(tid, did+","+tpl);
			}
			rs.close();
			stmt.close();
		}
		catch (SQLException se) {
			logger.log("ThresholdTable:getThreshid2DescidTable SQLException " + se.toString());
		}

		return table;
	}

}
