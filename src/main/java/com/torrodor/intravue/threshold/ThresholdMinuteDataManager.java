package com.torrodor.intravue.threshold;

import com.torrodor.intravue.ChildInfo;
import com.torrodor.intravue.ParentInfo;
import com.torrodor.intravue.db.IvEvent;
import com.torrodor.mysql.MysqlConnection;
import com.torrodor.utils.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

/**
 *
 * This class keeps minute data from the adjthrsample table in a circular buffer for
 * the last so many minutes.  It also passes event data on to the device
 * statistics manager.
 *
 */
public class ThresholdMinuteDataManager
{
    boolean debug = false;
    boolean debugTiming = false;

    /**
     * Upper bound on samplenoList length. Every list in the four maps is kept the same length as
     * samplenoList, so position i of any value list belongs to the sampleno at
     * samplenoList.get(i). Every add and remove below must touch the list and all four maps
     * together to keep this true.
     */
    int maxSamples;

    int lastTmdmSample = 0;

    /**
     * Consecutive samplenos, oldest at the head. Slot positions in the map lists are taken from
     * this list.
     */
    private LinkedList<Integer> samplenoList;

    /**
     * Keyed by threshid. Each list holds one Double per slot of samplenoList, with -1.0 where no
     * value has arrived.
     */
    private HashMap<Integer, LinkedList> responseThresholds;
    private HashMap<Integer, LinkedList> failureThresholds;

    /**
     * Only threshids whose adjthr tpl is 5 get lists here. All other threshids go into the
     * response and failure maps.
     */
    private HashMap<Integer, LinkedList> recvThresholds;
    private HashMap<Integer, LinkedList> xmitThresholds;

    private DeviceStatisticsManager dsManager;

    /**
     *
     * @param maxSamples
     * @param initialNumberThreshids number of threshids expected to be entered at most.
     */
    public ThresholdMinuteDataManager(int maxSamples, int initialNumberThreshids)
    {
        this.maxSamples = maxSamples;
        samplenoList = new LinkedList<Integer>();

        //The initial size is chosen so the maps are about 3/4 full
        int initSize = (initialNumberThreshids * 4) /3;

        // With 300 expected threshids, initSize is (300*4)/3 = 400. The 300 entries then fill the
        // map to 3/4, the default HashMap load factor, without a rehash.
        responseThresholds = new HashMap<Integer, LinkedList>(initSize);
        failureThresholds = new HashMap<Integer, LinkedList>(initSize);
        recvThresholds = new HashMap<Integer, LinkedList>(initSize);
        xmitThresholds = new HashMap<Integer, LinkedList>(initSize);

        dsManager = new DeviceStatisticsManager(maxSamples);
    }

    /**
     * This uses the same window start as the minute data, so device statistics cover the same
     * samples.
     */
    public void fillInitialStatisticsData(MysqlConnection ivConn,
                                          MysqlConnection jdbConn, int lastSampleno)
    {
        int firstSampleToCheck = getFirstMinuteSample(ivConn, lastSampleno);
        dsManager.processEventsForStatistics(ivConn, jdbConn, firstSampleToCheck);
    }

