/*
 * Checks DisconnectedDevices against the example data, where two pinged devices each have a
 * disconnect event. The text form is expected as CRLF lines for csv, the same text for html, one
 * device element per line for xml, and an empty string for an unknown format. The list form gives
 * the same devices, newest disconnect first. Day counts are computed from today's date, so the
 * expected text is right whenever the test runs.
 */
package com.torrodor.intravue;

import static org.junit.Assert.*;

import com.torrodor.ExampleData;
import com.torrodor.intravue.topology.IntravueTopology;
import com.torrodor.mysql.MysqlConnection;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;

import org.junit.Test;

public class DisconnectedDevicesTest {

    @Test
    public void pingedDevicesWithADisconnectEvent() throws Exception {
        MysqlConnection conn = ExampleData.load();
        IntravueTopology topo = new IntravueTopology();
        topo.scanTopology( conn );
        // Whole days from the later disconnect to today; the other device disconnected the day
        // before, so its count is one higher.
        long plcDays = ChronoUnit.DAYS.between( LocalDate.of( 2026, 12, 1 ), LocalDate.now() );
        long driveDays = plcDays + 1;

        // Plc-1 and Drive-1 have pingtime > 0 and a class-103 disconnect; the most recent comes first
        String csv = DisconnectedDevices.getDisconnected( conn, null, "csv", true );
        assertEquals( "IP Address, Name, Time Disconnected, Disconnected Days\r\n"
                + "192.0.2.21, Plc-1, 2026-12-01 10:03:20.0, " + plcDays + "\r\n"
                + "192.0.2.23, Drive-1, 2026-11-30 09:00:00.0, " + driveDays + "\r\n", csv );
        assertEquals( csv, DisconnectedDevices.getDisconnected( conn, null, "html", true ) );
        assertEquals( "   <device ip=\"192.0.2.21\" name=\"Plc-1\" time=\"2026-12-01 10:03:20.0\" days=\"" + plcDays + "\" />\r\n"
                + "   <device ip=\"192.0.2.23\" name=\"Drive-1\" time=\"2026-11-30 09:00:00.0\" days=\"" + driveDays + "\" />\r\n",
                DisconnectedDevices.getDisconnected( conn, topo.getDevidsForNetwork( 10 ), "xml", false ) );
        // An unknown format gives an empty string, not an exception.
        assertEquals( "", DisconnectedDevices.getDisconnected( conn, null, "json", true ) );

        ArrayList<DisconnectedDeviceInfo> list = DisconnectedDevices.getDisconnected( conn, topo.getDevidsForNetwork( 10 ), false );
        assertEquals( 2, list.size() );
        assertEquals( 7, list.get( 0 ).descid );
        assertEquals( "Plc-1", list.get( 0 ).name );
        assertEquals( plcDays, list.get( 0 ).gap );
        assertEquals( "192.0.2.23", list.get( 1 ).ip );
        assertEquals( 2, DisconnectedDevices.getDisconnected( conn, null, true ).size() );
        // A network id with no devices gives an empty list.
        assertTrue( DisconnectedDevices.getDisconnected( conn, topo.getDevidsForNetwork( 99 ), false ).isEmpty() );
        conn.close();
    }
}
