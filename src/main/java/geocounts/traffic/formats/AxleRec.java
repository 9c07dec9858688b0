/*
 * Mutable holder for one axle's measurements, read and written as text through AxleFieldsEnum.
 */
package geocounts.traffic.formats;

/**
 * One axle of a vehicle: its mass, its spacing to the axle before it (0 for the first axle) and
 * its left/right balance.
 */
public class AxleRec {
	public double amassKg;
	public double aspaceMeters;
	/** The share of the axle's mass on the left wheels, in percent (50 when balanced). */
	public double alrb;
}
