/*
 * Converts a TrackMyRide GPS CSV export into one raw traffic text file per vehicle ID, then zips
 * those files into one archive named after the input. Each GPS fix becomes a speed, latitude and
 * longitude observation, and StationaryTest drops repeated zero-speed fixes at an unchanged
 * position. A stop lasting more than a day sets the station point, if none is set yet.
 */
package com.wellalin.geocounts.fileconverters;

import com.trackmyride.TrackMyRideGPSFile;
import com.trackmyride.TrackMyRideGPSFileDecoder;
import com.trackmyride.TrackMyRideGPSRecord;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.formats.io.RawTrafficDataFileTXTEncoder;
import geocounts.traffic.formats.LatLongCoordinate;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficDataPlusFilename;
import geocounts.traffic.formats.VehicleFieldsEnum;
import geocounts.traffic.formats.VehicleRec;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class TrackMyRideGPSCSVConverter extends AbstractTrafficFileConverter {

	@Override
	public GenericCountFileFormat getGenericFormat(File file) {
		return GenericCountFileFormat.delimited;
	}
	
	@Override
	public boolean canConvert(String fileName, List<String> lines) {
		if (lines.size() == 0) { 
			return false;
		}
		// Recognition rests only on this header prefix.
		return lines.get(0).startsWith("name,created_at_full,updated_at_full,");
	}

	@Override
	protected String doConvert(File input, File dirToWriteData, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception {
		TrackMyRideGPSFileDecoder decoder = new TrackMyRideGPSFileDecoder();
		TrackMyRideGPSFile file = decoder.load(input);
		
		List<File> fileNames = new ArrayList<>();
		for (String vehID: file.vehicleIDs()) {
			RawTrafficDataPlusFilename gcfData = toGCF(vehID, file.get(vehID));
			File resultFile = new File(dirToWriteData, gcfData.fileName.toString());
			RawTrafficDataFileTXTEncoder.writeData(resultFile, gcfData.data);
			fileNames.add(resultFile);
		}
		File outputZip = new File(dirToWriteData, input.getName() + ".zip");
		// The returned name is the zip's, not any per-vehicle file.
		zip(fileNames, outputZip, true);
		return outputZip.getName();
	}

	/**
	 * Stateful: one instance per vehicle, fed fixes in time order so that durations make sense.
	 */
	static class StationaryTest implements Predicate<VehicleRec> {
		private final LatLongCoordinate lastStationaryCoordinate = new LatLongCoordinate();
		private long stationaryStartTime;
		private long lastEventTime;
		
		@Override
		public boolean test(VehicleRec veh) {
			// Any non-zero speed ends a stop and clears the remembered position.
			if (veh.speedKph != 0) { 
				lastStationaryCoordinate.clear();
				stationaryStartTime = 0;
				return false;
			}
			try {
				// The first zero-speed fix at a new position is kept (false); only repeats return
				// true. The start time is set at the first repeat, so fixes at 0, 10 and 20 ms at
				// one point give a duration of 10.
				if (lastStationaryCoordinate.equals(veh.coordinate)) { 
					if (stationaryStartTime == 0) { 
						stationaryStartTime = veh.getTime();
					}
					return true; // Stationary at the same position
				} 
			} finally {
				lastEventTime = veh.getTime();
				lastStationaryCoordinate.setFrom(veh.coordinate);
			}
			stationaryStartTime = 0;
			return false;	// Position changed
		}
		
		public long getCurrentDuration() {
			// Zero means not stationary, so a fix time of exactly 0 would also read as no stop.
			if (stationaryStartTime == 0) { 
				return 0;
			}
			return lastEventTime - stationaryStartTime;
		}
	}
	private RawTrafficDataPlusFilename toGCF(String vehicleID, Iterable<TrackMyRideGPSRecord> list) {
		RawTrafficDataPlusFilename result = new RawTrafficDataPlusFilename();
		result.fileName.setStationID(vehicleID);
		result.data.header.F.FD = System.currentTimeMillis();
		result.data.header.S.SI.set(vehicleID);
		result.data.header.S.addChannel(1);
		result.data.header.VV.addField(VehicleFieldsEnum.speed);
		result.data.header.VV.addField(VehicleFieldsEnum.lat);
		result.data.header.VV.addField(VehicleFieldsEnum.lng);
		
		final StationaryTest isStationary = new StationaryTest();
		for (TrackMyRideGPSRecord rec: list) { 
			VehicleRec veh = result.data.header.VV.create(1, rec.created_at_full);
			veh.speedKph = rec.speed;
			veh.coordinate.setLatLng(rec.latLng);
			if (!isStationary.test(veh)) { 
				result.data.addObservation(veh);
			} else { 
				// If stopped for longer than a day, save the location as the station point.
				if (!result.data.header.S.SG.point.isSet()) {
					if (isStationary.getCurrentDuration() > RawFmtUtils.MSEC_IN_DAY) { 
						result.data.header.S.SG.point.setFrom(isStationary.lastStationaryCoordinate);
					}
				}
			}
		}
		// Start and stop come from kept observations only; the filename date is the start time
		// floored to the hour.
		result.data.setStationStartStopFromObservations();
		result.fileName.setStartDate(RawFmtUtils.trimHour(result.data.header.S.SR.getStartTime()));
		return result;
	}
}
