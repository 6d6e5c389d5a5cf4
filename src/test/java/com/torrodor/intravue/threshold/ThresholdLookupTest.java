/*
 * Checks the threshold lookups against the example database. One class-level setup loads the data
 * through ExampleData and scans it into a shared IntravueTopology, and each test then reads from
 * that shared connection and topology. The tests cover last sample numbers and threshid-to-address
 * lookups, threshid collection for bandwidth and ping over a network, the accumulation modes of
 * the bandwidth and ping sample readers, and the threshold info held by the scanned topology. One
 * test deletes rows and then reloads the example data in a finally block, so the tests after it
 * see the full data again.
 */
package com.torrodor.intravue.threshold;

import static org.junit.Assert.*;

import com.torrodor.ExampleData;
import com.torrodor.intravue.topology.IntravueNetworkInfo;
import com.torrodor.intravue.topology.IntravueTopology;
import com.torrodor.mysql.MysqlConnection;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ThresholdLookupTest {

    /**
     * Base sample number of the example data; expected sample numbers are written as offsets from
     * it.
     */
    static final int F = ExampleData.FIRST;
    /**
     * Connection and topology are shared by all tests; they are opened once in scan and closed
     * once in close.
     */
    static MysqlConnection conn;
    static IntravueTopology topo;

    @BeforeClass
    public static void scan() throws Exception {
        conn = ExampleData.load();
        topo = new IntravueTopology();
        // The scan must run before any test, because the network-wide threshid lookups and the
        // threshold info read the scanned tables.
        topo.scanTopology( conn );
    }

    @AfterClass
    public static void close() {
        conn.close();
    }

    /**
     * Builds a map from alternating key and value arguments, so map(201, a, 0, b) gives {201=a,
     * 0=b}. An odd argument count throws ArrayIndexOutOfBoundsException on the last key, and a
     * repeated key keeps its later value.
     */
    static HashMap<Integer, String> map( Object... pairs ) {
        HashMap<Integer, String> m = new HashMap<Integer, String>();
        for( int i = 0; i < pairs.length; i += 2 )
            m.put( (Integer) pairs[i], (String) pairs[i + 1] );
        return m;
    }

    @Test
    public void lastSamplenoAndIpForThreshid() throws Exception {
        // The two monitor types keep separate sample counters, so their last sample numbers differ
        // by one in the example data.
        assertEquals( F + 9, ThresholdUtil.getLastSampleno( conn, ThresholdUtil.TYPE_IV ) );
        assertEquals( F + 8, ThresholdUtil.getLastSampleno( conn, ThresholdUtil.TYPE_IVM ) );
        assertEquals( "192.0.2.21", ThresholdUtil.getIpForThreshid( conn, 102 ) );
        // An unknown threshid yields a fixed fallback address rather than null or an exception.
        assertEquals( "0.0.0.0", ThresholdUtil.getIpForThreshid( conn, 999 ) );
        // the address comes from ifdesc and threshold alone, with or without adjthr rows
        ExampleData.update( conn, "DELETE FROM adjthr" );
        // The finally block reloads the example data so the deleted adjthr rows come back for
        // later tests even if the assertion fails; the extra connection it returns is closed at
        // once.
        try {
            assertEquals( "192.0.2.21", ThresholdUtil.getIpForThreshid( conn, 102 ) );
        }
        finally {
            ExampleData.load().close();
        }
    }

    @Test
    public void bandwidthThreshids() {
        // the switch takes its uplink port's threshid, Plc-1 its own; Hmi-1 and Drive-1 have none (0)
        HashMap<Integer, String> ids = BwThresholdUtil.getNetworkBwThreshidsAndIps( topo, 1, conn, 2 );
        // Keys are threshids, so the two devices without one collide on key 0 and only one of
        // their addresses remains in the map.
        assertEquals( map( 202, "192.0.2.10", 201, "192.0.2.21", 0, "192.0.2.23" ), ids );
        // An unknown network id or a null topology gives an empty map, not null.
        assertTrue( BwThresholdUtil.getNetworkBwThreshidsAndIps( topo, 1, conn, 99 ).isEmpty() );
        assertTrue( BwThresholdUtil.getNetworkBwThreshidsAndIps( null, 1, conn, 2 ).isEmpty() );

        // Descid 2 is the switch whose uplink port carries threshid 202; descid 7, a device rather
        // than a switch, gives 0.
        assertEquals( 202, BwThresholdUtil.getBwThreshidForUplinkPortOfSwitch( conn, 2 ) );
        assertEquals( 0, BwThresholdUtil.getBwThreshidForUplinkPortOfSwitch( conn, 7 ) );
        // Plc-1's threshid 201 comes back whether the second argument is 1 or 2, while descid 9
        // gives 0.
        assertEquals( 201, BwThresholdUtil.getBwThreshidForDevice( conn, 1, 7 ) );
        assertEquals( 201, BwThresholdUtil.getBwThreshidForDevice( conn, 2, 7 ) );
        assertEquals( 0, BwThresholdUtil.getBwThreshidForDevice( conn, 1, 9 ) );
        // For descid 8, Plc-1's interface element, this lookup also yields 201.
        assertEquals( 201, BwThresholdUtil.getBwThreshidFromParentSwitchOfDevice( conn, 1, 8 ) );
        assertEquals( 0, BwThresholdUtil.getBwThreshidFromParentSwitchOfDevice( conn, 1, 9 ) );

        HashMap<Integer, String> one = map( 201, "192.0.2.21" );
        // idIpTableToString joins the size line and each entry with no separator, while
        // printIdIpTable prints the same pieces on separate lines.
        assertEquals( "size 1threshid 201 IP 192.0.2.21", BwThresholdUtil.idIpTableToString( one ) );
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Standard output is swapped for a buffer to capture printIdIpTable, then restored before
        // asserting.
        System.setOut( new PrintStream( buf ) );
        BwThresholdUtil.printIdIpTable( one );
        System.setOut( out );
        // Carriage returns are stripped so the check also holds where the line separator is CRLF.
        assertEquals( "size 1\nthreshid 201 IP 192.0.2.21\n", buf.toString().replace( "\r", "" ) );
    }

    @Test
    public void bandwidthSamples() {
        HashMap<Integer, Double> recv = new HashMap<Integer, Double>();
        HashMap<Integer, Double> xmit = new HashMap<Integer, Double>();
        // Mode sum adds the samples of the window [F, F+10) into the entry keyed by threshid:
        // receive values 200 through 209 add up to 2045, and transmit values 100 through 109 add
        // up to 1045.
        BwThresholdUtil.getBwForDevice( conn, 1, recv, xmit, 201, "192.0.2.21", F + 10, 10, "sum" );
        assertEquals( 2045.0, recv.get( 201 ), 0.001 );
        assertEquals( 1045.0, xmit.get( 201 ), 0.001 );
        // devicemax writes the largest sample, 209, and replaces the 2045 already under key 201
        // instead of comparing with it.
        BwThresholdUtil.getBwForDevice( conn, 1, recv, xmit, 201, "192.0.2.21", F + 10, 10, "devicemax" );
        assertEquals( 209.0, recv.get( 201 ), 0.001 );
        assertEquals( 109.0, xmit.get( 201 ), 0.001 );

        // details seed the window [F+5, F+15) with zeros; v1 is transmit, v2 receive
        recv.clear();
        xmit.clear();
        // Keys switch from threshid to sample number, one for each sample in the window; samples
        // after the last stored one, F+9, stay at the seeded 0, as F+14 shows.
        BwThresholdUtil.getBwForDevice( conn, 1, recv, xmit, 201, "192.0.2.21", F + 15, 10, "details" );
        assertEquals( 10, recv.size() );
        assertEquals( 205.0, recv.get( F + 5 ), 0.001 );
        assertEquals( 109.0, xmit.get( F + 9 ), 0.001 );
        assertEquals( 0.0, recv.get( F + 14 ), 0.001 );

        // samplemax keeps the larger of what the maps hold and the sample
        recv.put( F + 5, 3000.0 );
        // A second device is added into the same per-sample maps: F+5 keeps the 3000 put there,
        // while F+6 takes the switch's 2006 over Plc-1's 206.
        BwThresholdUtil.getBwForDevice( conn, 1, recv, xmit, 202, "192.0.2.10", F + 15, 10, "samplemax" );
        assertEquals( 3000.0, recv.get( F + 5 ), 0.001 );
        assertEquals( 2006.0, recv.get( F + 6 ), 0.001 );
        assertEquals( 1009.0, xmit.get( F + 9 ), 0.001 );

        // the max over every threshold at one sample: v1 into recv, v2 into xmit
        recv.clear();
        xmit.clear();
        // Only one sample is read here, with no window, and the maximum is taken across all
        // thresholds of the host.
        BwThresholdUtil.getBwMaxForHostForSample( conn, 1, recv, xmit, "192.0.2.10", F + 3 );
        assertEquals( 2000.0, recv.get( F + 3 ), 0.001 );
        assertEquals( 2003.0, xmit.get( F + 3 ), 0.001 );
    }

    @Test
    public void pingThreshids() {
        // The list keeps duplicates and has no asserted order, so it is sorted before comparing.
        ArrayList<Integer> ids = PingThresholdUtil.getNetworkPingThreshids( topo, 1, conn, 2 );
        Collections.sort( ids );
        // the top and the switch's own device element both give 101
        assertEquals( Arrays.asList( 101, 101, 102, 103, 104 ), ids );
        // The map form collapses the duplicate 101 into a single key.
        assertEquals( map( 101, "192.0.2.10", 102, "192.0.2.21", 103, "192.0.2.22", 104, "192.0.2.23" ),
                PingThresholdUtil.getNetworkPingThreshidsAndIps( topo, 1, conn, 2 ) );
        assertTrue( PingThresholdUtil.getNetworkPingThreshidsAndIps( topo, 1, conn, 99 ).isEmpty() );
        // The result depends on the type: ifdescid 8 has threshid 102 under TYPE_IV and none (0)
        // under TYPE_IVM, while ifdescid 3 has 101 under TYPE_IVM.
        assertEquals( 102, PingThresholdUtil.getPingThreshidForIfdescid( conn, ThresholdUtil.TYPE_IV, 8 ) );
        assertEquals( 101, PingThresholdUtil.getPingThreshidForIfdescid( conn, ThresholdUtil.TYPE_IVM, 3 ) );
        assertEquals( 0, PingThresholdUtil.getPingThreshidForIfdescid( conn, ThresholdUtil.TYPE_IVM, 8 ) );
        assertEquals( 0, PingThresholdUtil.getPingThreshidForIfdescid( conn, ThresholdUtil.TYPE_IV, 4 ) );
    }

    @Test
    public void pingResponses() {
        TreeMap<Integer, Double> resp = new TreeMap<Integer, Double>();
        TreeMap<Integer, Integer> fail = new TreeMap<Integer, Integer>();
        // The ping responses in [F, F+10) add up to 14.5 under threshid key 102; fail is passed in
        // but is not checked after this call.
        PingThresholdUtil.getPingResponsesForDevice( conn, ThresholdUtil.TYPE_IV, resp, fail, 102, "192.0.2.21", F + 10, 10, "sum" );
        assertEquals( 14.5, resp.get( 102 ), 0.001 );

        // details writes resp keyed by sample number over [F+5, F+15), with 0 for samples after
        // the last stored one.
        PingThresholdUtil.getPingResponsesForDevice( conn, ThresholdUtil.TYPE_IV, resp, fail, 102, "192.0.2.21", F + 15, 10, "details" );
        assertEquals( 10, resp.size() );
        assertEquals( 1.5, resp.get( F + 5 ), 0.001 );
        assertEquals( 0.0, resp.get( F + 14 ), 0.001 );

        // failures count the samples with a partial failure: 40, 40 and 30 percent, not 100
        PingThresholdUtil.getPingResponsesForDevice( conn, ThresholdUtil.TYPE_IV, resp, fail, 102, "192.0.2.21", F + 10, 10, "pingmax" );
        // fail is keyed by sample number with one count per sample, and it must equal the expected
        // map exactly, so no other sample may gain an entry.
        assertEquals( 10, resp.size() );
        assertEquals( 1.9, resp.get( F + 9 ), 0.001 );
        TreeMap<Integer, Integer> expected = new TreeMap<Integer, Integer>();
        expected.put( F + 2, 1 );
        expected.put( F + 3, 1 );
        expected.put( F + 9, 1 );
        assertEquals( expected, fail );

        PingThresholdUtil.getPingResponsesForDevice( conn, ThresholdUtil.TYPE_IV, resp, fail, 102, "192.0.2.21", F + 10, 10, "average" );
        // resp held 10 entries before this call and is empty after it, so the map is cleared first
        // and mode average adds nothing.
        assertTrue( resp.isEmpty() );
    }

    @Test
    public void thresholdInfoOfTheScannedTopology() {
        IntravueNetworkInfo nw = topo.getNetworkInfoFromNetworkId( 10 );
        // The topology's own threshold info gives the same map as the static BwThresholdUtil
        // lookup.
        HashMap<Integer, String> ids = topo.getIntravueThresholdInfo().getNetworkBwThreshidsAndIps( 1, nw );
        assertEquals( map( 202, "192.0.2.10", 201, "192.0.2.21", 0, "192.0.2.23" ), ids );
        // A second call returns the very same instance, so the result is cached for each network.
        assertSame( ids, topo.getIntravueThresholdInfo().getNetworkBwThreshidsAndIps( 1, nw ) );
    }
}
