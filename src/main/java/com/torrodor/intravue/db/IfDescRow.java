/*
 * Holds one ifdesc row, the interface descid, IP, MAC and ifwaspinged flag, as built by
 * IfDescTable.
 */
package com.torrodor.intravue.db;

/**
 * One row of the ifdesc table.
 */

public class IfDescRow {

	public int descid;
	public String ipaddress;
	public String macaddress;
	public int ifwaspinged;

	public IfDescRow(int descid, String ipaddress, String macaddress, int ifwaspinged) {
		this.descid = descid;
		this.ipaddress = ipaddress;
		this.macaddress = macaddress;
		this.ifwaspinged = ifwaspinged;
	}


}
