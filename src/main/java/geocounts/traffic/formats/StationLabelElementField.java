package geocounts.traffic.formats;

/**
 * What a station, channel or direction label says: a description, the name of the road (path),
 * region or urban area, a map reference, or a traffic count (TC) label.
 */
public enum StationLabelElementField {
	description, pathname, regionname, urbanareaname, mapref, TC
}
