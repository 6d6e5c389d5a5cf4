/*
 * Builds a report of pinged interfaces whose parent device has a logged disconnect event, with the
 * latest event time and the days since it. Both getDisconnected overloads run the same steps on
 * one connection. First they drop and recreate two session temporary tables. They fill one with
 * pinged interfaces and their parent device, and the other with each device's latest class-103
 * "disconnected" event. Then they join the two, ordered by day gap. One overload renders the rows
 * as text and the other returns DisconnectedDeviceInfo objects, and both keep a row only if getAll
 * is true or networkDevids holds its parent descid.
 */
package com.torrodor.intravue;

import com.torrodor.mysql.MysqlConnection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Lists pinged devices together with their most recent disconnect event and
 * the number of days since it occurred.
 */

public class DisconnectedDevices {

	/**
	 * Returns one line per kept row in the format named by type: "xml" gives bare device elements
	 * with no root element, while "csv" and "html" both give the same comma-separated lines after
	 * a header. Any other type gives an empty string, and a null type throws before the try block
	 * can catch anything.
	 */
	public static String getDisconnected(MysqlConnection conn,
			ArrayList<Integer> networkDevids, String type, Boolean getAll) {

		StringBuilder sb = new StringBuilder();

		try {

			if (type.equals("csv") || type.equals("html"))
				sb.append("IP Address, Name, Time Disconnected, Disconnected Days\r\n");

			Statement stmt = conn.createStatement();

			// Temporary tables live for the connection's session, so dropping them first lets the
			// method run again on the same connection, where CREATE would otherwise fail because
			// the table already exists.
			stmt.executeUpdate("DROP TEMPORARY TABLE IF EXISTS disconnected");
			stmt.executeUpdate("DROP TEMPORARY TABLE IF EXISTS lastevents ");

			stmt.executeUpdate("CREATE TEMPORARY TABLE disconnected"
					+ " ( parent INT(10) NOT NULL,"
					+ " ipaddress VARCHAR(16) NOT NULL,"
					+ " name VARCHAR(255) NOT NULL DEFAULT 'no name' ) ");

			stmt.executeUpdate("CREATE TEMPORARY TABLE lastevents"
					+ " ( parent INT(10) NOT NULL,"
					+ " occurred datetime NOT NULL,"
					+ " gap INT(10),"
					+ " description VARCHAR(255) ) ");

			// Each pinged interface with a positive ping time that is linked through desclink to a
			// device adds one row, so a device with three such interfaces appears three times.
			stmt.executeUpdate(
					  "INSERT INTO disconnected "
					+ "SELECT dl.parent, i.IpAddress, d.name "
					+ "from ifdesc as i , devicedesc as d, desclink as dl "
					+ "where i.IfWasPinged=1 and i.pingtime > 0 "
					+ "and i.descid = dl.child "
					+ "and dl.parent = d.descid "
					+ "order by i.IpAddress ");

			// TO_DAYS compares calendar dates, so a latest event at 23:59 yesterday, read at 00:01
			// today, gives a gap of 1.
			stmt.executeUpdate(
					  "INSERT INTO lastevents "
					+ "select e.DescId, max(e.occurred), "
					+ "TO_DAYS(now() ) - TO_DAYS( max(e.occurred)), "
					+ "e.description "
					+ "from event as e "
					+ "where e.class=103 "
					+ "and e.description like '%disconnected%' "
					+ "group by descid ");

			// The inner join drops interfaces whose parent has no matching event, and the
			// ascending gap puts the most recent disconnects first.
			ResultSet rs = stmt
					.executeQuery("select d.ipaddress, d.name, e.occurred, e.gap, d.parent "
							+ "from disconnected as d, "
							+ "lastevents as e "
							+ "where d.parent = e.parent "
							+ "ORDER by e.gap ");

			while (rs.next()) {
				
				// Respect network id
				String ip = rs.getString(1);
				String name = rs.getString(2);
				String time = rs.getString(3);
				String gap = rs.getString(4);

				Integer descid = rs.getInt(5);

				// When getAll is true the contains check is short-circuited, so networkDevids may
				// then be null.
				if (! getAll && ! networkDevids.contains(descid))
					continue;
				
				if (type.equals("xml")) {
					sb.append("   <device ip=\"");
					sb.append(ip);
					sb.append("\" name=\"");
					sb.append(escapeXml(name));
					sb.append("\" time=\"");
					sb.append(time);
					sb.append("\" days=\"");
					sb.append(gap);
					sb.append("\" />\r\n");

				} else if (type.equals("csv") || type.equals("html")) {

					sb.append(ip);
					sb.append(", ");
					sb.append(name);
					sb.append(", ");
					sb.append(time);
					sb.append(", ");
					sb.append(gap);
					sb.append("\r\n");
				}
			}
			
			rs.close();
			stmt.close();
		} catch (SQLException ex) {

			System.out.println("getDisconnected SQLException "
					+ ex.getMessage());
		}
		
		return sb.toString();
	}

