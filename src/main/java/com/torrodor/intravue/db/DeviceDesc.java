/*
 * Builds a device description from string column values: descid, type and isPortOpen are parsed as
 * integers, and verified is false only for "0".
 */
package com.torrodor.intravue.db;

public class DeviceDesc {

	int descid;
	String name;
	int type;
	boolean verified;
	int isPortOpen;

	public DeviceDesc(String descid, String name, String type, String verified,
			String isPortOpen) {
		
		// A non-numeric string throws NumberFormatException, and a null verified value throws
		// NullPointerException.
		this.descid = new Integer(descid).intValue();
		this.name = name;
		this.type = new Integer(type).intValue();
		if (verified.equals("0"))
			this.verified = false;
		else
			this.verified = true;
		this.isPortOpen = new Integer(isPortOpen).intValue();

	}

}
