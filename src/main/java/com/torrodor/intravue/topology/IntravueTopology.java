/*
 * Holds an in-memory copy of a network topology as tables keyed by descriptor id: each
 * descriptor's info, each parent's list of children, each device's pinged interface, and two
 * derived maps between network ids and the descriptor ids on them. scanTopology fills the tables
 * from a MySQL connection, and createTopologyFromXml fills them from a document that toXml
 * produced. Both first empty every table, then load descriptors, then build the network list, then
 * derive the per-network maps, which need both of those. Readers get the live tables or filtered
 * copies, and getXmlTree turns one network into a nested device tree through
 * IntravueTopologyXmlTree, caching it until the next rebuild.
 */
package com.torrodor.intravue.topology;

import com.torrodor.intravue.ChildInfo;
import com.torrodor.intravue.ParentInfo;
import com.torrodor.intravue.threshold.IntravueThresholdInfo;
import com.torrodor.mysql.MysqlConnection;
import com.torrodor.utils.TimeUtil;
import com.torrodor.utils.XmlUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class IntravueTopology
    {
    /**
     * Descriptor id to its ChildInfo, holding type, parent, network id and type-specific name, IP
     * or port data.
     */
    protected Hashtable<Integer,ChildInfo> childInfoTable;
    /**
     * Device descriptor id to the ParentInfo of a pinged interface under it; only scanTopology
     * fills it.
     */
    protected Hashtable<Integer,ParentInfo>parentInfoTable;
    /**
     * Parent descriptor id to the descriptor ids directly below it; the list order decides which
     * child counts as "first" in getDeviceIp and in the tree builder.
     */
    protected Hashtable<Integer,ArrayList> childrensTable;
    /**
     * Filled by createDevidTables from childInfoTable and the network list, after both are loaded.
     */
    protected Hashtable<Integer,ArrayList> networkDevidsTable;      // list of devids on each network
    protected Hashtable<Integer,Integer> devidsNetworkTable;        // nwid for each network devid
    /**
     * Network list; null until the first scan or XML load, so the network getters need one of
     * those to have run.
     */
    protected IntravueNetworks ivNetworks; 
    /**
     * Only scanTopology sets it, and it is given this object after all tables are built.
     */
    protected IntravueThresholdInfo ivThresholdInfo;
    /**
     * Caches getXmlTree results by network id. scanTopology and createTopologyFromXml replace this
     * map, so cached trees live until the next rebuild.
     */
    protected HashMap<Integer,Document> xmlTreeDocsMap;
    
    /**
     * Zero until the first completed load; set at the end of scanTopology and
     * createTopologyFromXml.
     */
    long lastUpdateTime;
    boolean debug;
    
    public IntravueTopology()  
        {
        lastUpdateTime = 0;
        debug = false;
        
        childInfoTable = new Hashtable<Integer,ChildInfo>();
        parentInfoTable = new Hashtable<Integer,ParentInfo>();
        childrensTable = new Hashtable<Integer,ArrayList>();
        networkDevidsTable = new Hashtable<Integer,ArrayList>(); 
        devidsNetworkTable = new Hashtable<Integer,Integer>(); 
        }
    
    /**
     * Empties all five tables in place rather than replacing them, so a caller holding a table
     * from a getter sees it emptied. The lists inside childrensTable and networkDevidsTable are
     * cleared too, so a list previously returned by getDevidsForNetwork also becomes empty.
     * Removing keys while walking a Hashtable keys() enumeration does not throw, since those
     * enumerations are not fail-fast, and the clear() calls empty whatever remains.
     */
    public void clearData()
        {
        Enumeration e = childInfoTable.keys();
        while (e.hasMoreElements())
            {
            Integer i = (Integer) e.nextElement();
            childInfoTable.remove(i);
            }
        childInfoTable.clear();
        
        e = parentInfoTable.keys();
        while (e.hasMoreElements())
            {
            Integer i = (Integer) e.nextElement();
            parentInfoTable.remove(i);
            }

        parentInfoTable.clear();
        
        e = childrensTable.keys();
        while (e.hasMoreElements())
            {
            Integer i = (Integer) e.nextElement();
            ArrayList list = childrensTable.get(i);
            list.clear();
            childrensTable.remove(i);
            }

        childrensTable.clear();
        
        e = networkDevidsTable.keys();
        while (e.hasMoreElements())
            {
            Integer i = (Integer) e.nextElement();
            ArrayList list = networkDevidsTable.get(i);
            list.clear();           
            networkDevidsTable.remove(i);
            }

        networkDevidsTable.clear();  
        
        e = devidsNetworkTable.keys();
        while (e.hasMoreElements())
            {
            Integer i = (Integer) e.nextElement();
            devidsNetworkTable.remove(i);
            }

        devidsNetworkTable.clear(); 
        }
    
    /**
     * Loads a document written by toXml and drops the cached trees. It does not touch
     * ivThresholdInfo or parentInfoTable (beyond clearing it).
     */
    public void createTopologyFromXml(Document doc)
        {    
        // Must come first, because createTablesFromXml only adds to the tables and never clears
        // them.
        clearData();
        
        ivNetworks = new IntravueNetworks(doc);
        xmlTreeDocsMap = new HashMap<Integer,Document>();
        // Descriptor tables must be filled before createDevidTables, which groups childInfoTable
        // entries by the networks loaded just above.
        createTablesFromXml(doc);
        createDevidTables();
        lastUpdateTime = System.currentTimeMillis();
        
        if (debug)
            System.out.println(TimeUtil.getTimeStamp() + "  IntravueTopology Doc ctor:  \r\n" + showInfo());
        }
    
    /**
     * Rebuilds everything from the database. The steps run in this order because
     * getDeviceOtherInfo only enriches ChildInfo entries that getDataFromHost created,
     * createDevidTables needs both childInfoTable and the new network list, and the threshold info
     * is built last with this object as its source. An SQLException in either loader is printed,
     * and the rebuild carries on with whatever rows were read.
     */
    public void scanTopology(MysqlConnection ivConn)
        {
        clearData();
        long t1 = System.currentTimeMillis();
        
        getDataFromHost(ivConn);
        getDeviceOtherInfo(ivConn);
        ivNetworks = null;
        ivNetworks = new IntravueNetworks(ivConn);
        // Replacing the cache keeps getXmlTree from returning trees built from the previous
        // tables.
        xmlTreeDocsMap = new HashMap<Integer,Document>();
        createDevidTables();
        ivThresholdInfo = new IntravueThresholdInfo(this,ivConn);
        
        lastUpdateTime = System.currentTimeMillis();
        if (debug)
            System.out.println(TimeUtil.getTimeStamp() + "  DEBUG IntravueTopology ctor at " + getLastUpdate());
        
        if (debug)
            {
            System.out.println("IntravueTopology: time to create: " + (lastUpdateTime-t1));
            }
        }

    public IntravueThresholdInfo getIntravueThresholdInfo()
        {
        return ivThresholdInfo;
        }
    
    public int getNetworkCount()
        {
        return ivNetworks.getNetworkCount();
        }
    
    public String getLastUpdate()
        {
        return TimeUtil.datetime(lastUpdateTime);
        }
    
    public int getChildInfoSize()
        {
        return childInfoTable.size();
        }
    
    public int getChildrenSize()
        {
        return childrensTable.size();
        }
    
    public String getInfo()
        {
        return new String("ivTopology at " + getLastUpdate() + " descSize " + getChildInfoSize() + " , childsize " +  getChildrenSize()) ;
        }
    
    /**
     * Each row of the first query creates a ChildInfo for the child and appends the child to its
     * parent's list. Rows come in descending child id, so every children list is in descending
     * order (for example 42, 17, 9 under parent 5). A child in several rows keeps the last
     * ChildInfo but is appended to each parent's list.
     */
    private void  getDataFromHost(MysqlConnection ivConn)
        {
        try
            {
            String sql = "select parent, child, desctype, networkid from desclink as dl, descriptor as tor where child=tor.descid order by child DESC";
           
            Statement stmt = ivConn.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            
            while (rs.next())
                {
                Integer parent = new Integer(rs.getInt(1));
                Integer child  = new Integer(rs.getInt(2));
                
                ChildInfo ci = new ChildInfo(rs.getInt(2),rs.getInt(1),rs.getString(3),rs.getInt(4));       
                childInfoTable.put(child,ci);
                
                if (childrensTable.containsKey(parent))
                    {
                    ArrayList list = childrensTable.get(parent);
                    list.add(child);
                    }
                else
                    {
                    ArrayList list = new ArrayList();
                    list.add(child);
                    childrensTable.put(parent,list);
                    }           
                }
            rs.close();
            
            // Second query: for each device descriptor with a pinged interface, records that
            // interface's id and IP with the device name and network id.
            sql = "select i.descid, d.Parent, i.ipaddress, dd.name, des.networkid from ifdesc as i, desclink as d, devicedesc as dd, descriptor as des where des.desctype='D' and des.descid=d.parent and i.ifwaspinged=1 and i.descid=d.child and d.parent=dd.descid ";
           
            rs = stmt.executeQuery(sql);
            
            while (rs.next())
                {
                Integer child  = new Integer(rs.getInt(1));
                Integer parent = new Integer(rs.getInt(2));    // parent is DeviceDescid for ifEntry in desclink table                             
                
                // Keyed by device id, so a device with several pinged interfaces keeps only the
                // last row's interface.
                parentInfoTable.put(parent,new ParentInfo(parent,child,rs.getString(4),rs.getString(3),rs.getInt(5)));
                }
            
            rs.close();
            stmt.close();
            }
        catch (SQLException se)
           {
           System.out.println(TimeUtil.getTimeStamp() + "  getDataFromHost:  SQLException: " + se.getMessage());
           }
        }
    
    /**
     * Adds device names, interface IPs and port data to ChildInfo entries that getDataFromHost
     * already created; rows for other descids are only reported on the console.
     */
    private void getDeviceOtherInfo(MysqlConnection ivConn)
        {
        try
            {
            String sql = "select descid, name from devicedesc";
           
            Statement stmt = ivConn.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            
            while (rs.next())
                {
                Integer child  = new Integer(rs.getInt(1));
                // Only descriptors loaded by getDataFromHost get a name; a missing descid above 2
                // is reported, and smaller ones are passed over silently.
                if (childInfoTable.containsKey(child))
                    {
                    ChildInfo ci = childInfoTable.get(child);
                    ci.setName(rs.getString(2));
                    }
                else
                    if (child.intValue() > 2)
                        System.out.println(TimeUtil.getTimeStamp() + "  ERROR !! No childInfo for descid " + child);
                }
            rs.close();
            
            sql = "select descid, ipaddress, ifwaspinged from ifdesc";
           
            rs = stmt.executeQuery(sql);
            
            while (rs.next())
                {
                Integer child  = new Integer(rs.getInt(1));
                int ifWasPinged = rs.getInt(3);
                // Interfaces not pinged are skipped, so their ChildInfo gets no IP from this
                // table.
                if (ifWasPinged != 1)
                    continue;
                if (childInfoTable.containsKey(child))
                    {
                    ChildInfo ci = childInfoTable.get(child);
                    ci.setIfInfo(rs.getString(2));
                    }
                else
                    System.out.println(TimeUtil.getTimeStamp() + "  ERROR !! No childInfo for descid " + child);
                }
            rs.close();
            
            sql = "select descid, portNo, isUplinkPort from portdesc";
           
            rs = stmt.executeQuery(sql);
            
            while (rs.next())
                {
                Integer child  = new Integer(rs.getInt(1));
                boolean isUplink = false;
                // Any nonzero isUplinkPort value counts as an uplink.
                if (rs.getInt(3) != 0)
                    isUplink = true;
                if (childInfoTable.containsKey(child))
                    {
                    ChildInfo ci = childInfoTable.get(child);
                    ci.setPortInfo(isUplink, rs.getInt(2));
                    }
                else
                    System.out.println(TimeUtil.getTimeStamp() + "  ERROR !! No childInfo for descid " + child);
                }
            rs.close();
            stmt.close();
            }
        catch (SQLException se)
           {
           System.out.println(TimeUtil.getTimeStamp() + "  getDeviceOtherInfo:  SQLException: " + se.getMessage());
           }
        }
    
    public  Hashtable<Integer,ParentInfo> getParentInfoTable()
        {
        return parentInfoTable;
        }
    
    public  Hashtable<Integer,ChildInfo> getChildInfoTable()
        {
        return childInfoTable;
        }
    
    public  Hashtable<Integer,ArrayList> getChildrensTable()
        {
        return childrensTable;
        }
    
    /**
     * Maps the parent's child ids to their ChildInfo in list order. An unknown parent gives an
     * empty list, and a child id missing from childInfoTable gives a null element.
     */
    public ArrayList<ChildInfo> getChildrenOfDescid(int parent)
        {
        ArrayList<ChildInfo> infolist = new ArrayList<ChildInfo>(); 
        
        ArrayList list = childrensTable.get(parent);
        if (list != null)
            {
            for (int i=0; i<list.size(); i++)
                {
                Integer child = (Integer)list.get(i);
                ChildInfo ci = childInfoTable.get(child);
                infolist.add(ci);
                }
            }
        return infolist;
        }
    
    /**
     * Returns the IP of the first interface child that has a non-empty IP, or "" if there is none.
     * With database-built tables, that is the qualifying interface with the highest descid.
     * Expects deviceInfo.descid to have a children list.
     */
    public String getDeviceIp(ChildInfo deviceInfo)
        {
        String ip = "";
        
        boolean debug = false;
        List list = childrensTable.get(deviceInfo.descid);
        if (debug)
            System.out.println("getDeviceIp for " + deviceInfo.toString() + ", list size " + list.size());
        for (int i=0; i<list.size(); i++)
            {
            Integer child = (Integer)list.get(i);
            ChildInfo ci = childInfoTable.get(child);
            if (debug)
                System.out.println("getDeviceIp child found,  " + ci.toString());   
            if ( (ci.iType == ChildInfo.TYPE_IF) &&
                 (ci.ip != null && !ci.ip.isEmpty()) )
                {
                ip = ci.ip;
                if (debug)
                    System.out.println("getDeviceIp child IP found,  [" + ip + "]");   
                break;
                } 
            }
        
        return ip;
        }
    
    /**
     * Debug dump, printed by createTopologyFromXml when debug is on; entries follow Hashtable
     * enumeration order, not id order.
     */
    public String showInfo()
        {
        StringBuffer result = new StringBuffer();
        result.append("---- childInfoTable ------");
        result.append("\r\n");
        
        Enumeration e = childInfoTable.keys();
        while (e.hasMoreElements())
            {
            Integer child = (Integer) e.nextElement();
            ChildInfo ci = childInfoTable.get(child);
            result.append(ci.toString());
            result.append("\r\n");
            }
        
        result.append("---- childrensTable ------");
        result.append("\r\n");
        e = childrensTable.keys();
        while (e.hasMoreElements())
            {
            Integer parent = (Integer) e.nextElement();
            result.append("Parent " + parent +" has ");
            List list = childrensTable.get(parent);
            for (int i=0; i<list.size(); i++)
                {
                Integer child = (Integer)list.get(i); 
                result.append(""+child + " ");
                }
            result.append("\r\n");
            }
        result.append("----------------------------");
        result.append("\r\n");
        return result.toString();
        }

    /**
     * Linear scan over every ChildInfo on each call; the result order follows Hashtable
     * enumeration.
     */
    public ArrayList<ChildInfo> getDevicesInNetwork(int networkId)
        {
        ArrayList<ChildInfo> nwChildren = new ArrayList<ChildInfo>();
        
        Enumeration e = childInfoTable.keys();
        while (e.hasMoreElements())
            {
            Integer child = (Integer) e.nextElement();
            ChildInfo ci = childInfoTable.get(child);
            if (ci.networkid == networkId)
                nwChildren.add(ci);
            }
        return nwChildren;
        }
    
    /**
     * Same filter as getDevicesInNetwork, but returns a new table that shares the same ChildInfo
     * objects.
     */
    public Hashtable<Integer,ChildInfo> getChildInfoTableForNetwork(int networkId)
        {
        Hashtable<Integer,ChildInfo> table = new Hashtable<Integer,ChildInfo>();
        
        Enumeration e = childInfoTable.keys();
        while (e.hasMoreElements())
            {
            Integer child = (Integer) e.nextElement();
            ChildInfo ci = childInfoTable.get(child);
            if (ci.networkid == networkId)
                table.put(child, ci);
            }
        
        return table;
        }
    
    /**
     * parentInfoTable is filled only by scanTopology, so after an XML load this returns an empty
     * table.
     */
    public Hashtable<Integer,ParentInfo> getParentInfoTableForNetwork(int networkId)
        {
        Hashtable<Integer,ParentInfo> table = new Hashtable<Integer,ParentInfo>();
        
        Enumeration e = parentInfoTable.keys();
        while (e.hasMoreElements())
            {
            Integer p = (Integer) e.nextElement();
            ParentInfo pi = parentInfoTable.get(p);
            if (pi.nwid == networkId)
                table.put(p,pi);
            }

        return table;
        }
    
    public ArrayList<IntravueNetworkInfo> getIntravueNetworks()
        {
        return ivNetworks.getNetworkList();
        }
    
    public IntravueNetworkInfo getNetworkInfoFromNetworkId(int networkid)
        {
        return ivNetworks.getNetworkInfoFromNetworkId(networkid);
        }
    
    /**
     * Produces <ivTopology> containing descInfo/ci, childtable/p/c and networks/nwinfo.
     * createTablesFromXml reads the ci, p and c elements back.
     */
    public Document toXml()
        {
        boolean debug1 = false;
        // Needs ivNetworks, so a scan or XML load must have run first. parentInfoTable and the
        // threshold info are not written.
        Document respDoc = XmlUtil.stringToDom("<ivTopology/>");

        if (debug1)
            System.out.println("descinfo " + childInfoTable.size());
        
        if (debug1)
            System.out.println("childrensTable " + childrensTable.size());
        
        Element descinfo = respDoc.createElement("descInfo");
        
        // Each ci carries whatever ChildInfo.toXmlElement writes. createTablesFromXml expects
        // descid, parent, type and nw, plus name, port and isUplink, or ip, depending on the type.
        Enumeration e = childInfoTable.keys();
        while (e.hasMoreElements())
            {
            Integer child = (Integer) e.nextElement();
            ChildInfo ci = childInfoTable.get(child);
            Element childinfo = respDoc.createElement("ci");
            ci.toXmlElement(childinfo);
            descinfo.appendChild(childinfo);
            }
        respDoc.getDocumentElement().appendChild(descinfo);
        
        Element childtable = respDoc.createElement("childtable");
        
        // Each child list is written in its current order, and createTablesFromXml rebuilds lists
        // in document order, so getDeviceIp picks the same interface after a round trip.
        e = childrensTable.keys();
        while (e.hasMoreElements())
            {
            Integer parent = (Integer) e.nextElement();
            Element p = respDoc.createElement("p");
            p.setAttribute("id", parent.toString());

            List list = childrensTable.get(parent);
            for (int i=0; i<list.size(); i++)
                {
                Integer child = (Integer)list.get(i);  
                Element c = respDoc.createElement("c");
                c.setAttribute("id", child.toString());
                p.appendChild(c);
                }
            childtable.appendChild(p);
            }
        respDoc.getDocumentElement().appendChild(childtable);
        
        Element networks = respDoc.createElement("networks");
        // Network entries are read back by the IntravueNetworks document constructor in
        // createTopologyFromXml.
        ArrayList<IntravueNetworkInfo> networksList = ivNetworks.getNetworkList();
        for (int nw=0; nw<networksList.size(); nw++)
            {
            IntravueNetworkInfo nwInfo = networksList.get(nw);
            Element nwE = respDoc.createElement("nwinfo");
            nwInfo.toXmlElement(nwE);
            networks.appendChild(nwE);
            }
        respDoc.getDocumentElement().appendChild(networks);
        
        return respDoc;
        }
    
    /*
     * Rebuilds the child info and children tables from a topology xml document.
     */
    public final void createTablesFromXml(Document doc)
        {
        // Existing entries are not cleared: a ci or p whose id is already present replaces the old
        // entry, and other ids are added. Numeric attributes go through Integer parsing, so a
        // missing or non-numeric descid, parent, type, nw, id or port throws
        // NumberFormatException.
        if (doc == null)
            {
            System.out.println(TimeUtil.getTimeStamp() + "  IntravueTolology:createTablesFromXml: doc is null");
            return;
            }
        
        NodeList nl = doc.getElementsByTagName("ci");
        
        for (int item = 0; item < nl.getLength(); item++) 
            {  
            Element el = (Element)nl.item(item);
            Integer child = new Integer(el.getAttribute("descid")); 

            int type = Integer.parseInt(el.getAttribute("type"));
            ChildInfo ci = new ChildInfo(child.intValue(),
                                         Integer.parseInt(el.getAttribute("parent")),
                                         type,
                                         Integer.parseInt(el.getAttribute("nw")) );
            
            // Only the data for the element's own type is read; other attributes are ignored.
            if (type == ChildInfo.TYPE_DEVICE)
                ci.setName(el.getAttribute("name"));
            else
                if (type == ChildInfo.TYPE_PORT)
                    {
                    // Only the exact string "1" marks an uplink; any other value, such as "true",
                    // gives false.
                    if (el.getAttribute("isUplink").equals("1"))
                        ci.setPortInfo(true, Integer.parseInt(el.getAttribute("port")));
                    else
                        ci.setPortInfo(false, Integer.parseInt(el.getAttribute("port")));
                    }
                else
                    if (type == ChildInfo.TYPE_IF)
                        ci.setIfInfo(el.getAttribute("ip"));

            childInfoTable.put(child, ci);
            }

        // getElementsByTagName searches the whole document, so every p element is read as a
        // children list, and a repeated parent id replaces the earlier list.
        nl = doc.getElementsByTagName("p");
        
        for (int item = 0; item < nl.getLength(); item++) 
            {  
            Element el = (Element)nl.item(item);
            Integer parent = new Integer(el.getAttribute("id"));
            NodeList nlC = el.getElementsByTagName("c");
            
            ArrayList list = new ArrayList();
            for (int c = 0; c < nlC.getLength(); c++) 
                {
                Element elC = (Element)nlC.item(c);
                Integer child = new Integer(elC.getAttribute("id"));
                list.add(child);
                }

            childrensTable.put(parent,list);
           }
        }

    /**
     * For each known network, lists the descids of ChildInfo entries with that network id and maps
     * each one back to the network. Example: network 5 with descriptors 10 and 11 gives
     * networkDevidsTable 5 -> [10, 11] and devidsNetworkTable 10 -> 5 and 11 -> 5. A network with
     * no descriptors gets an empty list, and a descriptor whose network id is not in the list
     * appears in neither table. Costs one full scan of childInfoTable per network.
     */
    private void createDevidTables()
        {
        ArrayList<IntravueNetworkInfo> networksList = ivNetworks.getNetworkList();
        for (int nw=0; nw<networksList.size(); nw++)
            {
            IntravueNetworkInfo nwInfo = networksList.get(nw);
            ArrayList<Integer> descids = new ArrayList<Integer>();
            Integer nwid = nwInfo.networkId;
            ArrayList<ChildInfo> ciList = getDevicesInNetwork(nwid);
            for (int c=0; c<ciList.size(); c++)
                {
                ChildInfo ci = ciList.get(c);
                descids.add(ci.descid);
                devidsNetworkTable.put(ci.descid, nwid);
                }
            
            networkDevidsTable.put(nwid,descids);
            }
        }
    
    /**
     * @return value of networkDevidsTable
     */
    public Hashtable<Integer,ArrayList> getNetworkDevidsTable() 
        {
        return networkDevidsTable;
    }
    
    /**
     * Returns the stored list itself, not a copy, so the next rebuild clears it; an unknown
     * network gives a new empty list.
     */
    public ArrayList<Integer> getDevidsForNetwork(int networkid)
        {
        ArrayList<Integer> al = new ArrayList<Integer>();
        if (networkDevidsTable.containsKey(networkid))
            al = networkDevidsTable.get(networkid);
        return al;
        }
    
    /**
     * @return value of devidsNetworkTable
     */
    public Hashtable<Integer,Integer> getDevidsNetworkTable() 
        {
        return devidsNetworkTable;
    }

    
    /**
     * Returns -1 for a descid that no known network contains.
     */
    public int getNetworkidForDescid(int descid)
        {
        int nwid = -1;
        
        Integer iDescid = descid;
        if (devidsNetworkTable.containsKey(iDescid))
            nwid = devidsNetworkTable.get(iDescid);
        
        return nwid;
        }

    /**
     * Builds the tree once per network id, starting from the network's own descid, and returns
     * that same Document on later calls, so any change a caller makes to it stays in the cache
     * until the next rebuild. xmlTreeDocsMap is created by scanTopology or createTopologyFromXml,
     * so one of them must run first.
     */
    public Document getXmlTree(IntravueNetworkInfo nwInfo)
        {
        Document xmlTreeDoc = null;
        Integer iNetwork = nwInfo.networkId;
        if (xmlTreeDocsMap.containsKey(iNetwork))
            {
            xmlTreeDoc = xmlTreeDocsMap.get(iNetwork);
            }
        else
            {
            IntravueTopologyXmlTree xmlTree = new IntravueTopologyXmlTree(this);  
            xmlTreeDoc = XmlUtil.stringToDom("<ivnetwork-devices/>");
            xmlTree.fillTreenodes(xmlTreeDoc,nwInfo.descid,nwInfo.name);
            xmlTreeDocsMap.put(iNetwork, xmlTreeDoc);
            }
        return xmlTreeDoc;
        }

    }
