/*
 * Keeps switch values keyed by letter, in the order first set, and one configuration string that
 * is never null.
 */
package com.wellalin.traffic.filters;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The values a user set for a decoder's switches, by letter, and the decoder's own configuration
 * string, which is handed to converters as their native options (see
 * GeoCountsRawFileConverterOptions.setDecoderConfig).
 */
public class DecoderConfigurationData {
	/**
	 * Setting a letter again replaces its value but keeps its first position.
	 */
	private final Map<Character, String> switches = new LinkedHashMap<Character, String>();
	private String configurationData = "";

	public void setSwitch(char letter, String value) {
		switches.put(letter, value);
	}

	/** The switch's value, or defaultValue when it is unset or blank. */
	public String getEnumeratedSwitch(char letter, String defaultValue) {
		String v = switches.get(letter);
		// The value is trimmed on return, so " A " reads as "A", and a value of only spaces falls
		// back to the default.
		return v == null || v.trim().isEmpty() ? defaultValue : v.trim();
	}

	public void setConfigurationData(String data) {
		configurationData = data == null ? "" : data;
	}

	public String getConfigurationData() {
		return configurationData;
	}
}
