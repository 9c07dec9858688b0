/*
 * Converts Placemeter CSV exports, which hold per-period counts for several metrics at one
 * measurement point, into a tally-only traffic data file. doConvert takes the start time from the
 * first body record, builds the header and tallies through convert, and writes the text file under
 * the fixed station ID "placemeter". Each metric becomes one channel, and each channel gets
 * motorized, bike and pedestrian counts for every period.
 */
package com.wellalin.geocounts.fileconverters;

import com.deus.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.codecs.placemeter.PlacemeterCSVDecoder;
import com.wellalin.traffic.codecs.placemeter.PlacemeterCSVFile;
import com.wellalin.traffic.codecs.placemeter.PlacemeterCSVRecord;
import com.wellalin.traffic.common.TimeUtils;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.formats.io.RawTrafficDataFileTXTEncoder;
import geocounts.traffic.formats.RawTrafficDataFilename;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.VehicleTallyRec;

import java.io.File;
import java.util.List;
import java.util.function.Predicate;

public class PlacemeterCSVConverter extends AbstractTrafficFileConverter {

	@Override
	public GenericCountFileFormat getGenericFormat(File f) {
		return GenericCountFileFormat.text;
	}

	@Override
	protected String doConvert(File input, File dirToWriteData, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception {
		
		PlacemeterCSVDecoder decoder = new PlacemeterCSVDecoder();
		// The body must contain at least one record, because the first record's period start gives
		// both the data start time and the file name date.
		PlacemeterCSVFile pmFile = decoder.load(input, true);		
		
		long firstTime = pmFile.body.get(0).Time_period_start;
		WellalinPRNData gcFile = super.createWellalinPRNData(input.getName(), firstTime, null, null);
		
		convert(pmFile, gcFile);
		
		RawTrafficDataFilename fileName = new RawTrafficDataFilename();
		fileName.setStationID("placemeter");//Not sure what else to name this..
		fileName.setStartDate(TimeUtils.newCalendar(firstTime));
		
		File gcOutput = new File(dirToWriteData, fileName.toString());
		RawTrafficDataFileTXTEncoder.writeData(gcOutput, gcFile);
		
		return gcOutput.getName();
	}

	@Override
	public boolean canConvert(String fileName, List<String> lines) {
		// Detection needs the exact column header text at the start of the first line, including
		// its comma spacing.
		return lines.get(0).startsWith("Time zone,Time zone offset,Time period start,Time period end");
	}

	/** needs at least 1 active channel to record data or will fail to save as a .prn */
	public void convert(PlacemeterCSVFile file, WellalinPRNData result) throws Exception {

		// The tally period comes from the file's own period length, and the recorded span comes
		// from its first and last times.
		result.header.T.setPeriod(file.periodMinutes());
		
		long[] f_and_l = file.getFirstLastTime();
		result.header.S.SR.set(f_and_l[0],f_and_l[1]);
		
		result.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
		result.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.bike);
		result.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.peds);
		
		// Channels run from 1 up to the metric count, so a point with 2 metrics activates channels
		// 1 and 2. Without at least one active channel the PRN file cannot be saved.
		for(int ch=1; ch<file.header.measurementPoint.metrics()+1; ch++) {
			result.header.S.addChannel(ch);//activate like a prn, bin file
		}

		for(PlacemeterCSVRecord pm : file.body) {
			for(int ch=1; ch<file.header.measurementPoint.metrics()+1; ch++) {
				// Channel ch reads counts[ch-1], so the counts array must have one entry per
				// metric in channel order.
				VehicleTallyRec rec = result.header.T.create(ch, 0, pm.Time_period_start);
				TrafficMonitoringTallyFieldNamespace.motorized.add(pm.counts[ch-1].all, rec);
				TrafficMonitoringTallyFieldNamespace.bike.add(pm.counts[ch-1].bike, rec);
				TrafficMonitoringTallyFieldNamespace.peds.add(pm.counts[ch-1].peds, rec);
				result.addTally(rec);
			}
		}

	}

}
