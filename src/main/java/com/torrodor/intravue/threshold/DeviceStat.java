package com.torrodor.intravue.threshold;

/**
 * Holds one statistic of one device at one sample. The fields are package-private and are set only
 * by the constructor.
 */
public class DeviceStat {
	int descid;
	int sampleno;
	int type;
	int value;

	/**
	 * Type codes run 1 to 7. The constructor does not check the range.
	 */
	public final static int TYPE_FAIL   = 1;
	public final static int TYPE_DISC   = 2;
	public final static int TYPE_CONN   = 3;
	public final static int TYPE_MOVE   = 4;
	public final static int TYPE_PING   = 5;
	public final static int TYPE_BW     = 6;
	public final static int TYPE_CHANGE = 7;

	/**
	 * @param descid		 Descid of the device
	 * @param sampleno		 Sampleno of this measure
	 * @param type			 Type of measure, e.g. TYPE_MOVE
	 * @param value  		 Stat for this device.
	 */
    public DeviceStat( int descid, int sampleno, int type, int value ) {
		this.descid   = descid;
		this.sampleno = sampleno;
		this.type     = type;
		this.value    = value;
	}
}
