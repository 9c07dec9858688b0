/*
 * Tests a downloaded file name against the Marksman 660 naming pattern and reports whether the
 * file holds interval (I) or all-vehicle (A) data. The matcher is built in the constructor.
 * matches must be called and return true before getI, because groups exist only after a successful
 * match.
 */
package com.deus.wim.goldenriver;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Names of files downloaded from a Marksman 660: site, then I for interval (tally) data or A for
 * all-vehicle data, then a three-digit file number and an extension, for example "0042I001.BIN".
 */
public class Marksman660_Filename {
	public enum I_or_A {
		I, A
	}

	private static final Pattern PATTERN = Pattern.compile("(.+)([IiAa])(\\d{3})\\.[^.]+");

	private final Matcher m;

	public Marksman660_Filename(String fileName) {
		m = PATTERN.matcher(fileName);
	}

	public boolean matches() {
		return m.matches();
	}

	/** I or A; only for a name that matches. */
	public I_or_A getI() {
		// Upper-casing maps "i" and "a" onto the enum names.
		return I_or_A.valueOf(m.group(2).toUpperCase());
	}
}
