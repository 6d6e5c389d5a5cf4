package com.torrodor.utils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Time stamps as text, and the minute scale of samplenos: a sampleno is a minute since the epoch.
 */
public class TimeUtil {

    public static String getTimeStamp() {
        return getTimeStampFromLong( System.currentTimeMillis() );
    }

    public static String getTimeStampFromLong( long ms ) {
        return new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ).format( new Date( ms ) );
    }

    public static String datetime( long ms ) {
        return getTimeStampFromLong( ms );
    }

    public static long datetime( Timestamp ts ) {
        return ts.getTime();
    }

    /**
     * Takes "yyyy-MM-dd HH:mm:ss" with or without fractional seconds; other text throws
     * IllegalArgumentException.
     */
    public static Timestamp convertTimestampString( String s ) {
        return Timestamp.valueOf( s );
    }

    public static Timestamp convertMinuteTimeToTimestamp( int minute ) {
        return new Timestamp( minute * 60000L );
    }

    public static String samplenoAsTime( int sampleno ) {
        return new SimpleDateFormat( "yyyy-MM-dd HH:mm" ).format( new Date( sampleno * 60000L ) );
    }
}
