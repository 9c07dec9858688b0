/*
 * Pairs decoded Hera data with the file name it is stored under, as HeraStatMemXMLDecoder.load
 * builds it.
 */
package com.wellalin.traffic.codecs.ecm;

import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.RawTrafficDataFilename;
import geocounts.traffic.formats.RawTrafficDataPlusFilename;

/**
 * A decoded Hera XML file: its data and the name it is written under.
 */
public class HeraFile extends RawTrafficDataPlusFilename {
	/**
	 * Only code in this package creates one.
	 */
	HeraFile(RawTrafficData data, RawTrafficDataFilename fileName) {
		super(data, fileName);
	}
}
