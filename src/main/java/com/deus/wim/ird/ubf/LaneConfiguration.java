/*
 * Holds one lane's setup and converts the sensor spacing from centimetres to metres once, in the
 * constructor, so callers read metres directly.
 */
package com.deus.wim.ird.ubf;

/**
 * One lane of the setup (record type 4). Payload: u8 lane number, u16 spacing from the first to
 * the last sensor in cm, lane information string.
 */
public class LaneConfiguration {
	private final int laneNumber;
	/** Metres. */
	public final double firstToLastSensorSpacing;
	public final String laneInformationString;

	public LaneConfiguration(int laneNumber, int spacingCm, String laneInformationString) {
		this.laneNumber = laneNumber;
		// For example, 350 cm becomes 3.5 m; dividing by 100.0 keeps the fraction that integer
		// division would drop.
		this.firstToLastSensorSpacing = spacingCm / 100.0;
		this.laneInformationString = laneInformationString;
	}

	public int getLaneNumber() {
		return laneNumber;
	}
}
