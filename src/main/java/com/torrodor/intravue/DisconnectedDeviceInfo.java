package com.torrodor.intravue;

/**
 * One disconnected device: its latest disconnect time and the days since then.
 */
public class DisconnectedDeviceInfo {

	public int descid;
	public String ip;
	public String name;
	public String time;
	public int gap;

	public DisconnectedDeviceInfo(int descid, String ip, String name, String time, int gap) {

		this.descid = descid;
		this.ip = ip;
		this.name = name;
		this.time = time;
		this.gap = gap;
	}

	@Override
	public String toString() {
		return "Descid " + descid + ", " + ip + "  " + name + "  " + time
				+ ", days " + gap;
	}
}
