/*
 * Fixes the base reader's format number to 502.
 */
package com.deus.wim.ird;

/** Reads iSINC files of format 502: vehicles with air temperature. */
public class IRD502FileReader extends IRD50XFileReader {

	public IRD502FileReader() {
		super(502);
	}
}