    /**
     * This is called at the start of a processing run in order to intialize
     * the samplenoList and the threshold maps to the proper sizes.
     *
     * @param ivConn Database connection
     * @param lastSampleno   Lastsample we can use here, generally lastSample -1.
     */
    public void fillInitialMinuteData(MysqlConnection ivConn, MysqlConnection jdbConn,
                      Hashtable<Integer, ChildInfo> childInfoTable,
                                      int lastSampleno, int sourceOfData)
    {
        // Errors are logged and not thrown, so the maps may be only partly filled after a failure.
        try
        {
            boolean showStats = false;
            dsManager.initialize(ivConn, jdbConn);

            StringBuilder sb = new StringBuilder();

            long t1 = System.currentTimeMillis();

            int firstSampleToCheck = getFirstMinuteSample(ivConn, lastSampleno);

            long t2 = System.currentTimeMillis();
            if(debugTiming)
            {
                sb.append("Time to get range ").append(t2 - t1).append("\r\n");
            }

            // This is set before any values are loaded, so checkForNewSamples continues from
            // lastSampleno even if loading stops part way.
            this.lastTmdmSample = lastSampleno;

            clearListsAndMaps(jdbConn);
            //need to clear things first, in case we are called a second time
            // so that we don't wind up with more than maxSamples in the list
            //  or with different sized entries in the map
            fillSamplesList(firstSampleToCheck, lastSampleno);

            log2("fillInitialMinuteData first " + firstSampleToCheck
                 + ", last " + lastSampleno + "  size = "
                 + (lastSampleno - firstSampleToCheck + 1));

            // The sampleno range is built into the SQL text, and only threshid is bound for each
            // adjthr row.
            PreparedStatement pStmt = ivConn.prepareStatement(
                    "SELECT a.sampleno, a.v1, a.v2, t.tpl FROM adjthrsample as a, " +
                    "adjthr as t WHERE a.threshid=? AND a.threshid=t.threshid AND " +
                    "a.sampleno>=" + firstSampleToCheck + " AND " +
                    " a.sampleno <=" + lastSampleno);

            // Every threshid in adjthr gets a full list of -1.0 placeholders, even one with no
            // samples in the range. Later appends then keep all lists as long as samplenoList.
            String sql1 = "SELECT threshid, tpl from adjthr";
            Statement stmt = ivConn.createStatement();
            ResultSet tRS = stmt.executeQuery(sql1);

            int idCount = 0;
            int gt5Count = 0;
            int gt7Count = 0;

            while(tRS.next())
            {
                // tpl 5 marks a bandwidth threshid. Any other tpl is treated as ping and goes into
                // the response and failure maps.
                int threshid = tRS.getInt(1);
                int tpl1 = tRS.getInt(2);
                    long t3 = System.currentTimeMillis();

                    //need to initialize our map before we start putting data into it ....
                    if(tpl1 == 5)
                    {
                        if(debug)
                        {
                            log2("fillInitialMinuteData initMap for BW = " +threshid);
                        }
                        //initialize the LinkedLists for this threshid
                        initMapForThreshid(recvThresholds, threshid, samplenoList.size());
                        initMapForThreshid(xmitThresholds, threshid, samplenoList.size());
                    }
                    else
                    {
                        if(debug)
                        {
                            log2("fillInitialMinuteData initMap for Ping = " +threshid);
                        }
                        //initialize the LinkedLists for this threshid
                        initMapForThreshid(responseThresholds, threshid, samplenoList.size());
                        initMapForThreshid(failureThresholds, threshid, samplenoList.size());
                    }

                    pStmt.setInt(1, threshid);
                    ResultSet rs = pStmt.executeQuery();

                    long t4 = System.currentTimeMillis();
                    int t5Count = 0;
                    int t7Count = 0;

                    while(rs.next())
                    {
                        int tpl = rs.getInt(4);
                        int sampleno = rs.getInt(1);

                        double v1 = rs.getDouble(2);
                        double v2 = rs.getDouble(3);

                        if(tpl == 5)
                        {
                            //bandwidth: v2 is received, v1 is transmitted
                            addValueToMap(recvThresholds, threshid, sampleno, v2);
                            addValueToMap(xmitThresholds, threshid, sampleno, v1);
                            t5Count++;
                        }
                        else
                        {
                            addValueToMap(responseThresholds, threshid, sampleno, v1);
                            // Failure values also feed ping failure statistics.
                            // updateStatisticsForFailures reads the two slots before this one, and
                            // a slot whose row has not been loaded yet still holds -1.0.
                            addValueToMapAndPingStats(jdbConn, childInfoTable,
                                                      failureThresholds, threshid, sampleno, v2);
                            t7Count++;
                        }
                    }

                    rs.close();
                    long t5 = System.currentTimeMillis();

                    if(debugTiming || showStats)
                    {
                        sb.append("Time to get threshid ").append(threshid);
                        sb.append(", query ").append(t4-t3);
                        sb.append(", add data ").append(t5-t4);
                        sb.append("\r\n");
                    }

                    if(showStats)
                    {
                        sb.append("         Pings " + t7Count + "  BW  " + t5Count + "\r\n");
                    }
                    idCount++;
                    gt5Count += t5Count;
                    gt7Count += t7Count;
            }
            pStmt.close();
            tRS.close();
            stmt.close();

            if(debugTiming || showStats)
            {
                sb.append("Time to get complete ").append(idCount).append("  ").append(System.currentTimeMillis() - t1).append("\r\n");
            }

            if(debugTiming || showStats)
            {
                sb.append("Total      Pings " + gt7Count + "  BW  " + gt5Count + "\r\n");
            }

            if(debugTiming || showStats)
            {
                System.out.print(sb.toString());
            }

        }
        catch(SQLException se)
        {
            log2("fillInitialMinuteData:  SQLException: " + se.getMessage());
        }
        catch(Exception e)
        {
            log2("fillInitialMinuteData:  Exception: " + e.getMessage());

            e.printStackTrace();
        }

    }

    /**
     * This method finds the oldest sample, newer than lastSampleno - maxSamples,
     * that is directly followed by the next consecutive sample in the database.
     *
     * @param ivConn
     * @param lastSampleno most recent sample time that was available on previous run.
     * @return oldest sample found, or lastSampleno if none was found
     */
    public int getFirstMinuteSample(MysqlConnection ivConn, int lastSampleno)
    {
        int firstSample = lastSampleno;

        //get the oldest sample we care about....
        int oldestToCheck = lastSampleno - maxSamples;

        try
        {
            PreparedStatement pStmt = ivConn.prepareStatement(
                    "select sampleno from adjthrsample WHERE sampleno >? group by sampleno ASC");

            pStmt.setInt(1, oldestToCheck);
            ResultSet rs = pStmt.executeQuery();

            while(rs.next())
            {
                int sample = rs.getInt(1);
                // The last row has no follower, so it cannot start a consecutive pair. The next
                // call to next() returns false and the loop ends.
                if(rs.isLast())
                {
                    continue;
                }
                //peek at the next sample, step back if it is not consecutive
                rs.next();
                int nextSample = rs.getInt(1);
                if((nextSample - sample) == 1)
                {
                    firstSample = sample;
                    break;
                }
                // Step back after the peek so the second sample of a broken pair can be tested as
                // a start itself. With samples 641, 645, 646, the 641 peek sees 645 and fails,
                // then 645 peeks 646 and becomes firstSample.
                rs.previous();

            }

            rs.close();
            pStmt.close();

        }
        catch(SQLException se)
        {
            log2("getFirstMinuteSample:  SQLException: " + se.getMessage());
        }

        // This is lastSampleno when no consecutive pair exists or the query failed, so the list
        // then starts with just one slot.
        return firstSample;
    }

