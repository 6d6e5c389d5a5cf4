/*
 * Holds one port's descid, number, threshold id and speed, with a flag that stays false until a
 * caller sets hasChildSwitch.
 */
package com.torrodor.intravue;

public class PortInfo {

	public int descid;
	public int portno;
	public int threshid;
	public boolean isUplink;
	public int speed;
	
	public boolean hasChildSwitch = false;

	public PortInfo(int descid, int portno, int threshid, int speed, int uplink) {
		this.descid = descid;
		this.portno = portno;
		this.threshid = threshid;
		this.speed = speed;
		// Any nonzero uplink value gives true, so 1 and -1 both mark an uplink port.
		if (uplink == 0)
			isUplink = false;
		else
			isUplink = true;
	}

	@Override
	public String toString() {

		return "portno " + portno + ", cid " + descid + ", tid " + threshid
				+ ", isUp " + isUplink;
	}
}
