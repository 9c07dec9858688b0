/*
 * Converts binary files recognised by name ending alone. doConvert loads the file, collects the
 * distinct lane numbers of its vehicle records and builds the output: vehicle fields, one channel
 * per lane with lane code and direction from the lane settings, every accepted vehicle with the
 * station time range widened to it, then hourly tallies rebuilt from those vehicles. The result is
 * written under the header's site number.
 */
package com.wellalin.geocounts.fileconverters;

import com.deus.wim.wellalin.WellalinPRNData;
import com.deus.wim.viper.ViperFileName;
import com.deus.wim.viper.decoder2.LaneVBV;
import com.deus.wim.viper.decoder2.ViperBinary2;
import com.deus.wim.viper.decoder2.ViperBinary2FileData;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.Vehicle;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.ChannelData;
import geocounts.traffic.formats.ChannelDirEnum;
import geocounts.traffic.formats.ChannelLaneData;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.VehicleFieldsEnum;
import geocounts.traffic.formats.WKClassificationSystemName;
import geocounts.traffic.formats.operators.RebuildHourlyTalliesFromVehicles;
import geocounts.traffic.formats.operators.SetVehicleFieldsForTwoDetectors;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

public class ViperConverter extends AbstractTrafficFileConverter {
	@Override
	public GenericCountFileFormat getGenericFormat(File f) {
		return GenericCountFileFormat.binary;
	}
	
	@Override
	public boolean canConvert(String fileName, byte[] data) {
		// Content is not inspected; any name ending in vbv2c or vbv2u passes.
		return fileName.endsWith(ViperFileName.ExtType.vbv2c.name()) || fileName.endsWith(ViperFileName.ExtType.vbv2u.name());
	}

	@Override
	public String doConvert(File input, File outputToDir, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception {
		ViperBinary2 b2 = new ViperBinary2();
		ViperBinary2FileData data = b2.load(input,true);
		ComputeLanes computeLanes = new ComputeLanes();
		// Lanes come from vehicle records, not lane settings, so a configured lane without
		// vehicles gets no channel.
		Set<Integer> lanes = computeLanes.apply(data.laneVehicles);
		WellalinPRNData gcData = createGeocountsFile(input.getName(), lanes, data);
		// The long site number becomes decimal text used as the station ID.
		return writeGCData(gcData, Long.toString(data.header.Site_Number), outputToDir);
	}

	private WellalinPRNData createGeocountsFile(String fileName, Set<Integer> lanes, ViperBinary2FileData recs) throws Exception {
		WellalinPRNData data = super.createWellalinPRNData(fileName, 0, null, null);

		data.header.S.SL.addStationLabel(StationLabelElementField.description,  recs.header.Site_Reference);

		SetVehicleFieldsForTwoDetectors setVehicleFieldsFor2Detectors = new SetVehicleFieldsForTwoDetectors();

		setVehicleFieldsFor2Detectors.hasAxleSpacings = true;
		setVehicleFieldsFor2Detectors.hasWeight = true;
		setVehicleFieldsFor2Detectors.hasLength = true;
		setVehicleFieldsFor2Detectors.addClassifier(WKClassificationSystemName._austroads94);
		setVehicleFieldsFor2Detectors.addClassifier(WKClassificationSystemName._10kph);

		data.header.VV.addField(VehicleFieldsEnum.vehicleid);
		if (recs.hasTemperature()) {
			data.header.VV.addField(VehicleFieldsEnum.tempsurf);
		}
		data.header.VV.addField(VehicleFieldsEnum.qc);

		setVehicleFieldsFor2Detectors.operate(data);

		for (int laneID:lanes) {
			ViperBinary2FileData.LaneSettingData rawLane = recs.laneSettings.getLane(laneID);
			ChannelData ch = data.header.S.addChannel(laneID);
			// Lanes without settings still get a channel, only without lane code and direction.
			if (rawLane!=null) {
				ch.to1.lane = ChannelLaneData.fromCode(rawLane.laneID);
				// If any step of mapping the direction text throws, the channel keeps no direction
				// and conversion goes on.
				try {
					ch.to1.setDir( ChannelDirEnum.fromCode( Compass.fromString(rawLane.LaneDirection).code() ) );
				} catch (Exception ex) {
					//ignore
				}
			}
		}

		for (LaneVBV v:recs.laneVehicles) {
			Vehicle veh = ViperBinary2.toVehicle(v);
			// Only vehicles addVehicle accepts widen the time range.
			if (data.addVehicle(veh)) {
				data.header.S.SR.update(veh.getTime());
			}
		}

		// Runs last so tallies include every vehicle added above.
		new RebuildHourlyTalliesFromVehicles().operate(data);
		return data;
	}
	
	/**
	 * Duplicates collapse, so lanes 1, 2, 1 give {1, 2}; HashSet order is undefined, so channels
	 * may be added in any order.
	 */
	static class ComputeLanes implements Function<Iterable<LaneVBV>, Set<Integer>> {
		@Override
		public Set<Integer> apply(Iterable<LaneVBV> recs) {
			Set<Integer> result = new HashSet<Integer>();
			for (LaneVBV v:recs) {
				result.add(v.Lane);
			}
			return result;
		}
	}
}
