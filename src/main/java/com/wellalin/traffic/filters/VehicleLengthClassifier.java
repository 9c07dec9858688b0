package com.wellalin.traffic.filters;

/**
 * Classes vehicles by length: each class starts at its cutoff length in metres, the first at 0,
 * and runs up to the next cutoff. A length scheme's classifier extends it.
 */
public abstract class VehicleLengthClassifier {
	/** The cutoffs without the first one (0): where each class after the first starts. */
	public abstract double[] getCutoffLengthsIgnoreFirst();
}
