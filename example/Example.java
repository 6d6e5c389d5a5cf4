/*
 * Calls the library as a caller would, against db/example.sql loaded into intravue (see README).
 */
import com.torrodor.intravue.DisconnectedDevices;
import com.torrodor.intravue.threshold.BwThresholdUtil;
import com.torrodor.intravue.threshold.PingThresholdUtil;
import com.torrodor.intravue.threshold.ThresholdMinuteDataManager;
import com.torrodor.intravue.threshold.ThresholdUtil;
import com.torrodor.intravue.topology.IntravueNetworkInfo;
import com.torrodor.intravue.topology.IntravueTopology;
import com.torrodor.mysql.MysqlConnection;
import com.torrodor.utils.XmlUtil;

import java.util.HashMap;

/**
 * Shows the calling order of the library against the example data, printing each result to
 * standard output.
 */
public class Example {

    /**
     * The topology scan has to come first: every later call takes the network, the device ids or
     * the child and parent tables that scanTopology builds on topo.
     */
    public static void main( String[] args ) {
        // One connection goes to the intravue database that the reads use, and one to IvMonitor,
        // which the minute-data and statistics calls also receive and write to.
        MysqlConnection ivConn = new MysqlConnection( "intravue", "127.0.0.1", "netvue", "DB_PASSWORD_PLACEHOLDER" );
        MysqlConnection monitorConn = new MysqlConnection( "IvMonitor", "127.0.0.1", "netvue", "DB_PASSWORD_PLACEHOLDER" );

        IntravueTopology topo = new IntravueTopology();
        topo.scanTopology( ivConn );
        // Only the first network the scan found is used, and everything printed below is limited
        // to it.
        IntravueNetworkInfo nw = topo.getIntravueNetworks().get( 0 );
        System.out.println( "== network tree of " + nw.name );
        System.out.println( XmlUtil.domToString( topo.getXmlTree( nw ) ) );

        System.out.println( "== disconnected devices" );
        System.out.println( DisconnectedDevices.getDisconnected( ivConn, topo.getDevidsForNetwork( nw.networkId ), "csv", false ) );

        // Both maps go from threshid to the IP it watches, for thresholds under this network's
        // descid; they label the rows of the minute-data CSV below.
        HashMap<Integer, String> pingIps = PingThresholdUtil.getNetworkPingThreshidsAndIps( topo, ThresholdUtil.TYPE_IV, ivConn, nw.descid );
        HashMap<Integer, String> bwIps = BwThresholdUtil.getNetworkBwThreshidsAndIps( topo, ThresholdUtil.TYPE_IV, ivConn, nw.descid );
        System.out.println( "== ping threshids: " + pingIps );
        System.out.println( "== bandwidth threshids: " + bwIps );

        // The newest sampleno, a minute count since the epoch, marks the end of the window that
        // the manager loads.
        int last = ThresholdUtil.getLastSampleno( ivConn, ThresholdUtil.TYPE_IV );
        ThresholdMinuteDataManager tmdm = new ThresholdMinuteDataManager( 60, 100 );
        // Minute data is filled before statistics; in MinuteDataTest this step already writes
        // ping-failure rows to the monitor database, and fillInitialStatisticsData then adds the
        // events of the window.
        tmdm.fillInitialMinuteData( ivConn, monitorConn, topo.getChildInfoTable(), last, ThresholdUtil.TYPE_IV );
        tmdm.fillInitialStatisticsData( ivConn, monitorConn, last );
        System.out.println( "== minute data" );
        System.out.println( tmdm.outputDataAsCSV( 0, 60, pingIps, bwIps ) );

        System.out.println( "== device statistics" );
        // Statistics for this network only, as raw rows ordered by time.
        System.out.println( tmdm.outputStatisticsAsCSV( monitorConn, topo.getParentInfoTable(), nw.networkId, 0, "time", "raw" ) );

        ivConn.close();
        monitorConn.close();
    }
}
