/*
 * Runs ThresholdMinuteDataManager over the ten example minutes of samples, F to F+9. Before each
 * test the data is reloaded, the topology is scanned for its child and parent tables, and a
 * manager built with 10 and 10 is filled up to F+9, so every test starts from the same window.
 * Tests then add rows to adjthrsample or devicestats and check the window bounds, the per-threshid
 * sample maps, the CSV and printed output, the device statistics written to the monitor database,
 * and the reports built from them.
 */
package com.torrodor.intravue.threshold;

import static org.junit.Assert.*;

import com.torrodor.ExampleData;
import com.torrodor.intravue.ParentInfo;
import com.torrodor.intravue.db.IvEvent;
import com.torrodor.intravue.topology.IntravueTopology;
import com.torrodor.mysql.MysqlConnection;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MinuteDataTest {

    static final int F = ExampleData.FIRST;
    MysqlConnection conn;
    MysqlConnection monitor;
    IntravueTopology topo;
    Hashtable<Integer, ParentInfo> piTable;
    ThresholdMinuteDataManager tmdm;

    @Before
    public void fill() throws Exception {
        conn = ExampleData.load();
        monitor = ExampleData.monitor();
        topo = new IntravueTopology();
        topo.scanTopology( conn );
        piTable = topo.getParentInfoTable();
        tmdm = new ThresholdMinuteDataManager( 10, 10 );
        tmdm.fillInitialMinuteData( conn, monitor, topo.getChildInfoTable(), F + 9, 1 );
    }

    @After
    public void close() {
        conn.close();
        monitor.close();
    }

    /**
     * Turns pairs of offset and value into the expected map, adding F to each offset: samples(8,
     * 208, 9, 209) gives F+8 to 208.0 and F+9 to 209.0; values must come in pairs.
     */
    HashMap<Integer, Double> samples( double... values ) {
        HashMap<Integer, Double> m = new HashMap<Integer, Double>();
        for( int i = 0; i < values.length; i += 2 )
            m.put( F + (int) values[i], values[i + 1] );
        return m;
    }

    @Test
    public void windowFromTheFirstConsecutiveSamples() throws Exception {
        assertEquals( F + 9, tmdm.getLastSampleInSamplenolist() );
        // A count of 3 back from F+9 gives four minutes, F+6 to F+9, so the result holds count + 1
        // samples ending at the last one.
        assertEquals( samples( 6, 1600, 7, 1700, 8, 1800, 9, 1900 ), tmdm.getSamplesForThreshid( 102, "ping", F + 9, 3 ) );
        // a last sample not yet in the window falls back to the one before
        assertEquals( samples( 8, 208, 9, 209 ), tmdm.getSamplesForThreshid( 201, "recv", F + 10, 1 ) );
        // The type name is not case sensitive here: XMIT reads the same samples as xmit would.
        assertEquals( samples( 8, 108, 9, 109 ), tmdm.getSamplesForThreshid( 201, "XMIT", F + 9, 1 ) );
        // A last sampleno far beyond the window gives an empty map.
        assertTrue( tmdm.getSamplesForThreshid( 201, "recv", F + 20, 1 ).isEmpty() );
        assertTrue( tmdm.getSamplesForThreshid( 201, "fail", F + 9, 1 ).isEmpty() );
        // TOTAL is the sum of the other figures: 40 + 320 + 320 + 160 + 160 = 1000.
        assertEquals( "Samples 40,  RESP 320,  FAIL 320,  RECV 160,  XMIT 160,  TOTAL 1000  0 (MB)", tmdm.getTmdmSize() );

        // 641, 645, 646 starts at 645
        ExampleData.update( conn, "DELETE FROM adjthrsample WHERE SampleNo=" + (F + 1) );
        // With the rows at F+1 deleted, the run of consecutive samplenos ending at F+9 starts at
        // F+2.
        assertEquals( F + 2, tmdm.getFirstMinuteSample( conn, F + 9 ) );
        // A sampleno beyond the data comes back unchanged.
        assertEquals( F + 30, tmdm.getFirstMinuteSample( conn, F + 30 ) );
    }

    @Test
    public void newSamplesAreAppendedAndTheWindowKeepsItsSize() throws Exception {
        ExampleData.update( conn, "INSERT INTO adjthrsample VALUES (102, " + (F + 10) + ", 1300, 30, 0), (201, " + (F + 10) + ", 111, 211, 0)" );
        // The return value is the newest sampleno, F+10 after the insert; a second call from F+10
        // finds nothing new and still returns F+10.
        assertEquals( F + 10, tmdm.checkForNewSamples( conn, monitor, topo.getChildInfoTable(), F + 9, 1 ) );
        assertEquals( F + 10, tmdm.getLastSampleInSamplenolist() );
        assertEquals( F + 10, tmdm.checkForNewSamples( conn, monitor, topo.getChildInfoTable(), F + 10, 1 ) );

        // Asking for 20 back still gives 10 samples: adding F+10 pushed out F, so the window keeps
        // ten minutes.
        HashMap<Integer, Double> ping = tmdm.getSamplesForThreshid( 102, "ping", F + 10, 20 );
        assertEquals( 10, ping.size() );
        assertFalse( ping.containsKey( F ) );
        assertEquals( 1300.0, ping.get( F + 10 ), 0.001 );
        // no row for 101 at the new minute: its placeholder reads as 0.0 and prints as an empty cell
        assertEquals( 0.0, tmdm.getSamplesForThreshid( 101, "ping", F + 10, 0 ).get( F + 10 ), 0.001 );

        HashMap<Integer, String> pingIps = new HashMap<Integer, String>();
        pingIps.put( 101, "192.0.2.10" );
        pingIps.put( 102, "192.0.2.21" );
        // The ping map names the PING rows; the bandwidth map is empty, yet rows for threshids 201
        // and 202 still print, with an empty IP field.
        String csv = tmdm.outputDataAsCSV( 0, 20, pingIps, new HashMap<Integer, String>() );
        String[] lines = csv.split( "\r\n" );
        // The header runs from F+1, the oldest sampleno left in the window, to F+10, each followed
        // by a comma; the next line gives the same minutes as time text.
        assertEquals( "Type, IP, Threshid," + (F + 1) + ",", lines[0].substring( 0, 28 ) );
        assertTrue( lines[0].endsWith( (F + 10) + "," ) );
        assertEquals( ",,,2026-12-01 10:01,", lines[1].substring( 0, 20 ) );
        // Ping values print divided by 1000, so 1900 prints as 1.9; 101 had no row at F+10, so its
        // last cell is empty.
        assertEquals( "PING,192.0.2.10,101,0.5,0.5,0.5,0.5,0.5,0.5,0.5,0.5,0.5,,", lines[2] );
        assertEquals( "PING,192.0.2.21,102,1.1,1.2,1.3,1.4,1.5,1.6,1.7,1.8,1.9,1.3,", lines[3] );
        assertTrue( csv.contains( "RECV,,201,201,202,203,204,205,206,207,208,209,211," ) );
        // Threshid 202 had no new row, so its F+10 cell is empty.
        assertTrue( csv.contains( "XMIT,,202,1001,1002,1003,1004,1005,1006,1007,1008,1009,," ) );

        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut( new PrintStream( buf ) );
        // outputData prints to standard output, so System.out is swapped for a buffer around the
        // call.
        tmdm.outputData( false, 0, 3 );
        System.setOut( out );
        assertTrue( buf.toString().contains( "list of samples for threshid 102" ) );
        // Index 9 of the window now holds F+10.
        assertTrue( buf.toString().contains( "   9  " + (F + 10) ) );

        // a new minute with rows only for a threshid no longer in the threshold table
        ExampleData.update( conn, "INSERT INTO adjthrsample VALUES (999, " + (F + 11) + ", 1, 0, 0)" );
        // A row only for a threshid missing from the threshold table still moves the last sampleno
        // on to F+11.
        assertEquals( F + 11, tmdm.checkForNewSamples( conn, monitor, topo.getChildInfoTable(), F + 10, 1 ) );
        assertEquals( F + 11, tmdm.getLastSampleInSamplenolist() );
    }

    @Test
    public void managerFormsOfTheSampleReaders() {
        HashMap<Integer, Double> recv = new HashMap<Integer, Double>();
        HashMap<Integer, Double> xmit = new HashMap<Integer, Double>();
        // "sum" adds samples over count + 1 minutes under the threshid: 2 back from F+9 covers F+7
        // to F+9, so 207 + 208 + 209 = 624 and 107 + 108 + 109 = 324.
        BwThresholdUtil.getBwForDevice( tmdm, recv, xmit, 201, "192.0.2.21", F + 9, 2, "sum" );
        assertEquals( 624.0, recv.get( 201 ), 0.001 );
        assertEquals( 324.0, xmit.get( 201 ), 0.001 );
        recv.clear();
        xmit.clear();
        // "devicemax" keeps the largest sample of the same minutes, 209 and 109.
        BwThresholdUtil.getBwForDevice( tmdm, recv, xmit, 201, "192.0.2.21", F + 9, 2, "devicemax" );
        assertEquals( 209.0, recv.get( 201 ), 0.001 );
        assertEquals( 109.0, xmit.get( 201 ), 0.001 );
        recv.clear();
        xmit.clear();
        // "details" stores each sample keyed by its sampleno instead of the threshid.
        BwThresholdUtil.getBwForDevice( tmdm, recv, xmit, 201, "192.0.2.21", F + 9, 1, "details" );
        assertEquals( samples( 8, 208, 9, 209 ), recv );
        assertEquals( samples( 8, 108, 9, 109 ), xmit );
        // "samplemax" keeps, for each minute, the larger of the value already in the map and this
        // threshid's sample: 2008 replaces the 500 placed at F+8.
        recv.put( F + 8, 500.0 );
        BwThresholdUtil.getBwForDevice( tmdm, recv, xmit, 202, "192.0.2.10", F + 9, 1, "samplemax" );
        assertEquals( samples( 8, 2008, 9, 2009 ), recv );
        recv.clear();
        // Threshid 0 adds nothing to the maps.
        BwThresholdUtil.getBwForDevice( tmdm, recv, xmit, 0, "192.0.2.23", F + 9, 1, "sum" );
        assertTrue( recv.isEmpty() );

        HashMap<Integer, Double> resp = new HashMap<Integer, Double>();
        // Ping sums use the divided unit: 1.7 + 1.8 + 1.9 = 5.4.
        PingThresholdUtil.getPingResponsesForDevice( tmdm, resp, 102, "192.0.2.21", F + 9, 2, "sum" );
        assertEquals( 5.4, resp.get( 102 ), 0.001 );
        resp.clear();
        PingThresholdUtil.getPingResponsesForDevice( tmdm, resp, 102, "192.0.2.21", F + 9, 1, "details" );
        assertEquals( samples( 8, 1.8, 9, 1.9 ), resp );
        // "pingmax" keeps the larger value per minute: 103's 2.0 fills F+8, while the 5.0 placed
        // at F+9 is larger and stays.
        resp.put( F + 9, 5.0 );
        PingThresholdUtil.getPingResponsesForDevice( tmdm, resp, 103, "192.0.2.22", F + 9, 1, "pingmax" );
        assertEquals( samples( 8, 2.0, 9, 5.0 ), resp );
    }

    @Test
    public void deviceStatistics() throws Exception {
        // A DeviceStatisticsManager on the same monitor database counts and clears the rows of
        // devicestats.
        DeviceStatisticsManager ds = new DeviceStatisticsManager( 10 );
        // ping failures while the samples loaded: Plc-1 at F+2 and F+3; the 100/50/0 run of 103 is not one
        assertEquals( 2, ds.getCount( monitor ) );
        // Both failures belong to descid 7 on network 10.
        assertEquals( 2, ExampleData.count( monitor, "SELECT COUNT(*) FROM devicestats WHERE descid=7 AND type=1 AND nwid=10" ) );

        // the six events of the window; the one of 2026-11-30 is older
        tmdm.fillInitialStatisticsData( conn, monitor, F + 9 );
        // The six events are added to the two failures, 8 rows in all.
        assertEquals( 8, ds.getCount( monitor ) );
        // Stats for one descid are grouped by sampleno, each minute holding a list.
        HashMap<Integer, ArrayList<DeviceStat>> stats = tmdm.getStatsForDescid( monitor, 9, F + 9, 10 );
        assertEquals( 2, stats.size() );
        assertEquals( DeviceStat.TYPE_CONN, stats.get( F + 4 ).get( 0 ).type );
        assertEquals( DeviceStat.TYPE_PING, stats.get( F + 5 ).get( 0 ).type );
        // Plc-1 failed a ping and was disconnected in the same minute: both stats are kept
        assertEquals( 2, tmdm.getStatsForDescid( monitor, 7, F + 9, 10 ).get( F + 3 ).size() );

        // the partial failure at F+9 is judged when F+10 arrives
        ExampleData.update( conn, "INSERT INTO adjthrsample VALUES (102, " + (F + 10) + ", 1300, 30, 0)" );
        tmdm.checkForNewSamples( conn, monitor, topo.getChildInfoTable(), F + 9, 1 );
        // Exactly one failure row is written at F+9.
        assertEquals( 1, ExampleData.count( monitor, "SELECT COUNT(*) FROM devicestats WHERE descid=7 AND type=1 AND sampleno=" + (F + 9) ) );

        // The event falls 5 seconds into minute F+7, so its stat goes to sampleno F+7.
        IvEvent link = new IvEvent( 9, 11, new Timestamp( (F + 7) * 60000L + 5000 ), "192.0.2.23", "Link up", 2, 4 );
        assertTrue( tmdm.checkEventForNewStatistics( monitor, 10, link ) );
        // The same event again returns true but raises the value of the existing row, here to 2,
        // instead of adding a row.
        assertTrue( tmdm.checkEventForNewStatistics( monitor, 10, link ) );
        assertEquals( 2, ExampleData.count( monitor, "SELECT value FROM devicestats WHERE descid=11 AND type=3 AND sampleno=" + (F + 7) ) );
        // An event of class 101 makes no statistic and gives false.
        assertFalse( tmdm.checkEventForNewStatistics( monitor, 10, new IvEvent( 10, 11, link.occurred, "192.0.2.23", "Ping Normal", 2, 101 ) ) );
        // 8 rows, plus the failure at F+9, plus the link stat, give 10.
        assertEquals( 10, ds.getCount( monitor ) );

        ExampleData.update( monitor, "INSERT INTO devicestats VALUES (7, " + (F - 100) + ", 1, 10, 1)" );
        // The row 100 minutes before F is removed, so the count is back to 10.
        tmdm.dropOldStatistics( monitor );
        assertEquals( 10, ds.getCount( monitor ) );
        ds.clear( monitor );
        assertEquals( 0, ds.getCount( monitor ) );
    }

    @Test
    public void reports() throws Exception {
        tmdm.fillInitialStatisticsData( conn, monitor, F + 9 );
        // The raw report has one row per device and minute, with a 1 in each column whose stat
        // occurred, sorted by IP with network -1 covering every network.
        assertEquals( "IP Address,Time ,Conn ,Disc ,BW ,Ping ,Move ,Fail,Change\r\n"
                + "192.0.2.10," + (F + 8) + ",0,0,0,0,0,0,1\r\n"
                + "192.0.2.21," + (F + 2) + ",0,0,0,0,0,1,0\r\n"
                + "192.0.2.21," + (F + 3) + ",0,1,0,0,0,1,0\r\n"
                + "192.0.2.21," + (F + 7) + ",0,0,1,0,0,0,0\r\n"
                + "192.0.2.22," + (F + 4) + ",1,0,0,0,0,0,0\r\n"
                + "192.0.2.22," + (F + 5) + ",0,0,0,1,0,0,0\r\n"
                + "192.0.2.23," + (F + 6) + ",0,0,0,0,1,0,0\r\n",
                tmdm.outputStatisticsAsCSV( monitor, piTable, -1, 0, "ip", "raw" ) );
        String byTime = DeviceStatisticsReports.getRawReport( monitor, piTable, "time" );
        assertTrue( byTime.contains( "\r\n192.0.2.21," + (F + 2) + ",0,0,0,0,0,1,0\r\n192.0.2.21," + (F + 3) + ",0,1,0,0,0,1,0\r\n" ) );
        // Sorted by time, the change at F+8 comes last.
        assertTrue( byTime.endsWith( "192.0.2.10," + (F + 8) + ",0,0,0,0,0,0,1\r\n" ) );
        // An unknown sort column ends the text with an error line instead of throwing.
        assertTrue( DeviceStatisticsReports.getRawReport( monitor, piTable, "name" ).endsWith( "Invalid order by 'name' \r\n" ) );

        // Counts per descid and type; each one here lands in the h1 column, and total adds h6 to
        // h1.
        assertEquals( "id ,IP ,type ,order ,h6 ,h5 ,h4 ,h3 ,h2 ,h1 ,total \r\n"
                + "2,192.0.2.10,7,7,0,0,0,0,0,1,1\r\n"
                + "7,192.0.2.21,1,1,0,0,0,0,0,2,2\r\n"
                + "7,192.0.2.21,2,2,0,0,0,0,0,1,1\r\n"
                + "7,192.0.2.21,6,6,0,0,0,0,0,1,1\r\n"
                + "9,192.0.2.22,3,3,0,0,0,0,0,1,1\r\n"
                + "9,192.0.2.22,5,5,0,0,0,0,0,1,1\r\n"
                + "11,192.0.2.23,4,4,0,0,0,0,0,1,1\r\n",
                tmdm.outputStatisticsAsCSV( monitor, piTable, -1, 0, "ip", "devicesummarybytype" ) );

        String details = tmdm.outputStatisticsAsCSV( monitor, piTable, -1, DeviceStat.TYPE_FAIL, "ip", "DetailsByDevice" );
        // For the fail type the columns are six spans of 60 minutes ending at F+9, then a total;
        // only descid 7 has failures, 2 in the last span.
        assertTrue( details.startsWith( "IP ,name ,2026-12-01 04:09 2026-12-01 05:08," ) );
        assertTrue( details.endsWith( "2026-12-01 09:09 2026-12-01 10:08,total \r\n192.0.2.21,Plc-1,0,0,0,0,0,2,2\r\n" ) );
        // Network -1 in the manager form gives the same text as the direct call for network 10.
        assertEquals( details, DeviceStatisticsReports.getDetailsByDevice( monitor, 10, DeviceStat.TYPE_FAIL, F + 9, piTable ) );
        // An unknown network gives an empty string, and so does an unknown report name below.
        assertEquals( "", DeviceStatisticsReports.getDetailsByDevice( monitor, 99, DeviceStat.TYPE_FAIL, F + 9, piTable ) );
        assertEquals( "", tmdm.outputStatisticsAsCSV( monitor, piTable, -1, 0, "ip", "weekly" ) );

        // 2 periods of 10 minutes: period 0 starts at F and holds every stat, while period 1
        // starts at F-10 and is empty.
        assertEquals( "period,time,time,fail,disc,conn,move,ping,bw,change,\r\n"
                + "1," + (F - 10) + ",2026-12-01 09:50,0,0,0,0,0,0,0\r\n"
                + "0," + F + ",2026-12-01 10:00,2,1,1,1,1,1,1\r\n",
                tmdm.getStatisticsTypeSummaryByTime( monitor, 2, 10, piTable ) );
        // With 5-minute periods, period 1 starts at F-5.
        assertTrue( tmdm.getStatisticsTypeSummaryByTime( monitor, 2, 5, piTable ).contains( "\r\n1," + (F - 5) + ",2026-12-01 09:55," ) );

        // two devices in the same minute keep a row each
        ExampleData.update( monitor, "INSERT INTO devicestats VALUES (9, " + (F + 3) + ", 3, 10, 1)" );
        // Descid 9's row at F+3 follows descid 7's instead of being merged into it.
        assertTrue( DeviceStatisticsReports.getRawReport( monitor, piTable, "time" ).contains(
                "\r\n192.0.2.21," + (F + 3) + ",0,1,0,0,0,1,0\r\n192.0.2.22," + (F + 3) + ",1,0,0,0,0,0,0\r\n" ) );
    }
}
