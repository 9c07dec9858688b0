/*
 * Converts RMS RTC binary count files into PRN-style traffic data. canConvert accepts a byte
 * buffer only if the header parsed from it gives a plausible count start year. doConvert loads the
 * file with NewRTCReader and builds one tally per count bracket. Each tally has volume, class and
 * speed bins as the operating mode allows, and is followed by that bracket's individual vehicle
 * events as observations. All data goes on a single channel whose direction comes from the header.
 */
package com.wellalin.geocounts.fileconverters;

import com.deus.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.common.TimeUtils;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.ChannelData;
import geocounts.traffic.formats.RawTrafficDataHeader;
import geocounts.traffic.formats.TallyDurationEnum;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.VehicleFieldsEnum;
import geocounts.traffic.formats.VehicleRec;
import geocounts.traffic.formats.VehicleTallyRec;
import geocounts.traffic.formats.WKClassificationSystemName;

import gov.rtansw.traffic.trafficorder.NewRTCReader;
import gov.rtansw.traffic.trafficorder.RTCBracketCountData;
import gov.rtansw.traffic.trafficorder.RTCBracketProcessor;
import gov.rtansw.traffic.trafficorder.RTCFile;
import gov.rtansw.traffic.trafficorder.RTCHeader;
import gov.rtansw.traffic.trafficorder.SpeedClassEvent;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.Predicate;

/** converter for RMS RTC files
 * 
 * @see NewRTCReader loads these files
 */
public class RMSRTCConverter extends AbstractTrafficFileConverter {

	@Override
	public GenericCountFileFormat getGenericFormat(File f) {
		return GenericCountFileFormat.binary;
	}

	@Override
	public boolean canConvert(String fileName, byte[] data) {
		RTCHeader header = new RTCHeader();
		// The header is parsed straight from the supplied bytes; the year check below is the only
		// test of whether they form an RTC header.
		header.read0to128(data);
		
		GregorianCalendar cal = header.getCountStartDate();
		// Accepts start years from 1991 up to the current year: 1990 is rejected and 1991 is
		// accepted.
		return (cal.get(Calendar.YEAR) > 1990 && cal.get(Calendar.YEAR) <= TimeUtils.currentYear());
	}

	@Override
	public String doConvert(File input, File outputToDir, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception {

		RTCFile data = load(input);
		WellalinPRNData gcData = createGeocountsFile(input.getName(), data);

		return super.writeGCData(gcData, data.header.getStationId(), outputToDir);
	}

	public RTCFile load(File input) throws Exception {
		return NewRTCReader.load(input, true);
	}
	
	/**
	 * Number of 10 kph speed bins filled into each tally's speed counts.
	 */
	private int SPEED_BINS = 15;

	/** RTC files can have count, speed, and class enabled (or prob none, but we would not call that one).
	 * 
	 */
	private WellalinPRNData createGeocountsFile(String fileName, RTCFile rtcFile) throws Exception {
		
		WellalinPRNData data = super.createWellalinPRNData(fileName, rtcFile.header.getCountStartDate().getTimeInMillis(), Integer.toString(rtcFile.header.getUnitNumber()), null);
		// Class counting is enabled only when the operating mode defines class bins, and that bin
		// count sets the size of the classification table.
		if (rtcFile.header.getOperatingModeEnum().getClassBins() > 0) {
			data.header.T.TC.setAll(rtcFile.header.getOperatingModeEnum().getClassSystemName(), rtcFile.header.getOperatingModeEnum().getClassBins(), 0);//here, can use AF or TC
			data.header.VV.addField(VehicleFieldsEnum.vclass);
		}

		// Speed modes add the 10 kph bin scheme, a per-vehicle speed field and the average-speed
		// tally field together.
		if (rtcFile.header.getOperatingModeEnum().operationModeGroup.hasSpeeds) {
			WKClassificationSystemName._10kph.set(data.header.T);
			data.header.VV.addField(VehicleFieldsEnum.speed);
			data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.speeda);
			//Note for Speeds, we want both a tally, line of counts to 15 bins, and vehicle data
		}

		data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
		// The tally duration follows the bracket length recorded in the header.
		data.header.T.TD = TallyDurationEnum.fromMinutes(rtcFile.header.getBracketMinutes());
		
		ChannelData chAB = data.header.S.addChannel(1);
		// The one channel, number 1, gets its direction from the header's direction code converted
		// to a compass code, with lane 1.
		chAB.setTo(rtcFile.header.getDirectionCode().asCompass().code(),1, false);
		
		//Write the count summaries as tallies and each bracket's vehicles as observations, spaced 1 second apart
		
		RTCBracketProcessor bracketP = rtcFile.getBracketProcessor();

		List<RTCBracketCountData> counts = bracketP.toCounts(rtcFile);
		int numTalliesReceived = 0;
		for(RTCBracketCountData cd : counts) {

			// Each tally's time comes from its position in the bracket list, not from the bracket
			// data. Tally k is computed from index k, so the list order must match the recording
			// order.
			long t = rtcFile.header.computeCountTime(numTalliesReceived);
			VehicleTallyRec vtr = toVTR(data.header, cd, t);
			data.addTally(vtr);
			numTalliesReceived++;

			int vehID = 0;
			for(SpeedClassEvent sce : cd.vehEvents) {
				// Vehicle events within a bracket carry no times of their own, so they are spaced
				// 1000 ms apart from the tally time; the third vehicle falls at tally time plus
				// 2000 ms.
				VehicleRec veh = toVeh(data.header, vtr.getTime() + (vehID * 1000), sce);
				data.addObservation(veh);
				vehID++;
			}
		}

		return data;
	}
	

	private VehicleTallyRec toVTR(RawTrafficDataHeader header, RTCBracketCountData cd, long t) throws Exception {
		// Each tally goes on channel 1, lane 0.
		VehicleTallyRec vtr = header.T.create(1, 0,t);
		
		// The bracket volume is stored as the motorized count in the units given by the header's
		// FU field.
		TrafficMonitoringTallyFieldNamespace.motorized.set(cd.volume, header.F.FU, vtr);

		if (cd.hasClassCounts()) {
			try {
			for(int i=0; i<cd.classCounts.length; i++) {
				// Class counts are copied by index, so class bin i in the RTC data lands in
				// vehicle type i.
				vtr.countsVehType.set(i, cd.classCounts[i]);
			}
			} catch(Exception e) {}
		}
		
		if (cd.hasSpeeds()) {
			
			try {
				// Speeds are regrouped into SPEED_BINS 10 kph bins and copied position by position
				// into the tally's speed array.
				int[] countSpeedBins = cd.to10KphBins(SPEED_BINS);
				for(int i=0; i<countSpeedBins.length; i++) {
					vtr.countsSpeed[i] = countSpeedBins[i];
				}
			} catch (Exception e) {}

			TrafficMonitoringTallyFieldNamespace.speeda.set(cd.getAvgSpeed(), header.F.FU, vtr);
		}
		
		return vtr;
	}

	
	/**
	 * Only the channel, time, speed and first classification slot are set; the time is passed in
	 * already computed by the caller.
	 */
	private VehicleRec toVeh(RawTrafficDataHeader header, long timeUTCNotAccountedFor, SpeedClassEvent sce) {
		VehicleRec vr = header.VV.create(1, timeUTCNotAccountedFor);
		vr.speedKph = sce.v;
		vr.otherClassifications.vclassType[0] = sce.w;
		return vr;
	}

}