    private void fillSamplesList(int firstSample, int lastToAdd)
    {
        // Both ends are inclusive, and gaps in the database still get a slot. First 645 and last
        // 1000 give 356 entries. If firstSample is above lastToAdd, nothing is added.
        for(int s=firstSample; s <= lastToAdd; s++)
        {
            samplenoList.add(s);
        }
    }

    /**
     * During the initial processing, it is possible that we process one
     * threshid that has some samples, and that the next threshid has
     * lower sampleno that then get dropped.  but more typically it is
     * that the samples that arrive for one threshid are a superset of
     * the samples that are obtained for the next threshid.
     * This puts -1.0 into all the slots, because otherwise if the second
     * threshid processes first, then index values are lost.  Zero would not
     * work as it may be a valid value.  It is better to have placeholders
     * and get the correct index, even if on processing we change -1.0 to
     * zero for display purposes.
     */
    private void initMapForThreshid(HashMap<Integer, LinkedList> map, int threshid, int initSize)
    {
        LinkedList<Double> list = new LinkedList<Double>();
        for(int i=0;i<initSize; i++)
        {
            list.add(-1.0);
        }

        // put() replaces any list already stored for this threshid.
        map.put(threshid, list);
    }

    public void clearListsAndMaps(MysqlConnection jdbConn)
    {
        if(debug)
        {
            log2("clearListsAndMaps: clearing all.");
        }

        //clear the main samplenolist (the list of samplenos)
        samplenoList.clear();

        clearMap(responseThresholds);
        clearMap(failureThresholds);
        clearMap(recvThresholds);
        clearMap(xmitThresholds);

        dsManager.clear(jdbConn);
    }

    private void clearMap(HashMap<Integer, LinkedList> map)
    {
        Collection c = map.keySet();
        Iterator itr = c.iterator();

        while(itr.hasNext())
        {
            Integer threshold = (Integer) itr.next();
            LinkedList<Double> list = map.get(threshold);
            if(list != null)
            {
                list.clear();
            }
        }
        //clear the map itself
        map.clear();
    }

    /**
     * This gets called periodically from threads that own ThresholdProcessors.
     * This will check to see if a new minute's worth of data is available yet and then go get it.
     *
     * @param ivConn Database connection.
     * @param lastSampleRetrieved Last sample that the caller has retrieved.
     * @return returns the last sample retrieved, to be used as "lastSampleRetrieved" on
     *  next call.
     */
    public int checkForNewSamples(MysqlConnection ivConn, MysqlConnection jdbConn,
                                  Hashtable<Integer, ChildInfo> childInfoTable,
                                  int lastSampleRetrieved, int sourceOfData)
    {
        if(debug)
        {
            log2("checkForNewSamples: start. lastSampleRetrieved  " + lastSampleRetrieved);
        }
        try
        {
            long t1 = System.currentTimeMillis();
            boolean showStats = false;
            StringBuilder sb = new StringBuilder();

            //this manager is already ahead of the caller, nothing to do
            if(lastTmdmSample > lastSampleRetrieved)
            {
                if(debug)
                {
                    log2("checkForNewSamples: lastTmdmSample " + lastTmdmSample +
                        " > lastSampleRetrieved  " + lastSampleRetrieved + ", returning");
                }
                return lastTmdmSample;
            }

            // The newest sampleno available for this sourceOfData.
            int lastInIntravue = ThresholdUtil.getLastSampleno(ivConn, sourceOfData);
            if(lastInIntravue <= lastTmdmSample)
            {
                if(debug)
                {
                    log2("checkForNewSamples: lastInIntravue <= lastTmdmSample, returning ");
                }
                return lastTmdmSample;
            }

            // This only logs. The loop below adds every missing slot one at a time.
            if((lastInIntravue - lastTmdmSample) > 1)
            {
                if(debug)
                {
                    log2("checkForNewSamples: More than one minute's worth of data to be collected."
                         + "  Last tmdm " + lastTmdmSample + ", last in db " + lastInIntravue);
                }
            }

            // With lastTmdmSample 1000 and lastInIntravue 1003, slots 1001, 1002 and 1003 are
            // added before any value is read.
            int sampleToAdd = lastTmdmSample + 1;

            while(sampleToAdd <= lastInIntravue)
            {
                // The post-increment means the log line and the retry both use the sampleno after
                // the failed one. The failed sampleno gets no slot. A retry can only succeed if
                // the list's last entry is now one below the new sampleno.
                if(!addNextSampleToSamplelist(sampleToAdd++))
                {
                    //returns with an error message already posted
                    log2("checkForNewSamples: Failed to add a sample, " + sampleToAdd
                         + ". Try one time for another.");

                    if(!addNextSampleToSamplelist(sampleToAdd++))
                    {
                        //that did not work, stop processing and reinitialize.
                        log2("checkForNewSamples: Two samples missing, "
                         + "reinitializing TMDM from the last sample.");
                        // This rebuilds everything ending at lastInIntravue. fillInitialMinuteData
                        // sets lastTmdmSample to that value before loading, so the return below
                        // normally reports lastInIntravue.
                        fillInitialMinuteData(ivConn, jdbConn, childInfoTable, lastInIntravue, sourceOfData);
                        return lastTmdmSample;
                    }
                }
            }

            // Values are only read for samplenos that just got slots, so each row can find its
            // index in samplenoList.
            int firstSampleToCheck = lastTmdmSample + 1;
            PreparedStatement pStmt = ivConn.prepareStatement(
                                                              "SELECT a.sampleno, a.v1, a.v2, t.tpl FROM adjthrsample as a, " +
                                                              "adjthr as t WHERE a.threshid=? AND a.threshid=t.threshid AND " +
                                                              "a.sampleno>=" + firstSampleToCheck + " AND " +
                                                              " a.sampleno <=" + lastInIntravue);

            // Threshids come from the threshold table here, not from adjthr as in the initial
            // load. A threshid that has no list in the maps loses its values inside addValueToMap.
            String sql1 = "SELECT threshid from threshold";
            Statement stmt = ivConn.createStatement();
            ResultSet tRS = stmt.executeQuery(sql1);

            int idCount = 0;
            while(tRS.next())
            {
                int threshid = tRS.getInt(1);
                long t3 = System.currentTimeMillis();

                pStmt.setInt(1, threshid);
                ResultSet rs = pStmt.executeQuery();

                long t4 = System.currentTimeMillis();
                int t5Count = 0;
                int t7Count = 0;

                while(rs.next())
                {
                    int tpl = rs.getInt(4);
                    int sampleno = rs.getInt(1);

                    double v1 = rs.getDouble(2);
                    double v2 = rs.getDouble(3);
                    if(tpl == 5)
                    {
                        addValueToMap(recvThresholds, threshid, sampleno, v2);
                        addValueToMap(xmitThresholds, threshid, sampleno, v1);
                    }
                    else
                    {
                        addValueToMap(responseThresholds, threshid, sampleno, v1);
                        addValueToMapAndPingStats(jdbConn, childInfoTable,
                                       failureThresholds, threshid, sampleno, v2);
                    }

                }

                rs.close();
                long t5 = System.currentTimeMillis();

                if(debugTiming || showStats)
                {
                    sb.append("Time to get threshid ").append(threshid);
                    sb.append(", query ").append(t4-t3);
                    sb.append(", add data ").append(t5-t4);
                    sb.append("\r\n");
                }

                if(showStats)
                {
                    sb.append("         Pings " + t7Count + "  BW  " + t5Count + "\r\n");
                }
                idCount++;
            }
            pStmt.close();
            tRS.close();
            stmt.close();

            // Slots were added up to lastInIntravue, whether or not any query returned a row for
            // them.
            lastTmdmSample = lastInIntravue;

            if(debugTiming || showStats)
            {
                sb.append("Time to get complete ").append(idCount)
                  .append("  ").append(System.currentTimeMillis() - t1).append("\r\n");
            }

            if(debugTiming || showStats)
            {
                System.out.print(sb.toString());
            }

        }
        catch(SQLException se)
        {
            log2("checkForNewSamples:   SQLException: " + se.getMessage());
        }
        catch(Exception e)
        {
            log2("checkForNewSamples:   Exception: " + e.getMessage());

            e.printStackTrace();
        }

        return lastTmdmSample;
    }

