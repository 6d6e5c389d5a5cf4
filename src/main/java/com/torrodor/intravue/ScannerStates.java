/*
 * Named integer codes for scanner states, from CURRENT at 1 down to INVALID at -99.
 */
package com.torrodor.intravue;

public class ScannerStates {

    public static int CURRENT = 1;
    public static int STALE = 0;
    public static int NOMYSQL = -1;
    public static int INVALID = -99;

}
