/*
 * Checks IntravueTopology against the example data. A single class-level scan fills the shared
 * topology, and the tests read its descid tables, its network lookups, its XML export and
 * re-import, and the per-network XML tree built from those tables. Other tests query the database
 * directly through IntravueNetworks, Networks and the topology2 classes, and compare their views
 * of the same network 10.
 */
package com.torrodor.intravue.topology;

import static org.junit.Assert.*;

import com.torrodor.ExampleData;
import com.torrodor.intravue.ChildInfo;
import com.torrodor.intravue.topology2.NetworkTopology;
import com.torrodor.mysql.MysqlConnection;
import com.torrodor.utils.XmlUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TopologyTest {

    static MysqlConnection conn;
    static IntravueTopology topo;

    @BeforeClass
    public static void scan() throws Exception {
        conn = ExampleData.load();
        topo = new IntravueTopology();
        topo.scanTopology( conn );
    }

    @AfterClass
    public static void close() {
        conn.close();
    }

    @Test
    public void scanFillsTheTables() {
        // The 11 elements of network 10 reappear in each per-network lookup further down.
        assertEquals( 11, topo.getChildInfoSize() );
        assertEquals( 7, topo.getChildrenSize() );
        assertEquals( 1, topo.getNetworkCount() );
        assertNotNull( topo.getIntravueThresholdInfo() );

        // children come in descending descid order
        List<Integer> children = new ArrayList<Integer>();
        // Only the descids of the returned ChildInfo objects are collected, and their order is
        // asserted as well as their membership.
        for( ChildInfo ci : topo.getChildrenOfDescid( 2 ) )
            children.add( ci.descid );
        assertEquals( Arrays.asList( 6, 5, 4, 3 ), children );
        // An unknown descid gives an empty list, not null.
        assertTrue( topo.getChildrenOfDescid( 99 ).isEmpty() );

        // Plc-1's parent is descid 5, not the switch 2 directly, so devices hang below a child of
        // the switch; the address comes from getDeviceIp rather than from a field.
        ChildInfo plc = topo.getChildInfoTable().get( 7 );
        assertEquals( ChildInfo.TYPE_DEVICE, plc.iType );
        assertEquals( "Plc-1", plc.name );
        assertEquals( 5, plc.parent );
        assertEquals( "192.0.2.21", topo.getDeviceIp( plc ) );
        // Descid 4 is the switch's uplink port with port number 1, which matches the uplink
        // attribute in the XML tree test.
        ChildInfo uplink = topo.getChildInfoTable().get( 4 );
        assertEquals( ChildInfo.TYPE_PORT, uplink.iType );
        assertTrue( uplink.isUplinkPort );
        assertEquals( 1, uplink.port );
        // Descid 8 is an interface element, and the XML tree reports it as Plc-1's ifdescid.
        assertEquals( ChildInfo.TYPE_IF, topo.getChildInfoTable().get( 8 ).iType );

        assertEquals( 11, topo.getDevicesInNetwork( 10 ).size() );
        assertEquals( 11, topo.getChildInfoTableForNetwork( 10 ).size() );
        assertEquals( 11, topo.getDevidsForNetwork( 10 ).size() );
        assertTrue( topo.getDevidsForNetwork( 99 ).isEmpty() );
        // A descid outside every network gives -1, while lookups for the unknown network 99 give
        // empty collections.
        assertEquals( 10, topo.getNetworkidForDescid( 7 ) );
        assertEquals( -1, topo.getNetworkidForDescid( 99 ) );

        // The parent table is keyed by only four descids, the same ones whose states appear in
        // verifiedStatesOfAllDevices.
        assertEquals( new HashSet<Integer>( Arrays.asList( 2, 7, 9, 11 ) ), topo.getParentInfoTableForNetwork( 10 ).keySet() );
        assertEquals( "192.0.2.22", topo.getParentInfoTable().get( 9 ).ip );
        assertTrue( topo.getParentInfoTableForNetwork( 99 ).isEmpty() );

        // Both summaries are checked only by substring; showInfo lists each parent's children in
        // the same descending order.
        assertTrue( topo.getInfo().contains( "descSize 11 , childsize 7" ) );
        assertTrue( topo.showInfo().contains( "Parent 2 has 6 5 4 3 " ) );
    }

    @Test
    public void xmlRoundTripKeepsTheTopology() {
        // The topology is written to XML text and parsed back, so the copy holds only what
        // survives serialization.
        String xml = XmlUtil.domToString( topo.toXml() );
        IntravueTopology copy = new IntravueTopology();
        copy.createTopologyFromXml( XmlUtil.stringToDom( xml ) );

        // ChildInfo entries are compared through toString, so every field it prints must survive
        // the round trip.
        assertEquals( topo.getChildrensTable(), copy.getChildrensTable() );
        assertEquals( topo.getChildInfoTable().keySet(), copy.getChildInfoTable().keySet() );
        for( Integer descid : topo.getChildInfoTable().keySet() )
            assertEquals( topo.getChildInfoTable().get( descid ).toString(), copy.getChildInfoTable().get( descid ).toString() );

        assertEquals( 1, copy.getNetworkCount() );
        IntravueNetworkInfo nw = copy.getNetworkInfoFromNetworkId( 10 );
        assertEquals( "Plant", nw.name );
        assertEquals( 2, nw.descid );
        assertEquals( "192.0.2.10", nw.topParent );
        assertEquals( 1, nw.showNumber );
        assertEquals( 11, copy.getDevidsForNetwork( 10 ).size() );

        // the tree is built from the loaded tables, and a new load drops the cached one
        Document tree = copy.getXmlTree( nw );
        // The four devices are Switch-A, Plc-1, Hmi-1 and Drive-1.
        assertEquals( 4, tree.getElementsByTagName( "device" ).getLength() );
        copy.createTopologyFromXml( XmlUtil.stringToDom( xml ) );
        // After a new createTopologyFromXml the tree is rebuilt, so a different Document comes
        // back.
        assertNotSame( tree, copy.getXmlTree( nw ) );
    }

    @Test
    public void xmlTreeNestsDevicesByPort() {
        Document doc = topo.getXmlTree( topo.getNetworkInfoFromNetworkId( 10 ) );
        // Only the first top element is read; it carries the network name together with the
        // switch's own attributes.
        Element top = (Element) doc.getElementsByTagName( "top" ).item( 0 );
        assertEquals( "Plant", top.getAttribute( "top-name" ) );
        assertEquals( "192.0.2.10", top.getAttribute( "ip" ) );
        assertEquals( "3", top.getAttribute( "ifdescid" ) );
        assertEquals( "Switch-A", top.getAttribute( "name" ) );
        assertEquals( "Switch", top.getAttribute( "type" ) );
        assertEquals( "1", top.getAttribute( "uplink" ) );

        NodeList devices = doc.getElementsByTagName( "device" );
        assertEquals( 4, devices.getLength() );
        HashMap<String, Element> byName = new HashMap<String, Element>();
        // Devices are indexed by name because their order in the document is not asserted.
        for( int i = 0; i < devices.getLength(); i++ ) {
            Element el = (Element) devices.item( i );
            byName.put( el.getAttribute( "name" ), el );
        }
        Element sw = byName.get( "Switch-A" );
        assertEquals( "Switch", sw.getAttribute( "type" ) );
        // The switch has no parent_port, and DOM getAttribute returns an empty string for an
        // absent attribute.
        assertEquals( "", sw.getAttribute( "parent_port" ) );
        Element plc = byName.get( "Plc-1" );
        // Devices nest inside the switch element, and parent_port gives the switch port they hang
        // on, so Plc-1 and Drive-1 share port 2.
        assertSame( sw, plc.getParentNode() );
        assertEquals( "Device", plc.getAttribute( "type" ) );
        assertEquals( "2", plc.getAttribute( "parent_port" ) );
        assertEquals( "192.0.2.21", plc.getAttribute( "ip" ) );
        assertEquals( "8", plc.getAttribute( "ifdescid" ) );
        assertEquals( "3", byName.get( "Hmi-1" ).getAttribute( "parent_port" ) );
        assertEquals( "2", byName.get( "Drive-1" ).getAttribute( "parent_port" ) );
        // cached until the next scan
        assertSame( doc, topo.getXmlTree( topo.getNetworkInfoFromNetworkId( 10 ) ) );
    }

    @Test
    public void networksFromDatabaseAndDocument() {
        // Networks are read straight from the database, independent of the scan.
        IntravueNetworks networks = new IntravueNetworks( conn );
        assertEquals( 1, networks.getNetworkCount() );
        IntravueNetworkInfo nw = networks.getNetworkList().get( 0 );
        assertEquals( 10, nw.networkId );
        assertEquals( "Plant", nw.name );
        // An unknown network id gives null here, not an empty object.
        assertNull( networks.getNetworkInfoFromNetworkId( 99 ) );

        ArrayList<IntravueNetworkInfo> list = IntravueNetworks.getIntravueNetworks( conn );
        assertEquals( 1, list.size() );
        assertEquals( 2, list.get( 0 ).descid );
        assertEquals( "192.0.2.10", list.get( 0 ).topParent );

        // The same network list can also be built from the topology's XML document; addNetwork
        // then grows it by one.
        IntravueNetworks fromDoc = new IntravueNetworks( topo.toXml() );
        assertEquals( 1, fromDoc.getNetworkCount() );
        fromDoc.addNetwork( 20, new IntravueNetworkInfo( "Lab", 30, 20, "192.0.2.30", 2 ) );
        assertEquals( 2, fromDoc.getNetworkCount() );
    }

    @Test
    public void verifiedStatesOfAllDevices() {
        // The expected values read as a two-digit code: 10 for a verified device plus 1 when its
        // pingtime is 0, so descid 2 gives 11, and descid 11, unverified with pingtime 3, gives 0.
        HashMap<Integer, Integer> states = new Networks().getConnectionVerifiedStateForAllDevices( conn );
        HashMap<Integer, Integer> expected = new HashMap<Integer, Integer>();
        expected.put( 2, 11 );   // verified, pingtime 0
        expected.put( 7, 10 );   // verified, pingtime 5
        expected.put( 9, 1 );    // unverified, pingtime 0
        expected.put( 11, 0 );   // unverified, pingtime 3
        assertEquals( expected, states );
    }

    @Test
    public void devicesTwoHopsBelowEachParent() {
        // This maps network id to parent descid to the device descids two levels below, so switch
        // 2 lists devices 7, 9 and 11 past their ports.
        HashMap<Integer, HashMap<Integer, ArrayList<Integer>>> all = com.torrodor.intravue.topology2.IntravueTopology.getTopology( conn );
        assertEquals( new HashSet<Integer>( Arrays.asList( 10 ) ), all.keySet() );
        // Lists are compared as sets because their order is not asserted.
        assertEquals( new HashSet<Integer>( Arrays.asList( 7, 9, 11 ) ), new HashSet<Integer>( all.get( 10 ).get( 2 ) ) );
        assertEquals( 1, all.get( 10 ).size() );

        // NetworkTopology gives the same view for one network, and the unknown network 99 gives an
        // empty map.
        HashMap<Integer, ArrayList<Integer>> one = new NetworkTopology( 10 ).getNetworkDeviceTopology( conn );
        assertEquals( all.get( 10 ).keySet(), one.keySet() );
        assertEquals( new HashSet<Integer>( all.get( 10 ).get( 2 ) ), new HashSet<Integer>( one.get( 2 ) ) );
        assertTrue( new NetworkTopology( 99 ).getNetworkDeviceTopology( conn ).isEmpty() );
    }
}