    /**
     *
     * @param sampleno  sample number to be added.
     * @return true if the sample was added, false if it was not the next sample.
     */
    private boolean addNextSampleToSamplelist(int sampleno)
    {
        // Note that there is only one sample list, but multiple maps

        if(samplenoList.isEmpty())
        {
            // New slots can only be appended to an existing window. An empty list means
            // fillInitialMinuteData has not filled it, and the caller then falls back to
            // reinitializing.
            log2("addNextSampleToSamplelist: attempt to add a sample "
                 + sampleno + " to samplenolist when samplelist is EMPTY !!");
            return false;
        }

        if(samplenoList.contains(sampleno))
        {
            log2("addNextSampleToSamplelist: attempt to add a sample to samplenolist "
                    + "that already exists. ERROR!! sample = " + sampleno);
                return false;
        }
        int lastInList = samplenoList.getLast();

        // Only the exact next sampleno is accepted, which keeps samplenoList consecutive.
        if(lastInList != sampleno - 1)
        {
            //If we missed a sample, no sense continuing processing, just quit here.
            log2("addNextSampleToSamplelist: Attempt to add sample which is NOT the next sample. last = "
                 + lastInList + ", attempt = " + sampleno);
            return false;
        }

        //remove oldest sample in list only if we are at max
        while(samplenoList.size() >= maxSamples)
        {
            if(debug)
            {
                log2("addNextSampleToSamplelist: removing a sample set, size "
                     + samplenoList.size() +", lastInList " + lastInList);
            }
            // Each removal drops the oldest slot from samplenoList and from every map list, so
            // positions stay aligned. With maxSamples 360 and 360 entries, one pass leaves 359,
            // and the add below brings it back to 360.
            removeSamples();
        }

        // This equals sampleno, given the check above.
        int sampleToAdd = lastInList + 1;

        if(debug)
        {
            log2("addNextSampleToSamplelist: adding new sample, " + sampleToAdd
                 + ", size " + samplenoList.size());
        }

        //add the next sample to the list
        addNewSample(sampleToAdd);

        return true;
    }

    private void removeSamples()
    {
        // The head is the oldest sampleno.
        samplenoList.remove();

        //For each map, remove the oldest entry for each threshid
        //   in order to keep it equal to the size of the samplelist.

        removeSampleFromMap(responseThresholds, "ping");
        removeSampleFromMap(failureThresholds, "fail");

        removeSampleFromMap(recvThresholds, "recv");
        removeSampleFromMap(xmitThresholds, "xmit");
    }

