/*
 * Turns a photo file into a text data file that holds only a header. The station ID comes from the
 * parsed photo filename, and the coordinate and time come from EXIF data read by a utility class
 * loaded by name. The output filename is built from the station ID and start date, and the data is
 * written as text.
 */
package com.wellalin.geocounts.fileconverters;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.ImageEXIFUtils;
import geocounts.fieldteam.surveys.PhotoFilename;
import geocounts.formats.io.RawTrafficDataFileTXTEncoder;
import geocounts.traffic.formats.LatLongCoordinateInTime;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.RawTrafficDataFilename;
import geocounts.traffic.formats.RawTrafficDataHeader;
import geocounts.traffic.formats.RawTrafficDataPlusFilename;

import java.io.File;
import java.util.function.Function;
import java.util.function.Predicate;

public class JPEGConverter extends AbstractTrafficFileConverter {

	@Override
	public GenericCountFileFormat getGenericFormat(File f) {
		return GenericCountFileFormat.binary;
	}
	
	@Override
	public boolean canConvert(String fileName, byte[] data) {
		fileName = fileName.toLowerCase();
		// Only the lower-cased extension decides; the data bytes are not examined.
		return (fileName.endsWith(".jpeg") || fileName.endsWith(".jpg") || fileName.endsWith(".heic") );
	}

	@Override
	protected String doConvert(File imgFile, File dirToWriteData, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception {
		RawTrafficDataPlusFilename rtdfn = doConvert(imgFile, shouldContinue);
		File outputFile = new File(dirToWriteData,rtdfn.fileName.toString());
		RawTrafficDataFileTXTEncoder.writeData(outputFile, rtdfn.data);
		return outputFile.getName();
	}

	@Override
	public RawTrafficDataHeader convertHeader(File imgFile) throws Exception {
		PhotoFilename photoName = PhotoFilename.parse(imgFile.getName());
		RawTrafficDataHeader header = new RawTrafficDataHeader();
		header.S.SI.copyFrom(photoName.stationID);
		
		JPEGLatLongCoordinateConverter c = new JPEGLatLongCoordinateConverter();
		LatLongCoordinateInTime coord = c.apply(imgFile);
		header.S.SG.point.setFrom(coord);
		header.F.FV.addSource(imgFile.getName());
		
		// The EXIF time is preferred and the filename time is the fallback. When both are 0, FD
		// keeps the header's default.
		if (coord.dateTime != 0)
			header.F.FD = coord.dateTime;
		else {
			if (photoName.dateTime != 0)
				header.F.FD = photoName.dateTime;
		}
		
		return header;
	}
	
	/**
	 * Builds the data and its filename without writing anything; the file-writing doConvert calls
	 * this and then writes the result.
	 */
	public RawTrafficDataPlusFilename doConvert(File imgFile, Predicate<Object> shouldContinue) throws Exception {
		RawTrafficDataHeader header = convertHeader(imgFile);
		RawTrafficData gcData = new RawTrafficData(header);
		
		RawTrafficDataFilename rtdfn = new RawTrafficDataFilename();
		rtdfn.setStationID(header.S.SI.getValue());
		// A start date is set only for a positive FD; otherwise the filename carries just the
		// station ID.
		if (header.F.FD > 0) {
			rtdfn.setStartDate(RawFmtUtils.newGregorianCalendar(header.F.FD));
		}
		
		return new RawTrafficDataPlusFilename(gcData, rtdfn);
	}
	
	public static class JPEGLatLongCoordinateConverter implements Function<File,LatLongCoordinateInTime> {

		@Override
		public LatLongCoordinateInTime apply(File imgFile) {
			try {
				// Any failure, such as the class being absent or the image being unreadable, gives
				// an empty coordinate, so the conversion goes on without location or EXIF time.
				ImageEXIFUtils utils = (ImageEXIFUtils) Class.forName("geocounts.ImageEXIFUtils_DrewNoakes").newInstance();
				return utils.getCoordinate(imgFile);
			} catch (Exception e) {
				return new LatLongCoordinateInTime();
			}
		}
	}
}
