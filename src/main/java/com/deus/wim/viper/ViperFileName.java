/*
 * Maps a Viper file name to its type by its ending.
 */
package com.deus.wim.viper;

/**
 * Extensions of Viper vehicle-by-vehicle binary files.
 */
public class ViperFileName {
	public enum ExtType {
		/** Binary 2 data compressed with zlib deflate. */
		vbv2c,
		/** Binary 2 data, uncompressed. */
		vbv2u;

		/** The type the file name ends with, or null. */
		public static ExtType of(String fileName) {
			for (ExtType t : values()) {
				// The match is case-sensitive. The constants are tried in their declared order,
				// and the first one whose name ends the file name wins.
				if (fileName.endsWith(t.name())) {
					return t;
				}
			}
			return null;
		}
	}
}