    private void removeSampleFromMap(HashMap<Integer, LinkedList> map, String mapname)
    {
        Collection c = map.keySet();
        Iterator itr = c.iterator();
        while(itr.hasNext())
        {
            Integer threshold = (Integer) itr.next();
            LinkedList<Double> list = map.get(threshold);
            if(list != null)
            {
                //remove the oldest entry for each threshold in each map that we have....
                boolean debugx = false;
                int size1 = 0;
                if(debugx)
                {
                    size1 = list.size();
                }
                // LinkedList.remove() takes the head, which is the oldest value, and matches
                // samplenoList.remove() in removeSamples. It throws NoSuchElementException on an
                // empty list.
                list.remove();
                if(debugx)
                {
                    log2("DEBUG removeSampleFromMap " + mapname + " before " +  size1
                            + " , now " + list.size());
                }
            }
        }
    }

    private void addNewSample(int sampleToAdd)
    {
        //add the next sample to the end of the list
        samplenoList.add(sampleToAdd);

        //add this sample to each of the maps with a -1.0 (don't care) value;
        setDefaultValuesInMap(responseThresholds, "ping");
        setDefaultValuesInMap(failureThresholds, "fail");
        setDefaultValuesInMap(recvThresholds, "recv");
        setDefaultValuesInMap(xmitThresholds, "xmit");
    }

    /**
     * Appends a -1.0 placeholder to every list in the map.
     */
    private void setDefaultValuesInMap(HashMap<Integer, LinkedList> map, String mapname)
    {
        boolean debugx = false;

        Collection c = map.keySet();
        Iterator itr = c.iterator();

        while(itr.hasNext())
        {
            Integer threshid = (Integer) itr.next();
            LinkedList<Double> list = map.get(threshid);
            int size1 = 0;
            if(debugx)
            {
                size1 = list.size();
            }

            // Every key was put with a list, so this assumes the list is non-null.
            list.add(-1.0);

            if(debugx)
            {
                log2("DEBUG setDefaultValuesInMap " + mapname + " before " +  size1
                        + " , now " + list.size());
            }
        }
    }

    public HashMap<Integer, Double> getSamplesForThreshid(int threshid, String type,
                                                    int lastSampleno, int limit)
    {
        if(debug)
        {
            log2("getSamplesForThreshid = " + threshid);
        }

        HashMap<Integer, Double> sampleValueMap = new HashMap<Integer, Double>(maxSamples);

        Integer iThreshid = threshid;

        // The newest minute may not be in the window yet, so a request for it falls back to the
        // minute before. If neither is present, an empty map is returned.
        int lastIndex = samplenoList.indexOf(lastSampleno);
        if(lastIndex == -1)
        {
            //can be the case where last sample requested is not in our list.
            int potentialIndex = samplenoList.indexOf(lastSampleno - 1);
            if(potentialIndex == -1)
            {
                if(debug)
                {
                    log2("getSamplesForThreshid: RETURNING WITH NULL list for threshid " + threshid
                         + ", samplenoList does not have an entry for lastsample " + lastSampleno);
                }

                return sampleValueMap;
            }

            if(debug)
            {
                log2("getSamplesForThreshid: requested lastSample not in list, using one less. "
                        + "lastSampleno " + lastSampleno + ".  Index for one less than max is "
                        + potentialIndex + ", size of samplenoList is " + samplenoList.size());
            }
            lastIndex = potentialIndex;
            // Only the debug log below uses the decremented value.
            lastSampleno--;   //decrement the lastSampleno to the previous minute.
        }

        // Up to limit+1 samples are returned, ending at lastIndex. With lastIndex 359 and limit
        // 60, indices 299 to 359 give 61 entries. A negative start is raised to 0.
        int desiredFirstIndex = lastIndex - limit;
        if(desiredFirstIndex <0)
        {
            desiredFirstIndex = 0;
        }

        if(debug)
        {
            log2("getSamplesForThreshid: threshid " + threshid + ", indices =  first " + desiredFirstIndex + ", last " + lastIndex
                 + ", lastsample " + lastSampleno);
        }

        LinkedList<Double> values = new LinkedList<Double>();
        // Only "ping", "recv" and "xmit" are served, ignoring case. A threshid with no list leaves
        // values empty, and the result is an empty map.
        if(type.equalsIgnoreCase("ping"))
        {
            if(responseThresholds.containsKey(iThreshid))
            {
                values = responseThresholds.get(iThreshid);
            }
        }
        else if(type.equalsIgnoreCase("recv"))
        {
            if(recvThresholds.containsKey(iThreshid))
            {
                values = recvThresholds.get(iThreshid);
            }
        }
        else if(type.equalsIgnoreCase("xmit"))
        {
            if(xmitThresholds.containsKey(iThreshid))
            {
                values = xmitThresholds.get(iThreshid);
            }
        }
        else
        {
            log2("getSamplesForThreshid: (" + threshid + ") RETURNING WITH EMPTY list, type not valid, = " + type);
            return sampleValueMap;
        }

        if(values.isEmpty())
        {
            return sampleValueMap;
        }
        int count = 0;

        // Index starts out going back to beginning - limit, but never lower than zero
        // keep going forward until last index is reached
        for(int indexOfSample = desiredFirstIndex;indexOfSample <= lastIndex; indexOfSample++)
        {
            if(samplenoList.size() > indexOfSample)
            {
                Double value = 0.0; //if no data found leave value set to zero....
                Integer sampleno = samplenoList.get(indexOfSample);

                if(values.size() > indexOfSample)
                {
                    value = values.get(indexOfSample);
                }

                // Both a -1.0 placeholder and a missing slot come back as 0.0, so callers see no
                // difference between no data and a real zero.
                if(value == -1.0)
                {
                    value = 0.0;
                }

                sampleValueMap.put(sampleno, value);
                count++;
            }
        }

        if(debug)
        {
            log2("getSamplesForThreshid = " + threshid + " found " + count);
        }

        return sampleValueMap;
    }

