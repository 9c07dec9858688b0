package geocounts;

import geocounts.traffic.formats.LatLongCoordinateInTime;

import java.io.File;

/**
 * Reads where and when a photo was taken from its EXIF data. An implementation is loaded by class
 * name, so the EXIF library it is built on is needed only where photos are read.
 */
public interface ImageEXIFUtils {
	/** The GPS position and the time the photo was taken; parts the photo lacks stay unset. */
	LatLongCoordinateInTime getCoordinate(File image) throws Exception;
}
