/*
 * Holds the general switches of one conversion and the native options. The native options are kept
 * both as a map and as the one string the map was read from or rebuilt into.
 */
package geocounts;

import java.util.HashMap;
import java.util.Map;

/**
 * Options for one conversion. Native options are the converter's own name=value settings; a caller
 * sets them all at once with setDecoderConfig, as a string of name=value pairs separated by spaces,
 * commas or semicolons (for example "removechannels=3 hashnp=false"), or one at a time with
 * setNative. Decoders that read their own configuration string are handed the same string.
 */
public class GeoCountsRawFileConverterOptions {
	public boolean metricOrUSCustomary = true;
	public boolean channelsStartAt_0_OR_1 = true;
	public boolean stripLastPeriodIfNoData = false;
	/** Whether the output may hold vehicle records. */
	public boolean includeVehicles = true;

	private String decoderConfig = "";
	private final Map<String, String> nativeValues = new HashMap<String, String>();

	public void setDecoderConfig(String config) {
		// Replaces all native options, and null is taken as empty.
		decoderConfig = config == null ? "" : config;
		nativeValues.clear();
		// Runs of spaces, commas and semicolons separate pairs. A pair without '=', or starting
		// with it, is skipped, and a repeated name keeps its last value, so "a=1;a=3" gives a=3.
		for (String pair : decoderConfig.split("[\\s,;]+")) {
			int eq = pair.indexOf('=');
			if (eq > 0) nativeValues.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
	}

	public String getDecoderConfig() {
		return decoderConfig;
	}

	public void setNative(String name, String value) {
		nativeValues.put(name, value);
		// Rebuilds the string from the whole map, joined by single spaces in the map's own order,
		// which need not be the order of the calls.
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : nativeValues.entrySet()) {
			if (sb.length() > 0) sb.append(' ');
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		decoderConfig = sb.toString();
	}

	public void setNative(String name, int value) {
		setNative(name, Integer.toString(value));
	}

	/** The value set for name, or null. */
	public String getNative(String name) {
		return nativeValues.get(name);
	}

	public boolean getNativeBoolean(String name, boolean defaultValue) {
		String v = getNative(name);
		// Boolean.parseBoolean gives true only for "true" in any case; every other text gives
		// false.
		return v == null ? defaultValue : Boolean.parseBoolean(v.trim());
	}

	public int getNativeInt(String name, int defaultValue) {
		String v = getNative(name);
		// A value that is not a whole number throws NumberFormatException.
		return v == null ? defaultValue : Integer.parseInt(v.trim());
	}

	public double getNativeDouble(String name, double defaultValue) {
		String v = getNative(name);
		return v == null ? defaultValue : Double.parseDouble(v.trim());
	}

	/** The native option names this converter understands, with what each means. */
	public Map<String, String> getNativeOptions() {
		// Returns a new, empty map on every call.
		return new HashMap<String, String>();
	}
}