    /**
     *
     * @param jdbConn
     * @param networkid Networkid from event.
     * @param event  Event object to check
     * @return returns true if a statistic was found to collect.
     */
    public boolean checkEventForNewStatistics(MysqlConnection jdbConn, int networkid, IvEvent event)
    {
        return dsManager.checkEventForNewStatistics(jdbConn, networkid, event);
    }

    public HashMap<Integer, ArrayList<DeviceStat>> getStatsForDescid(MysqlConnection jdbConn,
                                                int descid, int lastSampleno, int limit)
    {
        // The statistics window starts at the oldest sampleno. getFirst throws
        // NoSuchElementException if the list is empty.
        int first = samplenoList.getFirst();
        HashMap<Integer, ArrayList<DeviceStat>> statsMap = dsManager.getStatsForDescid(jdbConn, descid, first, lastSampleno);

        return statsMap;
    }

    /**
     * We do not count single ping failures, so when a sample arrives we
     * go back and check if the previous one failed.
     *
     * @param failuresForThreshid  List of failure entries for this threshid
     * @param threshid
     * @param sampleno
     * @param sampleIndex
     * @param v2now
     */
    private void updateStatisticsForFailures(MysqlConnection jdbConn, Hashtable<Integer, ChildInfo> childInfoTable, LinkedList<Double> failuresForThreshid,
                                             int threshid, int sampleno, int sampleIndex, double v2now)
    {
        // The first slot has no history to check, so a partial value there counts as a failure at
        // once.
        if(sampleIndex == 0)
        {
            //first entry in the list and it failed, count it as a failure.
            if(v2now > 0.0 && v2now < 100.0)
            {
                dsManager.addPingFailure( jdbConn, childInfoTable, threshid, sampleno);
            }
            return;

        }

        double v2minus1 = failuresForThreshid.get(sampleIndex -1);

        // The second slot has only one neighbour, so it counts only when both it and the slot
        // before it are partial. A -1.0 placeholder is not above 0.0, so a slot with no data never
        // counts as failed.
        if(sampleIndex == 1)
        {
            if(v2now > 0.0 && v2now < 100.0 &&
               v2minus1 > 0.0 && v2minus1 < 100.0)
            {
                dsManager.addPingFailure(jdbConn, childInfoTable, threshid, sampleno);
            }
            return;
        }

        // From the third slot on, the sample now arriving is not judged itself; it only decides
        // whether the previous sample counts. A partial value (strictly between 0.0 and 100.0) at
        // sampleno-1 is skipped when it sits between 0.0 and 100.0 in either order, such as 0.0,
        // 50.0, 100.0. Otherwise it is counted, as in 50.0, 50.0, 100.0. This works only because
        // slot sampleIndex-1 always holds sampleno-1, and that holds because samplenoList is kept
        // consecutive.
        double v2minus2 = failuresForThreshid.get(sampleIndex -2);

        if(v2minus1 > 0.0 && v2minus1 < 100.0)
        {
            //previous sample partially failed between two opposite full states,
            //   ignore it
            if(v2minus2 == 0.0 && v2now == 100.0)
            {
                return;
            }
            else if(v2minus2 == 100.0 && v2now == 0.0)
            {
                 return;
            }

            dsManager.addPingFailure(jdbConn, childInfoTable, threshid, sampleno -1);
        }

    }

    private void addValueToMap(HashMap<Integer, LinkedList> map, int threshid, int sample, double value)
    {
        // The index is -1 for samples older than the window or not yet given a slot, and such
        // values are dropped.
        int index = getIndexForSample(sample);
        if(index == -1)
        {
            log2("??? samplenoList does not have an entry for sample (? scanner stopped for a while) " + sample);
            return;
        }

        if(index > maxSamples)
        {
            log2("??? index " + index + " greater than maxSamples!! FIND OUT WHY AND FIX !!!!!!!!!!!!!!!!!!!! ");
            return;
        }

        if(map.containsKey(threshid))
        {
            LinkedList<Double> list = map.get(threshid);

            // set() replaces the placeholder at that slot. This relies on the list being as long
            // as samplenoList. A threshid with no list in this map has its value dropped.
            list.set(index, value);
        }
        else
        {
            if(index  < 359 && debug) //sometimes they come in late ....
            {
                log2("??? map does not have an entry for sample "
                     + sample +  " index " + index);
            }
        }
    }

