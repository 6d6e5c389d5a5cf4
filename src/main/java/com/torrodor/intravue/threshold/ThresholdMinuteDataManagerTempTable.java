/*
 * Declares a class with no fields or methods.
 */
package com.torrodor.intravue.threshold;

public class ThresholdMinuteDataManagerTempTable {

}
