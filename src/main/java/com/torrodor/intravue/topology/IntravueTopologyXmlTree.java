/*
 * Turns the topology tables into a nested XML tree of devices for one network. fillTreenodes adds
 * a top element for the starting descriptor, then walks childrensTable depth-first, adding a
 * device element for each device descriptor and nesting it under the nearest device above it.
 * Ports and interfaces get no element of their own, but a port's number is carried down to the
 * next device below it as parent_port. The walk reads the tables of the IntravueTopology given to
 * the constructor directly.
 */
package com.torrodor.intravue.topology;

import com.torrodor.intravue.ChildInfo;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class IntravueTopologyXmlTree
    {
    IntravueTopology ivTopology;
    boolean debug;
    
    public IntravueTopologyXmlTree(IntravueTopology ivTopology)
        {
        debug = false;
        this.ivTopology = ivTopology;
        }
    
    public IntravueTopologyXmlTree(Document xmlTopologyDoc)
        {}  
    
    /**
     * The walk starts at topDescid itself, so when that descriptor is a device it also appears as
     * a device element inside top, and its subtree hangs under that element.
     */
    public void fillTreenodes(Document returnTreeDoc,int topDescid,String topName)
        {
        Element topElement = addTopDevice(returnTreeDoc,topName,topDescid);  
        addDownlinkDevices(returnTreeDoc,topElement,topDescid,0);
        }
    
/**
<top top-name="Example-Top" ip="203.0.113.1" ifdescid="12" name="Example-Switch" type="Switch" uplink="2">
</top>
 * @param topDescid
 * @return top Device Element
 */    
    private Element addTopDevice(Document doc, String topElementName, 
                                int topDescid)
        {
        Element top = doc.createElement("top");
        doc.getDocumentElement().appendChild(top);
        top.setAttribute("top-name", topElementName);
        ChildInfo ci = ivTopology.childInfoTable.get(topDescid);
        // A non-null uplink port marks the top as a switch.
        ChildInfo portInfo = getUplinkForSwitch(ci);
        // getDeviceIpInfo returns "ip,ifdescid", and the split relies on the IP text holding no
        // comma; "NO IP,0" gives ip "NO IP" and ifdescid "0".
        String [] info = getDeviceIpInfo(ci).split(",");
        top.setAttribute("ip", info[0]);
        top.setAttribute("ifdescid", info[1]);
        top.setAttribute("name", ci.name);
        if (portInfo != null)
            {
            top.setAttribute("type", "Switch");
            top.setAttribute("uplink", "" + portInfo.port);
            }
        else
            top.setAttribute("type", "Device");
        return top;
        }

    /**
     * portFromParent carries the port number seen on the path since the last device and is reset
     * to 0 below each device. Example: switch 10 has port 20 with port number 3, whose child is
     * device 30. The walk reaches 20 and sets portFromParent to 3, then device 30 gets
     * parent_port="3" and is appended inside switch 10's element.
     */
    private void addDownlinkDevices(Document doc,Element deviceElement,int parentDescid,int portFromParent)
        {
        Integer iParent = new Integer(parentDescid);   
        
        boolean log = false;
        
        if (log)
            System.out.println("addDownlinkDevices: Handling parent " + iParent + ", portFromParent " + portFromParent);
        
        // Descid 1 is handled as the root: it gets no element, and each child is walked with the
        // same parent element and port.
        if (iParent.intValue() == 1)    // root
            {
            List list = ivTopology.childrensTable.get(iParent);
            for (int i=0; i<list.size(); i++)
                {
                Integer child = (Integer)list.get(i);
                addDownlinkDevices(doc,deviceElement,child,portFromParent);
                }
            }
        else
            {
            ChildInfo ci = ivTopology.childInfoTable.get(iParent);
            if (ci.iType == ChildInfo.TYPE_DEVICE)
                {
                Element childElement = doc.createElement("device");
                ChildInfo portInfo = getUplinkForSwitch(ci);
                String [] info = getDeviceIpInfo(ci).split(",");
                childElement.setAttribute("ip", info[0]);
                childElement.setAttribute("ifdescid", info[1]);
                childElement.setAttribute("name", ci.name); 
                childElement.setAttribute("descid", ""+ci.descid); 
                if (portInfo != null)
                    {
                    childElement.setAttribute("type", "Switch");
                    childElement.setAttribute("uplink", "" + portInfo.port);
                    }
                else
                    {
                    childElement.setAttribute("type", "Device");
                    }
                // A device reached with no port on the path since the previous device gets no
                // parent_port attribute.
                if (portFromParent != 0)
                     childElement.setAttribute("parent_port", ""+portFromParent); 
                
                deviceElement.appendChild(childElement);
                List list = ivTopology.childrensTable.get(iParent);
                for (int i=0; i<list.size(); i++)
                    {
                    Integer child = (Integer)list.get(i);
                    addDownlinkDevices(doc,childElement,child,0);
                    }
                }
            else
                {
                // Non-device descriptors add nothing to the tree; a port replaces the carried port
                // number, and other types pass it on unchanged.
                if (ci.iType == ChildInfo.TYPE_PORT)
                    {
                    portFromParent = ci.port;
                    }
                List list = ivTopology.childrensTable.get(iParent);
                if (list != null)
                    {
                    for (int i=0; i<list.size(); i++)
                        {
                        Integer child = (Integer)list.get(i);
                        addDownlinkDevices(doc,deviceElement,child,portFromParent);
                        }
                    }
                }   
            }
        }
    
    private void addUplinkDevices(Element deviceElement,int topDescid)
        {}
    
    /**
     * Returns the first child that is a port flagged as uplink, or null if there is none.
     * Resetting to null on every non-match keeps the last child from being returned when it is not
     * an uplink port.
     */
    private ChildInfo getUplinkForSwitch(ChildInfo switchInfo)
        {
        ChildInfo ci = null;
        Integer iSwitch = new Integer(switchInfo.descid);  
        List list = ivTopology.childrensTable.get(iSwitch);
        for (int i=0; i<list.size(); i++)
            {
            Integer child = (Integer)list.get(i);
            ci = ivTopology.childInfoTable.get(child);
            if (ci.iType == ChildInfo.TYPE_PORT)
                {
                if (ci.isUplinkPort)
                    return ci;
                else
                    ci = null;
                }
            else
                {
                ci = null;
                }
            }
        return ci;
        }
    
    /**
     * Picks the same interface as IntravueTopology.getDeviceIp, the first interface child with a
     * non-empty IP, but also returns that interface's descid, as "ip,descid".
     */
    private String getDeviceIpInfo(ChildInfo deviceInfo)
        {
        String info = "NO IP,0";
        List list = ivTopology.childrensTable.get(deviceInfo.descid);
        for (int i=0; i<list.size(); i++)
            {
            Integer child = (Integer)list.get(i);
            ChildInfo ci = ivTopology.childInfoTable.get(child);  
            if ( (ci.iType == ChildInfo.TYPE_IF) &&
                 (ci.ip != null && !ci.ip.isEmpty()) )
                {
                info = ci.ip + "," + ci.descid;
                break;
                } 
            }
        return info;
        } 
    
    }