    private void addValueToMapAndPingStats(MysqlConnection jdbConn,
                                           Hashtable<Integer, ChildInfo> childInfoTable,
                                           HashMap<Integer, LinkedList> failureMap,
                                           int threshid, int sample, double value)
    {
        int index = getIndexForSample(sample);
        if(index == -1)
        {
            //This can happen when a sample arrives late
            log2("??? samplenoList does not have an entry for sample (? scanner stopped for a while) " + sample);
            return;
        }

        if(index > maxSamples)
        {
            log2("??? index " + index + " greater than maxSamples!! FIND OUT WHY AND FIX !!!!!!!!!!!!!!!!!!!! ");
            return;
        }

        if(failureMap.containsKey(threshid))
        {
            LinkedList<Double> list = failureMap.get(threshid);

            // The value is stored before the failure check, because the check reads this list
            // around index.
            list.set(index, value);

            updateStatisticsForFailures(jdbConn, childInfoTable, list, threshid, sample, index, value);
        }
        else
        {
            if(index  < 359 && debug) //sometimes they come in late ....
            {
                log2("??? failureMap does not have an entry for sample "
                     + sample +  " index " + index);
            }
        }
    }

    /**
     * Returns the index of the sample in samplenoList, or -1 if it is not there.
     *
     * @param sample
     * @return index of the sample or -1
     */
    private int getIndexForSample(int sample)
    {
        int index = -1;
        // This is a linear scan of the list, and it runs for every row loaded.
        if(samplenoList.contains(sample))
        {
            index = samplenoList.indexOf(sample);
        }

        return index;
    }

    /**
     * All messages from this class go to standard output.
     */
    private void log2(String msg)
    {
        System.out.println("ThresholdMinuteDataManager: " + msg);
    }

    public String getTmdmSize()
    {
        StringBuilder sb = new StringBuilder();
        //samplenos are counted as 4 byte integers
        int total = 0;
        // This is an estimate, not a measured size. Each sampleno is counted as 4 bytes.
        int size = samplenoList.size() * 4;
        sb.append("Samples " + size);
        total += size;

        //each map is estimated from its number of threshids
        size = getMapSize(responseThresholds);
        sb.append(",  RESP " + size);
        total += size;

        size = getMapSize(failureThresholds);
        sb.append(",  FAIL " + size);
        total += size;

        size = getMapSize(recvThresholds);
        sb.append(",  RECV " + size);
        total += size;

        size = getMapSize(xmitThresholds);
        total += size;
        sb.append(",  XMIT " + size);

        // Integer division means totals under 1 MB show as 0.
        sb.append(",  TOTAL " + total + "  " + total/(1024*1024) + " (MB)");
        return sb.toString();
    }

    private int getMapSize(HashMap<Integer, LinkedList> map)
    {
        // 1000 threshids with maxSamples 360 give 1000*360*8 = 2,880,000 bytes for a map.
        int numThreshid = map.size();

        //assume each list holds maxSamples doubles of 8 bytes each
        return numThreshid * maxSamples * 8;
    }

    private boolean isSampleInSamplelist(int sampleno)
    {
        if(samplenoList.contains(sampleno))
        {
            return true;
        }
        return false;
    }

    /**
     * This is here as a debug test thing to allow me to print out each
     * entry in the table ....
     *
     * @param maxThreshidsToPrint Maximum number of threshids to output if
     *                                   zero is sent, all threshids will be printed.
     * @param maxSamplesToPrint maximum number of samples that will print.
     */
    public void outputData(boolean showAllSamplesForFirst,
                           int maxThreshidsToPrint, int maxSamplesToPrint)
     {
         log2("ThresholdMinuteDataManager data follows (Copy to file for reference)-----------------------");
         log2("maxSamples " + maxSamples + ", maxThreshidsToPrint  "
              + maxThreshidsToPrint + ", maxSamplesToPrint " + maxSamplesToPrint);

         log2("list of samples");

        int index = 0;
        for(Integer sampleno : samplenoList)
         {
             System.out.printf("%4d  %d\r\n", index++, sampleno);
         }

        log2("list of Ping Responses");
        Collection c = responseThresholds.keySet();
        Iterator itr = c.iterator();
        int tidCount = 0;

        while(itr.hasNext())
        {
            Integer threshold = (Integer) itr.next();

             log2("list of samples for threshid " + threshold);
            LinkedList<Double> values = responseThresholds.get(threshold);

            index = 0;
            for(Double value:values)
            {
                System.out.printf("%4d  %f \r\n", index++, value);
                // index is raised before this check, so maxSamplesToPrint 10 prints 11 values for
                // each threshid.
                if(index > maxSamplesToPrint)
                {
                    if(tidCount == 0 && showAllSamplesForFirst)
                    {
                        //do nothing
                    }
                    else
                    {
                        break;
                    }
                }
            }
            if(maxThreshidsToPrint != 0 && ++tidCount >= maxThreshidsToPrint)
            {
                break;
            }
        }
     }

    /**
     *This creates a compressed report that will show how may statistics
     * of each type there have been per period.
     *
     * @param jdbConn
     * @param numPeriods
     * @param samplesPerPeriod  The number of samples computed for each period.
     * @return Report as a string
     */
    public String getStatisticsTypeSummaryByTime(MysqlConnection jdbConn, int numPeriods, int samplesPerPeriod,
                                                 Hashtable<Integer, ParentInfo> piTable)
    {
        // The report ends at the newest sampleno in the window. getLast throws
        // NoSuchElementException if the list is empty.
        int lastSample = samplenoList.getLast();
        return DeviceStatisticsReports
                .getTypeSummaryByTime(jdbConn, lastSample, numPeriods,
                                      samplesPerPeriod, piTable);
    }

