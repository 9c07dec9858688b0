/*
 * Wraps the 17 integer values of a CRD T record together with its time, and names each position
 * through a getter. CRDReader builds it, and nothing here checks the values.
 */
package com.deus.wim.culway;

/**
 * The hourly status record of a Culway location: quiescent zeros of the four channels, then
 * signal level, S1-S2 and S2-S1 detector counts, counts of vehicles over 40 axles and under 2
 * axles, axle speed, reverse vehicles, car tally, power supply, A/D overrange count, strain
 * threshold, logged vehicle count and steer faults.
 */
public class CulwayRawTallyRec
{
	private final long time;
	/**
	 * Kept as passed, not copied; CRDReader gives each record its own new array of 17.
	 */
	private final int[] v;

	CulwayRawTallyRec( long time, int[] values )
	{
		this.time = time;
		this.v = values;
	}

	public long getTime() { return time; }
	/**
	 * channel is 0-based, from 0 to 3. There is no bounds check, so 4 and up return the fields
	 * that follow.
	 */
	public int getQuiescentZero( int channel ) { return v[channel]; }
	public int getSignalLevel() { return v[4]; }
	public int getS1_S2() { return v[5]; }
	public int getS2_S1() { return v[6]; }
	public int getExceeded40Axles() { return v[7]; }
	public int getLess_2_AxleCount() { return v[8]; }
	public int getAxle_Speed() { return v[9]; }
	public int getReverseVehicles() { return v[10]; }
	public int getCarTally() { return v[11]; }
	public int getPowerSupply() { return v[12]; }
	public int getA2DOverrange() { return v[13]; }
	public int getStrainThreshold() { return v[14]; }
	public int getLoggedVehCount() { return v[15]; }
	public int getSteerFaults() { return v[16]; }
}
