/*
 * Names the section headers of a QTDF file and recognises which header, if any, a line opens, so
 * the decoder can switch blocks as it reads.
 */
package com.wellalin.traffic.codecs.qtdf;

/**
 * The blocks of a QTDF file, each opened by its name in square brackets on a line of its own (the
 * QTDF block's line may carry the format version after the bracket).
 */
public enum QTDFBlockEnum {
	/** The first line: "[QTDF]" and an optional version. */
	QTDF,
	/** Key=value lines: ID, DESCRIPTION, LAT, LNG. */
	SITE,
	/** One line per channel: id,direction,lane[,description]. */
	CHANNELS,
	/** The tally length in minutes. */
	INTERVAL,
	/** One line per tally: yyyy-MM-dd HH:mm,channel,count[,class counts from class 1...]. */
	DATA;

	/** True when the line opens this block. */
	public boolean match(String line) {
		// Matching ignores case and surrounding spaces and allows text after the bracket, so "
		// [data] extra" opens DATA.
		return line.trim().toUpperCase().startsWith("[" + name() + "]");
	}

	/** The block the line opens, or null when it opens none. */
	public static QTDFBlockEnum fromLine(String line) {
		// Tried in declaration order; the first block whose bracketed name starts the line wins.
		for (QTDFBlockEnum b : values())
			if (b.match(line)) return b;
		return null;
	}
}