    /**
     * This creates a report of the Statistic type data for this network.
     *
     * @param jdbConn
     * @param piTable
     * @return
     */
    public String outputStatisticsAsCSV(MysqlConnection jdbConn,
                                        Hashtable<Integer, ParentInfo> piTable,
                                        int networkid, int statType,
                                        String orderby, String reportType)
    {
        // Statistics are reported up to the newest sampleno in the window. This throws on an empty
        // list.
        int lastSample = samplenoList.getLast();
        return dsManager.outputStatisticsAsCSV(jdbConn, networkid, statType, lastSample,
                                               piTable, orderby, reportType);
    }

    public void dropOldStatistics(MysqlConnection jdbConn)
    {
        // The cutoff is relative to the newest sample this manager has loaded.
        dsManager.dropOldStatistics(jdbConn, lastTmdmSample);
    }

    /**
     * This is a debugging tool, quick and dirty short cut way to get all the data
     * out at once.
     *
     * @param maxThreshidsToPrint Max number of threshids that will print.
     *    zero = all
     * @param maxSamplesToPrint Max samples that will print.
     * @param pingIdIpTable Hashtable that maps the id of the ping threshid to ip.
     *                      If the table is empty of entries, then all threshids are printed.
     * @param bwIdIpTable Hashtable that maps the id of the bandwidth threshid to ip.
     *                      If the table is empty of entries, then all threshids are printed.
     */
    public String outputDataAsCSV(int maxThreshidsToPrint,int maxSamplesToPrint,
                                  HashMap<Integer, String> pingIdIpTable,
                                  HashMap<Integer, String> bwIdIpTable)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Type, IP, Threshid,");
        int index = 0;
        for(Integer sampleno : samplenoList)
        {
            sb.append(sampleno + ",");
            // The check is made after appending and uses the old index. With maxSamplesToPrint 10,
            // 12 columns are written. outputMapAsCSV uses the same test, so value rows line up
            // with these headers.
            if(index++ > maxSamplesToPrint)
            {
                break;
            }
        }
        sb.append("\r\n");
        sb.append(",,,");
        index = 0;
        for(Integer sampleno : samplenoList)
        {
            sb.append(TimeUtil.samplenoAsTime(sampleno));

            sb.append(",");
            if(index++ > maxSamplesToPrint)
            {
                break;
            }
        }
        sb.append("\r\n");

        //responseThresholds
        sb.append(outputMapAsCSV("PING", responseThresholds, pingIdIpTable, 0.001,
                                 maxThreshidsToPrint, maxSamplesToPrint, "#.##"));

        //recvThresholds
        sb.append(outputMapAsCSV("RECV", recvThresholds, bwIdIpTable, 1.0,
                                 maxThreshidsToPrint, maxSamplesToPrint, "#.###"));
        //xmitThresholds
        sb.append(outputMapAsCSV("XMIT", xmitThresholds, bwIdIpTable, 1.0,
                                 maxThreshidsToPrint, maxSamplesToPrint, "#.###"));

        return sb.toString();
    }

    /**
     * This is a debugging tool, quick and dirty short cut way to get all the data
     * of one map out at once.
     *
     * @param maxThreshidsToPrint Max number of threshids that will print.
     *    zero = all
     * @param maxSamplesToPrint Max samples that will print.
     * @param threshIdIpTable Hashtable that maps the threshid to ip.
     *                      If the table is EMPTY of entries, then all threshids are printed
     *                      for the specific type.
     */
    public String outputMapAsCSV(String type, HashMap<Integer,LinkedList> map,
                                 HashMap<Integer, String> threshIdIpTable, double multiplier,
                                 int maxThreshidsToPrint, int maxSamplesToPrint,
                                 String pattern)
    {
        StringBuilder sb = new StringBuilder();

        DecimalFormat dFormatter = new DecimalFormat(pattern);
        boolean bAll = false;

        // An empty table means every threshid is printed with an empty IP column. Otherwise only
        // the threshids listed in it are printed.
        if(threshIdIpTable.size() == 0)
        {
            //output all
            bAll = true;
        }

        Collection c = map.keySet();
        Iterator itr = c.iterator();
        int tidCount = 0;
        while(itr.hasNext())
        {
            Integer threshold = (Integer) itr.next();
            String ip = "";
            //if the ip table is not empty, only add the ones we have
            if(threshIdIpTable.containsKey(threshold))
            {
                ip = threshIdIpTable.get(threshold);
            }
            else
            {
                if(!bAll)
                {
                    continue;
                }
            }

            sb.append(type);
            sb.append(",");
            sb.append(ip);
            sb.append(",");
            sb.append(threshold);
            sb.append(",");
            LinkedList<Double> values = map.get(threshold);

            int index = 0;
            for(Double value:values)
            {
                // A -1.0 placeholder becomes an empty cell, so a missing value stays apart from a
                // real zero.
                if(value == -1.0)
                {
                    sb.append("");
                }
                else
                {
                    // The value is scaled before formatting. A PING value of 1234.0 times 0.001
                    // with "#.##" prints as 1.23.
                    String output = dFormatter.format(value * multiplier);
                    sb.append(output);
                }
                sb.append(",");
                if(index++ > maxSamplesToPrint)
                {
                    break;
                }
            }
            sb.append("\r\n");

            if(maxThreshidsToPrint != 0 && ++tidCount >= maxThreshidsToPrint)
            {
                break;
            }
        }
        return sb.toString();
    }

    public int getLastSampleInSamplenolist()
    {
        // This throws NoSuchElementException when the list is empty, for example before the first
        // fill.
        return samplenoList.getLast();
    }
}
