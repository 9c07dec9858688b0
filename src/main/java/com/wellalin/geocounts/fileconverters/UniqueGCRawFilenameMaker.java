/*
 * Chooses an output File in a directory from station ID and time.
 */
package com.wellalin.geocounts.fileconverters;

import java.io.File;
import java.util.Calendar;

public interface UniqueGCRawFilenameMaker {
	public File create(Object stationID, Calendar gc, File outputToDir);
}
