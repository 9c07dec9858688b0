/*
 * Reads an ECM binary MEM file into a header and a list of records, turns each record into a
 * vehicle, and writes them all to one GeoCounts text .prn file in US customary units with FHWA
 * scheme F classes. The station range starts from the header's first and last vehicle times and is
 * widened by every record's time. The output name takes the station ID from the input file name
 * and the date from the earliest time found.
 */
package com.wellalin.geocounts.fileconverters;

import com.deus.wim.ecm.ECMBinHeader;
import com.deus.wim.ecm.ECMBinReader;
import com.deus.wim.ecm.ECMLaneConfiguration;
import com.deus.wim.ecm.ECMRecord;
import com.deus.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleList;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.formats.io.RawTrafficDataFileTXTEncoder;
import geocounts.traffic.formats.AxleFieldsEnum;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficDataFilename;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.UnitsUsed;
import geocounts.traffic.formats.VehicleFieldsEnum;
import geocounts.traffic.formats.WKClassificationSystemName;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;

/** Converts an ECM MEM file to a GeoCounts .prn file. 
 * 
 * **/
public class ECMMEMConverter extends AbstractTrafficFileConverter{

	@Override
	public GenericCountFileFormat getGenericFormat(final File rawfile) {
		return GenericCountFileFormat.text;
	}
	
	@Override
	protected String doConvert(final File input, final File dirToWriteData, final GeoCountsRawFileConverterOptions options, final Predicate<Object> shouldContinue) throws Exception {
		
		final ECMBinHeader header = new ECMBinHeader(ECMLaneConfiguration.DO_NOTHING);
		final ArrayList<ECMRecord> records = new ArrayList<>();		

		// Fills both the header and the records list from the input in one call, so neither is
		// read until this returns.
		ECMBinReader.loadRecords(input, header, records, -1);
		
		// now convert these records to a WellalinPRNData
		final WellalinPRNData data = new WellalinPRNData();
		UnitsUsed.SystemOfUnits.uscustomary.set(data.header.F.FU);
		data.header.F.FV.addSource(input.getName());
		final WKClassificationSystemName fhwa = WKClassificationSystemName._fhwaschemef;
		data.header.T.TC.setAll(fhwa.getName(), fhwa.getHighIndex(), 0);		
		data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
		
		data.header.VV.addField(VehicleFieldsEnum.vclass);
		data.header.VV.addField(VehicleFieldsEnum.speed);
		data.header.VV.addField(VehicleFieldsEnum.mass);		
		data.header.VV.addField(VehicleFieldsEnum.length);
		data.header.VV.addField(VehicleFieldsEnum.qc);
		
		data.header.VA.addField(AxleFieldsEnum.amass);
		data.header.VA.addField(AxleFieldsEnum.aspace);						
		
		final HashSet<Integer> channels = new HashSet<>();
		
		// Seeded from the header and widened in the loop below, so the final range covers the
		// header's times and every record's time.
		long firstVehicle = header.getFirstVehicleTime();
		long lastVehicle = header.getLastVehicleTime();

		header.getActiveLanes();		

		VehicleList vl = new VehicleList(); 
		
		for (final ECMRecord r : records) {
			final Vehicle v = r.toVehicle();
			channels.add(v.getChannel());
			if (firstVehicle > v.getTime())
				firstVehicle = v.getTime();
			if (lastVehicle < v.getTime())
				lastVehicle = v.getTime();
			vl.add(v);
		}

		// Each channel is added once because the set already drops duplicates, and all channels
		// are added before the vehicles that refer to them.
		for (final int channel : channels) {
			data.header.S.addChannel(channel);			
		}
		data.addVehicles(vl);
		data.header.S.SR.set(firstVehicle, lastVehicle);
		
		final String fileName = input.getName();		
		// Takes the three characters just before the last four, which is the four-character ".mem"
		// extension: "ST123.mem" (length 9) gives substring(2, 5) = "123". Names shorter than
		// seven characters throw StringIndexOutOfBoundsException.
		final String stationID = fileName.substring(fileName.length() - 7, fileName.length() - 4);
		// The name uses the earliest time found, which is the same start the station range was
		// given above.
		final RawTrafficDataFilename name = RawTrafficDataFilename.create(stationID, RawFmtUtils.newGregorianCalendar(firstVehicle), 0L);
		final File outFile = new File(dirToWriteData, name.toString()); 
		RawTrafficDataFileTXTEncoder.writeData(outFile, data);
		return outFile.getName();
	}

	@Override
	public boolean canConvert(String fileName, List<String> textfile) {
		// Accepts on the extension alone, in any letter case, without looking at the file's lines.
		return (fileName.toLowerCase().endsWith(".mem"));
	}

	/**
	 * Public pass-through that calls the protected doConvert with the same arguments.
	 */
	public String doConvert2(final File input, final File dirToWriteData, final GeoCountsRawFileConverterOptions options, final Predicate<Object> shouldContinue) throws Exception {
		return doConvert(input, dirToWriteData, options, shouldContinue);
	}

}
