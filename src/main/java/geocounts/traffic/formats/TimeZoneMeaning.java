package geocounts.traffic.formats;

/**
 * What a station's SZ time zone says about the record times.
 */
public enum TimeZoneMeaning {
	/** SZ is the station's local zone: the record times are UTC, and local time is each time plus SZ. */
	local
}
