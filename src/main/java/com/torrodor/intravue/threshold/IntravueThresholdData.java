/*
 * Declares an empty public class in the threshold package; it holds no members.
 */
package com.torrodor.intravue.threshold;

public class IntravueThresholdData {
}