	// Escapes a value for use inside a double-quoted XML attribute
	private static String escapeXml(String value) {
		// A null name stays null, and StringBuilder.append then writes the text "null" into the
		// attribute.
		if (value == null)
			return null;
		// "&" is replaced first so the entities added by the later replacements are not escaped
		// again, e.g. "<" becomes "&lt;" and not "&amp;lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Runs the same table setup and join as the string version and returns one
	 * DisconnectedDeviceInfo per kept row in ascending gap order. The list is empty when nothing
	 * matches, and it holds the rows gathered so far if an SQLException occurs.
	 */
	public static ArrayList<DisconnectedDeviceInfo> getDisconnected(
			MysqlConnection conn, ArrayList<Integer> networkDevids, Boolean getAll) {

		ArrayList<DisconnectedDeviceInfo> list = new ArrayList<DisconnectedDeviceInfo>();

		try {

			Statement stmt = conn.createStatement();
			stmt.executeUpdate("DROP TEMPORARY TABLE IF EXISTS disconnected");
			stmt.executeUpdate("DROP TEMPORARY TABLE IF EXISTS lastevents ");

			stmt.executeUpdate("CREATE TEMPORARY TABLE disconnected"
					+ " ( parent INT(10) NOT NULL,"
					+ " ipaddress VARCHAR(16) NOT NULL,"
					+ " name VARCHAR(255) NOT NULL DEFAULT 'no name' ) ");

			stmt.executeUpdate(
					  "CREATE TEMPORARY TABLE lastevents"
					+ " ( parent INT(10) NOT NULL,"
					+ " occurred datetime NOT NULL," + " gap INT(10),"
					+ " description VARCHAR(255) ) ");

			stmt.executeUpdate(
					  "INSERT INTO disconnected "
					+ "SELECT dl.parent, i.IpAddress, d.name "
					+ "from ifdesc as i , devicedesc as d, desclink as dl "
					+ "where i.IfWasPinged=1 and i.pingtime > 0 "
					+ "and i.descid = dl.child "
					+ "and dl.parent = d.descid "
					+ "order by i.IpAddress ");

			stmt.executeUpdate(
					  "INSERT INTO lastevents " 
					+ "select e.DescId, max(e.occurred), "
					+ "TO_DAYS(now() ) - TO_DAYS( max(e.occurred)), e.description "
					+ "from event as e " 
					+ "where e.class=103 "
					+ "and e.description like '%disconnected%' "
					+ "group by descid ");

			ResultSet rs = stmt
					.executeQuery("select d.ipaddress, d.name, e.occurred, e.gap, d.parent "
							+ "from disconnected as d, "
							+ "lastevents as e "
							+ "where d.parent = e.parent "
							+ "ORDER by e.gap ");

			while (rs.next()) {
				
				// Go to next if not in network id
				Integer descid = rs.getInt(5);
				if (! getAll && ! networkDevids.contains(descid))
					continue;
				
				String ip = rs.getString(1);
				String name = rs.getString(2);
				String time = rs.getString(3);
				int gap = rs.getInt(4);
				
				DisconnectedDeviceInfo info = new DisconnectedDeviceInfo(descid, ip, name, time, gap);
				list.add(info);
			}
			
			rs.close();
			stmt.close();

		} catch (SQLException ex) {
			// The error is only printed, so the caller cannot tell a failed query from an empty
			// result.
			System.out.println("getDisconnected SQLException "
					+ ex.getMessage());
		}

		return list;
	}

}
