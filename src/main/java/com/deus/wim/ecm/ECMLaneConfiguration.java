/*
 * Maps lane numbers from MEM files to channels; ECMBinHeader and ECMRecord both go through it.
 */
package com.deus.wim.ecm;

/**
 * How the lanes of an ECM file map to channels.
 */
public enum ECMLaneConfiguration {
	/** Each lane is the channel of the same number. */
	DO_NOTHING;

	public int toChannel(int lane) {
		return lane;
	}
}
