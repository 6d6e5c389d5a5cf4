/*
 * Tests IvDatabase and the lookup-table readers against db/example.sql. The file is reloaded
 * before every test and the connection is closed after it, so rows one test changes are not seen
 * by the next. The monitor database is not reloaded, so copy checks compare against counts the
 * copy itself writes. The cases cover reads of single rows, parsing of the signature, validation
 * of descriptor counts, copying tables into the monitor database, the version number, marker
 * tables and the lookup maps keyed by IP, MAC, descid and threshid.
 */
package com.torrodor.intravue.db;

import static org.junit.Assert.*;

import com.torrodor.ExampleData;
import com.torrodor.mysql.MysqlConnection;
import com.torrodor.utils.MonitorLogger;

import java.sql.Timestamp;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DatabaseTest {

    MysqlConnection conn;
    MonitorLogger logger = new MonitorLogger();

    @Before
    public void load() throws Exception {
        conn = ExampleData.load();
    }

    @After
    public void close() {
        conn.close();
    }

    @Test
    public void events() {
        // getEvent fills every field from one row; the ids it can find run from 1 to 8.
        IvEvent e = IvDatabase.getEvent( conn, 3 );
        assertEquals( 3, e.eventid );
        assertEquals( 7, e.descid );
        assertEquals( Timestamp.valueOf( "2026-12-01 10:03:20" ), e.occurred );
        assertEquals( "192.0.2.21", e.ipAddress );
        assertEquals( "Device disconnected", e.description );
        assertEquals( 2, e.type );
        assertEquals( 103, e.classtype );
        // An id with no row gives null.
        assertNull( IvDatabase.getEvent( conn, 99 ) );
        assertEquals( 1, IvDatabase.getFirstEventId( conn ) );
        assertEquals( 8, IvDatabase.getLastEventId( conn ) );
    }

    @Test
    public void macFromIp() {
        assertEquals( "00:00:5e:00:53:15", IvDatabase.getMacFromIp( conn, "192.0.2.21" ) );
        // An unknown IP gives an empty string, not null.
        assertEquals( "", IvDatabase.getMacFromIp( conn, "192.0.2.99" ) );
    }

    @Test
    public void signatureAndTheNamesMadeFromIt() throws Exception {
        String sig = IvDatabase.getDatabaseSignatureFromHost( conn );
        // The signature is the first event's id, time and description joined by " , "; the
        // optional ".0" accepts the time printed with or without fractional seconds.
        assertTrue( sig, sig.matches( "1 , 2026-11-28 08:00:00(\\.0)? , Scanner started" ) );
        // In the database name built from host and time, the dash in the host and the separators
        // in the time come out as underscores.
        assertTrue( IvDatabase.getHostDbNameFromSignature( "host-1", sig ).startsWith( "host_1_2026_11_28_08_00_00" ) );
        assertEquals( Timestamp.valueOf( "2026-11-28 08:00:00" ), IvDatabase.getFirstTimestampFromSignature( sig ) );
        assertEquals( "Plant_2_Line", MysqlConnection.getValidDbName( "Plant-2 Line" ) );

        // Each of these must throw: too few fields, too many, or a middle field that isn't a
        // timestamp.
        for( String bad : new String[] { "1 , 2", "1 , 2026-11-28 08:00:00 , a, b", "1 , not a time , x" } ) {
            try {
                IvDatabase.getFirstTimestampFromSignature( bad );
                fail( "no exception for " + bad );
            }
            catch( Exception expected ) {
            }
        }
    }

    @Test
    public void descCounts() throws Exception {
        // The result is a status and two counts; one descriptor row added without a matching link
        // row makes the first count 12 against 11, and the status "bad".
        assertArrayEquals( new String[] { "ok", "11", "11" }, IvDatabase.validateDescCoounts( conn ) );
        ExampleData.update( conn, "INSERT INTO descriptor VALUES (13, 10, 'I')" );
        assertArrayEquals( new String[] { "bad", "12", "11" }, IvDatabase.validateDescCoounts( conn ) );
    }

    @Test
    public void copyToTheMonitorDatabaseReplacesItsTables() throws Exception {
        // The name gets a quote and a backslash, which the copy has to carry over unchanged; the
        // check below finds it in the monitor copy.
        ExampleData.update( conn, "UPDATE devicedesc SET Name='Hmi''s \\\\ 1' WHERE DescId=9" );
        MysqlConnection monitor = ExampleData.monitor();
        // The result of this first copy is not checked; the asserted second copy has to succeed
        // over tables the first one already filled.
        IvDatabase.getDeviceDataFromHost( monitor, conn );
        assertTrue( IvDatabase.getDeviceDataFromHost( monitor, conn ) );
        String[] tables = { "desclink", "descriptor", "devicedesc", "ifdesc", "network", "portdesc", "scanrange", "threshold" };
        // Expected row counts, in the same order as tables.
        int[] counts = { 11, 11, 4, 4, 1, 3, 1, 6 };
        for( int i = 0; i < tables.length; i++ )
            assertEquals( tables[i], counts[i], ExampleData.count( monitor, "SELECT COUNT(*) FROM " + tables[i] ) );
        assertEquals( 1, ExampleData.count( monitor, "SELECT COUNT(*) FROM devicedesc WHERE DescId=9 AND Name='Hmi''s \\\\ 1'" ) );
        assertEquals( 1, ExampleData.count( monitor, "SELECT COUNT(*) FROM scanrange WHERE TopParent='192.0.2.10'" ) );

        // a source table with no rows empties its copy, and the tables after it are still copied
        ExampleData.update( conn, "DELETE FROM network" );
        // An empty source table still gives true and empties its copy, and threshold, which comes
        // later, is still copied with its 6 rows.
        assertTrue( IvDatabase.getDeviceDataFromHost( monitor, conn ) );
        assertEquals( 0, ExampleData.count( monitor, "SELECT COUNT(*) FROM network" ) );
        assertEquals( 6, ExampleData.count( monitor, "SELECT COUNT(*) FROM threshold" ) );

        // a copy that fails part way is rolled back and reported
        ExampleData.update( conn, "DELETE FROM desclink WHERE LinkId=11" );
        // With one desclink row gone from the source and the monitor's scanrange renamed away, the
        // copy fails; desclink still holding 11 rows shows that the earlier tables were rolled
        // back.
        ExampleData.update( monitor, "RENAME TABLE scanrange TO scanrange_off" );
        try {
            assertFalse( IvDatabase.getDeviceDataFromHost( monitor, conn ) );
        }
        finally {
            // Puts the table back even when the assertion fails, so later tests find the monitor
            // schema whole.
            ExampleData.update( monitor, "RENAME TABLE scanrange_off TO scanrange" );
        }
        assertEquals( 11, ExampleData.count( monitor, "SELECT COUNT(*) FROM desclink" ) );
        assertEquals( 6, ExampleData.count( monitor, "SELECT COUNT(*) FROM threshold" ) );
        monitor.close();
    }

    @Test
    public void versionAndMarkers() throws Exception {
        assertEquals( 7, IvDatabase.getDatabaseVersionNumber( conn ) );
        MysqlConnection monitor = ExampleData.monitor();
        // The monitor database has no version and gives -1.
        assertEquals( -1, IvDatabase.getDatabaseVersionNumber( monitor ) );
        monitor.close();
        assertTrue( IvDatabase.isDatabaseValid( conn ) );
        assertTrue( IvDatabase.isDatabaseOnline( conn ) );
        ExampleData.update( conn, "DELETE FROM zzmarker" );
        ExampleData.update( conn, "DELETE FROM aamarker" );
        // Once both marker tables are empty, the database counts as neither valid nor online.
        assertFalse( IvDatabase.isDatabaseValid( conn ) );
        assertFalse( IvDatabase.isDatabaseOnline( conn ) );
    }

    @Test
    public void lookupTables() {
        // The ifdesc table is keyed by IP, and descid 8 is the interface entry for this IP.
        assertEquals( 4, IfDescTable.getIfdescList( conn, logger ).size() );
        Hashtable<String, IfDescRow> ifdesc = IfDescTable.getIfdescTable( conn, logger );
        assertEquals( 8, ifdesc.get( "192.0.2.21" ).descid );
        assertEquals( 1, ifdesc.get( "192.0.2.21" ).ifwaspinged );
        assertEquals( "00:00:5e:00:53:16", IfDescTable.getMacsFromHostByIp( conn, logger ).get( "192.0.2.22" ) );
        assertEquals( "192.0.2.22", IfDescTable.getIpsFromHostByMac( conn, logger ).get( "00:00:5e:00:53:16" ) );

        // Keys and values are descids as text, one entry per desclink row, child to parent.
        Hashtable<String, String> children = DescLink.getChildTable( conn, logger );
        assertEquals( 11, children.size() );
        assertEquals( "5", children.get( "7" ) );

        // Each threshid maps to two descids joined by a comma.
        Hashtable<String, String> thresholds = ThresholdTable.getThreshid2DescidTable( conn, logger );
        assertEquals( 6, thresholds.size() );
        assertEquals( "8,7", thresholds.get( "102" ) );
        assertEquals( "4,5", thresholds.get( "202" ) );

        // Descid 3 counts as a switch interface and descid 8 does not.
        assertTrue( DeviceUtil.isIfdescidSwitch( conn, 3 ) );
        assertFalse( DeviceUtil.isIfdescidSwitch( conn, 8 ) );
    }
}
