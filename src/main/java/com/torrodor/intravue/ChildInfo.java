package com.torrodor.intravue;

import org.w3c.dom.Element;

/**
 * One node of the descriptor tree: a device, a port or an interface under its parent descid.
 */
public class ChildInfo {

	public static final int TYPE_DEVICE = 1;
	public static final int TYPE_PORT = 2;
	public static final int TYPE_IF = 3;

	public int descid;
	public int parent;
	public int networkid;
	public int iType;
	public String name;
	public String ip;
	public int port;
	public boolean isUplinkPort;

	/**
	 * descType is the descriptor table's DescType: "D" device, "P" port, "I" interface. Any other
	 * text gives type 0, none of the three.
	 */
	public ChildInfo(int descid, int parent, String descType, int networkid) {
		this(descid, parent, 0, networkid);
		if ("D".equals(descType))
			iType = TYPE_DEVICE;
		else if ("P".equals(descType))
			iType = TYPE_PORT;
		else if ("I".equals(descType))
			iType = TYPE_IF;
	}

	public ChildInfo(int descid, int parent, int type, int networkid) {
		this.descid = descid;
		this.parent = parent;
		this.iType = type;
		this.networkid = networkid;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setIfInfo(String ip) {
		this.ip = ip;
	}

	public void setPortInfo(boolean isUplink, int port) {
		this.isUplinkPort = isUplink;
		this.port = port;
	}

	/**
	 * Writes the attributes that IntravueTopology.createTablesFromXml reads back.
	 */
	public void toXmlElement(Element el) {
		el.setAttribute("descid", "" + descid);
		el.setAttribute("type", "" + iType);
		el.setAttribute("parent", "" + parent);
		el.setAttribute("nw", "" + networkid);
		if (iType == TYPE_DEVICE && name != null)
			el.setAttribute("name", name);
		else if (iType == TYPE_IF && ip != null)
			el.setAttribute("ip", ip);
		else if (iType == TYPE_PORT) {
			el.setAttribute("port", "" + port);
			el.setAttribute("isUplink", isUplinkPort ? "1" : "0");
		}
	}

	@Override
	public String toString() {
		return "Descid " + descid + ", p= " + parent + ", type " + iType + ", nwid " + networkid
				+ "  " + name + "  " + ip + "  port " + port + (isUplinkPort ? " uplink" : "");
	}
}
