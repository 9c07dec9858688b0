/*
 * Names the kinds of label text and writes a set of values as station labels of one kind.
 */
package geocounts.traffic.formats;

/**
 * What a station, channel or direction label says: a description, the name of the road (path),
 * region or urban area, a map reference, or a traffic count (TC) label.
 */
public enum StationLabelElementField {
	description, pathname, regionname, urbanareaname, mapref, TC;

	/** Adds a station label of this field for each value, in order (for TC, the tally classes' names). */
	public void setLabels(StationLabels labels, String... values) {
		// No values adds nothing; repeated values each become a label of their own.
		for (String value : values) labels.addStationLabel(this, value);
	}
}
