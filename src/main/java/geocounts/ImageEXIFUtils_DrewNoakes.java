/*
 * Reads the photo's metadata once and fills a coordinate from whichever of the GPS and EXIF
 * directories the file has. A missing directory or value just leaves that part unset.
 */
package geocounts;

import com.drew.imaging.ImageMetadataReader;
import com.drew.lang.GeoLocation;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.GpsDirectory;

import geocounts.traffic.formats.LatLongCoordinateInTime;
import geocounts.traffic.formats.RawFmtUtils;

import java.io.File;
import java.util.Date;

/**
 * ImageEXIFUtils on the metadata-extractor library: the position from the GPS directory, and the
 * time from the original date and time, which EXIF keeps as local wall-clock time.
 */
public class ImageEXIFUtils_DrewNoakes implements ImageEXIFUtils {

	@Override
	public LatLongCoordinateInTime getCoordinate(File image) throws Exception {
		LatLongCoordinateInTime result = new LatLongCoordinateInTime();
		Metadata metadata = ImageMetadataReader.readMetadata(image);
		GpsDirectory gps = metadata.getFirstDirectoryOfType(GpsDirectory.class);
		GeoLocation location = gps == null ? null : gps.getGeoLocation();
		// The position is set only when the library yields one.
		if (location != null) result.setLatLng(new double[] { location.getLatitude(), location.getLongitude() });
		ExifSubIFDDirectory exif = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
		// The zone is passed explicitly, so the result does not depend on the machine's default
		// zone.
		Date taken = exif == null ? null : exif.getDateOriginal(RawFmtUtils.UTC);
		if (taken != null) result.dateTime = taken.getTime();
		return result;
	}
}
