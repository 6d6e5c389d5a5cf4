/*
 * One sample row that pairs a threshold id and a long sample number with three float values, which
 * toString prints on one line.
 */
package com.torrodor.intravue.db;

public class AdjthrSampleRow {

        public int threshid;
        public long sampleno;
        public float v1;
        public float v2;
        public float v3;

        public AdjthrSampleRow(int threshid, long sampleno, float v1, float v2,
                        float v3) {
                this.threshid = threshid;
                this.sampleno = sampleno;
                this.v1 = v1;
                this.v2 = v2;
                this.v3 = v3;
        }

        @Override
        public String toString() {

                return new String("threshid " + threshid + ", sampleno = "
                                + sampleno + "  " + v1 + "  " + v2 + "  " + v3);
        }
}
