/*
 * Holds six calibration factors, each NaN until set, and merges two sets through overriddenBy.
 * CRDReader builds one from each K record and merges the caller's overrides into it. Any factor
 * the caller sets therefore wins over the file's, and the rest come from the file.
 */
package com.deus.wim.culway;

/**
 * The calibration of a Culway site: sensitivity (kg per unit of strain signal), influence length
 * (m), non-linear power, steer axle factor, spacing of the two axle detectors (m) and the car
 * threshold (kg gross). A factor left NaN is not set: the one the raw file gives is used.
 */
public class CulwayCalibrationFactors
{
	/**
	 * NaN marks a factor as unset; passing NaN to a setter makes the factor unset again.
	 */
	private double sens = Double.NaN, inf = Double.NaN, nlp = Double.NaN, steer = Double.NaN, det = Double.NaN, car = Double.NaN;

	public double getSensitivity() { return sens; }
	public void setSensitivity( double v ) { sens = v; }
	public double getInfluenceLength() { return inf; }
	public void setInfluenceLength( double v ) { inf = v; }
	public double getNonLinearPower() { return nlp; }
	public void setNonLinearPower( double v ) { nlp = v; }
	public double getSteerFactor() { return steer; }
	public void setSteerFactor( double v ) { steer = v; }
	public double getDetectorSpacing() { return det; }
	public void setDetectorSpacing( double v ) { det = v; }
	public double getCarThresh() { return car; }
	public void setCarThresh( double v ) { car = v; }

	/**
	 * These factors with every factor that overrides sets taking its place.
	 */
	CulwayCalibrationFactors overriddenBy( CulwayCalibrationFactors o )
	{
		CulwayCalibrationFactors r = new CulwayCalibrationFactors();
		// Builds a new object and changes neither input. Example: file values sens 10 and inf 2,
		// with overrides inf 3, give sens 10 and inf 3.
		r.sens = Double.isNaN( o.sens ) ? sens : o.sens;
		r.inf = Double.isNaN( o.inf ) ? inf : o.inf;
		r.nlp = Double.isNaN( o.nlp ) ? nlp : o.nlp;
		r.steer = Double.isNaN( o.steer ) ? steer : o.steer;
		r.det = Double.isNaN( o.det ) ? det : o.det;
		r.car = Double.isNaN( o.car ) ? car : o.car;
		return r;
	}
}
