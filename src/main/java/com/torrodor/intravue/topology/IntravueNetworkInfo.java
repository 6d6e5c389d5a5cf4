package com.torrodor.intravue.topology;

import org.w3c.dom.Element;

/*
* Corresponds to the <nwinfo> element in an XML topology file
*/
public class IntravueNetworkInfo {
	public String name;
	public int descid;
	public int networkId;
	public String topParent;		// this is the host IP of the box
	public int showNumber;			// Number identifying the network to show.
									//   Numbers start at 1 for the first shown network, and increase sequentially.
	
	public IntravueNetworkInfo(String name,  int descid,  int networkid, String topParent, int showNumber) {
		this.name = name;
		// The constructor takes descid before networkid, so callers must pass them in that order.
		this.networkId = networkid;
		this.descid = descid;
		this.topParent = topParent;
		this.showNumber = showNumber;
	}
	
	/**
	 * Attribute names must match those read back by IntravueNetworks(Document); numbers are
	 * written in decimal so Integer.parseInt restores them.
	 */
	public void toXmlElement(Element nwInfo) {
		nwInfo.setAttribute("name", name);
		nwInfo.setAttribute("descid", ""+descid);
		nwInfo.setAttribute("topParent", topParent);
		nwInfo.setAttribute("networkId", ""+networkId);
		nwInfo.setAttribute("showNumber", ""+showNumber);
	}
}
