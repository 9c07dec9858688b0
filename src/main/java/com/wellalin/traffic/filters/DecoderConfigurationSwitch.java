/*
 * Describes one decoder setting. createAsEnumerated is the only way to build one, and heading and
 * description stay null until a caller sets them.
 */
package com.wellalin.traffic.filters;

import java.util.ArrayList;
import java.util.List;

/**
 * One setting of a decoder, named by a letter: a heading and description for the user and, for an
 * enumerated switch, the values it may take and its default (null for none).
 */
public class DecoderConfigurationSwitch {
	public final char letter;
	public String heading;
	public String description;
	public final List<String> values = new ArrayList<String>();
	public final String defaultValue;

	private DecoderConfigurationSwitch(char letter, String defaultValue) {
		this.letter = letter;
		this.defaultValue = defaultValue;
	}

	/** A switch whose values are the names of the constants; defaultValue may be null. */
	public static <E extends Enum<E>> DecoderConfigurationSwitch createAsEnumerated(char letter, E[] values, E defaultValue) {
		// The default is stored as the constant's name, so it matches one of the values; values
		// keep the order of the array given.
		DecoderConfigurationSwitch result = new DecoderConfigurationSwitch(letter, defaultValue == null ? null : defaultValue.name());
		for (E e : values) result.values.add(e.name());
		return result;
	}
}
