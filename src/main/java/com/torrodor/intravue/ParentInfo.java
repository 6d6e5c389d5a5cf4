/*
 * Holds a device descid with one child descid, its name, IP and network id, and toString prints
 * them on one line.
 */
package com.torrodor.intravue;

public class ParentInfo {

	public int descid;
	public int childid;
	public String name;
	public String ip;
	public int nwid;

	public ParentInfo(int descid, int childid, String name, String ip, int nwid) {

		this.descid = descid;
		this.childid = childid;
		this.name = name;
		this.ip = ip;
		this.nwid = nwid;
	}

	@Override
	public String toString() {
		return "Descid " + descid + ", c= " + childid + ", nwid " + nwid
				+ "  " + ip + "  " + name;
	}
}
