/*
 * Holds one event row as public fields set once by the constructor; toString joins them into a
 * single line. DatabaseTest reads event 3 through IvDatabase.getEvent and checks each field,
 * including class 103 for a disconnect.
 */
package com.torrodor.intravue.db;

import java.sql.Timestamp;

/**
 * One row of the event table.
 */
public class IvEvent {

	public int eventid;
	public int descid;
	public Timestamp occurred;
	public String ipAddress;
	public String description;
	public int type;
	public int classtype;

	public IvEvent(int eventid, int descid, Timestamp occurred, String ipAddress,
			String description, int type, int classtype) {
		this.eventid = eventid;
		this.descid = descid;
		this.occurred = occurred;
		this.ipAddress = ipAddress;
		this.description = description;
		this.type = type;
		this.classtype = classtype;
	}

	@Override
	public String toString() {
		return "Event " + eventid + ", descid " + descid + ", " + occurred + "  " + ipAddress
				+ "  " + description + ", type " + type + ", class " + classtype;
	}
}
