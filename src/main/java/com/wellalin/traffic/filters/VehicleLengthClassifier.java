package com.wellalin.traffic.filters;

import java.util.Arrays;

/**
 * Classes vehicles by length: each class starts at its cutoff length in metres, the first at 0,
 * and runs up to the next cutoff.
 */
public class VehicleLengthClassifier {
	private final double[] cutoffLengths;

	public VehicleLengthClassifier(double... cutoffLengths) {
		this.cutoffLengths = cutoffLengths.clone();
	}

	/** The cutoffs without the first one (0): where each class after the first starts. */
	public double[] getCutoffLengthsIgnoreFirst() {
		return Arrays.copyOfRange(cutoffLengths, 1, cutoffLengths.length);
	}
}
