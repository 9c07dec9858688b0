/*
 * Lets the TO list hold the standard parts enum, whose constants supply name().
 */
package geocounts.traffic.formats;

/**
 * A part of a tally record, named in the TO header line that gives the order of the parts.
 */
public interface TallyPartOrder {
	String name();
}
