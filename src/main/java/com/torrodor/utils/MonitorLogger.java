package com.torrodor.utils;

/**
 * The logger that callers hand in: one line to standard output with a time stamp.
 */
public class MonitorLogger {

    public MonitorLogger() {
    }

    public void log( String msg ) {
        System.out.println( TimeUtil.getTimeStamp() + "  " + msg );
    }
}
