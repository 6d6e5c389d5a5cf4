/*
 * Tells whether the device that owns an interface also has a port marked as an uplink.
 */
package com.torrodor.intravue.db;

import com.torrodor.mysql.MysqlConnection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Device related queries.
 */
public class DeviceUtil {

	// Returns true if the device owning the given ifdescid also has an uplink port
	public static boolean isIfdescidSwitch(MysqlConnection conn, int childid) {

		boolean result = false;

		StringBuilder sql = new StringBuilder();

		// dl1 finds the parent of the ifdesc row, dl2 finds port descriptions that are children of
		// the same parent, and any one uplink port among them makes the result true.
		sql.append("  select pd.DescId, pd.IsUplinkPort from portdesc as pd, ifdesc as ifd, desclink as dl1, desclink as dl2 ");
		sql.append("  where ifd.descid=");
		sql.append(childid);
		sql.append("  and ifd.descid=dl1.child  ");
		sql.append("  and pd.descid=dl2.child   ");
		sql.append("  and dl1.parent=dl2.parent ");
		sql.append("  and pd.IsUplinkPort=1     ");

		Statement stmt = conn.createStatement();
		try {
			ResultSet rs = stmt.executeQuery(sql.toString());
			if (rs.next()) {
				result = true;
			}
			rs.close();
			stmt.close();
		} catch (SQLException se) {
			// An SQL error is printed and the method returns false, the same as when no uplink
			// port is found.
			System.out.println("isIfdescidSwitch SqlException: " + se.toString());
		}
		
		return result;
	}
}
