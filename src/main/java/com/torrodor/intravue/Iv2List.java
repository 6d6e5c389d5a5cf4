/*
 * Fetches the XML at /iv2/list on port 8765 of the given host through XmlUtil.urlToDom and looks
 * up its node elements. A null document or any exception is logged to standard output, and the
 * method then returns.
 */
package com.torrodor.intravue;

import com.torrodor.utils.XmlUtil;

import java.net.URL;

import org.w3c.dom.Document;

/**
 * Reads the iv2/list document from a host.
 */
public class Iv2List {

	String ip;
	String mac;
	int idc;
	int idp;
	String parentip;
	int pinging;
	int port;
	int uplink;


	private void log2(String msg) {
		System.out.println("Iv2List: " + msg);
	}

	public void getListFromHost(String hostip) {


		try {
			URL url = null;
			String sUrl = "/iv2/list";
			
			url = new URL("http://" + hostip + ":8765" + sUrl);
			Document respDoc = XmlUtil.urlToDom(url);

			if (respDoc == null) {
				log2("iv2/list doc is null");
				return;
			}

			respDoc.getElementsByTagName("node");

		} catch (Exception e) {
			log2(" Exception > " + e.getMessage());
			e.printStackTrace(System.out);
		}
	}
}
